/*
 * Shows the display settings from R.xml.pref_display, with two actions that replace the stored set
 * of removed alert ids under "cumta_removed_alerts". One action empties the set, and the other
 * fills it with the id of each alert currently held in AlertObjects.alerts. Both write through the
 * default shared preferences with apply(), which saves asynchronously. setPreferenceScreen strips
 * the icon gutter as the screen is installed.
 */
package com.rallelia.cumtaalerts.fragment.preference_fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.structures.AlertObjects;

import java.util.HashSet;
import java.util.Set;

public class DisplayFragment extends PreferenceFragmentCompat {


    private Context context;
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Load the settings from an XML resource
        addPreferencesFromResource(R.xml.pref_display);

        findPreference("restore_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An empty set replaces the whole stored set, so no alert id stays marked as
                // removed.
                Set<String> removed_set = new HashSet<>();
                PreferenceManager
                        .getDefaultSharedPreferences(getContext())
                        .edit()
                        .putStringSet("cumta_removed_alerts", removed_set).apply();
                // Returning false reports the click as not handled, so the preference's default
                // click handling still runs.
                return false;
            }
        });

        findPreference("remove_all_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Set<String> removed_set = new HashSet<>();
                // Ids are stored as decimal strings, so alerts with ids 12 and 15 give {"12",
                // "15"}. The new set replaces the stored one, so any id stored earlier but absent
                // from the current list is dropped.
                for (AlertObjects.Alert alert : AlertObjects.alerts){
                    removed_set.add(Integer.toString(alert.getCumtaId()));
                }
                PreferenceManager
                        .getDefaultSharedPreferences(getContext())
                        .edit()
                        .putStringSet("cumta_removed_alerts", removed_set)
                        .apply();
                // Same as above: the click is reported as not handled.
                return false;
            }
        });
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
}
