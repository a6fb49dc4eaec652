/*
 * Exercises the area picker dialog of the main areas screen through its views. openDialog clicks
 * the preference, idles until the dialog fragment is shown and keeps its dialog in a field that ok
 * then uses, so each ok must follow an openDialog. The picks are read back as the JSON array
 * stored under the preference key, where each entry has name_he and type, and through the
 * preference summary. Row 0 is the all choice, and its checked state carries over to the rows
 * below it.
 */
package com.rallelia.cumtaalerts.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.MainActivity;
import com.rallelia.cumtaalerts.fragment.preference_fragments.MainAreasFragment;

import org.json.JSONArray;
import org.junit.Test;

public class MultiSelectPreferenceTest extends AppHost {

    /**
     * Each test sets activity and screen before calling openDialog, and every openDialog call
     * replaces dialog.
     */
    private MainActivity activity;
    private MainAreasFragment screen;
    private AlertDialog dialog;

    private ListView openDialog() {
        screen.findPreference("notifications_new_selected_cities").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        return dialog.findViewById(R.id.searchListView);
    }

    private void ok() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the checkbox of a child row that is on screen, because getChildAt counts only the rows
     * currently laid out.
     */
    private static boolean checked(ListView list, int row) {
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.checkbox)).isChecked();
    }

    private String saved() {
        return prefs().getString("notifications_new_selected_cities", "");
    }

    @Test
    public void searchAndFullAreasPickCitiesAndAreasSavedAsJsonWithSummary() throws Exception {
        activity = startMain();
        screen = (MainAreasFragment) openSettings(activity, MainAreasFragment.class);
        CharSequence summary = screen.findPreference("notifications_new_selected_cities").getSummary();
        assertEquals(activity.getString(R.string.all_country), summary.toString());
        ListView list = openDialog();
        // Clearing the default all choice leaves only the picks made below.
        list.getChildAt(0).performClick(); // "all" off
        EditText search = dialog.findViewById(R.id.searchEditText);
        search.setText("שדרות");
        // The search filter applies asynchronously, so the test waits until the list shrinks to
        // the single match.
        waitUntil(() -> list.getCount() == 1);
        list.getChildAt(0).performClick();
        ((Switch) dialog.findViewById(R.id.full_areas_switch)).setChecked(true);
        search.setText("עוטף");
        // The test also waits until the row is no longer שדרות, because the old one-row list would
        // already pass the count check.
        waitUntil(() -> list.getCount() == 1 && !list.getItemAtPosition(0).toString().equals("שדרות"));
        list.getChildAt(0).performClick();
        ok();

        // The picks are saved in the order they were made: the city with type 1, then the area
        // with type 2.
        JSONArray chosen = new JSONArray(saved());
        assertEquals(2, chosen.length());
        assertEquals("שדרות", chosen.getJSONObject(0).getString("name_he"));
        assertEquals(1, chosen.getJSONObject(0).getInt("type"));
        assertEquals("עוטף עזה", chosen.getJSONObject(1).getString("name_he"));
        assertEquals(2, chosen.getJSONObject(1).getInt("type"));
        summary = screen.findPreference("notifications_new_selected_cities").getSummary();
        // The summary joins the city_name values of the saved entries with ", ". For the city,
        // city_name is its Hebrew name.
        assertEquals("שדרות, " + chosen.getJSONObject(1).getString("city_name"), summary.toString());
    }

    /** Unchecking "all" saves the "none" object; a saved choice is restored; checking "all" saves the "all" object. */
    @Test
    public void noneAndAllAreSavedAsTheirObjectsAndChoicesRestored() throws Exception {
        activity = startMain();
        screen = (MainAreasFragment) openSettings(activity, MainAreasFragment.class);
        ListView list = openDialog();
        // Nothing has been saved yet, so the dialog opens on the default all choice, with row 1
        // checked along with it.
        assertTrue(checked(list, 0) && checked(list, 1));
        list.getChildAt(0).performClick();
        ok();
        JSONArray none = new JSONArray(saved());
        assertEquals(1, none.length());
        assertEquals("none", none.getJSONObject(0).getString("name_he"));
        // None is saved as a one-element array whose entry has name_he "none" and type 0.
        assertEquals(0, none.getJSONObject(0).getInt("type"));

        list = openDialog();
        // Reopening restores none, so neither all nor the first row is checked.
        assertFalse(checked(list, 0) || checked(list, 1));
        list.getChildAt(1).performClick();
        // The label of row 1 is compared later with the saved city_name.
        String city = list.getItemAtPosition(1).toString();
        ok();
        assertEquals(city, new JSONArray(saved()).getJSONObject(0).getString("city_name"));

        list = openDialog();
        assertTrue(checked(list, 1));
        assertFalse(checked(list, 0));
        list.getChildAt(0).performClick();
        ok();
        // Choosing all again stores exactly the all_areas string resource.
        assertEquals(activity.getString(R.string.all_areas), saved());
    }
}
