/*
 * Robolectric tests of start-up. They check the application's one-time launcher shortcut and its
 * tone player, and where MainActivity sends the user when settings are incomplete, when offline
 * mode is on, and when settings are ready. Shared setup comes from TestHost, and each test checks
 * which activity or service was started next.
 */
package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startSendsTheShortcutBroadcastOnce() {
        // Counts the launcher shortcut broadcasts the application sent while starting. Exactly one
        // must appear, and the launcher-created flag must then be stored.
        int shortcuts = 0;
        for (Intent broadcast : shadowOf(TestHost.app()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                shortcuts++;
            }
        }
        assertEquals(1, shortcuts);
        assertTrue(LocalSettings.getInstance(TestHost.app()).getLauncherCreated());
        assertNotNull(((TekCAREApplication) TestHost.app()).getTonePlayer());
    }

    @Test
    public void incompleteSettingsToastWhatIsInvalidAndOpenSettings() {
        // setup() runs create, start and resume; with nothing configured, the activity finishes at
        // once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast must list every check that failed, here all three.
        assertTrue(toast, toast.contains("Server IP") && toast.contains("Device ID") && toast.contains("Audio Permissions"));
        // No service may be started while the settings are incomplete.
        assertEquals(null, shadowOf(TestHost.app()).getNextStartedService());
    }

    @Test
    public void offlineOpensOfflineActivity() {
        TestHost.readySettings("127.0.0.1", 5, false).setOffline(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, shadowOf(TestHost.app()).getNextStartedService());
    }

    @Test
    public void readySettingsStartTheServiceShowTheMainLayoutAndBind() {
        TestHost.readySettings("127.0.0.1", 5, false);
        // The service is started before the activity so the activity has a running service to bind
        // to; the bound connection count below must then be exactly one.
        TestHost.startService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        Intent service = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals(TekCAREClientService.class.getName(), service.getComponent().getClassName());
        assertNotNull(controller.get().findViewById(R.id.layout));
        assertEquals(1, shadowOf(TestHost.app()).getBoundServiceConnections().size());
    }
}
