/*
 * Checks location-based alerts. With GPS alerts on and regular alerts off, the job is scheduled
 * and a GPS fix is simulated, which must be saved as a float latitude and longitude. An alert push
 * for a nearby area must then start the generator with the GPS ringtone and sound importance 3.
 */
package com.rallelia.cumtaalerts.background;

import static android.os.Looper.getMainLooper;
import static com.rallelia.cumtaalerts.notifications.NotificationCheckerTest.SDEROT;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.fcm.FirebaseNotificationService;

import org.junit.Test;

public class LocationServiceTest extends AppHost {

    @Test
    public void keepsTheLastLocationAndAGpsAlertWithinTheDistanceNotifies() {
        String beep = "android.resource://com.rallelia.cumtaalerts/raw/beep";
        loadLists();
        // Regular alerts are off, so any notification here has to come from the GPS path; the
        // distance is set to 10.
        prefs().edit().putBoolean("notifications_gps_alerts", true).putBoolean("notifications_receive_alerts", false)
                .putInt("notifications_gps_distance", 10).putString("notifications_gps_ringtone", beep).commit();
        // Without the fine-location permission the location updates could not be delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationHandler.locationService = null; // as in a fresh process
        // Scheduling the job is what starts the location updates; the saved prefs below show that
        // the fix was received.
        Util.scheduleJob(app);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.53);
        here.setLongitude(34.6);
        shadowOf(locations).simulateLocation(here);
        // Idling delivers the simulated fix to its listener on the main thread.
        shadowOf(getMainLooper()).idle();
        // The prefs hold floats, so the comparison allows a tolerance of 1e-4.
        assertEquals(31.53f, prefs().getFloat("cumta_location_lat", 0), 1e-4);
        assertEquals(34.6f, prefs().getFloat("cumta_location_lng", 0), 1e-4);

        // A type "1" push for a single area with id "901" is run directly, with no socket or feed
        // involved.
        runService(new Intent(app, FirebaseNotificationService.class).putExtra("type", "1").putExtra("areas", SDEROT)
                .putExtra("notification_id", "901"));
        Intent generator = shadowOf(app).getNextStartedService();
        // The generator gets the GPS ringtone rather than the main ringtone.
        assertEquals(beep, generator.getStringExtra("sound"));
        assertEquals(3, generator.getIntExtra("importance_sound", 0));
    }
}
