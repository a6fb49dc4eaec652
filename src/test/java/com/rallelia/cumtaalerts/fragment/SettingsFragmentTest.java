/*
 * Drives the settings screens with Robolectric on a started MainActivity. One test picks a
 * language in the root settings list and follows the restart dialog to a relaunched activity. The
 * other opens each preference sub-screen and each list dialog it offers. Both find the open dialog
 * through the fragment tag that androidx.preference uses for preference dialogs. Both idle the
 * main looper after every click, so that queued fragment transactions and dialog shows have run
 * before anything is looked up.
 */
package com.rallelia.cumtaalerts.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.MainActivity;
import com.rallelia.cumtaalerts.fragment.preference_fragments.AdvancedFragment;
import com.rallelia.cumtaalerts.fragment.preference_fragments.DisplayFragment;
import com.rallelia.cumtaalerts.fragment.preference_fragments.GpsFragment;
import com.rallelia.cumtaalerts.fragment.preference_fragments.MainAreasFragment;
import com.rallelia.cumtaalerts.fragment.preference_fragments.SecondaryAreasFragment;
import com.rallelia.cumtaalerts.fragment.preference_fragments.SystemMessagesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

public class SettingsFragmentTest extends AppHost {

    /**
     * Tag under which PreferenceFragmentCompat adds a DialogPreference's dialog fragment, so
     * findFragmentByTag with it returns the preference dialog that is open now.
     */
    private static final String DIALOG = "androidx.preference.PreferenceFragment.DIALOG";

    @Test
    public void choosingAnotherLanguageRestartsTheAppInThatLanguage() throws Exception {
        MainActivity activity = startMain();
        // A null class opens the root settings screen, which the cast expects to be a
        // SettingsFragment.
        SettingsFragment settings = (SettingsFragment) openSettings(activity, null);
        assertEquals(activity.getString(R.string.settings_title), activity.getTitle().toString());
        assertTrue(settings.findPreference("version").getTitle().toString().contains("0.98.8v"));

        settings.findPreference("cumta_language").performClick();
        // Without this idle the dialog fragment is only queued, and the findFragmentByTag call
        // below finds no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment languages = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG);
        ((androidx.appcompat.app.AlertDialog) languages.getDialog()).getListView().performItemClick(null, 1, 1); // English
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_restart), shadowOf(restart).getMessage().toString());
        // The choice is already stored while the restart dialog is still waiting for confirmation.
        assertEquals("en", prefs().getString("cumta_language", ""));
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming starts MainActivity again, but the shadow application only records that
        // intent, so the test builds the new activity from it by hand.
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        // The English title is resolved through a copy of the current configuration with the
        // locale forced to English. The check that it differs from the first activity's title
        // shows the starting locale was not English, so the last assertion can pass only if the
        // restarted activity applied the saved language.
        Configuration en = new Configuration(app.getResources().getConfiguration());
        en.setLocale(Locale.ENGLISH);
        String english = app.createConfigurationContext(en).getString(R.string.history_title);
        assertTrue(!english.equals(activity.getString(R.string.history_title)));
        assertEquals(english, restarted.getTitle().toString());
    }

    /** Each settings screen opens from its link with its views, and each of its dialogs with its list. */
    @Test
    public void eachScreenAndDialogOpensWithItsViews() throws Exception {
        MainActivity activity = startMain();
        // Each row holds a screen class followed by the keys of its preferences that open a list
        // dialog. Rows holding only a class are checked for their views alone.
        Object[][] screens = {
                {MainAreasFragment.class, "notifications_new_selected_cities", "notifications_ringtone"},
                {SecondaryAreasFragment.class, "notifications_new_secondary_selected_cities", "notifications_secondery_ringtone"},
                {GpsFragment.class, "notifications_gps_ringtone"},
                {SystemMessagesFragment.class, "notifications_system_messages_ringtone"},
                {DisplayFragment.class}, {AdvancedFragment.class}};
        for (Object[] s : screens) {
            PreferenceFragmentCompat screen = (PreferenceFragmentCompat) openSettings(activity, (Class<?>) s[0]);
            assertEquals(s[0], screen.getClass());
            // At least two rows in the screen's list show that its preferences were bound, not
            // just a single row.
            assertTrue(screen.getListView().getChildCount() > 1);
            for (int i = 1; i < s.length; i++) {
                screen.findPreference((String) s[i]).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG);
                // Keys ending in "cities" open the area picker with its search list, and every
                // other key here is a sound key that opens the sounds list.
                ListView list = dialog.getDialog().findViewById(((String) s[i]).endsWith("cities") ? R.id.searchListView : R.id.soundsListView);
                assertTrue(s[i] + " list", list.getAdapter().getCount() > 1);
                // Dismissing before the next key leaves no old dialog under the DIALOG tag, so the
                // next lookup finds the new one.
                dialog.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
