/*
 * Settings screen for system messages. It loads preferences from XML and keeps the
 * receive-messages switch and ringtone summaries current through a shared change listener. It also
 * wires a test button that sends a sample news notification to NotificationGenerator using the
 * stored system-message sound settings. SoundPickerPreference entries open a custom dialog
 * fragment, and other dialog preferences use the library default. The test listener relies on the
 * context saved in onAttach.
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
import com.rallelia.cumtaalerts.notifications.NotificationChecker;
import com.rallelia.cumtaalerts.notifications.NotificationGenerator;
import com.rallelia.cumtaalerts.preferences.SoundPickerPreference;
import com.rallelia.cumtaalerts.preferences.SoundPickerPreferenceDialogFragmentCompat;

import java.util.Arrays;
import java.util.List;

public class SystemMessagesFragment extends PreferenceFragmentCompat {

    /**
     * Host context saved by onAttach and used by the test-click listener to build and start the
     * intent.
     */
    private Context context;

    /**
     * Click handler for the test button. It builds a SEND_ALERT intent of type NEWS_TEST, titled
     * with the localized test label, fills in the sound, bypass, volume, vibration and wake
     * settings from default shared preferences, and starts NotificationGenerator.
     */
    private Preference.OnPreferenceClickListener setTestOnClick = new Preference.OnPreferenceClickListener() {
        @Override

        public boolean onPreferenceClick(Preference preference) {
            Intent alert = new Intent(context, NotificationGenerator.class);
            alert.setAction("com.rallelia.cumtaalerts.action.SEND_ALERT");
            alert.putExtra("type", NotificationGenerator.NotificationType.NEWS_TEST);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults when a setting is unset: the bundled silent sound, no bypass of silent
            // mode, volume 100, no vibration and no screen wake.
            final String sound = prefs.getString("notifications_system_messages_ringtone", "android.resource://com.rallelia.cumtaalerts/raw/silent");
            final boolean bypass_silent = prefs.getBoolean("notifications_system_messages_bypass_silent", false);
            final int volume = prefs.getInt("notifications_system_messages_volume", 100);
            final boolean vibrate = prefs.getBoolean("notifications_system_messages_vibrate", false);
            final boolean wake_screen = prefs.getBoolean("notifications_system_messages_wake_screen", false);

            alert.putExtra("title", context.getResources().getString(R.string.test_alert));
            alert.putExtra("sound", sound);
            alert.putExtra("bypass_silent", bypass_silent);
            alert.putExtra("volume", volume);
            // The test always plays once and carries cumta_id 0. importance_sound uses the ordinal
            // of TEST_ALERT, so reordering that enum changes the number sent.
            alert.putExtra("times", 1);
            alert.putExtra("vibrate", vibrate);
            alert.putExtra("wake_screen", wake_screen);
            alert.putExtra("importance_sound", NotificationChecker.TypeAlert.TEST_ALERT.ordinal());
            alert.putExtra("cumta_id", 0);
            // From Android O onward the service must be started with startForegroundService and is
            // expected to call startForeground promptly.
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
        addPreferencesFromResource(R.xml.pref_system_messages);

        // Argument 1 reads the current value as a boolean and 0 reads it as a string for the first
        // summary.
        bindPreferenceSummaryToValue(findPreference("notifications_receive_system_messages"), 1);
        bindPreferenceSummaryToValue(findPreference("notifications_system_messages_ringtone"), 0);
        // The test entry has only a click listener and stores no value.
        setTestOnClick(findPreference("notifications_send_test"));
        ((SeekBarPreference) findPreference("notifications_system_messages_volume")).setShowSeekBarValue(true);



    }


    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment dialogFragment = null;

        // A SoundPickerPreference gets a custom dialog whose arguments hold just the preference
        // key, under "key".
        if (preference instanceof SoundPickerPreference)
        {
            dialogFragment = new SoundPickerPreferenceDialogFragmentCompat();
            final Bundle bundle = new Bundle(1);
            bundle.putString("key", preference.getKey());
            dialogFragment.setArguments(bundle);
        }


        // The target fragment link lets the dialog reach this fragment. Any other preference goes
        // to the library's default dialog handling.
        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(this.getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
        else {
            super.onDisplayPreferenceDialog(preference);
        }

    }
    /**
     * Removes the reserved icon gutter from each top-level entry and from the direct children of
     * top-level categories. Deeper nesting keeps the default spacing.
     */
    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        super.setPreferenceScreen(preferenceScreen);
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
        // Saved before calling super, so the listeners can use it as soon as attachment starts.
        this.context = context;
        super.onAttach(context);
    }

    /**
     * Registers the shared listener and runs it right away with the stored value, so the summary
     * shows before any change. Missing strings read as empty and missing booleans read as true.
     * Types other than 0 or 1 skip the first run.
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
     * Shared change listener that updates summaries and always returns true, so every change is
     * saved.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            // Each pass for the receive-messages key subscribes to "news", including the first
            // bind and either position of the switch. Builds with debug_status 1 also join
            // "news_test".
            if (preference.getKey().equals("notifications_receive_system_messages")) {
                FirebaseMessaging.getInstance().subscribeToTopic("news");
                if (getResources().getInteger(R.integer.debug_status) == 1)
                    FirebaseMessaging.getInstance().subscribeToTopic("news_test");

            }



            if (preference instanceof SoundPickerPreference)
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

                        // The title is matched against soundValues and replaced by the sounds
                        // entry at the same index. For example, a match at index 1 shows
                        // sounds[1]. Titles with no match are shown unchanged.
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
