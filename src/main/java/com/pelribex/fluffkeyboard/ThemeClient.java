/*
 * Downloads a list of keyboard themes from the sync endpoint stored in the "settings" preferences
 * and turns each entry into a ThemeItem, then lets a chosen item be written back into those same
 * preferences. fetch runs the request on one shared background thread. It reports through Callback
 * once per call, with either the parsed list and a null error or an empty list and the exception.
 * apply copies a ThemeItem into preferences under the storage key names, resets the flags and
 * background image that a fetched theme does not carry, stamps themeUpdated and asks SyncClient to
 * follow up.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ThemeClient {
    /**
     * Static, so every ThemeClient instance queues onto the same single thread and fetches run one
     * at a time in submission order.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();
    private final Context context;

    /**
     * Holding the application context means a client kept across screens does not keep the
     * caller's Activity alive.
     */
    public ThemeClient(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Returns at once. The callback later runs on the NET thread, so UI work inside it must be
     * posted back to the main thread.
     */
    public void fetch(Callback callback) {
        NET.execute(() -> {
            List<ThemeItem> results = new ArrayList<>();
            try {
                String base = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .getString("syncEndpoint", "https://themes.example");
                while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api/themes").openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                JSONArray themes;
                try {
                    // Any status other than 200 becomes an IOException caught below, so the caller
                    // gets an empty list and the error.
                    if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                    // A body without a "themes" array leaves themes null, which gives an empty
                    // list with no error. Malformed JSON throws and goes to the catch.
                    themes = new JSONObject(read(connection.getInputStream())).optJSONArray("themes");
                } finally { connection.disconnect(); }
                if (themes != null) for (int i = 0; i < themes.length(); i++) {
                    // An entry that is not an object throws here and aborts the whole fetch; items
                    // already parsed are discarded because the catch reports an empty list.
                    JSONObject json = themes.getJSONObject(i);
                    ThemeItem item = new ThemeItem();
                    // A missing id gives the empty string rather than null.
                    item.id = json.optString("id");
                    // An unnamed theme shows its id as its name.
                    item.name = json.optString("name", item.id);
                    item.background = json.optString("background", "#17151A");
                    item.key = json.optString("key", "#2C292F");
                    item.pressed = json.optString("pressed", "#4A4650");
                    item.text = json.optString("text", "#FFFFFF");
                    // Derived defaults chain off earlier fields, so a theme giving only
                    // "text":"#000000" also gets secondaryText, textGradientStart and
                    // textGradientEnd of "#000000".
                    item.secondaryText = json.optString("secondaryText", item.text);
                    item.accent = json.optString("accent", "#C7A5FF");
                    item.border = json.optString("border", "#514B59");
                    // Gradient endpoints default to the solid colour, so enabling a gradient
                    // without endpoints draws a flat fill.
                    item.gradientStart = json.optString("gradientStart", item.background);
                    item.gradientEnd = json.optString("gradientEnd", item.background);
                    item.keyGradientStart = json.optString("keyGradientStart", item.key);
                    item.keyGradientEnd = json.optString("keyGradientEnd", item.key);
                    item.textGradientStart = json.optString("textGradientStart", item.text);
                    item.textGradientEnd = json.optString("textGradientEnd", item.text);
                    item.borderGradientStart = json.optString("borderGradientStart", item.border);
                    item.borderGradientEnd = json.optString("borderGradientEnd", item.border);
                    item.font = json.optString("font", "sans");
                    item.gradient = json.optBoolean("gradient", false);
                    item.transparent = json.optBoolean("transparent", false);
                    item.keyGradient = json.optBoolean("keyGradient", false);
                    item.textGradient = json.optBoolean("textGradient", false);
                    item.borderGradient = json.optBoolean("borderGradient", false);
                    // JSON numbers are double and are narrowed to float to match the preference
                    // types written by apply.
                    item.keyAlpha = (float) json.optDouble("keyAlpha", 0.96);
                    item.bgAlpha = (float) json.optDouble("bgAlpha", 1.0);
                    item.radius = (float) json.optDouble("radius", 11.0);
                    item.borderWidth = (float) json.optDouble("borderWidth", 0.0);
                    results.add(item);
                }
            } catch (Exception ex) {
                // Network, HTTP and JSON failures all land here. The return keeps the success
                // callback below from also firing.
                callback.done(Collections.emptyList(), ex);
                return;
            }
            callback.done(results, null);
        });
    }

    /**
     * Preference names differ from field names ("bg", "gradStart", ...) and must match the keys
     * listed in ThemeFile.KEYS. Gradient and animation flags for pressed, secondary and accent are
     * forced false, and imageUri is cleared, so such settings left from a previous theme stop
     * applying.
     */
    public static void apply(Context context, ThemeItem t) {
        SharedPreferences.Editor e = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("themeId", t.id).putString("themeName", t.name)
                .putString("bg", t.background).putString("key", t.key).putString("pressed", t.pressed)
                .putString("text", t.text).putString("secondaryText", t.secondaryText).putString("accent", t.accent).putString("border", t.border)
                .putString("gradStart", t.gradientStart).putString("gradEnd", t.gradientEnd)
                .putString("keyGradStart", t.keyGradientStart).putString("keyGradEnd", t.keyGradientEnd)
                .putString("textGradStart", t.textGradientStart).putString("textGradEnd", t.textGradientEnd)
                .putString("borderGradStart", t.borderGradientStart).putString("borderGradEnd", t.borderGradientEnd)
                .putString("font", t.font).putBoolean("gradient", t.gradient).putBoolean("transparent", t.transparent)
                .putBoolean("keyGradient", t.keyGradient).putBoolean("textGradient", t.textGradient)
                .putBoolean("borderGradient", t.borderGradient)
                .putBoolean("pressedGradient", false).putBoolean("secondaryGradient", false)
                .putBoolean("accentGradient", false).putBoolean("bgAnimated", false).putBoolean("keyAnimated", false)
                .putBoolean("pressedAnimated", false).putBoolean("textAnimated", false).putBoolean("secondaryAnimated", false)
                .putBoolean("accentAnimated", false).putBoolean("borderAnimated", false)
                .putString("imageUri", "").putFloat("imageAlpha", 1f)
                .putFloat("keyAlpha", t.keyAlpha).putFloat("bgAlpha", t.bgAlpha).putFloat("radius", t.radius)
                .putFloat("borderWidth", t.borderWidth)
                .putLong("themeUpdated", System.currentTimeMillis());
        // apply updates the in-memory preferences immediately and writes to disk later, so readers
        // of the same preferences in this process see the new theme at once.
        e.apply();
        SyncClient.requestAsync(context);
    }

    /**
     * Collects every chunk before decoding, so a multi-byte UTF-8 character split across two reads
     * still decodes correctly. The stream is closed by the caller's disconnect, not here.
     */
    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * On failure themes is an empty list and error is set; on success error is null.
     */
    public interface Callback { void done(List<ThemeItem> themes, Exception error); }

    /**
     * Plain mutable holder. Colour fields keep the strings exactly as the server sent them;
     * nothing here parses or validates them.
     */
    public static final class ThemeItem {
        public String id, name, background, key, pressed, text, secondaryText, accent, border, gradientStart, gradientEnd, keyGradientStart, keyGradientEnd, textGradientStart, textGradientEnd, borderGradientStart, borderGradientEnd, font;
        public boolean gradient, transparent, keyGradient, textGradient, borderGradient;
        public float keyAlpha, bgAlpha, radius, borderWidth;
    }
}
