/*
 * Shows the advanced settings from R.xml.pref_advanced and keeps the refresh-rate seek bar enabled
 * only while the emergency-mode switch is on. onCreatePreferences loads the XML, attaches the
 * shared change listener to the emergency switch and runs it once with the stored value, so the
 * seek bar starts in the right state; later toggles reach the same listener. The seek bar gets a
 * minimum of 1 and shows its number, and setPreferenceScreen removes the reserved icon gutter as
 * the screen is installed.
 */
package com.rallelia.cumtaalerts.fragment.preference_fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;

import com.rallelia.cumtaalerts.R;

public class AdvancedFragment extends PreferenceFragmentCompat {

    private Context context;
    /**
     * Reacts only to the emergency switch key, and there the value must be a Boolean or the cast
     * throws. Returning true lets the new value be saved.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    if (preference.getKey().equals("notifications_emergency_mode")) {
                        AdvancedFragment.this.findPreference("notifications_server_oref_refresh_rate").setEnabled((Boolean) value);
                    }
                    return true;
                }
            };

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Load the settings from an XML resource
        addPreferencesFromResource(R.xml.pref_advanced);

        // Type 1 reads the stored boolean with default true, so when nothing is stored the
        // refresh-rate seek bar starts enabled.
        bindPreferenceSummaryToValue(findPreference("notifications_emergency_mode"), 1);

        ((SeekBarPreference) findPreference("notifications_server_oref_refresh_rate")).setMin(1);
        ((SeekBarPreference) findPreference("notifications_server_oref_refresh_rate")).setShowSeekBarValue(true);
    }

    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        super.setPreferenceScreen(preferenceScreen);
        if (preferenceScreen != null) {
            int count = preferenceScreen.getPreferenceCount();
            // Top-level items and the direct children of each category lose their icon padding;
            // items nested more than one category deep are not visited.
            for (int i = 0; i < count; i++) {
                preferenceScreen.getPreference(i).setIconSpaceReserved(false);
                if (preferenceScreen.getPreference(i) instanceof PreferenceCategory) {
                    int subCount = ((PreferenceCategory) preferenceScreen.getPreference(i)).getPreferenceCount();
                    for(int k = 0; k < subCount; k++){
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

    /**
     * Attaches the listener and then calls it once with the current stored value. Type 0 reads a
     * string defaulting to "", type 1 a boolean defaulting to true, and any other type only
     * attaches. The direct call only updates dependent state; its return value is ignored and
     * nothing is written to preferences.
     */
    private void bindPreferenceSummaryToValue(Preference preference, int type) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        switch (type) {
            case 0:
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getString(preference.getKey(), ""));
                break;
            case 1:
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getBoolean(preference.getKey(), true));
                break;
        }

    }
}
