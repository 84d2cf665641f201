/*
 * Drives SettingsActivity under Robolectric by finding widgets through their shown text or hint,
 * clicking them and typing into them, then checks the results in the saved theme, in shared
 * preferences, in messages from a local KeyboardServer and in a fresh Ime. Each test first calls
 * Device.setUp with the same argument. Tests that need a server start it on a free port and point
 * syncEndpoint at it before the activity is built, and stop() shuts it down afterwards. Document
 * pickers are answered by choose, which must follow the click that opened the picker.
 */
package com.pelribex.fluffkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.core.content.FileProvider;

import com.pelribex.fluffkeyboard.stubs.KeyboardServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Stays null in tests that start no server, which is why stop() checks it.
     */
    private KeyboardServer server;
    private SettingsActivity activity;
    private View root;

    @Before public void device() throws Exception { Device.setUp("f6f6f6f6"); }
    @After public void stop() { if (server != null) server.stop(); }

    /**
     * For HTTPS, the local TLS trust is set up before the server gets Device.KEYSTORE. Port 0 lets
     * the system pick a free port, read back through server.port(). The endpoint preference is
     * written before open() builds the activity. With approveAll true, the server answers any
     * verification code as verified.
     */
    private void open(boolean https, boolean approveAll) throws Exception {
        if (https) Device.trustLocalTls();
        server = new KeyboardServer(0, approveAll, Device.THEMES, https ? Device.KEYSTORE : null, Device.PASSWORD);
        Device.prefs("syncEndpoint", (https ? "https" : "http") + "://localhost:" + server.port());
        open();
    }

    /**
     * setup() runs the activity through create, start and resume. The content view becomes the
     * root that click, shows and field search.
     */
    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        root = activity.findViewById(android.R.id.content);
    }

    /**
     * Fails with the missing label rather than a NullPointerException, so a renamed button shows
     * up plainly in the test report.
     */
    private void click(String text) {
        View v = Ime.withText(root, text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        v.performClick();
    }

    /**
     * Used for results that arrive after a server round trip. Ime.await polls until a view with
     * this text appears.
     */
    private void shows(String text) throws InterruptedException { Ime.await(() -> Ime.withText(root, text) != null); }

    /**
     * Depth-first search that returns the first EditText whose hint matches. It returns null when
     * there is none, so a wrong hint fails at the caller's setText.
     */
    private EditText field(View at, String hint) {
        if (at instanceof EditText && hint.contentEquals(((EditText) at).getHint())) return (EditText) at;
        if (at instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) at).getChildCount(); i++) {
            EditText e = field(((ViewGroup) at).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    /** Answers the document picker the last button opened. */
    private void choose(Uri uri) {
        // Takes the next intent the activity started for a result, so each choose answers one
        // picker, in the order the clicks opened them.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * FileProvider throws IllegalArgumentException for a file outside the paths its provider
     * configuration covers, so images are written under cache/rich.
     */
    private static Uri shared(File file) { return FileProvider.getUriForFile(Device.app(), "com.pelribex.fluffkeyboard.files", file); }

    @Test public void presetChangesTheTheme() throws Exception {
        open();
        click("Matrix");
        assertEquals(Color.parseColor("#67FF7A"), KeyboardTheme.load(Device.app()).text);
    }

    @Test public void serverThemeListedWithPreviewAndApplied() throws Exception {
        // No endpoint preference is set here. The address reaches the screen only through the
        // typed field.
        server = new KeyboardServer(0, true, Device.THEMES, null, Device.PASSWORD);
        open();
        // The address typed is used at once, with no other button pressed first.
        field(root, "Server address").setText("http://localhost:" + server.port());
        click("Server themes");
        shows("Apply Peach Fizz");
        assertNotNull(Ime.find(root, ThemePreviewView.class));
        click("Apply Peach Fizz");
        // Peach Fizz carries the same gradient start that ThemeServerTest expects from the second
        // catalogue entry.
        assertEquals(Color.parseColor("#FF9A8B"), KeyboardTheme.load(Device.app()).gradientStart);
    }

    @Test public void backgroundImageExportedAndImported() throws Exception {
        open(true, true);
        // Export needs the group's sync key, since the server's theme-asset upload answers 401 to
        // any other bearer token.
        click("Check verification");
        shows("Verified. Sync is ready.");
        click("Background image");
        choose(shared(Device.png(new File(Device.app().getCacheDir(), "rich/bg.png"))));
        File file = new File(Device.app().getFilesDir(), "theme.json");
        click("Export theme");
        choose(Uri.fromFile(file));
        shows("Theme exported");
        // The background is uploaded on export, so the file carries a server URL rather than a
        // local path.
        assertTrue(new JSONObject(new String(Files.readAllBytes(file.toPath()))).getString("backgroundImageUrl").startsWith("https://localhost:"));

        // Clears the image first, so the assertion below can only pass if the import set it.
        Device.prefs("imageUri", "");
        click("Import theme");
        choose(Uri.fromFile(file));
        shows("Theme imported");
        String image = Device.app().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("imageUri", "");
        assertTrue(image, image.contains("/theme-backgrounds/"));
    }

    @Test public void verificationAndSyncStatusShown() throws Exception {
        open(false, false);
        String code = SyncClient.verificationCode(Device.app());
        shows("Verification code: " + code);
        click("Check verification");
        // Before approval, checking again repeats the same code.
        shows("Awaiting server verification: " + code);
        server.approve(code);
        click("Check verification");
        shows("Verified. Sync is ready.");
        click("Sync now");
        shows("Sync complete");
    }

    @Test public void uploadsAnswerShown() throws Exception {
        open(false, true);
        field(root, "Title").setText("Blob");
        click("Pick image");
        choose(shared(Device.png(new File(Device.app().getCacheDir(), "rich/up.png"))));
        click("Upload image");
        shows("Uploaded");
        click("Upload text art");
        // The expected message is the error text the server sends for empty text art.
        shows("Text art is empty");
        field(root, "Text art").setText("ʕ•ᴥ•ʔ");
        click("Upload text art");
        shows("Uploaded");
    }

    @Test public void shortcutAddedThenExpandedByKeyboard() throws Exception {
        open();
        field(root, "Shortcut").setText("ty");
        field(root, "Expansion").setText("thank you");
        click("Add shortcut");
        shows("ty → thank you");
        Ime ime = new Ime();
        ime.type("ty ");
        // The expansion replaces the typed shortcut and keeps the space that triggered it.
        assertEquals("thank you ", ime.text());
        // The expansion is not learned as a word of its own.
        ime.type("than");
        Ime.settle();
        assertNull(Ime.withText(ime.view, "thankyou"));
    }

    @Test public void numberRowSwitchGivesDigits() throws Exception {
        open();
        ((Switch) Ime.withText(root, "Number row")).setChecked(true);
        Ime ime = new Ime();
        ime.tap("7");
        assertEquals("7", ime.text());
    }

    @Test public void keyboardSettingsButtonOpensThis() throws Exception {
        new Ime().click("Settings");
        // The keyboard starts the screen from the application context, so the started intent is
        // read from the application's shadow.
        assertEquals(SettingsActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
