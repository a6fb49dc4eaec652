/*
 * Before each test, serves one alert for TLV with pikud id 97 and one news message with id 9 from
 * the test server, loads the lists and marks the app as past its first run. The tests then run
 * NotificationsActions with each action that notifications carry. Open actions give intents for
 * the detail or map screen, share actions start a chooser holding the alert or message text, and
 * stop-sound sends MediaService its stop action.
 */
package com.rallelia.cumtaalerts.notifications;

import static com.rallelia.cumtaalerts.notifications.NotificationCheckerTest.TLV;
import static com.rallelia.cumtaalerts.notifications.NotificationGeneratorTest.SIREN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.activities.ItemDetailActivity;
import com.rallelia.cumtaalerts.activities.MapsActivity;
import com.rallelia.cumtaalerts.background.BackgroundServiceTest;
import com.rallelia.cumtaalerts.services.MediaService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class NotificationsActionsTest extends AppHost {

    private static final String TIME = "12:00:00 01/01/2024";

    @Before
    public void serveAnAlertAndAMessage() throws Exception {
        startServer();
        server.addAlert(BackgroundServiceTest.alert(7, TLV)); // pikud id "97"
        // The message is enabled in all three languages, and its Hebrew content is the text the
        // share test looks for.
        server.addNews(new JSONObject("{\"id\":9,\"datetime\":\"" + TIME + "\",\"he\":true,\"en\":true,\"ru\":true,\"pinned\":false,"
                + "\"title_he\":\"כותרת\",\"title_en\":\"t\",\"title_ru\":\"t\",\"content_he\":\"תוכן ההודעה\",\"content_en\":\"c\",\"content_ru\":\"c\"}"));
        loadLists();
        prefs().edit().putBoolean("cumta_new_firstRun", false).putLong("cumta_latest_file_update_new", System.currentTimeMillis()).commit();
    }

    /**
     * Builds the intent a notification button would send, carrying alert id 97 and message id 9.
     */
    private Intent tap(String action) {
        return new Intent(app, NotificationsActions.class).setAction(action).putExtra("oref_id", "97").putExtra("cumta_id", 9);
    }

    @Test
    public void openAlertMapAndMessageRefreshThenShowTheDetailScreen() {
        // A cumta_id of 0 replaces the message id for the alert case. The detail activity built
        // from the intent that open returns must not finish at once.
        Intent alert = open(tap(NotificationsActions.ACTION_OPEN_ALERT).putExtra("cumta_id", 0));
        assertFalse(Robolectric.buildActivity(ItemDetailActivity.class, alert).setup().get().isFinishing());
        // The map action's intent goes through the detail activity, and started then looks for the
        // MapsActivity launch.
        Robolectric.buildActivity(ItemDetailActivity.class, open(tap(NotificationsActions.ACTION_OPEN_MAP))).setup();
        started(MapsActivity.class.getName());
        Intent message = open(tap(NotificationsActions.ACTION_OPEN_MESSAGE));
        assertFalse(Robolectric.buildActivity(ItemDetailActivity.class, message).setup().get().isFinishing());
    }

    @Test
    public void shareAlertAndMessageRefreshThenOpenTheChooser() {
        runService(tap(NotificationsActions.ACTION_SHARE));
        // The chooser wraps the share intent under EXTRA_INTENT, and that intent's text must name
        // the alert's city.
        Intent chooser = started(Intent.ACTION_CHOOSER);
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(TLV));
        runService(tap(NotificationsActions.ACTION_SHARE_MESSAGE));
        chooser = started(Intent.ACTION_CHOOSER);
        // For a message, the shared text is the Hebrew content of the served news item.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("תוכן ההודעה"));
    }

    @Test
    public void stopSoundStopsThePlayingSound() {
        addSound(SIREN);
        // Starts MediaService playing the siren, as the generator would.
        ServiceController<MediaService> media = Robolectric.buildService(MediaService.class,
                new Intent(app, MediaService.class).setAction(MediaService.ACTION_PLAY).putExtra("sound", SIREN)).create().startCommand(0, 1);
        MediaService.time -= 1000; // the sound began a second ago
        runService(tap(NotificationsActions.ACTION_STOP_SOUND));
        // Stop-sound starts MediaService with ACTION_STOP, and that intent is then fed to the same
        // running service.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(MediaService.ACTION_STOP, stop.getAction());
        media.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(media.get()).isStoppedBySelf());
    }
}
