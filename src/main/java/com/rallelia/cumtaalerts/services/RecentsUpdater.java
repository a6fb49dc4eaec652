/*
 * Loads the recent alerts and news, either from a JSON string cached in shared preferences or from
 * the server, and rebuilds the shared AlertObjects, NewsObjects and MainPageList singletons from
 * it. For an initial load with a cache, run rebuilds from the cache and calls the caller's
 * callback at once. For either type it then requests the server file over OkHttp. Back on the main
 * thread it caches the reply, rebuilds again and calls the callback a second time. The JSON is a
 * top-level array whose element 0 holds alerts and element 1 holds news, and LoadMainPage reads
 * the other two lists, so it has to run after them.
 */
package com.rallelia.cumtaalerts.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.structures.AlertObjects;
import com.rallelia.cumtaalerts.structures.CityObjects;
import com.rallelia.cumtaalerts.structures.MainPageList;
import com.rallelia.cumtaalerts.structures.NewsObjects;
import com.rallelia.cumtaalerts.utils.BasicUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentsUpdater {
    /**
     * Raw body of the last server reply.
     */
    private String mMessage;
    private TypeUpdate mType;
    /**
     * Array the Load methods read. It is set from the cache or from the reply, and stays unchanged
     * when both fail to parse.
     */
    private JSONArray mJsonData;
    private Context mContext;
    /**
     * Main-thread handler. The OkHttp callbacks run on a background thread and use it to post the
     * rebuilding and the callback back to the main thread.
     */
    private Handler mHandler;

    /**
     * 24 * 3600 * 1000 = 86,400,000, which is small enough for int arithmetic before the value
     * widens to long.
     */
    public static final long MILLIS_PER_DAY = 24 * 3600 * 1000;

    public RecentsUpdater(Context context, TypeUpdate type) {
        mContext = context;
        mType = type;
    }

    /**
     * After a cache load the callback is called synchronously on the calling thread. It is called
     * again on the main thread when the request ends, whether the request succeeded or not, so
     * callers may see it twice.
     */
    public void run(final Callable<Void> method) {
        mHandler = new Handler(Looper.getMainLooper());

        // A cached value of "[]" counts as no cache, so a server reply that is an empty array
        // makes the next initial load skip the cached step.
        boolean recentFileNewIsUsed = !(PreferenceManager.getDefaultSharedPreferences(mContext).getString("cumta_recent_file_new", "[]").equals("[]"));

        // A cached string that does not parse is printed and skipped, and the callback then waits
        // until the request ends.
        if ((mType == TypeUpdate.INITIAL_LOAD) && recentFileNewIsUsed) {
            try {
                mJsonData = new JSONArray(PreferenceManager.getDefaultSharedPreferences(mContext).getString("cumta_recent_file_new", "[]"));
                LoadData();

                try {
                    method.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The enum has just these two values, so any non-null type passes and the request is
        // always sent; the third test only matters for a null type.
        if (mType == TypeUpdate.FULL_LOAD || mType == TypeUpdate.INITIAL_LOAD || !recentFileNewIsUsed) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS).build();
            Request request = new Request.Builder().url(BasicUtils.serverUrl(mContext, "https://alerts-service.example/systems/app/android/version/0.97/recent.json")).build();

            // A debug_status integer resource of 1 switches the request to the test file.
            if (mContext.getResources().getInteger(R.integer.debug_status) == 1) {
                request = new Request.Builder().url(BasicUtils.serverUrl(mContext, "https://alerts-service.example/systems/test/recent_test.json")).build();
            }

            client.newCall(request).enqueue(new Callback() {
                // On network failure nothing is updated, but the callback still runs on the main
                // thread, so the caller's wait ends.
                @Override
                public void onFailure(Call call, IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                method.call();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // This runs on OkHttp's background thread. Parsing is done here, but the
                    // preferences and singletons are written only inside the posted runnable.
                    mMessage = response.body().string();

                    try {
                        mJsonData = new JSONArray(mMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            mJsonData = new JSONArray(PreferenceManager.getDefaultSharedPreferences(mContext).getString("cumta_recent_file_new", "[]"));
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Stores what was loaded, so the next INITIAL_LOAD starts from it.
                            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("cumta_recent_file_new", mJsonData.toString()).apply();
                            LoadData();

                            try {
                                method.call();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * An empty array leaves all three singletons as they were; otherwise each one is cleared and
     * refilled.
     */
    private void LoadData() {
        if (mJsonData.length() > 0) {
            LoadAlerts();
            LoadNews();
            LoadMainPage();
        }
    }
    /**
     * Rebuilds the alert list from element 0. Each entry needs id, datetime, map, a pikudid string
     * array and an alerts array whose items carry datetime and a cities array. A missing key or a
     * wrong type ends the loop, and the alerts added so far are kept.
     */
    private void LoadAlerts() {
        AlertObjects.getInstance().clearAlertsList();

        try {
            JSONArray jsonArray = mJsonData.getJSONArray(0);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                int id;
                String datetime;
                Calendar calendar;
                String map;
                JSONArray alerts;
                ArrayList<AlertObjects.AlertTime> arrayTime;
                ArrayList<String> pikudids;

                id = jsonObject.getInt("id");
                datetime = jsonObject.getString("datetime");
                calendar = Calendar.getInstance();
                // Times are read as "HH:mm:ss dd/MM/yyyy" in the device's zone. An unparsable time
                // is printed, and the calendar keeps the moment at which it was created.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
                try {
                    calendar.setTime(format.parse(datetime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                map = jsonObject.getString("map");
                {
                    JSONArray array = jsonObject.getJSONArray("pikudid");
                    pikudids = new ArrayList<>();

                    for (int j = 0; j < array.length(); j++) {
                        pikudids.add(array.getString(j));
                    }
                }
                {
                    alerts = jsonObject.getJSONArray("alerts");
                    arrayTime = new ArrayList<>();

                    for (int j = 0; j < alerts.length(); j++) {
                        JSONObject jsonObjectAlert = alerts.getJSONObject(j);

                        {
                            String timeDate = jsonObjectAlert.getString("datetime");
                            Calendar calendarTime = Calendar.getInstance();
                            try {
                                calendarTime.setTime(format.parse(timeDate));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            JSONArray cities = jsonObjectAlert.getJSONArray("cities");
                            ArrayList<CityObjects.City> cityArrayList = new ArrayList<>();

                            for (int k = 0; k < cities.length(); k++) {
                                String c = cities.getString(k);
                                // A name that FindCityByName does not match becomes a City with id
                                // 0 and that name in every name field, at coordinates 0, 0. Its
                                // area, local town and custom name are built the same way, so
                                // unknown cities are still listed.
                                CityObjects.City city = CityObjects.FindCityByName(c);
                                if (city == null) {
                                    CityObjects.Area area = new CityObjects.Area(0, c, c);
                                    CityObjects.LocalTown localTown = new CityObjects.LocalTown(0, c, c);
                                    CityObjects.CustomName customName = new CityObjects.CustomName(0, c, c);

                                    city = new CityObjects.City(0, c, c, area, Float.parseFloat("0.0"), Float.parseFloat("0.0"), true, localTown, customName);
                                }

                                cityArrayList.add(city);
                            }

                            AlertObjects.AlertTime alertTime = new AlertObjects.AlertTime(calendarTime, cityArrayList);
                            arrayTime.add(alertTime);
                        }
                    }
                }

                AlertObjects.Alert alert = new AlertObjects.Alert(id, pikudids, calendar, map, arrayTime, false);
                AlertObjects.getInstance().addAlert(alert);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds the news list from element 1, using the keys id, datetime, he, en, ru and pinned.
     * Title and content are read under the keys that BasicUtils.getPreferenceNameByLanguage gives
     * for those base names. A JSONException stops the loop, and the items added so far are kept.
     */
    private void LoadNews() {
        NewsObjects.getInstance().clearNewsList();

        try {
            JSONArray jsonArray = mJsonData.getJSONArray(1);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                int id;
                String datetime;
                Calendar calendar;
                boolean he, en, ru, pinned;
                String title, content;

                id = jsonObject.getInt("id");
                datetime = jsonObject.getString("datetime");
                calendar = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
                try {
                    calendar.setTime(format.parse(datetime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                he = jsonObject.getBoolean("he");
                en = jsonObject.getBoolean("en");
                ru = jsonObject.getBoolean("ru");
                pinned = jsonObject.getBoolean("pinned");

                title = jsonObject.getString(BasicUtils.getPreferenceNameByLanguage(mContext, "title"));
                content = jsonObject.getString(BasicUtils.getPreferenceNameByLanguage(mContext, "content"));

                NewsObjects.NewsItem newsItem = new NewsObjects.NewsItem(id, calendar, he, en, ru, pinned, false, title, content);
                NewsObjects.getInstance().addNews(newsItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the merged page list from the news and alert singletons, so it must run after
     * LoadAlerts and LoadNews. No item is left out: each one is added with an isRemoved flag, and
     * the list is sorted by date at the end.
     */
    private void LoadMainPage()
    {
        MainPageList.getInstance().clearItemsList();

        for(NewsObjects.NewsItem newsItem : NewsObjects.getInstance().newsItems)
        {
            boolean isRemoved = false;

            if(newsItem.isDeleted())
                isRemoved = true;
            else {
                // News ids and alert ids are both looked up, as decimal strings, in the single
                // "cumta_removed_alerts" set.
                Set<String> listRemovedNews = PreferenceManager.getDefaultSharedPreferences(mContext).getStringSet("cumta_removed_alerts", null);
                ArrayList<String> arrayListRemovedNews = (listRemovedNews != null) ? new ArrayList<String>(listRemovedNews) : new ArrayList<String>();

                if (arrayListRemovedNews.contains(Integer.toString(newsItem.getId()))) {
                    isRemoved = true;
                }
            }

            String language = PreferenceManager.getDefaultSharedPreferences(mContext).getString("cumta_language", "he");
            if (!isRemoved) {
                // Only he, en and ru filter by the item's language flags; any other language
                // setting keeps the item.
                switch (language) {
                    case "he":
                        isRemoved = !newsItem.getHe();
                        break;
                    case "en":
                        isRemoved = !newsItem.getEn();
                        break;
                    case "ru":
                        isRemoved = !newsItem.getRu();
                        break;
                }
            }

            // With the last-24-hours option on, an item more than a day away from now, in either
            // direction, is flagged. At 25 hours the gap is 90,000,000 ms, which is above
            // 86,400,000, so the item is flagged; at 23 hours it is kept.
            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("history_show_last_24", false)) {
                if (!isRemoved) {
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
                    format.setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));

                    Date curDate = new Date();
                    try {
                        // Formatting and parsing in the same zone gives back the current instant
                        // with its milliseconds dropped. On a parse error the unrounded current
                        // time is used.
                        curDate = format.parse(format.format(new Date()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    isRemoved = Math.abs(newsItem.getDatetime().getTime().getTime() - curDate.getTime()) > MILLIS_PER_DAY;
                }
            }

            MainPageList.PageItem item = new MainPageList.PageItem(MainPageList.INDEX, newsItem.getId(), newsItem.isPinned(), isRemoved, MainPageList.ItemType.NEWS, newsItem.getTitle(), newsItem.getContent(), newsItem.getDatetime());
            MainPageList.getInstance().addItem(item);
        }

        for(AlertObjects.Alert alert : AlertObjects.getInstance().alerts)
        {
            // Alerts get the same deletion, removed-set and 24-hour tests as news, but no language
            // test.
            boolean isRemoved = false;

            if(alert.isDeleted())
                isRemoved = true;
            else {
                Set<String> listRemovedAlerts = PreferenceManager.getDefaultSharedPreferences(mContext).getStringSet("cumta_removed_alerts", null);
                ArrayList<String> arrayListRemovedAlerts = (listRemovedAlerts != null) ? new ArrayList<String>(listRemovedAlerts) : new ArrayList<String>();

                if (arrayListRemovedAlerts.contains(Integer.toString(alert.getCumtaId()))) {
                    isRemoved = true;
                }
            }

            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("history_show_last_24", false)) {
                if (!isRemoved) {
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
                    format.setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));

                    Date curDate = new Date();
                    try {
                        curDate = format.parse(format.format(new Date()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    isRemoved = Math.abs(alert.getDatetime().getTime().getTime() - curDate.getTime()) > MILLIS_PER_DAY;
                }
            }


            // Every alert is passed as pinned, with its local areas and majors as the title and
            // its cities as the content.
            MainPageList.PageItem item = new MainPageList.PageItem(MainPageList.INDEX, alert.getCumtaId(), true, isRemoved, MainPageList.ItemType.ALERT, alert.getLocalAreasAndMajors(), alert.getCities(), alert.getDatetime());
            MainPageList.getInstance().addItem(item);
        }

        MainPageList.getInstance().sortByDate();
    }

    /**
     * INITIAL_LOAD shows the cached copy before the network reply, while FULL_LOAD waits for the
     * network.
     */
    public enum TypeUpdate {
        INITIAL_LOAD,
        FULL_LOAD
    }
}
