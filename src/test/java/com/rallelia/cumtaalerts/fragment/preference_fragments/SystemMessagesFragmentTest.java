/*
 * Starts with the system-messages switch off, opens its screen and clicks the switch. It then
 * checks that the stored value becomes true and that the Firebase messaging topics hold "news" but
 * not "news_test".
 */
package com.rallelia.cumtaalerts.fragment.preference_fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.FirebaseMessaging;
import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.activities.MainActivity;

import org.junit.Test;

public class SystemMessagesFragmentTest extends AppHost {

    @Test
    public void turningTheSwitchOnSubscribesToNews() throws Exception {
        // commit writes synchronously, so the activity started next already sees the switch off.
        prefs().edit().putBoolean("notifications_receive_system_messages", false).commit();
        MainActivity activity = startMain();
        SystemMessagesFragment screen = (SystemMessagesFragment) openSettings(activity, SystemMessagesFragment.class);
        // Clearing the topics after the screen has opened leaves only what the click itself adds.
        FirebaseMessaging.getInstance().getTopics().clear();
        screen.findPreference("notifications_receive_system_messages").performClick();
        assertTrue(prefs().getBoolean("notifications_receive_system_messages", false));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("news_test"));
    }
}
