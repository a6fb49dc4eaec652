/*
 * Keeps a periodically refreshed device location in the default SharedPreferences under
 * cumta_location_lat and cumta_location_lng. run() is called on every job run and acts only when
 * GPS alerts are on and the interval in minutes has passed or changed. It then starts a GPS
 * listener that saves the first fix and stops itself. If the previous listener delivered no fix,
 * the last known location is saved first and then a new listener starts.
 */
package com.rallelia.cumtaalerts.background;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.rallelia.cumtaalerts.R;

public class LocationService {

    private Context mContext;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private boolean mShouldRun = false;
    /**
     * True from startListener until a fix arrives or stopListener runs; run() uses it to tell
     * whether the last cycle got no fix.
     */
    private boolean mRunning = false;
    /**
     * Minutes between location checks, kept in step with the notifications_gps_interval
     * preference.
     */
    private int INTERVAL = 3;
    /**
     * Time in ms of the last startListener call; because it starts at 0, the first run() is always
     * due.
     */
    private long previous_check;

    public LocationService(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mShouldRun = prefs.getBoolean("notifications_gps_alerts", false);

        if (mShouldRun) {
            Log.d("CumtaLocation", "It's running");
            int pref_interval = prefs.getInt("notifications_gps_interval", 3);
            // With the default 3 minutes, a restart is due 3 * 60 * 1000 = 180000 ms after
            // previous_check; a changed interval preference forces one at once.
            if (System.currentTimeMillis() >= previous_check + (INTERVAL * 60 * 1000) || INTERVAL != pref_interval) {
                if (INTERVAL != pref_interval) {
                    INTERVAL = pref_interval;
                }

                // Still running means no fix came during the last interval, so the listener is
                // dropped and the last known location is stored as a fallback.
                if (mRunning) {
                    stopListener();
                    retriveLastKnownLocation();
                }
                Log.d("CumtaLocation", "Called Start");
                startListener();
            }
        }
    }

    private void retriveLastKnownLocation() {
        // Either fine or coarse permission is enough; with neither on Android M and later, nothing
        // is stored.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //No location permission granted
            return;
        }

        // The network provider's fix is preferred, and the GPS provider is read only when the
        // network one has none; with neither, the stored values stay as they were.
        Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(location != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putFloat("cumta_location_lat", (float)location.getLatitude()).apply();
            prefs.edit().putFloat("cumta_location_lng", (float)location.getLongitude()).apply();
            Log.d("CumtaLocation", "Last Known Location NETWORK PROVIDER: " + location.toString());
        } else {
            location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(location != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                prefs.edit().putFloat("cumta_location_lat", (float)location.getLatitude()).apply();
                prefs.edit().putFloat("cumta_location_lng", (float)location.getLongitude()).apply();
                Log.d("CumtaLocation", "Last Known Location GPS PROVIDER: " + location.toString());
            }
        }
    }

    private void startListener() {
        // Stamped before the permission check, so even without permission the next attempt waits a
        // full interval.
        previous_check = System.currentTimeMillis();

        mLocationListener = new MyLocationListener();
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //No location permission granted
            return;
        }

        //Check GPS status
        boolean isGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPS) {
            // minTime is the interval in ms and minDistance is 0; updates are delivered on the
            // main looper.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL * 60 * 1000, 0, mLocationListener, Looper.getMainLooper());
        } else {
            // Show dialog to enable GPS
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // With GPS off, no updates are requested; the dialog offers the location settings
            // screen, and if the context cannot host a dialog, show() throws BadTokenException,
            // which is caught and logged.
            builder.setMessage(mContext.getResources().getString(R.string.enable_gps)).setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialogInterface.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
        // Set even when GPS was off, so the next due run treats that cycle as a missed fix and
        // falls back to the last known location.
        mRunning = true;
    }

    private void stopListener() {
        mLocationManager.removeUpdates(mLocationListener);
        mRunning = false;
    }

    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putFloat("cumta_location_lat", (float)location.getLatitude()).apply();
            prefs.edit().putFloat("cumta_location_lng", (float)location.getLongitude()).apply();
            Log.d("CumtaLocation", location.toString());

            // Stops after the first fix, so each cycle stores one location and the next run()
            // skips the last-known fallback.
            stopListener();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) { }

        @Override
        public void onProviderEnabled(String s) { }

        @Override
        public void onProviderDisabled(String s) { }
    }
}
