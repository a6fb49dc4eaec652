/*
 * Receives alerts from two sources and turns them into notifications: a WebSocket whose text
 * messages are parsed as JSON and passed to handleAlert, and a one-shot HTTP poll of a JSON alert
 * feed run by getData. Each start command reads preference flags to decide which sources to start.
 * It closes the socket when WebSocket mode is off, and starts ListsUpdater when the city list is
 * empty. Both paths split a comma-separated place list into City objects, build a placeholder City
 * for any unknown name, and hand the list to NotificationChecker. The static ready flag is cleared
 * before a quick list load and set again by a "Loaded" broadcast, so handleAlert waits until the
 * lists exist.
 */
package com.rallelia.cumtaalerts.background;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.notifications.NotificationChecker;
import com.rallelia.cumtaalerts.services.ListsUpdater;
import com.rallelia.cumtaalerts.structures.CityObjects;
import com.rallelia.cumtaalerts.structures.CityObjects.City;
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

public class AlarmService extends Service {

    private static final String TAG = "SyncService";
    /**
     * Created anew for each poll response and bound to the main looper, so the notification step
     * runs on the main thread.
     */
    private Handler mHandler;
    private Context context = this;
    /**
     * These three fields are written on the HTTP callback thread and read in the runnable posted
     * to the main thread; a null mJsonData marks a failed parse.
     */
    private JSONObject mMessage;
    private JSONArray mJsonData;
    private String mPikudid;

    /**
     * Static so that runWebsocket, called on every start command, can see an existing connection
     * and avoid opening a second one.
     */
    private static WebSocket webSocket;
    private static CumtaWebSocketListener webSocketListener;

    /**
     * Volatile because handleAlert polls it on the WebSocket callback thread while the receiver
     * sets it on the main thread.
     */
    public static volatile boolean ready = true;

    public class CumtaWebSocketListener extends WebSocketListener {
        /**
         * Starts true so the first runWebsocket call connects; onOpen clears it and the close and
         * failure paths set it again.
         */
        public boolean closed = true;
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
                JSONObject json = new JSONObject(text);
                handleAlert(json);
            } catch (JSONException e) {
                Log.d("CumtaWebsocket", "Error parsing alert json!");
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Log.d("CumtaWebsocket", "Receiving bytes : " + bytes.hex());
            Log.d("CumtaWebsocket", "Error parsing alert json! Received Hex!");
        }

