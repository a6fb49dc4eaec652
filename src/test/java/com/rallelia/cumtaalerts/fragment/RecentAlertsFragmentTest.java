/*
 * Checks the recent list screen against the server. The tests cover the empty state, alerts and
 * pinned messages after a pull, and two list screens each filling their own views. They also cover
 * the system-messages list and the battery banner that leads to the no-alerts troubleshooting
 * page. showRecentList builds the activity and waits for the first load. text lays out the rows
 * and reads one field. pull calls the refresh listener directly.
 */
package com.rallelia.cumtaalerts.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.MainActivity;
import com.rallelia.cumtaalerts.activities.ProblemSolvingActivity;
import com.rallelia.cumtaalerts.fragment.problem_solving_fragments.NoAlertsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecentAlertsFragmentTest extends AppHost {

    /**
     * Formatted once at class load in the feed's pattern, so alerts built with it carry the
     * current time.
     */
    private static final String NOW = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(new Date());

    private static JSONObject news(int id, boolean pinned, String title) throws Exception {
        // The datetime is fixed and only the Hebrew content is set; the pinned flag and the title
        // vary.
        return new JSONObject("{id: " + id + ", datetime: '09:00:00 01/05/2024', he: true, en: true, ru: true, pinned: " + pinned
                + ", title_he: '" + title + "', content_he: 'x'}");
    }

    /** The list screen shown now. */
    private RecentAlertsFragment shown;

    private ActivityController<MainActivity> showRecentList() {
        laterStart();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shown = (RecentAlertsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // The first load is done when the refresh spinner stops.
        waitUntil(() -> !((SwipeRefreshLayout) shown.rootView.findViewById(R.id.swiperefresh_recent_alerts)).isRefreshing());
        return controller;
    }

    private String text(int pos, int id) {
        // Rows must be drawn before their view holders and texts exist.
        drawFrames(shown.list.getRootView());
        return ((TextView) shown.list.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    /** A pull: the layout calls its listener when its spinner animation ends, which needs real frames. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The private mListener field is read by reflection; a change of that field in
        // SwipeRefreshLayout would break this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void recentListShowsServerAlertsAndMessagesAndRefreshesOnPull() throws Exception {
        startServer();
        showRecentList();
        View root = shown.rootView;
        TextView empty = root.findViewById(R.id.empty_history);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(root.getContext().getString(R.string.empty_history), empty.getText().toString());

        server.addAlert(new JSONObject("{id: 7, datetime: '" + NOW + "', map: '', pikudid: ['97'], alerts: [{datetime: '" + NOW
                + "', cities: ['ניר עם', 'שדרות']}]}"));
        server.addNews(news(8, true, "עדכון"));
        server.addNews(news(9, false, "שגרה"));
        pull(root.findViewById(R.id.swiperefresh_recent_alerts));
        // Three items are on the server, but the recent list holds only two: the alert and the
        // pinned message.
        waitUntil(() -> shown.list.getAdapter().getItemCount() == 2);
        // the regional council and the major city, the cities, the time; then the pinned message
        assertEquals("שער הנגב, שדרות", text(0, R.id.areas_list));
        assertEquals("ניר עם, שדרות", text(0, R.id.local_towns));
        // The row shows the alert's own datetime unchanged.
        assertEquals(NOW, text(0, R.id.datetime));
        assertEquals("עדכון", text(1, R.id.areas_list));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void twoListsAtOnceEachFillTheirOwnViews() throws Exception {
        startServer();
        showRecentList();
        // The first screen is kept, because the second call replaces shown.
        RecentAlertsFragment first = shown;
        showRecentList();
        server.addAlert(new JSONObject("{id: 7, datetime: '" + NOW + "', map: '', pikudid: ['97'], alerts: [{datetime: '" + NOW + "', cities: ['שדרות']}]}"));
        // Only the first screen is pulled, and only its own views are read, so a refresh that
        // filled the newer screen's views would fail here.
        pull(first.getView().findViewById(R.id.swiperefresh_recent_alerts));
        waitUntil(() -> ((RecyclerView) first.getView().findViewById(R.id.item_list)).getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, first.getView().findViewById(R.id.empty_history).getVisibility());
    }

    @Test
    public void systemMessagesListShowsTheMessages() throws Exception {
        // startServer returns the server, so the first message is added in the same statement.
        startServer().addNews(news(8, true, "עדכון"));
        server.addNews(news(9, false, "שגרה"));
        MainActivity activity = showRecentList().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_system_messages, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shown = (RecentAlertsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The adapter may still be null until the messages load.
        waitUntil(() -> shown.list.getAdapter() != null && shown.list.getAdapter().getItemCount() == 2);
        // Unlike the recent list, this list also holds the unpinned message, after the pinned one.
        assertEquals("עדכון", text(0, R.id.areas_list));
        assertEquals("שגרה", text(1, R.id.areas_list));
    }

    @Test
    public void batteryBannerOpensNoAlertsProblemSolving() throws Exception {
        startServer();
        ActivityController<MainActivity> controller = showRecentList();
        View banner = shown.rootView.findViewById(R.id.background_not_allowed);
        // The banner shows while the app is not exempt from battery optimization.
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ProblemSolvingActivity.ACTION_OPEN_NO_ALERTS, open.getAction());
        ProblemSolvingActivity problems = Robolectric.buildActivity(ProblemSolvingActivity.class, open).setup().get();
        assertTrue(problems.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NoAlertsFragment);
        // once exempt from battery optimization, the banner is gone on return
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Pausing and resuming makes the screen check the exemption again and hide the banner.
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
