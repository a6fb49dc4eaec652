/*
 * Tests ListsUpdater by starting it with one action at a time and checking the broadcasts it
 * sends, the city count it builds and the stored selections it rewrites. A MockWebServer serves a
 * one-city list set, and its address goes into the stored server URL. The bundled lists asset
 * gives the count to expect before any download. The first test depends on call order: the asset
 * loads come first, then a quick load with broken stored areas, then two update runs of which only
 * the first may reach the server.
 */
package com.rallelia.cumtaalerts.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.structures.CityObjects;
import com.rallelia.cumtaalerts.utils.BasicUtils;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class ListsUpdaterTest extends AppHost {

    /**
     * An entry with id 0, used as the only item of the third and fourth arrays of ONE_CITY.
     */
    private static final String NONE = "{id: 0, name_he: 'ללא', name_en: 'None', name_ru: 'Нет'}";
    /**
     * Four arrays in the shape of the lists file: one area in the first, one city in the second,
     * and only NONE in the other two. The second array is the one counted as cities, so
     * downloading this leaves exactly one city.
     */
    private static final String ONE_CITY = "[[{id: 1, name_he: 'דן', name_en: 'Dan', name_ru: 'Дан'}], [{id: 1, name_he: 'רמת גן',"
            + " name_en: 'Ramat Gan', name_ru: 'Рамат-Ган', area_id: 1, lat: 32, lng: 34, important: 1, local_id: 0, custom_id: 0}],"
            + " [" + NONE + "], [" + NONE + "]]";

    /**
     * Clears earlier broadcasts first, so the returned actions come only from this run and keep
     * their sending order; an action that sends nothing gives an empty list.
     */
    private List<String> run(String action) {
        shadowOf(app).clearBroadcastIntents();
        runService(new Intent(app, ListsUpdater.class).setAction(action));
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            sent.add(broadcast.getAction());
        return sent;
    }

    @Test
    public void actionsBroadcastAndDownloadAsTheySay() throws Exception {
        MockWebServer web = new MockWebServer();
        web.enqueue(new MockResponse().setBody(ONE_CITY));
        web.start();
        String url = web.url("/").toString();
        // Cuts the one trailing slash off the mock server's address before storing it, so an
        // address ending in ':1234/' is stored ending in ':1234'.
        prefs().edit().putString("cumta_server_url", url.substring(0, url.length() - 1)).commit();
        // Counts the entries in the second array of the bundled asset, the cities; every load from
        // the asset, or fallback to it, must yield this many.
        int bundled = new JSONArray(BasicUtils.ReadJSONFromAsset(app, app.getString(R.string.filename_lists))).getJSONArray(1).length();

        // no day stamp yet, but these never download
        assertEquals(List.of(), run(ListsUpdater.ACTION_LOAD_ASSET_AND_UPDATE_NO_PUSH));
        assertEquals(bundled, CityObjects.cities.size());
        // With push, the same load sends exactly one broadcast, 'ToActivity'.
        assertEquals(List.of("ToActivity"), run(ListsUpdater.ACTION_LOAD_ASSET_AND_UPDATE_WITH_PUSH));
        // quick load rebuilds from the stored lists, from the bundled ones when they are broken
        prefs().edit().putString("cumta_new_areas", "[{broken").commit();
        // Emptied so that the count checked after the quick load can only come from that load.
        CityObjects.ClearCitiesList();
        assertEquals(List.of("Loaded"), run(ListsUpdater.ACTION_QUICK_LOAD));
        assertEquals(bundled, CityObjects.cities.size());

        // a download once a day
        run(ListsUpdater.ACTION_UPDATE_LISTS);
        // The update downloads in the background, so the test waits for the day stamp that is
        // stored once the download has been handled.
        waitUntil(() -> prefs().getLong("cumta_latest_file_update_new", 0) > 0);
        // The downloaded one-city lists have replaced the bundled ones.
        assertEquals(1, CityObjects.cities.size());
        // A second run on the same day finds the stamp and leaves the lists alone.
        run(ListsUpdater.ACTION_UPDATE_LISTS);
        assertEquals(1, CityObjects.cities.size());
        // Exactly one request reached the server: the first is already recorded, and a 300 ms wait
        // for a second one gives null.
        assertNotNull(web.takeRequest(0, TimeUnit.SECONDS));
        assertNull(web.takeRequest(300, TimeUnit.MILLISECONDS));
        web.shutdown();
    }

    /**
     * type is either empty or a ', type: N' fragment, spliced in just before the closing brace.
     */
    private static String entry(String name, String type) {
        return "{name_he: '" + name + "', city_name: 'c', area_display: 'a'" + type + "}";
    }

    @Test
    public void fixSelectedRewritesOldSelections() throws Exception {
        prefs().edit().putString("notifications_new_selected_cities", "[" + entry("שדרות", "") + ", " + entry("nowhere", "") + ", "
                + entry("מרחב דן", ", type: 1") + ", " + entry("מרחב מרחב דן", ", type: 1") + ", " + entry("מרחב לכיש", ", type: 2") + "]")
                .putString("notifications_new_secondary_selected_cities", "[" + entry("מרחב לכיש", ", type: 2") + "]").commit();
        // The asset load is what rewrites both stored selection lists, the secondary one included.
        run(ListsUpdater.ACTION_LOAD_ASSET_AND_UPDATE_NO_PUSH);
        // an old entry without a type becomes its city (type 1), or the whole country when the name is unknown;
        // "מרחב " prefixes go, but not from a doubled one
        assertEquals(new JSONArray("[" + entry("שדרות", ", type: 1") + ", {name_he: 'all', city_name: 'כל הארץ', area_display: 'כל הארץ', type: 1}, "
                + entry("דן", ", type: 1") + ", " + entry("מרחב מרחב דן", ", type: 1") + ", " + entry("לכיש", ", type: 2") + "]").toString(),
                prefs().getString("notifications_new_selected_cities", ""));
        assertEquals(new JSONArray("[" + entry("לכיש", ", type: 2") + "]").toString(), prefs().getString("notifications_new_secondary_selected_cities", ""));
    }
}
