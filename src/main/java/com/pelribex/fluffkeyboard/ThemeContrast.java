/*
 * Keeps a KeyboardTheme's text colours readable against the key colour that actually shows on
 * screen, using relative luminance and contrast ratios. ensure first composites the key colour
 * over the background at keyAlpha for both gradient ends. It then checks text, secondary text and
 * accent against that pair, replacing any that fall below 4.5:1 with white or black. The other
 * helpers are the pieces this uses and are public for other callers.
 */
package com.pelribex.fluffkeyboard;

import android.graphics.Color;

public final class ThemeContrast {
    private ThemeContrast() {}

    /**
     * Mutates theme in place.
     */
    public static void ensure(KeyboardTheme theme) {
        int backgroundStart = theme.gradient ? theme.gradientStart : theme.background;
        int backgroundEnd = theme.gradient ? theme.gradientEnd : theme.background;
        // Effective key colour at each end. For example, a white key at alpha 0.96 over a black
        // background gives 255*0.96 = 244.8, which rounds to rgb(245,245,245).
        int frontStart = blend(theme.keyGradient ? theme.keyGradientStart : theme.key, backgroundStart, theme.keyAlpha);
        int frontEnd = blend(theme.keyGradient ? theme.keyGradientEnd : theme.key, backgroundEnd, theme.keyAlpha);
        // A text gradient is kept only if all four endpoint pairings pass. Otherwise it is
        // switched off and the solid text colour is checked instead. A passing gradient leaves
        // text untouched, while secondary text and accent are always checked as solid colours.
        if (theme.textGradient && !gradientReadable(
                theme.textGradientStart, theme.textGradientEnd, frontStart, frontEnd, 4.5)) {
            theme.textGradient = false;
            theme.text = readable(theme.text, frontStart, frontEnd, 4.5);
        } else if (!theme.textGradient) theme.text = readable(theme.text, frontStart, frontEnd, 4.5);
        theme.secondaryText = readable(theme.secondaryText, frontStart, frontEnd, 4.5);
        theme.accent = readable(theme.accent, frontStart, frontEnd, 4.5);
    }

    public static int readable(int front, int backgroundStart, int backgroundEnd, double minimum) {
        // Uses the worse of the two background ends. The fallback is whichever of white or black
        // does better, with ties going to white, and it is not guaranteed to reach minimum.
        if (minContrast(front, backgroundStart, backgroundEnd) >= minimum) return front;
        return minContrast(Color.WHITE, backgroundStart, backgroundEnd)
                >= minContrast(Color.BLACK, backgroundStart, backgroundEnd)
                ? Color.WHITE : Color.BLACK;
    }

    public static boolean gradientReadable(
            int frontStart, int frontEnd, int backgroundStart, int backgroundEnd, double minimum) {
        return contrast(frontStart, backgroundStart) >= minimum
                && contrast(frontStart, backgroundEnd) >= minimum
                && contrast(frontEnd, backgroundStart) >= minimum
                && contrast(frontEnd, backgroundEnd) >= minimum;
    }

    public static int blend(int front, int back, float alpha) {
        // Alpha is clamped to 0..1. The result is always opaque, and the alpha channels of front
        // and back are ignored.
        float clamped = Math.max(0f, Math.min(1f, alpha));
        return Color.rgb(
                Math.round(Color.red(front) * clamped + Color.red(back) * (1f - clamped)),
                Math.round(Color.green(front) * clamped + Color.green(back) * (1f - clamped)),
                Math.round(Color.blue(front) * clamped + Color.blue(back) * (1f - clamped)));
    }

    public static int average(int first, int second) {
        // Integer division truncates, so red values 255 and 0 average to 127.
        return Color.rgb((Color.red(first) + Color.red(second)) / 2,
                (Color.green(first) + Color.green(second)) / 2,
                (Color.blue(first) + Color.blue(second)) / 2);
    }

    public static int outlineFor(int color) {
        // Ties pick black.
        return contrast(Color.BLACK, color) >= contrast(Color.WHITE, color) ? Color.BLACK : Color.WHITE;
    }

    public static double minContrast(int front, int backgroundStart, int backgroundEnd) {
        return Math.min(contrast(front, backgroundStart), contrast(front, backgroundEnd));
    }

    public static double contrast(int first, int second) {
        double a = luminance(first);
        double b = luminance(second);
        // Ratio runs from 1 to 21 and ignores argument order. Black against white gives
        // (1+0.05)/(0+0.05) = 21.
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    private static double luminance(int color) {
        return 0.2126 * linear(Color.red(color) / 255.0)
                + 0.7152 * linear(Color.green(color) / 255.0)
                + 0.0722 * linear(Color.blue(color) / 255.0);
    }

    private static double linear(double value) {
        // Converts an sRGB channel in 0..1 to linear light before weighting.
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }
}
