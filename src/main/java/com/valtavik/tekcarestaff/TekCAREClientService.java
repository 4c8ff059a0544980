/*
 * Keeps one server connection alive for the app, reconnects after failures with growing delays,
 * and routes messages between that connection and whichever handler is currently receiving them.
 * Lines from the connection's Behavior callbacks go to incomingHandler. That is either an
 * activity's handler, installed through LocalBinder.attachForeground, or the built-in background
 * handler, which turns notification commands into system notifications. Outgoing commands pass
 * through outgoingHandler on the main looper and are written on an AsyncTask, but only while
 * connected. Connection attempts run as ConnectTask, started by TIMED_CONNECT_MSG on timedHandler;
 * a failed attempt schedules the next one through the exponential timer and starts a repeating
 * fault tone. The connection, incomingHandler and the isConnecting flag are shared across threads
 * and are mostly read and written inside blocks synchronized on the service.
 */
package com.valtavik.tekcarestaff;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.valtavik.tekcarestaff.audio.BufferedAudioRecordStreamer;
import com.valtavik.tekcarestaff.audio.Streamer;

import java.util.ArrayList;

public class TekCAREClientService extends Service {

    //**********************Constants***********************************
    private static final long[] VIBRATION_PATTERN = new long[] {0, 200};
    /**
     * Also used as the PendingIntent request code of the foreground notification's tap action.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 999;
    /**
     * Posted by onDestroy as the "service stopped" notice and cancelled again in onCreate, so a
     * fresh start removes it.
     */
    private static final int OFFLINE_NOTIFICATION_ID = 998;
    //*******************************************************************

    private static final String TAG = TekCAREClientService.class.getSimpleName();

    /**
     * Swapped by attachForeground and detachForeground; volatile so the swap is seen by the
     * connection callbacks and AsyncTask callbacks that read it.
     */
    private volatile Handler incomingHandler;        //Incoming handler
    private Handler backgroundIncomingHandler;      //Default handler
    private Handler timedHandler;       //Handles the reconnect process
    private Handler outgoingHandler;        //Outgoing handler
    /**
     * Null until LaunchAudioTask builds it on a worker thread; set back to null when streaming
     * ends or the service is destroyed.
     */
    private volatile Streamer streamer;
    private LocalSettings settings;
    private TonePlayer tonePlayer;

    private PowerManager.WakeLock partialWakeLock;

    /**
     * Replaced only in updateConnection; every other method works on whatever instance is current
     * when it runs.
     */
    private volatile TekCAREConnection connection;
    /**
     * True from the moment an attempt is queued until an attempt succeeds. A failed attempt leaves
     * it true, so updateConnection does not rebuild the connection while retries are scheduled;
     * only changed settings make it build a new one.
     */
    private volatile boolean isConnecting = false;
    /**
     * Set by goOffline and cleared by updateConnection; while true, unexpectedDisconnection does
     * nothing, so a drop caused by going offline does not trigger a reconnect.
     */
    private volatile boolean goingOffline = false;

    private ConnectionBehavior connectionBehavior = new ConnectionBehavior();
    /**
     * Reset after a successful connect and when an activity attaches while disconnected, so the
     * next computed retry delay drops back to 1000 ms.
     */
    private ConnectionTimer connectionTimer = new ExponentialConnectionTimer();

    private class ConnectionBehavior implements TekCAREConnection.Behavior {
        @Override
        public void messageReceived(String serverMessage) {
            // Lines starting with "O " are consumed here and never reach incomingHandler; the
            // second parsed element is read as an integer, and any nonzero value allows locked
            // offline.
            if (serverMessage.startsWith("O ")) {
                ArrayList<DBScanJNI.OutputObject> line = TekCAREProtocol.parseLine(serverMessage);
                boolean allowLockedOffline = ((DBScanJNI.OutputInteger)line.get(1)).getValue() != 0;
                LocalSettings.getInstance(TekCAREClientService.this)
                        .setAllowLockedOffline(allowLockedOffline);

            } else {
                // Every other line is queued to the handler current at this moment, so a line
                // arriving after detachForeground goes to the background handler.
                incomingHandler.obtainMessage(TekCAREApplication.COMMAND_MSG, serverMessage).sendToTarget();
                ThreadingHelper.logThread("Passing message");
            }
        }