        /**
         * Answers the close with status 1000, then holds the callback thread for 10 seconds before
         * marking the socket closed. Until then runWebsocket will not reconnect.
         */
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.d("CumtaWebsocket","Closing : " + code + " / " + reason);
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            closed = true;
        }

        /**
         * closed is held false during the 10-second wait, so a start command arriving in that span
         * does not open a new socket; it becomes true only afterwards.
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.d("CumtaWebsocket","Error : " + t.getMessage());
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            try {
                closed = false;
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            closed = true;
        }
    }

    /**
     * Registered only by handleAlert when it starts a quick load. It sets ready and unregisters
     * itself, so each registration handles a single "Loaded" broadcast.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ready = true;
            unregisterReceiver(this);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean emergencyMode = sharedPref.getBoolean("notifications_emergency_mode",false);
        boolean notificationNationwide = sharedPref.getBoolean("notifications_receive_alerts", true);
        boolean notificationSilent = sharedPref.getBoolean("notifications_silent_alerts", false);
        boolean notificationNearby = sharedPref.getBoolean("notifications_gps_alerts", false);
        boolean websocketMode = sharedPref.getBoolean("notification_enable_websocket", true);

        // Sources start only if at least one of the three alert kinds is enabled. With the
        // defaults (nationwide on, WebSocket on, emergency off) only the socket is started and no
        // poll runs.
        if (notificationNationwide || notificationSilent || notificationNearby) {
            Log.d("CumtaAPI", "Background service running!");
            if (websocketMode) {
                Log.d("CumtaAPI", "Websocket enabled!");
                runWebsocket();
            }
            if (emergencyMode) {
                Log.d("CumtaAPI", "Oref pull active!");
                getData();
            }
        }
        // Runs regardless of the alert flags, so turning WebSocket mode off drops an open
        // connection on the next start command.
        if (!websocketMode && webSocket != null) {
            webSocket.close(CumtaWebSocketListener.NORMAL_CLOSURE_STATUS, null);
            webSocket = null;
        }

        Intent listsUpdaterIntent = new Intent(this, ListsUpdater.class);
        // Loads lists only when no areas are held and ListsUpdater is not already running, which
        // avoids starting the updater twice.
        if (CityObjects.areas.size() == 0 && !BasicUtils.isMyServiceRunning(context, ListsUpdater.class)) {
            listsUpdaterIntent.setAction("ACTION_LOAD_ASSET_AND_UPDATE_NO_PUSH");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(listsUpdaterIntent);
            } else {
                startService(listsUpdaterIntent);
            }
        }
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    public void runWebsocket() {
        // Returns early when a socket exists and its listener has not reported closing; otherwise
        // new client and listener objects replace the static references.
        if (webSocket != null && webSocketListener != null && !webSocketListener.closed) {
            return;
        }
        OkHttpClient client = new OkHttpClient();
        Request request;
        // Debug builds connect to the test endpoint
        if (getResources().getInteger(R.integer.debug_status) == 1)
            request = new Request.Builder().url(BasicUtils.serverUrl(context, "wss://ws.alerts.example:25565/ws-test")).build();
        else
            request = new Request.Builder().url(BasicUtils.serverUrl(context, "wss://ws.alerts.example:25565/ws")).build();
        webSocketListener = new CumtaWebSocketListener();
        webSocket = client.newWebSocket(request, webSocketListener);
        // Shutting down the executor lets already-submitted work, including this connection
        // attempt, proceed while refusing new tasks, so this client serves only this one socket.
        client.dispatcher().executorService().shutdown();
    }

    /**
     * Builds the feed request with 15-second timeouts, then replaces it with the test URL when the
     * debug_status resource is 1; the response is handled asynchronously.
     */
    public void getData() {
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
        if (getResources().getInteger(R.integer.debug_status) == 1) {
            request = new Request.Builder()
                    .url(BasicUtils.serverUrl(context, "https://alerts.example/systems/test/oref.json"))
                    .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                    .addHeader("Referer", "https://www.oref.org.il/")
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Safari/537.36")
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .build();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                mHandler = new Handler(Looper.getMainLooper());
                try {
                    // The body is read and parsed off the main thread. A non-JSON body or a
                    // missing "id" or "data" key throws JSONException, which leaves mJsonData
                    // null.
                    mMessage = new JSONObject(response.body().string());
                    response.body().close();
                    mPikudid = mMessage.getString("id");
                    mJsonData = new JSONArray(mMessage.get("data").toString());
                } catch (JSONException e) {
                    mJsonData = null;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mJsonData != null) {
                            ArrayList<City> tehPlaces = new ArrayList<>();
                            if (mJsonData != null) {
                                int len = mJsonData.length();
                                for (int i = 0; i < len; i++) {
                                    try {
                                        // Each data element is turned into a string and split on
                                        // ", ", so "A, B" yields the two names A and B.
                                        String place = mJsonData.get(i).toString(), cutMyCity[];
                                        cutMyCity = place.split(", ");
                                        for (String myCity : cutMyCity) {
                                            if (myCity != null) {
                                                // If any name contains this fixed marker string, run
                                                // returns at once and no notification is sent for
                                                // this poll.
                                                if (myCity.contains("בדיקה")) {
                                                    return;
                                                } else {
                                                    City city = CityObjects.FindCityByName(myCity);
                                                    // An unknown name becomes a placeholder City with id
                                                    // 0, the raw name in both name fields, coordinates
                                                    // 0.0 and the flag true, so it still reaches the
                                                    // notification.
                                                    if (city == null) {
                                                        CityObjects.Area Area = new CityObjects.Area(0, myCity, myCity);
                                                        CityObjects.LocalTown LocalTown = new CityObjects.LocalTown(0, myCity, myCity);
                                                        CityObjects.CustomName CustomName = new CityObjects.CustomName(0, myCity, myCity);
                                                        city = new City(0, myCity, myCity, Area, Float.parseFloat("0.0"), Float.parseFloat("0.0"), true, LocalTown, CustomName);
                                                    }
                                                    tehPlaces.add(city);
                                                }
                                            }
                                        }
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                            NotificationChecker.sendNotificationIfNeeded(getApplicationContext(), NotificationChecker.TypeSource.OREF, mPikudid, tehPlaces);
                        } else {
                            // The parse-failure path still calls the checker, with id "0" and an
                            // empty list.
                            NotificationChecker.sendNotificationIfNeeded(getApplicationContext(), NotificationChecker.TypeSource.OREF, "0", new ArrayList<>());
                        }
                    }
                });
            }
        });

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported, so the service is used only through start commands.
        return null;
    }

    /**
     * Runs on the WebSocket callback thread. It needs a string "areas" and an integer
     * "notification_id"; if either is missing, JSONException drops the alert after printing the
     * stack trace.
     */
    public void handleAlert(JSONObject json) {
        try {
            String areas = json.getString("areas");
            String notificationId = Integer.toString(json.getInt("notification_id"));

            Intent listsUpdaterIntent = new Intent(this, ListsUpdater.class);
            if (CityObjects.areas.size() == 0 && !BasicUtils.isMyServiceRunning(getApplicationContext(), ListsUpdater.class)) {
                listsUpdaterIntent.setAction("ACTION_QUICK_LOAD");
                // ready is cleared before the updater starts and the receiver is registered, so
                // the wait below holds until the "Loaded" broadcast arrives.
                ready = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(listsUpdaterIntent);
                } else {
                    startService(listsUpdaterIntent);
                }
                if (activityReceiver != null) {
                    IntentFilter intentFilter = new IntentFilter("Loaded");
                    registerReceiver(activityReceiver, intentFilter);
                }
            }
            // Blocks this thread in 100 ms steps until ready is true. When lists were already
            // loaded, ready is still true and the loop exits at once.
            while (!ready) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Same split as the poll path: "A, B, C" gives three names, each looked up or given a
            // placeholder City.
            ArrayList<String> cutMyCity = new ArrayList<>(Arrays.asList(areas.split(", ")));
            ArrayList<City> tehPlaces = new ArrayList<>();
            for (String myCity : cutMyCity) {
                City city = CityObjects.FindCityByName(myCity);
                if (city == null) {
                    CityObjects.Area Area = new CityObjects.Area(0, myCity, myCity);
                    CityObjects.LocalTown LocalTown = new CityObjects.LocalTown(0, myCity, myCity);
                    CityObjects.CustomName CustomName = new CityObjects.CustomName(0, myCity, myCity);
                    city = new City(0, myCity, myCity, Area, Float.parseFloat("0.0"), Float.parseFloat("0.0"), true, LocalTown, CustomName);
                }
                tehPlaces.add(city);
            }

            // Preferences are read again at alert time, so disabling all three alert kinds after
            // the socket opened suppresses the notification; the alert is tagged FCM with the
            // server's notification id.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean notificationNationwide = sharedPref.getBoolean("notifications_receive_alerts", true);
            boolean notificationSilent = sharedPref.getBoolean("notifications_silent_alerts", false);
            boolean notificationNearby = sharedPref.getBoolean("notifications_gps_alerts", false);

            if (notificationNationwide || notificationSilent || notificationNearby)
                NotificationChecker.sendNotificationIfNeeded(this, NotificationChecker.TypeSource.FCM, notificationId, tehPlaces);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
