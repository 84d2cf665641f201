/*
 * Repairs settings stored under known float or int keys with another type, so typed getters such
 * as getFloat do not throw on them. sanitize rewrites the stored file once, while floatValue and
 * intValue convert a single raw value the same way and use a fallback.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Rewrites float and int preferences that were stored with another type. */
public final class PreferenceSanitizer {
    private PreferenceSanitizer() {}

    private static final Set<String> FLOATS = new HashSet<>(Arrays.asList(
            "hapticStrength", "soundVolume", "heightScale", "textSp",
            "symbolSp", "keyAlpha", "bgAlpha", "imageAlpha", "radius", "borderWidth"));
    private static final Set<String> INTS = new HashSet<>(Arrays.asList(
            "layoutMetricsVersion", "pendingUpdateCode"));

    public static boolean isFloat(String key) { return FLOATS.contains(key); }
    public static boolean isInt(String key) { return INTS.contains(key); }

    /**
     * Works from a getAll snapshot and converts each listed key whose value is non-null and of the
     * wrong type. Values that cannot be converted, such as a boolean or "abc", are left untouched.
     * The editor is created only at the first change, so nothing is written when every type
     * already matches.
     */
    public static void sanitize(Context c) {
        SharedPreferences p = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Map<String, ?> old = p.getAll();
        SharedPreferences.Editor e = null;
        for (String k : FLOATS) {
            Object v = old.get(k);
            if (v == null || v instanceof Float) continue;
            Float parsed = asFloat(v);
            if (parsed != null) {
                if (e == null) e = p.edit();
                e.putFloat(k, parsed);
            }
        }
        for (String k : INTS) {
            Object v = old.get(k);
            if (v == null || v instanceof Integer) continue;
            Integer parsed = asInt(v);
            if (parsed != null) {
                if (e == null) e = p.edit();
                e.putInt(k, parsed);
            }
        }
        if (e != null) e.apply();
    }

    public static float floatValue(Object v, float fallback) {
        Float f = asFloat(v);
        return f != null ? f : fallback;
    }

    public static int intValue(Object v, int fallback) {
        Integer i = asInt(v);
        return i != null ? i : fallback;
    }

    private static Float asFloat(Object v) {
        try {
            if (v instanceof Number) return ((Number) v).floatValue();
            if (v instanceof String) return Float.parseFloat((String) v);
        } catch (Exception ignored) {}
        return null;
    }

    private static Integer asInt(Object v) {
        try {
            // Numbers are truncated, so 2.9f gives 2, whereas the string "2.9" fails parseInt and
            // yields null.
            if (v instanceof Number) return ((Number) v).intValue();
            if (v instanceof String) return Integer.parseInt((String) v);
        } catch (Exception ignored) {}
        return null;
    }
}
