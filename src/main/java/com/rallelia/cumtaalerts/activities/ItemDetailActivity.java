/*
 * Shows one alert or news item full screen. Intent extras "item_type", "item_source" and
 * "alert_id" pick the item from the AlertObjects or NewsObjects singletons, and the same keys are
 * passed on to an ItemDetailFragment. onCreate sends control to initializeAlert or initializeNews,
 * and each stores the item in current, which the share and map buttons, the swipe listener and
 * checkBundle later cast back to its concrete type. The "cumta_language" preference (default "he")
 * sets the locale in attachBaseContext before onCreate, then the layout direction, the transition
 * animations and which way a swipe goes back.
 */
package com.rallelia.cumtaalerts.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.fragment.ItemDetailFragment;
import com.rallelia.cumtaalerts.structures.AlertObjects;
import com.rallelia.cumtaalerts.structures.MainPageList;
import com.rallelia.cumtaalerts.structures.NewsObjects;

import java.util.Locale;

public class ItemDetailActivity extends AppCompatActivity {

    private GestureDetector gestureDetector;
    /**
     * Cleared as soon as a fling acts, so more flings are ignored until onResume sets it again,
     * for example after returning from the opened map.
     */
    private boolean gestureAllowed = true;
    /**
     * Holds an AlertObjects.Alert when itemType is ALERT and a NewsObjects.NewsItem when it is
     * NEWS; the listeners cast it without checking, so it must always match itemType.
     */
    private Object current;

    private MainPageList.ItemType itemType;

    /**
     * When the launching intent carries this action, checkBundle opens the alert's map straight
     * away on first creation.
     */
    public static final String ACTION_OPEN_MAP = "com.rallelia.cumtaalerts.action.OPEN_MAP";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        gestureDetector = new GestureDetector(getApplicationContext(), new SwipeDetector());
        setContentView(R.layout.activity_item_detail);

        // Hebrew gets a right-to-left window whatever the system direction is.
        if(PreferenceManager.getDefaultSharedPreferences(this).getString("cumta_language", "he").equals("he")){
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // Entry animation depends on language, and finish() uses the mirrored pair, so leaving
        // reverses the way the screen came in.
        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("cumta_language", "he").equals("he")){
            overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
        } else {
            overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
        }

        Toolbar toolbar = findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        Intent currentIntent = getIntent();

        // A missing or unknown item_type casts to null, falls to the else branch and closes the
        // screen.
        itemType = (MainPageList.ItemType) currentIntent.getSerializableExtra("item_type");
        ItemSource itemSource = (ItemSource) currentIntent.getSerializableExtra("item_source");

