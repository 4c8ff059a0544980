/*
 * Tests the crash log path end to end. An uncaught exception on a worker thread leaves a log file,
 * and MainActivity then routes to CrashReportActivity. The dialog's three answers show the logs,
 * skip the prompt, or delete the logs before going on. The log viewer is checked for listing,
 * opening, sharing and deleting a log.
 */
package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    private static Intent crashThenStart() throws InterruptedException {
        // Throws on its own thread so the app's default uncaught-exception handler writes a log
        // without failing the test thread. join() returns only after the handler, which runs on
        // that thread, has finished.
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("Night shift crash");
            }
        });
        crashing.start();
        crashing.join();

        // On start, MainActivity finds the log, finishes, and opens CrashReportActivity with the
        // intent returned here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Opens CrashReportActivity with the given intent, clicks one dialog button and returns the
     * activity started next. Idling the main looper lets the work the click posted run before the
     * checks.
     */
    private static Intent answer(Intent crashReport, int button) {
        CrashReportActivity prompt = Robolectric.buildActivity(CrashReportActivity.class, crashReport).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Crash Logs Present", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt.isFinishing());
        return shadowOf(prompt).getNextStartedActivity();
    }

    @Test
    public void crashLeavesALogToViewShareAndDelete() throws Exception {
        Intent crashReport = crashThenStart();
        File[] logs = LoggingExceptionHandler.getAvailableLogs(TestHost.app());
        assertEquals(1, logs.length);
        // Log names follow the pattern logcat.YYYY-MM-DD_HH.MM.SS.log.
        assertTrue(logs[0].getName().matches("logcat\\.\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.log"));

        Intent showLogs = answer(crashReport, DialogInterface.BUTTON_POSITIVE);
        assertTrue(showLogs.getBooleanExtra("showLogs", false));
        CrashReportActivity report = Robolectric.buildActivity(CrashReportActivity.class, showLogs).setup().get();
        ListView list = (ListView) report.findViewById(R.id.crashLogs);
        assertEquals(1, list.getAdapter().getCount());
        // Share stays disabled until a log is opened.
        assertFalse(report.findViewById(R.id.shareButton).isEnabled());

        shadowOf(list).performItemClick(0);
        String text = ((EditText) report.findViewById(R.id.crashText)).getText().toString();
        assertTrue(text, text.contains("Night shift crash") && text.contains("IllegalStateException"));
        assertTrue(report.findViewById(R.id.deleteButton).isEnabled());

        // Registers a handler for plain-text ACTION_SEND so the share intent resolves and can be
        // started.
        TestHost.installHandlerFor(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        report.findViewById(R.id.shareButton).performClick();
        Intent shared = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT));

        report.findViewById(R.id.deleteButton).performClick();
        assertFalse(logs[0].exists());
        assertEquals(0, list.getAdapter().getCount());
        // Deleting removes both the file and its list entry, and disables the button again.
        assertFalse(report.findViewById(R.id.deleteButton).isEnabled());
    }

    @Test
    public void noGoesOnWithoutAskingAndClearLogsDeletesThem() throws Exception {
        Intent crashReport = crashThenStart();

        Intent main = answer(crashReport, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.getBooleanExtra("skipLogsPrompt", false));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, LoggingExceptionHandler.getAvailableLogs(TestHost.app()).length);
        // With skipLogsPrompt set, MainActivity passes over the remaining log and follows normal
        // routing, here to SettingsActivity because nothing is configured.
        MainActivity skipped = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());

        // The same crash-report intent is reused; the neutral answer deletes every log before
        // going on.
        main = answer(crashReport, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.getBooleanExtra("skipLogsPrompt", false));
        assertEquals(0, LoggingExceptionHandler.getAvailableLogs(TestHost.app()).length);
    }
}