        @Override
        public void unexpectedDisconnection() {
            if (goingOffline) {
                // Shutdown happened while unexpectedDisconnection() is being called, bail now
                Log.e(TAG, "UnexpectedDisconnection received while going offline.");
                return;
            }

            if (isConnecting) {
                Log.e(TAG, "UnexpectedDisconnection received while connecting.");
            }

            Log.w(TAG, "Reconnect triggered by unexpected disconnection");
            clearNotifications();
            // TIMED_CONNECT_MSG starts a ConnectTask on the main looper, which is where
            // AsyncTask.execute has to be called from.
            timedHandler.sendEmptyMessage(TekCAREApplication.TIMED_CONNECT_MSG);
        }
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "Lifecycle On Create");
        super.onCreate();
        settings = LocalSettings.getInstance(this);
        tonePlayer = ((TekCAREApplication)getApplication()).getTonePlayer();
        outgoingHandler = new ServiceOutgoingHandler();
        backgroundIncomingHandler = new BackgroundIncomingHandler();
        // Until an activity attaches, incoming lines are handled by the background handler.
        incomingHandler = backgroundIncomingHandler;
        timedHandler = new ServiceTimedHandler();
        // Continue to run service after screen turns off
        partialWakeLock = ((PowerManager)getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Acquired once here and released in onDestroy; keeping the CPU awake lets the reconnect
        // timer and fault tone run with the screen off.
        partialWakeLock.acquire();
        // Start as a foreground service
        startForeground(FOREGROUND_NOTIFICATION_ID,
                createForegroundNotificationBuilder().build());
        //Cancel existing notification
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
                .cancel(OFFLINE_NOTIFICATION_ID);
    }

