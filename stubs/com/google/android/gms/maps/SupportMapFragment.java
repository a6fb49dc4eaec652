// Stand-in for Google Maps' SupportMapFragment: no Play services or map renderer here. Its view is
// empty; it keeps a GoogleMap holding markers and camera (getMap()) so a run can read them, and
// hands that map to getMapAsync's callbacks on the main thread once its view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        map = new GoogleMap(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        deliver();
    }

    /** Stand-in only: the map handed to the callbacks, or null before the view exists. */
    public GoogleMap getMap() {
        return map;
    }

    private void deliver() {
        if (getView() == null) return;
        final GoogleMap readyMap = map;
        for (final OnMapReadyCallback callback : waiting)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(readyMap);
                }
            });
        waiting.clear();
    }
}
