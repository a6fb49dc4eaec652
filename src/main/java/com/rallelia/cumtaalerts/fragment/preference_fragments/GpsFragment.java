/*
 * Drives the GPS-alert settings: it loads R.xml.pref_gps_areas, binds the GPS switch and the
 * ringtone picker to one change listener, wires a test button and sets seek-bar minimums and value
 * display. The initial flag suppresses side effects during the first binding call, so Firebase
 * topic subscription and the location-permission dialog happen only on later changes to the
 * switch. The test button reads the GPS playback settings and starts NotificationGenerator as a
 * service with them. Sound pickers open SoundPickerPreferenceDialogFragmentCompat through
 * onDisplayPreferenceDialog, and permission checks and requests go through the host activity.
 */
package com.rallelia.cumtaalerts.fragment.preference_fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.google.firebase.messaging.FirebaseMessaging;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.notifications.NotificationGenerator;
import com.rallelia.cumtaalerts.preferences.SoundPickerPreference;
import com.rallelia.cumtaalerts.preferences.SoundPickerPreferenceDialogFragmentCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GpsFragment extends PreferenceFragmentCompat {

    /**
     * True until the first listener call. Traced: binding the switch matches its key with initial
     * still true, so it takes the else branch and clears the flag; the ringtone binding takes the
     * else branch too. After that, every switch change runs the side effects.
     */
    private boolean initial = true;
    /**
     * Set in onAttach and read by the test click listener; it stays null until the fragment is
     * attached.
     */
    private Context context;
    /**
     * Builds a one-area test alert that uses the GPS-specific playback keys. Their defaults are
     * the bundled airplane sound, bypass-silent on, volume 100, one loop, and vibration and screen
     * wake on.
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
                    String path = prefs.getString("notifications_gps_ringtone", "android.resource://com.rallelia.cumtaalerts/raw/airplane");
                    boolean bypassSilent = prefs.getBoolean("notifications_gps_bypass_silent", true);
                    int volume = prefs.getInt("notifications_gps_volume", 100);
                    int times = prefs.getInt("notifications_gps_looping_times", 1);
                    boolean vibrate = prefs.getBoolean("notifications_gps_vibrate", true);
                    boolean wakeScreen = prefs.getBoolean("notifications_gps_wake_screen", true);

                    notificationIntent.putExtra("sound", path);
                    notificationIntent.putExtra("bypass_silent", bypassSilent);
                    notificationIntent.putExtra("volume", volume);
                    notificationIntent.putExtra("times", times);
                    notificationIntent.putExtra("vibrate", vibrate);
                    notificationIntent.putExtra("wake_screen", wakeScreen);
                    notificationIntent.putExtra("importance_sound", 0);

                    // From Android O on, this must go through startForegroundService, and the
                    // platform then requires the service to call startForeground within a short
                    // time limit.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(notificationIntent);
                    else
                        context.startService(notificationIntent);
                    return true;
                }
            };
    /**
     * Shared by the GPS switch and the ringtone picker. The value arrives as a Boolean or a
     * String, so it is turned into a string first for the ringtone branch.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    String stringValue = value.toString();

                    // After binding, this runs on every change of the GPS switch, whether it is
                    // turned on or off. It subscribes to the "all" topic, adds "test_test" when
                    // the debug_status integer resource is 1, and then asks for location
                    // permission if either location permission is missing.
                    if (preference.getKey().equals("notifications_gps_alerts") && !initial) {
                        FirebaseMessaging.getInstance().subscribeToTopic("all");
                        if (getResources().getInteger(R.integer.debug_status) == 1) {
                            FirebaseMessaging.getInstance().subscribeToTopic("test_test");
                        }
                        if (!isLocationPermissionGranted()) {
                            AlertDialog.Builder builder = getPermissionDialog();
                            // The dialog cannot be cancelled, so OK is its only exit; pressing it
                            // unchecks the switch and starts the system permission request.
                            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    requestNeededPermissions();
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                    else{
                        // Any call that is not a post-binding change of the switch clears the
                        // flag, including every ringtone change.
                        initial = false;
                    }



                    if (preference instanceof SoundPickerPreference) {
                        // An empty value means no sound is selected, so the silent label is shown.
                        if (TextUtils.isEmpty(stringValue)) {
                            preference.setSummary(R.string.pref_ringtone_silent);
                        } else {
                            Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                            // With no ringtone for the URI, the summary is cleared.
                            if (ringtone == null) {
                                preference.setSummary(null);
                            } else {
                                String name = ringtone.getTitle(preference.getContext());
                                // soundValues and sounds are parallel arrays: a title found at
                                // index 2 of soundValues shows sounds[2], and a title that is not
                                // found is shown as is. Both arrays must keep the same order and
                                // length.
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
        addPreferencesFromResource(R.xml.pref_gps_areas);

        // The switch is read with default true and the ringtone URI with default "", so an unset
        // ringtone shows the silent label.
        bindPreferenceSummaryToValue(findPreference("notifications_gps_alerts"), 1);
        bindPreferenceSummaryToValue(findPreference("notifications_gps_ringtone"), 0);

        // After the test button is wired, distance, interval and loop count get a minimum of 1 so
        // none can be zero, and four seek bars show their current number.
        setTestOnClick(findPreference("notifications_send_test"));
        ((SeekBarPreference) findPreference("notifications_gps_distance")).setMin(1);
        ((SeekBarPreference) findPreference("notifications_gps_interval")).setMin(1);
        ((SeekBarPreference) findPreference("notifications_gps_looping_times")).setMin(1);
        ((SeekBarPreference) findPreference("notifications_gps_volume")).setShowSeekBarValue(true);
        ((SeekBarPreference) findPreference("notifications_gps_looping_times")).setShowSeekBarValue(true);

        ((SeekBarPreference) findPreference("notifications_gps_distance")).setShowSeekBarValue(true);
        ((SeekBarPreference) findPreference("notifications_gps_interval")).setShowSeekBarValue(true);

    }
    /**
     * SoundPickerPreference needs its own dialog fragment, which finds its preference through the
     * "key" argument and the target fragment. The tag is the one androidx uses for its preference
     * dialogs, and any other preference falls through to the default handling.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        DialogFragment dialogFragment = null;
        if (preference instanceof SoundPickerPreference) {
            dialogFragment = new SoundPickerPreferenceDialogFragmentCompat();

            Bundle bundle = new Bundle(1);
            bundle.putString("key", preference.getKey());
            dialogFragment.setArguments(bundle);
        }

        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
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

    @Override
    public void onAttach(@NonNull Context context) {
        this.context = context;
        super.onAttach(context);
    }


    private void setTestOnClick(Preference preference) {
        preference.setOnPreferenceClickListener(setTestOnClick);
    }
    /**
     * Attaches the listener, then calls it once with the stored value: type 0 reads a string
     * defaulting to "", type 1 a boolean defaulting to true. This first call also clears the
     * initial flag. Its return value is ignored and nothing is written.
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

    /**
     * Unchecks the GPS switch, then asks for both coarse and fine location. Request code 1
     * identifies this request in the activity's permission-result callback.
     */
    public void requestNeededPermissions(){
        ((SwitchPreference) findPreference("notifications_gps_alerts")).setChecked(false);
        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);

    }


    /**
     * Returns true only when both coarse and fine location are granted. It goes through
     * getActivity(), so the fragment must be attached.
     */
    public boolean isLocationPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return ((getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Returns a dialog builder that is not yet shown, holding the GPS request message and set so
     * back presses and outside touches do not dismiss it; the caller adds the button and shows it.
     */
    private AlertDialog.Builder getPermissionDialog(){
        String message = getResources().getString(R.string.gps_request_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(false);
        return builder;
    }
}
