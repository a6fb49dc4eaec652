/*
 * Settings screen for secondary-area alerts. It loads preferences from XML and keeps the summaries
 * of the silent-alerts switch, the selected-cities list and the ringtone current through one
 * shared change listener. It also wires a test button that sends a sample alert to
 * NotificationGenerator using the stored secondary-area sound settings. MultiSelectPreference and
 * SoundPickerPreference entries open their own dialog fragments, and other dialog preferences use
 * the library default. The test listener reads the context saved in onAttach, so clicks rely on
 * the fragment having been attached.
 */
package com.rallelia.cumtaalerts.fragment.preference_fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;

import com.google.firebase.messaging.FirebaseMessaging;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.notifications.NotificationGenerator;
import com.rallelia.cumtaalerts.preferences.MultiSelectPreference;
import com.rallelia.cumtaalerts.preferences.MultiSelectPreferenceDialogFragmentCompat;
import com.rallelia.cumtaalerts.preferences.SoundPickerPreference;
import com.rallelia.cumtaalerts.preferences.SoundPickerPreferenceDialogFragmentCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SecondaryAreasFragment extends PreferenceFragmentCompat {

    /**
     * Host context saved by onAttach and read by the test-click listener to build and start the
     * service intent.
     */
    private Context context;
    /**
     * Click handler for the test button. It builds a SEND_ALERT intent with a single area, the
     * localized test label, and the secondary-area sound, volume, loop count, vibration and wake
     * settings from default shared preferences, then starts NotificationGenerator. Returning true
     * marks the click as handled.
     */
    private Preference.OnPreferenceClickListener setTestOnClick = new Preference.OnPreferenceClickListener() {
        @Override

        public boolean onPreferenceClick(Preference preference) {
            ArrayList<String> cities = new ArrayList<>();
            cities.add(context.getResources().getString(R.string.test_alert));
            Intent alert = new Intent(context, NotificationGenerator.class);
            alert.setAction("com.rallelia.cumtaalerts.action.SEND_ALERT");
            alert.putExtra("type", NotificationGenerator.NotificationType.ALERT_TEST);
            alert.putStringArrayListExtra("areas", cities);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults when a setting was never changed: the bundled airplane sound, bypass silent
            // mode on, volume 100, one loop, and vibrate and wake screen on.
            final String sound = prefs.getString("notifications_secondery_ringtone", "android.resource://com.rallelia.cumtaalerts/raw/airplane");
            final boolean bypass_silent = prefs.getBoolean("notifications_secondery_bypass_silent", true);
            final int volume = prefs.getInt("notifications_secondery_volume", 100);
            final int looping_times = prefs.getInt("notifications_secondary_looping_times", 1);
            final boolean vibrate = prefs.getBoolean("notifications_secondery_vibrate", true);
            final boolean wake_screen = prefs.getBoolean("notifications_secondery_wake_screen", true);

            alert.putExtra("sound", sound);
            alert.putExtra("bypass_silent", bypass_silent);
            alert.putExtra("volume", volume);
            alert.putExtra("times", looping_times);
            alert.putExtra("vibrate", vibrate);
            alert.putExtra("wake_screen", wake_screen);
            // importance_sound is fixed at 0 for this test rather than read from preferences.
            alert.putExtra("importance_sound", 0);
            // From Android O onward a service started this way must use startForegroundService,
            // and the service is then expected to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(alert);
            } else {
                context.startService(alert);
            }
            return true;
        }
    };


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_secondary_areas);

        // The second argument picks how the stored value is read for the first summary: 1 reads a
        // boolean and 0 reads a string.
        bindPreferenceSummaryToValue(findPreference("notifications_silent_alerts"), 1);
        bindPreferenceSummaryToValue(findPreference("notifications_new_secondary_selected_cities"), 0);
        bindPreferenceSummaryToValue(findPreference("notifications_secondery_ringtone"), 0);
        // The test entry only gets a click listener, since it has no stored value to summarize.
        setTestOnClick(findPreference("notifications_send_test"));
        ((SeekBarPreference) findPreference("notifications_secondary_looping_times")).setMin(1);
        ((SeekBarPreference) findPreference("notifications_secondery_volume")).setShowSeekBarValue(true);
        ((SeekBarPreference) findPreference("notifications_secondary_looping_times")).setShowSeekBarValue(true);


    }


    public void onDisplayPreferenceDialog(Preference preference) {

        DialogFragment dialogFragment = null;
        // Each custom preference type gets a dialog whose only argument is the preference key,
        // stored under "key", so the dialog can find its preference again.
        if (preference instanceof MultiSelectPreference)
        {
            dialogFragment = new MultiSelectPreferenceDialogFragmentCompat();
            Bundle bundle = new Bundle(1);
            bundle.putString("key", preference.getKey());
            dialogFragment.setArguments(bundle);

        }
        if (preference instanceof SoundPickerPreference)
        {
            dialogFragment = new SoundPickerPreferenceDialogFragmentCompat();
            final Bundle bundle = new Bundle(1);
            bundle.putString("key", preference.getKey());
            dialogFragment.setArguments(bundle);

        }

        // Setting this fragment as target lets the dialog reach back to it. Preferences of neither
        // custom type take the library's default dialog path.
        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(this.getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
        else {
            super.onDisplayPreferenceDialog(preference);
        }

    }
    /**
     * Turns off the reserved icon gutter on each top-level entry and on the direct children of
     * top-level categories, so rows align to the left edge. Entries nested more than one category
     * deep keep the default spacing.
     */
    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        super.setPreferenceScreen(preferenceScreen);
        // A null screen means the screen was cleared, so there is nothing to walk.
        if (preferenceScreen != null) {
            int elements = preferenceScreen.getPreferenceCount();
            for (int i = 0; i < elements; i++) {

                preferenceScreen.getPreference(i).setIconSpaceReserved(false);
                if (preferenceScreen.getPreference(i) instanceof PreferenceCategory)
                {
                    int elements_in = ((PreferenceCategory)preferenceScreen.getPreference(i)).getPreferenceCount();
                    for (int j = 0; j < elements_in; j++) {
                        ((PreferenceCategory)preferenceScreen.getPreference(i)).getPreference(j).setIconSpaceReserved(false);
                    }
                }
            }
        }
    }

    private void setTestOnClick(Preference preference) {
        preference.setOnPreferenceClickListener(setTestOnClick);
    }
    @Override
    public void onAttach(Context context) {
        // Saved before the super call, so the context is available to the listeners as soon as
        // attachment begins.
        this.context = context;
        super.onAttach(context);
    }

        /**
         * Attaches the shared change listener, then calls it once with the value now in default
         * shared preferences, so the summary is right before the user changes anything. A missing
         * string reads as empty, which the ringtone branch shows as silent, and a missing boolean
         * reads as true. Any type other than 0 or 1 attaches the listener without the first call.
         */
        private void bindPreferenceSummaryToValue(Preference preference,  int type) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        switch (type) {
            case 0:
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        androidx.preference.PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getString(preference.getKey(), ""));
                break;
            case 1:
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        androidx.preference.PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getBoolean(preference.getKey(), true));
                break;
        }

    }

    /**
     * Change listener shared by the bound preferences. It updates summaries and returns true, so
     * every new value is saved.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            // Each pass for the silent-alerts key subscribes to the "all" topic, including the
            // first bind call and either position of the switch. Builds with debug_status set to 1
            // also join "test_test".
            if (preference.getKey().equals("notifications_silent_alerts")) {
                FirebaseMessaging.getInstance().subscribeToTopic("all");
                if (getResources().getInteger(R.integer.debug_status) == 1)
                    FirebaseMessaging.getInstance().subscribeToTopic("test_test");

            }

            // The multi-select value is a JSON array of objects that each carry a city_name. For
            // example, [{"city_name":"A"},{"city_name":"B"}] gives the summary "A, B".
            if (preference instanceof MultiSelectPreference) {
                List<String> summaryList = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(value.toString());

                    for (int i = 0; i < jsonArray.length(); i++) {
                        summaryList.add(jsonArray.getJSONObject(i).getString("city_name"));
                    }
                } catch (JSONException e) {
                    // On a parse failure, names read before the bad element stay in the list and
                    // the fixed error message is added after them.
                    e.printStackTrace();
                    summaryList.add("שגיאה! נא בחר איזורים מחדש!");
                }

                preference.setSummary(TextUtils.join(", ", summaryList));
            }


            else if (preference instanceof SoundPickerPreference)
            {
                // An empty URI string means no sound and shows the silent label.
                if (TextUtils.isEmpty(stringValue))
                    preference.setSummary(R.string.pref_ringtone_silent);
                else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));
                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {

                        // The ringtone title is looked up in soundValues and, when found, replaced
                        // by the entry at the same index in sounds. For example, a title at index
                        // 2 becomes sounds[2]. Titles not in the list are shown as they are.
                        String name = ringtone.getTitle(preference.getContext());
                        List<String> list = Arrays.asList( getContext().getResources().getStringArray(R.array.soundValues));
                        int index = list.indexOf(name);
                        if (index != -1)
                            name = getContext().getResources().getStringArray(R.array.sounds)[index];

                        preference.setSummary(name);
                    }
                }
            }


            return true;

        }

    };
}
