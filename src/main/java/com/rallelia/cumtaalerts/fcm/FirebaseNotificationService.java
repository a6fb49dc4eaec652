/*
 * Receives Firebase Cloud Messaging pushes and routes them by payload: data messages whose "type"
 * is "2" go to handleNews, and all other data messages go to handleAlert. News is filtered by the
 * user's language setting and forwarded as an intent to NotificationGenerator. Alerts first make
 * sure CityObjects holds the area lists, waiting on the static ready flag that activityReceiver
 * sets again when a "Loaded" broadcast arrives. They then turn the comma-separated area names into
 * City objects for NotificationChecker. Token refreshes subscribe the device to topics and store
 * the token in the default shared preferences.
 */
package com.rallelia.cumtaalerts.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.notifications.NotificationChecker;
import com.rallelia.cumtaalerts.notifications.NotificationGenerator;
import com.rallelia.cumtaalerts.services.ListsUpdater;
import com.rallelia.cumtaalerts.structures.CityObjects;
import com.rallelia.cumtaalerts.utils.BasicUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import okhttp3.MediaType;

public class FirebaseNotificationService extends FirebaseMessagingService {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final String TOPIC_ALL = "all";
    public static final String TOPIC_NEWS = "news";
    public static final String TOPIC_TEST = "test_test";
    public static final String TOPIC_NEWS_TEST = "news_test";
    private static final String TAG = "RegisterCumta";
    /**
     * Starts true, so handleAlert only waits after it has started a quick load itself; volatile so
     * that the write made in onReceive is seen by the wait loop running on another thread.
     */
    public static volatile boolean ready = true;
    /**
     * Fires once per registration: it reopens the gate for handleAlert and unregisters itself, so
     * each quick load in handleAlert registers it again.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ready = true;
            unregisterReceiver(this);
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "Cumta Firebase Started!");
    }

    /**
     * Called when the FCM registration token is updated, including when it is initially generated.
     */
    @Override
    public void onNewToken(String s) {
        // The value stored is the token returned by FirebaseInstanceId, not the parameter s.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        register(refreshedToken);
    }

