package com.rallelia.cumtaalerts.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.rallelia.cumtaalerts.R;

public class LoadFragment extends Fragment {

    /**
     * This instance's loading view.
     */
    public View rootView;

    /**
     * Represents a fragment showing the loading screen
     */
    public LoadFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.loading_main, container, false);

        return rootView;
    }

    /**
     * Detach the root view from its parent.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                // Removes only this view, so it can be attached again; other children stay.
                parentViewGroup.removeView(rootView);
            }
        }
    }
}
