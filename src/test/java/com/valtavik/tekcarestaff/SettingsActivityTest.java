/*
 * Runs SettingsActivity through its setup paths. The first run asks whether to lock the device and
 * records the screen size. Bad device ids and addresses are rejected together in one toast. Good
 * values are saved, offline is cleared, and MainActivity opens. Explanation dialogs follow a
 * refused battery request or a refused audio permission.
 */
package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so any first-run prompt is
     * already showing when this returns.
     */
    private static SettingsActivity launch() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Clicking connect validates both fields at once, so a single call exercises both error paths.
     */
    private static void enter(SettingsActivity activity, String deviceId, String ip) {
        ((EditText) activity.findViewById(R.id.deviceId)).setText(deviceId);
        ((EditText) activity.findViewById(R.id.ipAddress)).setText(ip);
        activity.findViewById(R.id.connectButton).performClick();
    }

    @Test
    public void firstRunAsksForLockAndStoresSize() {
        launch();
        LocalSettings settings = LocalSettings.getInstance(TestHost.app());
        AlertDialog lockPrompt = findDialog("Lock Device");
        lockPrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets work that the click posted finish before the settings are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings.getLockedIsSet());
        assertTrue(settings.getLocked());
        assertTrue(settings.validSize());
    }

    @Test
    public void badDeviceIdAndBadIpGiveOneToastAndSaveNothing() {
        SettingsActivity activity = launch();
        // Both the id 256 and the three-part address are refused, and the two errors are joined by
        // a newline in one toast.
        enter(activity, "256", "10.0.0");

        assertEquals("Bad Device ID: 256\nBad Server IP: 10.0.0", ShadowToast.getTextOfLatestToast());
        LocalSettings settings = LocalSettings.getInstance(TestHost.app());
        assertFalse(settings.validDeviceId());
        assertFalse(settings.validServerIp());
        assertFalse(activity.isFinishing());

        // -1 and an octet of 300 are refused as well, so both ends of the id range and
        // out-of-range octets are covered.
        enter(activity, "-1", "127.0.0.300");
        assertEquals("Bad Device ID: -1\nBad Server IP: 127.0.0.300", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectSavesGoodValuesAndOpensMain() {
        // The stored offline flag is set beforehand, so the later check shows that connecting
        // clears it.
        TestHost.readySettings("", -1, true).setOffline(true);
        SettingsActivity activity = launch();
        enter(activity, "7", "127.0.0.1");

        LocalSettings settings = LocalSettings.getInstance(TestHost.app());
        assertEquals(7, settings.getDeviceId());
        assertEquals("127.0.0.1", settings.getServerIp());
        assertFalse(settings.getOffline());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedBatteryAndAudioPromptsAreExplained() {
        SettingsActivity activity = launch();
        // The battery request may be the first or the second activity started for a result, so at
        // most two are checked before the action must match.
        Intent batteryRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(batteryRequest.getAction())) {
            batteryRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, batteryRequest.getAction());

        // Cancelling the battery request is what opens its explanation dialog.
        shadowOf(activity).receiveResult(batteryRequest, Activity.RESULT_CANCELED, null);
        findDialog("Explanation of Battery Optimizations");

        // This feeds request code 73 with RECORD_AUDIO denied, which is answered with the audio
        // explanation.
        activity.onRequestPermissionsResult(73, new String[] {android.Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        findDialog("Explanation of Audio Permissions");
    }

    /**
     * Searches every shown dialog for a visible AlertDialog with this exact title. If there is
     * none, it throws an AssertionError that names the missing title.
     */
    private static AlertDialog findDialog(String title) {
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("No dialog " + title);
    }
}
