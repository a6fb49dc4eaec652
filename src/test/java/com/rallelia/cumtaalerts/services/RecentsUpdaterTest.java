/*
 * Tests how RecentsUpdater loads alerts and system messages into MainPageList. It checks which
 * rows show under the removed-id set, the language setting and the last-24-hours setting, and how
 * a stored copy is used when the server answers with something other than JSON. load runs the
 * updater, blocks until its callback has run the expected number of times, and reads back the ids
 * shown. Dates are built from the current time so that those rows count as recent.
 */
package com.rallelia.cumtaalerts.services;

import static org.junit.Assert.assertEquals;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.structures.MainPageList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class RecentsUpdaterTest extends AppHost {

    /**
     * The current time in the alerts' own date format, so rows dated with it fall within the last
     * 24 hours.
     */
    private static final String NOW = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(new Date());

    private static String alert(int id, String datetime) {
        return "{id: " + id + ", datetime: '" + datetime + "', map: '', pikudid: [], alerts: [{datetime: '" + datetime + "', cities: ['שדרות']}]}";
    }

    /**
     * he and en choose the languages the message shows in; ru is always false here.
     */
    private static JSONObject news(int id, boolean he, boolean en) throws Exception {
        return new JSONObject("{id: " + id + ", datetime: '" + NOW + "', he: " + he + ", en: " + en + ", ru: false, pinned: false,"
                + " title_he: 't', title_en: 't', content_he: 'c', content_en: 'c'}");
    }

    /** Runs the updater and waits for its callbacks; returns the ids of the rows shown (alerts, then messages). */
    private List<Integer> load(RecentsUpdater.TypeUpdate type, int callbacks) {
        // Atomic because the test thread polls it while the updater's callbacks increment it.
        AtomicInteger called = new AtomicInteger();
        new RecentsUpdater(app, type).run(() -> {
            called.incrementAndGet();
            return null;
        });
        // Returns only once the callback has run exactly callbacks times.
        waitUntil(() -> called.get() == callbacks);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < MainPageList.getViewAlertAmount(); i++)
            ids.add(MainPageList.getViewItemAlertsByPos(i).getId());
        for (int i = 0; i < MainPageList.getViewNewsAmount(); i++)
            ids.add(MainPageList.getViewNewsItemByPos(i).getId());
        return ids;
    }

    @Test
    public void removedIdsLanguageAndLast24HoursHideRows() throws Exception {
        startServer();
        // Alert 1 is years old, so it is the only row the last-24-hours setting drops.
        server.addAlert(new JSONObject(alert(1, "12:00:00 01/01/2020")));
        server.addAlert(new JSONObject(alert(2, NOW)));
        server.addAlert(new JSONObject(alert(3, NOW)));
        server.addNews(news(4, true, true));
        server.addNews(news(5, true, false));
        server.addNews(news(6, false, true));
        // alert and message ids share the removed set
        prefs().edit().putStringSet("cumta_removed_alerts", new HashSet<>(Arrays.asList("3", "4"))).commit();
        // Ids 3 and 4 are removed, and with the default language message 6, which is English only,
        // is hidden; alert 2 comes before the older alert 1.
        assertEquals(Arrays.asList(2, 1, 5), load(RecentsUpdater.TypeUpdate.FULL_LOAD, 1));
        prefs().edit().putString("cumta_language", "en").commit();
        // In English, message 5 (Hebrew only) goes and message 6 appears.
        assertEquals(Arrays.asList(2, 1, 6), load(RecentsUpdater.TypeUpdate.FULL_LOAD, 1));
        prefs().edit().putBoolean("history_show_last_24", true).commit();
        // Only the old alert 1 goes.
        assertEquals(Arrays.asList(2, 6), load(RecentsUpdater.TypeUpdate.FULL_LOAD, 1));
    }

    @Test
    public void cacheShowsAtOnceAndBadJsonFromServerKeepsIt() throws Exception {
        MockWebServer web = new MockWebServer();
        // The server's one answer is HTML, which is not valid JSON.
        web.enqueue(new MockResponse().setBody("<html>busy</html>"));
        web.start();
        String url = web.url("/").toString();
        // The stored copy: an alerts array holding alert 9, then an empty messages array.
        String cache = new JSONArray("[[" + alert(9, NOW) + "], []]").toString();
        prefs().edit().putString("cumta_server_url", url.substring(0, url.length() - 1)).putString("cumta_recent_file_new", cache).commit();
        // the first callback comes from the cache before the download, the second after it
        assertEquals(Arrays.asList(9), load(RecentsUpdater.TypeUpdate.INITIAL_LOAD, 2));
        // The stored copy survives the failed download unchanged.
        assertEquals(cache, prefs().getString("cumta_recent_file_new", ""));
        web.shutdown();
    }
}
