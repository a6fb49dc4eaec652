package com.rallelia.cumtaalerts.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.rallelia.cumtaalerts.notifications.NotificationChecker;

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

    /**
     * NotificationChecker.isNeededNotificationFCM records an id it has not seen.
     */
    public static void addNewNotificationId(Context context, String id) {
        NotificationChecker.isNeededNotificationFCM(context, id, null);
    }
}
