package com.rallelia.cumtaalerts.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.MainActivity;
import com.rallelia.cumtaalerts.fragment.RecentAlertsFragment;
import com.rallelia.cumtaalerts.standin.StandInServer;
import com.rallelia.cumtaalerts.utils.BasicUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app the way a phone would, with Robolectric as the host: the stand-in server with
 * stubs/example-data.json, MainActivity on a fresh install, the services and broadcast it starts,
 * then "continue". Prints each screen and saves its picture to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = new StandInServer(BasicUtils.ReadJSONFromAsset(app, app.getString(R.string.filename_lists))).start();
        server.addData(new String(Files.readAllBytes(Paths.get("stubs/example-data.json")), StandardCharsets.UTF_8));
        // This must be written before MainActivity is built: BasicUtils.serverUrl reads
        // "cumta_server_url" and swaps each request's scheme and host for this url. commit writes
        // it at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cumta_server_url", server.url()).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "loading");
        // The phone runs the services the app starts (ListsUpdater loads the lists, then sends "ToActivity").
        Intent started;
        // The queue is read again after each run, so services started by a service that just ran
        // are also taken, one at a time.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("service started: " + started.getComponent().getShortClassName() + " " + started.getAction());
            // Flags 0 and start id 1, as for a first start of the service.
            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1);
            waitFor(activity, 3000);
        }
        show(activity, "welcome");
        activity.findViewById(R.id.continue_button).performClick();
        waitFor(activity, 3000);
        show(activity, "recent");
        server.shutdown();
    }

    /**
     * Real time passes, not only looper time, so work on other threads can finish and post back to
     * the main looper.
     */
    private static void waitFor(MainActivity activity, long millis) throws InterruptedException {
        // Each round idles 50 ms of looper time, then sleeps 50 ms, so 3000 ms gives up to about
        // 30 rounds.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void show(MainActivity activity, String name) throws Exception {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println("== " + name + ": title \"" + activity.getTitle() + "\", fragment "
                + (shown == null ? "none" : shown.getClass().getSimpleName()));
        // The row count is read from the adapter of the fragment's list.
        if (shown instanceof RecentAlertsFragment)
            System.out.println("   rows: " + ((RecentAlertsFragment) shown).list.getAdapter().getItemCount());
        if (shown != null && shown.getView() != null)
            printTexts(shown.getView());
        // The latest dialog may already be dismissed, so only one still showing is printed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            printTexts(dialog.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup() having laid out
        // the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: target/screen-" + name + ".png");
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out, and line breaks become " / " so that each text prints on one
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   | " + ((TextView) view).getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
