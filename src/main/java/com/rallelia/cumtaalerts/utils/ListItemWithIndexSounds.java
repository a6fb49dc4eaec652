package com.rallelia.cumtaalerts.utils;

/**
 * One row of the sound picker. The picker finds a row's index and sound by its title, so only the
 * title and the checked flag are kept.
 */
public class ListItemWithIndexSounds {
    public String title;
    public boolean checked;

    public ListItemWithIndexSounds(int index, String title, String value, boolean checked) {
        this.title = title;
        this.checked = checked;
    }
}
