/*
 * Fetches remote images into an app cache folder and hands them to the focused editor. When direct
 * insertion is not possible it falls back to the clipboard, the share sheet or a fallback screen.
 * download runs on a small background pool and reports a cached file or an error through Callback;
 * commit then offers that file to the editor as a content URI through the input connection. Every
 * route exposes the file through the same FileProvider URI from uri() and normalises the type with
 * validMime, so the file must sit in a directory that provider serves.
 */
package com.pelribex.fluffkeyboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RichContent {
    /**
     * Three worker threads, so up to three downloads run at once and further requests wait in the
     * queue.
     */
    private static final ExecutorService NET = Executors.newFixedThreadPool(3);
    public interface Callback { void done(File file, Exception error); }

    private RichContent() {}

    /**
     * The callback runs on the pool thread, not the main thread, and receives either a file or an
     * exception, never both. The cached name comes only from name and mime, so a second call with
     * the same name and type reuses the earlier file even if src differs. For example, name "cat
     * 1" with "image/webp" maps to rich/cat_1.webp.
     */
    public static void download(final Context context, final String src, final String mime, final String name, final Callback callback) {
        NET.execute(() -> {
            try {
                File dir = new File(context.getCacheDir(), "rich");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File f = new File(dir, safe(name) + ext(mime));
                // A missing or zero-length file is fetched again; any non-empty file at that path
                // is returned as it is.
                if (!f.isFile() || f.length() == 0L) {
                    HttpURLConnection c = (HttpURLConnection) new URL(src).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(20000);
                    c.setRequestProperty("User-Agent", "FluffKeyboard/0.2.23");
                    // The bytes land in a file of this download's own and take the cached name only
                    // once complete, so a broken-off or parallel download leaves no partial file.
                    File part = File.createTempFile(f.getName(), ".part", dir);
                    try {
                        // Any status outside 200–299, such as 404, fails the download with "HTTP
                        // 404" before any body is read.
                        if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode());
                        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                            byte[] buf = new byte[32768]; int read;
                            while ((read = in.read(buf)) > 0) out.write(buf, 0, read);
                        }
                        // A failed rename is an error. The finally block then removes the
                        // temporary file, while after a successful rename the delete finds nothing
                        // at that path.
                        if (!part.renameTo(f)) throw new IOException("Cannot store " + f);
                    } finally { part.delete(); c.disconnect(); }
                }
                callback.done(f, null);
            } catch (Exception e) { callback.done(null, e); }
        });
    }

    /**
     * Returns true only when the editor accepts the content. Every false after the file check has
     * already run fallback, so callers need not show their own. A null or missing file returns
     * false with nothing shown.
     */
    public static boolean commit(final FluffKeyboardService service, final File file, final String mime) {
        if (file == null || !file.isFile()) return false;
        String type = validMime(mime);
        try {
            Uri uri = uri(service, file);
            InputConnection ic = service.getCurrentInputConnection();
            EditorInfo info = service.getCurrentInputEditorInfo();
            if (ic == null || info == null || !supports(info, type)) { fallback(service, file, type); return false; }
            // Read access is granted to the editor's package directly as well as through the
            // commit flag.
            if (info.packageName != null) service.grantUriPermission(info.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            InputContentInfo content = new InputContentInfo(uri, new ClipDescription(file.getName(), new String[] { type }), null);
            boolean ok = ic.commitContent(content, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, new Bundle());
            if (!ok) fallback(service, file, type);
            return ok;
        } catch (Exception e) { fallback(service, file, type); return false; }
    }

    public static boolean supports(EditorInfo info, String mime) {
        if (info == null || info.contentMimeTypes == null || info.contentMimeTypes.length == 0) return false;
        for (String t : info.contentMimeTypes)
            if (ClipDescription.compareMimeTypes(mime, t) || ClipDescription.compareMimeTypes(t, mime)) return true;
        return false;
    }

    public static boolean copyImage(Context c, File f, String mime) {
        try {
            Uri u = uri(c, f);
            ClipboardManager m = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
            m.setPrimaryClip(new ClipData(new ClipDescription(f.getName(), new String[] { validMime(mime) }), new ClipData.Item(u)));
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Grants the focused editor read access before copying, so that app can paste the URI. A
     * failed grant is ignored and the copy still happens.
     */
    public static boolean copyImageToCurrent(FluffKeyboardService service, File f, String mime) {
        try {
            EditorInfo info = service.getCurrentInputEditorInfo();
            if (info != null && info.packageName != null)
                service.grantUriPermission(info.packageName, uri(service, f), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
        return copyImage(service, f, mime);
    }

    public static void shareImage(Context c, File f, String mime) {
        try {
            Uri u = uri(c, f);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(validMime(mime));
            share.putExtra(Intent.EXTRA_STREAM, u);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(share, "Share Image");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(chooser);
        } catch (Exception e) { Toast.makeText(c, "Could not share image", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Copies to the clipboard and tells the user whether the copy worked. It then opens
     * ImageFallbackActivity with the file path and normalised type; a failure to start that screen
     * is ignored.
     */
    private static void fallback(FluffKeyboardService service, File f, String mime) {
        try {
            EditorInfo info = service.getCurrentInputEditorInfo();
            if (info != null && info.packageName != null)
                service.grantUriPermission(info.packageName, uri(service, f), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
        boolean copied = copyImage(service, f, mime);
        Toast.makeText(service, copied ? "Image copied. Direct image insertion is not supported here." : "Direct image insertion is not supported here.", Toast.LENGTH_SHORT).show();
        try {
            Intent i = new Intent(service, ImageFallbackActivity.class);
            i.putExtra("path", f.getAbsolutePath());
            i.putExtra("mime", validMime(mime));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(i);
        } catch (Exception ignored) {}
    }

    private static Uri uri(Context c, File f) {
        // The authority is the package name plus ".files" and must match a FileProvider declared
        // for this app. getUriForFile throws for a file it does not serve, and every caller
        // catches that.
        return FileProvider.getUriForFile(c, c.getPackageName() + ".files", f);
    }

    private static String validMime(String mime) {
        // Anything not starting with "image/", including null or "video/mp4", becomes "image/png".
        return mime != null && mime.startsWith("image/") ? mime : "image/png";
    }

    private static String ext(String mime) {
        // Checked by substring in this order. "image/jpeg" gives ".jpg", and null or any unmatched
        // type gives ".gif".
        if (mime != null && mime.contains("webp")) return ".webp";
        if (mime != null && mime.contains("png")) return ".png";
        if (mime != null && mime.contains("jpeg")) return ".jpg";
        return ".gif";
    }

    private static String safe(String name) {
        if (name == null) name = "media";
        // Each character outside letters, digits, dot, underscore and hyphen becomes "_", so "my
        // pic!" turns into "my_pic_"; null becomes "media".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
