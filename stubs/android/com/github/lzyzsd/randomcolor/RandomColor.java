/*
 * Stand-in for the randomcolor library (no registry serves it): random opaque colours.
 */
package com.github.lzyzsd.randomcolor;

import android.graphics.Color;

import java.util.Random;

public class RandomColor {

    private final Random random = new Random();

    /**
     * Any hue, with saturation and brightness kept where white initials stay readable on it.
     */
    public int randomColor() {
        float hue = random.nextInt(360);
        float saturation = 0.5f + random.nextFloat() * 0.4f;
        float value = 0.45f + random.nextFloat() * 0.3f;
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }
}
