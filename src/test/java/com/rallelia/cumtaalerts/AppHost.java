package com.rallelia.cumtaalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.android.material.navigation.NavigationView;
import com.rallelia.cumtaalerts.activities.ItemDetailActivity;
import com.rallelia.cumtaalerts.activities.LoadingScreenActivity;
import com.rallelia.cumtaalerts.activities.MainActivity;
import com.rallelia.cumtaalerts.services.ListsUpdater;
import com.rallelia.cumtaalerts.services.RecentsUpdater;
import com.rallelia.cumtaalerts.standin.StandInServer;
import com.rallelia.cumtaalerts.structures.AlertObjects;
import com.rallelia.cumtaalerts.structures.CityObjects;
import com.rallelia.cumtaalerts.structures.MainPageList;
import com.rallelia.cumtaalerts.structures.NewsObjects;
import com.rallelia.cumtaalerts.utils.BasicUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests, as a phone would: runs the services the app starts, waits
 * for work on other threads, and starts the stand-in server the app is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    protected Application app;
    protected StandInServer server;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        CityObjects.ClearCitiesList();
        CityObjects.clearAreasList();
        CityObjects.clearLocalTownsList();
        CityObjects.clearCustomNamesList();
        AlertObjects.clearAlertsList();
        NewsObjects.clearNewsList();
        MainPageList.clearItemsList();
        FirebaseMessaging.getInstance().getTopics().clear();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null)
            server.shutdown();
    }

    /** Starts the stand-in server with the bundled lists and points the app at it. */
    protected StandInServer startServer() throws Exception {
        server = new StandInServer(BasicUtils.ReadJSONFromAsset(app, app.getString(R.string.filename_lists))).start();
        prefs().edit().putString("cumta_server_url", server.url()).commit();
        return server;
    }

    /** A later start: first run done, areas asked, the bundled lists loaded and stamped now. */
    protected void laterStart() {
        prefs().edit().putBoolean("cumta_new_firstRun", false).putBoolean("cumta_knows_new", true).commit();
        runService(new Intent(app, ListsUpdater.class).setAction(ListsUpdater.ACTION_LOAD_ASSET_AND_UPDATE_NO_PUSH));
        prefs().edit().putLong("cumta_latest_file_update_new", System.currentTimeMillis()).commit();
    }

    protected android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Draws frames of the view as the screen would, so slides and animations run to their end. */
    protected static void drawFrames(android.view.View view) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            view.draw(canvas);
        }
    }

    /** Runs a service with the intent as the system would, waiting for its worker thread. */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T runService(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            final ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            if (controller.get() instanceof IntentService || controller.get() instanceof FirebaseMessagingService)
                waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs each service the app has started (and those they start), returning their intents. */
    protected List<Intent> runStartedServices() {
        List<Intent> run = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            run.add(next);
            runService(next);
        }
        return run;
    }

    /** Loads the bundled lists into CityObjects, as a push does, through ListsUpdater's quick load. */
    protected void loadLists() {
        runService(new Intent(app, ListsUpdater.class).setAction(ListsUpdater.ACTION_QUICK_LOAD));
    }

    /** The alerts and messages the app has posted (not the background services' notices). */
    protected List<Notification> notifications() {
        List<Notification> posted = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.getChannelId().equals(app.getString(R.string.notification_channel_id)))
                posted.add(n);
        return posted;
    }

    /** Lets the media player stand-in play the sound at this uri, 1 s long. */
    protected void addSound(String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Loads the lists (ListsUpdater quick load) and then the server's recent.json (RecentsUpdater). */
    protected void loadListsAndRecents() {
        loadLists();
        AtomicBoolean done = new AtomicBoolean();
        new RecentsUpdater(app, RecentsUpdater.TypeUpdate.FULL_LOAD).run(() -> {
            done.set(true);
            return null;
        });
        waitUntil(done::get);
    }

    /** The ACTION_SEND intent inside the chooser the app started last. */
    protected Intent nextShared() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** MainActivity on a later start: the server up, a fresh day stamp, the lists loaded by ListsUpdater. */
    protected MainActivity startMain() throws Exception {
        if (server == null)
            startServer();
        laterStart();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Drawer -> settings, then (unless null) the settings link to that screen; returns the screen shown. */
    protected Fragment openSettings(MainActivity activity, Class<?> screen) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_manage, 0);
        shadowOf(Looper.getMainLooper()).idle();
        if (screen != null) {
            PreferenceScreen links = ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getPreferenceScreen();
            for (int i = 0; i < links.getPreferenceCount(); i++)
                if (screen.getName().equals(links.getPreference(i).getFragment()))
                    links.getPreference(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits for an activity started with that class name or action (the shadow hands them out last first). */
    protected Intent started(String what) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                started.add(i);
            for (Intent i : started)
                if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()))
                    found[0] = i;
            return found[0] != null;
        });
        started.remove(found[0]);
        return found[0];
    }

    /** Taps the action; after the refresh MainActivity opens the item: returns the detail screen's intent. */
    protected Intent open(Intent tap) {
        runService(tap);
        started(LoadingScreenActivity.class.getName());
        Robolectric.buildActivity(MainActivity.class, started(MainActivity.class.getName())).setup();
        return started(ItemDetailActivity.class.getName());
    }

    /** On a later start, taps the notification's Open: the detail screen finds the alert by its pikud id. */
    protected void assertOpensItsAlert(Notification notification) {
        laterStart();
        Intent detail = open(shadowOf(notification.contentIntent).getSavedIntent());
        assertFalse(Robolectric.buildActivity(ItemDetailActivity.class, detail).setup().get().isFinishing());
    }
}
