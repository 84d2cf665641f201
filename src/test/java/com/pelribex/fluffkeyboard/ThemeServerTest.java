/*
 * Checks two theme paths through a local KeyboardServer. The first fetches the catalogue, which
 * the server reads from Device.THEMES, through ThemeClient, then applies one item and reads it
 * back through KeyboardTheme. The second verifies an install over HTTPS and writes a theme file,
 * expecting the picked background to be uploaded and replaced by a server URL. It then reads that
 * file back into reset preferences, expecting the image to be downloaded into
 * files/theme-backgrounds. Finally it checks that a file without the expected content is refused
 * and leaves preferences as they were.
 */
package com.pelribex.fluffkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

import com.pelribex.fluffkeyboard.stubs.KeyboardServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ThemeServerTest {
    private KeyboardServer server;

    @After public void stop() { if (server != null) server.stop(); }

    @Test @SuppressWarnings("unchecked") public void serverThemesListAndApply() throws Exception {
        server = new KeyboardServer(0, true, Device.THEMES, null, null);
        Device.prefs("syncEndpoint", "http://localhost:" + server.port());
        BlockingQueue<Object[]> q = Device.queue();
        // The callback gets the list and an error. Both are queued, and only the list at index 0
        // is read.
        new ThemeClient(Device.app()).fetch((themes, e) -> q.add(new Object[] {themes, e}));
        List<ThemeClient.ThemeItem> themes = (List<ThemeClient.ThemeItem>) Device.take(q)[0];
        assertEquals(3, themes.size());
        ThemeClient.apply(Device.app(), themes.get(1));
        KeyboardTheme theme = KeyboardTheme.load(Device.app());
        assertTrue(theme.gradient);
        assertEquals(Color.parseColor("#FF9A8B"), theme.gradientStart);
        assertEquals(Color.parseColor("#FFF1EC"), theme.key);
    }

    @Test public void themeFileCarriesItsBackgroundThroughTheServer() throws Exception {
        // Trust is set up before the HTTPS server starts and before any request.
        Device.trustLocalTls();
        server = new KeyboardServer(0, true, Device.THEMES, Device.KEYSTORE, Device.PASSWORD);
        Device.setUp("d4d4d4d4");
        Device.prefs("syncEndpoint", "https://localhost:" + server.port());
        BlockingQueue<Object[]> q = Device.queue();
        // Verification stores the sync key, and the server's theme-asset upload refuses any
        // request without a bearer token made from it.
        try (LocalStore store = new LocalStore(Device.app())) { new SyncClient(Device.app(), store).checkVerification(s -> q.add(new Object[] {s})); }
        assertEquals("Verified. Sync is ready.", Device.take(q)[0]);

        File picked = Device.png(new File(Device.app().getFilesDir(), "picked.png"));
        SharedPreferences p = Device.app().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // commit writes at once, so ThemeFile.write sees the new values.
        p.edit().putString("imageUri", Uri.fromFile(picked).toString()).putString("bg", "#222222").commit();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ThemeFile.write(Device.app(), file);
        String url = new JSONObject(file.toString("UTF-8")).getString("backgroundImageUrl");
        // The server names the asset by a SHA-256 hash of its bytes under /theme-assets/, on its
        // own port.
        assertTrue(url, url.startsWith("https://localhost:" + server.port() + "/theme-assets/"));

        // Resets both values, so the read below must restore them.
        p.edit().putString("imageUri", "").putString("bg", "#000000").commit();
        ThemeFile.read(Device.app(), new ByteArrayInputStream(file.toByteArray()));
        assertEquals("#222222", p.getString("bg", ""));
        File image = new File(Uri.parse(p.getString("imageUri", "")).getPath());
        assertEquals(new File(Device.app().getFilesDir(), "theme-backgrounds"), image.getParentFile());
        // Equal length shows the downloaded copy has the picked image's size.
        assertEquals(picked.length(), image.length());

        try {
            // JSON holding only a colour is refused with IOException.
            ThemeFile.read(Device.app(), new ByteArrayInputStream("{\"bg\":\"#FFFFFF\"}".getBytes()));
            fail();
        } catch (IOException e) { assertEquals("Unsupported theme file", e.getMessage()); }
        // A refused file changes nothing: bg keeps the value restored above.
        assertEquals("#222222", p.getString("bg", ""));
    }
}
