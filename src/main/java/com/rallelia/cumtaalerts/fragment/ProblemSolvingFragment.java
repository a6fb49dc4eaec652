/*
 * Shows the problem-solving preference screen from XML and appends a version label to the title of
 * its "version" preference.
 */
package com.rallelia.cumtaalerts.fragment;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.rallelia.cumtaalerts.R;

public class ProblemSolvingFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.problem_solving_main);

        findPreference("version").setTitle(getResources().getString(R.string.pref_version_title) + " 0.98.8v ");
    }
}
