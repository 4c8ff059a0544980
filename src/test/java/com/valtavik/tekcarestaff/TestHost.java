package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part in tests: settings as a finished setup leaves them, the service started
 * and bound as Android would, the main looper run while waiting, and a nurse-call server played
 * on loopback.
 */
class TestHost {
    /** The service that startService started. */
    static ServiceController<TekCAREClientService> service;

    static Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    static LocalSettings readySettings(String serverIp, int deviceId, boolean locked) {
        Application app = app();
        // The device's "animator duration scale: off", so that no animation runs the clock ahead.
        ValueAnimator.setDurationScale(0f);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        LocalSettings settings = LocalSettings.getInstance(app);
        settings.setServerIp(serverIp);
        settings.setDeviceId(deviceId);
        settings.setSize(new Point(800, 480));
        settings.setLocked(locked);
        return settings;
    }

    /** The pool that the app's TonePlayer plays tones and key clicks through. */
    static SoundPool soundPool() {
        return ReflectionHelpers.getField(((TekCAREApplication) app()).getTonePlayer(), "toneSoundPool");
    }

    /** Installs an activity that handles the intent, as a browser or mail app would. */
    static void installHandlerFor(Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "handler";
        handler.activityInfo.name = "Handler";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    static void setWifiAddress(String address) throws IOException {
        WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** Creates and starts the client service and lets activities bind to it. */
    static ServiceController<TekCAREClientService> startService() {
        Intent intent = new Intent(app(), TekCAREClientService.class);
        service = Robolectric.buildService(TekCAREClientService.class, intent).create().startCommand(0, 1);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), TekCAREClientService.class), service.get().onBind(intent));
        return service;
    }

    /**
     * Starts the service and MainActivity as the launcher would, against a server on loopback
     * that answers the handshake with firstReply, and waits until the service is connected.
     */
    static ActivityController<MainActivity> connectedMain(Server server, boolean locked) throws Exception {
        readySettings("127.0.0.1", 5, locked);
        startService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("connection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.get().isConnected();
            }
        });
        assertEquals("CLIENT ANDROID [ 1 2 ] 5 \"" + LocalSettings.getInstance(app()).getGuid()
                + "\" " + (locked ? 1 : 0) + " 800 480", server.next());
        // What follows the handshake (H and R, by how binding and connecting interleave) is not
        // the test's concern.
        idleFor(300);
        server.received.clear();
        return controller;
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds or ten seconds pass. */
    static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idleFor(10);
        }
    }

    /** Runs the main looper for the given time, its clock keeping pace. */
    static void idleFor(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
    }

    /** A nurse-call server on 127.0.0.1:50070 that answers every handshake with firstReply. */
    static class Server implements AutoCloseable {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        private final ServerSocket serverSocket;
        private volatile PrintWriter out;
        private volatile Socket client;

        Server(final String firstReply) throws IOException {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress("127.0.0.1", TekCAREProtocol.PORT));
            Thread acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!serverSocket.isClosed()) {
                        try {
                            Socket socket = serverSocket.accept();
                            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
                            String line = in.readLine();
                            received.add(line);
                            writer.println(firstReply);
                            client = socket;
                            out = writer;
                            while ((line = in.readLine()) != null) {
                                received.add(line);
                            }
                        } catch (IOException e) {
                            // The client went away, or the server closed.
                        }
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        void send(String line) {
            out.println(line);
        }

        /** The next non-empty line the client sent, running the main looper meanwhile; null after five seconds. */
        String next() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                String line = received.poll(10, TimeUnit.MILLISECONDS);
                if (line != null && !line.isEmpty()) {
                    return line;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            return null;
        }

        void dropClient() throws IOException {
            client.close();
        }

        @Override
        public void close() throws IOException {
            serverSocket.close();
            if (client != null) {
                client.close();
            }
        }
    }
}
