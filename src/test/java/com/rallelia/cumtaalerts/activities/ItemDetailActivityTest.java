/*
 * Drives ItemDetailActivity under Robolectric against alert and news items served by AppHost's
 * server. The tests check what the detail screen lays out, what it shares, when it opens
 * MapsActivity and when it closes itself. Each test adds items to the server and calls
 * loadListsAndRecents before building the activity, because the activity looks its item up among
 * what was loaded. open builds the launching intent, and the assertions then read views, started
 * intents and isFinishing. The swipe test changes the stored language between launches, so its
 * steps must stay in that order.
 */
package com.rallelia.cumtaalerts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.structures.MainPageList.ItemType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ItemDetailActivityTest extends AppHost {

    /**
     * Trailer that both share assertions append after the item's own text, so every shared text
     * checked here must end with it.
     */
    private static final String FOOTER = "\n\n נשלח באמצעות כומתה - צבע אדום: https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts";

    /**
     * Serves one alert with cumta id 5 and pikud ids 95 and 951, made of two timed groups: first
     * three cities, then one. loadListsAndRecents has to run after addAlert so that the loaded
     * recents include it. The area names the tests expect come from the loaded city lists, because
     * the JSON holds only city names.
     */
    private void loadAlert() throws Exception {
        startServer();
        server.addAlert(new JSONObject("{id: 5, datetime: '12:00:00 01/05/2024', map: 'https://maps.example/5.png', pikudid: ['95', '951'], alerts: ["
                + "{datetime: '12:00:05 01/05/2024', cities: ['ניר עם', 'שדרות', 'אשדוד - א,ב,ד,ה']},"
                + "{datetime: '12:01:00 01/05/2024', cities: ['גבעתיים']}]}"));
        loadListsAndRecents();
    }

    /**
     * Builds the intent and runs the activity through setup. A String id is sent as a pikud id;
     * any other id is cast to Integer and sent as a cumta id, so it must be an Integer or the cast
     * throws. A null action or null type is passed on as it is, and the closing cases of the
     * second test rely on that.
     */
    private ItemDetailActivity open(String action, Object id, ItemType type) {
        Intent intent = new Intent(app, ItemDetailActivity.class).setAction(action).putExtra("item_type", type);
        if (id instanceof String)
            intent.putExtra("alert_id", (String) id).putExtra("item_source", ItemDetailActivity.ItemSource.PIKUD_ID);
        else
            intent.putExtra("alert_id", (Integer) id).putExtra("item_source", ItemDetailActivity.ItemSource.CUMTA_ID);
        return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
    }

    /**
     * Reads the text of a view inside a list row; the cast fails if the id names something other
     * than a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started activity from the application shadow, so each call uses up one start.
     * It checks that the target is MapsActivity and that the map gets cumta id 5, even when the
     * detail screen was opened by pikud id.
     */
    private void assertMapOpened(int alertId) {
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(alertId, map.getIntExtra("alert_id", -1));
    }

    @Test
    public void alertShowsAreasPerTimeAndShares() throws Exception {
        loadAlert();
        ItemDetailActivity activity = open(null, 5, ItemType.ALERT);
        assertEquals("אזעקה (12:00:00 01/05/2024)", ((CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout)).getTitle().toString());

        LinearLayout detail = activity.findViewById(R.id.item_detail);
        assertEquals(5, detail.getChildCount()); // time, areas, separator, time, areas
        assertEquals("12:00:05 01/05/2024", ((TextView) detail.getChildAt(0)).getText().toString());
        assertEquals("12:01:00 01/05/2024", ((TextView) detail.getChildAt(3)).getText().toString());
        // Rows exist only for expanded groups. The first list has two area groups and the second
        // has one.
        ExpandableListView first = (ExpandableListView) detail.getChildAt(1);
        first.expandGroup(0);
        first.expandGroup(1);
        ExpandableListView second = (ExpandableListView) detail.getChildAt(4);
        second.expandGroup(0);
        // Expected counts: the first list has 2 group rows plus 1 child each = 4 rows, and the
        // second has 1 group plus 1 child = 2. The wait gives the lists time to lay those rows out
        // before they are read.
        waitUntil(() -> first.getChildCount() == 4 && second.getChildCount() == 2);
        assertEquals("עוטף עזה", text(first.getChildAt(0), R.id.areas_list));
        assertEquals("ניר עם, שדרות", text(first.getChildAt(0), R.id.local_towns));
        assertEquals("יישובים מרכזיים: שדרות\nמועצות אזוריות: שער הנגב", text(first.getChildAt(1), R.id.areas_list));
        assertEquals("לכיש", text(first.getChildAt(2), R.id.areas_list));
        assertEquals("יישובים מרכזיים: אשדוד", text(first.getChildAt(3), R.id.areas_list));
        assertEquals("דן", text(second.getChildAt(0), R.id.areas_list));
        // A group with no extra details shows a fixed message in place of the detail lines.
        assertEquals("אין פרטים נוספים!", text(second.getChildAt(1), R.id.areas_list));

        // The shared text lists each time with its cities as given, keeping the suffix after the
        // dash. It then gathers the main towns and the regional councils of both groups into two
        // closing lines.
        activity.findViewById(R.id.fab_share).performClick();
        Intent send = nextShared();
        assertEquals("*אזעקה (12:00:00 01/05/2024)*", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("*אזעקה (12:00:00 01/05/2024)*:"
                + "\n\n*12:00:05 01/05/2024*:\n \u2022 עוטף עזה: ניר עם, שדרות\n \u2022 לכיש: אשדוד - א,ב,ד,ה"
                + "\n\n*12:01:00 01/05/2024*:\n \u2022 דן: גבעתיים"
                + "\n\n || יישובים מרכזיים: שדרות, אשדוד || \n\n || מועצות אזוריות: שער הנגב || " + FOOTER,
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The map button passes the cumta id, 5.
        activity.findViewById(R.id.fab_map).performClick();
        assertMapOpened(5);
    }

    @Test
    public void byPikudIdOpenMapActionOpensTheMapAtOnceAndUnknownIdsClose() throws Exception {
        loadAlert();
        // Pikud id 951, the alert's second id, combined with the open-map action starts the map at
        // once. The screen still builds the full five-child detail view and stays open.
        ItemDetailActivity activity = open(ItemDetailActivity.ACTION_OPEN_MAP, "951", ItemType.ALERT);
        assertMapOpened(5);
        assertFalse(activity.isFinishing());
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.item_detail)).getChildCount());

        // Each unknown case finishes the screen: a pikud id that matches nothing, a cumta id with
        // no alert, a news id with no message, and a missing item type.
        assertTrue(open(null, "p6", ItemType.ALERT).isFinishing());
        assertTrue(open(null, 6, ItemType.ALERT).isFinishing());
        assertTrue(open(null, 6, ItemType.NEWS).isFinishing());
        assertTrue(open(null, 5, null).isFinishing());
    }

    /**
     * Sends down, move and up events 10 ms apart at a fixed height of 200. Only the horizontal
     * path varies, from fromX through the midpoint to toX.
     */
    private static void fling(ItemDetailActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void swipesMeanBackOrMapByLanguage() throws Exception {
        loadAlert();
        // Hebrew is right to left: a swipe to the left goes back, to the right opens the map
        ItemDetailActivity he = open(null, 5, ItemType.ALERT);
        // With the default language the window is laid out right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, he.getWindow().getDecorView().getLayoutDirection());
        // Moving from x 300 to x 50 is a swipe to the left.
        fling(he, 300, 50);
        assertTrue(he.isFinishing());
        fling(open(null, 5, ItemType.ALERT), 50, 300);
        assertMapOpened(5);

        // commit writes synchronously, so the next launch reads English, gets a left-to-right
        // layout and reverses the meaning of both swipes.
        prefs().edit().putString("cumta_language", "en").commit();
        ItemDetailActivity en = open(null, 5, ItemType.ALERT);
        assertEquals(View.LAYOUT_DIRECTION_LTR, en.getWindow().getDecorView().getLayoutDirection());
        fling(en, 300, 50);
        assertMapOpened(5);
        // The map was opened without closing the detail screen.
        assertFalse(en.isFinishing());
        en = open(null, 5, ItemType.ALERT);
        fling(en, 50, 300);
        assertTrue(en.isFinishing());
    }

    @Test
    public void recreatedAlertAndMessageShowTheirDetailsOnce() throws Exception {
        loadAlert();
        // Adds a news item and reloads, so that both item types can be found.
        server.addNews(new JSONObject("{id: 9, datetime: '09:00:00 02/05/2024', he: true, en: true, ru: true, pinned: false, title_he: 'עדכון', content_he: 'x'}"));
        loadListsAndRecents();
        // One pass for each ItemType value, with id 5 for alerts and 9 for any other type.
        for (ItemType type : ItemType.values()) {
            Intent intent = new Intent(app, ItemDetailActivity.class).putExtra("item_type", type)
                    .putExtra("alert_id", type == ItemType.ALERT ? 5 : 9).putExtra("item_source", ItemDetailActivity.ItemSource.CUMTA_ID);
            // recreate destroys the activity and rebuilds it from its saved state. Exactly one
            // fragment afterwards means the restored detail fragment was not joined by a second
            // copy.
            ItemDetailActivity activity = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().recreate().get();
            assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        }
    }

    @Test
    public void messageShowsTitleAndHtmlContentAndShares() throws Exception {
        startServer();
        server.addNews(new JSONObject("{id: 9, datetime: '09:00:00 02/05/2024', he: true, en: true, ru: true, pinned: false,"
                + " title_he: 'עדכון', title_en: 'Update', title_ru: 'Обновление',"
                + " content_he: 'שורה<br>שנייה <b>מודגשת</b>', content_en: 'x', content_ru: 'x'}"));
        loadListsAndRecents();
        ItemDetailActivity activity = open(null, 9, ItemType.NEWS);
        assertEquals("הודעת מערכת (09:00:00 02/05/2024)", ((CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout)).getTitle().toString());
        // Messages have no map, so the map button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.fab_map).getVisibility());
        LinearLayout detail = activity.findViewById(R.id.item_detail);
        assertEquals("עדכון", ((TextView) detail.getChildAt(0)).getText().toString());
        // The view renders the HTML, so the break becomes a newline and the bold tags drop out of
        // the text. The shared text below turns only the break into a newline and keeps the bold
        // tags.
        assertEquals("שורה\nשנייה מודגשת", ((TextView) detail.getChildAt(1)).getText().toString());

        activity.findViewById(R.id.fab_share).performClick();
        assertEquals("*הודעת מערכת (09:00:00 02/05/2024)*:\n\nשורה\nשנייה <b>מודגשת</b>" + FOOTER,
                nextShared().getStringExtra(Intent.EXTRA_TEXT));
    }
}
