/*
 * Stand-in for the pinlockview library (no registry serves it): a row with one dot per pin digit,
 * filled up to the number of digits entered.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {

    public @interface IndicatorType {
        int FIXED = 0;
    }

    private static final int DOT_COLOUR = 0xFF1E5AA8;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * Only FIXED exists here: one dot per pin digit, whatever the type.
     */
    public void setIndicatorType(int type) {
    }

    void showDots(int pinLength, int entered) {
        removeAllViews();
        int size = Math.round(14 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pinLength; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setStroke(2, DOT_COLOUR);
            dot.setColor(i < entered ? DOT_COLOUR : 0);

            View dotView = new View(getContext());
            dotView.setBackground(dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, size / 2, size / 2, size / 2);
            addView(dotView, params);
        }
    }
}
