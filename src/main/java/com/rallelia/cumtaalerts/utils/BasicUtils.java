package com.rallelia.cumtaalerts.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Static helpers shared by the screens and services: services, links, sharing, files and the
 * chosen language.
 */
public class BasicUtils {

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Opens the link in a browser as a new task. Without one, a snackbar on view says so.
     */
    public static void OpenBrowser(Context context, View view, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(view, R.string.open_link_failed, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when there is none.
     */
    public static void RateApp(Context context) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        }
    }

    /**
     * Starts MainActivity again in a fresh task, so every screen is built anew in the chosen
     * language. The process keeps running.
     */
    public static void restartApp(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void shareMap(Context context, String mapUrl) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, mapUrl);
        Intent chooser = Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_via));
        // NEW_TASK lets this run from a non-Activity context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * The text of the named asset, or "" when it cannot be read.
     */
    public static String ReadJSONFromAsset(Context context, String name) {
        try (InputStream is = context.getAssets().open(name)) {
            return readAll(is);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The text of the named file in the app's private storage, or "" when it cannot be read.
     */
    public static String ReadJSONFile(Context context, String name) {
        try (InputStream is = context.openFileInput(name)) {
            return readAll(is);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The JSON key of a field in the chosen language: prefix + "_" + the language, e.g. "name_en".
     */
    public static String getPreferenceNameByLanguage(Context context, String prefix) {
        return prefix + "_" + PreferenceManager.getDefaultSharedPreferences(context).getString("cumta_language", "he");
    }

    /**
     * The context in the chosen language ("he" by default), for an activity's attachBaseContext,
     * as MainActivity.setLocale does.
     */
    public static Context withChosenLanguage(Context context) {
        Locale locale = new Locale(PreferenceManager.getDefaultSharedPreferences(context).getString("cumta_language", "he"));
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        }
        // noinspection deprecation
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context;
    }

    /**
     * The url itself, or, when the "cumta_server_url" preference is set (e.g.
     * http://127.0.0.1:8080, never on a phone), the same path and query on that server.
     */
    public static String serverUrl(Context context, String url) {
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("cumta_server_url", "");
        return server.isEmpty() ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
    }

    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
