/*
 * Checks the community round trip against a local KeyboardServer stub: an emote image and a text
 * art are uploaded, an unsupported type is refused, and then a sync fills a LocalStore. Results
 * arrive on worker callbacks, so each callback pushes its arguments onto a blocking queue and the
 * test thread waits on Device.take. The sync endpoint preference must point at the stub before any
 * client call.
 */
package com.pelribex.fluffkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.core.content.FileProvider;

import com.pelribex.fluffkeyboard.stubs.KeyboardServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    private KeyboardServer server;

    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port, which server.port() reads back for the
        // endpoint.
        server = new KeyboardServer(0, true, Device.THEMES, null, null);
        // Also clears FileProvider's root cache, so getUriForFile below resolves against this
        // test's folders.
        Device.setUp("c3c3c3c3");
        Device.prefs("syncEndpoint", "http://localhost:" + server.port());
    }
    @After public void stop() { server.stop(); }

    @Test public void uploadsBecomeTheCommunityLibrary() throws Exception {
        Uri image = FileProvider.getUriForFile(Device.app(), "com.pelribex.fluffkeyboard.files", Device.png(new File(Device.app().getCacheDir(), "rich/blob.png")));
        BlockingQueue<Object[]> q = Device.queue();
        // The callback gets a message and an error, and only the message is checked here.
        CommunityClient.uploadMedia(Device.app(), image, "emote", "Tester", "Blob", "blob happy", (m, e) -> q.add(new Object[] {m, e}));
        assertEquals("Uploaded", Device.take(q)[0]);
        CommunityClient.uploadText(Device.app(), "Tester", "Shrug", "shrug", "¯\\_(ツ)_/¯", (m, e) -> q.add(new Object[] {m, e}));
        assertEquals("Uploaded", Device.take(q)[0]);
        CommunityClient.uploadMedia(Device.app(), image, "banner", "Tester", "Wide", "", (m, e) -> q.add(new Object[] {m, e}));
        // A refused type comes back as a message on the same callback, and it adds nothing to the
        // library: after sync, only one emote exists.
        assertEquals("Unknown upload type: banner", Device.take(q)[0]);

        try (LocalStore store = new LocalStore(Device.app())) {
            // This callback gets only the error, and null at index 0 means the sync succeeded.
            CommunityClient.syncAsync(Device.app(), store, e -> q.add(new Object[] {e}), true);
            assertNull(Device.take(q)[0]);
            List<LocalStore.MediaItem> emotes = store.communityMedia("emote", "", 10);
            assertEquals(1, emotes.size());
            assertEquals("Blob", emotes.get(0).title);
            // The synced emote's url is a local path under files/community/emote, and a file
            // exists there.
            assertTrue(emotes.get(0).url.startsWith(new File(Device.app().getFilesDir(), "community/emote").getPath()));
            assertTrue(new File(emotes.get(0).url).isFile());
        }
        // The text art is read back through CommunityClient rather than from the store.
        List<CommunityClient.TextArtItem> arts = CommunityClient.textArts(Device.app());
        assertEquals("¯\\_(ツ)_/¯", arts.get(0).content);
    }
}
