/*
 * Checks the path from the alarm broadcast to a notification. The broadcast starts a service,
 * which is run once with the websocket pref off and once with it on. An alert then pushed over the
 * socket must start a further service, and running that service must post a notification that
 * opens its alert.
 */
package com.rallelia.cumtaalerts.background;

import static com.rallelia.cumtaalerts.notifications.NotificationCheckerTest.SDEROT;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.rallelia.cumtaalerts.AppHost;

import org.junit.Test;

public class AlarmServiceTest extends AppHost {

    @Test
    public void theAlarmStartsAlarmServiceAndAWebsocketAlertBecomesANotification() throws Exception {
        startServer();
        loadLists();
        prefs().edit().putBoolean("notification_enable_websocket", false).commit();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class)); // the repeating alarm before API 21
        // The receiver starts the service asynchronously, so the test polls rather than reading it
        // at once.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent alarm = shadowOf(app).getNextStartedService();
        runService(alarm); // closes a socket an earlier test may have left
        prefs().edit().putBoolean("notification_enable_websocket", true).commit();
        // The same intent is run again, now with the websocket enabled, so this run opens a single
        // socket.
        runService(alarm);
        waitUntil(() -> server.socketCount() == 1);
        // Alert 801 is sent over the open socket; the pikud id that alert builds is "9801".
        server.addAlert(BackgroundServiceTest.alert(801, SDEROT));
        // The socket message leads to a started service, whose run posts the notification read
        // below.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runService(shadowOf(app).getNextStartedService());
        assertEquals("אזעקה במרחב עוטף עזה", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertOpensItsAlert(notifications().get(0));
    }
}
