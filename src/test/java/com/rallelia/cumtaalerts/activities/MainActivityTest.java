/*
 * Exercises MainActivity's start-up paths, navigation drawer, back handling and app links under
 * Robolectric, using AppHost's server and preferences. Services the activity starts do not run by
 * themselves. Each test fetches the started intent from the application shadow, passes it to
 * runService or runStartedServices, and waits with waitUntil for the screen to change. Tests that
 * call laterStart expect a returning start, and those that skip it see a first run or lists that
 * must be reloaded. The difference between those setups is what each start-up test checks.
 */
package com.rallelia.cumtaalerts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.background.BackgroundService;
import com.rallelia.cumtaalerts.fragment.LoadFragment;
import com.rallelia.cumtaalerts.fragment.PageFragment;
import com.rallelia.cumtaalerts.fragment.RecentAlertsFragment;
import com.rallelia.cumtaalerts.services.ListsUpdater;
import com.rallelia.cumtaalerts.structures.AlertObjects;
import com.rallelia.cumtaalerts.structures.CityObjects;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppHost {

    @Test
    public void firstStartLoadsListsThenShowsWelcomeAndSchedulesChecks() throws Exception {
        startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Until the lists are loaded, the container holds the loading fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadFragment);

        // A first start asks ListsUpdater to load and update the lists, and the test has to run
        // that intent itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ListsUpdater.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_LOAD_ASSET_AND_UPDATE", started.getAction());
        runService(started);
        // Running the service fills the static city list.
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
        // The first pending job targets BackgroundService, which shows that background checks were
        // scheduled.
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(BackgroundService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }

    /**
     * The fragment now in the main container, or null before any has been added.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void laterStartWithFreshListsShowsRecentListWithoutReload() throws Exception {
        startServer();
        laterStart();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No service was started at all, so nothing is reloaded, and the assertion below shows
        // that no re-choose dialog came up.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shown(activity) instanceof RecentAlertsFragment);
        assertEquals(activity.getString(R.string.history_title), activity.getTitle().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void laterStartWithStaleOrMissingListsReloadsFirstAndAsksOnceToRechooseAreas() throws Exception {
        startServer();
        // Marking the first run as done, without calling laterStart, gives a later start whose
        // lists still have to be reloaded.
        prefs().edit().putBoolean("cumta_new_firstRun", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ListsUpdater.ACTION_LOAD_ASSET_AND_UPDATE, started.getAction());
        // Nothing is shown while loading, but the dialog asking the user to choose alert areas
        // again is already up.
        assertNull(shown(activity));
        assertEquals(app.getString(R.string.rechoose_alert_areas), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        runService(started);
        waitUntil(() -> shown(activity) instanceof RecentAlertsFragment);
        // The recent list arrives as one back stack entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        waitUntil(() -> prefs().getLong("cumta_latest_file_update_new", 0) > 0);
        // fresh day stamp, but the lists are gone (a new process): they are loaded again, no dialog
        CityObjects.ClearCitiesList();
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With a fresh stamp the reload uses the WITH_PUSH action. After reset cleared the earlier
        // dialog, no new one appears.
        assertEquals(ListsUpdater.ACTION_LOAD_ASSET_AND_UPDATE_WITH_PUSH, shadowOf(app).getNextStartedService().getAction());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void listsLoadedWhileTheUserIsAwayShowTheWelcomeOnReturn() throws Exception {
        startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The services run between stop and restart, so loading finishes while the activity is not
        // visible. The test only requires the welcome page once the activity has resumed.
        controller.pause().stop();
        runStartedServices();
        controller.restart().resume();
        waitUntil(() -> shown(controller.get()) instanceof PageFragment);
    }

    /** Two main screens at once (loading, recent list, a page): closing one leaves the other's view. */
    @Test
    public void closingOneMainScreenLeavesTheOthersView() throws Exception {
        startServer();
        // In pass 0 both activities are on the loading fragment. Pass 1 calls laterStart so both
        // show the recent list, and pass 2 also opens the about page in each. idle runs the
        // pending fragment transactions.
        for (int screen = 0; screen < 3; screen++) {
            if (screen == 1)
                laterStart();
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
            ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
            if (screen == 2) {
                ((NavigationView) first.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
                ((NavigationView) second.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Destroying the first activity must leave the second activity's fragment view
            // attached to its window.
            first.pause().stop().destroy();
            assertTrue(shown(second.get()).getView().isAttachedToWindow());
        }
    }

    @Test
    public void firstStartWithServerStoppedStillLoadsBundledLists() throws Exception {
        // The server shuts down before the activity starts, so the download fails and only the
        // bundled lists can fill the city list.
        startServer().shutdown();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runService(shadowOf(app).getNextStartedService());
        waitUntil(() -> shown(activity) instanceof PageFragment);
        assertTrue(CityObjects.cities.size() > 0);
        // the failed download is stamped too, so it is tried again the next day
        waitUntil(() -> prefs().getLong("cumta_latest_file_update_new", 0) > 0);
        assertNotEquals("", prefs().getString("cumta_new_cities", ""));
    }

    @Test
    public void drawerOpensScreensAndBackFollowsTheBackStack() throws Exception {
        startServer();
        laterStart();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Each row pairs a drawer item with the title its screen sets, and tags holds the fragment
        // tag expected at the same index.
        int[][] screens = {{R.id.nav_latest_alerts, R.string.history_title}, {R.id.nav_system_messages, R.string.system_messages_title},
                {R.id.nav_manage, R.string.settings_title}, {R.id.nav_report_problem, R.string.report_title},
                {R.id.nav_about, R.string.about_title}, {R.id.nav_donate, R.string.donate_us_title}, {R.id.nav_why_ads, R.string.why_ads_title}};
        String[] tags = {"recents", "messages", "preferences", "report", "about", "donate_us", "why_ads"};
        // The loop starts at 1 because the recent list is already shown. Each item pushes its
        // screen, which leaves six screens above the recent list for the back presses below.
        for (int i = 1; i < screens.length; i++) {
            nav.getMenu().performIdentifierAction(screens[i][0], 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(screens[i][1]), activity.getTitle().toString());
            assertEquals(tags[i], shown(activity).getTag());
            assertTrue(shown(activity).getView().isAttachedToWindow());
        }
        // back closes an open drawer first, then pops with the title and checked item of the screen below
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        // Drawing frames lets the drawer finish closing before its state is read. The title is
        // unchanged, so this back press did not pop a screen.
        drawFrames(activity.getWindow().getDecorView());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(activity.getString(R.string.why_ads_title), activity.getTitle().toString());
        // Each back press pops one screen and restores the title and the checked drawer item of
        // the screen below, down to index 0, the recent list.
        for (int i = screens.length - 2; i >= 0; i--) {
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(screens[i][1]), activity.getTitle().toString());
            assertEquals(screens[i][0], nav.getCheckedItem().getItemId());
        }
        assertTrue(shown(activity) instanceof RecentAlertsFragment);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // Back on the bottom screen moves the task to the back instead of popping.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // rate, problem solving and the outside links start their screens
        nav.getMenu().performIdentifierAction(R.id.nav_problem_solving, 0);
        assertEquals(ProblemSolvingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Each link must start a VIEW intent with some URI; the URI itself is not compared.
        int[] links = {R.id.nav_rate, R.id.nav_chrome, R.id.nav_telegram, R.id.nav_facebook, R.id.nav_twitter, R.id.nav_android, R.id.footer_item_2};
        for (int link : links) {
            nav.getMenu().performIdentifierAction(link, 0);
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertNotEquals(null, view.getData());
        }
    }

    @Test
    public void appLinkOpensThatAlert() throws Exception {
        startServer().addAlert(new JSONObject("{id: 5, datetime: '10:00:00 01/05/2024', map: '', pikudid: ['95'],"
                + " alerts: [{datetime: '10:00:00 01/05/2024', cities: ['שדרות']}]}"));
        laterStart();
        // The link carries both ids; the started intent gets newid, 5, marked as a cumta id.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://alerts.example/alert?testid=9&newid=5"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(5, open.getIntExtra("alert_id", 0));
        assertEquals(ItemDetailActivity.ItemSource.CUMTA_ID, open.getSerializableExtra("item_source"));
        // The detail screen stays open only once alert 5 has been loaded, hence the wait.
        waitUntil(() -> AlertObjects.getAlertByCumtaId(5) != null);
        assertFalse(Robolectric.buildActivity(ItemDetailActivity.class, open).setup().get().isFinishing());
        // testid alone is read too
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://alerts.example/alert?testid=9"))).setup();
        assertEquals(9, shadowOf(app).getNextStartedActivity().getIntExtra("alert_id", 0));
    }

    @Test
    public void appLinkIsNotOpenedAgainOnRecreationNorWhenItsIdIsNoNumber() throws Exception {
        startServer();
        laterStart();
        // newid x5 is not a number, so nothing is started.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://alerts.example/alert?newid=x5"))).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://alerts.example/alert?newid=5"))).setup();
        assertEquals(5, shadowOf(app).getNextStartedActivity().getIntExtra("alert_id", 0));
        // After recreation and running any started services, the link is not acted on a second
        // time.
        controller.recreate();
        runStartedServices();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
