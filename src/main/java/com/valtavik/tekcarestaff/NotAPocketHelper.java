package com.valtavik.tekcarestaff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Guards an action that must not be set off by a press in a pocket: the user has to tap the one
 * number, picked at random, that the dialog names out of a short list.
 */
public class NotAPocketHelper {
    private static final String TAG = NotAPocketHelper.class.getSimpleName();
    private static final String[] CHOICES = {"1", "2", "3", "4", "5"};

    public static void promptToProveNotPocket(Activity activity, final Runnable onProven) {
        final int expected = ((TekCAREApplication) activity.getApplication()).getRandomGenerator().nextInt(CHOICES.length);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Tap " + CHOICES[expected] + " to go offline");
        builder.setItems(CHOICES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == expected) {
                    onProven.run();
                } else {
                    Log.v(TAG, "Wrong number tapped, staying online.");
                }
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
