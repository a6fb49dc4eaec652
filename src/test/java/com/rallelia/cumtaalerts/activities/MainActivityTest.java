package com.rallelia.cumtaalerts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.background.BackgroundService;
import com.rallelia.cumtaalerts.fragment.LoadFragment;
import com.rallelia.cumtaalerts.fragment.PageFragment;
import com.rallelia.cumtaalerts.services.ListsUpdater;
import com.rallelia.cumtaalerts.structures.CityObjects;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppHost {

    @Test
    public void firstStartLoadsListsThenShowsWelcomeAndSchedulesChecks() throws Exception {
        startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadFragment);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ListsUpdater.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_LOAD_ASSET_AND_UPDATE", started.getAction());
        runService(started);
        assertTrue(CityObjects.cities.size() > 0);
        // the "ToActivity" broadcast brings the welcome page
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PageFragment);
        View page = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(activity.getString(R.string.welcome_title), activity.getTitle().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.continue_button).getVisibility());
        assertTrue(((TextView) page.findViewById(R.id.info_text)).getText().length() > 0);
        // the download of lists.json is stored with its day stamp
        waitUntil(() -> prefs().getLong("cumta_latest_file_update_new", 0) > 0);
        assertNotEquals("", prefs().getString("cumta_new_cities", ""));
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(BackgroundService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }
}
