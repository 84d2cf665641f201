/*
 * Loads an image from a local path or a URL into an ImageView on a shared pool of four threads,
 * caching downloads under the app cache directory. The view's tag is set to the requested
 * reference before work starts and checked again on the main thread, so a view reused for another
 * reference keeps the newer image. Any failure is swallowed and leaves the view empty.
 */
package com.pelribex.fluffkeyboard;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThumbLoader {
    private static final ExecutorService NET = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void load(Context c, ImageView view, String ref) {
        view.setImageDrawable(null);
        view.setTag(ref);
        if (ref == null || ref.isEmpty()) return;
        ViewGroup.LayoutParams layout = view.getLayoutParams();
        // The target size in pixels is twice the larger layout dimension clamped to 128..512, e.g.
        // 100 gives 200 and 300 gives 512; missing params or non-positive sizes such as
        // MATCH_PARENT and WRAP_CONTENT use 256.
        int requested = layout == null || Math.max(layout.width, layout.height) <= 0 ? 256 : Math.max(128, Math.min(512, Math.max(layout.width, layout.height) * 2));
        NET.execute(() -> {
            try {
                File f = new File(ref);
                // Anything that is not a local file is downloaded once into the thumbnail cache.
                if (!f.isFile()) {
                    File dir = new File(c.getCacheDir(), "thumbs"); dir.mkdirs();
                    // The cache name is the SHA-256 hex of the reference, so each URL maps to one
                    // fixed 64-character file name.
                    f = new File(dir, hex(ref));
                    // A zero-length file is fetched again. The bytes land in a file of this load's
                    // own and take the cached name only once complete, so a broken-off download
                    // leaves no partial file.
                    if (!f.isFile() || f.length() == 0) {
                        HttpURLConnection con = (HttpURLConnection) new URL(ref).openConnection();
                        con.setConnectTimeout(6000); con.setReadTimeout(12000);
                        con.setRequestProperty("User-Agent", "FluffKeyboard/0.2.23");
                        File part = File.createTempFile(f.getName(), ".part", dir);
                        try {
                            // A non-2xx status ends the task without posting anything, while the
                            // finally block still removes the temporary file.
                            if (con.getResponseCode() / 100 != 2) return;
                            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                                byte[] buf = new byte[16384]; int n;
                                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                            }
                            // After a successful rename the temporary file no longer exists, so
                            // the delete in finally only cleans up failed attempts.
                            if (!part.renameTo(f)) return;
                        } finally { part.delete(); con.disconnect(); }
                    }
                }
                Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(f), (decoder, info, source) -> {
                    Size size = info.getSize();
                    int largest = Math.max(size.getWidth(), size.getHeight());
                    // Only images larger than the target are scaled, keeping their aspect ratio,
                    // e.g. 1024 by 768 with a target of 256 becomes 256 by 192.
                    if (largest > requested) {
                        float scale = requested / (float) largest;
                        decoder.setTargetSize(Math.max(1, Math.round(size.getWidth() * scale)), Math.max(1, Math.round(size.getHeight() * scale)));
                    }
                });
                // Animated images start playing once they are shown.
                MAIN.post(() -> { if (ref.equals(view.getTag())) { view.setImageDrawable(d); if (d instanceof AnimatedImageDrawable) ((AnimatedImageDrawable)d).start(); } });
            } catch (Exception ignored) {}
        });
    }
    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits.
     */
    private static String hex(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder(); for (byte b : digest) out.append(String.format("%02x", b)); return out.toString();
    }
}
