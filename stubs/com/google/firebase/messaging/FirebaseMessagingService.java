// Stand-in for Firebase Messaging's FirebaseMessagingService: no Play services here, so a push is
// delivered by starting the service with an intent. ACTION_NEW_TOKEN calls onNewToken with this
// install's token; any other intent is a message whose extras are its data (as strings) and whose
// EXTRA_FROM extra is its sender. Like the real service it handles each start off the main thread,
// then calls stopSelf(startId).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_FROM = "from";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                    onNewToken(FirebaseInstanceId.getInstance().getToken());
                } else {
                    Map<String, String> data = new HashMap<>();
                    Bundle extras = intent.getExtras();
                    if (extras != null)
                        for (String key : extras.keySet())
                            if (!key.equals(EXTRA_FROM)) data.put(key, String.valueOf(extras.get(key)));
                    onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_FROM), data));
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
