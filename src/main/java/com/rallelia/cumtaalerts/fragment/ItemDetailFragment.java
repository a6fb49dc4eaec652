/*
 * Shows the detail screen for one alert or one news item. onCreate reads the item type and source
 * from the fragment arguments, loads the object into mItem from AlertObjects or NewsObjects, and
 * sets the collapsing toolbar title in the user's language. onCreateView then builds the body for
 * the same type from mItem. When the item can't be found, the host activity is finished, and
 * onCreateView returns null.
 */
package com.rallelia.cumtaalerts.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.ItemDetailActivity.ItemSource;
import com.rallelia.cumtaalerts.adapters.AlertDetailsListAdapter;
import com.rallelia.cumtaalerts.structures.AlertObjects;
import com.rallelia.cumtaalerts.structures.AlertObjects.Alert;
import com.rallelia.cumtaalerts.structures.AlertObjects.AlertTime;
import com.rallelia.cumtaalerts.structures.MainPageList.ItemType;
import com.rallelia.cumtaalerts.structures.NewsObjects;
import com.rallelia.cumtaalerts.structures.NewsObjects.NewsItem;
import com.rallelia.cumtaalerts.utils.NonScrollExpandableListView;

import java.util.List;

/**
 * A fragment representing a single Item detail screen.
 */
