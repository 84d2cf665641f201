/*
 * Moves theme settings between the "settings" preferences and a JSON file. write copies each
 * listed key that is present, tags the file as version 3 and, when a background image is set,
 * uploads it to the sync server and records the returned URL and MIME type. read accepts versions
 * 1 to 3 and copies the listed keys back by JSON type. It then fetches any image URL on the sync
 * host into app storage and points imageUri at the stored copy. It finishes by stamping
 * themeUpdated and triggering SyncClient. Both directions share base for the server address and
 * readAll for size limits.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Exports and imports theme settings; a background image is exchanged through the sync server. */
public final class ThemeFile {
    /**
     * 16,777,216 bytes, applied both to local images being exported and to images downloaded on
     * import.
     */
    private static final int MAX_IMAGE = 16 * 1024 * 1024;
    /**
     * Only these keys enter or leave a theme file. imageUri is handled separately, and any setting
     * not listed here, such as syncEndpoint, is never exported or imported.
     */
    private static final String[] KEYS = {
        "themeId",
        "themeName",
        "bg",
        "key",
        "pressed",
        "text",
        "secondaryText",
        "accent",
        "border",
        "gradStart",
        "gradEnd",
        "keyGradStart",
        "keyGradEnd",
        "pressedGradStart",
        "pressedGradEnd",
        "textGradStart",
        "textGradEnd",
        "secondaryGradStart",
        "secondaryGradEnd",
        "accentGradStart",
        "accentGradEnd",
        "borderGradStart",
        "borderGradEnd",
        "font",
        "gradient",
        "transparent",
        "keyGradient",
        "pressedGradient",
        "textGradient",
        "secondaryGradient",
        "accentGradient",
        "borderGradient",
        "bgAnimated",
        "keyAnimated",
        "pressedAnimated",
        "textAnimated",
        "secondaryAnimated",
        "accentAnimated",
        "borderAnimated",
        "keyAlpha",
        "bgAlpha",
        "imageAlpha",
        "textSp",
        "symbolSp",
        "radius",
        "borderWidth",
        "heightScale",
        "animated"
    };

    /**
     * The caller owns and closes output. The image upload happens before any bytes are written, so
     * a failed upload throws and leaves output empty.
     */
    public static void write(Context context, OutputStream output) throws Exception {
        SharedPreferences p = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        JSONObject json = new JSONObject();
        json.put("version", 3);
        for (String key : KEYS) {
            Object value = p.getAll().get(key);
            // Keys never set are omitted, so importing the file leaves the receiver's own values
            // for them. Present values keep their stored type.
            if (value != null) json.put(key, value);
        }
        String imageUri = p.getString("imageUri", "");
        if (!imageUri.isEmpty()) {
            JSONObject image = uploadImage(context, imageUri);
            json.put("backgroundImageUrl", image.getString("url"));
            json.put("backgroundImageMime", image.getString("mime"));
        }
        // Indented by two spaces, encoded as UTF-8.
        output.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    public static void read(Context context, InputStream input) throws Exception {
        // Files over 2,097,152 bytes are rejected by readAll.
        JSONObject json = new JSONObject(new String(readAll(input, 2 * 1024 * 1024), StandardCharsets.UTF_8));
        int version = json.optInt("version");
        // optInt yields 0 when version is missing, so such a file is rejected.
        if (version < 1 || version > 3) throw new IOException("Unsupported theme file");
        SharedPreferences.Editor e =
                context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        for (String key : KEYS) {
            if (!json.has(key)) continue;
            Object value = json.get(key);
            // Every JSON number is stored as a float, so "radius": 11 becomes 11.0f. Anything that
            // is neither boolean nor number is stored as its string form.
            if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) e.putFloat(key, ((Number) value).floatValue());
            else e.putString(key, String.valueOf(value));
        }
        String imageUrl = json.optString("backgroundImageUrl", "");
        // imageUri is always overwritten, so a file without an image clears the current
        // background. A download failure throws before apply, and then none of this file's values
        // are saved.
        e.putString("imageUri", imageUrl.isEmpty() ? "" : downloadImage(
                context, imageUrl, json.optString("backgroundImageMime", "image/*")));
        e.putLong("themeUpdated", System.currentTimeMillis()).apply();
        SyncClient.requestAsync(context);
    }

