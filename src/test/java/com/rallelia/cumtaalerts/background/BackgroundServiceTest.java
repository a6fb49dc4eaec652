/*
 * Drives BackgroundService's job directly and checks the two ways it turns a server alert into a
 * started notification service: over the websocket, and from the polled feed in emergency mode.
 * alert builds the feed entries and is also used by other tests. feedJob runs one job and then
 * waits for the feed answer that the job posts to the main looper. The tests check that a pikud id
 * already handled starts nothing more, and that an entry naming only the test town starts nothing.
 */
package com.rallelia.cumtaalerts.background;

import static android.os.Looper.getMainLooper;
import static com.rallelia.cumtaalerts.notifications.NotificationCheckerTest.SDEROT;
import static com.rallelia.cumtaalerts.notifications.NotificationCheckerTest.TLV;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.rallelia.cumtaalerts.AppHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

public class BackgroundServiceTest extends AppHost {

    /** An alert in recent.json's shape, pikud id "9" + id. */
    public static JSONObject alert(int id, String... cities) throws JSONException {
        // The alert and its one inner entry share the same time. The pikud id is "9" plus the id,
        // e.g. 701 gives "9701", as asserted below.
        String time = "12:00:00 01/01/2024";
        return new JSONObject().put("id", id).put("datetime", time).put("map", "").put("pikudid", new JSONArray().put("9" + id))
                .put("alerts", new JSONArray().put(new JSONObject().put("datetime", time).put("cities", new JSONArray(Arrays.asList(cities)))));
    }

    private void job() {
        // onStartJob is called with null params, so nothing here depends on real JobParameters.
        Robolectric.buildService(BackgroundService.class).create().get().onStartJob(null);
    }

    @Test
    public void aWebsocketAlertBecomesANotification() throws Exception {
        startServer();
        prefs().edit().putBoolean("notification_enable_websocket", false).commit();
        job(); // closes a socket an earlier test may have left
        runStartedServices(); // the job loads the lists
        prefs().edit().putBoolean("notification_enable_websocket", true).commit();
        job();
        // Polls until the server sees exactly one socket, the one opened by the second job.
        waitUntil(() -> server.socketCount() == 1);
        server.addAlert(alert(601, SDEROT));
        // The socket message makes the service start the notification generator, which is then run
        // by hand.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runService(shadowOf(app).getNextStartedService());
        assertEquals("אזעקה במרחב עוטף עזה", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        shadowOf(app).clearStartedServices(); // the sound
        prefs().edit().putBoolean("notifications_emergency_mode", true).commit();
        feedJob(); // the feed carries the same pikud id: no second notification
        assertNull(shadowOf(app).getNextStartedService());
        assertOpensItsAlert(notifications().get(0));
    }

    /** Runs the job, then the feed's answer, which it posts to the main thread. */
    private void feedJob() throws InterruptedException {
        // The looper is idled first so that only the answer to this job's own request can make it
        // busy again.
        ShadowLooper main = shadowOf(getMainLooper());
        main.idle();
        job(); // its request goes out after the service is created (and the looper idled)
        long end = System.currentTimeMillis() + 10000;
        // Polls in 10 ms steps for up to 10 s until the answer is posted to the main looper, then
        // runs it.
        while (main.isIdle()) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        main.idle();
    }

    @Test
    public void emergencyModeNotifiesTheFeedAlertOnceAndSkipsTestEntries() throws Exception {
        startServer();
        loadLists();
        // With the websocket off, the feed is the only source of alerts in this test.
        prefs().edit().putBoolean("notifications_emergency_mode", true).putBoolean("notification_enable_websocket", false).commit();
        server.addAlert(alert(701, TLV, SDEROT));
        feedJob();
        Intent generator = shadowOf(app).getNextStartedService();
        // Alert 701 is handed on under its pikud id "9701", with its cities kept in feed order.
        assertEquals("9701", generator.getStringExtra("oref_id"));
        assertEquals(Arrays.asList(TLV, SDEROT), generator.getStringArrayListExtra("areas"));
        feedJob(); // the same feed again
        assertNull(shadowOf(app).getNextStartedService());
        // An entry whose only city is the test town starts no service, even with emergency mode
        // on.
        server.addAlert(alert(702, "ישוב בדיקה"));
        feedJob();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
