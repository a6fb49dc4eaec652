/*
 * Service that turns an incoming alert or news request into visible notifications plus sound,
 * vibration and screen-wake effects. onStartCommand reads the request extras into instance fields
 * and builds the notifications. callEffects then uses those same fields to vibrate, wake the
 * screen and hand playback to MediaService, after which the service stops itself. Alerts are split
 * into one notification per area by grouping the listed cities, while news produces a single
 * notification. The notifications themselves are silent, so all audio comes from MediaService, and
 * a static counter supplies each notification's id and its PendingIntent request code.
 */
package com.rallelia.cumtaalerts.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.services.MediaService;
import com.rallelia.cumtaalerts.structures.AlertDetailsObjects.AlertArea;
import com.rallelia.cumtaalerts.structures.CityObjects;

import java.util.ArrayList;
import java.util.Locale;

import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;
import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK;
import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

public class NotificationGenerator extends Service {

    /**
     * Only intents carrying this action are processed in onStartCommand; any other action, or a
     * null intent or action, just returns START_NOT_STICKY.
     */
    public static final String ACTION_SEND_REAL = "com.rallelia.cumtaalerts.action.SEND_ALERT";
    /**
     * Static, so it is shared by every instance. It serves as the notification id and as the
     * request code of all PendingIntents for one notification, and is incremented after each post.
     * Starting at 10 keeps it clear of the foreground notification id 3. It starts again at 10
     * whenever the process is recreated.
     */
    private static int ID_COUNTER = 10;

    /**
     * Extra keys read by onStartCommand. INTENT_VAR_TYPE must hold a NotificationType value;
     * INTENT_VAR_CUMTA_ID and INTENT_VAR_OREF_ID are also written into the button intents sent to
     * NotificationsActions.
     */
    public static final String INTENT_VAR_TYPE = "type";
    public static final String INTENT_VAR_AREAS = "areas";
    public static final String INTENT_VAR_OREF_ID = "oref_id";
    public static final String INTENT_VAR_SOUND_URI = "sound";
    public static final String INTENT_VAR_BYPASS_SILENT = "bypass_silent";
    public static final String INTENT_VAR_VOLUME = "volume";
    public static final String INTENT_VAR_LOOPING_TIMES = "times";
    public static final String INTENT_VAR_VIBRATE = "vibrate";
    public static final String INTENT_VAR_WAKE_SCREEN = "wake_screen";
    public static final String INTENT_VAR_IMPORTANCE_SOUND = "importance_sound";
    public static final String INTENT_VAR_CUMTA_ID = "cumta_id";
    public static final String INTENT_VAR_NEWS_TITLE = "title";


    /**
     * Selects both which extras are read and which buttons are attached. The non-test values get
     * open and share actions (plus a map action for alerts), while the test values only get a tap
     * action that stops the sound.
     */
    public enum NotificationType {
        ALERT,
        ALERT_TEST,
        NEWS,
        NEWS_TEST
    }

