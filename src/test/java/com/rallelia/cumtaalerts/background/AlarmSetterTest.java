/*
 * Checks that a boot broadcast starts ListsUpdater with its no-push load action and also schedules
 * BackgroundService as a pending JobScheduler job.
 */
package com.rallelia.cumtaalerts.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.services.ListsUpdater;

import org.junit.Test;

public class AlarmSetterTest extends AppHost {

    @Test
    public void bootLoadsListsWithoutBroadcastAndSchedulesChecks() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the broadcast reach its receiver before the started services
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ListsUpdater.class.getName(), started.getComponent().getClassName());
        assertEquals(ListsUpdater.ACTION_LOAD_ASSET_AND_UPDATE_NO_PUSH, started.getAction());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Only the first pending job is checked, so any further jobs are ignored.
        assertEquals(BackgroundService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }
}