    /**
     * This always gets called, and doesn't initiate a connection if the
     * connection was already established.  It must be synchronized to
     * avoid multiple creations.
     */
    private synchronized void updateConnection() {
        // Any start or bind clears the offline shutdown state, so later unexpected disconnections
        // trigger reconnects again.
        goingOffline = false;

        // Settings are read on every call so the current connection can be compared against
        // possibly changed server, device, size, guid and lock values.
        String ip = settings.getServerIp();
        int deviceId = settings.getDeviceId();
        Point size = settings.getSize();
        String guid = settings.getGuid();
        boolean locked = settings.getLocked();

        //Check if connection already exists
        if (connection == null
                //Reconnect unless we are already trying to connect
                || (connection != null && !isConnecting && !connection.isConnected())
                //Make sure do not create an identical connection that is already connected
                || (connection != null && !connection.wouldCreateEqual(
                        connectionBehavior, ip, deviceId, guid, size, locked))) {

            // Only a connection that is still connected is released here; one that is already
            // disconnected is simply replaced.
            if (connection != null && connection.isConnected()) {
                //Try disconnect if somehow is still connected
                Log.v(TAG, "Cleaning old connection in service.");
                connection.release();
            }
            //Create a new connection (but not connected yet)
            connection = new TekCAREConnection(
                    connectionBehavior, ip, deviceId, guid, size, locked);
            Log.v(TAG, "Service about to launch connecting task.");

            Log.w(TAG, "Connection from service starting");
            // This is set before TIMED_CONNECT_MSG is queued so that a second call arriving before
            // the task runs does not build another connection.
            isConnecting = true;
            // The connect itself runs later in ConnectTask, started from the main looper.
            timedHandler.sendEmptyMessage(TekCAREApplication.TIMED_CONNECT_MSG);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(TAG, "onStartCommand running on " + Thread.currentThread());
        Log.v(TAG, "Lifecycle On Start Command");
        updateConnection();
        Log.v(TAG, "Service Started");
        // The system will not restart the service on its own after killing it; a new start or bind
        // is needed to reconnect.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.w(TAG, "onBind running on " + Thread.currentThread());
        Log.v(TAG, "Lifecycle On Binding");
        updateConnection();
        // Binding also creates or refreshes the connection, so an activity can bind without
        // starting the service first.
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * In-process binder: bound clients call these methods directly on the service's objects, on
     * the caller's thread.
     */
    public class LocalBinder extends Binder {
        /**
         * Called by activity when the activity is visible and wants to be
         * notified about incoming messages.
         * @param foregroundHandler MainActivity handler
         * @return outgoingHandler connection messages should be sent back to
         */
        public Handler attachForeground(Handler foregroundHandler) {
            synchronized (TekCAREClientService.this) {
                incomingHandler = foregroundHandler;
                ThreadingHelper.logThread("attaching foreground");
                // When connected, pending notifications are cleared and the server is asked to
                // refresh the screen.
                if (isConnected()) {
                    sendForeground();
                } else {
                    // When not connected, the activity immediately gets an ERROR line. The backoff
                    // reset does not change an attempt already queued; it only shortens delays
                    // computed after the next failure.
                    foregroundHandler.obtainMessage(TekCAREApplication.COMMAND_MSG,
                            "ERROR " + getString(R.string.locatingServer)).sendToTarget();
                    connectionTimer.resetConnectionAttempts();
                }
                // The activity posts COMMAND_MSG strings to this handler to send them to the
                // server.
                return outgoingHandler;
            }
        }

        /**
         * Called by activity when it's becoming not visible.  We will
         * send incoming messages to backgroundHandler instead.
         */
        public void detachForeground() {
            synchronized (TekCAREClientService.this) {
                incomingHandler = backgroundIncomingHandler;
                ThreadingHelper.logThread("detaching foreground");
                // The hide command, like every command, is dropped if the connection is down when
                // the outgoing handler processes it.
                sendHide();
            }
        }

        public void launchAudioStreaming() {
            Log.i(TAG, "Launching audio streaming");
            // The streamer is built off the main thread; when it is ready, its listening port is
            // reported to the server.
            new LaunchAudioTask().execute();
        }

        /**
         * Starts streaming audio to the server on the given port.
         */
        public void connectAudioStreaming(int port) {
            synchronized (TekCAREClientService.this) {
                // Requires launchAudioStreaming to have finished creating the streamer; the
                // server's port is reached at the configured server address.
                streamer.startStreaming(settings.getServerIp(), port);
            }
        }

        public void endAudioStreaming() {
            TekCAREClientService.this.endAudioStreaming();
        }

        public void goOffline() {
            // Set before anything else so a disconnection caused by this shutdown is ignored by
            // ConnectionBehavior.
            goingOffline = true;
            // The offline command is only queued here; it is written later by a SendMessageTask,
            // after this method returns.
            sendOfflineConfirmation();
            // The persisted flag makes ConnectTask stop the service instead of retrying if an
            // attempt finishes after this point.
            LocalSettings.getInstance(TekCAREClientService.this).setOffline(true);

            // Cancel future timed connection attempts
            timedHandler.removeMessages(TekCAREApplication.TIMED_FAULT_MSG);
            timedHandler.removeMessages(TekCAREApplication.TIMED_CONNECT_MSG);

            clearNotifications();
            // As with any Android service that is also bound, it is destroyed only once no client
            // remains bound too.
            stopSelf();     //Stopping the service
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Lifecycle On Destroy");
        super.onDestroy();
        // Removes the foreground notification before the offline notice replaces it; the offline
        // notice outlives the service.
        stopForeground(true);
        createServiceStoppedNotification();
        // Clearing both timers prevents a connect attempt or fault tone from running after
        // destruction.
        timedHandler.removeMessages(TekCAREApplication.TIMED_FAULT_MSG);
        timedHandler.removeMessages(TekCAREApplication.TIMED_CONNECT_MSG);
        connection.release();
        if (streamer != null) {
            streamer.release();
            streamer = null;
        }
        // Balances the single acquire in onCreate.
        partialWakeLock.release();
    }

    public int getDeviceId() {
        return connection.getDeviceId();
    }

    public boolean isConnected() {
        // False before the first updateConnection has created a connection.
        return connection != null && connection.isConnected();
    }

    private void sendForeground() {
        clearNotifications();
        // Clears notifications first, because the refreshed screen shows the same content.
        sendCommand(TekCAREProtocol.getRefreshScreenCommand());
    }

    private void sendHide() {
        sendCommand(TekCAREProtocol.getHideScreenCommand());
    }

    private void sendOfflineConfirmation() {
        // The connection is told first, so its own handling of the coming disconnection can take
        // going offline into account.
        connection.goingOffline();
        sendCommand(TekCAREProtocol.getGoOfflineCommand());
    }

    private void sendCommand(String line) {
        // Always posts through the main looper; ServiceOutgoingHandler decides at handling time
        // whether the line is sent or dropped.
        outgoingHandler.obtainMessage(TekCAREApplication.COMMAND_MSG, line).sendToTarget();
    }

    /**
     * The chat id doubles as the notification id, matching createNotification.
     */
    public void clearNotificationChannel(int chatId) {
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(chatId);
    }

    /**
     * Posts or replaces the notification for one chat, briefly waking the screen. Using chatId as
     * the id means a newer message for the same chat replaces the older one.
     */
    public void createNotification(int chatId, int originId, String text, int toneId) {
        PowerManager.WakeLock notificationWakeLock = ((PowerManager)getApplicationContext()
                .getSystemService(POWER_SERVICE)).newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "");
        // Held only until the notification has been posted below; the ACQUIRE_CAUSES_WAKEUP flag
        // turns the screen on.
        notificationWakeLock.acquire();

        Intent intent = new Intent(this, MainActivity.class);
        // With scheme, scheme-specific part and fragment, chatId 5 and originId 12 produce
        // "notification:5#12", which MainActivity can parse back.
        Uri data = Uri.fromParts(
                "notification", Integer.toString(chatId), Integer.toString(originId));
        intent.setData(data);
        Log.d(TAG, "Created intent with data: " + intent.getDataString());
        // chatId as the request code gives each chat its own PendingIntent; FLAG_UPDATE_CURRENT
        // updates an existing one for that chat with the new data.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                TekCAREClientService.this, chatId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.status_bar_icons)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.launcher_icon))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(text)
                .setLights(Color.BLUE, 300, 100)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setShowWhen(true)
                .setContentIntent(pendingIntent);

        // NO_TONE_ID posts the notification with no sound and no vibration.
        if (toneId != TekCAREProtocol.NO_TONE_ID) {
            // The tone is a raw resource of this package, addressed by the name returned for the
            // tone id.
            Uri notificationTone = Uri.parse(
                    "android.resource://" + getPackageName() + "/"
                            + TekCAREProtocol.getTone(toneId));
            Log.v(TAG, "Notifiying with tone " + notificationTone);
            // The sound plays on the audio stream chosen by the tone player.
            builder.setSound(notificationTone, tonePlayer.getToningStream());
            builder.setVibrate(VIBRATION_PATTERN);
        }
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
                .notify(chatId, builder.build());
        notificationWakeLock.release();
    }

    /**
     * The text is recomputed from isConnected at the moment of the call; ConnectTask calls this
     * after every attempt.
     */
    public void updateForegroundNotification() {
        // Re-post the foreground notification to update the text
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
                .notify(FOREGROUND_NOTIFICATION_ID, createForegroundNotificationBuilder().build());
    }

    private void createServiceStoppedNotification() {
        Intent openAppIntent = new Intent(this, MainActivity.class);
        // Request code 0 with no flags; tapping opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0 , openAppIntent, 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.offlineMessage))
                .setLights(Color.BLUE, 300, 100)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(VIBRATION_PATTERN)
                .setShowWhen(true)
                .setSmallIcon(R.mipmap.status_bar_icons)
                .setLargeIcon(
                        BitmapFactory.decodeResource(getResources(), R.mipmap.launcher_icon))
                .setContentIntent(pendingIntent)
                .build();
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
                .notify(OFFLINE_NOTIFICATION_ID, notification);
    }

    private NotificationCompat.Builder createForegroundNotificationBuilder() {
        Intent openAppIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, FOREGROUND_NOTIFICATION_ID, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Reflects the connection state when the builder is created, including at onCreate, before
        // any connect.
        String text = isConnected() ? getString(R.string.connectedMessage) : getString(R.string.disconnectedMessage);
        return (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.mipmap.status_bar_icons)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.launcher_icon))
                .setContentIntent(pendingIntent);
    }

