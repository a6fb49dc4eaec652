/*
 * Feeds an expandable list with the areas of one alert time. Each group row shows an area's name
 * and its cities, and each group has exactly one child row that holds further detail. The area
 * list is fetched once, in the constructor, from alertTime.getAreasAndCities(). The child row's
 * text is built in Hebrew, Russian or English, according to the "cumta_language" preference, which
 * is read again on each bind.
 */
package com.rallelia.cumtaalerts.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.structures.AlertDetailsObjects;
import com.rallelia.cumtaalerts.structures.AlertObjects;

import java.util.ArrayList;

public class AlertDetailsListAdapter extends BaseExpandableListAdapter {

    public static int counter = 0;
    public static int height = 0;

    Context context;

    AlertObjects.AlertTime alertTime;
    /**
     * The index in this list is the group position that every getter and view method below uses.
     */
    ArrayList<AlertDetailsObjects.AlertArea> alertAreas;

    /**
     * Each adapter keeps its own inflater, from the context it was built with.
     */
    private LayoutInflater inflater = null;

    public AlertDetailsListAdapter(Context context, AlertObjects.AlertTime alertTime) {
        this.context = context;
        this.alertTime = alertTime;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        alertAreas = alertTime.getAreasAndCities();

    }

    @Override
    public int getGroupCount() {
        return alertAreas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each area always has exactly one child, so childPosition is always 0, and getChild
        // ignores it and returns the same area as the group.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return alertAreas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return alertAreas.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds reports false, so the list does not rely on
        // ids staying the same across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {

        // A recycled row from the list is reused as is; only a null view is inflated fresh, and no
        // parent is passed to the inflater.
        if (view == null) {
            view = inflater.inflate(R.layout.details_row, null);
        }

        TextView areaName = (TextView) view.findViewById(R.id.areas_list);
        TextView cities = (TextView) view.findViewById(R.id.local_towns);

        areaName.setText(alertAreas.get(groupPosition).getArea().getName());
        cities.setText(alertAreas.get(groupPosition).getCities());

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = inflater.inflate(R.layout.details_extended_row, null);
        }

        TextView importantCities = (TextView) view.findViewById(R.id.areas_list);

        // Read on every bind, so a language change shows on the next redraw; the same code is
        // passed to the area to choose which names it returns.
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("cumta_language", "he");
        String tmpLocalCouncils = alertAreas.get(groupPosition).getLocalAreas(language);
        String tmpFullCitiesList = alertAreas.get(groupPosition).getImportantCities(language);

        // Stays empty for any language other than he, ru or en, which leaves the detail row blank.
        String theFinalText = "";

        // Each language branch builds the same four texts: both lists labelled on two lines, a
        // no-info message, regional councils only, or major cities only.
        if (language.equals("he")) {
            if (tmpFullCitiesList != "" && tmpLocalCouncils != "")
                theFinalText = "יישובים מרכזיים: " + tmpFullCitiesList + "\n" + "מועצות אזוריות: " + tmpLocalCouncils;
            else if (tmpFullCitiesList == "" && tmpLocalCouncils == "")
                theFinalText = "אין פרטים נוספים!";
            else if (tmpFullCitiesList == "")
                theFinalText = "מועצות אזוריות: " + tmpLocalCouncils;
            else
                theFinalText = "יישובים מרכזיים: " + tmpFullCitiesList;
        } else if (language.equals("ru")) {
            if (tmpFullCitiesList != "" && tmpLocalCouncils != "")
                theFinalText = "центральные населённые пункты: " + tmpFullCitiesList + "\n" + "региональный совет: " + tmpLocalCouncils;
            else if (tmpFullCitiesList == "" && tmpLocalCouncils == "")
                theFinalText = "Дополнительные данные не найдены!";
            else if (tmpFullCitiesList == "")
                theFinalText = "региональный совет: " + tmpLocalCouncils;
            else
                theFinalText = "центральные населённые пункты: " + tmpFullCitiesList;
        } else if (language.equals("en")) {
            if (tmpFullCitiesList != "" && tmpLocalCouncils != "")
                theFinalText = "Major Cities: " + tmpFullCitiesList + "\n" + "Regional Councils: " + tmpLocalCouncils;
            else if (tmpFullCitiesList == "" && tmpLocalCouncils == "")
                theFinalText = "There is no extra info!";
            else if (tmpFullCitiesList == "")
                theFinalText = "Regional Councils: " + tmpLocalCouncils;
            else
                theFinalText = "Major Cities: " + tmpFullCitiesList;
        }

        importantCities.setText(theFinalText);

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Detail rows are for display only, so taps on them do not select anything.
        return false;
    }

}