    /**
     * Topic subscriptions are requested on every call, and the saved token under
     * "cumta_firebase_token" replaces any earlier one; apply writes it to disk asynchronously.
     */
    public void register(String token) {

        // subscribe to general topics
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ALL);
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_NEWS);
        // The two test topics are added only in builds whose debug_status integer resource is 1.
        if (getResources().getInteger(R.integer.debug_status) == 1) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_TEST);
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_NEWS_TEST);
        }

        // save token
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("cumta_firebase_token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> message = remoteMessage.getData();

            // Type "1" and any unrecognised value both end in handleAlert, so alerts are the
            // fallback for every payload that is not news.
            switch (message.get("type")) {
                case "1":
                    handleAlert(message);
                    break;
                case "2":
                    handleNews(message);
                    break;
                default:
                    handleAlert(message);
                    break;
            }

        }

    }

    /**
     * Picks a title only when the message's flag for the user's language parses as true;
     * Boolean.parseBoolean gives false for a missing flag or anything but "true" (ignoring case).
     * For example, language "en" with en="true" and title_en="Update" yields "Update", while en
     * absent leaves the title empty and nothing is shown.
     */
    private void handleNews(Map<String, String> message) {
        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(this);

        boolean showNotifications = settings.getBoolean("notifications_receive_system_messages", true);
        String language = settings.getString("cumta_language", "he");

        if (showNotifications) {
            String title = "";
            if (language.equals("he") && Boolean.parseBoolean(message.get("he")))
                title = message.get("title_he");
            if (language.equals("en") && Boolean.parseBoolean(message.get("en")))
                title = message.get("title_en");
            if (language.equals("ru") && Boolean.parseBoolean(message.get("ru")))
                title = message.get("title_ru");

            if (!title.equals("")) {
                // The news id comes from the payload as text and is parsed here, after a title has
                // been found.
                int cumtaId = Integer.parseInt(message.get("cumta_id"));
                // Received a system message
                String sound = settings.getString("notifications_system_messages_ringtone", "android.resource://com.rallelia.cumtaalerts/raw/silent");
                boolean bypassSilent = settings.getBoolean("notifications_system_messages_bypass_silent", false);
                int volume = settings.getInt("notifications_system_messages_volume", 100);
                boolean vibrate = settings.getBoolean("notifications_system_messages_vibrate", false);

                boolean wakeScreen = settings.getBoolean("notifications_system_messages_wake_screen", false);

                callGenerateNewsNotification(getApplicationContext(), title, sound, bypassSilent, volume, vibrate, wakeScreen, cumtaId);
            }
        }
    }

    /**
     * Packs the news settings into a SEND_ALERT intent for NotificationGenerator, fixing times at
     * 1 and importance_sound at 0. From Android O the service must be started in the foreground,
     * because background service starts are restricted there.
     */
    private static void callGenerateNewsNotification(Context context, String title,
                                                     String sound,
                                                     boolean bypass_silent,
                                                     int volume,
                                                     boolean vibrate,
                                                     boolean wake_screen,
                                                     int cumtaId) {
        Intent intent = new Intent(context, NotificationGenerator.class);
        intent.setAction("com.rallelia.cumtaalerts.action.SEND_ALERT");
        intent.putExtra("title", title);
        intent.putExtra("type", NotificationGenerator.NotificationType.NEWS);
        intent.putExtra("sound", sound);
        intent.putExtra("bypass_silent", bypass_silent);
        intent.putExtra("times", 1);
        intent.putExtra("volume", volume);
        intent.putExtra("vibrate", vibrate);
        intent.putExtra("importance_sound", 0);
        intent.putExtra("wake_screen", wake_screen);
        intent.putExtra("cumta_id", cumtaId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    // handle alerts according to message received
    public void handleAlert(Map<String, String> message) {
        // Make a list of all areas mentioned
        String areas = message.get("areas");
        String pikudId = message.get("notification_id");

        Log.d("CumtaPIkud", message.toString());
        Log.d("CumtaPIkud", areas);

        // Wait for Alert list to be loaded in the background before checking areas in the list
        Intent intent = new Intent(FirebaseNotificationService.this, ListsUpdater.class);
        // A quick load starts only when no areas are loaded and ListsUpdater is not already
        // running; if ListsUpdater is already running, ready keeps its current value and no
        // receiver is registered.
        if ((CityObjects.areas.size() == 0) && (!BasicUtils.isMyServiceRunning(getApplicationContext(), ListsUpdater.class))) {
            intent.setAction("ACTION_QUICK_LOAD"); // Start quick load
            ready = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);
            if (activityReceiver != null) {
                IntentFilter intentFilter = new IntentFilter("Loaded");
                registerReceiver(activityReceiver, intentFilter); // register receiver on loading complete
            }
        }

        // busy wait until the lists are loaded
        while (!ready) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // get the alert areas and external areas
        ArrayList<String> areasList = new ArrayList<String>(Arrays.asList(areas.split(", ")));
        ArrayList<CityObjects.City> cities = new ArrayList<CityObjects.City>();
        for (String areaStr : areasList) {
            CityObjects.City city = CityObjects.FindCityByName(areaStr);

            // For all external areas: create the objects
            if (city == null) {
                CityObjects.Area area = new CityObjects.Area(0, areaStr, areaStr);
                CityObjects.LocalTown localTown = new CityObjects.LocalTown(0, areaStr, areaStr);
                CityObjects.CustomName customName = new CityObjects.CustomName(0, areaStr, areaStr);

                city = new CityObjects.City(0, // cityId
                        areaStr, // cityTitleHe
                        areaStr, // cityTitleEn
                        area, // area (yeruda, sharon...)
                        Float.parseFloat("0.0"), // Latitude
                        Float.parseFloat("0.0"), // Longitude
                        true, // is_external
                        localTown, // City title according to local town definitions
                        customName); // User customized name for a city
            }

            cities.add(city);
        }

        // Send the notification if needed
        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(this);

        // By default only regular alerts are on, so the check below runs unless the user turns off
        // all three settings.
        boolean showAlerts = settings.getBoolean("notifications_receive_alerts", true);
        boolean showSilentAlerts = settings.getBoolean("notifications_silent_alerts", false);
        boolean showGPSAlerts = settings.getBoolean("notifications_gps_alerts", false);

        if (showAlerts
                || showSilentAlerts
                || showGPSAlerts) {
            // The city list keeps the payload's order, and the pikudId from "notification_id" is
            // passed along with the FCM source.
            NotificationChecker.sendNotificationIfNeeded(this, NotificationChecker.TypeSource.FCM, pikudId, cities);
        }
    }
}
