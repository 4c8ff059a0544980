/*
 * Runs EchoTestActivity against a local UDP echo, with a fake microphone that delivers samples at
 * real-time speed. The result text and root background colour must read Waiting, Good or Bad as
 * echoes start, continue and stop, and a reset starts the test over. Destroying the activity
 * before its launch task runs must send nothing and put back the default uncaught-exception
 * handler, and Exit returns to SettingsActivity.
 */
package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class EchoTestActivityTest {
    private DatagramSocket echo;
    private ActivityController<EchoTestActivity> controller;
    private EchoTestActivity activity;

    /**
     * Destroys the activity unless the test already did so and set controller to null, so the
     * activity is never destroyed twice.
     */
    @After
    public void close() {
        if (echo != null) {
            echo.close();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Sends every packet back to its sender until closed, as the RTP echo service does. */
    private void startEcho() throws IOException {
        // Binds the second loopback address on port 9000, which is where the activity sends given
        // the ip extra set in launch().
        echo = new DatagramSocket(new InetSocketAddress("127.0.0.2", 9000));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                try {
                    while (true) {
                        // Closing the socket makes receive() throw, which ends the loop; the
                        // daemon flag keeps the thread from holding the JVM open.
                        echo.receive(packet);
                        echo.send(packet);
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void waitForResult(final String text, int color) throws Exception {
        TestHost.idleUntil(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(((TextView) activity.findViewById(R.id.echoTestTextView)).getText().toString());
            }
        });
        // The colour is read from the background of the window's root view, which the activity
        // sets as a ColorDrawable.
        ColorDrawable background = (ColorDrawable) activity.findViewById(android.R.id.content).getRootView().getBackground();
        assertEquals(color, background.getColor());
    }

    private void launch() throws IOException {
        TestHost.setWifiAddress("127.0.0.1");
        // The device records in real time, 8 samples a millisecond (RealTimeAudioTrack plays so).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Sleeps one millisecond per 8 samples, so a 160-sample read takes 20 ms.
                    Thread.sleep(sizeInShorts / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
        Intent intent = new Intent(TestHost.app(), EchoTestActivity.class).putExtra("ip", "127.0.0.2");
        controller = Robolectric.buildActivity(EchoTestActivity.class, intent).setup();
        activity = controller.get();
    }

    @Test
    public void echoTurnsGoodThenBadWhenItStops() throws Exception {
        startEcho();
        launch();
        waitForResult("Good", Color.GREEN);
        // Past the jitter buffer's delay, the stream plays from it.
        TestHost.idleFor(1500);
        waitForResult("Good", Color.GREEN);

        echo.close();
        // With the echo gone, no packets come back, and the result must turn to Bad.
        waitForResult("Bad", Color.RED);

        startEcho();
        // Reset clears the result to Waiting before the restarted echo turns it to Good again.
        activity.findViewById(R.id.echo_test_reset_button).performClick();
        waitForResult("Waiting...", Color.DKGRAY);
        waitForResult("Good", Color.GREEN);
    }

    @Test
    public void destroyedWhileLaunchingItStreamsNothingAndRestoresTheHandler() throws Exception {
        // Saved so the test can check that the activity leaves the process-wide handler as it
        // found it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        echo = new DatagramSocket(new InetSocketAddress("127.0.0.2", 9000));
        // A one-second timeout lets the final receive show that nothing was sent.
        echo.setSoTimeout(1000);
        // The launch waits in the task queue until the activity is gone.
        final List<Runnable> queued = new ArrayList<Runnable>();
        // Every AsyncTask is held in this list instead of running, so the activity can be
        // destroyed before its launch work starts.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                queued.add(task);
            }
        });
        launch();
        controller.pause().stop().destroy();
        controller = null;
        // Runs the held launch task only now, after the activity has been destroyed.
        queued.get(0).run();
        TestHost.idleFor(500);

        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
        try {
            echo.receive(new DatagramPacket(new byte[2048], 2048));
            fail("RTP streamed after the activity was destroyed");
        } catch (SocketTimeoutException expected) {
            // Nothing was started.
        }
    }

    @Test
    public void withoutEchoItKeepsWaitingAndExitReturnsToSettings() throws Exception {
        launch();
        // Without an echo nothing comes back, so the result stays Waiting, even after another 1.5
        // s.
        waitForResult("Waiting...", Color.DKGRAY);
        TestHost.idleFor(1500);
        waitForResult("Waiting...", Color.DKGRAY);

        activity.findViewById(R.id.echoTestExitButton).performClick();
        // Exit finishes the activity and opens SettingsActivity.
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
