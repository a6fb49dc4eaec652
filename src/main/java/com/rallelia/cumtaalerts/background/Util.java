/*
 * Schedules the next BackgroundService run and, on each call, lets the shared LocationService
 * decide whether to refresh the location.
 */
package com.rallelia.cumtaalerts.background;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Util {
    private static LocationService locationService;

    public static void scheduleJob(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int pref_interval = prefs.getInt("notifications_server_oref_refresh_rate", 3);

        ComponentName name = new ComponentName(context, BackgroundService.class);
        // Job id 0 is reused, so scheduling again replaces any pending BackgroundService job.
        JobInfo.Builder jobInfo = new JobInfo.Builder(0, name);
        // The refresh-rate preference is in seconds: the default 3 becomes 3000 ms for both the
        // minimum latency and the deadline, so the job runs about 3 s later.
        jobInfo.setMinimumLatency(pref_interval * 1000);
        jobInfo.setOverrideDeadline(pref_interval * 1000);
        JobScheduler jobSchedule = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobSchedule.schedule(jobInfo.build());

        if (LocationHandler.locationService == null) {
            LocationHandler.locationService = new LocationService(context);
        }
        LocationHandler.locationService.run();
    }
}
