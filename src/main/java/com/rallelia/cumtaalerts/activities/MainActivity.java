/*
 * Hosts the app's single-activity shell: a navigation drawer, a toolbar and one fragment container
 * that is swapped between the loading, welcome, history, messages, settings and static text pages.
 * Startup in onCreate applies the stored language, decides whether the ListsUpdater service must
 * load or refresh data, and otherwise continues straight to updaterCallback. When data is ready,
 * updaterCallback picks the first page, schedules background work and then opens any alert or
 * message named by the launch intent or deep link. A "ToActivity" broadcast also leads to
 * updaterCallback; it is deferred to onResume through updatePending when the fragment state is
 * already saved. Back navigation and onResume keep the title and the checked drawer item in step
 * with the back stack by mapping each entry's name to a title.
 */
package com.rallelia.cumtaalerts.activities;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.adapters.RecentAlertsAdapter;
import com.rallelia.cumtaalerts.background.AlarmReceiver;
import com.rallelia.cumtaalerts.background.Util;
import com.rallelia.cumtaalerts.fragment.LoadFragment;
import com.rallelia.cumtaalerts.fragment.PageFragment;
import com.rallelia.cumtaalerts.fragment.RecentAlertsFragment;
import com.rallelia.cumtaalerts.fragment.SettingsFragment;
import com.rallelia.cumtaalerts.services.ListsUpdater;
import com.rallelia.cumtaalerts.structures.CityObjects;
import com.rallelia.cumtaalerts.structures.MainPageList;
import com.rallelia.cumtaalerts.utils.BasicUtils;
import com.rallelia.cumtaalerts.utils.OnFragmentInteractionListener;

import java.util.Locale;

