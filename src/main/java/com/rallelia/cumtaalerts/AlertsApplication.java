package com.rallelia.cumtaalerts;

import android.app.Application;

import androidx.fragment.app.FragmentManager;

/**
 * Keeps the fragment state manager from before Fragment 1.3 (the old view goes before the new one
 * comes), the order the app's screens were written for.
 */
public class AlertsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FragmentManager.enableNewStateManager(false);
    }
}
