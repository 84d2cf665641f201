/*
 * Exercises the keyboard's panels and the screens they open, in Robolectric. The tests cover
 * emoji, text art and shortcuts, clipboard text and images, the library manager, GIF search
 * through the KlipyServer stub, the fallback activity for editors that take no images, community
 * emotes from KeyboardServer, theme presets and translucent drawing. Device.setUp runs before each
 * test, which gives every test a fresh identity and a fresh FileProvider cache. Ime.click finds
 * views by their visible text or content description, and work on worker threads is waited for
 * with Ime.await.
 */
package com.pelribex.fluffkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.core.content.FileProvider;

import com.pelribex.fluffkeyboard.stubs.KeyboardServer;
import com.pelribex.fluffkeyboard.stubs.KlipyServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    @Before public void device() throws Exception { Device.setUp("e5e5e5e5"); }

    /**
     * Runs the work already posted to the main looper, such as dialog results.
     */
    private static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }

    /**
     * Gives a content URI for a file, with the same authority that CommunityTest uses.
     */
    private static Uri shared(File file) { return FileProvider.getUriForFile(Device.app(), "com.pelribex.fluffkeyboard.files", file); }

    @Test public void emojiKeyInsertsEmoji() throws Exception {
        Ime ime = new Ime();
        ime.tap("☺");
        ime.click("Animals & Nature");
        ime.click("🐱");
        assertEquals("🐱", ime.text());
    }

    @Test public void textPanelInsertsArtAndShortcuts() throws Exception {
        // The shortcut is saved before the keyboard is built so the Text panel lists it, and
        // try-with-resources closes the store first.
        try (LocalStore store = new LocalStore(Device.app())) { store.saveShortcut("brb", "be right back"); }
        Ime ime = new Ime();
        ime.click("Text");
        ime.click("(⁄ ⁄•⁄ω⁄•⁄ ⁄)");
        ime.click("brb → be right back");
        // The art and the expanded shortcut are inserted in the order they were clicked.
        assertEquals("(⁄ ⁄•⁄ω⁄•⁄ ⁄)be right back", ime.text());
    }

    @Test public void copiedTextAndImagesArePastedAndManaged() throws Exception {
        Ime ime = new Ime("image/*");
        ClipboardManager cm = Device.app().getSystemService(ClipboardManager.class);
        cm.setPrimaryClip(ClipData.newHtmlText("note", "copied text", "<b>copied text</b>"));
        // Two clips are copied in turn, and both later show in the panel, so each clipboard change
        // is recorded, not only the latest one.
        cm.setPrimaryClip(ClipData.newUri(Device.app().getContentResolver(), "Photo", shared(Device.png(new File(Device.app().getCacheDir(), "rich/photo.png")))));
        ime.click("Text");
        ime.click("Clipboard");
        ime.click("copied text");
        assertEquals("copied text", ime.text());
        // The image paste adds one URI and no text.
        ime.click("Photo");
        assertEquals(1, ime.received.size());
        try (LocalStore store = new LocalStore(Device.app())) {
            LocalStore.Clip text = store.clips("copied", false, "", 0, 5).get(0);
            // The stored clip keeps its HTML form, and the paste counted one use.
            assertEquals("<b>copied text</b>", text.html);
            assertEquals(1, text.uses);
        }
        ime.click("Manage");
        // Manage starts LibraryManagerActivity.
        assertEquals(LibraryManagerActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void libraryManagerEditsClipsAndMedia() throws Exception {
        try (LocalStore store = new LocalStore(Device.app())) {
            store.saveTextClip("a note", "text/plain");
            LocalStore.MediaItem m = new LocalStore.MediaItem();
            // The media url points at no real file; the manager only needs the record.
            m.id = "m1"; m.type = "gif"; m.provider = "KLIPY"; m.title = "Dance"; m.url = "/nowhere.gif";
            store.saveMedia(m);
        }
        ActivityController<LibraryManagerActivity> c = Robolectric.buildActivity(LibraryManagerActivity.class).setup();
        android.view.View root = c.get().getWindow().getDecorView();
        ((EditText) Ime.find(root, EditText.class)).setText("Work");
        Ime.withText(root, "Create clipboard folder").performClick();
        // Opens the edit dialog for the clip, whose form holds a title field, a folder spinner and
        // a switch.
        Ime.withText(root, "a note").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        android.view.View form = dialog.findViewById(android.R.id.custom);
        ((EditText) Ime.find(form, EditText.class)).setText("Renamed");
        ((Spinner) Ime.find(form, Spinner.class)).setSelection(1);
        ((Switch) Ime.find(form, Switch.class)).setChecked(true);
        // The positive button saves the form, and idle() runs the resulting work before the next
        // click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Ime.withText(root, "gif").performClick();
        Ime.withText(root, "Dance").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        try (LocalStore store = new LocalStore(Device.app())) {
            LocalStore.Clip clip = store.clips("", true, "", 0, 5).get(0);
            assertEquals("Renamed", clip.title);
            assertEquals("Work", clip.folder);
            assertTrue(store.media("gif", "", "", false, false, 5).isEmpty());
        }
        // Runs the activity through its teardown callbacks.
        c.pause().stop().destroy();
    }

    @Test public void gifSearchTypedOnKeysIsInserted() throws Exception {
        KlipyServer klipy = new KlipyServer(0);
        try {
            Device.prefs("klipyEndpoint", "http://localhost:" + klipy.port());
            // The editor accepts GIFs, so a chosen result is sent through commitContent rather
            // than the fallback.
            Ime ime = new Ime("image/gif");
            ime.click("GIF");
            // In the GIF panel, the keys type into the search field, which is why the editor stays
            // empty below.
            ime.type("cat");
            ime.tap("Enter");
            Ime.await(() -> Ime.described(ime.view, "Cat wave") != null);
            // The trending "Happy dance" is gone, so the search results replaced the list rather
            // than adding to it.
            assertEquals(null, Ime.described(ime.view, "Happy dance"));
            ime.click("Cat wave");
            Ime.await(() -> !ime.received.isEmpty());
            // The GIF reaches the editor as a content URI for a downloaded file, not as the remote
            // address.
            assertEquals("content", ime.received.get(0).getScheme());
            assertEquals("", ime.text());
            try (LocalStore store = new LocalStore(Device.app())) {
                LocalStore.MediaItem kept = store.media("gif", "", "", false, false, 5).get(0);
                assertEquals("Cat wave", kept.title);
                // Inserting the GIF also saves it to the library with one use.
                assertEquals(1, kept.uses);
            }
        } finally { klipy.stop(); }
    }

    @Test public void imageFallsBackToClipboardAndShare() throws Exception {
        KlipyServer klipy = new KlipyServer(0);
        try {
            Device.prefs("klipyEndpoint", "http://localhost:" + klipy.port());
            // This editor declares no content types, so choosing an image has to use the fallback.
            Ime ime = new Ime();
            ime.click("GIF");
            Ime.await(() -> Ime.described(ime.view, "Happy dance") != null);
            ime.click("Happy dance");
            Intent[] started = new Intent[1];
            // The assignment inside the condition keeps the started intent; the wait is needed
            // because the download runs off the main thread.
            Ime.await(() -> (started[0] = shadowOf(Device.app()).getNextStartedActivity()) != null);
            assertEquals(ImageFallbackActivity.class.getName(), started[0].getComponent().getClassName());
            ClipboardManager cm = Device.app().getSystemService(ClipboardManager.class);
            // The fallback also puts the image on the clipboard as a content URI.
            assertEquals("content", cm.getPrimaryClip().getItemAt(0).getUri().getScheme());

            ImageFallbackActivity fallback = Robolectric.buildActivity(ImageFallbackActivity.class, started[0]).setup().get();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent chooser = shadowOf(Device.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            assertTrue(fallback.isFinishing());

            // With the file at the intent's "path" removed, a new fallback activity finishes at
            // once.
            new File(started[0].getStringExtra("path")).delete();
            assertTrue(Robolectric.buildActivity(ImageFallbackActivity.class, started[0]).setup().get().isFinishing());
        } finally { klipy.stop(); }
    }

    @Test public void communityEmoteIsInserted() throws Exception {
        KeyboardServer server = new KeyboardServer(0, true, Device.THEMES, null, null);
        try {
            Device.prefs("syncEndpoint", "http://localhost:" + server.port());
            BlockingQueue<Object[]> q = Device.queue();
            CommunityClient.uploadMedia(Device.app(), shared(Device.png(new File(Device.app().getCacheDir(), "rich/blob.png"))), "emote", "Tester", "Blob", "", (m, e) -> q.add(new Object[] {m}));
            assertEquals("Uploaded", Device.take(q)[0]);
            Ime ime = new Ime("image/png");
            // Nothing here calls sync, yet the store fills after the keyboard starts, so starting
            // the keyboard brings community media in.
            try (LocalStore store = new LocalStore(Device.app())) { Ime.await(() -> !store.communityMedia("emote", "", 5).isEmpty()); }
            ime.click("Emotes");
            ime.click("Blob");
            Ime.await(() -> !ime.received.isEmpty());
        } finally { server.stop(); }
    }

    @Test public void presetRecoloursTheKeyboard() throws Exception {
        Ime ime = new Ime();
        ime.click("Themes");
        ime.click("Light");
        // Choosing the preset both saves the colour and repaints the input view background.
        assertEquals(Color.parseColor("#ECEAEC"), KeyboardTheme.load(Device.app()).background);
        assertEquals(Color.parseColor("#ECEAEC"), ((ColorDrawable) ime.view.getBackground()).getColor());
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void halfClearThemeDrawsHalfClear() throws Exception {
        // Writes a half-transparent black background and half-transparent white keys straight into
        // the settings the theme reads.
        Device.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("bg", "#000000").putFloat("bgAlpha", .5f)
                .putString("key", "#FFFFFF").putFloat("keyAlpha", .5f).commit();
        Ime ime = new Ime();
        float[] space = ime.key("space");
        KeyboardSurface s = ime.surface();
        // Native graphics mode makes the bitmap hold real drawn pixels.
        Bitmap shot = Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888);
        s.draw(new Canvas(shot));
        // The pixel at (1, 1) is background only, and 0.5 × 255 rounds to 128.
        assertEquals(128, Color.alpha(shot.getPixel(1, 1)), 2);
        // White at half over black at half: three quarters opaque, two thirds light.
        int key = shot.getPixel(Math.round(space[0]) - 45, Math.round(space[1]));
        // Alpha: 0.5 + 0.5 × (1 − 0.5) = 0.75, or 191 of 255. Red: (255 × 0.5 + 0 × 0.25) / 0.75 =
        // 170.
        assertEquals(191, Color.alpha(key), 2);
        assertEquals(170, Color.red(key), 2);
    }
}