    /**
     * Needs a non-empty syncGroup secret, from which SyncCrypto.auth derives the bearer value. The
     * MIME type comes from the content resolver when it names an image type, and otherwise from
     * the file's leading bytes.
     */
    private static JSONObject uploadImage(Context context, String uriString) throws Exception {
        String token = new SecretStore(context).get("syncGroup");
        if (token.isEmpty()) throw new IOException("Verify FluffBoard sync before exporting an image theme");
        Uri uri = Uri.parse(uriString);
        byte[] body = readLocal(context, uri);
        String mime = context.getContentResolver().getType(uri);
        if (mime == null || !mime.startsWith("image/")) mime = detectMime(body);
        if (mime == null) throw new IOException("Unsupported background image");
        // NO_WRAP keeps the base64 on one line. Base64 grows the data by a third, so a 16 MiB
        // image becomes about 22.4 MB of payload.
        byte[] payload = new JSONObject()
                .put("mime", mime)
                .put("data", Base64.encodeToString(body, Base64.NO_WRAP))
                .toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection)
                new URL(base(context) + "/api/theme-assets/upload").openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(8000);
        c.setReadTimeout(30000);
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + SyncCrypto.auth(token));
        c.setRequestProperty("Content-Type", "application/json");
        // Fixed-length streaming sends the exact Content-Length and lets the connection stream the
        // body instead of buffering it again.
        c.setFixedLengthStreamingMode(payload.length);
        JSONObject result;
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(payload); }
            // Only 201 counts as success; the reply is capped at 1 MiB.
            if (c.getResponseCode() != 201)
                throw new IOException("Theme image upload HTTP " + c.getResponseCode());
            result = new JSONObject(new String(
                    readAll(c.getInputStream(), 1024 * 1024), StandardCharsets.UTF_8));
        } finally { c.disconnect(); }
        String url = result.getString("url");
        // A server-relative URL is made absolute with the current endpoint, so "/x.png" becomes
        // base + "/x.png" in the exported file.
        if (url.startsWith("/")) url = base(context) + url;
        return new JSONObject().put("url", url).put("mime", result.optString("mime", mime));
    }

    /**
     * Only https URLs whose host equals the configured endpoint's host, ignoring case and port,
     * are fetched. The stored type comes from sniffing the downloaded bytes, not from the file's
     * MIME value.
     */
    private static String downloadImage(Context context, String urlString, String ignoredMime)
            throws Exception {
        URL url = new URL(urlString);
        URL server = new URL(base(context));
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !url.getHost().equalsIgnoreCase(server.getHost()))
            throw new IOException("Theme image host is not trusted");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(30000);
        byte[] image;
        try {
            if (c.getResponseCode() != 200)
                throw new IOException("Theme image download HTTP " + c.getResponseCode());
            image = readAll(c.getInputStream(), MAX_IMAGE);
        } finally { c.disconnect(); }
        String mime = detectMime(image);
        if (mime == null) throw new IOException("Theme background is not a supported image");
        String ext = extension(mime);
        File dir = new File(context.getFilesDir(), "theme-backgrounds");
        // A mkdirs failure is not checked here; it surfaces as an exception from FileOutputStream.
        dir.mkdirs();
        // Named by content hash, so importing the same image twice writes to the same file.
        File file = new File(dir, sha(image) + ext);
        try (OutputStream out = new FileOutputStream(file)) { out.write(image); }
        return Uri.fromFile(file).toString();
    }

    private static byte[] readLocal(Context context, Uri uri) throws Exception {
        // file: URIs are opened as plain files; other schemes go through the content resolver,
        // which can return null.
        try (InputStream in = "file".equalsIgnoreCase(uri.getScheme())
                ? new FileInputStream(new File(uri.getPath()))
                : context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Background image could not be opened");
            return readAll(in, MAX_IMAGE);
        }
    }

    /**
     * The limit is checked before each chunk is kept, so exactly max bytes pass and max+1 throws.
     * The caller closes input.
     */
    private static byte[] readAll(InputStream input, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        int n;
        while ((n = input.read(buffer)) > 0) {
            if (out.size() + n > max) throw new IOException("Theme image/file is too large");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String base(Context context) {
        String base = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("syncEndpoint", "https://themes.example").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    /**
     * Returns a type only for recognised leading signature bytes and null for anything else. For
     * WebP, bytes 0 to 3 and 8 to 11 must both match.
     */
    private static String detectMime(byte[] bytes) {
        if (bytes.length >= 8 && bytes[0] == (byte) 0x89
                && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') return "image/png";
        if (bytes.length >= 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') return "image/gif";
        if (bytes.length >= 3 && bytes[0] == (byte) 0xff
                && bytes[1] == (byte) 0xd8 && bytes[2] == (byte) 0xff) return "image/jpeg";
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F'
                && bytes[3] == 'F' && bytes[8] == 'W' && bytes[9] == 'E'
                && bytes[10] == 'B' && bytes[11] == 'P') return "image/webp";
        return null;
    }

    private static String extension(String mime) {
        if ("image/png".equals(mime)) return ".png";
        if ("image/gif".equals(mime)) return ".gif";
        if ("image/webp".equals(mime)) return ".webp";
        // Every other type maps to .jpg; callers pass only sniffed types.
        return ".jpg";
    }

    private static String sha(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        // 32 hex characters, covering the first 16 digest bytes. Locale.ROOT keeps the digits
        // ASCII on any device locale.
        return out.substring(0, 32);
    }
}
