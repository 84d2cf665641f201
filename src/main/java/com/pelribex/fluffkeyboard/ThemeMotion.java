package com.pelribex.fluffkeyboard;

import android.graphics.Color;
import android.os.SystemClock;

/** The two colours a themed element is drawn with; animated ones turn their hue with the clock. */
public final class ThemeMotion {
    private ThemeMotion() {}

    /** One full hue turn takes this long, so the 33 ms redraw moves about 1.2 degrees a frame. */
    private static final long TURN_MS = 10_000;

    public static int[] pair(int base, int start, int end, boolean gradient, boolean animated) {
        int[] colors = gradient ? new int[] {start, end} : new int[] {base, base};
        if (!animated) return colors;
        float degrees = (SystemClock.uptimeMillis() % TURN_MS) * 360f / TURN_MS;
        return new int[] {turn(colors[0], degrees), turn(colors[1], degrees)};
    }

    private static int turn(int color, float degrees) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = (hsv[0] + degrees) % 360f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
