/*
 * Runs NotificationGenerator as a Robolectric service and inspects what it posts. The first test
 * reaches the send-test button through MainActivity's settings, as a user would, and follows the
 * chain that results: the generator posts a notification, vibrates, takes a wake lock and starts
 * MediaService. MediaService then plays the chosen sound a set number of times at a set alarm
 * volume and restores the earlier volume afterwards. The second test sends a real alert intent
 * directly and checks that cities are grouped into one notification per area, each with open,
 * share and map actions tied to the alert id.
 */
package com.rallelia.cumtaalerts.notifications;

import static android.os.Looper.getMainLooper;
import static com.rallelia.cumtaalerts.notifications.NotificationCheckerTest.RAMAT_GAN;
import static com.rallelia.cumtaalerts.notifications.NotificationCheckerTest.SDEROT;
import static com.rallelia.cumtaalerts.notifications.NotificationCheckerTest.TLV;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.MainActivity;
import com.rallelia.cumtaalerts.fragment.preference_fragments.MainAreasFragment;
import com.rallelia.cumtaalerts.services.MediaService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NotificationGeneratorTest extends AppHost {

    /**
     * Resource URI of the bundled siren sound, public so the actions test can reuse it.
     */
    public static final String SIREN = "android.resource://com.rallelia.cumtaalerts/raw/siren";

    /**
     * Idles first so the last fragment transaction has run, then returns the fragment that fills
     * R.id.container.
     */
    private PreferenceFragmentCompat screen(MainActivity activity) {
        shadowOf(getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void testButtonNotifiesVibratesWakesAndPlaysTheChosenSoundNTimes() throws Exception {
        startServer();
        loadLists();
        // The sound settings read later are the siren as the main ringtone, a volume of 55 percent
        // and three plays.
        prefs().edit().putBoolean("cumta_new_firstRun", false).putLong("cumta_latest_file_update_new", System.currentTimeMillis())
                .putString("notifications_ringtone", SIREN).putInt("notifications_volume", 55).putInt("notifications_looping_times", 3).commit();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // With a maximum of 10 and a current alarm volume of 2, the playing volume and the
        // restored volume can be told apart below.
        shadowOf(audio).setStreamMaxVolume(10);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        addSound(SIREN);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.changeFragment(2); // the drawer's settings item
        PreferenceScreen settings = screen(activity).getPreferenceScreen();
        // Finds the entry whose fragment is MainAreasFragment and clicks it, which opens that
        // sub-screen in the container.
        for (int i = 0; i < settings.getPreferenceCount(); i++)
            if (MainAreasFragment.class.getName().equals(settings.getPreference(i).getFragment()))
                settings.getPreference(i).performClick();
        // Pressing send-test starts the generator service, which the shadow application only
        // records.
        screen(activity).findPreference("notifications_send_test").performClick();

        runService(shadowOf(app).getNextStartedService()); // NotificationGenerator
        Notification posted = notifications().get(0);
        assertEquals("אזעקה במרחב התרעת בדיקה", posted.extras.getString(Notification.EXTRA_TITLE));
        assertNull(posted.actions); // a test has no Open / Share / Map
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());

        // The generator in turn starts MediaService with the chosen sound, and this start is also
        // only recorded until run.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(MediaService.ACTION_PLAY, play.getAction());
        assertEquals(SIREN, play.getStringExtra("sound"));
        MediaService media = runService(play);
        // Each pass idles one second, and there are three passes for the looping setting of 3.
        // During each pass the alarm volume stays at 5 and the service has not stopped itself.
        for (int pass = 1; pass <= 3; pass++) {
            assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM)); // 55% of 10, truncated
            assertFalse(shadowOf(media).isStoppedBySelf());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        // After the last play the alarm volume is back to its earlier value of 2, and the service
        // has stopped itself.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(media).isStoppedBySelf());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(wake.isHeld()); // the screen is woken for 10 s, not kept on
    }

    @Test
    public void realAlertPostsOneNotificationPerAreaWithOpenShareAndMap() {
        loadLists();
        runService(new Intent(app, NotificationGenerator.class).setAction(NotificationGenerator.ACTION_SEND_REAL)
                .putExtra("type", NotificationGenerator.NotificationType.ALERT).putExtra("oref_id", "77").putExtra("sound", SIREN)
                .putStringArrayListExtra("areas", new ArrayList<>(Arrays.asList(TLV, SDEROT, RAMAT_GAN, "מקום אחר"))));
        Map<String, Notification> byTitle = new HashMap<>();
        for (Notification n : notifications())
            byTitle.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        // Four names give three areas: TLV and RAMAT_GAN share "דן", SDEROT is in "עוטף עזה", and
        // the unknown name forms an area of its own.
        assertEquals(3, byTitle.size());
        assertTrue(byTitle.containsKey("אזעקה במרחב עוטף עזה"));
        assertTrue(byTitle.containsKey("אזעקה במרחב מקום אחר")); // a name not in the lists is its own area
        Notification dan = byTitle.get("אזעקה במרחב דן");
        // The cities of one area are joined in the order given, with a comma and a space, to form
        // the notification text.
        assertEquals(TLV + ", " + RAMAT_GAN, dan.extras.getString(Notification.EXTRA_TEXT));
        String[] actions = {NotificationsActions.ACTION_OPEN_ALERT, NotificationsActions.ACTION_SHARE, NotificationsActions.ACTION_OPEN_MAP};
        // The three actions come in the fixed order open, share, map, and each pending intent
        // keeps the alert id that was passed as oref_id.
        for (int i = 0; i < 3; i++) {
            Intent action = shadowOf(dan.actions[i].actionIntent).getSavedIntent();
            assertEquals(actions[i], action.getAction());
            assertEquals("77", action.getStringExtra("oref_id"));
        }
        // Tapping the notification body sends the same open action as the first button.
        assertEquals(NotificationsActions.ACTION_OPEN_ALERT, shadowOf(dan.contentIntent).getSavedIntent().getAction());
    }
}
