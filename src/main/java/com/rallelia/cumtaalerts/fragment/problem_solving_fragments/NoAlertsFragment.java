/*
 * Shows the troubleshooting screen for missing alerts. It marks a status entry as solved or
 * needing action, depending on whether the app is exempt from battery optimization. It also opens
 * the system exemption settings on request. The status is recomputed on creation and again on
 * every resume, so it is refreshed when the user returns from that settings screen.
 */
package com.rallelia.cumtaalerts.fragment.problem_solving_fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.rallelia.cumtaalerts.R;

public class NoAlertsFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.problem_solving_no_alerts);
		updateProblemStatus();
		findPreference("open_ignore_battery_optimization").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Battery optimization exists only from Android M on, so on older releases the
				// click does nothing.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), 0);
				}
				return false;
			}
		});
	}

	/**
	 * The title and the row layout of "problem_status" are switched together, so the text and the
	 * styling always agree.
	 */
	private void setProblemStatus(boolean isSolved){
		if(isSolved){
			findPreference("problem_status").setTitle(getResources().getString(R.string.problem_solving_status_solved));
			findPreference("problem_status").setLayoutResource(R.layout.problem_solving_status_fixed);
		}
		else{
			findPreference("problem_status").setTitle(getResources().getString(R.string.problem_solving_status_need_action));
			findPreference("problem_status").setLayoutResource(R.layout.problem_solving_status_need_action);
		}
	}
	private void updateProblemStatus(){
		// Below Android M there is nothing to be exempt from, so the problem counts as solved.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
			setProblemStatus(powerManager.isIgnoringBatteryOptimizations(getActivity().getApplicationContext().getPackageName()));
		}
		else{
			setProblemStatus(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the status after the user comes back from the system settings opened by the
		// click handler.
		updateProblemStatus();
	}

	@Override
	public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
		super.setPreferenceScreen(preferenceScreen);
		// Clears the reserved icon gutter for top-level entries and for the direct children of
		// categories; entries nested deeper keep theirs.
		if(preferenceScreen!=null){
			for(int i=0;i<preferenceScreen.getPreferenceCount();i++){
				preferenceScreen.getPreference(i).setIconSpaceReserved(false);
				if(preferenceScreen.getPreference(i) instanceof PreferenceCategory){
					for(int j=0;j<((PreferenceCategory) preferenceScreen.getPreference(i)).getPreferenceCount();j++){
						((PreferenceCategory) preferenceScreen.getPreference(i)).getPreference(j).setIconSpaceReserved(false);
					}
				}
			}
		}
	}
}
