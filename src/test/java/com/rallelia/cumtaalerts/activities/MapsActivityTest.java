/*
 * Checks the markers, camera placement and menu of MapsActivity for alerts served by AppHost's
 * server. addAlert builds an alert from a cumta id, a map address and a JSON fragment of city
 * names, and its pikud id is "9" followed by the id. loadListsAndRecents must run after the alerts
 * are added so that the activity can find them. loadedMap waits on the map fragment before any
 * camera check, because the camera only leaves zoom 0 once the activity places it.
 */
package com.rallelia.cumtaalerts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.structures.AlertObjects;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MapsActivityTest extends AppHost {

    /**
     * cities is pasted into the JSON array unchanged, so each name must carry its own quotes, with
     * commas between the names.
     */
    private void addAlert(int id, String map, String cities) throws Exception {
        server.addAlert(new JSONObject("{id: " + id + ", datetime: '12:00:00 01/05/2024', map: '" + map + "', pikudid: ['9" + id
                + "'], alerts: [{datetime: '12:00:05 01/05/2024', cities: [" + cities + "]}]}"));
    }

    private MapsActivity open(int id) {
        return Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class).putExtra("alert_id", id)).setup().get();
    }

    /** Waits until the map has loaded and the camera left the initial centre. */
    private GoogleMap loadedMap(MapsActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        waitUntil(() -> fragment.getMap() != null && fragment.getMap().getCameraPosition().zoom > 0);
        return fragment.getMap();
    }

    /**
     * Compares the camera target to within 1e-4 degrees on each axis.
     */
    private static void assertCamera(GoogleMap map, double lat, double lng) {
        LatLng target = map.getCameraPosition().target;
        assertEquals(lat, target.latitude, 1e-4);
        assertEquals(lng, target.longitude, 1e-4);
    }

    @Test
    public void marksLocatedCitiesAndFitsCameraToTheirBounds() throws Exception {
        startServer();
        // The last city is missing from the lists and gets no marker. The other three are titled
        // with their area and name, in the order given.
        addAlert(7, "https://maps.example/7.png", "'שדרות', 'אשקלון', 'ניר עם', 'כפר שאינו ברשימה'");
        loadListsAndRecents();

        GoogleMap map = loadedMap(open(7));
        List<String> titles = new ArrayList<>();
        for (MarkerOptions marker : map.getMarkers())
            titles.add(marker.getTitle());
        assertEquals(List.of("עוטף עזה: שדרות", "לכיש: אשקלון", "עוטף עזה: ניר עם"), titles);
        // the centre of the box from (31.5167, 34.5743) to (31.6688, 34.5969)
        assertCamera(map, (31.5167 + 31.6688) / 2, (34.5743 + 34.5969) / 2);
    }

    @Test
    public void oneOrNoLocatedCityGetsAFixedZoom() throws Exception {
        startServer();
        addAlert(1, "", "'קריית שמונה'");
        addAlert(2, "", "'כפר שאינו ברשימה'");
        loadListsAndRecents();

        GoogleMap one = loadedMap(open(1));
        // A single located city is centred at the fixed zoom 10.
        assertCamera(one, 33.2073, 35.5702);
        assertEquals(10, one.getCameraPosition().zoom, 0);
        GoogleMap none = loadedMap(open(2));
        // With no located city there are no markers, and the camera goes to a fixed centre at zoom
        // 7.
        assertTrue(none.getMarkers().isEmpty());
        assertCamera(none, 31.046051, 34.851612);
        assertEquals(7, none.getCameraPosition().zoom, 0);
    }

    @Test
    public void menuSharesTheMapOrGoesBack() throws Exception {
        startServer();
        addAlert(3, "https://maps.example/3.png", "'שדרות'");
        addAlert(4, "", "'שדרות'");
        loadListsAndRecents();

        MapsActivity activity = open(3);
        // Sharing sends the alert's map address as the text.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share_map));
        assertEquals("https://maps.example/3.png", nextShared().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.back));
        assertTrue(activity.isFinishing());

        // no map picture: nothing to share
        MapsActivity noMap = open(4);
        // On an alert with an empty map address, share starts nothing and the screen stays open.
        shadowOf(noMap).clickMenuItem(R.id.share_map);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(noMap.isFinishing());
        // the alert is gone: the screen closes
        AlertObjects.clearAlertsList();
        // After the alert list is cleared, the same item finds no alert and finishes the screen.
        shadowOf(noMap).clickMenuItem(R.id.share_map);
        assertTrue(noMap.isFinishing());
    }
}
