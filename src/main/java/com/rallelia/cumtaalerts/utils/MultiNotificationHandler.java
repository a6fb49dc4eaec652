package com.rallelia.cumtaalerts.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which alert ids have already notified. It shares the "cumta_pikudids" set with
 * NotificationChecker.isNeededNotificationOREF, so an alert that arrives both by push or websocket
 * and by the feed notifies once.
 */
public class MultiNotificationHandler {

    /**
     * An id is new until addNewNotificationId records it.
     */
    public static boolean isNotificationNew(Context context, String id) {
        Set<String> ids = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("cumta_pikudids", null);
        return ids == null || !ids.contains(id);
    }

    public static void addNewNotificationId(Context context, String id) {
        Set<String> ids = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("cumta_pikudids", null);
        // The set returned by getStringSet must not be modified, so a new one is written.
        Set<String> newIds = new HashSet<>();
        if (ids != null)
            newIds.addAll(ids);
        newIds.add(id);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("cumta_pikudids", newIds).apply();
    }
}
