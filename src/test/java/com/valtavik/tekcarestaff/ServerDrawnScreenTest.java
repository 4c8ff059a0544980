package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ServerDrawnScreenTest {
    /**
     * Served as the body for every request the local image server receives.
     */
    private static final String ONE_PIXEL_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgaPj/HwAEggJ/59habAAAAABJRU5ErkJggg==";

    private TestHost.Server server;

    @After
    public void closeServer() throws Exception {
        server.close();
    }

    /**
     * Collects text depth-first, so a view's labels come out in child order, not in the order the
     * line gave them.
     */
    private static List<String> labels(View view) {
        List<String> labels = new ArrayList<String>();
        if (view instanceof TextView) {
            labels.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                labels.addAll(labels(((ViewGroup) view).getChildAt(i)));
            }
        }
        return labels;
    }

    /**
     * Position comes from getX/getY but size from the layout params, because no layout pass runs
     * before the check.
     */
    private static void assertBox(View view, int x, int y, int width, int height) {
        assertEquals(x, (int) view.getX());
        assertEquals(y, (int) view.getY());
        assertEquals(width, view.getLayoutParams().width);
        assertEquals(height, view.getLayoutParams().height);
    }

    @Test
    public void drawingLinesWaitForFlushThenClicksReachTheServer() throws Exception {
        server = new TestHost.Server("");
        final MainActivity activity = TestHost.connectedMain(server, false).get();
        final List<String> imageRequests = new ArrayList<String>();
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                imageRequests.add(exchange.getRequestURI().getPath());
                byte[] png = Base64.getDecoder().decode(ONE_PIXEL_PNG);
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                exchange.close();
            }
        });
        images.start();

        server.send("C 0");
        // Coordinates are left, top, right, bottom: 10 20 110 70 gives a box at 10,20 of size
        // 100x50, as checked below.
        server.send("B 0 7 10 20 110 70 \"OK now\" 12 0 16777215");
        server.send("B2 0 8 0 100 200 150 Top Bottom 10 255 65280 0");
        server.send("B4 0 9 0 200 200 300 TL TR BR BL 10 255 65280 0");
        // Nothing listens on port 1, so this image falls back to R.drawable.error. The | in each
        // URL is replaced with the server's address.
        server.send("I 11 300 0 350 40 \"http://|:1/none.png\" 0");
        server.send("I 12 300 50 350 90 \"http://|:" + images.getAddress().getPort() + "/icon.png\" 0");
        // After 300 ms without an F line, view 7 still does not exist, which shows the drawing
        // lines are held back.
        TestHost.idleFor(300);
        assertNull(activity.findViewById(7));

        server.send("F");
        TestHost.idleUntil("image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(11) != null && activity.findViewById(12) != null;
            }
        });
        assertBox(activity.findViewById(7), 10, 20, 100, 50);
        assertEquals("[OK now]", labels(activity.findViewById(7)).toString());
        assertBox(activity.findViewById(8), 0, 100, 200, 50);
        assertEquals("[Top, Bottom]", labels(activity.findViewById(8)).toString());
        assertBox(activity.findViewById(9), 0, 200, 200, 100);
        // The line sent TL TR BR BL, but the built view yields its labels as TL TR BL BR.
        assertEquals("[TL, TR, BL, BR]", labels(activity.findViewById(9)).toString());
        ImageView image = (ImageView) activity.findViewById(11);
        assertBox(image, 300, 0, 50, 40);
        assertEquals(R.drawable.error,
                shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
        // Stopping the image server before reading the log means no later request can be added
        // while it is compared.
        images.stop(0);
        assertEquals("[/icon.png]", imageRequests.toString());
        Bitmap fetched = ((BitmapDrawable) ((ImageView) activity.findViewById(12)).getDrawable()).getBitmap();
        // -1 means the bitmap was decoded from the fetched bytes rather than loaded from a
        // resource.
        assertEquals(-1, shadowOf(fetched).getCreatedFromResId());

        // Buttons click like keys, with the server's colours and font size.
        View button = activity.findViewById(7);
        TextView label = (TextView) ((ViewGroup) ((ViewGroup) button).getChildAt(0)).getChildAt(0);
        // From 12 0 16777215: a size of 12, colour 0 shown as opaque black 0xFF000000, and a
        // background of 0xFFFFFF gaining full alpha as 0xFFFFFFFF.
        assertEquals(0xFF000000, label.getCurrentTextColor());
        assertEquals(12f, label.getTextSize(), 0f);
        assertEquals(0xFFFFFFFF, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        SoundPool pool = TestHost.soundPool();
        long time = SystemClock.uptimeMillis();
        // Touch down plays the beep and touch up plays the release sound; the server only hears
        // the button on release.
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.beep));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.release));
        button.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.release));

        assertEquals("B 7", server.next());
        image.performClick();
        assertEquals("B 11", server.next());

        // A tap outside every view, and Back, both send button 254.
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 400, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 600, 400, 0));
        assertEquals("B 254", server.next());
        activity.onBackPressed();
        assertEquals("B 254", server.next());

        // Sent again, a button replaces the old one; R removes the view it names second.
        server.send("B 0 7 10 20 110 70 \"Again\" 12 0 16777215");
        server.send("R 0 8 0 0 0 0");
        // No F line follows here, so the test relies on the ERROR line to apply the pending B and
        // R lines.
        server.send("ERROR forced flush");
        TestHost.idleUntil("replace and remove", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(8) == null;
            }
        });
        assertEquals("[Again]", labels(activity.findViewById(7)).toString());
        // Views 7, 9, 11 and 12 remain after view 8 is removed, and the replaced view 7 counts
        // once.
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.layout)).getChildCount());
        assertTrue(activity.findViewById(9).isShown());
    }

    @Test
    public void linkOpensWithTheServerAddress() throws Exception {
        server = new TestHost.Server("");
        // Without an installed handler the VIEW intent would not resolve to any activity.
        TestHost.installHandlerFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/x")));
        final MainActivity activity = TestHost.connectedMain(server, false).get();

        server.send("U http://|/x");
        TestHost.idleUntil("link", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so getNextStartedActivity below still returns it.
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            }
        });
        assertEquals("http://127.0.0.1/x", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
