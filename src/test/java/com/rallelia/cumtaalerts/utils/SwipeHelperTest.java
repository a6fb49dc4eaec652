/*
 * Tests swipe-to-delete on MainActivity's recent alerts list by feeding hand-built touch events to
 * the RecyclerView. A left swipe on the first row must only reveal the Delete button. A tap on
 * that button must remove the row and store the alert's id as removed. The activity is set up once
 * the test server holds two alerts. The test then waits for the refresh to end and draws frames,
 * so the rows have positions to touch.
 */
package com.rallelia.cumtaalerts.utils;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.MainActivity;
import com.rallelia.cumtaalerts.fragment.RecentAlertsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class SwipeHelperTest extends AppHost {

    /**
     * Gives the event the time downTime + time, since all events of one gesture share a down time,
     * and dispatches it to view.
     */
    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + time, action, x, y, 0));
    }

    @Test
    public void swipeLeftRevealsDeleteWhichHidesTheRowAndRemembersItsId() throws Exception {
        startServer();
        for (int id = 1; id <= 2; id++)
            server.addAlert(new JSONObject("{id: " + id + ", datetime: '10:00:0" + id + " 01/05/2024', map: '', pikudid: [],"
                    + " alerts: [{datetime: '10:00:00 01/05/2024', cities: ['שדרות']}]}"));
        laterStart();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecentAlertsFragment recents = (RecentAlertsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The refresh indicator stops once the alerts have loaded.
        waitUntil(() -> !((SwipeRefreshLayout) recents.rootView.findViewById(R.id.swiperefresh_recent_alerts)).isRefreshing());
        RecyclerView list = recents.list;
        View decor = activity.getWindow().getDecorView();
        // Lays out and draws the window so the rows have bounds and view holders.
        drawFrames(decor);
        // Position 0 holds alert 2, the later one (10:00:02).
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        float y = (row.getTop() + row.getBottom()) / 2f;

        long down = SystemClock.uptimeMillis();
        touch(list, down, 0, MotionEvent.ACTION_DOWN, row.getRight() - 10, y);
        // Moves left in 20 px steps, starting 30 px inside the right edge; the time passed equals
        // the distance from the right edge.
        for (int x = row.getRight() - 30; x > 0; x -= 20)
            touch(list, down, row.getRight() - x, MotionEvent.ACTION_MOVE, x, y);
        // The drag ends at x = 1, near the left edge.
        touch(list, down, row.getRight(), MotionEvent.ACTION_UP, 1, y);
        drawFrames(decor);
        // Still two rows: a swipe alone deletes nothing.
        assertEquals(2, list.getAdapter().getItemCount());

        // a tap on the revealed Delete button, at the right end of the row
        down = SystemClock.uptimeMillis();
        touch(list, down, 0, MotionEvent.ACTION_DOWN, row.getRight() - 20, y);
        touch(list, down, 50, MotionEvent.ACTION_UP, row.getRight() - 20, y);
        drawFrames(decor);
        assertEquals(1, list.getAdapter().getItemCount());
        // The id is stored as a string.
        assertEquals(Collections.singleton("2"), prefs().getStringSet("cumta_removed_alerts", null));
    }
}
