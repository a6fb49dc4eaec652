/*
 * Keeps the area, city, local town and custom name lists in the CityObjects singleton current, and
 * stores them as JSON strings in default shared preferences so later runs can rebuild them without
 * a download. onHandleIntent first makes sure those preferences hold data, seeding them from a
 * bundled asset if they are empty, and then picks a path by intent action. On each path the lists
 * are either rebuilt from the stored strings or fetched again from the server through getData when
 * the stored timestamp is at least one MILLIS_PER_DAY interval old. Every load path ends in
 * parseJSONAndSave, which reads the mMessage field set just before it by LoadBackupLists or the
 * download callback. The create methods must run with areas before cities, because each city is
 * linked to an area that is already loaded.
 */
package com.rallelia.cumtaalerts.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.structures.CityObjects;
import com.rallelia.cumtaalerts.structures.CityObjects.Area;
import com.rallelia.cumtaalerts.structures.CityObjects.City;
import com.rallelia.cumtaalerts.structures.CityObjects.CustomName;
import com.rallelia.cumtaalerts.structures.CityObjects.LocalTown;
import com.rallelia.cumtaalerts.utils.BasicUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListsUpdater extends IntentService
{
    /**
     * Broadcast action sent once the asset-and-update actions have rebuilt the lists.
     */
    private static final String ACTION_STRING_ACTIVITY = "ToActivity";
    /**
     * Broadcast action sent after a quick load, whether the stored lists parsed or the bundled
     * backup was used instead.
     */
    public static final String ACTION_STRING_LOADED = "Loaded";
    public static final String ACTION_UPDATE_LISTS = "ACTION_UPDATE_LISTS";
    public static final String ACTION_LOAD_ASSET_AND_UPDATE = "ACTION_LOAD_ASSET_AND_UPDATE";
    public static final String ACTION_LOAD_ASSET_AND_UPDATE_NO_PUSH = "ACTION_LOAD_ASSET_AND_UPDATE_NO_PUSH";
    public static final String ACTION_LOAD_ASSET_AND_UPDATE_WITH_PUSH = "ACTION_LOAD_ASSET_AND_UPDATE_WITH_PUSH";
    /**
     * Rebuilds the lists from stored preferences only and never starts a download.
     */
    public static final String ACTION_QUICK_LOAD = "ACTION_QUICK_LOAD";
    /**
     * Created in onResponse so that parsing runs on the main looper rather than on the HTTP
     * callback thread.
     */
    private Handler mHandler;
    /**
     * Top-level array of four arrays, ordered areas, cities, local towns, custom names. It is
     * shared between the loaders and parseJSONAndSave, so it must be set right before that method
     * is called.
     */
    private JSONArray mMessage;


    /**
     * The name is passed to IntentService, which uses it for its worker thread. Intents are
     * handled one at a time on that thread.
     */
    public ListsUpdater() {
        super("ListUpdater");
    }

    /**
     * From Android O onward the service is moved to the foreground with notification id 4, on a
     * minimum-importance channel.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "cumta_background_services";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "This channel is used for background services",
                    NotificationManager.IMPORTANCE_MIN);

            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID);

            final String cumtaTitle = getResources().getString(R.string.cumta_in_background_title);
            final String cumtaText = getResources().getString(R.string.cumta_in_background_text);

            notification.setContentTitle(cumtaTitle)
                    .setContentText(cumtaText)
                    .setAutoCancel(true)
                    .setColor(Color.RED)
                    .setSmallIcon(R.mipmap.ic_notification_transparent);

            startForeground(4, notification.build());
        }
    }

    /**
     * Runs on the IntentService worker thread. It repeats the foreground setup from onCreate, so
     * each intent it handles is covered by the same notification id 4.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "cumta_background_services";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "This channel is used for background services",
                    NotificationManager.IMPORTANCE_MIN);
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID);

            final String cumtaTitle = getResources().getString(R.string.cumta_in_background_title);
            final String cumtaText = getResources().getString(R.string.cumta_in_background_text);

            notification.setContentTitle(cumtaTitle)
                    .setContentText(cumtaText)
                    .setAutoCancel(true)
                    .setColor(Color.RED)
                    .setSmallIcon(R.mipmap.ic_notification_transparent);

            startForeground(4, notification.build());
        }

        // A stored flag limits the subscription to the news topic to the first run that finds the
        // flag unset.
        boolean isRegistered = PreferenceManager.getDefaultSharedPreferences(ListsUpdater.this)
                .getBoolean("cumta_registered_news", false);
        if (!isRegistered) {
            FirebaseMessaging.getInstance().subscribeToTopic("news");
            PreferenceManager.getDefaultSharedPreferences(ListsUpdater.this)
                    .edit()
                    .putBoolean("cumta_registered_news", true)
                    .apply();
        }

        // The bundled list file is read up front so that an empty store can be seeded before the
        // selected-location lists are migrated.
        String jsonFileFromAsset = BasicUtils.ReadJSONFromAsset(getApplicationContext(), getResources().getString(R.string.filename_lists));

        // isPreferenceEmpty treats both a missing key and a stored "[]" as empty, so a first run
        // always loads from the asset here.
        if (isPreferenceEmpty("cumta_new_areas")) {
            LoadBackupLists(jsonFileFromAsset);
        }

        // Both stored selection lists are normalised on every intent, before any action is
        // handled. fixSelected may look up cities in CityObjects, so it sees whatever lists are
        // loaded at this point.
        fixSelected("notifications_new_selected_cities");
        fixSelected("notifications_new_secondary_selected_cities");

        if (intent != null) {
            // Defaults to 0 when no update has been recorded, so the staleness check below passes
            // on any real clock and the first run downloads.
            long mLatestFileUpdate = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getLong("cumta_latest_file_update_new", 0);
            String action = intent.getAction();
            if (action != null) {
                // Quick load never touches the network. It rebuilds the singleton from the four
                // stored strings and then announces it with the Loaded broadcast.
                if (action.equals(ACTION_QUICK_LOAD)) {
                    try {
                        // Local towns and custom names are loaded before areas, and areas before
                        // cities, because createCities resolves area_id, local_id and custom_id
                        // against lists that are already filled.
                        createLocalTowns(new JSONArray(getPreference("cumta_local_areas")));
                        createCustomNames(new JSONArray(getPreference("cumta_custom_names")));
                        createAreas(new JSONArray(getPreference("cumta_new_areas")));
                        createCities(new JSONArray(getPreference("cumta_new_cities")));
                    }
                    catch (JSONException e) {
                        // A stored string that is not a JSON array sends the load back to the
                        // bundled asset, which also overwrites the four stored strings.
                        jsonFileFromAsset = BasicUtils.ReadJSONFromAsset(getApplicationContext(), getResources().getString(R.string.filename_lists));
                        LoadBackupLists(jsonFileFromAsset);
                        e.printStackTrace();
                    }

                    // Sent on both paths, so listeners get Loaded even when the bundled backup
                    // replaced unreadable stored lists.
                    sendBroadcastLoad();
                }
                else if (action.equals(ACTION_UPDATE_LISTS)) {
                    // Example: if the last update was stored at T, a download starts only once the
                    // current time reaches T + MILLIS_PER_DAY. Before that, the stored lists are
                    // reused.
                    if (System.currentTimeMillis() >= mLatestFileUpdate + RecentsUpdater.MILLIS_PER_DAY) {
                        getData();
                    }
                    else if (isPreferenceEmpty("cumta_new_areas")) {
                        jsonFileFromAsset = BasicUtils.ReadJSONFromAsset(getApplicationContext(), getResources().getString(R.string.filename_lists));
                        LoadBackupLists(jsonFileFromAsset);
                    }
                    else {
                        try {
                            createLocalTowns(new JSONArray(getPreference("cumta_local_areas")));
                            createCustomNames(new JSONArray(getPreference("cumta_custom_names")));
                            createAreas(new JSONArray(getPreference("cumta_new_areas")));
                            createCities(new JSONArray(getPreference("cumta_new_cities")));
                        }
                        catch (JSONException e) {
                            jsonFileFromAsset = BasicUtils.ReadJSONFromAsset(getApplicationContext(), getResources().getString(R.string.filename_lists));
                            LoadBackupLists(jsonFileFromAsset);
                            e.printStackTrace();
                        }
                    }
                }
                else if (action.equals(ACTION_LOAD_ASSET_AND_UPDATE) ||
                        action.equals(ACTION_LOAD_ASSET_AND_UPDATE_NO_PUSH) ||
                        action.equals(ACTION_LOAD_ASSET_AND_UPDATE_WITH_PUSH)) {
                    // The three asset-and-update actions share this load step. After seeding
                    // above, the store is empty here only if the asset gave nothing usable.
                    if (isPreferenceEmpty("cumta_new_areas")) {
                        jsonFileFromAsset = BasicUtils.ReadJSONFromAsset(getApplicationContext(), getResources().getString(R.string.filename_lists));
                        LoadBackupLists(jsonFileFromAsset);
                    }
                    else {
                        try {
                            createLocalTowns(new JSONArray(getPreference("cumta_local_areas")));
                            createCustomNames(new JSONArray(getPreference("cumta_custom_names")));
                            createAreas(new JSONArray(getPreference("cumta_new_areas")));
                            createCities(new JSONArray(getPreference("cumta_new_cities")));
                        }
                        catch (JSONException e) {
                            jsonFileFromAsset = BasicUtils.ReadJSONFromAsset(getApplicationContext(), getResources().getString(R.string.filename_lists));
                            LoadBackupLists(jsonFileFromAsset);
                            e.printStackTrace();
                        }
                    }

                    // NO_PUSH loads silently. WITH_PUSH broadcasts without checking for a
                    // download. The plain action downloads if the data is stale and then
                    // broadcasts. The broadcast goes out before an enqueued download finishes.
                    if (!action.equals(ACTION_LOAD_ASSET_AND_UPDATE_NO_PUSH)) {
                        if (!action.equals(ACTION_LOAD_ASSET_AND_UPDATE_WITH_PUSH)) {
                            if (System.currentTimeMillis() >= mLatestFileUpdate + RecentsUpdater.MILLIS_PER_DAY) {
                                getData();
                            }
                        }
                        sendBroadcast();
                    }
                }
            }
            else {
                // An intent with no action follows the same rules as ACTION_UPDATE_LISTS.
                if (System.currentTimeMillis() >= (mLatestFileUpdate + RecentsUpdater.MILLIS_PER_DAY)) {
                    getData();
                }
                else if (isPreferenceEmpty("cumta_new_areas")) {
                    jsonFileFromAsset = BasicUtils.ReadJSONFromAsset(getApplicationContext(), getResources().getString(R.string.filename_lists));
                    LoadBackupLists(jsonFileFromAsset);
                }
                else {
                    try {
                        createLocalTowns(new JSONArray(getPreference("cumta_local_areas")));
                        createCustomNames(new JSONArray(getPreference("cumta_custom_names")));
                        createAreas(new JSONArray(getPreference("cumta_new_areas")));
                        createCities(new JSONArray(getPreference("cumta_new_cities")));
                    }
                    catch (JSONException e) {
                        jsonFileFromAsset = BasicUtils.ReadJSONFromAsset(getApplicationContext(), getResources().getString(R.string.filename_lists));
                        LoadBackupLists(jsonFileFromAsset);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Starts an asynchronous download of the lists and returns at once. The outcome is handled in
     * the callback, after onHandleIntent may already have returned.
     */
    public void getData() {
        // Each phase is limited to 15 seconds, so a stalled connection ends in onFailure instead
        // of hanging.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS).build();

        Request request;

        request = new Request.Builder()
                .url(BasicUtils.serverUrl(getApplicationContext(), "https://alerts.example/systems/app/android/version/0.94/lists.json"))
                .build();

        // enqueue runs the call on OkHttp's own threads, so the callbacks below run on neither the
        // service worker thread nor the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Handles both network errors and response bodies that are not a JSON array, which
                // onResponse routes here.
                String jsonFileFromPrivateStorage;

                // -- when failing to update from web, we read the file (backup)
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("cumta_areas_cities", "").equals("")) {
                    // Falls back first to the copy in private storage. If that copy is empty or
                    // cannot be parsed, the bundled asset is used.
                    jsonFileFromPrivateStorage = BasicUtils.ReadJSONFile(getApplicationContext(), getResources().getString(R.string.filename_lists));
                    if (!LoadBackupLists(jsonFileFromPrivateStorage)) { // --- if reading fails, we load the backup from assets
                        String jsonFileFromAsset = BasicUtils.ReadJSONFromAsset(getApplicationContext(), getResources().getString(R.string.filename_lists));
                        LoadBackupLists(jsonFileFromAsset);
                    }
                }

                // The timestamp is stored even after a failure, so the next download attempt waits
                // a full interval instead of retrying on every intent.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .putLong("cumta_latest_file_update_new", System.currentTimeMillis())
                        .apply();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Binds to the main looper so that the singleton and the preferences are updated
                // from the main thread.
                mHandler = new Handler(Looper.getMainLooper());

                try {
                    // The body is parsed on the callback thread. Only a valid JSON array reaches
                    // mMessage and the posted parse.
                    mMessage = new JSONArray(response.body().string());

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            parseJSONAndSave();

                            // The timestamp is written only after parseJSONAndSave has run, so a
                            // failed parse still counts as an update for staleness.
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                    .edit()
                                    .putLong("cumta_latest_file_update_new", System.currentTimeMillis())
                                    .apply();
                        }
                    });
                }
                catch (JSONException e) {
                    // A body that is not the lists (an error page) is handled as a failed download.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Copies each of the four sub-arrays of mMessage into its own preference key and rebuilds the
     * singleton lists from them. When mMessage is null, nothing changes.
     */
    private void parseJSONAndSave() {
        String areas = "";
        String local = "";
        String custom = "";
        String cities = "";

        try {
            // Each value defaults to an empty array, so a sub-array that cannot be read is stored
            // as "[]", which isPreferenceEmpty later treats as no data.
            areas = new JSONArray("[]").toString();
            cities = new JSONArray("[]").toString();
            local = new JSONArray("[]").toString();
            custom = new JSONArray("[]").toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        if (mMessage != null) {
            try {
                // Indexes 0 to 3 hold areas, cities, local towns and custom names. If an index is
                // missing or is not an array, the steps after it are skipped, while the strings
                // already assigned keep their new values.
                areas = new JSONArray(mMessage.getJSONArray(0).toString()).toString();
                cities = new JSONArray(mMessage.getJSONArray(1).toString()).toString();
                local = new JSONArray(mMessage.getJSONArray(2).toString()).toString();
                custom = new JSONArray(mMessage.getJSONArray(3).toString()).toString();

                // Areas are loaded before cities so that createCities can resolve each area_id
                // against the list just filled.
                createLocalTowns(new JSONArray(mMessage.getJSONArray(2).toString()));
                createCustomNames(new JSONArray(mMessage.getJSONArray(3).toString()));
                createAreas(new JSONArray(mMessage.getJSONArray(0).toString()));
                createCities(new JSONArray(mMessage.getJSONArray(1).toString()));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // All four keys are written even after a partial parse failure, so the stored set can
            // mix new arrays with "[]".
            updatePreference("cumta_new_areas", areas);
            updatePreference("cumta_new_cities", cities);
            updatePreference("cumta_local_areas", local);
            updatePreference("cumta_custom_names", custom);
        }
    }

    /**
     * A null value is skipped, so the stored string stays as it was instead of being cleared.
     */
    private void updatePreference(String key, String json) {
        if (json != null)
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(key, json).apply();
    }

    /**
     * A missing key reads as "[]" and so counts as empty. A null key also counts as empty.
     */
    private boolean isPreferenceEmpty(String key) {
        if (key != null)
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(key, "[]").equals("[]");

        return true;
    }

    /**
     * Returns "[]" for a missing key, so callers parse an empty array and end up with cleared
     * lists. Returns null only for a null key.
     */
    private String getPreference(String key) {
        String result = null;
        if (key != null)
            result = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(key, "[]");

        return result;
    }

    /**
     * Returns true only when the given text parses as a JSON array and has been handed to
     * parseJSONAndSave. An empty string returns false at once, which lets onFailure move on to the
     * next source.
     */
    private boolean LoadBackupLists(@NonNull String jsonFile) {
        String jsonFileFromAsset;

        // An empty string is what the callers' read helpers pass in when there is no file, so it
        // is rejected before parsing.
        if (jsonFile.equals(""))
            return false;

        try {
            mMessage = new JSONArray(jsonFile);
            parseJSONAndSave();

            return true;
        }
        catch (JSONException e) {
            // Unparseable text is replaced by the secondary bundled file. The recursive result is
            // ignored, so this call still returns false.
            jsonFileFromAsset = BasicUtils.ReadJSONFromAsset(getApplicationContext(), getResources().getString(R.string.filename_lists_backup));
            LoadBackupLists(jsonFileFromAsset);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Clears the area list and then adds one Area per element. A JSONException stops the loop and
     * leaves the areas read so far in place.
     */
    private void createAreas(@NonNull JSONArray areas) {
        JSONObject area;

        try {
            CityObjects.getInstance().clearAreasList();
            for (int i = 0; i < areas.length(); i++) {
                area = areas.getJSONObject(i);
                int id = area.getInt("id");
                // The display name key comes from BasicUtils.getPreferenceNameByLanguage, while
                // name_he is always read from its fixed key as well.
                String name = area.getString(BasicUtils.getPreferenceNameByLanguage(getApplicationContext(), "name"));
                String name_he = area.getString("name_he");
                CityObjects.getInstance().addArea(new CityObjects.Area(id, name, name_he));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the local town list the same way as createAreas. Here the id is read as a string
     * and converted with Integer.parseInt.
     */
    private void createLocalTowns(@NonNull JSONArray localTowns) {
        JSONObject localTown;

        try {
            CityObjects.getInstance().clearLocalTownsList();
            for (int i = 0; i < localTowns.length(); i++) {
                localTown = localTowns.getJSONObject(i);
                int id = Integer.parseInt(localTown.getString("id"));
                String name_he = localTown.getString("name_he");
                String name = localTown.getString(BasicUtils.getPreferenceNameByLanguage(getApplicationContext(), "name"));

                CityObjects.getInstance().addLocalTown(new CityObjects.LocalTown(id, name, name_he));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the custom name list the same way, with the same string-to-int conversion of the
     * id.
     */
    private void createCustomNames(@NonNull JSONArray customNames) {
        JSONObject customName;

        try {
            CityObjects.getInstance().clearCustomNamesList();
            for (int i = 0; i < customNames.length(); i++) {
                customName = customNames.getJSONObject(i);
                int id = Integer.parseInt(customName.getString("id"));
                String name_he = customName.getString("name_he");
                String name = customName.getString(BasicUtils.getPreferenceNameByLanguage(getApplicationContext(), "name"));

                CityObjects.getInstance().addCustomName(new CityObjects.CustomName(id, name, name_he));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the city list and links each city to its area, local town and custom name, so those
     * three lists must already be loaded. A JSONException stops the loop, leaving only the cities
     * added before it.
     */
    private void createCities(@NonNull JSONArray cities) {
        JSONObject cityObject;
        boolean isImportant;

        try {
            CityObjects.getInstance().ClearCitiesList();
            for (int i = 0; i < cities.length(); i++)
            {
                cityObject = cities.getJSONObject(i);
                int id = Integer.parseInt(cityObject.getString("id"));

                String name = cityObject.getString(BasicUtils.getPreferenceNameByLanguage(getApplicationContext(), "name"));
                String name_he = cityObject.getString("name_he");
                // The area is looked up before the other fields are read, so a city whose area_id
                // matches no loaded area is skipped without parsing its coordinates.
                Area area = CityObjects.getInstance().FindAreaById(cityObject.getInt("area_id"));

                if (area != null) {
                    // lat and lng are stored as strings and parsed into Float values.
                    Float lat = Float.parseFloat(cityObject.getString("lat"));
                    Float lng = Float.parseFloat(cityObject.getString("lng"));
                    int important = cityObject.getInt("important");
                    // Only the value 1 marks a city as important. For example, 0 or 2 both give
                    // false.
                    isImportant = important == 1;

                    // The local town and custom name returned by these lookups are passed straight
                    // to the City constructor.
                    LocalTown localTown = CityObjects.getInstance().FindLocalTownById( cityObject.getInt("local_id"));
                    CustomName customName = CityObjects.getInstance().FindCustomNameById(cityObject.getInt("custom_id"));

                    City city = new CityObjects.City(id, name, name_he, area, lat, lng, isImportant, localTown, customName);
                    CityObjects.getInstance().addCity(city);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the ToActivity action with no extras.
     */
    private void sendBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_STRING_ACTIVITY);
        sendBroadcast(intent);
    }

    /**
     * Sends the Loaded action with no extras.
     */
    private void sendBroadcastLoad() {
        Intent intent = new Intent();
        intent.setAction(ACTION_STRING_LOADED);
        sendBroadcast(intent);
    }

    /**
     * Migrates one stored list of selected locations into the current entry format and writes it
     * back only when an entry actually changed. An element that is not a JSON object is dropped
     * from the rebuilt list.
     */
    private void fixSelected(String preferenceKey) {
        JSONObject newSelected = null;
        JSONArray allSaved = null;
        boolean doUpdate = false;
        try {
            // The default is a one-element array with a type 1 entry, used when the key has never
            // been written.
            allSaved = new JSONArray(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(preferenceKey, "[{'name_he': 'כל הארץ', 'city_name': 'all', 'type': 1}]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray newSelectedItems = new JSONArray();
        // If the stored string does not parse, allSaved stays null and nothing is written.
        if (allSaved != null)
        for (int i=0; i < allSaved.length(); i++){
            JSONObject savedItem = null;
            String name_he = null;
            try {
                savedItem = allSaved.getJSONObject(i);
                name_he = savedItem.getString("name_he");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (savedItem != null) {
                int type = 0;
                try {
                    type = savedItem.getInt("type");
                    // A type 1 name that starts with the prefix is shortened, but a name that
                    // holds the prefix twice in a row is left unchanged. For example, prefix + "X"
                    // becomes "X", because String.replace removes every occurrence of the prefix.
                    if (type == 1 && name_he.contains("מרחב ") && !name_he.contains("מרחב מרחב ")) {
                        newSelected = new JSONObject();
                        newSelected.put("name_he", savedItem.getString("name_he").replace("מרחב ", ""));
                        newSelected.put("city_name", savedItem.getString("city_name"));
                        newSelected.put("area_display", savedItem.get("area_display"));
                        newSelected.put("type", 1);
                        newSelectedItems.put(newSelected);
                        doUpdate = true;
                    }
                    else {
                        // Entries that need no rename are copied field by field with the same keys
                        // and type. A missing city_name or area_display throws and sends the entry
                        // to the legacy branch below.
                        newSelected = new JSONObject();
                        if (type == 2) {
                            newSelected.put("name_he", savedItem.getString("name_he"));
                        }
                        else {
                            newSelected.put("name_he", savedItem.getString("name_he"));
                        }
                        newSelected.put("city_name", savedItem.getString("city_name"));
                        newSelected.put("area_display", savedItem.get("area_display"));
                        newSelected.put("type", type);
                        // For type 2 the prefix is removed wherever it occurs, with no check for a
                        // doubled prefix.
                        if (type == 2) {
                            if (newSelected.getString("name_he").contains("מרחב ")) {
                                newSelected.put("name_he", newSelected.getString("name_he").replace("מרחב ", ""));
                                doUpdate = true;
                            }
                        }
                        newSelectedItems.put(newSelected);
                    }
                }
                catch (JSONException e) {
                    // it's an old settings with out type, change it
                    City city = CityObjects.getInstance().FindCityByNameAll(name_he);
                    // A missing type or any other field error rebuilds the entry as type 1. If the
                    // name matches a known city, that city's name_he is used. Otherwise the fixed
                    // default entry is written.
                    newSelected = new JSONObject();
                    // Whether a name matches depends on the city list already held in CityObjects
                    // when fixSelected runs.
                    if (city == null) {
                            try {
                                newSelected.put("name_he", "all");
                                newSelected.put("city_name", "כל הארץ");
                                newSelected.put("area_display", "כל הארץ");
                                newSelected.put("type", 1);
                            }
                        catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                    }
                    else {
                        try {
                            newSelected.put("name_he", city.getName_he());
                            newSelected.put("city_name", savedItem.getString("city_name"));
                            newSelected.put("area_display", savedItem.getString("area_display"));
                            newSelected.put("type", 1);
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    newSelectedItems.put(newSelected);
                    // Legacy entries always mark the list for rewriting, so the next run finds a
                    // type field and takes the normal path.
                    doUpdate = true;
                }
            }
        }

        // Only this call writes to preferences, so a list that is already in the new format is
        // left as stored.
        if (doUpdate) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putString(preferenceKey, newSelectedItems.toString())
                    .apply();
        }            }
}
