package com.rallelia.cumtaalerts;

import android.app.Application;

import androidx.fragment.app.FragmentManager;

/**
 * The app's fragments keep their root view in a static field and clear its parent when their view
 * goes, which assumes the old view goes before the new one comes. Fragment 1.3's new state
 * manager adds the new view first (so a page replacing one of its own kind was left blank); the
 * old order is kept.
 */
public class AlertsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FragmentManager.enableNewStateManager(false);
    }
}
