package com.rallelia.cumtaalerts.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the repeating alarm that MainActivity and AlarmSetter set before API 21 (later versions
 * schedule BackgroundService instead). Each tick starts AlarmService, which checks for alerts.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AlarmService.class));
    }
}
