package com.rallelia.cumtaalerts.utils;

/**
 * One row of the area selection dialog: the "all" row, a city or an area, at its index in the
 * preference's entries.
 */
public class ListItemWithIndex {
    public int index;
    /** The entry shown as the row's name. */
    public String city;
    public boolean checked;
    /** The row's area label (the area's name for a city or an area). */
    public String mDisplay;
    /** 0 for the "all" row, 1 for a city, 2 for an area. */
    public int mType;
    /** The area name a search matches whole; null for the "all" row. */
    public String area;

    /**
     * The value (the Hebrew name that gets saved) is not kept here: the dialog reads it from the
     * preference's entry values by index.
     */
    public ListItemWithIndex(int index, String entry, String value, boolean checked, boolean isCheckAll, String display, int type) {
        this.index = index;
        this.city = entry;
        this.checked = checked;
        this.mDisplay = display;
        this.mType = type;
        this.area = isCheckAll ? null : display;
    }

    /**
     * The text the search matches.
     */
    @Override
    public String toString() {
        return city;
    }
}
