/*
 * A list preference for choosing an alert sound, kept as a URI string. Entry values are raw
 * resource names turned into android.resource URIs. An empty value means silent, and any other
 * URI, such as one from the system picker, is shown by its ringtone title. A dialog calls
 * initilize on its view to fill the list with radio rows; choosing a row updates mValue and the
 * shared flag array and plays a preview. onDialogClosed stops the preview and saves mValue only on
 * a positive close that the change listener accepts.
 */
package com.rallelia.cumtaalerts.preferences;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.ListPreference;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.utils.ListItemWithIndexSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SoundPickerPreference extends ListPreference {
    /**
     * One flag per entry, in getEntries() order; after a row is chosen exactly one is true, and
     * getView reads it to draw each radio.
     */
    private boolean[] mClickedDialogEntryIndices;
    /**
     * Selected sound as a URI string, with empty meaning silent; row choices change it before it
     * is saved, so while the dialog is open it can differ from the persisted value.
     */
    private String mValue;
    /**
     * Preview currently playing, if any.
     */
    private Ringtone ringtone;
    private Context mContext;

    public SoundPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        context.obtainStyledAttributes(attrs, R.styleable.ExtraRingtonePreference, 0, 0).recycle();
        // Sized once from the entries; initilize and restoreChosen index it by entry position up
        // to the entries' length.
        mClickedDialogEntryIndices = new boolean[getEntries().length];
    }

    /**
     * Sets the flag whose URI string equals the current value and clears the others. A null value
     * matches nothing.
     */
    private void restoreChosen(String[] values) {
        for (int i = 0; i < values.length; i++) {
            mClickedDialogEntryIndices[i] = values[i].equals(getValue());
        }
    }
    /**
     * Returns the in-memory value, which includes an unsaved choice made in an open dialog, not
     * only what is persisted.
     */
    public String getValue() {
        return mValue;
    }

    private Uri uriFromRaw(String rawResources) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + mContext.getPackageName() + "/raw/" + rawResources);
    }

    @Override
    public CharSequence getSummary() {
        // Stays null when no rule below finds a name, in which case only the base summary is
        // returned.
        String summary = null;

        // A null value skips every rule, so the base summary is returned unchanged.
        if (mValue != null) {
            if (mValue.length() == 0) {
                summary = mContext.getString(R.string.pref_ringtone_silent);
            }
            // if value is an standard ringtone
            if (summary == null && getEntryValues() != null
                    && getEntries() != null) {
                // Both sides are parsed as URIs so that a stored raw URI matches its entry; the
                // first match wins.
                for (int i = 0; i < getEntryValues().length; i++) {
                    Uri entryUri = uriFromRaw(getEntryValues()[i].toString());
                    Uri compareUri = Uri.parse(mValue);
                    if (entryUri.equals(compareUri)) {
                        summary = getEntries()[i].toString();
                        break;
                    }
                }
            }
            // if value is an extra ringtone
            if (summary == null) {
                // Any URI not among the entries is named by its ringtone title; a null or empty
                // title leaves summary null.
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(mValue));
                if (ringtone != null) {
                    String ringtoneTitle = ringtone.getTitle(mContext);
                    if (ringtoneTitle != null && ringtoneTitle.length() > 0) {
                        summary = ringtoneTitle;
                    }
                } else {
                    // When RingtoneManager cannot build a ringtone for the URI, the unknown-sound
                    // text is shown.
                    summary = mContext.getString(R.string.error_unknown_sound);
                }
            }
        }

        // The base summary acts as a format pattern: "Sound: %s" with summary "Chime" gives
        // "Sound: Chime", and a pattern without %s comes back as is because extra format arguments
        // are ignored.
        final CharSequence prefSummary = super.getSummary();
        if (summary != null) {
            return prefSummary == null ? summary : String.format(
                    prefSummary.toString(), summary);
        } else {
            return prefSummary;
        }
    }

    /**
     * Fills the soundsListView inside v; titles and URI-form values are built in parallel arrays
     * indexed by entry position, and the adapter's rows share those arrays with mValue and the
     * flag array.
     */
    public void initilize(View v) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        String[] entryTitle = new String[entries.length];
        final String[] entryValuesString = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            entryTitle[i] = entries[i].toString();
            // Converted to URI form so they compare directly with mValue.
            entryValuesString[i] = uriFromRaw(entryValues[i].toString()).toString();
        }
        // Each opening starts from the saved value, so a choice left unsaved by a cancel is gone and
        // a sound saved from the system picker is the one kept.
        mValue = getPersistedString(mValue);
        // A persisted value not among the entries, such as a picker sound or an empty one, leaves
        // every flag false and no radio checked.
        restoreChosen(entryValuesString);
        final List<ListItemWithIndexSounds> itemList = new ArrayList<ListItemWithIndexSounds>();
        for (int s = 0; s < entries.length; s++) {
            // Each item takes a snapshot of its flag; radios are drawn from the shared flag array,
            // not from item.checked.
            itemList.add(new ListItemWithIndexSounds(s, entryTitle[s], entryValuesString[s], mClickedDialogEntryIndices[s]));
        }

        ArrayAdapter<ListItemWithIndexSounds> adapter = new ArrayAdapter<ListItemWithIndexSounds>(getContext(), R.layout.sound_picker_item, itemList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final RowView rowView;
                View layout = convertView;
                // The row's views are looked up once and kept in the layout's tag for reuse when
                // the row is recycled.
                if (layout == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    layout = inflater.inflate(R.layout.sound_picker_item, null);
                    rowView = new RowView();
                    rowView.name = (TextView) layout.findViewById(R.id.name);
                    rowView.radiobutton = (RadioButton) layout.findViewById(R.id.checkbox);
                    layout.setTag(rowView);
                } else {
                    rowView = (RowView) layout.getTag();
                }
                final ListItemWithIndexSounds item = itemList.get(position);

                final String name = item.title;
                rowView.name.setText(name);
                // Clearing the listener first keeps setChecked on a recycled row from firing the
                // previous listener and playing a preview.
                rowView.radiobutton.setOnCheckedChangeListener(null);
                // Looked up by title rather than by position; with duplicate titles the first such
                // entry's flag is used.
                rowView.radiobutton.setChecked(mClickedDialogEntryIndices[getRealPosition(name)]);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unchecks every list item and flag, then invalidateViews redraws the
                        // other rows from the now-false flags, leaving only this one selected.
                        ListView entryList = (ListView) parent.findViewById(R.id.soundsListView);
                        int count = entryList.getCount();
                        for (int j = 0; j < count; j++) {
                            entryList.setItemChecked(j, false);
                        }
                        for (int i = 0; i < getEntries().length; i++) {
                            mClickedDialogEntryIndices[i] = false;
                        }
                        entryList.invalidateViews();

                        int pos = getRealPosition(name);
                        mClickedDialogEntryIndices[pos] = true;
                        // The radio listener is already attached, so when the radio was unchecked
                        // this call fires onCheckedChanged, which repeats the selection and plays
                        // the preview; clicking an already chosen row plays nothing.
                        rowView.radiobutton.setChecked(true);
                        item.checked = true;
                        // Only the in-memory value changes here; saving waits for onDialogClosed.
                        mValue = entryValuesString[pos];
                    }
                });
                rowView.radiobutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // isChecked is not consulted: any change runs the same selection steps as a
                    // row click, plus the preview.
                    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                        ListView entryList = (ListView) parent.findViewById(R.id.soundsListView);
                        int count = entryList.getCount();
                        for (int j = 0; j < count; j++) {
                            entryList.setItemChecked(j, false);
                        }
                        for (int i = 0; i < getEntries().length; i++) {
                            mClickedDialogEntryIndices[i] = false;
                        }
                        entryList.invalidateViews();

                        int pos = getRealPosition(name);
                        mClickedDialogEntryIndices[pos] = true;
                        rowView.radiobutton.setChecked(true);
                        item.checked = true;
                        mValue = entryValuesString[pos];
                        // Kept in a field so the next preview and onDialogClosed can stop it.
                        if (ringtone != null) ringtone.stop();
                        ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(entryValuesString[pos]));
                        ringtone.play();
                    }
                });
                return layout;
            }

            // index of the entry with the given title, or 0 if none matches
            int getRealPosition(String s) {
                for (int i = 0; i < entries.length; i++) {
                    if (entries[i].equals(s)) {
                        return i;
                    }
                }
                return 0;
            }
        };
        ListView soundsListView = (ListView) v.findViewById(R.id.soundsListView);
        soundsListView.setAdapter(adapter);

    }



    /**
     * Stops any preview whatever the outcome. A negative close keeps the persisted value, which
     * initilize reloads on the next opening; notifyChanged after saving refreshes the shown
     * summary.
     */
    protected void onDialogClosed(boolean positiveResult) {
        if (ringtone != null) ringtone.stop();
        if (positiveResult && callChangeListener(mValue)) {
            persistString(mValue);
            notifyChanged();
        }
    }

    /**
     * The XML default is read as a string, which may be a raw name or a full URI;
     * onSetInitialValue tells them apart.
     */
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // With nothing saved the value becomes "", which getSummary shows as silent.
            mValue = getPersistedString("");
        } else {
            if (getEntryValues()!=null && defaultValue != null && defaultValue.toString().length() > 0) {
                // A default found among the raw names, such as chime, is stored in URI form; any
                // other non-empty default is stored as given, and a null or empty one is stored
                // unchanged.
                if (Arrays.asList(getEntryValues()).indexOf(defaultValue) >= 0) {
                    mValue = uriFromRaw(defaultValue.toString()).toString();
                } else {
                    mValue = (String) defaultValue;
                }
            } else {
                mValue = (String) defaultValue;
            }
            // Persisted so that getPersistedString in initilize returns this same value.
            persistString(mValue);
        }
    }


    /**
     * Holder for a row's views, stored as the row layout's tag.
     */
    public static class RowView {
        public TextView name;
        public RadioButton radiobutton;
    }

}
