/*
 * On each broadcast, starts ListsUpdater to load the lists unless it is already running, then
 * arranges periodic work. On Lollipop and newer this goes through Util.scheduleJob; otherwise a
 * repeating AlarmManager broadcast targets AlarmReceiver.
 */
package com.rallelia.cumtaalerts.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.rallelia.cumtaalerts.services.ListsUpdater;
import com.rallelia.cumtaalerts.utils.BasicUtils;

public class AlarmSetter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BasicUtils.isMyServiceRunning(context, ListsUpdater.class)) {
            Intent listsUpdaterIntent = new Intent(context, ListsUpdater.class);
            listsUpdaterIntent.setAction("ACTION_LOAD_ASSET_AND_UPDATE_NO_PUSH");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(listsUpdaterIntent);
            } else {
                context.startService(listsUpdaterIntent);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Util.scheduleJob(context);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The interval preference is in seconds, with a default of 3, and is multiplied by
            // 1000, so 3 gives 3000 ms. The RTC alarm first fires at the current time and does not
            // wake the device.
            int orefInterval = sharedPref.getInt("notifications_server_oref_refresh_rate", 3);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, AlarmReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), orefInterval * 1000, pi);
        }
    }
}
