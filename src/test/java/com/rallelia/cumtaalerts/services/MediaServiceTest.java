/*
 * Tests MediaService by sending it play and stop intents and checking the MediaPlayers it creates
 * and the stream volumes it sets. Each play intent registers its sound with the host first. A
 * ShadowMediaPlayer create listener records every player in creation order, so tests find players
 * by index. Stream maximums are set to 10, which makes a percentage volume easy to read: 80
 * becomes 8.
 */
package com.rallelia.cumtaalerts.services;

import static android.os.Looper.getMainLooper;
import static com.rallelia.cumtaalerts.notifications.NotificationGeneratorTest.SIREN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.rallelia.cumtaalerts.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class MediaServiceTest extends AppHost {

    private static final String BELL = "android.resource://com.rallelia.cumtaalerts/raw/bell";
    private static final String SILENT = "android.resource://com.rallelia.cumtaalerts/raw/silent";
    /**
     * Starts empty in each test, since JUnit makes a new instance for each one; index n is the
     * n-th player created in the current test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * volume is a percentage of the stream's maximum. is_alarm picks the alarm stream over the
     * notification one. importance decides whether a later sound may replace the one playing.
     */
    private Intent play(String sound, int volume, boolean alarm, int importance) {
        addSound(sound);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return new Intent(app, MediaService.class).setAction(MediaService.ACTION_PLAY).putExtra("sound", sound)
                .putExtra("volume", volume).putExtra("is_alarm", alarm).putExtra("importance", importance);
    }

    /**
     * Fails unless that player is playing, then returns what it plays, for comparison with a sound
     * URI.
     */
    private DataSource playing(int player) {
        assertTrue(players.get(player).isPlaying());
        return shadowOf(players.get(player)).getDataSource();
    }

    @Test
    public void aLowerImportanceSoundIsDroppedWhileOnePlays() {
        ServiceController<MediaService> media = Robolectric.buildService(MediaService.class).create();
        // Each startCommand takes a new start id, as repeated starts of one service would.
        media.withIntent(play(SIREN, 100, true, 2)).startCommand(0, 1);
        media.withIntent(play(BELL, 100, true, 1)).startCommand(0, 2);
        // Runs the work the service posted to the main looper before the players are counted.
        shadowOf(getMainLooper()).idle();
        // The importance 1 bell ranks below the importance 2 siren that is playing, so it never
        // got a player.
        assertEquals(1, players.size());
        playing(0);
        media.withIntent(play(BELL, 100, true, 2)).startCommand(0, 3); // equal importance replaces it
        shadowOf(getMainLooper()).idle();
        // The replaced player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(DataSource.toDataSource(app, Uri.parse(BELL)), playing(1));
    }

    @Test
    public void eachStreamGetsItsLevelBackAndADroppedSoundLeavesItAlone() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).setStreamMaxVolume(10);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        ServiceController<MediaService> media = Robolectric.buildService(MediaService.class).create();
        media.withIntent(play(SIREN, 80, true, 2)).startCommand(0, 1);
        media.withIntent(play(BELL, 30, true, 1)).startCommand(0, 2); // dropped
        // 80% of 10 is 8; the dropped bell, at 30%, would have made it 3.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        media.withIntent(play(BELL, 50, false, 2)).startCommand(0, 3); // a notification sound replaces the alarm
        // Replacing the alarm sound gives the alarm stream back its earlier level of 2.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // 50% of 10.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        media.withIntent(new Intent(app, MediaService.class).setAction(MediaService.ACTION_STOP)).startCommand(0, 4);
        // Stop restores the level the notification stream had before the play.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void smallVolumesSoundMutedNotificationsStayMutedAndZeroPlaysSilence() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).setStreamMaxVolume(10);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        runService(play(SIREN, 5, true, 0));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM)); // 5% of 10 is raised to 1
        runService(play(SIREN, 80, false, 0));
        // 80% would be 8, but a notification stream set to 0 stays muted.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        addSound(SILENT);
        runService(play(SIREN, 0, true, 0));
        // The third player of this test: a volume of 0 swaps the requested sound for the silent
        // one, which is registered just before.
        assertEquals(DataSource.toDataSource(app, Uri.parse(SILENT)), playing(2));
    }
}
