// Stand-in for Firebase Messaging's RemoteMessage: a push's sender and data map, built by the
// stand-in FirebaseMessagingService from the intent it is started with.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
