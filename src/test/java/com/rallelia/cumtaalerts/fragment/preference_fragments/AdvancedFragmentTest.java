/*
 * Opens the advanced settings screen and clicks its switches. Clicking emergency mode stores true
 * and enables the refresh-rate preference, and a second click disables it again. Clicking the
 * websocket switch stores false, which shows that it starts out on.
 */
package com.rallelia.cumtaalerts.fragment.preference_fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.Preference;

import com.rallelia.cumtaalerts.AppHost;
import com.rallelia.cumtaalerts.activities.MainActivity;

import org.junit.Test;

public class AdvancedFragmentTest extends AppHost {

    @Test
    public void emergencyModeEnablesRefreshRateAndWebsocketSwitches() throws Exception {
        MainActivity activity = startMain();
        AdvancedFragment screen = (AdvancedFragment) openSettings(activity, AdvancedFragment.class);
        // The refresh rate starts disabled while emergency mode is still off.
        Preference rate = screen.findPreference("notifications_server_oref_refresh_rate");
        assertFalse(rate.isEnabled());
        screen.findPreference("notifications_emergency_mode").performClick();
        assertTrue(prefs().getBoolean("notifications_emergency_mode", false));
        assertTrue(rate.isEnabled());
        screen.findPreference("notifications_emergency_mode").performClick();
        assertFalse(rate.isEnabled());

        screen.findPreference("notification_enable_websocket").performClick();
        assertFalse(prefs().getBoolean("notification_enable_websocket", true));
    }
}
