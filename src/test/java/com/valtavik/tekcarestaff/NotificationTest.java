/*
 * Drives the app against a scripted TestHost server that sends N lines, and checks where each one
 * ends up. While the activity is stopped, an N line becomes a system notification with a tone,
 * vibration and a tap intent. While the activity is in the foreground, it plays a SoundPool tone
 * and posts no notification. Each test assigns the server field that the shared @After closes.
 */
package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private TestHost.Server server;

    @After
    public void closeServer() throws Exception {
        server.close();
    }

    @Test
    public void backgroundNotificationOpensMainAndTellsTheServer() throws Exception {
        server = new TestHost.Server("");
        ActivityController<MainActivity> main = TestHost.connectedMain(server, false);
        main.pause().stop();
        // H is the first line the app sends after stopping; reading it here leaves R as the next
        // line checked after the resume.
        assertEquals("H", server.next());

        final NotificationManager manager = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // In this line, 12 becomes the notification id, 3 picks R.raw.track3 as the sound, and
        // "Bed 4" becomes the text; 12 and 7 come back in the tap intent's data notification:12#7.
        server.send("N 12 0 7 3 \"Bed 4\"");
        TestHost.idleUntil("notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).getNotification(12) != null;
            }
        });
        Notification notification = shadowOf(manager).getNotification(12);
        assertEquals("Bed 4", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("android.resource://com.valtavik.tekcarestaff/" + R.raw.track3, notification.sound.toString());
        assertNotNull(notification.vibrate);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("notification:12#7", opened.getDataString());

        // Sound 255 gives a notification with neither sound nor vibration, and an empty text for
        // id 12 cancels that notification.
        server.send("N 13 0 2 255 \"Quiet\"");
        server.send("N 12 0 7 3 \"\"");
        TestHost.idleUntil("cancel", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).getNotification(12) == null;
            }
        });
        assertNull(shadowOf(manager).getNotification(13).sound);
        assertNull(shadowOf(manager).getNotification(13).vibrate);

        // Tapping the notification brings MainActivity back with its intent.
        main.newIntent(opened);
        main.restart().start().resume();
        // On its return the app sends R, then N with the id and the value it took from the opened
        // intent.
        assertEquals("R", server.next());
        assertEquals("N 12 7", server.next());
    }

    @Test
    public void foregroundNotificationPlaysTheTone() throws Exception {
        server = new TestHost.Server("");
        TestHost.connectedMain(server, false);
        SoundPool pool = TestHost.soundPool();

        // In the foreground the empty-text line plays nothing (track5 is never played), and the
        // line with text plays track4 instead of posting notification 12.
        server.send("N 12 0 7 5 \"\"");
        server.send("N 12 0 7 4 \"Bed 4\"");
        TestHost.idleFor(500);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.track4));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.track5));
        NotificationManager manager = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(12));
    }
}
