/*
 * Covers the two ways into ProblemSolvingActivity, from MainActivity's drawer and through the
 * direct no-alerts action, and the flow inside it. The first test walks the preference screens.
 * The start screen shows the app version, and its second preference opens the no-alerts screen.
 * That screen's status title follows the battery optimization exemption, which is read again on
 * resume. The up arrow first goes back a screen and then finishes the activity.
 */
package com.rallelia.cumtaalerts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.fragment.ProblemSolvingFragment;
import com.rallelia.cumtaalerts.fragment.problem_solving_fragments.NoAlertsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ProblemSolvingActivityTest extends AppHost {

    @Test
    public void drawerOpensItWithVersionThenNoAlertsScreenShowsBatteryStatusAndOpensSetting() throws Exception {
        // startMain only provides a MainActivity whose drawer launches this screen.
        MainActivity main = startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_problem_solving, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProblemSolvingActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ProblemSolvingActivity> controller = Robolectric.buildActivity(ProblemSolvingActivity.class, intent).setup();
        ProblemSolvingActivity activity = controller.get();
        assertEquals(activity.getString(R.string.problem_solving_title), activity.getTitle().toString());
        // The start screen is a preference fragment, and the title of its version preference
        // contains the app's version string.
        PreferenceFragmentCompat first = (ProblemSolvingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(first.findPreference("version").getTitle().toString().contains("0.98.8v"));

        // The preference at index 1 leads to the no-alerts screen; idle runs the fragment
        // transaction.
        first.getPreferenceScreen().getPreference(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NoAlertsFragment noAlerts = (NoAlertsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(activity.getString(R.string.problem_solving_status_need_action), noAlerts.findPreference("problem_status").getTitle());
        noAlerts.findPreference("open_ignore_battery_optimization").performClick();
        // The battery setting is opened with startActivityForResult.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // the user exempts the app and comes back
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Pausing and resuming is enough to read the status again; no result is delivered.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.problem_solving_status_solved), noAlerts.findPreference("problem_status").getTitle());

        // the up arrow goes back, then leaves
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProblemSolvingFragment);
        // With no screen left to pop, the up arrow finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAlertsActionOpensThatScreenDirectly() {
        ProblemSolvingActivity activity = Robolectric.buildActivity(ProblemSolvingActivity.class,
                new Intent(app, ProblemSolvingActivity.class).setAction(ProblemSolvingActivity.ACTION_OPEN_NO_ALERTS)).setup().get();
        // The action skips the start screen and puts the no-alerts fragment in the container from
        // the start.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NoAlertsFragment);
    }
}
