/*
 * Turns the "settings" preferences into one snapshot of keyboard appearance values, and writes
 * named presets back into the same store. load runs PreferenceSanitizer first. It then reads every
 * color, gradient endpoint, alpha, size and flag, and parses each color into an int with its own
 * fallback. preset resets the shared non-color keys through base, overlays one preset's values,
 * stamps themeUpdated and calls SyncClient.requestAsync. imageDrawable decodes the background
 * image named by a loaded theme's imageUri.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

public final class KeyboardTheme {
    /**
     * Packed ARGB ints parsed from hex strings by load. Each has a built-in default that is used
     * when the stored string is missing or cannot be parsed.
     */
    public int background;
    public int key;
    public int keyPressed;
    public int text;
    public int secondaryText;
    public int accent;
    public int border;
    /**
     * Gradient endpoint pairs. When a pair's keys were never stored, both ends equal the stored
     * solid color, so a gradient switched on without chosen endpoints draws a flat fill.
     */
    public int gradientStart;
    public int gradientEnd;
    public int keyGradientStart;
    public int keyGradientEnd;
    public int pressedGradientStart;
    public int pressedGradientEnd;
    public int textGradientStart;
    public int textGradientEnd;
    public int secondaryGradientStart;
    public int secondaryGradientEnd;
    public int accentGradientStart;
    public int accentGradientEnd;
    public int borderGradientStart;
    public int borderGradientEnd;
    /**
     * Opacity multipliers read as stored; imageAlpha follows bgAlpha until its own key exists.
     */
    public float keyAlpha;
    public float bgAlpha;
    public float imageAlpha;
    /**
     * Sizes read as stored floats, with defaults of 23, 9, 11, 0 and 1 in field order.
     */
    public float textSp;
    public float symbolSp;
    public float radiusDp;
    public float borderDp;
    public float heightScale;
    public String font;
    public String imageUri;
    /**
     * Gradient switches paired with the endpoint fields above. All default to false, and base()
     * resets them before every preset.
     */
    public boolean gradient;
    public boolean keyGradient;
    public boolean pressedGradient;
    public boolean textGradient;
    public boolean secondaryGradient;
    public boolean accentGradient;
    public boolean borderGradient;
    public boolean transparent;
    /**
     * animated defaults to true, and imageDrawable uses it to decide whether to start an animated
     * background image. The seven per-element flags below default to false, and they are what
     * colorMotion checks.
     */
    public boolean animated;
    public boolean bgAnimated;
    public boolean keyAnimated;
    public boolean pressedAnimated;
    public boolean textAnimated;
    public boolean secondaryAnimated;
    public boolean accentAnimated;
    public boolean borderAnimated;
    /**
     * True when any of the seven per-element animation flags is set. The animated image flag plays
     * no part, so an animated background image on its own gives false.
     */
    public boolean colorMotion() {
        return bgAnimated || keyAnimated || pressedAnimated || textAnimated
                || secondaryAnimated || accentAnimated || borderAnimated;
    }
    /**
     * Builds a fresh theme on each call with nothing cached, so a preference change shows up only
     * in themes loaded after it.
     */
    public static KeyboardTheme load(Context context) {
        // Sanitizing runs before any read so every value below comes from the sanitized store.
        PreferenceSanitizer.sanitize(context); SharedPreferences p = context.getSharedPreferences("settings", Context.MODE_PRIVATE); KeyboardTheme t = new KeyboardTheme();
        t.background = color(p, "bg", "#17151A");
        t.key = color(p, "key", "#2C292F");
        t.keyPressed = color(p, "pressed", "#4A4650");
        t.text = color(p, "text", "#FFFFFF");
        t.secondaryText = color(p, "secondaryText", "#D1CAD8");
        t.accent = color(p, "accent", "#C7A5FF");
        t.border = color(p, "border", "#514B59");
        // The fallback is the stored bg string, not the built-in default. With no gradStart key
        // and bg saved as #000000, the start color is black; each pair below follows the same
        // pattern.
        t.gradientStart = color(p, "gradStart", p.getString("bg", "#17151A"));
        t.gradientEnd = color(p, "gradEnd", p.getString("bg", "#17151A"));
        t.keyGradientStart = color(p, "keyGradStart", p.getString("key", "#2C292F"));
        t.keyGradientEnd = color(p, "keyGradEnd", p.getString("key", "#2C292F"));
        t.pressedGradientStart = color(p, "pressedGradStart", p.getString("pressed", "#4A4650"));
        t.pressedGradientEnd = color(p, "pressedGradEnd", p.getString("pressed", "#4A4650"));
        t.textGradientStart = color(p, "textGradStart", p.getString("text", "#FFFFFF"));
        t.textGradientEnd = color(p, "textGradEnd", p.getString("text", "#FFFFFF"));
        t.secondaryGradientStart = color(p, "secondaryGradStart", p.getString("secondaryText", "#D1CAD8"));
        t.secondaryGradientEnd = color(p, "secondaryGradEnd", p.getString("secondaryText", "#D1CAD8"));
        t.accentGradientStart = color(p, "accentGradStart", p.getString("accent", "#C7A5FF"));
        t.accentGradientEnd = color(p, "accentGradEnd", p.getString("accent", "#C7A5FF"));
        t.borderGradientStart = color(p, "borderGradStart", p.getString("border", "#514B59"));
        t.borderGradientEnd = color(p, "borderGradEnd", p.getString("border", "#514B59"));
        t.keyAlpha = p.getFloat("keyAlpha", .96f);
        t.bgAlpha = p.getFloat("bgAlpha", 1f);
        // contains() tells a never-saved imageAlpha apart from one saved as 1. With bgAlpha 0.5
        // and no imageAlpha key, the image also gets 0.5; after any preset, base() has written
        // imageAlpha 1.
        t.imageAlpha = p.contains("imageAlpha") ? p.getFloat("imageAlpha", 1f) : t.bgAlpha;
        t.textSp = p.getFloat("textSp", 23f);
        t.symbolSp = p.getFloat("symbolSp", 9f);
        t.radiusDp = p.getFloat("radius", 11f);
        t.borderDp = p.getFloat("borderWidth", 0f);
        t.heightScale = p.getFloat("heightScale", 1f);
        t.font = p.getString("font", "sans");
        t.imageUri = p.getString("imageUri", "");
        t.gradient = p.getBoolean("gradient", false);
        t.keyGradient = p.getBoolean("keyGradient", false);
        t.pressedGradient = p.getBoolean("pressedGradient", false);
        t.textGradient = p.getBoolean("textGradient", false);
        t.secondaryGradient = p.getBoolean("secondaryGradient", false);
        t.accentGradient = p.getBoolean("accentGradient", false);
        t.borderGradient = p.getBoolean("borderGradient", false);
        t.transparent = p.getBoolean("transparent", false);
        t.bgAnimated = p.getBoolean("bgAnimated", false);
        t.keyAnimated = p.getBoolean("keyAnimated", false);
        t.pressedAnimated = p.getBoolean("pressedAnimated", false);
        t.textAnimated = p.getBoolean("textAnimated", false);
        t.secondaryAnimated = p.getBoolean("secondaryAnimated", false);
        t.accentAnimated = p.getBoolean("accentAnimated", false);
        t.borderAnimated = p.getBoolean("borderAnimated", false);
        // Unlike every other flag here, image animation is on unless it is stored as false.
        t.animated = p.getBoolean("animated", true);
        return t;
    }
    /**
     * Parses the stored string, or the fallback when the key is absent. If the stored value makes
     * Color.parseColor throw, for example "#12", the fallback is parsed instead.
     */
    private static int color(SharedPreferences p, String key, String fallback) {
        try {
            return Color.parseColor(p.getString(key, fallback));
        } catch (Exception e) {
            return Color.parseColor(fallback);
        }
    }
    /**
     * Returns an uncommitted editor that resets font, image, alphas, radius, border width and
     * every gradient and animation flag. It leaves colors, gradient endpoints, text sizes and
     * heightScale untouched, so those carry over unless a preset overwrites them.
     */
    private static SharedPreferences.Editor base(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("font", "sans").putString("imageUri", "").putFloat("bgAlpha", 1).putFloat("imageAlpha", 1).putFloat("keyAlpha", .96f).putFloat("radius", 11).putFloat("borderWidth", 0)
                .putBoolean("transparent", false).putBoolean("gradient", false).putBoolean("keyGradient", false).putBoolean("pressedGradient", false).putBoolean("textGradient", false)
                .putBoolean("secondaryGradient", false).putBoolean("accentGradient", false).putBoolean("borderGradient", false).putBoolean("bgAnimated", false).putBoolean("keyAnimated", false)
                .putBoolean("pressedAnimated", false).putBoolean("textAnimated", false).putBoolean("secondaryAnimated", false).putBoolean("accentAnimated", false).putBoolean("borderAnimated", false);
    }
    /**
     * Every recognized preset writes all seven base colors. Each preset that enables a gradient
     * also writes that gradient's endpoints, so endpoints left over from an earlier preset stay
     * only while their flag is off.
     */
    public static void preset(Context c, String name) {
        SharedPreferences.Editor e = base(c);
        // Names are matched exactly and case-sensitively. Each branch lists only the values that
        // differ from what base() already put in the editor.
        if ("Classic Dark".equals(name)) e.putString("bg", "#1F1D22").putString("key", "#302D33").putString("pressed", "#504B55").putString("text", "#FFFFFF").putString("secondaryText", "#CFC8D4").putString("accent", "#D0BCFF").putString("border", "#514B59").putFloat("radius", 12);
        else if ("Light".equals(name)) e.putString("bg", "#ECEAEC").putString("key", "#FFFFFF").putString("pressed", "#D9D4DD").putString("text", "#202124").putString("secondaryText", "#6D6870").putString("accent", "#6750A4").putString("border", "#C8C2CB").putFloat("borderWidth", 1).putFloat("radius", 12);
        else if ("AMOLED".equals(name)) e.putString("bg", "#000000").putString("key", "#111111").putString("pressed", "#292929").putString("text", "#FFFFFF").putString("secondaryText", "#BDBDBD").putString("accent", "#B79CFF").putString("border", "#333333").putFloat("radius", 10);
        else if ("Neon Outline".equals(name)) e.putString("bg", "#020207").putString("key", "#090914").putString("pressed", "#18183A").putString("text", "#FFFFFF").putString("secondaryText", "#8DF7FF").putString("accent", "#FF5BEF").putString("border", "#00F5FF").putString("borderGradStart", "#00F5FF").putString("borderGradEnd", "#FF39D4").putString("textGradStart", "#8DF7FF").putString("textGradEnd", "#FFFFFF").putBoolean("borderGradient", true).putBoolean("textGradient", true).putFloat("keyAlpha", .45f).putFloat("borderWidth", 2.2f).putFloat("radius", 8);
        else if ("Cotton Candy".equals(name)) e.putString("bg", "#372B59").putString("gradStart", "#FF9AD5").putString("gradEnd", "#8EBBFF").putString("key", "#8A4EC7").putString("pressed", "#C85CA8").putString("keyGradStart", "#FF78C5").putString("keyGradEnd", "#7D7BFF").putString("text", "#FFFFFF").putString("secondaryText", "#FFF0FA").putString("accent", "#FFF2A8").putString("border", "#FFD5F0").putBoolean("gradient", true).putBoolean("keyGradient", true).putFloat("borderWidth", 1).putFloat("radius", 18);
        else if ("Sunset Keys".equals(name)) e.putString("bg", "#21101D").putString("key", "#7A274F").putString("pressed", "#A94B54").putString("keyGradStart", "#FF8A3D").putString("keyGradEnd", "#C52D8A").putString("text", "#FFF8EF").putString("secondaryText", "#FFD8C1").putString("accent", "#FFD76A").putString("border", "#FFB06A").putBoolean("keyGradient", true).putFloat("borderWidth", 1).putFloat("radius", 14);
        else if ("Ice Glass".equals(name)) e.putString("bg", "#09223A").putString("gradStart", "#071B31").putString("gradEnd", "#145777").putString("key", "#B8E8FF").putString("pressed", "#D8F3FF").putString("keyGradStart", "#E8FAFF").putString("keyGradEnd", "#69C8EE").putString("text", "#08233A").putString("secondaryText", "#315A70").putString("accent", "#FFFFFF").putString("border", "#C6F0FF").putBoolean("gradient", true).putBoolean("keyGradient", true).putFloat("keyAlpha", .78f).putFloat("borderWidth", 1.2f).putFloat("radius", 16);
        else if ("Matrix".equals(name)) e.putString("bg", "#000600").putString("key", "#031207").putString("pressed", "#0A2B12").putString("text", "#67FF7A").putString("secondaryText", "#29A53D").putString("accent", "#B0FFB8").putString("border", "#145D20").putString("font", "mono").putFloat("borderWidth", 1).putFloat("radius", 2);
        else if ("Candy Blocks".equals(name)) e.putString("bg", "#26113F").putString("key", "#8A35C5").putString("pressed", "#B45BDF").putString("keyGradStart", "#F04FC2").putString("keyGradEnd", "#3A8BFF").putString("text", "#FFFFFF").putString("textGradStart", "#FFF59D").putString("textGradEnd", "#FFFFFF").putString("secondaryText", "#FFF3C6").putString("accent", "#80FFF2").putString("border", "#2A1652").putBoolean("keyGradient", true).putBoolean("textGradient", true).putFloat("radius", 5);
        else if ("Outline Only".equals(name)) e.putString("bg", "#0D0A12").putString("key", "#FFFFFF").putString("pressed", "#352640").putString("text", "#FFFFFF").putString("textGradStart", "#FF8CE8").putString("textGradEnd", "#80E9FF").putString("secondaryText", "#9CCEFF").putString("accent", "#FF80E0").putString("border", "#FF50C8").putString("borderGradStart", "#FF50C8").putString("borderGradEnd", "#45E4FF").putBoolean("textGradient", true).putBoolean("borderGradient", true).putFloat("keyAlpha", .08f).putFloat("borderWidth", 2).putFloat("radius", 16);
        else if ("Paper".equals(name)) e.putString("bg", "#F3F0E8").putString("key", "#FFFCF5").putString("pressed", "#DED9CC").putString("text", "#332F2B").putString("secondaryText", "#7A7065").putString("accent", "#A23A35").putString("border", "#BEB5A8").putString("font", "serif").putFloat("borderWidth", 1).putFloat("radius", 3);
        else if ("Retro Arcade".equals(name)) e.putString("bg", "#07071A").putString("key", "#11113A").putString("pressed", "#23236A").putString("text", "#65FFF2").putString("secondaryText", "#FF6DD4").putString("accent", "#FFE05A").putString("border", "#FF49D5").putString("font", "mono").putFloat("borderWidth", 2).putFloat("radius", 0);
        else return;
        // Reached only for a known name, because the unknown-name branch returns before apply; the
        // editor from base() is then dropped, and nothing is written or synced. The timestamp
        // changes on every preset, even when the values are unchanged.
        e.putLong("themeUpdated", System.currentTimeMillis()).apply(); SyncClient.requestAsync(c);
    }
    /**
     * Returns null when no image is set or decoding throws anything, so callers get no drawable
     * rather than an exception.
     */
    public Drawable imageDrawable(Context c) {
        if (imageUri == null || imageUri.isEmpty()) return null;
        // file: URIs are opened by path, and any other scheme goes through the ContentResolver. An
        // animated result is started only when the animated flag is on; otherwise it is returned
        // unstarted.
        try { Uri u = Uri.parse(imageUri); Drawable d = ImageDecoder.decodeDrawable("file".equalsIgnoreCase(u.getScheme()) ? ImageDecoder.createSource(new File(u.getPath())) : ImageDecoder.createSource(c.getContentResolver(), u)); if (animated && d instanceof AnimatedImageDrawable) ((AnimatedImageDrawable) d).start(); return d; } catch (Exception e) { return null; }
    }
}
