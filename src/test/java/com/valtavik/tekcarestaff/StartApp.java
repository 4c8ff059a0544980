package com.valtavik.tekcarestaff;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on this machine, not a test (a plain `mvn test` does not run it): does the
 * host's part as Android would, runs the main looper for -Dseconds (30), then prints what the
 * screen shows. -DserverIp (127.0.0.1) and -DdeviceId (1) are the settings a finished setup leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        TestHost.readySettings(System.getProperty("serverIp", "127.0.0.1"), Integer.getInteger("deviceId", 1), false);
        // A display as wide as the 800x480 that the settings report to the server.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp");
        // Robolectric binds only a service that is already registered, so the host starts it
        // before MainActivity binds.
        TestHost.startService();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(TestHost.app(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
        int startId = 1;
        while (System.currentTimeMillis() < end) {
            // Each start the app asks for reaches the running service, as on Android.
            if (shadowOf(TestHost.app()).getNextStartedService() != null) {
                TestHost.service.startCommand(0, ++startId);
            }
            TestHost.idleFor(100);
        }
        System.out.println(describeScreen(activity));
    }

    /** Each view of the server-drawn layout, or the error screen's text when that is shown. */
    private static String describeScreen(MainActivity activity) {
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.layout);
        if (layout == null) {
            TextView error = (TextView) activity.findViewById(R.id.disconnected_message);
            return "Screen: error: " + error.getText();
        }
        StringBuilder screen = new StringBuilder("Screen: " + layout.getChildCount() + " views in layout");
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            screen.append(String.format("%n  id %d %s at %.0f,%.0f size %dx%d labels %s", view.getId(),
                    view.getClass().getSimpleName(), view.getX(), view.getY(), view.getWidth(),
                    view.getHeight(), labels(view, new ArrayList<String>())));
        }
        return screen.toString();
    }

    private static List<String> labels(View view, List<String> found) {
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                labels(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
