/*
 * Drives the main alert-area settings: it loads R.xml.pref_main_areas, binds the receive-alerts
 * switch, the selected-cities picker and the ringtone picker to one change listener, wires a test
 * button and configures the volume and loop-count seek bars. The listener subscribes to Firebase
 * topics for the switch and rebuilds summaries for the city list, which is stored as a JSON array,
 * and for the ringtone. onDisplayPreferenceDialog opens a custom dialog fragment for each of the
 * two custom preference types. The test button starts NotificationGenerator with the main playback
 * settings.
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

import androidx.annotation.NonNull;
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
import com.rallelia.cumtaalerts.preferences.MultiSelectPreference;
import com.rallelia.cumtaalerts.preferences.MultiSelectPreferenceDialogFragmentCompat;
import com.rallelia.cumtaalerts.preferences.SoundPickerPreference;
import com.rallelia.cumtaalerts.preferences.SoundPickerPreferenceDialogFragmentCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MainAreasFragment extends PreferenceFragmentCompat {

    /**
     * Set in onAttach and read by the test click listener; it is null until the fragment is
     * attached.
     */
    private Context context;
    /**
     * Builds a one-area test alert from the main playback keys, which lack the gps prefix. Their
     * defaults are the bundled airplane sound, bypass-silent on, volume 100, one loop, and
     * vibration and screen wake on.
     */
    private Preference.OnPreferenceClickListener setTestOnClick =
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    List<String> districts= new ArrayList<>();
                    districts.add(context.getResources().getString(R.string.test_alert));

                    Intent notificationIntent = new Intent(context, NotificationGenerator.class);
                    notificationIntent.setAction("com.rallelia.cumtaalerts.action.SEND_ALERT");

                    notificationIntent.putExtra("type", NotificationGenerator.NotificationType.ALERT_TEST);
                    notificationIntent.putStringArrayListExtra("areas",  new ArrayList<>(districts));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String path = prefs.getString("notifications_ringtone", "android.resource://com.rallelia.cumtaalerts/raw/airplane");
                    boolean bypassSilent = prefs.getBoolean("notifications_bypass_silent", true);
                    int volume = prefs.getInt("notifications_volume", 100);
                    int times = prefs.getInt("notifications_looping_times", 1);
                    boolean vibrate = prefs.getBoolean("notifications_vibrate", true);
                    boolean wakeScreen = prefs.getBoolean("notifications_wake_screen", true);

                    notificationIntent.putExtra("sound", path);
                    notificationIntent.putExtra("bypass_silent", bypassSilent);
                    notificationIntent.putExtra("volume", volume);
                    notificationIntent.putExtra("times", times);
                    notificationIntent.putExtra("vibrate", vibrate);
                    notificationIntent.putExtra("wake_screen", wakeScreen);
                    // The enum's position is sent as an int, so reordering the TypeAlert constants
                    // changes the value the service receives.
                    notificationIntent.putExtra("importance_sound", NotificationChecker.TypeAlert.TEST_ALERT.ordinal());

                    // From Android O on, the service must call startForeground within a short time
                    // limit after startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(notificationIntent);
                    else
                        context.startService(notificationIntent);
                    return true;
                }
            };
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    String stringValue = value.toString();


                    // There is no first-call guard here, so the subscription runs at bind time as
                    // well as on every later change, whether the switch is on or off; "test_test"
                    // is added only when debug_status is 1.
                    if (preference.getKey().equals("notifications_receive_alerts")) {
                        FirebaseMessaging.getInstance().subscribeToTopic("all");
                        if (getResources().getInteger(R.integer.debug_status) == 1) {

                            FirebaseMessaging.getInstance().subscribeToTopic("test_test");
                        }
                    }

                    // The stored value is a JSON array of objects, each with a city_name field;
                    // [{"city_name":"A"},{"city_name":"B"}] gives the summary "A, B".
                    if (preference instanceof MultiSelectPreference) {
                        List<String> selectedCities = new ArrayList<>();
                        try {
                            JSONArray citiesArray = new JSONArray(value.toString());
                            for (int i = 0; i < citiesArray.length(); i++) {
                                selectedCities.add(citiesArray.getJSONObject(i).getString("city_name"));
                            }
                        } catch (JSONException e) {
                            // Any parse failure, including the empty default "" read at bind time
                            // when nothing is stored, appends a fixed Hebrew error message. A
                            // failure partway through keeps the names already read, followed by
                            // the message.
                            e.printStackTrace();
                            selectedCities.add("שגיאה! נא בחר איזורים מחדש!");
                        }

                        preference.setSummary(TextUtils.join(", ", selectedCities));
                    } else if (preference instanceof SoundPickerPreference) {
                        // An empty value means no sound is selected, so the silent label is shown.
                        if (TextUtils.isEmpty(stringValue)) {
                            preference.setSummary(R.string.pref_ringtone_silent);
                        } else {

                            Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                            if (ringtone == null) {
                                preference.setSummary(null);
                            } else {
                                String name = ringtone.getTitle(preference.getContext());
                                // soundValues and sounds are parallel arrays, so a title at index
                                // 2 of soundValues shows sounds[2]; a title that is not found is
                                // shown as is.
                                int index = Arrays.asList(getContext().getResources().getStringArray(R.array.soundValues)).indexOf(name);
                                if (index != -1) {
                                    preference.setSummary(getContext().getResources().getStringArray(R.array.sounds)[index]);
                                } else {
                                    preference.setSummary(name);
                                }
                            }
                        }

                    }
                    // Returning true lets the new value be stored.
                    return true;
                }
            };

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Load the settings from an XML resource
        addPreferencesFromResource(R.xml.pref_main_areas);

        // The switch is read with default true and both pickers with default "", so when nothing
        // is stored the ringtone shows the silent label and the city list shows the error message.
        bindPreferenceSummaryToValue(findPreference("notifications_receive_alerts"), 1);
        bindPreferenceSummaryToValue(findPreference("notifications_new_selected_cities"), 0);
        bindPreferenceSummaryToValue(findPreference("notifications_ringtone"), 0);

        // After the test button is wired, the loop count gets a minimum of 1 so it cannot be zero,
        // and both volume and loop count show their number.
        setTestOnClick(findPreference("notifications_send_test"));
        ((SeekBarPreference) findPreference("notifications_looping_times")).setMin(1);
        ((SeekBarPreference) findPreference("notifications_volume")).setShowSeekBarValue(true);

        ((SeekBarPreference) findPreference("notifications_looping_times")).setShowSeekBarValue(true);

    }

    /**
     * Each custom type gets its own dialog fragment, which is passed the preference key under
     * "key". When neither type matches, the default dialog handling runs.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        DialogFragment dialogFragment = null;
        if (preference instanceof MultiSelectPreference) {
            dialogFragment = new MultiSelectPreferenceDialogFragmentCompat();

            Bundle bundle = new Bundle(1);
            bundle.putString("key", preference.getKey());
            dialogFragment.setArguments(bundle);
        }
        if (preference instanceof SoundPickerPreference) {
            dialogFragment = new SoundPickerPreferenceDialogFragmentCompat();

            Bundle bundle = new Bundle(1);
            bundle.putString("key", preference.getKey());
            dialogFragment.setArguments(bundle);
        }

        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            // The target fragment lets the dialog reach its preference, and the tag is the one
            // androidx uses for its preference dialogs.
            dialogFragment.show(this.getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }

    }


    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        super.setPreferenceScreen(preferenceScreen);
        if (preferenceScreen != null) {
            int count = preferenceScreen.getPreferenceCount();
            // Only top-level items and direct children of a category lose the icon gutter; deeper
            // nesting is not visited.
            for (int i = 0; i < count; i++) {
                preferenceScreen.getPreference(i).setIconSpaceReserved(false);
                if (preferenceScreen.getPreference(i) instanceof PreferenceCategory) {
                    int subCount = ((PreferenceCategory) preferenceScreen.getPreference(i)).getPreferenceCount();
                    for (int k = 0; k < subCount; k++) {
                        ((PreferenceCategory) preferenceScreen.getPreference(i)).getPreference(k).setIconSpaceReserved(false);
                    }
                }
            }
        }
    }

    private void setTestOnClick(Preference preference) {
        preference.setOnPreferenceClickListener(setTestOnClick);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        this.context = context;
        super.onAttach(context);
    }

    /**
     * Attaches the listener and then calls it once with the stored value: type 0 reads a string
     * defaulting to "", type 1 a boolean defaulting to true, and any other type only attaches. The
     * direct call only refreshes summaries and subscriptions; its return value is ignored and
     * nothing is written.
     */
    private void bindPreferenceSummaryToValue(Preference preference, int type) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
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


}