    //Input Variables
    private NotificationType notificationType;
    /**
     * These fields are filled by onStartCommand and read later by the notification builders and by
     * callEffects, so they always hold the values of the most recent request; cities holds names
     * that are looked up in CityObjects.
     */
    private ArrayList<String> cities;
    private String oref;
    private Uri sound;
    private boolean bypassSilent;
    private int volume;
    private int loopingTimes;
    private boolean vibrate;
    private boolean wakeScreen;
    private int importanceSound;
    private String newsTitle;
    private int cumta_id;

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotificaiton();
    }

    /**
     * Each accepted request is handled synchronously in this call: fields set, notifications
     * posted, effects triggered and stopSelf requested, all before returning. A request whose type
     * is neither an alert kind nor a news kind does nothing beyond refreshing the foreground
     * notification.
     */
    @SuppressWarnings({"ConstantConditions"})
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated here as well as in onCreate, so the foreground notification is re-posted on
        // every start command, not only when the instance is first created.
        startForegroundNotificaiton();
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_SEND_REAL)) {

                // If the extra is absent this is null and neither branch below runs.
                notificationType = (NotificationType) intent.getSerializableExtra(INTENT_VAR_TYPE);

                if (notificationType == NotificationType.ALERT || notificationType == NotificationType.ALERT_TEST) {
                    cities = intent.getStringArrayListExtra(INTENT_VAR_AREAS);
                    oref = intent.getStringExtra(INTENT_VAR_OREF_ID);
                    sound = Uri.parse(intent.getStringExtra(INTENT_VAR_SOUND_URI));
                    // Alert defaults favour being noticed: bypassing silent mode, vibration and
                    // screen wake are all on unless the sender turns them off, and volume defaults
                    // to 100 with one playback.
                    bypassSilent = intent.getBooleanExtra(INTENT_VAR_BYPASS_SILENT, true);
                    volume = intent.getIntExtra(INTENT_VAR_VOLUME, 100);
                    loopingTimes = intent.getIntExtra(INTENT_VAR_LOOPING_TIMES, 1);
                    vibrate = intent.getBooleanExtra(INTENT_VAR_VIBRATE, true);
                    wakeScreen = intent.getBooleanExtra(INTENT_VAR_WAKE_SCREEN, true);
                    importanceSound = intent.getIntExtra(INTENT_VAR_IMPORTANCE_SOUND, 0);
                    generateAlertsNotifications();
                    callEffects();
                    // Playback has already been handed to MediaService, which is started as a
                    // separate service, before this one asks to stop.
                    stopSelf();
                }

                if (notificationType == NotificationType.NEWS || notificationType == NotificationType.NEWS_TEST) {
                    newsTitle = intent.getStringExtra(INTENT_VAR_NEWS_TITLE);
                    sound = Uri.parse(intent.getStringExtra(INTENT_VAR_SOUND_URI));
                    // News defaults are the quieter counterpart of the alert branch: silent mode
                    // is respected, and vibration and screen wake stay off unless requested.
                    // cumta_id is read only in this branch and is what the news buttons pass on.
                    bypassSilent = intent.getBooleanExtra(INTENT_VAR_BYPASS_SILENT, false);
                    volume = intent.getIntExtra(INTENT_VAR_VOLUME, 100);
                    loopingTimes = intent.getIntExtra(INTENT_VAR_LOOPING_TIMES, 1);
                    vibrate = intent.getBooleanExtra(INTENT_VAR_VIBRATE, false);
                    wakeScreen = intent.getBooleanExtra(INTENT_VAR_WAKE_SCREEN, false);
                    importanceSound = intent.getIntExtra(INTENT_VAR_IMPORTANCE_SOUND, 0);
                    cumta_id = intent.getIntExtra(INTENT_VAR_CUMTA_ID, 0);
                    generateNewsNotification(newsTitle);
                    callEffects();
                    stopSelf();
                }
            }
        }
        // Not sticky: if the process is killed, the system does not recreate the service unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        startForegroundNotificaiton();
        super.onDestroy();
    }

    /**
     * On Android 8 and later, creates a minimal-importance channel and promotes the service to the
     * foreground with notification id 3. On older versions it does nothing, and the service runs
     * as an ordinary started service.
     */
    private void startForegroundNotificaiton (){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //Latest channel
            NotificationChannel chan = new NotificationChannel("cumta_background_services",
                    "This channel is used for background services",
                    NotificationManager.IMPORTANCE_MIN);
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                    "cumta_background_services");
            String notification_title = getResources().getString(R.string.cumta_in_background_title);
            String notification_text = getResources().getString(R.string.cumta_in_background_text);

            notificationBuilder.setContentTitle(notification_title)
                    .setContentText(notification_text)
                    .setAutoCancel(true)
                    .setColor(Color.RED)
                    .setSmallIcon(R.mipmap.ic_notification_transparent);

            Notification notification = notificationBuilder.build();
            // Calling startForeground again with the same id updates the existing notification
            // instead of adding a second one.
            startForeground(3, notification);

        }

    }


    /**
     * Runs after the notifications are posted and uses the fields of the current request, in this
     * order: vibration, then screen wake, then sound. Sound is always requested; whether silent
     * mode is honoured for it is left to MediaService through the is_alarm extra.
     */
    private void callEffects() {
        if (vibrate) {
            AudioManager AM = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // With bypassSilent the phone vibrates whatever the ringer mode. Otherwise it vibrates
            // in normal and vibrate modes and stays still only in silent mode.
            if (bypassSilent) {
                activateVibrate();
            } else if (AM.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                activateVibrate();
            }
        }
        if (wakeScreen) {
            wakeScreenMethod();
        }

        callPlaySound();
    }


    private void activateVibrate() {
        // Off/on durations in milliseconds, starting with a 200 ms pause: five 400 ms pulses
        // separated by 200 ms gaps, 3200 ms in total (6 × 200 + 5 × 400).
        long[] pattern = {200, 400, 200, 400, 200, 400, 200, 400, 200, 400, 200};


        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once.
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Groups the requested city names by area and posts one notification per area, in the order
     * each area first appears. For example, cities A, B, C, where A and C share area X and B is in
     * area Y, give two notifications: X listing A and C, then Y listing B, taking ids 10 and 11 on
     * a fresh counter. An empty list posts nothing.
     */
    private void generateAlertsNotifications() {
        String city_name;
        CityObjects.City city;
        ArrayList<AlertArea> alertAreaArrayList = new ArrayList<>();
        for (String alert_city : cities) {
            city_name = alert_city;
            // Lookup by name. A name unknown to CityObjects gets a placeholder city below whose
            // area, town and custom name all carry that name, so it is still shown.
            city = CityObjects.getInstance().FindCityByName(city_name);


            //This city was not found, we create a dummy city instead
            if (city == null){

                //Create a dummy city
                CityObjects.Area area = new CityObjects.Area(0,city_name,city_name);
                CityObjects.LocalTown town = new CityObjects.LocalTown(0,city_name, city_name);
                CityObjects.CustomName custom = new CityObjects.CustomName(0,city_name, city_name);
                // Each placeholder gets its own new Area object. Because grouping compares areas
                // by reference, every unknown name ends up in a notification of its own, titled
                // with that name.
                city = new CityObjects.City(0,city_name,city_name,area,
                        Float.parseFloat("0.0"),Float.parseFloat("0.0"), true, town, custom);

            }
            // Stays null unless an existing group holds the same area object. A city joins at most
            // one group, because a group is only created for an area not yet present.
            AlertArea alertArea = null;
            for (AlertArea alertArea_for : alertAreaArrayList) {
                // Reference comparison: cities are grouped only when CityObjects hands back the
                // same Area instance, not merely an equal one.
                if (alertArea_for.getArea() == city.getArea()) {
                    alertArea_for.addCity(city);
                    alertArea = alertArea_for;
                }

            }

            // The first city of a new area starts its group; it is passed to the AlertArea
            // constructor instead of addCity.
            if (alertArea == null) {
                AlertArea alert_area = new AlertArea(city.getArea(), city);
                alertAreaArrayList.add(alert_area);
            }
        }


        //Now we got all cities arranged into their areas
        for (AlertArea alertAreaDeeper : alertAreaArrayList) {
            generateAlertNotification(alertAreaDeeper);

        }

    }

    /**
     * Builds and posts one alert notification for a single area. The title text is chosen here
     * from the cumta_language preference, while button labels come from string resources resolved
     * through the locale set in attachBaseContext; both default to Hebrew.
     */
    private void generateAlertNotification(AlertArea alertArea) {
        //Set Locale
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String language = sharedPref.getString("cumta_language", "he");

        // Any language value other than he or ru falls through to English.
        String notification_title;
        if (language.equals("he")) { //hebrew
            notification_title = "אזעקה במרחב " + alertArea.getArea().getName();
        } else if (language.equals("ru")) { //russian
            notification_title = "Сирена в районах: " + alertArea.getArea().getName();

        } else { //english default
            notification_title = "Red Alert at " + alertArea.getArea().getName() + " area";
        }
        // Body text is the area's city list as formatted by AlertArea, shown in full through
        // BigTextStyle.
        String notification_content = alertArea.getCities();

        // Ensures the channel exists before the builder references its id; on Android 8 and later,
        // a notification posted to a missing channel is not shown.
        createNotificationChannel();
        // Sound and vibration are stripped from the notification itself, and the channel is
        // silenced the same way, because audio comes from MediaService and vibration from
        // activateVibrate. PRIORITY_MAX only matters below Android 8, where there are no channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setSmallIcon(R.mipmap.ic_notification_transparent)
                .setContentTitle(notification_title)
                .setContentText(notification_content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification_content))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(Color.RED)
                .setSound(Uri.parse("android.resource://com.rallelia.cumtaalerts/raw/silent")) //Removes sound
                .setVibrate(null);  //removes vibration


        //Set on pressed a button to remove popup and sound
        Intent clickIntent = new Intent(this, NotificationsActions.class);
        clickIntent.setAction("com.rallelia.cumtaalerts.action.STOP_SOUND");
        // Swiping the notification away sends STOP_SOUND to NotificationsActions. The request code
        // is the current ID_COUNTER, tying this PendingIntent to this notification.
        PendingIntent deleteIntent = PendingIntent.getService(this, ID_COUNTER, clickIntent, FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(deleteIntent);

        // ALERT gets open, share and map buttons; ALERT_TEST only gets a tap action that stops the
        // sound.
        if (notificationType == NotificationType.ALERT) {  //Real Alert
            //PendingIntent for Open alert button click
            Intent openAlertIntent = new Intent(this, NotificationsActions.class);
            openAlertIntent.setAction("com.rallelia.cumtaalerts.action.OPEN_ALERT");
            openAlertIntent.setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK);
            openAlertIntent.putExtra(INTENT_VAR_CUMTA_ID, cumta_id);
            openAlertIntent.putExtra(INTENT_VAR_OREF_ID, oref);
            openAlertIntent.putExtra("notification_id", ID_COUNTER);
            // PendingIntents are matched by action and component, not by extras or flags. The
            // differing actions therefore keep the delete, open, share and map intents distinct
            // even though they share a request code. FLAG_UPDATE_CURRENT replaces the extras if a
            // matching one already exists.
            PendingIntent pendingOpenAlertButton = PendingIntent.getService(this, ID_COUNTER, openAlertIntent,
                    FLAG_UPDATE_CURRENT);
            // Tapping the notification body and pressing the open button send this same
            // PendingIntent.
            builder.setContentIntent(pendingOpenAlertButton);
            NotificationCompat.Action actionOpenAlert;
            // Both branches build the same action from this icon, label and intent; only the
            // construction API differs by version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                actionOpenAlert = new NotificationCompat.Action.Builder(
                        R.drawable.ic_open_alert_button, getString(R.string.open_alert),
                        pendingOpenAlertButton).build();
            } else {
                actionOpenAlert =
                        new NotificationCompat.Action(R.drawable.ic_open_alert_button,
                                getString(R.string.open_alert), pendingOpenAlertButton);
            }
            builder.addAction(actionOpenAlert);


            //PendingIntent for Share alert button click
            Intent shareAlertIntent = new Intent(this, NotificationsActions.class);
            shareAlertIntent.setAction("com.rallelia.cumtaalerts.action.SHARE");
            shareAlertIntent.setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK);
            shareAlertIntent.putExtra(INTENT_VAR_OREF_ID, oref);
            shareAlertIntent.putExtra(INTENT_VAR_CUMTA_ID, cumta_id);
            shareAlertIntent.putExtra("notification_id", ID_COUNTER);
            PendingIntent pendingShareAlertButton = PendingIntent.getService(this, ID_COUNTER, shareAlertIntent,
                    FLAG_UPDATE_CURRENT);
            NotificationCompat.Action actionShareAlert;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                actionShareAlert = new NotificationCompat.Action.Builder(
                        R.drawable.ic_share_white, getString(R.string.share_alert),
                        pendingShareAlertButton).build();
            } else {
                actionShareAlert =
                        new NotificationCompat.Action(R.drawable.ic_share_white,
                                getString(R.string.share_alert), pendingShareAlertButton);
            }
            builder.addAction(actionShareAlert);

            //PendingIntent for Open map button click
            Intent openMapIntent = new Intent(this, NotificationsActions.class);
            openMapIntent.setAction("com.rallelia.cumtaalerts.action.OPEN_MAP");
            openMapIntent.setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK);
            openMapIntent.putExtra(INTENT_VAR_OREF_ID, oref);
            openMapIntent.putExtra(INTENT_VAR_CUMTA_ID, cumta_id);
            openMapIntent.putExtra("notification_id", ID_COUNTER);
            PendingIntent pendingOpenMapButton = PendingIntent.getService(this, ID_COUNTER, openMapIntent,
                    FLAG_UPDATE_CURRENT);
            NotificationCompat.Action actionOpenMap;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                actionOpenMap = new NotificationCompat.Action.Builder(
                        R.drawable.ic_map_white, getString(R.string.open_map),
                        pendingOpenMapButton).build();
            } else {
                actionOpenMap =
                        new NotificationCompat.Action(R.drawable.ic_map_white,
                                getString(R.string.open_map), pendingOpenMapButton);
            }
            builder.addAction(actionOpenMap);

        } else {  //Alarm Test
            Intent stopSoundIntent = new Intent(this, NotificationsActions.class);
            stopSoundIntent.setAction("com.rallelia.cumtaalerts.action.STOP_SOUND");
            stopSoundIntent.setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK);
            // Same action, component and request code as the delete intent, so this resolves to
            // that same PendingIntent. Tapping or dismissing the test notification both send
            // STOP_SOUND.
            PendingIntent pendingStopSound = PendingIntent.getService(this, ID_COUNTER, stopSoundIntent, FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingStopSound);
        }
