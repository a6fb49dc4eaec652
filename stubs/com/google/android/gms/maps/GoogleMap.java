// Stand-in for Google Maps' GoogleMap: no renderer here. It keeps the markers added and the camera
// position each moveCamera leaves (a bounds update centres on the bounds and takes the zoom at
// which they fill the map view less the padding), so a run can read them.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /** Stand-in only: the markers added, in order. */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = update.zoom != null ? update.zoom : camera.zoom;
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            zoom = fitZoom(update.bounds, update.padding, zoom);
        }
        camera = new CameraPosition(target, zoom);
    }

    /** Calls back once the map view has been laid out. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (ViewCompat.isLaidOut(view)) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                callback.onMapLoaded();
            }
        });
    }

    // The world is 256 dp wide at zoom 0 and doubles with each level (Web Mercator). A view with no
    // size keeps the zoom it had.
    private float fitZoom(LatLngBounds bounds, int padding, float zoom) {
        if (view.getWidth() <= 2 * padding || view.getHeight() <= 2 * padding) return zoom;
        double world = 256 * view.getResources().getDisplayMetrics().density;
        double width = (bounds.northeast.longitude - bounds.southwest.longitude) / 360 * world;
        double height = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI) * world;
        double scale = Math.min((view.getWidth() - 2 * padding) / width, (view.getHeight() - 2 * padding) / height);
        return (float) (Math.log(scale) / Math.log(2));
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