    /**
     * cancelAll removes every notification the app has posted, including chat notifications and
     * the offline notice.
     */
    private void clearNotifications() {
        Log.v(TAG, "Cancelling notifications");
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    private void endAudioStreaming() {
        Log.v(TAG, "Ending audio streaming");
        // After this the streamer is null, so another stream needs a new launchAudioStreaming
        // before connectAudioStreaming.
        streamer.endStreaming();
        streamer = null;
    }

    /**
     * Generates a sequence of progressively longer delays to implement an
     * exponential backoff on reconnection attempts.
     */
    private static class ExponentialConnectionTimer implements TekCAREClientService.ConnectionTimer {

        /**
         * Counts calls since the last reset, which in this service means failed attempts since the
         * last success or attach.
         */
        private int connectionAttempts = 0;

        /**
         * Number of attempts to make before raising to the next power of 2.
         */
        private static final int ATTEMPTS_PER_POWER = 30;

        /**
         * The maximum number of <i>powers of 2</i> to allow before limiting the
         * delay construction.
         */
        private static final int MAX_POWERS = 6;

        @Override
        public synchronized int nextConnectionAttempt() {
            // Worked values: attempts 0 to 29 give powers 0 and 1000 ms, 30 to 59 give 2000 ms,
            // and so on. From attempt 180 onward the power is capped at 6, giving 64000 ms.
            int powers = connectionAttempts / ATTEMPTS_PER_POWER;

            if (powers > MAX_POWERS) {
                powers = MAX_POWERS;
            }

            int powerOf2 = 1 << powers;
            Log.w(TAG, "after Power " + powerOf2);

            // Incremented after the delay is computed, so the first call after a reset returns
            // 1000 ms.
            connectionAttempts++;

            return powerOf2 * 1000; // seconds to milliseconds
        }

        @Override
        public synchronized void resetConnectionAttempts() {
            connectionAttempts = 0;
        }
    }

    /**
     * Interface to allow different methods of composing delay times.
     */
    private static interface ConnectionTimer {
        /**
         * Returns the delay in milliseconds before the next attempt and counts that attempt.
         */
        int nextConnectionAttempt();
        void resetConnectionAttempts();
    }

    /**
     * Runs on the main looper so each send can start an AsyncTask from there.
     */
    private class ServiceOutgoingHandler extends Handler {
        public ServiceOutgoingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TekCAREApplication.COMMAND_MSG:
                    if (isConnected()) {
                        // Each command gets its own task. AsyncTask.execute uses the shared serial
                        // executor, so commands go out in queue order and wait behind a running
                        // ConnectTask.
                        new SendMessageTask().execute((String)msg.obj);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Runs on the main thread: TIMED_CONNECT_MSG starts a connection attempt,
     * TIMED_FAULT_MSG plays the disconnect tone every 7 seconds while offline.
     */
    private class ServiceTimedHandler extends Handler {
        public ServiceTimedHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TekCAREApplication.TIMED_CONNECT_MSG:
                    // Each message starts a separate task; queued tasks run one after another on
                    // the serial executor.
                    new ConnectTask().execute();
                    break;
                case TekCAREApplication.TIMED_FAULT_MSG:
                    synchronized (TekCAREClientService.this) {
                        // The tone reschedules itself every 7000 ms only while disconnected. A
                        // successful connect also removes any pending TIMED_FAULT_MSG.
                        if (!isConnected()) {
                            tonePlayer.playTone(TekCAREProtocol.FAULT_TONE_ID);
                            // Keeps the loop alive; the loop ends when a check finds the
                            // connection up or the message is removed.
                            timedHandler.sendEmptyMessageDelayed(TekCAREApplication.TIMED_FAULT_MSG, 7000);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private class ConnectTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Inform the current handler that a connection attempt is starting.
            incomingHandler.obtainMessage(TekCAREApplication.CONNECTING_MSG).sendToTarget();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The blocking connect holds the service monitor, so binder calls that synchronize on
            // the service wait until the attempt finishes.
            synchronized (TekCAREClientService.this) {
                isConnecting = true;
                connection.connect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            synchronized (TekCAREClientService.this) {
                // Refreshed first so the foreground text shows the result of this attempt,
                // whichever way it went.
                updateForegroundNotification();
                if (connection.isConnected()) {
                    // Only a success clears isConnecting, which lets updateConnection rebuild the
                    // connection again.
                    isConnecting = false;
                    connectionTimer.resetConnectionAttempts();

                    settings.setLastConnection(System.currentTimeMillis());

                    //Stopping the disconnect tone and reconnect timers
                    timedHandler.removeMessages(TekCAREApplication.TIMED_FAULT_MSG);
                    timedHandler.removeMessages(TekCAREApplication.TIMED_CONNECT_MSG);

                    // The offline flag checked here is the one persisted by goOffline.
                    if (settings.getOffline()) {
                        // Offline was requested, done with the service now
                        stopSelf();
                    } else if (incomingHandler == backgroundIncomingHandler) {
                        // We are not in the foreground
                        sendHide();
                    }
                } else if (settings.getOffline()) {
                    // No established connection, no need to reconnect
                    stopSelf();
                } else {
                    Log.w(TAG, "Scheduling next connection");
                    // On the first failure after a reset this is 1000 ms.
                    int delay = connectionTimer.nextConnectionAttempt();
                    timedHandler.sendEmptyMessageDelayed(TekCAREApplication.TIMED_CONNECT_MSG, delay);
                    // CONNECT_FAILED_MSG carries the delay in ms in arg1 and the connection's error as
                    // obj.
                    incomingHandler.obtainMessage(
                            TekCAREApplication.CONNECT_FAILED_MSG, delay, 0, connection.getError()).sendToTarget();

                    // Start the disconnect tone if it is not running yet
                    if (!timedHandler.hasMessages(TekCAREApplication.TIMED_FAULT_MSG)) {
                        timedHandler.sendEmptyMessage(TekCAREApplication.TIMED_FAULT_MSG);
                    }
                }
            }
        }
    }

    private class SendMessageTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... lines) {
            // The connection field is read when the task runs, so a line queued before a reconnect
            // is written to the current connection.
            for (String line : lines) {
                connection.sendMessage(line);
            }
            return null;
        }
    }

    private class LaunchAudioTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Written on the worker thread; the volatile field makes it visible to onPostExecute
            // and binder calls.
            streamer = new BufferedAudioRecordStreamer(TekCAREClientService.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            synchronized (TekCAREClientService.this) {
                // Runs on the main thread once the streamer exists, reporting the port it listens
                // on.
                sendCommand(TekCAREProtocol.getAudioResponseCommand(streamer.getListeningPort()));
            }
        }
    }

    /**
     * Handles server lines while no activity is attached; it deals only with audio end and
     * notification commands.
     */
    private class BackgroundIncomingHandler extends Handler {
        public BackgroundIncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TekCAREApplication.COMMAND_MSG:
                    String serverMessage = (String)msg.obj;
                    Log.v(TAG, "Service received message: " + serverMessage);

                    ArrayList<DBScanJNI.OutputObject> command = TekCAREProtocol.parseLine(serverMessage);
                    // A line that parses to nothing is ignored.
                    if (command.isEmpty()) {
                        break;
                    }

                    // The type is removed, so the indices below count from the first field after
                    // it; for "N", index 1 is not read.
                    DBScanJNI.OutputObject type = command.remove(0);
                    switch (type.toString()) {
                        case "AUEND":
                            // The server ending the stream releases the local streamer.
                            endAudioStreaming();
                            break;
                        case "N":
                            // The fields read are: index 0 chat id, 2 origin id, 3 tone id and 4
                            // the notification text.
                            int chatId = ((DBScanJNI.OutputInteger)command.get(0)).getValue();
                            int originId = ((DBScanJNI.OutputInteger)command.get(2)).getValue();
                            int tone = ((DBScanJNI.OutputInteger)command.get(3)).getValue();
                            String text = ((DBScanJNI.OutputString)command.get(4)).getValue();
                            // Empty text clears the notification for the chat
                            if (!text.equals("")) {
                                createNotification(chatId, originId, text, tone);
                            } else {
                                clearNotificationChannel(chatId);
                            }
                            break;
                        case "ERROR":
                            // Errors are left to the foreground activity
                            break;
                    }
                    // Unknown command types fall through the inner switch and are ignored.
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
