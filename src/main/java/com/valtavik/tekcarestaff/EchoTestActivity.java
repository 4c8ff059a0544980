/*
 * Runs an audio echo test against the server IP given in the "ip" extra and shows the outcome as
 * the screen colour. The screen turns dark grey with "Waiting..." once streaming starts, and green
 * with "Good" when the first data arrives. It turns red with "Bad" when an RTPException reaches
 * the default uncaught-exception handler. onCreate installs that handler and onDestroy restores
 * the previous one; the reset button ends and restarts the test, and the exit button opens
 * SettingsActivity. The streamer field is written on the background thread and read on the UI
 * thread, which is why it is volatile.
 */
package com.valtavik.tekcarestaff;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtavik.tekcarestaff.audio.BufferedAudioRecordStreamer;
import com.valtavik.tekcarestaff.audio.RTPException;

public class EchoTestActivity extends AppCompatActivity {
    private static final String TAG = EchoTestActivity.class.getSimpleName();

    private TextView text;
    private Button resetButton;
    private Button exitButton;

    private Thread.UncaughtExceptionHandler parentExceptionHandler;

    /**
     * Only RTPException marks the test as failed; every other throwable is passed on to the
     * handler that was the default before onCreate, so normal crash handling is kept. The UI work
     * is posted with runOnUiThread because the exception can arrive on any thread.
     */
    private Thread.UncaughtExceptionHandler testFailedExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable ex) {
            if( !(ex instanceof RTPException) ) {
                parentExceptionHandler.uncaughtException(t, ex);
                return;
            }
            Log.e(TAG, "Test failed by exception");

            EchoTestActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EchoTestActivity.this.findViewById(android.R.id.content).getRootView()
                            .setBackgroundColor(Color.RED);
                    text.setText("Bad");

                    endEchoTest();
                }
            });
        }
    };

    /**
     * Builds the streamer off the UI thread in doInBackground and starts it in onPostExecute,
     * which runs on the UI thread; the port is fixed at 9000.
     */
    private class LaunchAudioTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... ipString) {
            streamer = new BufferedAudioRecordStreamer( EchoTestActivity.this );
            streamer.setJitterBufferEmptyCallbackToException();

            streamer.setFirstDataReceivedCallback(new BufferedAudioRecordStreamer.FirstDataReceivedCallback() {
                @Override
                public void onFirstDataReceived() {
                    Log.v(TAG, "callback made");
                    EchoTestActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EchoTestActivity.this.findViewById(android.R.id.content).getRootView()
                                    .setBackgroundColor(Color.GREEN);
                            text.setText("Good");
                        }
                    });
                }
            });

            return ipString[0];
        }
        @Override
        protected void onPostExecute(String ipString) {
            streamer.startStreaming(ipString, 9000);

            EchoTestActivity.this.findViewById(android.R.id.content).getRootView()
                    .setBackgroundColor(Color.DKGRAY);
            text.setText("Waiting...");
        }
    }

    volatile BufferedAudioRecordStreamer streamer;

    private LaunchAudioTask launchTask;

    private void startEchoTest(String echoTestServerIpString) {
        launchTask = new LaunchAudioTask();
        launchTask.execute(echoTestServerIpString);
    }
    private void endEchoTest() {
        // A launch that has not finished is cancelled, so it never starts the streamer it builds.
        if (launchTask != null && launchTask.getStatus() != AsyncTask.Status.FINISHED) {
            launchTask.cancel(false);
            streamer = null;
        }
        if (streamer != null) {
            Log.v(TAG, "Ending audio streaming");
            streamer.endStreaming();

            streamer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echo_test);

        text = (TextView) findViewById(R.id.echoTestTextView);
        text.setTextColor(Color.WHITE);

        final String echoTestServerIpString = getIntent().getStringExtra("ip");

        // Kept so that non-RTP exceptions can be forwarded to it and so that onDestroy can restore
        // it.
        parentExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(testFailedExceptionHandler);

        startEchoTest(echoTestServerIpString);

        resetButton = (Button) findViewById(R.id.echo_test_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endEchoTest();
                // Ending first stops the current stream or cancels a pending launch, so the old
                // stream does not keep running next to the new one.
                startEchoTest(echoTestServerIpString);
            }
        });

        exitButton = (Button) findViewById(R.id.echoTestExitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EchoTestActivity.this, SettingsActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        endEchoTest();
        // Restored after the test ends, so RTPExceptions thrown once this activity is gone are no
        // longer handled here.
        Thread.setDefaultUncaughtExceptionHandler(parentExceptionHandler);

        super.onDestroy();
    }
}
