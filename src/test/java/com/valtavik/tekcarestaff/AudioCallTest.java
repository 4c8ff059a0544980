/*
 * Drives a full audio call through the running service. The test server sends call commands over
 * the control connection, while a local UDP socket acts as the far end of the RTP stream and
 * echoes packets back. The test checks the port the client announces, the RTP header and payload
 * size, that echoed audio reaches the client's streamer, and that after AUEND the streamer is
 * dropped, audio focus is returned and packets stop.
 */
package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.valtavik.tekcarestaff.audio.BufferedAudioRecordStreamer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCallTest {
    private TestHost.Server server;
    private DatagramSocket rtp;

    @After
    public void close() throws Exception {
        server.close();
        rtp.close();
    }

    @Test
    public void audioCallStreamsRtpBothWaysUntilEnded() throws Exception {
        TestHost.setWifiAddress("127.0.0.1");
        server = new TestHost.Server("");
        TestHost.connectedMain(server, false);
        // Port 0 lets the system pick a free local port, which is then sent to the client in AUFE.
        rtp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        // A 5 second timeout turns a missing packet into a test failure instead of a hang.
        rtp.setSoTimeout(5000);

        server.send("AUC");
        // The client answers with the port its own RTP socket uses; the packets below must come
        // from that same port.
        assertEquals("AUNE 9000", server.next());
        BufferedAudioRecordStreamer streamer = ReflectionHelpers.getField(TestHost.service.get(), "streamer");
        // Counts down once the client's streamer receives its first packet, which here can only be
        // the echo sent back.
        final CountDownLatch echoed = new CountDownLatch(1);
        streamer.setFirstDataReceivedCallback(new BufferedAudioRecordStreamer.FirstDataReceivedCallback() {
            @Override
            public void onFirstDataReceived() {
                echoed.countDown();
            }
        });

        server.send("AUFE " + rtp.getLocalPort());
        TestHost.idleFor(300);
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        rtp.receive(packet);
        // RTP version 2, payload type 0 (PCMU), 160 samples after the 12 byte header.
        assertEquals(172, packet.getLength());
        assertEquals((byte) 0x80, packet.getData()[0]);
        // A zero second byte also means the marker bit is clear.
        assertEquals(0, packet.getData()[1]);
        assertEquals(new InetSocketAddress("127.0.0.1", 9000), packet.getSocketAddress());
        rtp.send(packet);
        assertTrue(echoed.await(5, TimeUnit.SECONDS));

        server.send("AUEND");
        TestHost.idleFor(500);
        assertNull(ReflectionHelpers.getField(TestHost.service.get(), "streamer"));
        // The focus that the call took is given back.
        ShadowAudioManager audio = shadowOf((AudioManager) TestHost.app().getSystemService(Context.AUDIO_SERVICE));
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
        // Packets already on their way may still arrive for a moment; a second on, none may.
        rtp.setSoTimeout(500);
        // Packets are tolerated for one second after AUEND plus idling. Any packet received after
        // that deadline fails the test, and 500 ms of silence ends the loop.
        long drained = System.currentTimeMillis() + 1000;
        try {
            while (true) {
                rtp.receive(packet);
                assertTrue("RTP still streamed after AUEND", System.currentTimeMillis() < drained);
            }
        } catch (SocketTimeoutException expected) {
            // The stream has ended.
        }
    }
}
