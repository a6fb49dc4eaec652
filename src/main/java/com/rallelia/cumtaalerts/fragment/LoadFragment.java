package com.rallelia.cumtaalerts.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.rallelia.cumtaalerts.R;

public class LoadFragment extends Fragment {

    /**
     * Static, so it holds the most recently inflated loading view across instances.
     */
    public static View rootView;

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
     * Detach the shared root view from its parent by clearing the parent's views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                // Clears every child of the parent, not just this view, so it can be attached
                // again.
                parentViewGroup.removeAllViews();
            }
        }
    }
}
