/*
 * Runs FirebaseNotificationService with hand-built push intents. Type "1" alert pushes are checked
 * for loading the lists first, one notification per area, the main or secondary sound, and
 * ignoring a repeated id. A type "2" message push is checked for its language and its open and
 * share actions. A new-token intent is checked for topic subscription and for saving the token.
 */
package com.rallelia.cumtaalerts.fcm;

import static com.rallelia.cumtaalerts.notifications.NotificationCheckerTest.SDEROT;
import static com.rallelia.cumtaalerts.notifications.NotificationCheckerTest.TLV;
import static com.rallelia.cumtaalerts.notifications.NotificationGeneratorTest.SIREN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.notifications.NotificationsActions;
import com.rallelia.cumtaalerts.services.ListsUpdater;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class FirebaseNotificationServiceTest extends AppHost {

    /**
     * areas is a single comma-separated string, and notification_id is the key the service uses to
     * ignore repeats.
     */
    private Intent push(String id, String areas) {
        return new Intent(app, FirebaseNotificationService.class).putExtra("type", "1").putExtra("areas", areas).putExtra("notification_id", id);
    }

    @Test
    public void alertPushLoadsListsThenNotifiesEachAreaOnceWithTheMainSound() {
        prefs().edit().putString("notifications_ringtone", SIREN).commit();
        // The service is started through a controller, so the test can later ask the shadow
        // whether it stopped itself.
        ServiceController<FirebaseNotificationService> fcm = Robolectric.buildService(FirebaseNotificationService.class,
                push("501", TLV + ", " + SDEROT)).create().startCommand(0, 1);
        // no lists yet: the push starts a quick load and waits for its "Loaded" broadcast
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        // peek leaves the load intent queued, so the next line can take it and run it.
        assertEquals(ListsUpdater.ACTION_QUICK_LOAD, shadowOf(app).peekNextStartedService().getAction());
        runService(shadowOf(app).getNextStartedService());
        // The service stops itself only after the load's broadcast, and by then it has started the
        // generator.
        waitUntil(() -> shadowOf(fcm.get()).isStoppedBySelf());
        Intent generator = shadowOf(app).getNextStartedService();
        assertEquals(SIREN, generator.getStringExtra("sound"));
        runService(generator);
        // Two areas in the push give two notifications, each with three actions.
        assertEquals(2, notifications().size());
        assertEquals(3, notifications().get(0).actions.length);
        assertEquals(SIREN, shadowOf(app).getNextStartedService().getStringExtra("sound")); // to MediaService

        runService(push("501", SDEROT)); // the same id again
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anAlertInAnAreaOnlyOnTheSecondaryListPlaysTheSecondarySound() {
        String bell = "android.resource://com.rallelia.cumtaalerts/raw/bell";
        loadLists();
        // The main list holds one city and the secondary list holds the region. The pushed area
        // matches only the secondary list, so it gets sound importance 2 and the secondary
        // ringtone.
        prefs().edit().putBoolean("notifications_silent_alerts", true)
                .putString("notifications_new_selected_cities", "[{\"name_he\":\"" + TLV + "\",\"type\":1}]")
                .putString("notifications_new_secondary_selected_cities", "[{\"name_he\":\"עוטף עזה\",\"type\":2}]")
                .putString("notifications_secondery_ringtone", bell).commit();
        runService(push("502", SDEROT));
        Intent generator = shadowOf(app).getNextStartedService();
        assertEquals(2, generator.getIntExtra("importance_sound", 0));
        runService(generator);
        // Running the generator starts the sound service with the bell.
        assertEquals(bell, shadowOf(app).getNextStartedService().getStringExtra("sound"));
    }

    @Test
    public void messagePushNotifiesInTheChosenLanguageWithOpenAndShare() {
        prefs().edit().putString("cumta_language", "en").commit();
        // The message id arrives as the string "9" and reaches the open intent as the int 9.
        runService(new Intent(app, FirebaseNotificationService.class).putExtra("type", "2").putExtra("he", "true")
                .putExtra("en", "true").putExtra("title_he", "שלום").putExtra("title_en", "Hello").putExtra("cumta_id", "9"));
        // The push starts the generator; running it posts the message notification read below.
        runService(shadowOf(app).getNextStartedService());
        Notification message = notifications().get(0);
        // With the language set to "en", the English title text is used, under the English "System
        // message" heading.
        assertEquals("System message", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", message.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(message.actions[0].actionIntent).getSavedIntent();
        assertEquals(NotificationsActions.ACTION_OPEN_MESSAGE, open.getAction());
        assertEquals(9, open.getIntExtra("cumta_id", 0));
        // Action 0 opens the message and action 1 shares it.
        assertEquals(NotificationsActions.ACTION_SHARE_MESSAGE, shadowOf(message.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void aNewTokenSubscribesTheTopicsAndIsSaved() {
        runService(new Intent(app, FirebaseNotificationService.class).setAction(FirebaseMessagingService.ACTION_NEW_TOKEN));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("all"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));
        // The saved token must equal the current instance token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs().getString("cumta_firebase_token", null));
    }
}
