/*
 * Runs as a scheduled job that gathers alerts from two sources and hands them to
 * NotificationChecker: a long-lived websocket whose text messages go through handleAlert, and an
 * optional HTTP poll in getData whose parsed result is handled on the main thread. Each run reads
 * the notification preferences, opens or closes the socket, starts ListsUpdater when no area data
 * is loaded, and schedules the next run through Util. The socket and its listener are static, so
 * one connection can outlive individual job runs. Area names that CityObjects does not know become
 * placeholder City objects, so they still reach the checker.
 */
package com.rallelia.cumtaalerts.background;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.notifications.NotificationChecker;
import com.rallelia.cumtaalerts.services.ListsUpdater;
import com.rallelia.cumtaalerts.structures.CityObjects;
import com.rallelia.cumtaalerts.utils.BasicUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends JobService {
    /**
     * mMessage, mJsonData and mPikudid are written on the OkHttp callback thread and read in the
     * Runnable posted to the main thread; each poll overwrites them.
     */
    private JSONObject mMessage;
    private JSONArray mJsonData;
    private Handler mHandler;
    private String mPikudid;
    private static final String TAG = "CumtaOrefServer";
    /**
     * Static, so the connection and its listener's closed flag persist across job runs and service
     * instances in the same process.
     */
    private static WebSocket webSocket;
    private static CumtaWebSocketListener webSocketListener;
    /**
     * Cleared while a quick ListsUpdater load is in progress and set again by activityReceiver;
     * volatile because handleAlert polls it from the socket thread while the receiver writes it on
     * the main thread.
     */
    public static volatile boolean ready = true;
    private Context context = this;

    @Override
    public boolean onStartJob(final JobParameters params) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean oref = prefs.getBoolean("notifications_emergency_mode", false);
        boolean enableNotification = prefs.getBoolean("notifications_receive_alerts", true);
        boolean enableSilent = prefs.getBoolean("notifications_silent_alerts", false);
        boolean gpsnotify = prefs.getBoolean("notifications_gps_alerts", false);
        boolean runSocket = prefs.getBoolean("notification_enable_websocket", true);

        // The socket and polling start only if at least one of the three alert modes is on; with
        // default preferences the regular alerts are on.
        if (enableNotification || enableSilent || gpsnotify) {
            Log.d("CumtaAPI", "Background service running!");

            if (runSocket) {
                Log.d("CumtaAPI", "Websocket enabled!");
                runWebsocket();
            }

            if (oref) {
                Log.d("CumtaAPI", "Oref pull active!");
                getData();
            }
        }

        // Closing depends only on the websocket preference, so a socket opened earlier stays up
        // even when all alert modes are off.
        if (!runSocket && webSocket != null) {
            webSocket.close(CumtaWebSocketListener.NORMAL_CLOSURE_STATUS, null);
            webSocket = null;
        }

        //Start ListsUpdater if data needs to be loaded
        Intent loadingIntent = new Intent(this, ListsUpdater.class);
        // Loading is triggered only when no areas are in memory and no ListsUpdater is already
        // running, so the loader is not started twice.
        if (CityObjects.areas.size() == 0 && !BasicUtils.isMyServiceRunning(context, ListsUpdater.class)) {
            loadingIntent.setAction("ACTION_LOAD_ASSET_AND_UPDATE_NO_PUSH");
            // From Android O a background component must use startForegroundService to start a
            // service.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(loadingIntent);
            } else {
                startService(loadingIntent);
            }
        }

        // Each run schedules the next one, so the job repeats as a chain rather than as a periodic
        // job.
        Util.scheduleJob(getApplicationContext());
        // Returning true tells JobScheduler that the job's work continues after this method
        // returns.
        return true;
    }

    public void runWebsocket() {
        // A new connection is made when none exists or the listener reports closed; closed starts
        // true and turns false only in onOpen or during onFailure's wait, so a connection that has
        // not opened yet is also replaced.
        if (webSocket == null || webSocketListener == null || webSocketListener.closed) {
            //Connect to the websocket server
            OkHttpClient client = new OkHttpClient();
            Request request;
            // A debug_status of 1 selects the test endpoint instead of the live one.
            if (context.getResources().getInteger(R.integer.debug_status) == 1) {
                request = new Request.Builder().url(BasicUtils.serverUrl(context, "wss://ws.alerts-server.example:25565/ws-test")).build();
            } else {
                request = new Request.Builder().url(BasicUtils.serverUrl(context, "wss://ws.alerts-server.example:25565/ws")).build();
            }

            webSocketListener = new CumtaWebSocketListener();
            webSocket = client.newWebSocket(request, webSocketListener);
            // Each connection gets its own client; shutting down its dispatcher executor after the
            // socket call is submitted means that client accepts no further calls.
            client.dispatcher().executorService().shutdown();
        }
    }

    /**
     * Polls the alert JSON once per call; the response is parsed on the OkHttp thread and the
     * notification decision is posted to the main looper. Network failures are ignored, so a
     * failed request sends nothing for that run.
     */
    public void getData() {
        //Set longer timeouts
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(BasicUtils.serverUrl(context, "https://www.oref.org.il/WarningMessages/Alert/alerts.json?v=1"))
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Referer", "https://www.oref.org.il/")
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Safari/537.36")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .build();

        // In debug builds the request is rebuilt against the test file with the same headers.
        if (context.getResources().getInteger(R.integer.debug_status) == 1) {
            request = new Request.Builder()
                    .url(BasicUtils.serverUrl(context, "https://alerts-server.example/systems/test/oref.json"))
                    .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                    .addHeader("Referer", "https://www.oref.org.il/")
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Safari/537.36")
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .build();
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) { }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                mHandler = new Handler(Looper.getMainLooper());

                // A body that is empty, is not JSON, or lacks "id" or "data" leaves mJsonData
                // null, which the posted Runnable reports as id "0" with no cities.
                try {
                    // Extract Pikudid and Data (Array of Places)
                    mMessage = new JSONObject(response.body().string());
                    response.body().close();
                    mPikudid = mMessage.getString("id");
                    // data is re-parsed from its string form, so it must be a JSON array.
                    mJsonData = new JSONArray(mMessage.get("data").toString());
                } catch (JSONException e) {
                    mJsonData = null;
                }

                // Notifications are decided on the main thread, using the fields set just above.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mJsonData != null) {
                            ArrayList<CityObjects.City> alertCities = new ArrayList<>();
                            int arrayLength;
                            if (mJsonData != null) {
                                arrayLength = mJsonData.length();
                            } else {
                                arrayLength = 0;
                            }

                            for (int i = 0; i < arrayLength; i++) {
                                try {
                                    // Each entry may hold several names joined by ", ": an entry
                                    // "A, B" yields two cities, A then B.
                                    String[] areasArray = mJsonData.get(i).toString().split(", ");
                                    //Checking Area Exist
                                    for (String area : areasArray) {
                                        if (area == null) continue;
                                        // An area containing this marker returns from run(), so
                                        // nothing is sent for the whole response, including cities
                                        // already collected.
                                        if (area.contains("בדיקה")) {
                                            //For testing
                                            return;
                                        }

                                        // Names not found get a placeholder City with id 0 and
                                        // zero coordinates, using the raw name for every name
                                        // field, so unrecognised areas still reach
                                        // NotificationChecker.
                                        CityObjects.City city = CityObjects.FindCityByName(area);
                                        if (city == null) {
                                            CityObjects.Area area_obj = new CityObjects.Area(0, area, area);
                                            CityObjects.LocalTown localTown_obj = new CityObjects.LocalTown(0, area, area);
                                            CityObjects.CustomName customName_obj = new CityObjects.CustomName(0, area, area);
                                            city = new CityObjects.City(0, area, area, area_obj, Float.parseFloat("0.0"), Float.parseFloat("0.0"), true, localTown_obj, customName_obj);
                                        }
                                        alertCities.add(city);
                                    }
                                } catch (JSONException e) {
                                    // A bad entry is only logged; the loop goes on with the next
                                    // entry.
                                    e.printStackTrace();
                                }
                            }

                            NotificationChecker.sendNotificationIfNeeded(getApplicationContext(), NotificationChecker.TypeSource.OREF, mPikudid, alertCities);
                        } else {
                            NotificationChecker.sendNotificationIfNeeded(getApplicationContext(), NotificationChecker.TypeSource.OREF, "0", new ArrayList<CityObjects.City>());
                        }
                    }
                });

            }
        });
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the job when it is stopped early.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the connection state in closed, which runWebsocket reads to decide whether to
     * reconnect, and passes each text frame to handleAlert on the socket's own thread.
     */
    public class CumtaWebSocketListener extends WebSocketListener {
        private boolean closed = true;
        /**
         * 1000 is the standard WebSocket normal-closure code.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.d("CumtaWebsocket", "Websocket Connected");
            closed = false;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Log.d("CumtaWebsocket", "Receiving : " + text);
            try {
                // Text that is not a JSON object is logged and dropped.
                JSONObject alert = new JSONObject(text);
                handleAlert(alert);
            } catch (JSONException e) {
                Log.d("CumtaWebsocket", "Error parsing alert json!");
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are never parsed; they are only logged as hex.
            Log.d("CumtaWebsocket", "Receiving bytes : " + bytes.hex());
            Log.d("CumtaWebsocket", "Error parsing alert json! Received Hex!");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.d("CumtaWebsocket", "Closing : " + code + " / " + reason);
            // Answers the server's close, then holds the listener thread for 10 s before marking
            // closed, so runWebsocket cannot replace the socket during that wait.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            closed = true;
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.d("CumtaWebsocket", "Error : " + t.getMessage());
            webSocket.close(NORMAL_CLOSURE_STATUS, null);

            try {
                // closed is forced false for the 10 s wait, so a job run during it keeps the
                // failed socket; once closed is true, the next run reconnects.
                closed = false;
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            closed = true;
        }
    }

    /**
     * Called from onMessage on the socket thread. Expects "areas" as a ", "-joined string and
     * "notification_id" as an int; a missing or wrongly typed field ends the alert with only a
     * stack trace.
     */
    public void handleAlert(JSONObject alert) {
        try {
            String alertAreas = alert.getString("areas");
            String alertID = Integer.toString(alert.getInt("notification_id"));

            //Start ListsUpdater if data needs to be loaded
            Intent loadingIntent = new Intent(this, ListsUpdater.class);
            // With no areas loaded and no loader running, a quick load is started and ready is
            // cleared, so the alert waits until activityReceiver sees the "Loaded" broadcast and
            // lookups use the loaded data. If a loader is already running, ready is left as it is.
            if (CityObjects.areas.size() == 0 && !BasicUtils.isMyServiceRunning(getApplicationContext(), ListsUpdater.class)) {
                loadingIntent.setAction("ACTION_QUICK_LOAD");
                ready = false;
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(loadingIntent);
                } else {
                    startService(loadingIntent);
                }

                if (activityReceiver != null) {
                    IntentFilter intentFilter = new IntentFilter("Loaded");
                    registerReceiver(activityReceiver, intentFilter);
                }
            }

            // Blocks the calling socket thread, checking ready every 100 ms.
            while (!ready) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            ArrayList<String> areasArray = new ArrayList<String>(Arrays.asList(alertAreas.split(", ")));
            ArrayList<CityObjects.City> alertCities = new ArrayList<CityObjects.City>();
            // Same lookup as the polling path: "A, B" gives cities A and B, and unknown names
            // become placeholder City objects.
            for (String city : areasArray) {
                CityObjects.City alertCity = CityObjects.FindCityByName(city);
                if (alertCity == null) {
                    CityObjects.Area area_obj = new CityObjects.Area(0, city, city);
                    CityObjects.LocalTown localTown_obj = new CityObjects.LocalTown(0, city, city);
                    CityObjects.CustomName customName_obj = new CityObjects.CustomName(0, city, city);
                    alertCity = new CityObjects.City(0, city, city, area_obj, Float.parseFloat("0.0"), Float.parseFloat("0.0"), true, localTown_obj, customName_obj);
                }
                alertCities.add(alertCity);
            }

            //Send into notification checker
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean enableNotification = prefs.getBoolean("notifications_receive_alerts", true);
            boolean enableSilent = prefs.getBoolean("notifications_silent_alerts", false);
            boolean gpsnotify = prefs.getBoolean("notifications_gps_alerts", false);

            // The preferences are checked again here because the socket can stay open after all
            // alert modes are turned off.
            if (enableNotification || enableSilent || gpsnotify) {
                // Socket alerts go out with TypeSource.FCM and the server's notification id.
                NotificationChecker.sendNotificationIfNeeded(this, NotificationChecker.TypeSource.FCM, alertID, alertCities);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters itself after the first broadcast, so each quick load in handleAlert registers it
     * again.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ready = true;
            unregisterReceiver(this);
        }
    };
}
