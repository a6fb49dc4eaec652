/*
 * Tests the sound picker of the main areas screen. openDialog registers each sound URI with
 * ShadowMediaPlayer so it can be played, sets the ring volume, opens the screen and then its sound
 * dialog; dialog alone reopens the dialog on the screen already shown. The tests check that
 * checking a row previews that sound and OK saves it, and that Cancel discards a checked row. They
 * also check that the add button first asks for storage permission and then uses the system
 * ringtone picker, whose result is saved directly.
 */
package com.rallelia.cumtaalerts.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.MainActivity;
import com.rallelia.cumtaalerts.fragment.preference_fragments.MainAreasFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SoundPickerPreferenceTest extends AppHost {

    /**
     * Prefix of the bundled sounds' resource URIs, followed by a name such as airplane or siren.
     */
    private static final String SOUND = "android.resource://com.rallelia.cumtaalerts/raw/";
    private MainActivity activity;
    private MainAreasFragment screen;

    /** Each sound playable (as on a phone), the main areas screen shown, its sound dialog opened. */
    private AlertDialog openDialog(String... sounds) throws Exception {
        for (String sound : sounds)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = startMain();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        screen = (MainAreasFragment) openSettings(activity, MainAreasFragment.class);
        return dialog();
    }

    private AlertDialog dialog() {
        screen.findPreference("notifications_ringtone").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
    }

    @Test
    public void builtInSoundIsPreviewedAndSaved() throws Exception {
        ShadowMediaPlayer[] preview = new ShadowMediaPlayer[1];
        // The create listener keeps the shadow of the newest player, so preview[0] holds the
        // player started for the checked row.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> preview[0] = shadow);
        AlertDialog dialog = openDialog(SOUND + "airplane", SOUND + "siren");
        // Nothing has been chosen yet, so the summary is the first sound name, which belongs to
        // the airplane row.
        assertEquals(activity.getResources().getStringArray(R.array.sounds)[0], screen.findPreference("notifications_ringtone").getSummary());
        ListView list = dialog.findViewById(R.id.soundsListView);
        ((RadioButton) list.getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
        assertEquals(DataSource.toDataSource(app, Uri.parse(SOUND + "siren")), preview[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, preview[0].getState());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK stops the preview, saves the siren URI and sets the summary to the second sound name.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, preview[0].getState());
        assertEquals(SOUND + "siren", prefs().getString("notifications_ringtone", ""));
        assertEquals(activity.getResources().getStringArray(R.array.sounds)[1], screen.findPreference("notifications_ringtone").getSummary());
    }

    @Test
    public void aCancelledChoiceIsNotKept() throws Exception {
        AlertDialog dialog = openDialog(SOUND + "airplane", SOUND + "siren");
        ((RadioButton) ((ListView) dialog.findViewById(R.id.soundsListView)).getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening after Cancel shows the stored choice again, so row 1 is no longer checked.
        dialog = dialog();
        assertFalse(((RadioButton) ((ListView) dialog.findViewById(R.id.soundsListView)).getChildAt(1).findViewById(R.id.checkbox)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK with nothing changed keeps airplane, the choice in effect before the cancelled one.
        assertEquals(SOUND + "airplane", prefs().getString("notifications_ringtone", ""));
    }

    /** Without storage permission an explanation asks for it; with it, the system picker's sound is saved. */
    @Test
    public void soundFromTheSystemPickerIsSaved() throws Exception {
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // The picked content URI is registered with the player like the bundled sounds.
        AlertDialog dialog = openDialog(SOUND + "airplane", picked.toString());
        dialog.findViewById(R.id.addExtra).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the permission the add button starts no activity and shows the explanation
        // dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cumta_request_file_permission), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The explanation's positive button makes the activity request READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        dialog.findViewById(R.id.addExtra).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the permission is granted, the button starts the system ringtone picker for a
        // result, and receiveResult feeds back the picked URI as if the user had chosen it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picked.toString(), prefs().getString("notifications_ringtone", ""));
        // Saving the sound from the picker also closes the sound dialog.
        assertFalse(dialog.isShowing());

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // OK, nothing changed
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picked.toString(), prefs().getString("notifications_ringtone", ""));
    }
}
