/*
 * Covers going offline, from both the server side and the device side. An X line from the server
 * opens a pocket-check dialog whose title names the item to tap. A wrong tap just closes the
 * dialog. The right tap echoes X, sets the offline setting, and moves to OfflineActivity.
 * OfflineActivity either returns online or clears the stored server, depending on whether the
 * settings are locked. The server's O line decides whether a locked device's error screen offers
 * the offline control.
 */
package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private TestHost.Server server;

    @After
    public void closeServer() throws Exception {
        // offlineActivityGoesOnlineOrForgetsTheServer never creates a server, so the field can
        // still be null here.
        if (server != null) {
            server.close();
        }
    }

    /** The shown pocket check, and the number it asks for. */
    private static int expectedChoice(AlertDialog dialog) {
        // The title assertion fails the test when the dialog is not a pocket check, before any
        // digit is read.
        String title = shadowOf(dialog).getTitle().toString();
        assertTrue(title, title.matches("Tap \\d to go offline"));
        // The digit at index 4 is one-based and the result is the item index; for example, "Tap 3
        // to go offline" yields item 2.
        return Integer.parseInt(title.substring(4, 5)) - 1;
    }

    /**
     * Waits until the latest dialog is showing, so the following cast always reads the check that
     * was just opened.
     */
    private static AlertDialog waitForCheck() throws Exception {
        TestHost.idleUntil("pocket check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void xAsksForTheNumberThenGoesOffline() throws Exception {
        server = new TestHost.Server("");
        ActivityController<MainActivity> main = TestHost.connectedMain(server, false);
        MainActivity activity = main.get();
        LocalSettings settings = LocalSettings.getInstance(TestHost.app());

        server.send("X");
        AlertDialog check = waitForCheck();
        int expected = expectedChoice(check);
        // Adding one modulo 5 always picks an item other than the expected one; for example,
        // expected 4 clicks item 0.
        shadowOf(check).clickOnItem((expected + 1) % 5);
        TestHost.idleFor(200);
        assertFalse(check.isShowing());
        assertFalse(settings.getOffline());
        assertFalse(activity.isFinishing());
        // A wrong answer closes the dialog without sending anything, changing the setting or
        // finishing the activity.
        assertTrue(server.received.isEmpty());

        server.send("X");
        check = waitForCheck();
        // The second X opens a fresh check, whose number may differ from the first, so the
        // expected item is read again.
        shadowOf(check).clickOnItem(expectedChoice(check));
        assertEquals("X", server.next());
        assertTrue(settings.getOffline());
        assertTrue(activity.isFinishing());
        assertEquals(OfflineActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 998 is absent while the service still exists and appears only after its
        // destroy, so it is posted during teardown.
        assertNull(shadowOf(notifications).getNotification(998));
        assertTrue(shadowOf(TestHost.app()).getBoundServiceConnections().isEmpty());
        // Android destroys the service once it stopped itself and nothing is bound.
        assertTrue(shadowOf(TestHost.service.get()).isStoppedBySelf());
        TestHost.service.destroy();
        assertNotNull(shadowOf(notifications).getNotification(998));
    }

    @Test
    public void offlineActivityGoesOnlineOrForgetsTheServer() {
        // The forget button is hidden for this first activity and becomes visible once
        // setLocked(false) has run below.
        LocalSettings settings = TestHost.readySettings("127.0.0.1", 5, true);
        settings.setOffline(true);
        settings.setLastConnection(1234);
        OfflineActivity locked = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        assertEquals(View.GONE, locked.findViewById(R.id.forgetServerButton).getVisibility());
        locked.findViewById(R.id.goOnlineButton).performClick();
        assertFalse(settings.getOffline());
        assertTrue(locked.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(locked).getNextStartedActivity().getComponent().getClassName());

        settings.setLocked(false);
        OfflineActivity unlocked = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        View forget = unlocked.findViewById(R.id.forgetServerButton);
        assertEquals(View.VISIBLE, forget.getVisibility());
        forget.performClick();
        // Forgetting clears the server address and device id, resets the last connection from 1234
        // to -1, and opens SettingsActivity.
        assertFalse(settings.validServerIp());
        assertFalse(settings.validDeviceId());
        assertEquals(-1, settings.getLastConnection());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(unlocked).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverDecidesWhetherALockedDeviceMayGoOffline() throws Exception {
        server = new TestHost.Server("");
        final MainActivity activity = TestHost.connectedMain(server, true).get();
        // A locked device starts with offline not allowed until the server sends O 1.
        assertFalse(LocalSettings.getInstance(TestHost.app()).getAllowOffline());

        server.send("O 1");
        View offline = errorScreenOffline(activity);
        assertEquals(View.VISIBLE, offline.getVisibility());
        offline.performClick();
        // This only has to get through expectedChoice's title check, which proves the offline
        // control opened a pocket check.
        assertNotNull(expectedChoice(waitForCheck()));
        ShadowDialog.getLatestDialog().dismiss();

        // The replaced server is the one the service must reconnect to; the wait passes only once
        // the service reports it is connected.
        server = new TestHost.Server("");
        TestHost.idleUntil("reconnection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.service.get().isConnected();
            }
        });
        // After these lines the main screen replaces the error screen, so the check that follows
        // sees an error screen built after O 0.
        server.send("C 0");
        server.send("F");
        server.send("O 0");
        TestHost.idleUntil("main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.click_offline) == null;
            }
        });
        // O 0 hides the offline control on the next error screen.
        assertEquals(View.GONE, errorScreenOffline(activity).getVisibility());
    }

    /** Lets the server go away after its last line and returns the error screen's offline control. */
    private View errorScreenOffline(final MainActivity activity) throws Exception {
        // The pause lets the app read every line already sent before the connection drops.
        TestHost.idleFor(300);
        server.close();
        TestHost.idleUntil("error screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.click_offline) != null;
            }
        });
        return activity.findViewById(R.id.click_offline);
    }
}
