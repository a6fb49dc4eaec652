/*
 * Dialog fragment that shows the SoundPickerPreference list and offers a way into the system
 * ringtone picker. onBindDialogView sets pref and hands the view to the preference's initilize, so
 * onDialogClosed and onActivityResult rely on binding having come first. The addExtra row either
 * asks for storage read permission or launches the picker. A picked sound is written straight to
 * SharedPreferences and shown as the summary, and then the dialog is dismissed.
 */
package com.rallelia.cumtaalerts.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.rallelia.cumtaalerts.R;

public class SoundPickerPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat implements DialogPreference.TargetFragment {
    LinearLayout layout = null;
    SoundPickerPreference pref;

    protected View onCreateDialogView(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = (LinearLayout) inflater.inflate(R.layout.sound_picker_list, null);
        LinearLayout addExtra = (LinearLayout) this.layout.findViewById(R.id.addExtra);
        addExtra.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Without permission nothing is opened: the dialog's OK only requests it, and the
                // user has to tap the row again afterwards.
                if (!isStoragePermissionGranted()){
                    AlertDialog.Builder builder = getPermissionDialog();
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestNeededPermissions();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                // Closes the preference side as cancelled, so the preview stops and an unsaved row
                // choice is dropped.
                SoundPickerPreferenceDialogFragmentCompat.this.onDialogClosed(false);
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Notification sounds only; request code 5 is matched in onActivityResult.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choose Ringtone");
                SoundPickerPreferenceDialogFragmentCompat.this.startActivityForResult(intent, 5);
            }
        });
        return this.layout;
    }

    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // pref is set only here, and onDialogClosed and onActivityResult use it.
        pref = (SoundPickerPreference) getPreference();
        pref.initilize(v);
    }


    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Passes the outcome on, so the preference stops its preview and saves only on a positive
        // close.
        pref.onDialogClosed(positiveResult);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and a cancelled picker are ignored, and the dialog stays open.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            String title;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI, which is the picker's silent choice, falls back to the stored
            // value, or to the built-in default when nothing is stored.
            if (uri == null) {
                uri = Uri.parse(prefs.getString(pref.getKey(), "android.resource://com.rallelia.cumtaalerts/raw/airplane"));
            }
            title = RingtoneManager.getRingtone(getActivity(), uri).getTitle(getActivity());
            SharedPreferences.Editor edit = prefs.edit();
            // Written straight to SharedPreferences without the change listener. The preference
            // reads it back when its dialog next opens, and the summary is set directly instead.
            edit.putString(pref.getKey(), uri.toString());
            // commit writes synchronously, so the value is stored before the dialog is dismissed.
            edit.commit();
            // A title that is null, empty or "Unknown" is replaced by the URI string.
            if (title == null || title.equals("Unknown") || title.equals("")){title = uri.toString();}
            pref.setSummary(title);
            // Dismissing without a button click makes the base fragment call
            // onDialogClosed(false), so the preference does not overwrite the value just written.
            dismiss();
        }
    }

    @Override
    public Preference findPreference(CharSequence charSequence) {
        // Every key resolves to this dialog's own preference.
        return getPreference();
    }

    public void requestNeededPermissions() {
        // The request goes through the activity, so its result is delivered there; the request
        // code is 1.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                1);
    }

    public boolean isStoragePermissionGranted() {
        // checkSelfPermission exists on Context only from API 23, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getActivity().checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    private AlertDialog.Builder getPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog cannot be cancelled, so it closes only through a button the caller adds.
        builder.setMessage(getResources().getString(R.string.cumta_request_file_permission))
                .setCancelable(false);
        return builder;
    }
}
