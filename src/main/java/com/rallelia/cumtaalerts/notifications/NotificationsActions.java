/*
 * Handles taps on the alert app's notification action buttons on the IntentService worker thread.
 * Each request first stops the alert sound through MediaService, unless MediaService.time is under
 * 400 ms old, then dispatches on the intent action. The open handlers show LoadingScreenActivity,
 * collapse the notification shade and pass a full-load RecentsUpdater a callback that launches
 * MainActivity. The share handlers collapse the shade and pass a callback that looks up the alert
 * or news item and shares it. Ids travel between the notification, this service and MainActivity
 * as the extras named below.
 */
package com.rallelia.cumtaalerts.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.rallelia.cumtaalerts.activities.LoadingScreenActivity;
import com.rallelia.cumtaalerts.activities.MainActivity;
import com.rallelia.cumtaalerts.services.MediaService;
import com.rallelia.cumtaalerts.services.RecentsUpdater;
import com.rallelia.cumtaalerts.structures.AlertObjects;
import com.rallelia.cumtaalerts.structures.NewsObjects;

import java.util.concurrent.Callable;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class NotificationsActions extends IntentService {

    /**
     * Extra keys: the oref id is read as a String, the cumta id as an int defaulting to 0, and the
     * notification id as an int defaulting to -1.
     */
    public static final String INTENT_VAR_OREF_ID = "oref_id";
    public static final String INTENT_VAR_CUMTA_ID = "cumta_id";
    public static final String INTENT_VAR_NOTIFICATION_ID = "notification_id";

    /**
     * ACTION_STOP_SOUND is sent to MediaService and is not dispatched by onHandleIntent; the other
     * five each map to one handler.
     */
    public static final String ACTION_STOP_SOUND = "com.rallelia.cumtaalerts.action.STOP_SOUND";
    public static final String ACTION_OPEN_ALERT = "com.rallelia.cumtaalerts.action.OPEN_ALERT";
    public static final String ACTION_SHARE = "com.rallelia.cumtaalerts.action.SHARE";
    public static final String ACTION_OPEN_MAP = "com.rallelia.cumtaalerts.action.OPEN_MAP";
    public static final String ACTION_OPEN_MESSAGE = "com.rallelia.cumtaalerts.action.OPEN_MESSAGE";
    public static final String ACTION_SHARE_MESSAGE = "com.rallelia.cumtaalerts.action.SHARE_MESSAGE";


    /**
     * IntentService uses this name for its worker thread.
     */
    public NotificationsActions() {
        super("NotificationsActions");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Elapsed time is measured against MediaService.time in milliseconds, e.g. time 1000 and
        // now 1300 gives 300, so no stop is sent; at now 1500 it is 500 and the stop goes out.
        if(System.currentTimeMillis()- MediaService.time>400) {
            Intent stopSoundIntent = new Intent(this, MediaService.class);
            stopSoundIntent.setAction(ACTION_STOP_SOUND);
            // From API 26 a service started from the background must go through
            // startForegroundService, and that service must then call startForeground soon after
            // or the system stops the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(stopSoundIntent);
            } else {
                startService(stopSoundIntent);
            }

        }

        // The sound check above runs even for a null intent or action; only the dispatch is
        // skipped.
        if (intent != null && intent.getAction() != null) {

            // The checks are separate ifs, but the action strings differ, so at most one handler
            // runs per intent.
            if (intent.getAction().equals(ACTION_OPEN_ALERT))
                openAlert(intent, intent.getIntExtra(INTENT_VAR_NOTIFICATION_ID, -1));

            if (intent.getAction().equals(ACTION_SHARE))
                shareAlert(intent, intent.getIntExtra(INTENT_VAR_NOTIFICATION_ID, -1));

            if (intent.getAction().equals(ACTION_OPEN_MAP))
                openMap(intent, intent.getIntExtra(INTENT_VAR_NOTIFICATION_ID, -1));

            if (intent.getAction().equals(ACTION_OPEN_MESSAGE))
                openMessage(intent, intent.getIntExtra(INTENT_VAR_NOTIFICATION_ID, -1));

            if (intent.getAction().equals(ACTION_SHARE_MESSAGE))
                shareMessage(intent, intent.getIntExtra(INTENT_VAR_NOTIFICATION_ID, -1));
        }
    }

    /**
     * Needs the oref and cumta id extras; both are forwarded to MainActivity.
     */
    private void openAlert(final Intent intent, int noteId)
    {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);


        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // startActivity throws.
        Intent startIntent = new Intent(this, LoadingScreenActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the launched screen is
        // visible.
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().sendBroadcast(closeDialog);
        // Built here and declared final so the anonymous Callable can capture it; it is filled in
        // only inside call.
        final Intent mainActivityOpenAlertIntent = new Intent(this, MainActivity.class);


        new RecentsUpdater(this, RecentsUpdater.TypeUpdate.FULL_LOAD).run(new Callable<Void>() {
            @Override
            public Void call() {
                // Null if the notification did not carry an oref id; the null is forwarded as is.
                String orefId = intent.getStringExtra(INTENT_VAR_OREF_ID);
                int cumtaid =intent.getIntExtra(INTENT_VAR_CUMTA_ID, 0);
                mainActivityOpenAlertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivityOpenAlertIntent.setAction("com.rallelia.cumtaalerts.action.OPEN_ALERT_MAIN");
                mainActivityOpenAlertIntent.putExtra(INTENT_VAR_OREF_ID, orefId);
                mainActivityOpenAlertIntent.putExtra(INTENT_VAR_CUMTA_ID, cumtaid);
                startActivity(mainActivityOpenAlertIntent);
                return null;
            }
        });
    }


    /**
     * Same flow as openAlert, but only the cumta id is forwarded, under the OPEN_MESSAGE_MAIN
     * action.
     */
    private void openMessage(final Intent intent, int noteId)
    {


        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);


        Intent startIntent = new Intent(this, LoadingScreenActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().sendBroadcast(closeDialog);
        final Intent mainActivityOpenMessageIntent = new Intent(this, MainActivity.class);


        new RecentsUpdater(this, RecentsUpdater.TypeUpdate.FULL_LOAD).run(new Callable<Void>() {
            @Override
            public Void call() {
                int cumtaid =intent.getIntExtra(INTENT_VAR_CUMTA_ID, 0);
                mainActivityOpenMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivityOpenMessageIntent.setAction("com.rallelia.cumtaalerts.action.OPEN_MESSAGE_MAIN");
                mainActivityOpenMessageIntent.putExtra(INTENT_VAR_CUMTA_ID, cumtaid);
                startActivity(mainActivityOpenMessageIntent);
                return null;
            }
        });
    }

    /**
     * Unlike the open handlers, no loading screen is shown; sharing starts from the callback.
     */
    private void shareAlert(final Intent intent, int noteId)
    {

        Log.d("CumtaNot", "Share Init");

        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().sendBroadcast(closeDialog);
        new RecentsUpdater(this, RecentsUpdater.TypeUpdate.FULL_LOAD).run(new Callable<Void>() {
            @Override
            public Void call() {
                String orefId = intent.getStringExtra(INTENT_VAR_OREF_ID);
                // Called only for its side effect; the returned instance is dropped before the
                // static lookup.
                AlertObjects.getInstance();
                AlertObjects.Alert alert = AlertObjects.getAlertByPikudId(orefId);
                // When no alert matches the id, including a missing oref id, the callback ends
                // without sharing anything.
                if(alert!=null)
                    alert.shareAlert(getApplicationContext());
                return null;
            }
        });
    }

    /**
     * Mirrors shareAlert for news items, keyed by the int cumta id instead of the oref string.
     */
    private void shareMessage(final Intent intent, int noteId)
    {

        Log.d("CumtaNot", "Share Init2");

        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().sendBroadcast(closeDialog);
        new RecentsUpdater(this, RecentsUpdater.TypeUpdate.FULL_LOAD).run(new Callable<Void>() {
            @Override
            public Void call() {
                int cumtaid = intent.getIntExtra(INTENT_VAR_CUMTA_ID, 0);
                Log.d("CumtaNot2", "Share Init2");
                NewsObjects.getInstance();
                // A missing extra gives id 0, which only matches if a news item has that id;
                // otherwise the null check skips sharing.
                NewsObjects.NewsItem newsItem = NewsObjects.getNewsById(cumtaid);
                if(newsItem!=null)
                    newsItem.shareNews(getApplicationContext());
                return null;
            }
        });
    }

    /**
     * Same flow as openAlert, but only the oref id is forwarded, under the OPEN_MAP_MAIN action.
     */
    private void openMap(final Intent intent, int noteId)
    {

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);


        Intent startIntent = new Intent(this, LoadingScreenActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);

        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().sendBroadcast(closeDialog);
        final Intent mainActivityOpenMapIntent = new Intent(this, MainActivity.class);

        new RecentsUpdater(this, RecentsUpdater.TypeUpdate.FULL_LOAD).run(new Callable<Void>() {
            @Override
            public Void call() {
                String orefId = intent.getStringExtra(INTENT_VAR_OREF_ID);
                mainActivityOpenMapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivityOpenMapIntent.setAction("com.rallelia.cumtaalerts.action.OPEN_MAP_MAIN");
                mainActivityOpenMapIntent.putExtra(INTENT_VAR_OREF_ID, orefId);
                startActivity(mainActivityOpenMapIntent);
                return null;
            }
        });
    }

}