//Android Manager
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Posting under ID_COUNTER and then incrementing gives each area's notification its own
        // id, so several areas stay visible side by side instead of replacing each other.
        notificationManager.notify(ID_COUNTER, builder.build());
        ID_COUNTER++;

        // Logs the id the next notification will use, since the counter was just incremented.
        Log.d("CumtaID_Counter", Integer.toString(ID_COUNTER));

    }

    /**
     * Posts the single news notification with the given text under the localized system-message
     * title, mirroring generateAlertNotification: silent notification and STOP_SOUND on dismiss.
     * NEWS adds open and share buttons carrying cumta_id, while NEWS_TEST only gets the stop-sound
     * tap action.
     */
    private void generateNewsNotification(String messegeToDisplay) {

        createNotificationChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setSmallIcon(R.mipmap.ic_cumta_news_notification)
                .setContentTitle(getResources().getString(R.string.system_message))
                .setContentText(messegeToDisplay)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messegeToDisplay))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(getResources().getColor(R.color.Green))
                .setSound(Uri.parse("android.resource://com.rallelia.cumtaalerts/raw/silent")) //Removes sound
                .setVibrate(null);  //removes vibration


        //Set on pressed a button to remove popup and sound
        Intent clickIntent = new Intent(this, NotificationsActions.class);
        clickIntent.setAction("com.rallelia.cumtaalerts.action.STOP_SOUND");
        PendingIntent deleteIntent = PendingIntent.getService(this,
                ID_COUNTER, clickIntent, FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(deleteIntent);

        if (notificationType == NotificationType.NEWS) {  //Real Message
            //PendingIntent for Open message button click
            Intent openMessageIntent = new Intent(this, NotificationsActions.class);
            openMessageIntent.setAction("com.rallelia.cumtaalerts.action.OPEN_MESSAGE");
            openMessageIntent.setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK);
            openMessageIntent.putExtra(INTENT_VAR_CUMTA_ID, cumta_id);
            openMessageIntent.putExtra("notification_id",
                    ID_COUNTER);

            PendingIntent pendingOpenMessageButton = PendingIntent.getService(this, ID_COUNTER, openMessageIntent,
                    FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingOpenMessageButton);
            NotificationCompat.Action actionOpenMessage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                actionOpenMessage = new NotificationCompat.Action.Builder(
                        R.drawable.ic_open_alert_button, getString(R.string.open_message),
                        pendingOpenMessageButton).build();
            } else {
                actionOpenMessage =
                        new NotificationCompat.Action(R.drawable.ic_open_alert_button,
                                getString(R.string.open_message), pendingOpenMessageButton);
            }
            builder.addAction(actionOpenMessage);


            //PendingIntent for Share Message button click
            Intent shareMessageIntent = new Intent(this, NotificationsActions.class);
            shareMessageIntent.setAction("com.rallelia.cumtaalerts.action.SHARE_MESSAGE");
            shareMessageIntent.setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK);
            shareMessageIntent.putExtra(INTENT_VAR_CUMTA_ID, cumta_id);
            shareMessageIntent.putExtra("notification_id", ID_COUNTER);
            PendingIntent pendingShareMessageButton = PendingIntent.getService(this, ID_COUNTER, shareMessageIntent,
                    FLAG_UPDATE_CURRENT);
            NotificationCompat.Action actionShareMessage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                actionShareMessage = new NotificationCompat.Action.Builder(
                        R.drawable.ic_share_white, getString(R.string.share_message),
                        pendingShareMessageButton).build();
            } else {
                actionShareMessage =
                        new NotificationCompat.Action(R.drawable.ic_share_white,
                                getString(R.string.share_message), pendingShareMessageButton);
            }
            builder.addAction(actionShareMessage);

        } else {  //Test of Cumta
            Intent stopSoundIntent = new Intent(this, NotificationsActions.class);
            stopSoundIntent.setAction("com.rallelia.cumtaalerts.action.STOP_SOUND");
            stopSoundIntent.setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingStopSound = PendingIntent.getService(this, ID_COUNTER, stopSoundIntent, FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingStopSound);
        }
