/*
 * Tests the service's control connection against a TestHost.Server. It covers screen-state
 * messages as the activity hides and returns, reconnection after a drop, the error screen for a
 * server ERROR reply or an unreachable server, and the back key sent from an activity that was
 * restarted before its bind completed. The foreground notification text and the disconnect tone
 * are checked along the way.
 */
package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private TestHost.Server server;

    @After
    public void closeServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Reads the text of notification 999, the foreground notification, from the shadow
     * NotificationManager.
     */
    private static String foregroundText() {
        NotificationManager manager = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(999);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Waits for the error screen and returns its message. */
    private static String errorScreen(final MainActivity activity) throws Exception {
        TestHost.idleUntil("error screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.disconnected_message) != null;
            }
        });
        return ((TextView) activity.findViewById(R.id.disconnected_message)).getText().toString();
    }

    @Test
    public void connectedServiceTellsScreenStateAndReconnectsWhenDropped() throws Exception {
        server = new TestHost.Server("");
        ActivityController<MainActivity> main = TestHost.connectedMain(server, true);

        main.pause().stop();
        // Stopping the activity makes the client send H to the server.
        assertEquals("H", server.next());

        // A dropped connection is made again; in the background the new one is told the screen
        // is hidden.
        server.dropClient();
        String handshake = server.next();
        // The first line on a new connection is the client's handshake.
        assertTrue(handshake, handshake.startsWith("CLIENT ANDROID [ 1 2 ] 5 "));
        assertEquals("H", server.next());
        assertEquals("Connected to the server.", foregroundText());

        main.restart().start().resume();
        // Bringing the activity back sends R, the counterpart of H.
        assertEquals("R", server.next());
    }

    @Test
    public void errorFromServerShowsTheErrorScreenAndRetries() throws Exception {
        // This server replies ERROR bad id, which the client shows as its error text after a fixed
        // prefix.
        server = new TestHost.Server("ERROR bad id");
        TestHost.readySettings("127.0.0.1", 5, false);
        TestHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Received Error From Server: bad id", errorScreen(activity));
        assertEquals(100, ((android.widget.ProgressBar) activity.findViewById(R.id.connectingLoading)).getMax());
        assertEquals("Disconnected from the server.", foregroundText());
        // This is the first connection attempt, which the server has already answered with the
        // error.
        assertTrue(server.next().startsWith("CLIENT ANDROID"));
        // The next attempt follows after the backoff, and the disconnect tone plays meanwhile.
        assertTrue(server.next().startsWith("CLIENT ANDROID"));
        SoundPool pool = TestHost.soundPool();
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.track0));
        assertFalse(TestHost.service.get().isConnected());
    }

    @Test
    public void bareErrorFromServerShowsTheErrorScreen() throws Exception {
        server = new TestHost.Server("ERROR");
        TestHost.readySettings("127.0.0.1", 5, false);
        TestHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With no text after ERROR, the message is the prefix alone, with no colon.
        assertEquals("Received Error From Server", errorScreen(activity));
    }

    @Test
    public void activityRestartedBeforeItsBindArrivesStillAttaches() throws Exception {
        server = new TestHost.Server("");
        TestHost.readySettings("127.0.0.1", 5, false);
        TestHost.startService();
        // The activity is created and started but not resumed, then stopped and restarted, so it
        // starts a second time before the service bind has been delivered.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        main.stop().restart().start().resume();
        TestHost.idleUntil("connection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.service.get().isConnected();
            }
        });
        TestHost.idleFor(300);
        // Clears messages from the connection and screen-state traffic so that the next message
        // read is the back key's.
        server.received.clear();

        // Back goes to the server only from an attached activity.
        main.get().onBackPressed();
        assertEquals("B 254", server.next());
    }

    @Test
    public void noServerShowsUnableToConnect() throws Exception {
        // No Server is created here, so nothing listens on the loopback address and the connection
        // attempt fails.
        TestHost.readySettings("127.0.0.1", 5, false);
        TestHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String error = errorScreen(activity);
        assertTrue(error, error.startsWith("Unable To Connect: "));
    }
}