/**
 * Acts as the drawer's item listener, as the callback fragments use to ask for a page change
 * through changeFragment, and as the handler that opens nested preference screens.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnFragmentInteractionListener,
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Broadcast action that activityReceiver is registered for in onCreate.
     */
    private static final String ACTION_STRING_ACTIVITY = "ToActivity";

    /**
     * Toolbar mode; changeFragment resets it to NORMAL and rebuilds the toolbar whenever it holds
     * any other value.
     */
    private TypeToolbar type_toolbar = TypeToolbar.NORMAL;

    /**
     * Assigned in setUpToolbar, which runs again after each setContentView, so it always points at
     * the drawer in the current layout.
     */
    private NavigationView navigationView;

    /**
     * Launch-intent actions that checkBundle turns into a detail screen; OPEN_ALERT may carry
     * either id extra, while OPEN_MAP uses only the oref id.
     */
    public static final String ACTION_OPEN_ALERT = "com.rallelia.cumtaalerts.action.OPEN_ALERT_MAIN";
    public static final String ACTION_OPEN_MESSAGE = "com.rallelia.cumtaalerts.action.OPEN_MESSAGE_MAIN";
    public static final String ACTION_OPEN_MAP = "com.rallelia.cumtaalerts.action.OPEN_MAP_MAIN";

    /**
     * Extra keys: the oref id is read as a String and the cumta id as an int, so senders must use
     * those types.
     */
    public static final String INTENT_VAR_OREF_ID = "oref_id";
    public static final String INTENT_VAR_CUMTA_ID = "cumta_id";

    /**
     * NORMAL is the drawer toolbar built by setUpToolbar; changeFragment switches back to it from
     * ALERT.
     */
    public enum TypeToolbar {
        NORMAL, ALERT
    }

    /**
     * Kept so that updaterCallback, which may run much later from the receiver or onResume, can
     * still tell a fresh launch (null) from a recreation.
     */
    public Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before anything else because updaterCallback can be reached synchronously further
        // down this method.
        this.savedInstanceState = savedInstanceState;
        // The language must be applied before super.onCreate inflates anything; the returned
        // context is ignored, so only the side effects count here (default Locale and, before API
        // 24, the application's resources).
        setLocale(getApplication());
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Intent i = new Intent(this, ListsUpdater.class);
        // Registered before any service start below, so a broadcast sent quickly after loading is
        // not missed.
        if (activityReceiver != null) {
            IntentFilter iff = new IntentFilter(ACTION_STRING_ACTIVITY);
            registerReceiver(activityReceiver, iff);
        }
        // One-time subscription to the "news" topic; the flag prevents repeating the call on every
        // launch.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cumta_registered_news", false)) {
            FirebaseMessaging.getInstance().subscribeToTopic("news");
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("cumta_registered_news", true).apply();
        }
        // First launch on this install: data is loaded from scratch and the loading screen is
        // shown until the broadcast arrives.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cumta_new_firstRun", true)) {

            // Marking the notice as already known keeps fresh installs from seeing the
            // re-choose-areas dialog, which is only for users from before this flag.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("cumta_knows_new", true).apply();
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "open_type");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "First_Open");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "open_type");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            // On API 26 and above startForegroundService is used, and the platform then requires
            // ListsUpdater to enter the foreground promptly.
            i.setAction("ACTION_LOAD_ASSET_AND_UPDATE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            } else {
                startService(i);
            }
            // Must come before changeFragment, because it inflates the layout that holds
            // R.id.container.
            setAppStartOptions();
            changeFragment(-1);
        } else {
            setAppStartOptions();
            // Refresh rule: if the last update is more than 1000*60*60*24 = 86,400,000 ms (one
            // day) old and no update is already running, refresh. An update stamped 25 hours ago
            // triggers one; 23 hours falls through to the next checks. A missing value reads as 0,
            // which always counts as stale.
            Long newTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("cumta_latest_file_update_new", 0);
            if (System.currentTimeMillis() - newTime > 1000 * 60 * 60 * 24 &&
                    !BasicUtils.isMyServiceRunning(getApplicationContext(), ListsUpdater.class)) {
                i.setAction("ACTION_LOAD_ASSET_AND_UPDATE");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i);
                } else {
                    startService(i);
                }
            } else if (CityObjects.getInstance().cities.size() == 0) {
                i.setAction("ACTION_LOAD_ASSET_AND_UPDATE_WITH_PUSH");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i);
                } else {
                    startService(i);
                }
            } else {
                // Data is ready, so startup continues at once; firstRun is false on this path, so
                // the fromBroadcast flag has no effect inside updaterCallback. In the two service
                // branches above no fragment is placed here, and the container stays empty until
                // the broadcast.
                updaterCallback(true);
            }
            // Shown once for users who were already set up before this notice existed; the dialog
            // cannot be dismissed except through its button.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cumta_knows_new", false)) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("cumta_knows_new", true).apply();
                String importantMessage = getApplicationContext().getResources().getString(R.string.rechoose_alert_areas);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(importantMessage).setCancelable(false);
                builder.setPositiveButton(
                        getApplicationContext().getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Set when the "ToActivity" broadcast arrives while the activity is stopped; onResume then
     * continues startup.
     */
    private boolean updatePending = false;

    /**
     * Receives the "ToActivity" broadcast and continues startup just as if the data had been
     * loaded. It stays registered from onCreate to onDestroy, so a broadcast sent while the user
     * is away is not lost.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // After onSaveInstanceState a plain FragmentTransaction.commit throws
            // IllegalStateException, so the page change waits for onResume.
            if (getSupportFragmentManager().isStateSaved())
                updatePending = true;
            else
                updaterCallback(true);
        }
    };

    /**
     * Continues startup once data is available. On first run it may offer a language change, marks
     * first run as done and shows the welcome page; otherwise it shows the alert history. Either
     * way it then schedules background work and handles launch intents and links, so it needs the
     * layout from setAppStartOptions to already exist.
     */
    public void updaterCallback(boolean fromBroadcast) {
        if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("cumta_new_firstRun", true)) {

            // The language question is asked at most once, guarded by this flag, which
            // showChangeLanguagePopup sets.
            boolean askedLanguage = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("cumta_asked_language", false);

            String lang;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Reads the device locale, not the app's overridden one, because
                // Resources.getSystem is unaffected by setLocale.
                lang = Resources.getSystem().getConfiguration().getLocales().get(0).toString();
            } else { // noinspection deprecation
                lang = Resources.getSystem().getConfiguration().locale.toString();
            }
            // Worked cases: "ru_RU" offers Russian; "iw_IL" offers nothing; any other value, such
            // as "en_US" or "ru_UA", offers English.
            if (lang.equals("ru_RU") && !askedLanguage) {
                showChangeLanguagePopup("ru");
            } else {
                if (!lang.equals("iw_IL") && !askedLanguage) {
                    showChangeLanguagePopup("en");
                }
            }

            // Written after the popup is shown; if the user accepts a new language, the dialog's
            // handler sets firstRun back to true so the welcome flow runs again after the restart.
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("cumta_new_firstRun", false).apply();
            // The welcome page replaces the loading screen without its own back stack entry, so
            // the "welcome" entry from changeFragment(-1) stays at the bottom.
            changeFragment(1);
            if (fromBroadcast)
                activityReceiver.abortBroadcast();
        } else {
            changeFragment(0);
        }
        // From Lollipop on, background checks go through a scheduled job; older devices get a
        // repeating RTC alarm every 3000 ms, which does not wake a sleeping device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Util.scheduleJob(MainActivity.this);
        } else {
            AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent alarmIntent = new Intent(MainActivity.this, AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, alarmIntent, 0);
            manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 3000, pendingIntent);
        }
        // Links and notification intents are handled only after the first fragment is in place, so
        // the detail screen opens on top of it, and only on a fresh start, not on recreation.
        checkBundle(savedInstanceState);
        if (savedInstanceState == null)
            handleAppLink();
    }

    /**
     * Created in onCreate before any event is logged; every logEvent call in this class relies on
     * that order.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the update that activityReceiver had to defer; the flag is cleared first so it runs
        // only once.
        if (updatePending) {
            updatePending = false;
            updaterCallback(false);
        }
        // Resyncs the title and checked drawer item with the top back stack entry, since the title
        // set by changeFragment is not restored after recreation.
        fixTitleAndMenu(-1);
    }

    /**
     * value is an offset from the back stack size: -1 is the top entry, -2 the one beneath it.
     * With three entries [recents, preferences, about], -1 reads index 2 ("about") and -2 reads
     * index 1 ("preferences"). Names with no case, such as "welcome", leave the title and checked
     * item unchanged, and failed lookups are swallowed by the catch.
     */
    private void fixTitleAndMenu(int value) {
        try {
            String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() + value).getName();
            // A switch on a null String throws, so a nameless entry becomes "" and matches no
            // case.
            if (tag == null)
                tag = "";
            switch (tag) {
                case "recents":
                    navigationView.setCheckedItem(R.id.nav_latest_alerts);
                    this.setTitle(getResources().getString(R.string.history_title));
                    break;
                case "messages":
                    navigationView.setCheckedItem(R.id.nav_system_messages);
                    this.setTitle(getResources().getString(R.string.system_messages_title));
                    break;
                case "preferences":
                    navigationView.setCheckedItem(R.id.nav_manage);
                    this.setTitle(getResources().getString(R.string.settings_title));
                    break;
                case "report":
                    navigationView.setCheckedItem(R.id.nav_report_problem);
                    this.setTitle(getResources().getString(R.string.report_title));
                    break;
                case "about":
                    navigationView.setCheckedItem(R.id.nav_about);
                    this.setTitle(getResources().getString(R.string.about_title));
                    break;
                case "donate_us":
                    navigationView.setCheckedItem(R.id.nav_donate);
                    this.setTitle(getResources().getString(R.string.donate_us_title));
                    break;
                case "why_ads":
                    navigationView.setCheckedItem(R.id.nav_why_ads);
                    this.setTitle(getResources().getString(R.string.why_ads_title));
                    break;
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException ignored) {

        }
    }

    /**
     * Inflates the main layout, applies right-to-left direction for the default "he" language and
     * rebuilds the toolbar and drawer; any fragment placement must come after it.
     */
    public void setAppStartOptions() {
        setContentView(R.layout.activity_main);
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("cumta_language", "he").equals("he")) {
            this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        setUpToolbar();
    }

    /**
     * newid takes precedence over testid, and both open an alert by cumta id. A value that is not
     * an integer opens nothing.
     */
    public void handleAppLink() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            try {
                // A malformed newid such as "abc" throws before testid is read, so
                // "?newid=abc&testid=7" opens nothing.
                String newId = data.getQueryParameter("newid");
                if (newId != null) {
                    openAlertByCumtaId(Integer.parseInt(newId));
                } else {
                    String testId = data.getQueryParameter("testid");
                    if (testId != null) {
                        openAlertByCumtaId(Integer.parseInt(testId));
                    }
                }
            } catch (NumberFormatException ignored) {

            }
        }
    }

    /**
     * Wraps the base context in the stored language so every resource looked up by this activity
     * uses it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(setLocale(newBase));
    }

    /**
     * Reads "cumta_language" (default "he"), makes it the JVM default Locale and returns a context
     * with that locale; the caller must use the returned context, because on API 24 and above it
     * is a new object.
     */
    public Context setLocale(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("cumta_language", "he");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return updateResourcesLocale(context, locale);
        // noinspection deprecation
        return updateResourcesLocaleLegacy(context, locale);
    }

    /**
     * Builds a new configuration context; the passed context itself is not updated through
     * updateConfiguration here.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Pre-N path: updates the given context's resources in place and returns the same context.
     */
    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Must run after setContentView, since it looks up the toolbar, drawer and navigation view in
     * the inflated layout; the toggle ties the drawer's hamburger icon to its open state.
     */
    public void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("alert");
        // While the alert fragment is visible the drawer check is skipped and back goes straight
        // to the back stack handling below.
        if (f == null || !f.isVisible()) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                return;
            }
        } else {
            Log.d("CumtaFrags", "Currently Alert Displayed");
        }
        int fragCount = getSupportFragmentManager().getBackStackEntryCount();
        Log.d("CumtaFrags", Integer.toString(fragCount));
        // With one entry or none left, popping would leave an empty container, so the task goes to
        // the background instead and the activity keeps its state.
        if (fragCount <= 1)
            this.moveTaskToBack(true);
        else {
            // The title is set from the entry below the top before the pop, because that entry is
            // the one that will show.
            fixTitleAndMenu(-2);
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * No menu is inflated; returning true only lets the options menu be shown, and it stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The toolbar's home button acts exactly like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps each drawer item to a page change, an activity or an external link, logging an
     * analytics event for page and activity items. The drawer is closed for every item, and
     * returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_system_messages) {
            changeFragment(7);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "nav_change");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_Recents_News");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "nav_change");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } else if (id == R.id.nav_latest_alerts) {
            changeFragment(0);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "nav_change");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_Recents");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "nav_change");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } else if (id == R.id.nav_manage) {
            changeFragment(2);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "nav_change");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_Settings");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "nav_change");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } else if (id == R.id.nav_report_problem) {
            changeFragment(3);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "nav_change");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_Report");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "nav_change");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } else if (id == R.id.nav_about) {
            changeFragment(4);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "nav_change");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_About");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "nav_change");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } else if (id == R.id.nav_donate) {
            changeFragment(5);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "nav_change");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_Donate");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "nav_change");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } else if (id == R.id.nav_why_ads) {
            changeFragment(6);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "nav_change");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_Why_Ads");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "nav_change");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } else if (id == R.id.nav_rate) {
            BasicUtils.RateApp(getApplicationContext());
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "nav_change");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_Rate");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "nav_change");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } else if (id == R.id.nav_problem_solving) {
            startActivity(new Intent(this, ProblemSolvingActivity.class));
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "nav_change");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Problem_Solving");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "nav_change");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } else if (id == R.id.nav_chrome) {
            // External links are handed to BasicUtils.OpenBrowser together with the toolbar view;
            // no analytics event is logged for them.
            BasicUtils.OpenBrowser(getApplicationContext(), findViewById(R.id.toolbar), "https://chrome.google.com/webstore/detail/sample-extension");
        } else if (id == R.id.nav_telegram) {
            BasicUtils.OpenBrowser(getApplicationContext(), findViewById(R.id.toolbar), "https://t.me/sample_feed");
        } else if (id == R.id.nav_facebook) {
            BasicUtils.OpenBrowser(getApplicationContext(), findViewById(R.id.toolbar), "https://m.facebook.com/sample.page");
        } else if (id == R.id.nav_twitter) {
            BasicUtils.OpenBrowser(getApplicationContext(), findViewById(R.id.toolbar), "https://twitter.com/sample_account");
        } else if (id == R.id.nav_android) {
            BasicUtils.OpenBrowser(getApplicationContext(), findViewById(R.id.toolbar), "https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts");
        } else if (id == R.id.footer_item_2) {
            BasicUtils.OpenBrowser(getApplicationContext(), findViewById(R.id.toolbar), "https://developer.example");
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Codes: -1 loading, 1 welcome, 2 settings, 3 report, 4 about, 5 donate, 6 why ads, 7 system
     * messages; any other value, 0 included, shows the full alert history. Each back stack name
     * equals the fragment tag, and those names are what fixTitleAndMenu maps back to titles.
     */
    @Override
    public void changeFragment(int type) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The loading screen goes on the back stack so that onBackPressed sees at least one entry
        // while data loads.
        if (type == -1) {
            transaction.replace(R.id.container, new LoadFragment(), "welcome");
            transaction.addToBackStack("welcome");
            this.setTitle(getResources().getString(R.string.welcome_title));
        } else if (type == 1) {
            Fragment pf = new PageFragment();
            Bundle params = new Bundle();
            params.putInt("type", 0);
            params.putString("content", getResources().getString(R.string.welcome_page));
            params.putBoolean("IsNextButton", true);
            pf.setArguments(params);
            transaction.replace(R.id.container, pf, "welcome");
            this.setTitle(getResources().getString(R.string.welcome_title));
        } else if (type == 2) {
            Fragment sf = new SettingsFragment();
            transaction.replace(R.id.container, sf, "preferences");
            transaction.addToBackStack("preferences");
            this.setTitle(getResources().getString(R.string.settings_title));
        } else if (type == 3) {
            Fragment f = new PageFragment();
            Bundle params = new Bundle();
            params.putInt("type", 1);
            params.putString("content", getResources().getString(R.string.report_page));
            params.putBoolean("IsNextButton", true);
            f.setArguments(params);
            transaction.replace(R.id.container, f, "report");
            transaction.addToBackStack("report");
            this.setTitle(getResources().getString(R.string.report_title));
        } else if (type == 4) {
            Fragment f = new PageFragment();
            Bundle params = new Bundle();
            params.putInt("type", 0);
            params.putString("content", getResources().getString(R.string.about_page));
            params.putBoolean("IsNextButton", false);
            f.setArguments(params);
            transaction.replace(R.id.container, f, "about");
            transaction.addToBackStack("about");
            this.setTitle(getResources().getString(R.string.about_title));
        } else if (type == 5) {
            Fragment f = new PageFragment();
            Bundle params = new Bundle();
            params.putInt("type", 0);
            params.putString("content", getResources().getString(R.string.donate_us_page));
            params.putBoolean("IsNextButton", false);
            f.setArguments(params);
            transaction.replace(R.id.container, f, "donate_us");
            transaction.addToBackStack("donate_us");
            this.setTitle(getResources().getString(R.string.donate_us_title));
        } else if (type == 6) {
            Fragment f = new PageFragment();
            Bundle params = new Bundle();
            params.putInt("type", 0);
            params.putString("content", getResources().getString(R.string.why_ads_page));
            params.putBoolean("IsNextButton", false);
            f.setArguments(params);
            transaction.replace(R.id.container, f, "why_ads");
            transaction.addToBackStack("why_ads");
            this.setTitle(getResources().getString(R.string.why_ads_title));
        } else if (type == 7) {
            Fragment rf = new RecentAlertsFragment();
            Bundle params = new Bundle();
            params.putSerializable("typeAdapter", RecentAlertsAdapter.TypeAdapter.NEWS);
            rf.setArguments(params);
            transaction.replace(R.id.container, rf, "messages");
            transaction.addToBackStack("messages");
            this.setTitle(getResources().getString(R.string.system_messages_title));
        } else {
            Fragment rf = new RecentAlertsFragment();
            Bundle params = new Bundle();
            params.putSerializable("typeAdapter", RecentAlertsAdapter.TypeAdapter.FULL);
            rf.setArguments(params);
            transaction.replace(R.id.container, rf, "recents");
            transaction.addToBackStack("recents");
            this.setTitle(getResources().getString(R.string.history_title));
        }

        // A plain commit, so callers must not reach here after the state is saved;
        // activityReceiver guards this through updatePending.
        transaction.commit();
        // Rebuilding the toolbar restores the drawer toggle whenever the mode was not NORMAL.
        if (type_toolbar != TypeToolbar.NORMAL) {
            type_toolbar = TypeToolbar.NORMAL;
            setUpToolbar();
        }
    }

    /**
     * Opens a nested preference screen named by the preference's fragment class, in the same
     * container as the settings page.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        final Bundle args = pref.getExtras();
        // The fragment factory builds the class from its name, so the class needs a public
        // no-argument constructor.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        // Links the nested screen back to the settings fragment that opened it.
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, "preferences")
                .addToBackStack("preferences")
                .commit();
        return true;
    }

    /**
     * Acts only on a fresh launch, so a recreated activity does not reopen the same alert. The
     * action strings differ, so at most one branch runs per intent.
     */
    private void checkBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Intent i = getIntent();
            if (i != null && i.getAction() != null) {
                if (i.getAction().equals(ACTION_OPEN_ALERT)) {
                    // 0 is the default for a missing cumta id, and in that case the alert is
                    // looked up by its oref id instead.
                    int cumtaId = i.getIntExtra(INTENT_VAR_CUMTA_ID, 0);
                    if (cumtaId == 0) {
                        openAlertByOref(i);
                    } else {
                        openAlertByCumtaId(cumtaId);
                    }
                }
                if (i.getAction().equals(ACTION_OPEN_MAP)) {
                    openAlertMapByOref(i);
                }
                if (i.getAction().equals(ACTION_OPEN_MESSAGE)) {
                    openMessageByCumtaId(i);
                }
            }
        }
    }

    /**
     * Opens the detail screen for an alert identified by its oref id, passed as a String together
     * with source PIKUD_ID.
     */
    private void openAlertByOref(Intent i) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "open_type");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_Alert_From_Notification");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "open_type");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        String orefId = i.getStringExtra(INTENT_VAR_OREF_ID);
        Intent alertIntent = new Intent(this, ItemDetailActivity.class);
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // alert_id is a String here but an int in the cumta-id variants, so ItemDetailActivity
        // must read it according to item_source.
        alertIntent.putExtra("alert_id", orefId);
        alertIntent.putExtra("item_type", MainPageList.ItemType.ALERT);
        alertIntent.putExtra("item_source", ItemDetailActivity.ItemSource.PIKUD_ID);
        this.startActivity(alertIntent);
    }

    /**
     * Shared by notification launches and deep links; the id is passed as an int with source
     * CUMTA_ID.
     */
    private void openAlertByCumtaId(int cumtaId) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "open_type");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_Alert_From_Link");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "open_type");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        Intent alertIntent = new Intent(this, ItemDetailActivity.class);
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertIntent.putExtra("alert_id", cumtaId);
        alertIntent.putExtra("item_type", MainPageList.ItemType.ALERT);
        alertIntent.putExtra("item_source", ItemDetailActivity.ItemSource.CUMTA_ID);
        this.startActivity(alertIntent);
    }

    /**
     * Same as openAlertByCumtaId but with item type NEWS, so the detail screen shows a system
     * message.
     */
    private void openMessageByCumtaId(Intent i) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "open_type");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_Message_From_Notification");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "open_type");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        // A missing extra yields 0, which is passed on unchanged.
        int cumtaId = i.getIntExtra(INTENT_VAR_CUMTA_ID, 0);
        Intent alertIntent = new Intent(this, ItemDetailActivity.class);
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertIntent.putExtra("alert_id", cumtaId);
        alertIntent.putExtra("item_type", MainPageList.ItemType.NEWS);
        alertIntent.putExtra("item_source", ItemDetailActivity.ItemSource.CUMTA_ID);
        this.startActivity(alertIntent);
    }

    /**
     * Like openAlertByOref, but with an action set on the intent so ItemDetailActivity can open
     * the map view.
     */
    private void openAlertMapByOref(Intent i) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "open_type");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Open_Map_From_Notification");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "open_type");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        String value = i.getStringExtra(INTENT_VAR_OREF_ID);
        Intent alertIntent = new Intent(this, ItemDetailActivity.class);
        alertIntent.setAction("com.rallelia.cumtaalerts.action.OPEN_MAP");
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertIntent.putExtra("alert_id", value);
        alertIntent.putExtra("item_type", MainPageList.ItemType.ALERT);
        alertIntent.putExtra("item_source", ItemDetailActivity.ItemSource.PIKUD_ID);
        this.startActivity(alertIntent);
    }

    /**
     * Requests a data refresh whenever the activity finishes, before handing off to the default
     * finish.
     */
    @Override
    public void finish() {
        Intent i = new Intent(getApplicationContext(), ListsUpdater.class);
        i.setAction("ACTION_LOAD_ASSET_AND_UPDATE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        } else {
            startService(i);
        }
        super.finish();
    }

    /**
     * Also requests a refresh, then unregisters the receiver registered in onCreate; an
     * IllegalArgumentException, thrown when the receiver is not registered, is logged and ignored.
     */
    @Override
    protected void onDestroy() {
        Intent i = new Intent(getApplicationContext(), ListsUpdater.class);
        i.setAction("ACTION_LOAD_ASSET_AND_UPDATE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        } else {
            startService(i);
        }
        if (activityReceiver != null)
            try {
                unregisterReceiver(activityReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        super.onDestroy();
    }

    /**
     * Offers switching the app to lang. The question is marked as asked before the dialog appears,
     * so it is never repeated, whichever button is pressed.
     */
    private void showChangeLanguagePopup(final String lang) {
        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("cumta_asked_language", true).apply();
        AlertDialog.Builder builder = getDialogBuilder();
        builder.setPositiveButton(
                getApplicationContext().getResources().getString(R.string.new_language_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Accepting stores the language and sets firstRun back to true, so the
                        // restarted app runs the first-launch flow again in the new language.
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("cumta_language", lang).apply();
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("cumta_new_firstRun", true).apply();
                        // The restart waits 1500 ms, giving the apply() writes above time to reach
                        // disk before the process is restarted.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BasicUtils.restartApp(getApplicationContext());
                            }
                        }, 1500);
                    }
                });

        // The negative button, labelled with a fixed string that is not a string resource, only
        // closes the dialog and keeps the current language.
        builder.setNegativeButton(
                "עברית",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shared base for the language dialog: the message comes from resources and the dialog cannot
     * be cancelled, so the user must choose one of the buttons.
     */
    private AlertDialog.Builder getDialogBuilder() {
        String importantMessage = getApplicationContext().getResources().getString(R.string.language_detected);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(importantMessage).setCancelable(false);
        return builder;
    }
}
