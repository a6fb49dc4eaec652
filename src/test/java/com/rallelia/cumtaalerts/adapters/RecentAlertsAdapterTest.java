/*
 * Checks the per-row popup menus of the recent list on the main screen. The test puts one alert
 * and one system message on the server and sets a few prefs before the activity is built. It then
 * opens each row's menu and clicks its items in turn, checking the detail-screen intents and the
 * shared texts. pick does the clicking and nextDetail checks the resulting intent. The test relies
 * on the message sorting above the alert, so row 0 is the message and row 1 is the alert.
 */
package com.rallelia.cumtaalerts.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.ItemDetailActivity;
import com.rallelia.cumtaalerts.activities.MainActivity;
import com.rallelia.cumtaalerts.fragment.RecentAlertsFragment;
import com.rallelia.cumtaalerts.structures.MainPageList.ItemType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RecentAlertsAdapterTest extends AppHost {

    /** Opens the row's menu from its extra_info_button and clicks the item at the position. */
    private void pick(RecyclerView list, int row, int item) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // must first wait until the rows exist. The menu is the app's latest popup, whose content
        // is a ListView; item is passed as both position and id.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.extra_info_button).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, item, item);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call matches exactly one click
     * and a stray extra start would fail the next check.
     */
    private Intent nextDetail(int id, ItemType type, String action) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of matching some real id.
        assertEquals(id, intent.getIntExtra("alert_id", -1));
        assertEquals(type, intent.getSerializableExtra("item_type"));
        assertEquals(ItemDetailActivity.ItemSource.CUMTA_ID, intent.getSerializableExtra("item_source"));
        // A plain open carries no action (null); only the map item adds ACTION_OPEN_MAP.
        assertEquals(action, intent.getAction());
        return intent;
    }

    @Test
    public void rowMenusOpenAndShareTheAlertAndTheMessage() throws Exception {
        startServer();
        server.addAlert(new JSONObject("{id: 5, datetime: '12:00:00 01/05/2024', map: 'https://maps.example/5.png', pikudid: ['95'],"
                + " alerts: [{datetime: '12:00:05 01/05/2024', cities: ['שדרות']}]}"));
        server.addNews(new JSONObject("{id: 9, datetime: '13:00:00 01/05/2024', he: true, en: true, ru: true, pinned: true,"
                + " title_he: 'עדכון', title_en: 'x', title_ru: 'x', content_he: 'תוכן', content_en: 'x', content_ru: 'x'}"));
        loadListsAndRecents();
        // These prefs are committed before the activity is built, so its startup reads them.
        prefs().edit().putBoolean("cumta_new_firstRun", false).putBoolean("cumta_knows_new", true)
                .putLong("cumta_latest_file_update_new", System.currentTimeMillis()).commit();
        RecyclerView list = ((RecentAlertsFragment) Robolectric.buildActivity(MainActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.container)).list;
        // One row per item added to the server: the message and the alert.
        waitUntil(() -> list.getChildCount() == 2);
        // Nothing has been started yet, so every later nextDetail sees only intents caused by the
        // clicks.
        assertNull(shadowOf(app).getNextStartedActivity());

        // the message (newer) heads the list, the alert follows
        pick(list, 1, 0);
        nextDetail(5, ItemType.ALERT, null);
        // Item 1 shares a text whose bold header holds the alert's own datetime, not the datetime
        // of its inner entry.
        pick(list, 1, 1);
        String text = nextShared().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("*אזעקה (12:00:00 01/05/2024)*:"));
        // Item 2 shares the map link alone.
        pick(list, 1, 2);
        assertEquals("https://maps.example/5.png", nextShared().getStringExtra(Intent.EXTRA_TEXT));
        pick(list, 1, 3);
        nextDetail(5, ItemType.ALERT, ItemDetailActivity.ACTION_OPEN_MAP);

        pick(list, 0, 0);
        nextDetail(9, ItemType.NEWS, null);
        pick(list, 0, 1);
        text = nextShared().getStringExtra(Intent.EXTRA_TEXT);
        // For a message, the shared text is the header, a blank line, then the Hebrew content.
        assertTrue(text, text.startsWith("*הודעת מערכת (13:00:00 01/05/2024)*:\n\nתוכן"));
    }
}
