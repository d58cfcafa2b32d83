/*
 * Stand-in for the pinlockview library (no registry serves it): a plain pin pad of digit keys and
 * a delete key, with only the members this project calls.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Unlike the library's PinLockView, which extends RecyclerView and builds its keys through an
 * adapter, this is a LinearLayout of Button rows; it reads none of the library's keypad styling
 * attributes from attrs, and RecyclerView methods are not available on it.
 */
public class PinLockView extends LinearLayout {

    public static final String DELETE_KEY = "Del";

    private final StringBuilder pin = new StringBuilder();
    private int pinLength = 4;
    private PinLockListener pinLockListener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE_KEY};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row);
            }
            final String key = keys[i];
            Button button = new Button(context);
            button.setText(key);
            button.setVisibility(key.isEmpty() ? INVISIBLE : VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(key);
                }
            });
            row.addView(button);
        }
    }

    private void onKey(String key) {
        if (key.equals(DELETE_KEY)) {
            if (pin.length() == 0) {
                return;
            }
            pin.deleteCharAt(pin.length() - 1);
        } else if (pin.length() < pinLength) {
            pin.append(key);
        } else {
            return;
        }
        showDots();

        if (pinLockListener == null) {
            return;
        }
        String entered = pin.toString();
        if (entered.isEmpty()) {
            pinLockListener.onEmpty();
        } else {
            pinLockListener.onPinChange(entered.length(), entered);
        }
        if (entered.length() == pinLength) {
            pinLockListener.onComplete(entered);
        }
    }

    private void showDots() {
        if (indicatorDots != null) {
            indicatorDots.showDots(pinLength, pin.length());
        }
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        resetPinLockView();
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        this.pinLockListener = pinLockListener;
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        showDots();
    }

    public void resetPinLockView() {
        pin.setLength(0);
        showDots();
    }
}
