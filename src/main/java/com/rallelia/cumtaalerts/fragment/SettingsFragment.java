/*
 * Shows the settings screen from XML, adds a version label to the "version" preference, and reacts
 * to a language change with a dialog that restarts the app. The dialog cannot be cancelled and has
 * only an OK button, which calls BasicUtils.restartApp.
 */
package com.rallelia.cumtaalerts.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.utils.BasicUtils;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_page);

        findPreference("version").setTitle(getResources().getString(R.string.pref_version_title) + " 0.98.8v ");

        findPreference("cumta_language").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String okString = getResources().getString(R.string.ok);
                AlertDialog.Builder rebootAppDialog = getRestartDialog();
                rebootAppDialog.setPositiveButton(okString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BasicUtils.restartApp(getContext());
                    }
                });
                rebootAppDialog.create().show();
                // Returning true accepts the new language value, so the preference keeps it while
                // the dialog waits for OK.
                return true;
            }
        });
    }

    private AlertDialog.Builder getRestartDialog() {
        String restartText = getResources().getString(R.string.app_restart);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Not cancelable: back presses and outside taps do not close it, so OK is the only way
        // out.
        builder.setMessage(restartText)
                .setCancelable(false);
        return builder;
    }
}
