/*
 * Serves two alerts from the local test server and waits until MainActivity has loaded both into
 * AlertObjects.alerts. It then clicks the history preferences of the display screen: remove-all
 * stores both alert ids in the removed set, restore empties that set, and the last-24-hours switch
 * turns on.
 */
package com.rallelia.cumtaalerts.fragment.preference_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.activities.MainActivity;
import com.rallelia.cumtaalerts.structures.AlertObjects;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class DisplayFragmentTest extends AppHost {

    @Test
    public void removeAndRestoreHistoryAndLast24Hours() throws Exception {
        startServer();
        // Each alert gets id 41 or 42 and a pikud id made of "9" followed by that id, with the
        // same time and a single city.
        for (int id : new int[]{41, 42})
            server.addAlert(new JSONObject("{\"id\":" + id + ",\"datetime\":\"12:00:00 17/12/2026\",\"map\":\"\",\"pikudid\":[\"9" + id
                    + "\"],\"alerts\":[{\"datetime\":\"12:00:00 17/12/2026\",\"cities\":[\"שדרות\"]}]}"));
        MainActivity activity = startMain();
        // Clicking only after both alerts have loaded lets the assertion below expect exactly ids
        // 41 and 42.
        waitUntil(() -> AlertObjects.alerts.size() == 2);
        DisplayFragment screen = (DisplayFragment) openSettings(activity, DisplayFragment.class);

        screen.findPreference("remove_all_history").performClick();
        // The stored values are the alerts' own ids as strings, not their pikud ids.
        assertEquals(new HashSet<>(Arrays.asList("41", "42")), prefs().getStringSet("cumta_removed_alerts", null));
        screen.findPreference("restore_history").performClick();
        assertEquals(Collections.emptySet(), prefs().getStringSet("cumta_removed_alerts", null));
        screen.findPreference("history_show_last_24").performClick();
        assertTrue(prefs().getBoolean("history_show_last_24", false));
    }
}
