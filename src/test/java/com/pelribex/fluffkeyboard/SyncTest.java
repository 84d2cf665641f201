/*
 * Runs SyncClient against a local KeyboardServer over plain HTTP that approves only codes passed
 * to approve, and checks what a sync group shares between installs. sync(check) points
 * syncEndpoint at the server, opens a LocalStore and starts either checkVerification or syncNow.
 * It then waits on a queue for the status string the callback reports, and closes the store only
 * after that. The single test plays three installs in a fixed order, each step relying on the
 * server state left by the ones before: the first fills data and syncs, a wiped second install
 * receives the shared items, then the first, wiped, gets its own items back.
 */
package com.pelribex.fluffkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelribex.fluffkeyboard.stubs.KeyboardServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private KeyboardServer server;

    /**
     * approveAll is false, so each install waits for approve. With no keystore the server is plain
     * HTTP and the password is unused.
     */
    @Before public void start() throws Exception { server = new KeyboardServer(0, false, Device.THEMES, null, null); }
    @After public void stop() { server.stop(); }

    private String sync(boolean check) throws Exception {
        Device.prefs("syncEndpoint", "http://localhost:" + server.port());
        // The callback may come on another thread. Device.take waits for its entry on the queue.
        BlockingQueue<Object[]> q = Device.queue();
        // The store stays open until the status arrives, because the client uses it during the
        // call.
        try (LocalStore store = new LocalStore(Device.app())) {
            SyncClient client = new SyncClient(Device.app(), store);
            if (check) client.checkVerification(s -> q.add(new Object[] {s}));
            else client.syncNow(s -> q.add(new Object[] {s}));
            return (String) Device.take(q)[0];
        }
    }

    @Test public void groupSharesClipsAndInstallGetsItsOwnDataBack() throws Exception {
        Device.setUp("a1a1a1a1");
        String codeA = SyncClient.verificationCode(Device.app());
        assertEquals("Awaiting server verification: " + codeA, sync(true));
        // Without approval, syncNow reports the same waiting status instead of syncing.
        assertEquals("Awaiting server verification: " + codeA, sync(false));
        server.approve(codeA);
        assertEquals("Verified. Sync is ready.", sync(true));

        // The GIF is a small local file. The second install must receive a copy of it under
        // files/synced.
        File gif = new File(Device.app().getFilesDir(), "dance.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) { out.write("GIF89a-dance".getBytes()); }
        try (LocalStore store = new LocalStore(Device.app())) {
            store.saveTextClip("shared clip", "text/plain");
            // saveTextClip's result identifies the clip for pinClip.
            store.pinClip(store.saveTextClip("pinned clip", "text/plain"), true);
            store.addFolder("clipboard", "Work");
            LocalStore.MediaItem m = new LocalStore.MediaItem();
            m.id = "klipy:g1"; m.type = "gif"; m.provider = "KLIPY"; m.title = "Dance"; m.url = gif.getAbsolutePath(); m.mime = "image/gif";
            store.saveMedia(m);
            store.saveShortcut("omw", "on my way");
            store.learn("kitten", "fluffy");
        }
        // Theme settings with a current themeUpdated time. The first install must find them again
        // after its wipe.
        Device.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("numberRow", true).putString("bg", "#123456")
                .putLong("themeUpdated", System.currentTimeMillis()).commit();
        assertEquals("Sync complete", sync(false));

        // A second install of the group, with nothing of its own.
        Device.wipe();
        // A different argument gives an install with its own verification code, which needs its
        // own approval.
        Device.setUp("b2b2b2b2");
        String codeB = SyncClient.verificationCode(Device.app());
        assertEquals("Awaiting server verification: " + codeB, sync(false));
        server.approve(codeB);
        assertEquals("Sync complete", sync(false));
        try (LocalStore store = new LocalStore(Device.app())) {
            // The unpinned and pinned clip lists each hold the matching clip from the first
            // install.
            assertEquals("shared clip", store.clips("", false, "", 0, 10).get(0).text);
            assertEquals("pinned clip", store.clips("", true, "", 0, 10).get(0).text);
            assertTrue(store.folders("clipboard").contains("Work"));
            LocalStore.MediaItem m = store.media("gif", "", "", false, false, 10).get(0);
            assertEquals("Dance", m.title);
            // The media URL was rewritten to a downloaded file under files/synced, and that file
            // must exist.
            assertTrue(m.url.startsWith(new File(Device.app().getFilesDir(), "synced").getPath()));
            assertTrue(new File(m.url).isFile());
            // Shortcuts and learned words belong to the install that made them.
            assertNull(store.shortcut("omw"));
        }

        // The first install, after losing its data, gets its own back.
        Device.wipe();
        // Same argument as the first install and no approve call. The test expects the server,
        // which keeps approved codes for its whole lifetime, to accept this install again.
        Device.setUp("a1a1a1a1");
        assertEquals("Sync complete", sync(false));
        try (LocalStore store = new LocalStore(Device.app())) {
            assertEquals("on my way", store.shortcut("omw"));
            // learn("kitten", "fluffy") made before the wipe must again give "kitten" as the first
            // word after "fluffy".
            assertEquals("kitten", store.next("fluffy", 5).get(0));
        }
        assertTrue(Device.app().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("numberRow", false));
        assertEquals("#123456", Device.app().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("bg", ""));
    }
}