        if(itemType == MainPageList.ItemType.ALERT) {
            initializeAlert(savedInstanceState, currentIntent, itemSource);
        } else if(itemType == MainPageList.ItemType.NEWS) {
            initializeNews(savedInstanceState, currentIntent, itemSource);
        } else {
            finish();
        }
    }

    public void initializeNews(Bundle savedInstanceState, Intent currentIntent, final ItemSource itemSource) {
        // News is looked up only by the integer Cumta id; with any other source current stays null
        // and the check below ends the activity.
        if(itemSource == ItemSource.CUMTA_ID) {
            current = NewsObjects.getInstance().getNewsById(currentIntent.getIntExtra("alert_id", -1));
        }

        if(current == null) {
            finish();
            return;
        }

        FloatingActionButton map = findViewById(R.id.fab_map);
        // News items have no map, so only the share button is shown.
        map.setVisibility(View.GONE);

        FloatingActionButton fab = findViewById(R.id.fab_share);
        // Tints the share button green for news only; alerts keep the layout's tint.
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.Green)));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewsObjects.NewsItem newsItem = (NewsObjects.NewsItem) current;
                newsItem.shareNews(getApplicationContext());
            }
        });

        final AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener(){
            @Override
            public void onOffsetChanged(AppBarLayout barLayout, int offset) {
                FloatingActionButton fab = findViewById(R.id.fab_share);
                int scrollRange = barLayout.getTotalScrollRange();
                int scrollPosition = Math.abs(offset);
                // Offset runs from 0 (expanded) to minus the total scroll range (fully collapsed).
                // With a range of 300, an offset of -300 hides the button and -120 shows it.
                if(scrollPosition - scrollRange == 0){
                    fab.hide();
                } else {
                    fab.show();
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment gets the id with the same type the source implies (int for CUMTA_ID, String
        // for PIKUD_ID), plus item type and source, so it can find the item on its own.
        Bundle arguments = new Bundle();
        if(itemSource == ItemSource.CUMTA_ID) {
            arguments.putInt("alert_id", currentIntent.getIntExtra("alert_id", -1));
        } else if(itemSource == ItemSource.PIKUD_ID) {
            arguments.putString("alert_id", currentIntent.getStringExtra("alert_id"));
        }
        arguments.putSerializable("item_type", MainPageList.ItemType.NEWS);
        arguments.putSerializable("item_source", itemSource);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            ItemDetailFragment fragment = new ItemDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }

        // Records one SELECT_CONTENT analytics event per opened news screen, including each
        // recreation.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "open_type");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Opened_News");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "open_type");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void initializeAlert(Bundle savedInstanceState, Intent currentIntent, final ItemSource itemSource) {
        if(itemSource == ItemSource.CUMTA_ID) {
            // Alerts accept both id kinds; a missing Cumta id is read as -1 and a missing Pikud id
            // as null.
            current = AlertObjects.getInstance().getAlertByCumtaId(currentIntent.getIntExtra("alert_id", -1));
        } else if(itemSource == ItemSource.PIKUD_ID) {
            current = AlertObjects.getInstance().getAlertByPikudId(currentIntent.getStringExtra("alert_id"));
        } else {
            // Covers a null or unknown item_source, which leads to finish below.
            current = null;
        }

        if(current == null) {
            finish();
            return;
        }

        FloatingActionButton fab = findViewById(R.id.fab_share);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertObjects.Alert alert = (AlertObjects.Alert) current;
                alert.shareAlert(getApplicationContext());
            }
        });
        FloatingActionButton map = findViewById(R.id.fab_map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertObjects.Alert alert = (AlertObjects.Alert) current;
                alert.openMap(getApplicationContext());
            }
        });

        final AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener(){
            @Override
            public void onOffsetChanged(AppBarLayout barLayout, int offset) {
                // Both buttons hide and show together once the app bar is fully collapsed, using
                // the same test as the news screen.
                FloatingActionButton map = findViewById(R.id.fab_map);
                FloatingActionButton fab = findViewById(R.id.fab_share);
                int scrollRange = barLayout.getTotalScrollRange();
                int scrollPosition = Math.abs(offset);
                if(scrollPosition - scrollRange == 0){
                    map.hide();
                    fab.hide();
                } else {
                    map.show();
                    fab.show();
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle arguments = new Bundle();
        if(itemSource == ItemSource.CUMTA_ID) {
            arguments.putInt("alert_id", currentIntent.getIntExtra("alert_id", -1));
        } else if(itemSource == ItemSource.PIKUD_ID) {
            arguments.putString("alert_id", currentIntent.getStringExtra("alert_id"));
        }
        arguments.putSerializable("item_type", MainPageList.ItemType.ALERT);
        arguments.putSerializable("item_source", itemSource);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            ItemDetailFragment fragment = new ItemDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }

        // Runs after the fragment is added and only opens the map on a fresh start, so rotating
        // the screen does not reopen it.
        checkBundle(savedInstanceState);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "open_type");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Opened_Alert");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "open_type");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void finish() {
        // The exit animation must be set after super.finish() to apply; it mirrors the pair chosen
        // in onCreate.
        super.finish();

        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("cumta_language", "he").equals("he")){
            overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
        } else {
            overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        gestureAllowed = true;
    }

    @Override
    public void onBackPressed() {
        // Back press and the toolbar home button both end here, so every exit uses the
        // language-aware animation.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Every touch reaches the detector before any child view; the event is consumed only when
        // the detector reports it handled, otherwise normal dispatch continues.
        if (gestureDetector != null && gestureDetector.onTouchEvent(e))
            return true;
        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Reached only for touches no child view consumed.
        return gestureDetector.onTouchEvent(e);
    }


    /**
     * Turns horizontal flings into navigation. Distances are in pixels and velocity in pixels per
     * second: a fling must move more than 120 horizontally, drift no more than 250 vertically and
     * move faster than 200.
     */
    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Blocks repeat actions while a swipe's navigation is already under way.
            if(!gestureAllowed) return false;
            try {
                // The start event can be null, and reading it throws; such flings are rejected
                // rather than crashing.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
            } catch (NullPointerException ignored) {
                return false;
            }
            // In Hebrew, right-to-left means back and left-to-right means map; other languages
            // swap the two.
            String language = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("cumta_language", "he");
            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                gestureAllowed = false;
                if(itemType == MainPageList.ItemType.ALERT) {
                    if(language.equals("he")){
                        onBackPressed();
                    } else {
                        ((AlertObjects.Alert) current).openMap(getApplicationContext());
                    }
                } else if(itemType == MainPageList.ItemType.NEWS) {
                    if(language.equals("he")){
                        onBackPressed();
                    } else {
                        // News has no map, so the map direction does nothing. The flag is restored
                        // and false lets the event continue to the views.
                        gestureAllowed = true;
                        return false;
                    }
                }
                // Consumes the fling so dispatchTouchEvent stops it from reaching child views.
                return true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                gestureAllowed = false;
                if(itemType == MainPageList.ItemType.ALERT) {
                    if(language.equals("he")){
                        ((AlertObjects.Alert) current).openMap(getApplicationContext());
                    } else {
                        onBackPressed();
                    }
                } else if(itemType == MainPageList.ItemType.NEWS) {
                    if(language.equals("he")){
                        gestureAllowed = true;
                        return false;
                    } else {
                        onBackPressed();
                    }
                }
                return true;
            }
            return false;
        }
    }
    /**
     * Only reached from initializeAlert, so current is an Alert here; a saved state means the map
     * was already opened on first creation.
     */
    private void checkBundle(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            if(intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_OPEN_MAP)) {
                ((AlertObjects.Alert) current).openMap(getApplicationContext());
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before any resources load, so layouts and strings follow the app
        // language rather than the system one.
        super.attachBaseContext(setLocale(base));
    }

    /**
     * Also changes the process-wide default Locale. Returns a context whose resources use the
     * preferred language, with the API level choosing the method.
     */
    public Context setLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("cumta_language", "he");
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return updateResourcesLocale(context, locale);
        }
        return updateResourcesLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // Returns a new context built from the changed configuration; the caller must use that
        // return value.
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale){
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // On older releases the shared Resources object is updated in place and the same context
        // is returned.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Says how "alert_id" is stored in the intent: an int for CUMTA_ID and a String for PIKUD_ID.
     */
    public enum ItemSource {CUMTA_ID, PIKUD_ID };
}
