/*
 * A list preference that offers a "whole country" row, every city and every area as one checkable
 * list, and stores the picks as a JSON array string. setNewEntries builds four index-aligned
 * arrays: labels, stored values, second-line display text and a type (0 for the whole-country row
 * at index 0, 1 for cities sorted by name, 2 for areas read from the "cumta_new_areas"
 * preference). mClickedDialogEntryIndices holds one checked flag per index. initilize binds these
 * to a dialog view with a search box and a switch that shows either cities or areas. SaveData
 * writes the flags back as JSON, and restoreCheckedEntries reads that JSON when the dialog opens.
 * setNewEntries clears all flags, so a restore has to follow it.
 */
package com.rallelia.cumtaalerts.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.ListPreference;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.structures.CityObjects;
import com.rallelia.cumtaalerts.utils.ListItemWithIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiSelectPreference extends ListPreference {
    /**
     * Second-line text per entry: the area name for a city or area row, and the all-country label
     * for index 0.
     */
    private CharSequence[] mEntryValuesDisplay;
    /**
     * Per-entry type: 0 for the whole-country row, 1 for a city, 2 for an area.
     */
    private int[] mEntryTypes;
    /**
     * Follows the switch. When true the filter hides city rows (type 1) and shows area rows (type
     * 2); when false it does the reverse.
     */
    private boolean mShowFullAreas;

    /**
     * Replacing the entries also replaces the checked flags with an all-false array of the new
     * length, so both stay index-aligned. Every setNewEntries call therefore clears any checks
     * made so far.
     */
    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        mClickedDialogEntryIndices = new boolean[entries.length];
    }
    
    /**
     * Row holder stored in each row view's tag, so a recycled row reuses its child lookups.
     */
    public static class RowView {
        public TextView name;
        public TextView area;
        public CheckBox checkbox;
    }
    
    /**
     * Stored value of index 0. Restoring a saved item with this name checks every entry.
     */
    public static String checkAllKey = "all";
    /**
     * Set by checkAll. While it is true, filtering marks each matching item as checked.
     */
    private boolean mIsAllChecked;
    
    /**
     * Enables the special handling of index 0 when rows are toggled and when saving.
     */
    private boolean mCheckAllEnabled = true;
    
    private String mSummary;

    /**
     * Default split pattern for contains when it is given a null separator.
     */
    private final static String SEPARATOR = "OV=I=XseparatorX=I=VO";

    /**
     * One checked flag per entry index, in the same order as getEntries(). It is read by rows,
     * saving and restoring.
     */
    private boolean[] mClickedDialogEntryIndices;

    public MultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Builds the entries at construction, so getEntries() has a length for sizing the flags
        // below.
        setNewEntries();

        context.obtainStyledAttributes(attrs,  R.styleable.ListPreferenceMultiSelect).recycle();

        mClickedDialogEntryIndices = new boolean[getEntries().length];
    }

    /**
     * Reads the XML default as a string, the same JSON text form that SaveData stores.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /**
     * parent_view must hold searchEditText, full_areas_switch and searchListView. Entries are
     * rebuilt first, which clears all checks; they are reapplied only when check_saved is true.
     */
    public void initilize(View parent_view, final boolean check_saved) {
        setNewEntries();
        final CharSequence[] entries_temp = getEntries();
        final CharSequence[] entryValues_temp = getEntryValues();
        final CharSequence[] entryDisplayValues_temp = mEntryValuesDisplay;
        final String[] entries = new String[entries_temp.length];
        final String[] entryValues = new String[entries_temp.length];
        final String[] entryDisplayValues = new String[entries_temp.length];
        // A null element in any of the three source arrays ends setup with a toast, and the list
        // is never bound.
        try {
            for (int i = 0; i < entries_temp.length; i++) {
                entries[i] = entries_temp[i].toString();
                entryValues[i] = entryValues_temp[i].toString();
                entryDisplayValues[i] = entryDisplayValues_temp[i].toString();
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(getContext(),getContext().getResources().getString(R.string.error_occurred_reopen),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (entries_temp == null || entryValues_temp == null
                || entries_temp.length != entryValues_temp.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }
        // Runs after the rebuild, so the saved picks are laid over all-false flags.
        if (check_saved)
            restoreCheckedEntries();

        // all_list is the fixed master list. items_list backs the adapter and is refilled by the
        // filter, and both hold the same item objects.
        final List<ListItemWithIndex> all_list = new ArrayList<>();
        final List<ListItemWithIndex> items_list = new ArrayList<>();
        ListItemWithIndex listItem;
        for (int i = 0; i < entries.length; i++) {
            listItem = new ListItemWithIndex(
                    i,
                    entries[i],
                    entryValues[i],
                    mClickedDialogEntryIndices[i],
                    (i==0),
                    entryDisplayValues[i],
                    mEntryTypes[i]
            );

            all_list.add(listItem);
            items_list.add(listItem);
        }
        // Until the first filter run (a text change or a switch toggle), the list shows every
        // entry of every type.
        final ArrayAdapter<ListItemWithIndex> objectsAdapter = new ArrayAdapter<ListItemWithIndex>(getContext(), R.layout.multi_select_list_preference, items_list){
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                RowView rowView;
                // Inflates the row and caches its children only for a new view; a recycled view
                // reuses its tag.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.multi_select_list_preference, null);
                    rowView = new RowView();
                    rowView.name = convertView.findViewById(R.id.name);
                    rowView.area = convertView.findViewById(R.id.area);
                    rowView.checkbox = convertView.findViewById(R.id.checkbox);

                    convertView.setTag(rowView);
                } else {
                    rowView = (RowView) convertView.getTag();
                }
                final RowView row = rowView;

                ListItemWithIndex dataItem = items_list.get(position);
                String title = dataItem.city;
                String area = dataItem.mDisplay;
                rowView.name.setText(title);
                rowView.area.setText(area);

                // The area line is hidden when the display text is empty or equals checkAllKey.
                if (!area.equals("") && !(area.equals(checkAllKey))) {
                    rowView.area.setVisibility(View.VISIBLE);
                }else{
                    rowView.area.setVisibility(View.GONE);
                }

                // Clears the old listener before setting the state, so filling a recycled row does
                // not fire the previous row's listener.
                rowView.checkbox.setOnCheckedChangeListener(null);
                // Filtered positions differ from entry indices, so the index is found by label.
                // Duplicate labels map to the first match.
                boolean checked = mClickedDialogEntryIndices[getRealPosition(title)];
                rowView.checkbox.setChecked(checked);


                // Tapping anywhere on the row toggles the checkbox, which fires the listener
                // below.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        row.checkbox.setChecked(!row.checkbox.isChecked());
                    }
                });

                rowView.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        boolean unCheckedAll = false;
                        // Any toggle made while the whole-country row is checked first unchecks
                        // that row in both the list and the flags.
                        if (mCheckAllEnabled && mClickedDialogEntryIndices[0]) {
                            ListView list = (ListView) parent;
                            list.setItemChecked(0, false);
                            mClickedDialogEntryIndices[0] = false;
                            unCheckedAll= true;
                        }
                        int which = getRealPosition(title);
                        // Toggling the whole-country row itself sets every entry to the new state.
                        if (isCheckAllValue(which)) {
                            checkAll(parent_view, isChecked);
                        } else {
                            if (!(mClickedDialogEntryIndices[0]) && unCheckedAll) {
                                for (ListItemWithIndex item : all_list){
                                    if (mShowFullAreas && item.mType == 1){
                                        item.checked = false;
                                        mClickedDialogEntryIndices[item.index] = false;
                                    }

                                    else if (!mShowFullAreas && item.mType == 2){
                                        item.checked = false;
                                        mClickedDialogEntryIndices[item.index] = false;
                                    }
                                }
                                ((ListView)parent_view.findViewById(R.id.searchListView)).invalidateViews();
                            }
                        }
                        // Keeps the flags, the checkbox and the item in step with the new state.
                        mClickedDialogEntryIndices[which] = isChecked;
                        row.checkbox.setChecked(isChecked);
                        dataItem.checked = isChecked;
                        // Once every entry from index 1 onward is checked (cities and areas
                        // alike), the whole-country row is turned on as well.
                        if (mCheckAllEnabled) {
                            canCheckAll();
                        }
                    }
                });

                return convertView;
            }

            void canCheckAll() {
                boolean checkAll = true;
                for (int i = 1; i < mClickedDialogEntryIndices.length; i++) {
                    if (!mClickedDialogEntryIndices[i]) {
                        checkAll = false;
                        break;
                    }
                }
                if (checkAll) {
                    checkAll(parent_view, checkAll);
                }

            }

            // Linear search by label. A label that is not found maps to index 0, the whole-country
            // row.
            int getRealPosition(String value) {
                for (int i = 0; i < entries.length; i++) {
                    if (entries[i].equals(value)) return i;
                }
                return 0;
            }

            // One filter for the list, so a newer search replaces an older one still pending.
            Filter filter;

            @Override
            public Filter getFilter() {
                // Created once per adapter and then reused.
                if (filter == null) filter = new Filter() {

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // Refills the adapter's backing list in place and then redraws it.
                        items_list.clear();
                        //noinspection unchecked
                        items_list.addAll((List<ListItemWithIndex>) results.values);
                        notifyDataSetChanged();
                    }

                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        // Runs on the Filter worker thread. Empty text matches every item.
                        // Otherwise an item matches when its lowercased text contains the query,
                        // with apostrophes removed from both, or when its area exactly equals the
                        // query.
                        FilterResults results = new FilterResults();
                        String filter_string = constraint.toString().toLowerCase();
                        List<ListItemWithIndex> FilteredArrayNames = new ArrayList<>();

                        for (ListItemWithIndex item: all_list) {
                            String l = item.toString().toLowerCase();
                            // Add only if the item matches the search text and fits the current areas mode
                            if (filter_string.equals("") || l.replace("'","").contains(filter_string.replace("'",""))
                                    || (item.area!=null && item.area.toLowerCase().equals(filter_string))) {
                                // Keeps the whole-country row (type 0) in both modes, plus only
                                // the type that matches the switch.
                                if (!((mShowFullAreas && item.mType == 1) || (!mShowFullAreas && item.mType == 2))
                                        || (item.mType == 0)) {
                                    if (mIsAllChecked) {
                                        item.checked = true;
                                    }
                                    FilteredArrayNames.add(item);
                                }
                            }
                        }
                        results.values = FilteredArrayNames;
                        results.count = FilteredArrayNames.size();

                        return results;
                    }
                };
                return filter;
            }
        };
        // Each edit re-runs the filter with the full current text.
        final EditText searchEditText = parent_view.findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                objectsAdapter.getFilter().filter(searchEditText.getText());
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        Switch full_areas = parent_view.findViewById(R.id.full_areas_switch);
        full_areas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mShowFullAreas = isChecked;
                // Re-runs the filter with the current search text, so the list switches between
                // city rows and area rows.
                objectsAdapter.getFilter().filter(searchEditText.getText());
            }
        });

        ListView list = parent_view.findViewById(R.id.searchListView);
        list.setAdapter(objectsAdapter);
    }

    /**
     * Writes the string straight to storage through persistString, without going through setValue
     * or the change listener.
     */
    public void persistStringValue(String value) {
        persistString(value);
    }

    // ensure "value" don't contain "separator" otherwise this method is
    // useless(will return wrong value) (not a good programming but work in
    // most case)
    public static boolean contains(String value, String values, String separator) {
        String[] valuesArray = values.split(separator == null ? SEPARATOR
                : separator);
        for (int i = 0; i < valuesArray.length; i++) {
            if (valuesArray[i].equals(value))
                return true;
        }
        return false;
    }

    /**
     * True when the entry at that index has the whole-country value.
     */
    private boolean isCheckAllValue(int which) {
        final CharSequence[] entryValues = getEntryValues();
        if (checkAllKey != null)
            return entryValues[which].equals(checkAllKey);
        else
            return false;
    }

    /**
     * Does nothing without a view. Otherwise it marks every visible row and every entry flag, then
     * redraws the rows from the flags.
     */
    private void checkAll(View parent_view, boolean isChecked) {

        if (parent_view==null)
            return;

        mIsAllChecked = isChecked;
        ListView list = parent_view.findViewById(R.id.searchListView);
        int itemCount = list.getCount();
        for (int i = 0; i < itemCount; i++) {
            list.setItemChecked(i, isChecked);
        }
        for (int i = 0; i < getEntries().length; i++) {
            mClickedDialogEntryIndices[i] = isChecked;
        }
        list.invalidateViews();
    }

    /**
     * Returns null for null input or for text that is not a JSON array.
     */
    public static JSONArray parseStoredValue(CharSequence val) {
        try {
            return new JSONArray(val.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * For each saved object, the first entry with the same type and the same name_he is checked. A
     * saved name equal to checkAllKey checks every entry, whatever its type. An object missing a
     * field is skipped by itself. The type-0 "none" placeholder matches nothing, because index 0
     * holds checkAllKey.
     */
    private void restoreCheckedEntries() {
        final CharSequence val = getValue();
        final CharSequence[] entryValues = getEntryValues();
        JSONArray areas = parseStoredValue(val);

        if (areas != null) {
            for (int j = 0; j < areas.length(); j++) {
                try {
                    JSONObject jsonObj= areas.getJSONObject(j);
                    String value = jsonObj.getString("name_he").trim(); //strips whitespace
                    int type = jsonObj.getInt("type");
                    for (int i = 0; i < entryValues.length; i++) {
                        CharSequence entry = entryValues[i];
                        if ((mEntryTypes[i] == type && entry.equals(value)) || (value.equals(checkAllKey))) {
                            mClickedDialogEntryIndices[i] = true;
                            if (!value.equals(checkAllKey))
                                break;
                        }
                    }
                }  catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * The arrays are sized as cities plus areas plus one. Example with 3 cities and 2 areas: index
     * 0 is the whole country, 1 to 3 are cities, and 4 and 5 are areas. A JSONException stops the
     * method before the setters, which leaves the earlier entries in place.
     */
    protected void setNewEntries() {
        Context context = getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String language = pref.getString("cumta_language", "he");
        JSONArray new_areas;
        try {
            Log.d("CumtaMulti", "1");
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext());
            new_areas = new JSONArray(shared.getString("cumta_new_areas", "[]"));

            int citiesLen = CityObjects.getInstance().getCitiesLength();

            CharSequence[] newEntries = new CharSequence[new_areas.length() + citiesLen + 1];
            CharSequence[] newEntryValues = new CharSequence[new_areas.length() + citiesLen + 1];
            CharSequence[] newEntriesDisplayValues = new CharSequence[new_areas.length() + citiesLen + 1];
            int[] entriesTypes = new int[new_areas.length() + citiesLen + 1];

            newEntries[0] = context.getResources().getString(R.string.all_country);
            newEntriesDisplayValues[0] = context.getResources().getString(R.string.all_country);
            newEntryValues[0] = checkAllKey;
            entriesTypes[0] = 0;

            Log.d("CumtaMulti", "2");

            List<CityObjects.City> cities_list = new ArrayList<>();
            for (int i = 0; i < citiesLen; i++) {
                cities_list.add(CityObjects.getInstance().getCityByPos(i));
            }
            // Orders cities by display name with String.compareTo, which is case-sensitive. The
            // -1/0/1 mapping keeps the same order.
            Collections.sort(cities_list, new Comparator<CityObjects.City>() {
                public int compare(CityObjects.City c1, CityObjects.City c2) {
                    int comp = c1.getName().compareTo(c2.getName());
                    if (comp < 0) {
                        return -1;
                    } else if (comp > 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            // Pre-incremented, so the first city lands at index 1, after the whole-country row.
            int k = 0;
            for (CityObjects.City city: cities_list) {
                k++;
                newEntries[k] = city.getName();
                int area_id = city.getArea().getId();
                // The value is the city's name_he, and the display text is the name of the area
                // whose id matches the city's area id.
                for (int j = 0; j < CityObjects.getInstance().areas.size(); j++) {
                    CityObjects.Area area = CityObjects.getInstance().areas.get(j);
                    if (area.getId() == area_id){
                        newEntryValues[k] = city.getName_he();
                        newEntriesDisplayValues[k] = area.getName();
                    }
                }

                entriesTypes[k] = 1;
            }

            Log.d("CumtaMulti", "3");

            // JSON index i-1-citiesLen maps the first area slot, citiesLen+1, to element 0.
            for (int i = citiesLen + 1; i < new_areas.length() + citiesLen + 1; i++) {
                JSONObject new_area = new_areas.getJSONObject(i-1-citiesLen);
                String area_name_display;
                // The label gets a language-specific prefix and name, while the stored value is
                // always name_he, so saved picks survive a change of language.
                if (language.equals("he")) {
                    area_name_display = new_area.getString("name_he");
                    newEntries[i] = "מרחב " + area_name_display;
                }
                else if (language.equals("ru")) {
                    area_name_display = new_area.getString("name_ru");
                    newEntries[i] = "Район " + area_name_display;
                }
                else {
                    area_name_display = new_area.getString("name_en");
                    newEntries[i] = "Area " + area_name_display;
                }
                newEntryValues[i] = new_area.getString("name_he");
                newEntriesDisplayValues[i] = area_name_display;
                entriesTypes[i] = 2;
            }

            setEntries(newEntries);
            setEntryValues(newEntryValues);
            setEntryValuesDisplay(newEntriesDisplayValues);
            setEntryTypes(entriesTypes);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the checked entries when the dialog is dismissed with a positive result.
     */
    public void SaveData(boolean positiveResult) {

        // Each saved object has name_he, city_name, area_display and type. For example:
        // [{"name_he":..., "city_name":..., "area_display":..., "type":2}].
        JSONArray area_list = new JSONArray();
        String area_name;
        String each_area_to_save;
        String area_display;
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        CharSequence[] entryValuesDisplay = mEntryValuesDisplay;
        int[] entryTypes = mEntryTypes;

        if (positiveResult) {
            if (entryValues != null && mClickedDialogEntryIndices.length!=0) {
                int index;
                int val_type;
                JSONObject area_data;
                // A checked whole-country row is saved alone, as checkAllKey with type 1, and
                // every other flag is ignored.
                if (mClickedDialogEntryIndices[0] && mCheckAllEnabled) {
                    area_name = (String) entries[0];
                    each_area_to_save = (String) entryValues[0];
                    index = 0;
                    area_display = (String) entryValuesDisplay[index];
                    val_type = entryTypes[index];
                    area_data = new JSONObject();
                    try {
                        area_data.put("name_he",each_area_to_save);
                        area_data.put("city_name",area_name);
                        area_data.put("area_display",area_display);
                        area_data.put("type",1);
                        area_list.put(area_data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Starts at 1 when the whole-country row is special, so that row is never
                    // saved as an ordinary pick.
                    index = (mCheckAllEnabled) ? 1:0;
                    for (int i = index; i < entryValues.length; i++) {
                        if (mClickedDialogEntryIndices[i]) {
                            area_name = (String) entries[i];
                            each_area_to_save = (String) entryValues[i];
                            area_display = (String) entryValuesDisplay[i];
                            val_type = entryTypes[i];
                            if (checkAllKey == null || !each_area_to_save.equals(checkAllKey)) {
                                area_data = new JSONObject();
                                try {
                                    area_data.put("name_he",each_area_to_save);
                                    area_data.put("city_name",area_name);
                                    area_data.put("area_display",area_display);
                                    area_data.put("type",val_type);
                                    area_list.put(area_data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }


                // An empty selection is stored as a single "none" object of type 0, never as an
                // empty array.
                if (area_list.length()==0) {
                    area_data = new JSONObject();
                    try {
                        area_data.put("name_he","none");
                        area_data.put("city_name",getContext().getResources().getString(R.string.none));
                        area_data.put("area_display",getContext().getResources().getString(R.string.none));
                        area_data.put("type",0);
                        area_list.put(area_data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Stores the value only if the change listener accepts it. setValue persists the
                // JSON text, and restoreCheckedEntries reads it back later.
                if (callChangeListener(area_list)) {
                    Log.d("CumtaSelect",area_list.toString());
                    setValue(area_list.toString());
                }
            }
        }
    }

    private void setEntryTypes(int[] entriesTypes) {
        mEntryTypes = entriesTypes;
    }

    private void setEntryValuesDisplay(CharSequence[] entryValuesDisplay) {
        mEntryValuesDisplay = entryValuesDisplay;
    }
}
