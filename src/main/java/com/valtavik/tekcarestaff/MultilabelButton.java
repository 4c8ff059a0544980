/*
 * Builds a clickable box of fixed pixel size whose view id carries a click code, filled with one
 * opaque colour and holding equal-height rows of centred text labels. Each static factory runs the
 * private constructor, which sets size, id and background, then may add a border and calls addRow
 * once per row. Touches play a press sound and a release sound through the application's
 * TonePlayer before normal click handling runs.
 */
package com.valtavik.tekcarestaff;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A server-drawn button: a clickable box of the given pixel size, whose id is the click code the
 * server gave it, filled with one colour and carrying one, two or four labels. Colours arrive as
 * 0xRRGGBB and are drawn opaque.
 */
public class MultilabelButton extends LinearLayout {
    private static final String TAG = MultilabelButton.class.getSimpleName();
    /**
     * ORed into every colour so a 0xRRGGBB value becomes fully opaque: 0x336699 becomes
     * 0xFF336699, and any alpha bits already present also end up as 0xFF.
     */
    private static final int OPAQUE = 0xFF000000;
    private static final int BORDER_WIDTH = 2;

    private final int fontSize;
    private final int textColor;

    private MultilabelButton(Context context, int clickCode, int width, int height, int fontSize, int textColor, int backgroundColor) {
        super(context);
        this.fontSize = fontSize;
        this.textColor = OPAQUE | textColor;
        setId(clickCode);
        setOrientation(VERTICAL);
        setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        setClickable(true);

        // A GradientDrawable is used instead of a plain colour so that setBorder can later add a
        // stroke to this same drawable.
        GradientDrawable background = new GradientDrawable();
        background.setColor(OPAQUE | backgroundColor);
        setBackground(background);
    }

    public static MultilabelButton createSingleButton(Context context, int clickCode, int width, int height, String text, int fontSize, int textColor, int backgroundColor) {
        MultilabelButton button = new MultilabelButton(context, clickCode, width, height, fontSize, textColor, backgroundColor);
        button.addRow(text);
        return button;
    }

    public static MultilabelButton createTwoLabelButton(Context context, int clickCode, int width, int height, String topText, String bottomText, int fontSize, int textColor, int backgroundColor, int borderColor) {
        MultilabelButton button = new MultilabelButton(context, clickCode, width, height, fontSize, textColor, backgroundColor);
        button.setBorder(borderColor);
        button.addRow(topText);
        button.addRow(bottomText);
        return button;
    }

    public static MultilabelButton createFourLabelButton(Context context, int clickCode, int width, int height, String topLeftText, String topRightText, String bottomRightText, String bottomLeftText, int fontSize, int textColor, int backgroundColor, int borderColor) {
        MultilabelButton button = new MultilabelButton(context, clickCode, width, height, fontSize, textColor, backgroundColor);
        button.setBorder(borderColor);
        // Parameters arrive as top-left, top-right, bottom-right, bottom-left, but each row is
        // filled left to right, so the bottom row takes bottomLeftText before bottomRightText.
        button.addRow(topLeftText, topRightText);
        button.addRow(bottomLeftText, bottomRightText);
        return button;
    }

    /**
     * Sounds play only on ACTION_DOWN and ACTION_UP, so a cancelled or moving touch adds none. The
     * event is always passed on to super, which keeps normal click handling and supplies the
     * return value.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Key clicks: a beep when pressed and a release sound when let go.
        TonePlayer tonePlayer = ((TekCAREApplication) getContext().getApplicationContext()).getTonePlayer();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tonePlayer.playKeyBeep();
                break;
            case MotionEvent.ACTION_UP:
                tonePlayer.playKeyRelease();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Depends on the constructor having installed a GradientDrawable background; if the background
     * were replaced, the cast would fail.
     */
    private void setBorder(int borderColor) {
        ((GradientDrawable) getBackground()).setStroke(BORDER_WIDTH, OPAQUE | borderColor);
    }

    /**
     * Adds one row of equal height holding the labels side by side, each centred in its cell.
     */
    private void addRow(String... labels) {
        // Each row gets zero height and weight 1, so the rows share the button's height equally:
        // two rows in a 100 px button get 50 px each. Labels in a row likewise get zero width and
        // weight 1 and split its width equally.
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        for (String label : labels) {
            TextView text = new TextView(getContext());
            text.setText(label);
            text.setTextColor(textColor);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            text.setGravity(Gravity.CENTER);
            row.addView(text, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }
}
