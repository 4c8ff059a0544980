/*
 * Announces a nurse-call server and an RTP echo service over mDNS on the loopback address and
 * checks how SettingsActivity lists and uses them. Picking the server entry fills the IP field.
 * Picking the echo entry disables the device ID, and Connect then opens EchoTestActivity. Refresh
 * restarts discovery, and stopping the activity closes its JmDNS instance.
 */
package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private JmDNS announcer;

    @After
    public void close() throws Exception {
        announcer.close();
    }

    @Test
    public void discoveredServersFillTheAddressAndEchoEntriesOpenTheEchoTest() throws Exception {
        // The server's announcements, from this machine.
        announcer = JmDNS.create(InetAddress.getByName("127.0.0.1"));
        announcer.registerService(ServiceInfo.create("_tekcare._tcp.local.", "Nurse Call", TekCAREProtocol.PORT, "server"));
        announcer.registerService(ServiceInfo.create("_tekcarertpecho._udp.local.", "RTPECHO", 9000, "echo"));

        TestHost.setWifiAddress("127.0.0.1");
        // Starts with an empty server IP so that no server is chosen beforehand.
        TestHost.readySettings("", -1, false);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        final SettingsActivity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.discovered_servers);
        TestHost.idleUntil("both services", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Server entries show the bare address; echo entries add an ECHOTEST prefix.
                return activity.discoveredServersList.equals(Arrays.asList("127.0.0.1", "ECHOTEST 127.0.0.1"));
            }
        });
        EditText ip = (EditText) activity.findViewById(R.id.ipAddress);
        EditText deviceId = (EditText) activity.findViewById(R.id.deviceId);

        shadowOf(list).performItemClick(0);
        assertEquals("127.0.0.1", ip.getText().toString());
        assertTrue(deviceId.isEnabled());

        // Choosing the echo entry puts the prefixed text into the IP field and disables the device
        // ID field.
        shadowOf(list).performItemClick(1);
        assertEquals("ECHOTEST 127.0.0.1", ip.getText().toString());
        assertFalse(deviceId.isEnabled());
        activity.findViewById(R.id.connectButton).performClick();
        Intent echoTest = shadowOf(activity).getNextStartedActivity();
        assertEquals(EchoTestActivity.class.getName(), echoTest.getComponent().getClassName());
        // Connect passes EchoTestActivity the address without the prefix and does not store the
        // echo entry as the server IP.
        assertEquals("127.0.0.1", echoTest.getStringExtra("ip"));
        assertFalse(LocalSettings.getInstance(activity).validServerIp());

        activity.findViewById(R.id.refreshButton).performClick();
        // Refresh empties the list to a single placeholder until discovery answers again.
        assertEquals(Arrays.asList("Loading..."), activity.discoveredServersList);
        TestHost.idleUntil("rediscovery", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.discoveredServersList.size() == 2;
            }
        });

        // Kept before stopping because the activity clears its own reference on stop.
        final JmDNSImpl listening = (JmDNSImpl) activity.jmdns;
        controller.pause().stop();
        assertNull(activity.jmdns);
        // Closing may finish on another thread, so the test waits for the instance to report
        // cancelled or closed.
        TestHost.idleUntil("JmDNS closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listening.isCanceled() || listening.isClosed();
            }
        });
    }
}
