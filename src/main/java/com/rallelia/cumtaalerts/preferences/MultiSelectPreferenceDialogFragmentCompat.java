/*
 * A dialog fragment that shows the multi-select preference with a search field. It inflates the
 * search layout and, when bound, takes its preference and calls initilize with saved picks
 * restored. On close it hands the result to SaveData. The pref field set during binding is needed
 * by onDialogClosed.
 */
package com.rallelia.cumtaalerts.preferences;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.rallelia.cumtaalerts.R;

public class MultiSelectPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat
        implements DialogPreference.TargetFragment {

    /**
     * Assigned in onBindDialogView and read when the dialog closes.
     */
    MultiSelectPreference pref;

    LinearLayout layout = null;
    ListView listView = null;



    @Override
    protected View onCreateDialogView(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) inflater.inflate(R.layout.multi_select_list_preference_search, null);
        listView = layout.findViewById(R.id.searchListView);

        EditText searchEditText = layout.findViewById(R.id.searchEditText);

        // The keyboard's action key hides the soft keyboard. Returning false leaves the default
        // action handling in place.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });

        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        //If Dialog has a custom view, onBindDialogView will need to be overridden to set the view's current state:

        super.onBindDialogView(view);
        pref = (MultiSelectPreference) getPreference();

        // Passing true restores the saved selection each time the dialog is bound.
        pref.initilize(view,true);
    }



    @Override
    public void onDialogClosed(boolean positiveResult) {
        //onDialogClosed will allow your preference to get at anything the user has entered:

        pref.SaveData(positiveResult);
        Log.d("CumtaPrefValue",pref.getValue());
    }

    @Override
    public Preference findPreference(CharSequence key) {
        // Returns this dialog's own preference for any key.
        return getPreference();
    }

}