public class ItemDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "alert_id";
    /**
     * Holds a serialized ItemType that decides between the alert and news paths.
     */
    public static final String ARG_ITEM_TYPE = "item_type";
    /**
     * Holds a serialized ItemSource that tells which kind of id ARG_ITEM_ID carries.
     */
    public static final String ARG_ITEM_SOURCE = "item_source";

    /**
     * The item this fragment is presenting.
     */
    private Object mItem;

    /**
     * Set in onCreate and read again in onCreateView to choose which body to build.
     */
    private ItemType itemType;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects arguments to be set; without ARG_ITEM_ID, mItem stays null and onCreateView
        // finishes the activity.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // retrieve alert ID and identify the parent activity
            Bundle arguments = getArguments();
            itemType = (ItemType) arguments.getSerializable(ARG_ITEM_TYPE);
            ItemSource source = (ItemSource) arguments.getSerializable(ARG_ITEM_SOURCE);

            if (itemType == ItemType.ALERT) {
                initializeAlert(arguments, source);
            } else if (itemType == ItemType.NEWS) {
                initializeNews(arguments, source);
            }
        }
    }

    /**
     * Both sources look up news by an int id through the static getNewsById; getInstance is called
     * first and its result discarded.
     */
    private void initializeNews(Bundle arguments, ItemSource source) {
        Activity activity = this.getActivity();
        if (source == ItemSource.CUMTA_ID) {
            NewsObjects.getInstance();
            mItem = NewsObjects.getNewsById(arguments.getInt(ARG_ITEM_ID));
        } else if (source == ItemSource.PIKUD_ID) {
            NewsObjects.getInstance();
            mItem = NewsObjects.getNewsById(arguments.getInt(ARG_ITEM_ID));
        }

        // Returns before touching the toolbar, because the title needs the item's date.
        if (mItem == null) {
            activity.finish();
            return;
        }

        // The title is set only when the host layout contains toolbar_layout.
        CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
        if (appBarLayout != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Hebrew is the default; any value other than "he" or "ru" gets the English title.
            String language = prefs.getString("cumta_language", "he");

            if (language.equals("he"))
                appBarLayout.setTitle("הודעת מערכת (" + ((NewsItem) mItem).getDatetimePrintable() + ")");
            else if (language.equals("ru"))
                appBarLayout.setTitle("C\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435\u043c C\u0438\u0441\u0442\u0435\u043c\u044b (" + ((NewsItem) mItem).getDatetimePrintable() + ")");
            else
                appBarLayout.setTitle("System Message (" + ((NewsItem) mItem).getDatetimePrintable() + ")");
        }
    }

    /**
     * CUMTA_ID reads ARG_ITEM_ID as an int and PIKUD_ID reads it as a String, so the caller must
     * store the id with the type that matches the source.
     */
    private void initializeAlert(Bundle arguments, ItemSource source) {
        // load relevant alert object. source of alert object depends on which activity called the fragment.
        Activity activity = this.getActivity();
        if (source == ItemSource.CUMTA_ID) {
            AlertObjects.getInstance();
            mItem = AlertObjects.getAlertByCumtaId(arguments.getInt(ARG_ITEM_ID));
        } else if (source == ItemSource.PIKUD_ID) {
            AlertObjects.getInstance();
            mItem = AlertObjects.getAlertByPikudId(arguments.getString(ARG_ITEM_ID));
        }
        // change title
        if (mItem == null) {
            activity.finish();
            return;
        }

        CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
        if (appBarLayout != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String language = prefs.getString("cumta_language", "he");

            if (language.equals("he"))
                appBarLayout.setTitle("אזעקה (" + ((Alert) mItem).getDatetimePrintable() + ")");
            else if (language.equals("ru"))
                appBarLayout.setTitle("\u0421\u0438\u0440\u0435\u043d\u0430 (" + ((Alert) mItem).getDatetimePrintable() + ")");
            else
                appBarLayout.setTitle("Red Alert (" + ((Alert) mItem).getDatetimePrintable() + ")");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.item_detail, container, false);

        Activity activity = this.getActivity();
        // Repeats the lookup check from onCreate, since onCreateView is reached even after
        // onCreate has finished the activity.
        if (mItem == null) {
            activity.finish();
            return null;
        }

        // load the relevant data to be displayed in the layout
        if (itemType == ItemType.ALERT) {
            rootView = createAlertView(rootView);
        } else if (itemType == ItemType.NEWS) {
            rootView = createNewsView(rootView);
        }

        return rootView;
    }

    /**
     * Appends, for each AlertTime, a separator (except before the first), a bold red time header
     * and an expandable list of its cities. For example, three alert times give 2 separators, 3
     * headers and 3 lists, stacked in order inside item_detail.
     */
    private View createAlertView(View root) {
        List<AlertTime> alertTimes = ((Alert) mItem).getAlertTimes();
        LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.item_detail);

        boolean first = true;

        for (AlertTime alertTime : alertTimes) {

            // add separator if not first time
            if (!first) {
                View view = new View(getContext());
                view.setBackgroundColor(Color.parseColor("#B22222"));
                // The height is in pixels, since LayoutParams takes raw pixel sizes; alpha 128 of
                // 255 makes the line about half transparent.
                int height = 6;
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                view.getBackground().setAlpha(128);
                linearLayout.addView(view);
            } else
                first = false;

            // add text view for time
            TextView textView = new TextView(getContext());
            textView.setText(alertTime.getDatetimePrintable());
            textView.setTypeface(null, Typeface.BOLD);
            textView.setPadding(0, 20, 0, 0);
            textView.setTextColor(Color.parseColor("#B22222"));
            linearLayout.addView(textView);

            // add expandable list for alert-cities combo
            NonScrollExpandableListView expListView = new NonScrollExpandableListView(getContext());
            expListView.setIndicatorBounds(-20, 45);
            // Each list gets its own adapter bound to one AlertTime, so the lists do not share
            // data.
            expListView.setAdapter(new AlertDetailsListAdapter(getContext(), alertTime));
            linearLayout.addView(expListView);
        }
        return root;
    }

    /**
     * Builds a bold green title at 16 sp followed by the content, both added under item_detail.
     */
    private View createNewsView(View root) {
        // Text view for the title
        // Text view for the content
        LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.item_detail);
        TextView textView = new TextView(getContext());
        textView.setText(((NewsItem) mItem).getTitle());
        textView.setTypeface(null, Typeface.BOLD);
        textView.setPadding(0, 20, 0, 0);
        textView.setTextSize(16f);
        textView.setTextColor(getResources().getColor(R.color.Green));
        linearLayout.addView(textView);

        TextView content = new TextView(getContext());
        // The content is parsed as HTML, so its tags become styled text rather than literal
        // markup.
        content.setText(Html.fromHtml(((NewsItem) mItem).getContent()));
        content.setPadding(0, 30, 0, 0);
        linearLayout.addView(content);

        return root;
    }
}
