/*
 * Calls NotificationChecker directly with city lists built from CityObjects after loadLists.
 * Between calls it writes each setting the checker reads straight into prefs.
 * checkNotificationNeeded returns null when no notification is due; otherwise it returns a pair of
 * the alert type's ordinal and an importance level, and the helper is builds that expected pair.
 * The tests cover the main and secondary area lists, silent alerts, GPS distance, and the feed
 * check that uses an alert id and its cities.
 */
package com.rallelia.cumtaalerts.notifications;

import static com.rallelia.cumtaalerts.notifications.NotificationChecker.TypeAlert.GPS_ALERT;
import static com.rallelia.cumtaalerts.notifications.NotificationChecker.TypeAlert.MAIN_ALERT;
import static com.rallelia.cumtaalerts.notifications.NotificationChecker.TypeAlert.SECONDARY_ALERT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.structures.CityObjects;
import com.rallelia.cumtaalerts.structures.CityObjects.City;

import org.junit.Test;

import java.util.ArrayList;

public class NotificationCheckerTest extends AppHost {

    /**
     * Hebrew city names as they appear in the loaded lists. They are public so the other
     * notification tests can reuse them.
     */
    public static final String TLV = "תל אביב - יפו", RAMAT_GAN = "רמת גן", GIVATAYIM = "גבעתיים", SDEROT = "שדרות";
    private static final String MAIN = "notifications_new_selected_cities", SECONDARY = "notifications_new_secondary_selected_cities";

    /**
     * Looks up each name in the loaded city lists and keeps the order given.
     */
    private static ArrayList<City> cities(String... names) {
        ArrayList<City> list = new ArrayList<>();
        for (String name : names)
            list.add(CityObjects.FindCityByName(name));
        return list;
    }

    private int[] check(String... names) {
        return NotificationChecker.checkNotificationNeeded(app, cities(names));
    }

    /**
     * Replaces the whole list preference with a one-entry JSON array. In these tests type 1 names
     * a city and type 2 an area, as with "דן" below.
     */
    private void select(String list, String name, int type) {
        prefs().edit().putString(list, "[{\"name_he\":\"" + name + "\",\"type\":" + type + "}]").commit();
    }

    /**
     * Builds the expected result pair, with the enum ordinal first and the importance second.
     */
    private static int[] is(NotificationChecker.TypeAlert type, int importance) {
        return new int[]{type.ordinal(), importance};
    }

    @Test
    public void listsPickProfileAndImportance() {
        loadLists();
        assertArrayEquals(is(MAIN_ALERT, 1), check(SDEROT)); // the main list is "all" by default
        // Once only TLV is selected, a list containing TLV gets importance 2, and SDEROT alone
        // matches nothing, so the checker returns null.
        select(MAIN, TLV, 1);
        assertArrayEquals(is(MAIN_ALERT, 2), check(SDEROT, TLV));
        assertNull(check(SDEROT));
        select(MAIN, "דן", 2);
        // RAMAT_GAN matches because it lies in the selected area "דן", not because it is named in
        // the list.
        assertArrayEquals(is(MAIN_ALERT, 2), check(RAMAT_GAN));

        // The main list is still the area "דן", which does not contain SDEROT, so the next result
        // can only come from the secondary list.
        prefs().edit().putBoolean("notifications_silent_alerts", true).commit();
        assertArrayEquals(is(SECONDARY_ALERT, 1), check(SDEROT)); // secondary "all" only
        // Removing the key brings the main list back to its default of all areas.
        prefs().edit().remove(MAIN).commit();
        assertArrayEquals(is(MAIN_ALERT, 1), check(SDEROT)); // "all" on both lists
        select(SECONDARY, SDEROT, 1);
        assertArrayEquals(is(SECONDARY_ALERT, 2), check(SDEROT)); // a secondary city beats main "all"
    }

    @Test
    public void gpsMatchesCitiesWithinTheDistanceOnly() {
        loadLists();
        // GPS alerts are on, the main list is off and the distance is 10, so only distance decides
        // the checks that follow.
        prefs().edit().putBoolean("notifications_gps_alerts", true).putBoolean("notifications_receive_alerts", false)
                .putInt("notifications_gps_distance", 10).commit();
        // no stored location yet (0,0): a city without coordinates (0,0) is not "near"
        City unlocated = new City(0, "x", "x", new CityObjects.Area(0, "x", "x"), 0f, 0f, true, null, null);
        ArrayList<City> list = new ArrayList<>();
        list.add(unlocated);
        assertNull(NotificationChecker.checkNotificationNeeded(app, list));

        // The stored location is placed by SDEROT, so a list with TLV and SDEROT still yields a
        // GPS alert at importance 3.
        prefs().edit().putFloat("cumta_location_lat", 31.53f).putFloat("cumta_location_lng", 34.6f).commit();
        assertArrayEquals(is(GPS_ALERT, 3), check(TLV, SDEROT));
        assertNull(check(TLV)); // about 65 km away
        prefs().edit().putBoolean("notifications_receive_alerts", true).commit();
        assertArrayEquals(is(GPS_ALERT, 3), check(SDEROT)); // GPS wins over the main list
    }

    @Test
    public void feedNotifiesANewIdWithACityNotInThePreviousAlert() {
        loadLists();
        // Trace: id 1 with new cities gives true. Id 1 again gives false. Id 2 is new, but SDEROT
        // was in the previous alert, so false. Id 3 adds GIVATAYIM, which was absent before, so
        // true. Id 4 only repeats GIVATAYIM, so false.
        assertTrue(oref("1", TLV, RAMAT_GAN));
        assertFalse(oref("1", SDEROT)); // repeated id, though it still becomes the previous alert
        assertFalse(oref("2", SDEROT));
        assertTrue(oref("3", SDEROT, GIVATAYIM));
        assertFalse(oref("4", GIVATAYIM));
    }

    /**
     * The checker remembers the previous alert between calls, so the order of calls in the test
     * above matters.
     */
    private boolean oref(String id, String... names) {
        return NotificationChecker.isNeededNotificationOREF(app, cities(names), id);
    }
}
