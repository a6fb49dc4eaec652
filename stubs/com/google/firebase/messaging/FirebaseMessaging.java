// Stand-in for Firebase Messaging's topic registry: no Play services or Google servers here; it
// keeps the topics subscribed so a run can read them.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /** Stand-in only: the topics subscribed in this process, in order. */
    public Set<String> getTopics() {
        return topics;
    }
}
