/*
 * Shows a touch screen built from protocol lines sent by a background client service, and sends
 * taps back as commands. onCreate first routes to the crash report, offline or settings screens;
 * only otherwise does it start the service and show the empty layout. onStart binds to the service
 * and onStop unbinds, with three flags handling a stop that arrives mid-bind. Once bound, handlers
 * are exchanged through the binder: lines arriving on the main thread either act at once or queue
 * until an "F" or "ERROR" line flushes them into buttons, images, removals and clears. Taps, the
 * back key and notification intents go out through outgoingHandler only while bound.
 */
package com.valtavik.tekcarestaff;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The main Activity mostly responsible for receiving and sending messages, as well as rendering the touch screen UI.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * True from onServiceConnected until doUnbindService; every button, tap and back command is
     * sent only while it is set.
     */
    private boolean isBound = false;
    /**
     * True from the bindService call until onServiceConnected; while set, launchUnbindService only
     * records a cancel request.
     */
    private boolean isBinding = false;
    /**
     * Set when onStop arrives mid-bind; onServiceConnected then unbinds at once instead of
     * attaching.
     */
    private boolean cancelBinding = false;
    /**
     * Set only by launchService in onCreate. onStart binds only when it is set, so an activity
     * that left onCreate early never binds.
     */
    private boolean serviceLaunched = false;
    private TekCAREClientService.LocalBinder binder;
    private GestureDetectorCompat gestureDetector;
    /**
     * Parsed lines wait here in arrival order until an "F" or "ERROR" line flushes them from the
     * front.
     */
    private List<ArrayList<DBScanJNI.OutputObject>> pendingCommands = new LinkedList<ArrayList<DBScanJNI.OutputObject>>();
    private LocalSettings settings;
    private TonePlayer tonePlayer;

    // Handles from the client service.
    private Handler incomingHandler;
    /**
     * Comes from binder.attachForeground and is cleared on unbind; while it is null, sendCommand
     * drops commands.
     */
    private Handler outgoingHandler;

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap not consumed by any view sends BACKGROUND_BUTTON_ID. Back sends the same code
            // while bound.
            if (isBound)
                sendCommand(TekCAREProtocol.getButtonPressCommand(TekCAREProtocol.BACKGROUND_BUTTON_ID));
            // Returning true marks every single tap as consumed, even when nothing was sent.
            return true;
        }
    };

    private Runnable offlineLauncher = new Runnable() {
        @Override
        public void run() {
            // Runs as the action given to NotAPocketHelper.promptToProveNotPocket for the "X"
            // command and for the offline selector. It tells the service to go offline through
            // binder before unbinding, then swaps this screen for OfflineActivity.
            binder.goOffline();
            launchUnbindService();
            Intent activityIntent = new Intent(MainActivity.this, OfflineActivity.class);
            MainActivity.this.startActivity(activityIntent);
            MainActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Lifecycle Create");
        super.onCreate(savedInstanceState);

        settings = LocalSettings.getInstance(this);
        tonePlayer = ((TekCAREApplication) getApplication()).getTonePlayer();

        // A caller can set "skipLogsPrompt" to open this screen while crash logs still exist,
        // without being sent back to CrashReportActivity.
        if (!getIntent().getBooleanExtra("skipLogsPrompt", false)) {
            if (LoggingExceptionHandler.hasAvailableLogs(this)) {
                Log.v(TAG, "crash logs detected");
                Intent activityIntent = new Intent(this, CrashReportActivity.class);
                this.startActivity(activityIntent);
                this.finish();
                // Returning here skips handler and service setup; serviceLaunched stays false, so
                // onStart only logs.
                return;
            }
        }

        incomingHandler = new MainActivityIncomingHandler();

        // Routing order is crash logs, then settings readiness, then the offline flag; the service
        // starts only when all three checks pass.
        if (settings.readyToUse()) {
            if (settings.getOffline()) {
                Log.v(TAG, "offline detected");
                Intent activityIntent = new Intent(this, OfflineActivity.class);
                this.startActivity(activityIntent);
                this.finish();
                // We need to return without doing anything so resources from this activity are not intialized.
                return;
            }

            // Start the service.
            launchService();

            // The activity_main layout must contain R.id.layout, which displayButton and
            // displayImage add views to.
            clearScreen();

            // The detector is created only on this path; onTouchEvent relies on it.
            gestureDetector = new GestureDetectorCompat(this, gestureListener);
            Log.i(TAG, "Lifecycle Create - end");
        } else {
            settings.toastReadyToUseMessage();
            Intent activityIntent = new Intent(this, SettingsActivity.class);
            this.startActivity(activityIntent);
            this.finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The user may have changed the settings.
        if (settings.readyToUse()) {
            if (settings.getOffline()) {
                Log.v(TAG, "offline detected");
                Intent activityIntent = new Intent(this, OfflineActivity.class);
                this.startActivity(activityIntent);
                this.finish();
            }
        } else {
            settings.toastReadyToUseMessage();
            Intent activityIntent = new Intent(this, SettingsActivity.class);
            this.startActivity(activityIntent);
            this.finish();
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "Lifecycle Start");
        super.onStart();

        // Reached when onCreate finished early or offline mode is set; nothing is bound then.
        if (!serviceLaunched || settings.getOffline()) {
            Log.e(TAG, String.format("Unexpected call to onStart with serviceLaunched: %s and offline: %s.", serviceLaunched, settings.getOffline()));
        } else {
            // Causes onServiceConnected when done.
            Log.v(TAG, "About to bind service.");
            launchBindService();
            Log.v(TAG, "After launching bind");
        }
        Log.i(TAG, "Lifecycle Start - end");
    }

    /**
     * Called only in situations when the application no longer needs to display anything.
     */
    @Override
    public void onStop() {
        Log.i(TAG, "Lifecycle Stop");
        super.onStop();
        // Only unbinds; the service was started with startService and keeps running after the
        // activity is stopped.
        launchUnbindService();
        Log.i(TAG, "Lifecycle Stop - end");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent callback");
        // Storing the new intent matters when not yet bound: handleIntent sends nothing now, and
        // onServiceConnected replays getIntent() once the connection is up.
        setIntent(intent);
        handleIntent(intent);
        Log.i(TAG, "onNewIntent callback - end");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed reach here, so buttons and images take their
        // own clicks.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (isBound)
            sendCommand(TekCAREProtocol.getButtonPressCommand(TekCAREProtocol.BACKGROUND_BUTTON_ID));
        else
            super.onBackPressed();
    }

    private void launchService() {
        Log.w(TAG, "Launching service on " + Thread.currentThread());
        startService(new Intent(this, TekCAREClientService.class));
        serviceLaunched = true;
    }

    private void launchBindService() {
        // Set before bindService so a stop that arrives before the callback is caught as a cancel.
        isBinding = true;
        // A stop during an earlier bind no longer holds once the activity starts again.
        cancelBinding = false;
        // With flags 0 there is no BIND_AUTO_CREATE, so this only connects to the service that
        // launchService already started.
        bindService(new Intent(this, TekCAREClientService.class), mConnection, 0);
    }

    private void launchUnbindService() {
        // The connection is still pending, so there is nothing to unbind yet; onServiceConnected
        // checks cancelBinding.
        if (isBinding) {
            Log.d(TAG, "Trying to stop during binding process.");
            cancelBinding = true;
        } else if (isBound) {
            doUnbindService();
        } else {
            Log.e(TAG, "Tried to unbind with service neither binding nor bound.");
        }
    }

    private void doUnbindService() {
        if (isBound) {
            Log.v(TAG, "Unbinding");
            // detachForeground on the binder undoes the attachForeground done in
            // onServiceConnected, before the binder reference is dropped.
            binder.detachForeground();
            unbindService(mConnection);
            isBound = false;
            binder = null;
            // With the handler cleared, sendCommand becomes a no-op until the next bind.
            outgoingHandler = null;
        }
    }

    private void handleIntent(Intent intent) {
        Log.v(TAG, "Inspecting intent data: " + intent.getDataString());
        Uri intentUri = intent.getData();

        // A plain launch with no data URI has nothing to forward.
        if (intentUri == null)
            return;

        // Send this command back to the server if we just got launched from it.
        Log.v(TAG, "Launching intent had scheme: " + intentUri.getScheme());
        Log.v(TAG, "Launching intent had channel: " + intentUri.getSchemeSpecificPart());
        Log.v(TAG, "Launching intent had notification: " + intentUri.getFragment());

        // The expected form is "notification:<channel>#<number>"; for example, "notification:3#7"
        // gives the part "3" and the fragment "7", so getNotificationPressCommand(3, 7) is sent.
        // Non-numeric parts make parseInt throw NumberFormatException.
        if (isBound && intentUri.getScheme().equals("notification")) {
            final String command = TekCAREProtocol.getNotificationPressCommand(Integer.parseInt(intentUri.getSchemeSpecificPart()), Integer.parseInt(intentUri.getFragment()));
            sendCommand(command);
        }
    }

    /**
     * The same instance is needed for both bindService and unbindService.
     */
    private ServiceConnection mConnection = new MainActivityServiceConnection();

    private class MainActivityServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v(TAG, "Entering onServiceConnected callback");

            // Cast the IBinder to the client service's binder.
            binder = (TekCAREClientService.LocalBinder) service;
            // The flags are updated before the cancel check because doUnbindService does nothing
            // unless isBound is true.
            isBinding = false;
            isBound = true;

            if (cancelBinding) {
                doUnbindService();
                cancelBinding = false;
                return;
            }

            // Hands the service our main-thread handler and gets back the handler for outgoing
            // commands.
            outgoingHandler = binder.attachForeground(incomingHandler);

            // Replays the intent that started or last reached the activity, now that a
            // notification press can be sent.
            handleIntent(getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "onServiceDisconnected callback.");

            // Clears the same state as a voluntary unbind, so later commands are dropped.
            doUnbindService();
        }
    }

    /**
     * Downloads one image off the main thread, then adds it as a clickable view. The rectangle is
     * stored as origin plus size; for example, left 10, top 20, right 110, bottom 70 gives x 10, y
     * 20, width 100 and height 50.
     */
    private class ImageDisplayTask extends AsyncTask<String, Void, Bitmap> {
        private static final int errorImage = R.drawable.error;
        private int buttonId;
        private int x;
        private int y;
        private int width;
        private int height;

        private ImageDisplayTask(int buttonId, int left, int top, int right, int bottom) {
            this.buttonId = buttonId;
            this.x = left;
            this.y = top;
            this.width = right - left;
            this.height = bottom - top;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, so adding the view to the layout here is allowed.
            displayImage(bitmap, buttonId, x, y, width, height);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            final String url = urls[0];
            Bitmap result;
            try {
                URL u = new URL(url);
                InputStream s = u.openConnection().getInputStream();
                // Only an IOException falls back to the error drawable; if the data cannot be
                // decoded, decodeStream returns null and the view shows no bitmap.
                result = BitmapFactory.decodeStream(s);
                s.close();
            } catch (IOException e) {
                Log.e(TAG, "Caught " + e.getMessage(), e);
                result = BitmapFactory.decodeResource(getResources(), errorImage);
            }

            return result;
        }
    }

    @SuppressLint("HandlerLeak")
    private class MainActivityIncomingHandler extends Handler {
        public MainActivityIncomingHandler() {
            // Binding to the main looper runs every message on the UI thread, whichever thread
            // posts it.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // CONNECT_FAILED_MSG carries the error text in obj and the progress duration in
                // milliseconds in arg1.
                case TekCAREApplication.CONNECT_FAILED_MSG: {
                    final String errorText = (String) msg.obj;
                    final int maxDuration = msg.arg1;
                    displayError(errorText, maxDuration);
                    break;
                }
                // COMMAND_MSG carries one protocol line as a String in obj.
                case TekCAREApplication.COMMAND_MSG: {
                    final String messageOnMainThread = (String) msg.obj;
                    Log.i(TAG, "Received message: " + messageOnMainThread);

                    if (messageOnMainThread == null || messageOnMainThread.isEmpty()) {
                        Log.e(TAG, "Prevented adding a null message to the queue");
                        break;
                    }

                    // The first element's toString is the command name; the elements after it are
                    // typed arguments.
                    final ArrayList<DBScanJNI.OutputObject> result = TekCAREProtocol.parseLine(messageOnMainThread);
                    if (result.isEmpty())
                        break;

                    final String firstArg = result.get(0).toString();
                    switch (firstArg) {
                        case "X":
                            NotAPocketHelper.promptToProveNotPocket(MainActivity.this, offlineLauncher);
                            break;
                        case "U":
                            final String url = ((DBScanJNI.OutputString) result.get(1)).getValue();
                            launchUrl(url);
                            break;
                        case "N":
                            // An "N" line carries the tone id at position 4 and the text at
                            // position 5; a tone plays only when the text is not empty.
                            final int toneId = ((DBScanJNI.OutputInteger) result.get(4)).getValue();
                            final String notificationText = ((DBScanJNI.OutputString) result.get(5)).getValue();
                            if (!notificationText.equals(""))
                                tonePlayer.playTone(toneId);
                            break;
                        case "F":
                            // "F" itself is not queued; it applies every line queued since the
                            // last flush, in order.
                            flushPendingCommands();
                            break;
                        case "AUC":
                            binder.launchAudioStreaming();
                            break;
                        case "AUFE":
                            final int channel = ((DBScanJNI.OutputInteger) result.get(1)).getValue();
                            binder.connectAudioStreaming(channel);
                            break;
                        case "AUEND":
                            binder.endAudioStreaming();
                            break;
                        default:
                            // Drawing commands such as "B", "I", "R" and "C" wait here. "ERROR" is
                            // queued too and forces a flush, but handleCommand has no case for it,
                            // so it only makes the earlier lines render.
                            pendingCommands.add(result);
                            if (result.get(0).toString().equals("ERROR")) {
                                flushPendingCommands();
                            }
                            break;
                    }
                    break;
                }
                default:
                    // Messages other than these two go to the default Handler behaviour.
                    super.handleMessage(msg);
            }
        }
    }

    private void displayError(String errorText, int millis) {
        // Replaces the whole layout, which drops the views the server drew; a later "C" command
        // restores the normal layout.
        setContentView(R.layout.activity_main_disconnected);

        final ProgressBar pb = (ProgressBar) findViewById(R.id.connectingLoading);
        // Animates the bar from 0 to 100 over millis, and repeatCount 1 plays it twice; for
        // example, arg1 5000 fills the bar twice over about ten seconds.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(pb, "progress", 0, 100);
        progressAnimator.setDuration(millis);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setRepeatCount(1);
        progressAnimator.start();

        final TextView errorFeedback = (TextView) findViewById(R.id.disconnected_message);
        // This scrolls the errors as more may added.
        errorFeedback.setText(errorText);
        // Without a movement method, a TextView does not scroll text longer than its height.
        errorFeedback.setMovementMethod(new ScrollingMovementMethod());

        // When allowed, let the user explicitly select offline mode.
        if (settings.getAllowOffline()) {
            final View offlineSelector = findViewById(R.id.click_offline);
            offlineSelector.setVisibility(View.VISIBLE);

            offlineSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotAPocketHelper.promptToProveNotPocket(MainActivity.this, offlineLauncher);
                }
            });
        }
    }

    private void launchUrl(String urlPath) {
        // decodeUrl turns the protocol path into a full address using the configured server IP.
        String goodUrl = TekCAREProtocol.decodeUrl(urlPath, settings.getServerIp());
        Uri address = Uri.parse(goodUrl);
        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);

        // If no installed app can open the address, the link is skipped instead of calling
        // startActivity, which would throw ActivityNotFoundException.
        if (openLinkIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(openLinkIntent);
        }
    }

    private void createImage(String imagePath, int id, int x1, int y1, int x2, int y2) {
        final String goodUrl = TekCAREProtocol.decodeUrl(imagePath, settings.getServerIp());
        // Each image gets its own task, so images appear when their downloads finish rather than
        // in command order.
        new ImageDisplayTask(id, x1, y1, x2, y2).execute(goodUrl);
    }

    private void displayImage(Bitmap image, int id, int x1, int y1, int width, int height) {
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(image);
        // The protocol id becomes the view id, so a click sends it back through
        // getButtonPressCommand. Unlike displayButton, an existing view with the same id is not
        // removed first.
        imageView.setId(id);
        // Size comes from the layout params, and position from setX/setY rather than margins.
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        imageView.setX(x1);
        imageView.setY(y1);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBound)
                    sendCommand(TekCAREProtocol.getButtonPressCommand(view.getId()));
            }
        });

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        layout.addView(imageView);
    }

    private void createButton(int clickCode, int x1, int y1, int x2, int y2, String text, int fontSize, int textColor, int backgroundColor) {
        // Corners become a size; for example, x1 40, y1 60, x2 240, y2 160 gives a 200 by 100
        // button at (40, 60).
        final int width = x2 - x1;
        final int height = y2 - y1;
        final MultilabelButton button = MultilabelButton.createSingleButton(this, clickCode, width, height, text, fontSize, textColor, backgroundColor);
        displayButton(button, x1, y1);
    }

    private void createTwoTextButton(int clickCode, int x1, int y1, int x2, int y2, String text1, String text2, int fontSize, int textColor, int backgroundColor, int borderColor) {
        final int width = x2 - x1;
        final int height = y2 - y1;
        final MultilabelButton button = MultilabelButton.createTwoLabelButton(this, clickCode, width, height, text1, text2, fontSize, textColor, backgroundColor, borderColor);
        displayButton(button, x1, y1);
    }

    private void createFourTextButton(int clickCode, int x1, int y1, int x2, int y2, String text1, String text2, String text3, String text4, int fontSize, int textColor, int backgroundColor, int borderColor) {
        final int width = x2 - x1;
        final int height = y2 - y1;
        final MultilabelButton button = MultilabelButton.createFourLabelButton(this, clickCode, width, height, text1, text2, text3, text4, fontSize, textColor, backgroundColor, borderColor);
        displayButton(button, x1, y1);
    }

    private void displayButton(MultilabelButton button, int left, int top) {
        // Removes any view already holding the new button's id, so resending the same id replaces
        // the button instead of stacking a duplicate.
        removeButton(button.getId());
        button.setX(left);
        button.setY(top);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBound)
                    sendCommand(TekCAREProtocol.getButtonPressCommand(view.getId()));
            }
        });

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        layout.addView(button);
    }

    private void clearScreen() {
        // Inflating the layout again drops every button and image added since.
        setContentView(R.layout.activity_main);
    }

    private void removeButton(int id) {
        if (findViewById(id) != null) {
            // findViewById searches the whole hierarchy, so the view may sit under any parent,
            // which is why it is removed through its own parent.
            View oldView = findViewById(id);
            ViewGroup parent = (ViewGroup) oldView.getParent();
            parent.removeView(oldView);
            parent.invalidate();
            findViewById(R.id.layout).invalidate();
        }
    }

    private void sendCommand(String command) {
        if (outgoingHandler != null) {
            // The service receives the command string as obj of a COMMAND_MSG.
            Message msg = outgoingHandler.obtainMessage(TekCAREApplication.COMMAND_MSG, command);
            msg.sendToTarget();
        }
    }

    private void flushPendingCommands() {
        // Lines are taken from the front, so they apply in arrival order; handleCommand changes
        // each list, so a line is processed only once.
        while (pendingCommands.size() > 0) {
            final ArrayList<DBScanJNI.OutputObject> line = pendingCommands.remove(0);
            handleCommand(line);
        }
    }

    private void handleCommand(ArrayList<DBScanJNI.OutputObject> args) {
        if (args.isEmpty()) {
            // Requires an actual command to do anything.
            return;
        }

        // Removing the name shifts every argument down by one, so for "B" the id sits at 1, the
        // corners at 2 to 5 and the text at 6. Each cast assumes the protocol type at that
        // position; a mismatch throws ClassCastException.
        final String commandType = args.remove(0).toString();

        int fontSize;
        int textColor;
        int borderColor;
        int backgroundColor;
        int id;
        int x1;
        int y1;
        int x2;
        int y2;

        switch (commandType) {
            case "B":
                // The first argument is not used.
                id = ((DBScanJNI.OutputInteger) args.get(1)).getValue();
                // Coordinates are screen pixels
                x1 = ((DBScanJNI.OutputInteger) args.get(2)).getValue();
                y1 = ((DBScanJNI.OutputInteger) args.get(3)).getValue();
                x2 = ((DBScanJNI.OutputInteger) args.get(4)).getValue();
                // The corners are turned into a size by createButton.
                y2 = ((DBScanJNI.OutputInteger) args.get(5)).getValue();
                final String text = ((DBScanJNI.OutputString) args.get(6)).getValue();
                fontSize = ((DBScanJNI.OutputInteger) args.get(7)).getValue();
                textColor = ((DBScanJNI.OutputInteger) args.get(8)).getValue();
                backgroundColor = ((DBScanJNI.OutputInteger) args.get(9)).getValue();

                createButton(id, x1, y1, x2, y2, text, fontSize, textColor, backgroundColor);
                break;

            case "B2":
                // The first argument is not used.
                id = ((DBScanJNI.OutputInteger) args.get(1)).getValue();
                // Coordinates are screen pixels
                x1 = ((DBScanJNI.OutputInteger) args.get(2)).getValue();
                y1 = ((DBScanJNI.OutputInteger) args.get(3)).getValue();
                x2 = ((DBScanJNI.OutputInteger) args.get(4)).getValue();
                y2 = ((DBScanJNI.OutputInteger) args.get(5)).getValue();
                final String topText = ((DBScanJNI.OutputString) args.get(6)).getValue();
                final String bottomText = ((DBScanJNI.OutputString) args.get(7)).getValue();
                fontSize = ((DBScanJNI.OutputInteger) args.get(8)).getValue();
                textColor = ((DBScanJNI.OutputInteger) args.get(9)).getValue();
                backgroundColor = ((DBScanJNI.OutputInteger) args.get(10)).getValue();
                // "B2" adds a second label and a border colour, shifting the style values up by
                // one compared with "B".
                borderColor = ((DBScanJNI.OutputInteger) args.get(11)).getValue();

                createTwoTextButton(id, x1, y1, x2, y2, topText, bottomText, fontSize, textColor, backgroundColor, borderColor);
                break;

            case "B4":
                // The first argument is not used.
                id = ((DBScanJNI.OutputInteger) args.get(1)).getValue();
                // Coordinates are screen pixels
                x1 = ((DBScanJNI.OutputInteger) args.get(2)).getValue();
                y1 = ((DBScanJNI.OutputInteger) args.get(3)).getValue();
                x2 = ((DBScanJNI.OutputInteger) args.get(4)).getValue();
                y2 = ((DBScanJNI.OutputInteger) args.get(5)).getValue();

                final String topLeftText = ((DBScanJNI.OutputString) args.get(6)).getValue();
                final String topRightText = ((DBScanJNI.OutputString) args.get(7)).getValue();
                final String bottomRightText = ((DBScanJNI.OutputString) args.get(8)).getValue();
                final String bottomLeftText = ((DBScanJNI.OutputString) args.get(9)).getValue();
                fontSize = ((DBScanJNI.OutputInteger) args.get(10)).getValue();
                textColor = ((DBScanJNI.OutputInteger) args.get(11)).getValue();
                backgroundColor = ((DBScanJNI.OutputInteger) args.get(12)).getValue();
                // "B4" has four labels, so the style values start at 10.
                borderColor = ((DBScanJNI.OutputInteger) args.get(13)).getValue();

                createFourTextButton(id, x1, y1, x2, y2, topLeftText, topRightText, bottomRightText, bottomLeftText, fontSize, textColor, backgroundColor, borderColor);
                break;

            case "I":
                // Unlike the button commands, an "I" line has its id in the first argument.
                id = ((DBScanJNI.OutputInteger) args.get(0)).getValue();
                // Coordinates are screen pixels
                x1 = ((DBScanJNI.OutputInteger) args.get(1)).getValue();
                y1 = ((DBScanJNI.OutputInteger) args.get(2)).getValue();
                x2 = ((DBScanJNI.OutputInteger) args.get(3)).getValue();
                y2 = ((DBScanJNI.OutputInteger) args.get(4)).getValue();
                final String url = ((DBScanJNI.OutputString) args.get(5)).getValue();
                // The image shows up later, when its download task completes.
                createImage(url, id, x1, y1, x2, y2);
                break;

            case "C":
                clearScreen();
                break;

            case "R":
                id = ((DBScanJNI.OutputInteger) args.get(0)).getValue();
                int replacementID = ((DBScanJNI.OutputInteger) args.get(1)).getValue();
                // Only the view whose id is the second argument is removed.
                removeButton(replacementID);
                break;

            default:
                // Unknown commands, including "ERROR", are dropped without effect.
                break;
        }
    }
}
