/*
 * Checks the report-a-problem page reached from the drawer. Each test fills the form and clicks
 * send, then reads the snackbar text and the reports the server received. The tests cover a valid
 * send with its fields, and the 10 s button lock. They also cover the rule that a message is
 * needed along with an email or a phone. The other cases are a reply arriving after leaving the
 * page, the margin layout without a button, and a server that is down.
 */
package com.rallelia.cumtaalerts.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

public class PageFragmentTest extends AppHost {

    /**
     * Set by openReport or startMain and read by waitForSnackbar.
     */
    private MainActivity activity;

    /** Drawer -> report page; fills the form's fields. */
    private Button openReport(String message, String email, String phone) throws Exception {
        activity = startMain();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_report_problem, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View page = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The title check confirms that the report page, and not some other page, is in the
        // container.
        assertEquals(activity.getString(R.string.report_title), activity.getTitle().toString());
        ((EditText) page.findViewById(R.id.nameEdit)).setText("Dana");
        ((EditText) page.findViewById(R.id.messageEdit)).setText(message);
        ((EditText) page.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) page.findViewById(R.id.phoneEdit)).setText(phone);
        // continue_button is the page's send button.
        return page.findViewById(R.id.continue_button);
    }

    private void waitForSnackbar(int text) {
        waitUntil(() -> {
            // The decor view is searched on every poll, because the snackbar is added
            // asynchronously and may not exist yet.
            TextView bar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            return bar != null && bar.getText().toString().equals(activity.getString(text));
        });
    }

    @Test
    public void validReportReachesServerWithItsFieldsAndButtonLocksFor10s() throws Exception {
        // An email with an empty phone counts as a valid contact.
        Button send = openReport("No alerts tonight", "dana@example.com", "");
        send.performClick();
        waitForSnackbar(R.string.report_sent);
        assertEquals(1, server.reports.size());
        JSONObject report = server.reports.get(0);
        assertEquals("Dana", report.getString("name"));
        assertEquals("No alerts tonight", report.getString("message"));
        assertEquals("dana@example.com", report.getString("email"));
        // With no cities selected, main_areas is the all-areas string.
        assertEquals("true", report.getString("is_main"));
        assertEquals(activity.getString(R.string.all_areas), report.getString("main_areas"));
        // full_data includes the first-run pref but leaves out the cities key.
        assertTrue(report.getString("full_data").contains("{\"cumta_new_firstRun\":\"false\"}"));
        assertFalse(report.getString("full_data").contains("cumta_new_cities"));
        // After a send the button stays unclickable until 10 s of looper time have passed.
        assertFalse(send.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(send.isClickable());
        // When the lock ends, the button's label returns to its send text.
        assertEquals(activity.getString(R.string.send_hebrew), send.getText().toString());
    }

    /** A message and an email or a phone are needed; else a snackbar and nothing is sent. */
    @Test
    public void reportWithoutMessageOrContactIsNotSent() throws Exception {
        Button send = openReport("", "dana@example.com", "050");
        send.performClick();
        waitForSnackbar(R.string.make_sure_entered);
        View page = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ((EditText) page.findViewById(R.id.messageEdit)).setText("No alerts");
        ((EditText) page.findViewById(R.id.emailEdit)).setText("");
        ((EditText) page.findViewById(R.id.phoneEdit)).setText("");
        // Advancing 10 s lets any button lock lapse before the next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        send.performClick();
        waitForSnackbar(R.string.make_sure_entered);
        // Neither failed attempt reached the server.
        assertEquals(0, server.reports.size());
        // a phone alone is enough
        ((EditText) page.findViewById(R.id.phoneEdit)).setText("050");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        send.performClick();
        waitUntil(() -> server.reports.size() == 1);
        assertEquals("050", server.reports.get(0).getString("phone"));
        assertEquals("No alerts", server.reports.get(0).getString("message"));
    }

    @Test
    public void replyArrivingAfterTheReportPageIsLeftIsStillShown() throws Exception {
        Button send = openReport("No alerts", "", "050");
        // The back press and idle run while the server's monitor is held, so the reply can only
        // arrive after the fragment is gone; the snackbar must still show it.
        synchronized (server) { // the server answers once the page is gone
            send.performClick();
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitForSnackbar(R.string.report_sent);
    }

    @Test
    public void reportPageWithoutButtonDropsTheScrollMargins() throws Exception {
        activity = startMain();
        // The page is built by hand with IsNextButton false, a case the drawer path does not give.
        PageFragment page = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("type", PageFragment.REPORT_PAGE);
        args.putBoolean("IsNextButton", false);
        page.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commitNow();
        // Without the button, the scroll view's bottom margin is 0.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) page.getView().findViewById(R.id.scrollView).getLayoutParams()).bottomMargin);
    }

    @Test
    public void reportWithServerDownShowsNotSent() throws Exception {
        Button send = openReport("No alerts", "", "050");
        // The server is shut down before the click, so the request fails and the not-sent snackbar
        // shows.
        server.shutdown();
        send.performClick();
        waitForSnackbar(R.string.report_not_sent);
    }
}
