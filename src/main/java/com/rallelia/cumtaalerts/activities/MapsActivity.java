/*
 * Shows the cities of one alert as markers on a Google map, together with an ad banner, analytics
 * events and a share action. The alert comes from the launching intent's "alert_id" int extra,
 * which both onMapReady and the share menu item look up through AlertObjects.getAlertByCumtaId;
 * when no alert matches, the activity finishes. The "cumta_language" preference (default "he")
 * sets the locale in attachBaseContext, the right-to-left layout, and which slide animations play
 * on open and on finish. onCreate only requests the map, so markers are added later in onMapReady,
 * and the camera is fitted later still, once the map has loaded.
 */
package com.rallelia.cumtaalerts.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.structures.AlertObjects;
import com.rallelia.cumtaalerts.structures.CityObjects;
import com.rallelia.cumtaalerts.utils.BasicUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private AdView mAdView;
    /**
     * Set only when onMapReady runs; the map-loaded callback reads it, so it is null before then.
     */
    private GoogleMap mMap;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get the Analytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_maps);

        // Hebrew is the fallback when the preference is unset, so a fresh install lays out right
        // to left.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("cumta_language", "he").equals("he"))
            this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // The opening slide direction depends on the language; finish() plays the paired reverse
        // animations for the same language, so entry and exit mirror each other.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("cumta_language", "he").equals("he"))
            overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
        else
            overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);


        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        setTitle(getString(R.string.map_title));
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Map setup continues in onMapReady once the fragment delivers the map; the cast assumes
        // the layout's map fragment is a SupportMapFragment.
        mapFragment.getMapAsync(this);

        // Logs one select-content event each time the activity is created, to record that the map
        // was opened.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "open_type");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Opened_Map");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "open_type");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Rather than updating in place, this relaunches a fresh copy of the activity with the new
        // extras and closes this one, so onCreate and onMapReady run again for the new alert id;
        // the overridden finish() also plays the back animation here.
        Bundle extras = intent.getExtras();

        Intent i = new Intent(this, MapsActivity.class);
        i.putExtras(extras);
        startActivity(i);

        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.back:
                finish();
                return true;

            case R.id.share_map:

                // Looks the alert up again from the intent extra; -1 is the fallback when no id
                // was passed.
                AlertObjects.Alert requestedAlert = AlertObjects.getAlertByCumtaId(getIntent().getIntExtra("alert_id", -1));

                // A missing alert closes the screen and reports the item as not handled.
                if (requestedAlert == null) {

                    finish();
                    return false;

                } else {

                    if (requestedAlert != null) {

                        // An empty map URL means there is nothing to share, so a short snackbar is
                        // shown instead and no share event is logged.
                        if (requestedAlert.getMapUrl().equals("")) {
                            Snackbar.make(this.getWindow().getDecorView().getRootView(), R.string.map_error, Snackbar.LENGTH_SHORT).show();
                        } else {

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_share");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Share_Map");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "action_share");

                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                            BasicUtils.shareMap(this, requestedAlert.getMapUrl());

                        }
                    }

                    return true;
                }

            default:
                return false;
        }
    }

    /**
     * Adds a marker for every located city of the requested alert and fits the camera around them.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Turns off the map toolbar that the maps library otherwise offers when a marker is
        // tapped.
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // A fixed starting point, used until the map has loaded and the camera move registered
        // below runs.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.046051, 34.851612)));

        AlertObjects.Alert alert = AlertObjects.getAlertByCumtaId(getIntent().getIntExtra("alert_id", -1));

        // Without an alert there is nothing to plot, so the activity closes before any marker is
        // added.
        if (alert == null) {
            finish();
            return;
        }

        try {
            new JSONArray(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("cumta_cities", "[]"));
        } catch (JSONException e) {
            try {
                new JSONArray("[]");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }

        // These hold the bounding box of all located cities; boundsSet turns true once the first
        // located city has set all four edges.
        float maxLat = 0, maxLon = 0, minLat = 0, minLon = 0;

        boolean boundsSet = false;

        for (AlertObjects.AlertTime alertTime : alert.getAlertTimes()) {

            for (CityObjects.City currentCity : alertTime.getCities()) {

                // A city with a latitude or longitude of exactly zero counts as unlocated: it gets
                // no marker and does not widen the bounds.
                if (currentCity.getLat() != 0 && currentCity.getLng() != 0) {

                    // The first located city sets all four edges, so later comparisons start from
                    // a real point rather than from zero. Example: cities at (31.0, 34.5) and then
                    // (32.0, 35.0) give minLat 31.0, maxLat 32.0, minLon 34.5 and maxLon 35.0.
                    if (!boundsSet) {

                        maxLat = currentCity.getLat();
                        minLat = currentCity.getLat();
                        maxLon = currentCity.getLng();
                        minLon = currentCity.getLng();

                        boundsSet = true;

                    } else {

                        if (maxLat < currentCity.getLat()) maxLat = currentCity.getLat();
                        if (minLat > currentCity.getLat()) minLat = currentCity.getLat();
                        if (maxLon < currentCity.getLng()) maxLon = currentCity.getLng();
                        if (minLon > currentCity.getLng()) minLon = currentCity.getLng();

                    }

                    LatLng currLocation = new LatLng(currentCity.getLat(), currentCity.getLng());

                    // The marker title joins the area name and the city name as "Area: City".
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(currLocation)
                            .title(currentCity.getArea().getName() + ": " + currentCity.getName());

                    mMap.addMarker(markerOptions);
                }
            }

        }


        // When no city was located, both corners stay at (0,0), which the loaded callback below
        // uses to detect the empty case.
        final LatLng northEast = new LatLng(maxLat, maxLon);
        final LatLng southWest = new LatLng(minLat, minLon);

        // Camera fitting waits until the map has loaded, because newLatLngBounds needs the map
        // view to have been laid out with its size.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                // A box with zero height or width cannot be fitted as bounds. One located city, or
                // cities on a single line of latitude or longitude, centre on the northeast corner
                // at zoom 10. All-zero corners mean nothing was located, so the camera falls back
                // to the fixed point at zoom 7.
                if (northEast.latitude == southWest.latitude || northEast.longitude == southWest.longitude) {
                    if (northEast.latitude == 0 && northEast.longitude == 0 && southWest.latitude == 0 && southWest.longitude == 0) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.046051, 34.851612)));
                        mMap.moveCamera(CameraUpdateFactory.zoomTo(7));
                    } else {
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(northEast));
                        mMap.moveCamera(CameraUpdateFactory.zoomTo(10));
                    }
                } else {
                    // Fits the box with 20 pixels of padding, then zooms out one more level so
                    // that edge markers sit away from the border; for example, a fitted zoom of
                    // 9.4 becomes 8.4.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southWest, northEast), 20));
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom - 1));
                }
            }
        });


    }

    /**
     * Runs on every exit, including the relaunch in onNewIntent. Calling the transition after
     * super.finish() makes it apply to this closing, reversing the language-dependent opening
     * slide.
     */
    @Override
    public void finish() {
        super.finish();

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("cumta_language", "he").equals("he"))
            overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
        else
            overridePendingTransition(R.anim.slide_out, R.anim.slide_in);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before any resource is read, so strings such as the map
        // title come out in the chosen language.
        super.attachBaseContext(setLocale(newBase));
    }

    /**
     * This also sets the process-wide default Locale, which affects every later locale-dependent
     * formatting call. Any stored code builds a Locale; resources without a matching qualifier
     * fall back to the defaults.
     */
    @SuppressWarnings("deprecation")
    public Context setLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("cumta_language", "he");
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // From API 24 on, a new configuration context is returned. Older versions change the
        // Resources configuration in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }
        return updateResourcesLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Pre-N platforms have only the locale field and updateConfiguration, which is why the
        // deprecation warning is suppressed on setLocale.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

}
