/*
 * Keeps one static, ordered list of page items, each a news entry or an alert, and offers filtered
 * counts and access by position. Callers fill it with clearItemsList and addItem, which also
 * maintain INDEX, and may reorder it with sortByDate. A count method is then paired with the
 * by-position method that uses the same filter. Items flagged through setDeleted drop out of both
 * without leaving the list.
 */
package com.rallelia.cumtaalerts.structures;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class MainPageList {
    private static ArrayList<PageItem> items = new ArrayList<>();

    /**
     * Equals the number of addItem calls since the last clearItemsList; deletion and sorting do
     * not change it.
     */
    public static int INDEX = 0;

    private final static MainPageList holder = new MainPageList();

    public static MainPageList getInstance() {  return holder;}

    public enum ItemType {
        NEWS,
        ALERT
    }

    /**
     * Sorts newest first: p2 is compared with p1, so a later datetime goes ahead. Collections.sort
     * is stable, so items with equal datetimes keep their relative order.
     */
    public static void sortByDate() {
        Collections.sort(items, new Comparator<PageItem>() {
            @Override
            public int compare(PageItem p1, PageItem p2) {
                return p2.getDatetime().compareTo(p1.getDatetime());
            }
        });
    }

    public static class PageItem {
        private int index;
        private int id;
        private boolean pinned;
        private boolean deleted;
        private ItemType type;
        private String title;
        private String content;
        private Calendar datetime;

        public PageItem(int index, int id, boolean pinned, boolean deleted, ItemType type, String title, String content, Calendar datetime) {
            this.index = index;
            this.id = id;
            this.pinned = pinned;
            this.deleted = deleted;
            this.type = type;
            this.title = title;
            this.content = content;
            this.datetime = datetime;
        }

        public Calendar getDatetime() { return this.datetime; }

        public String getDatetimePrintable() {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
            return sdf.format(datetime.getTime());
        }
        public String getTitle() {
            return title;
        }
        public String getContent() {
            return content;
        }
        public ItemType getType() {
            return type;
        }
        public boolean isPinned() { return pinned; }
        public int getId() { return id; }
        public void setDeleted(boolean deleted) { this.deleted = deleted; }
    }
    public static void clearItemsList() {
        // Reassigns the list and resets INDEX together so the counter matches the new, empty list.
        items = new ArrayList<>();
        MainPageList.INDEX = 0;
    }

    public static void addItem(PageItem i) {
        items.add(i);
        MainPageList.INDEX++;
    }

    /**
     * Counts non-deleted pinned items of either type. getViewItemAlertsByPos uses the same filter,
     * so positions 0 to this count minus 1 are valid there.
     */
    public static int getViewAlertAmount() {
        int vAlertIndex = 0;
        for(PageItem item: MainPageList.items) {
            if ((!item.deleted) && (item.isPinned())) {
                vAlertIndex ++;
            }
        }
        return vAlertIndex;
    }

    /**
     * Counts non-deleted NEWS items whether pinned or not, using the same filter as
     * getViewNewsItemByPos.
     */
    public static int getViewNewsAmount() {
        int vAlertIndex = 0;
        for(PageItem item: MainPageList.items) {
            if ((!item.deleted) && (item.getType() == ItemType.NEWS)) {
                vAlertIndex ++;
            }
        }
        return vAlertIndex;
    }

    /**
     * Walks the list in its current order and counts only matching items. With items [pinned,
     * unpinned, pinned but deleted, pinned], pos 1 returns the fourth item. A position past the
     * last match returns null.
     */
    public static PageItem getViewItemAlertsByPos(int pos) {
        int vAlertIndex = 0;
        for(PageItem item: MainPageList.items) {
            if ((!item.deleted) && (item.isPinned())) {
                if (vAlertIndex == pos) {
                    return item;
                } else {
                    vAlertIndex ++;
                }
            }
        }
        return null;
    }

    /**
     * Same walk as above with the NEWS filter, so sorting or deleting items shifts which item a
     * given pos returns.
     */
    public static PageItem getViewNewsItemByPos(int pos) {
        int vAlertIndex = 0;
        for(PageItem item: MainPageList.items) {
            if ((!item.deleted) && (item.getType() == ItemType.NEWS)) {
                if (vAlertIndex == pos) {
                    return item;
                } else {
                    vAlertIndex ++;
                }
            }
        }
        return null;
    }

    /**
     * Searches every item, deleted ones included, and returns the first with this id; a news item
     * and an alert item sharing an id are not told apart.
     */
    public static PageItem findPageItemById (int id) {
        for (PageItem item : MainPageList.items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }
}
