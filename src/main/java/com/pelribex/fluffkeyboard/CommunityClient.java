/*
 * Fetches a community catalog from a configurable server, caches it and its image assets under the
 * app's files directory, and uploads new media or text art to the same server. The sync path runs
 * in order: syncAsync throttles and guards, sync downloads and stores catalog.json, download
 * fetches each asset within a size budget, and each entry is saved to LocalStore. textArts later
 * reads text_art entries back from that cached catalog.json without touching the network. Every
 * network task, sync or upload, runs on one shared single-thread executor, so tasks run one at a
 * time in the order they were submitted.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommunityClient {
    public interface Callback { void done(Exception error); }
    public interface UploadCallback { void done(String message, Exception error); }
    public static final class TextArtItem {
        public String id, title, uploader, tags, content;
    }
    /**
     * One worker thread, so a sync and any uploads never overlap and run in submission order.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();
    /**
     * Set while a sync is queued or running, so at most one sync task is queued or running at a
     * time.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * 96 MiB, which is 100,663,296 bytes, counted over cached asset files only, since cacheBytes
     * skips catalog.json.
     */
    private static final long CACHE_LIMIT = 96L * 1024L * 1024L;
    private CommunityClient() {}
    /**
     * Reads the endpoint from the "settings" preferences and strips every trailing slash, so a
     * value ending in "//" loses both and path joins like base + "/api/community" never double the
     * slash.
     */
    private static String base(Context ctx) {
        String base = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("syncEndpoint", "https://keyboard.example").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }
    public static void syncAsync(Context ctx, LocalStore store) { syncAsync(ctx, store, null, false); }
    /**
     * When the sync is skipped, the callback runs at once on the caller's thread with a null
     * error. Otherwise it runs later on the executor thread.
     */
    public static void syncAsync(Context ctx, LocalStore store, Callback callback, boolean force) {
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        long last = prefs.getLong("lastSyncCommunity", 0);
        // 10 minutes is 600,000 ms. The timestamp is only written after a successful sync, so a
        // failed sync can be retried on the next call.
        if (!force && System.currentTimeMillis() - last < 10L * 60L * 1000L) {
            if (callback != null) callback.done(null);
            return;
        }
        // A second caller arriving during a sync is told it is done (null error) without waiting
        // for the running sync.
        if (!RUNNING.compareAndSet(false, true)) {
            if (callback != null) callback.done(null);
            return;
        }
        NET.execute(() -> {
            Exception error = null;
            try {
                sync(app, store);
                app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong("lastSyncCommunity", System.currentTimeMillis()).apply();
            } catch (Exception e) {
                error = e;
            } finally {
                // The flag is cleared before the callback, so the callback itself can start
                // another sync.
                RUNNING.set(false);
                if (callback != null) callback.done(error);
            }
        });
    }
    /**
     * Throws on a non-200 response, on unreadable JSON, or if writing catalog.json fails. Failures
     * of single asset downloads are swallowed per item.
     */
    private static void sync(Context ctx, LocalStore store) throws Exception {
        String base = base(ctx);
        String api = base + "/api/community";
        HttpURLConnection c = (HttpURLConnection) new URL(api).openConnection();
        c.setConnectTimeout(7000); c.setReadTimeout(15000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "FluffKeyboard/0.2.23");
        if (c.getResponseCode() != 200) throw new IOException("community HTTP " + c.getResponseCode());
        String text = read(c.getInputStream());
        // The body is parsed before it is written, so a response that is not a JSON object leaves
        // the previous catalog.json in place.
        JSONObject root = new JSONObject(text);
        File cacheRoot = new File(ctx.getFilesDir(), "community");
        cacheRoot.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(cacheRoot, "catalog.json"))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        JSONArray items = root.optJSONArray("items");
        if (items == null) return;
        // The budget starts from what is already on disk, so assets kept from earlier syncs count
        // against the limit.
        long currentCache = cacheBytes(cacheRoot);
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            String type = o.optString("type");
            // Only these three media types are stored as media. text_art entries stay in
            // catalog.json for textArts.
            if (!"emote".equals(type) && !"sticker".equals(type) && !"gif".equals(type)) continue;
            String id = o.optString("id");
            String assetUrl = o.optString("url");
            String mime = o.optString("mime", "image/png");
            if (id.isEmpty() || assetUrl.isEmpty()) continue;
            String uploader = o.optString("uploader", "Anonymous");
            String title = o.optString("title", type);
            String tags = o.optString("tags", "");
            // A missing or zero size means the asset is never downloaded and the item points at
            // the remote URL.
            long size = o.optLong("size", 0);
            File dir = new File(cacheRoot, type); dir.mkdirs();
            File cached = new File(dir, safe(id) + ext(mime));
            // The check uses the declared size, but the running total adds the real file length.
            // Example: 95 MiB cached plus a declared 2 MiB gives 97 MiB, which is over 96 MiB, so
            // that asset is skipped.
            if (!cached.isFile() && size > 0 && currentCache + size <= CACHE_LIMIT) {
                // The asset url is appended to base, so catalog urls are treated as server paths.
                try { download(base + assetUrl, cached); currentCache += cached.length(); }
                catch (Exception ignored) { if (cached.isFile()) cached.delete(); }
            }
            LocalStore.MediaItem m = new LocalStore.MediaItem();
            m.id = id; m.type = type; m.provider = "FluffBoard • " + uploader; m.title = title;
            m.tags = (tags + " uploader:" + uploader).trim(); m.mime = mime; m.folder = "";
            // The local path is used when the file is on disk, otherwise the remote URL, and the
            // preview uses the same value.
            m.url = cached.isFile() ? cached.getAbsolutePath() : (base + assetUrl);
            m.preview = m.url;
            store.saveMedia(m);
        }
    }
    /**
     * Writes to a .tmp sibling and renames it at the end, so the final name only appears once a
     * copy has finished. That keeps the isFile check in sync from treating a partial download as
     * cached.
     */
    private static void download(String url, File out) throws Exception {
        File tmp = new File(out.getParentFile(), out.getName() + ".tmp");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(20000);
        c.setRequestProperty("User-Agent", "FluffKeyboard/0.2.23");
        // Any 2xx status is accepted.
        if (c.getResponseCode() / 100 != 2) throw new IOException("asset HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(tmp)) {
            byte[] b = new byte[32768]; int n; while ((n = in.read(b)) > 0) os.write(b, 0, n);
        }
        if (out.exists()) out.delete();
        if (!tmp.renameTo(out)) throw new IOException("cache rename failed");
    }
    /**
     * Never throws: a missing catalog gives an empty list, and a parse error returns the items
     * collected up to that point.
     */
    public static List<TextArtItem> textArts(Context ctx) {
        List<TextArtItem> items = new ArrayList<>();
        File catalog = new File(new File(ctx.getFilesDir(), "community"), "catalog.json");
        if (!catalog.isFile()) return items;
        try {
            JSONArray arr = new JSONObject(read(new FileInputStream(catalog))).optJSONArray("items");
            if (arr == null) return items;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null || !"text_art".equals(o.optString("type"))) continue;
                TextArtItem item = new TextArtItem();
                item.id = o.optString("id"); item.title = o.optString("title", "Text Art");
                item.uploader = o.optString("uploader", "Anonymous"); item.tags = o.optString("tags", "");
                // Entries with empty content are dropped.
                item.content = o.optString("content"); if (!item.content.isEmpty()) items.add(item);
            }
        } catch (Exception ignored) {}
        return items;
    }
    /**
     * Recurses into subdirectories and skips any file named catalog.json, but counts leftover .tmp
     * files. An unreadable directory counts as 0.
     */
    private static long cacheBytes(File dir) {
        long total = 0; File[] files = dir.listFiles(); if (files == null) return 0;
        for (File f : files) total += f.isDirectory() ? cacheBytes(f) : (f.getName().equals("catalog.json") ? 0 : f.length());
        return total;
    }
    /**
     * Sends the JSON payload as a fixed-length POST. On a non-2xx status it throws with the
     * server's "error" field if one can be parsed, else with "upload HTTP <code>".
     */
    private static void postUpload(Context ctx, JSONObject payload) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base(ctx) + "/api/community/upload").openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(30000);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("User-Agent", "FluffKeyboard/0.2.23");
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) { out.write(body); }
        int code = c.getResponseCode();
        // A non-2xx response is read from the error stream, because getInputStream throws for
        // error statuses.
        InputStream responseStream = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
        // The error stream is null when the server sent no body.
        String response = responseStream == null ? "" : read(responseStream);
        if (code < 200 || code >= 300) {
            String message = "upload HTTP " + code;
            try { String apiError = new JSONObject(response).optString("error"); if (!apiError.isEmpty()) message = apiError; } catch (Exception ignored) {}
            throw new IOException(message);
        }
    }
    /**
     * Always closes the stream. The limit is checked before each chunk is kept, so exactly max
     * bytes passes and max+1 throws "File is too large".
     */
    private static byte[] readBytes(InputStream in, int max) throws Exception {
        if (in == null) throw new IOException("Could not open file");
        try (InputStream src = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[32768]; int n, total = 0;
            while ((n = src.read(b)) > 0) { total += n; if (total > max) throw new IOException("File is too large"); out.write(b, 0, n); }
            return out.toByteArray();
        }
    }
    /**
     * Reads at most 9 MiB (9,437,184 bytes), which Base64 grows by about 4/3 in the JSON body.
     */
    public static void uploadMedia(Context ctx, Uri uri, String kind, String uploader, String title, String tags, UploadCallback cb) {
        Context app = ctx.getApplicationContext();
        NET.execute(() -> {
            Exception error = null; String message = null;
            try {
                byte[] data = readBytes(app.getContentResolver().openInputStream(uri), 9 * 1024 * 1024);
                // Falls back to a wildcard image type when the resolver cannot tell.
                String mime = app.getContentResolver().getType(uri); if (mime == null) mime = "image/*";
                JSONObject payload = new JSONObject();
                payload.put("type", kind); payload.put("uploader", uploader); payload.put("title", title);
                payload.put("tags", tags); payload.put("mime", mime); payload.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
                postUpload(app, payload); message = "Uploaded";
            } catch (Exception e) { error = e; message = e.getMessage(); }
            // The callback runs on the executor thread. On success the message is "Uploaded", on
            // failure it is the exception's message, which may be null.
            if (cb != null) cb.done(message, error);
        });
    }
    /**
     * Same flow as uploadMedia, but sends the text inline with type text_art and no file read.
     */
    public static void uploadText(Context ctx, String uploader, String title, String tags, String content, UploadCallback cb) {
        Context app = ctx.getApplicationContext();
        NET.execute(() -> {
            Exception error = null; String message = null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("type", "text_art"); payload.put("uploader", uploader); payload.put("title", title);
                payload.put("tags", tags); payload.put("content", content); postUpload(app, payload); message = "Uploaded";
            } catch (Exception e) { error = e; message = e.getMessage(); }
            if (cb != null) cb.done(message, error);
        });
    }
    private static String ext(String mime){if(mime.contains("webp"))return".webp";if(mime.contains("gif"))return".gif";if(mime.contains("jpeg"))return".jpg";return".png";}
    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen, so "a/b c"
     * becomes "a_b_c". That keeps ids from adding path separators to the cache file name.
     */
    private static String safe(String id){return (id==null?"item":id).replaceAll("[^A-Za-z0-9._-]","_");}
    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    private static String read(InputStream in) throws Exception { try(InputStream src=in;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[8192];int n;while((n=src.read(b))>0)out.write(b,0,n);return out.toString(StandardCharsets.UTF_8.name());}}
}