//Android Manager
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Uses and advances the same static counter as the alerts, so news and alert notifications
        // posted in one process do not share an id.
        notificationManager.notify(ID_COUNTER, builder.build());
        ID_COUNTER++;

        Log.d("CumtaID_Counter", Integer.toString(ID_COUNTER));

    }

    /**
     * Creates the high-importance channel used by both alert and news notifications. Its sound
     * points at the silent raw resource and its vibration pattern is cleared, so the system adds
     * no sound or vibration of its own. Called before every post; below Android 8 it does nothing.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setSound(Uri.parse("android.resource://com.rallelia.cumtaalerts/raw/silent"),
                    null); //Removes sound
            channel.setVibrationPattern(null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Hands playback to MediaService with the current request's sound URI, volume, repeat count
     * and importance, passing bypassSilent as is_alarm. On Android 8 and later it is started as a
     * foreground service, which must then call startForeground itself.
     */
    private void callPlaySound() {
        Intent startPlayAlertSound_intent = new Intent(this, MediaService.class);
        startPlayAlertSound_intent.setAction("com.rallelia.cumtaalerts.action.PLAY_SOUND");
        startPlayAlertSound_intent.putExtra("sound", sound.toString());
        startPlayAlertSound_intent.putExtra("is_alarm", bypassSilent);
        startPlayAlertSound_intent.putExtra("volume", volume);
        startPlayAlertSound_intent.putExtra("times", loopingTimes);
        startPlayAlertSound_intent.putExtra("importance", importanceSound);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startPlayAlertSound_intent);
        } else {
            startService(startPlayAlertSound_intent);
        }
    }


    @SuppressWarnings("deprecation")
    public void wakeScreenMethod() {

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, rather than only
        // keeping it on. FULL_WAKE_LOCK is deprecated, hence the suppression. The lock is released
        // after 10 seconds.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Cumta:Notification");
        wakeLock.acquire(10000);
    }


    /**
     * Runs before onCreate, so every resource lookup in this service, including the
     * foreground-notification and channel strings, uses the language chosen in preferences.
     */
    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(setLocale(base));
    }

    /**
     * Reads the cumta_language preference (default he) and returns a context whose resources use
     * that language. It also replaces the JVM-wide default Locale, which affects locale-dependent
     * formatting elsewhere in the process.
     */
    public Context setLocale(Context context) {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String language = sharedPref.getString("cumta_language", "he");

        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        // Android 7 and later get a new configuration context; older versions fall back to
        // updating the existing resources in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }

        return updateResourcesLocaleLegacy(context, locale);
    }

    /**
     * Sets the locale on the configuration and builds a separate context from it; the change
     * applies only through the returned context.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Changes the given context's resource configuration in place and applies it with
     * updateConfiguration, then returns that same context, so the change reaches anything sharing
     * those resources.
     */
    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;

    }

}
