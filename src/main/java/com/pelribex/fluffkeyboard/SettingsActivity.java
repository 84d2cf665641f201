package com.pelribex.fluffkeyboard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The launcher screen: enabling the keyboard, number row, themes (presets, server themes,
 * background image, theme files), sync, community uploads, text shortcuts and the libraries.
 */
public final class SettingsActivity extends Activity {
    private static final int PICK_BACKGROUND = 1, EXPORT_THEME = 2, IMPORT_THEME = 3, PICK_UPLOAD = 4;
    private LocalStore store;
    private SharedPreferences prefs;
    private LinearLayout root, serverThemes, shortcutList;
    private TextView themeStatus, syncStatus, uploadStatus;
    private Uri upload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new LocalStore(this);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        ScrollView scroller = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(8, 6, 12));
        scroller.addView(root);
        setContentView(scroller);
        UiInsets.apply(this, root, 12, 10, 12, 24);
        build();
    }

    private void build() {
        TextView title = text("FluffKeyboard", 24);
        title.setTextColor(Color.rgb(211, 153, 255));
        root.addView(title);
        root.addView(button("Enable keyboard", () -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))));
        Switch numbers = new Switch(this);
        numbers.setText("Number row");
        numbers.setTextColor(Color.WHITE);
        numbers.setChecked(prefs.getBoolean("numberRow", false));
        numbers.setOnCheckedChangeListener((v, on) -> prefs.edit().putBoolean("numberRow", on).apply());
        root.addView(numbers);

        root.addView(heading("Theme"));
        themeStatus = text("", 14);
        LinearLayout presets = new LinearLayout(this);
        presets.setOrientation(LinearLayout.VERTICAL);
        for (String name : FluffKeyboardService.PRESETS) presets.addView(button(name, () -> { KeyboardTheme.preset(this, name); themeStatus.setText(name + " applied"); }));
        root.addView(presets);
        root.addView(button("Server themes", this::loadServerThemes));
        serverThemes = new LinearLayout(this);
        serverThemes.setOrientation(LinearLayout.VERTICAL);
        root.addView(serverThemes);
        root.addView(button("Background image", () -> pick(Intent.ACTION_OPEN_DOCUMENT, "image/*", PICK_BACKGROUND)));
        root.addView(button("Export theme", () -> pick(Intent.ACTION_CREATE_DOCUMENT, "application/json", EXPORT_THEME)));
        root.addView(button("Import theme", () -> pick(Intent.ACTION_OPEN_DOCUMENT, "*/*", IMPORT_THEME)));
        root.addView(themeStatus);

        root.addView(heading("Sync"));
        EditText endpoint = edit(prefs.getString("syncEndpoint", ""), "Server address");
        endpoint.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { saveEndpoint(endpoint); }
        });
        root.addView(endpoint);
        String code;
        try { code = SyncClient.verificationCode(this); } catch (Exception e) { code = "unavailable"; }
        root.addView(text("Verification code: " + code, 16));
        syncStatus = text("", 14);
        root.addView(button("Check verification", () -> new SyncClient(this, store).checkVerification(this::showSync)));
        root.addView(button("Sync now", () -> new SyncClient(this, store).syncNow(this::showSync)));
        root.addView(syncStatus);

        root.addView(heading("Community"));
        Spinner kind = new Spinner(this);
        kind.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] {"emote", "sticker", "gif"}));
        root.addView(kind);
        EditText uploader = edit("", "Uploader"), name = edit("", "Title"), tags = edit("", "Tags"), art = edit("", "Text art");
        root.addView(uploader);
        root.addView(name);
        root.addView(tags);
        root.addView(button("Pick image", () -> pick(Intent.ACTION_OPEN_DOCUMENT, "image/*", PICK_UPLOAD)));
        uploadStatus = text("", 14);
        root.addView(button("Upload image", () -> {
            if (upload == null) { uploadStatus.setText("Pick an image first"); return; }
            CommunityClient.uploadMedia(this, upload, String.valueOf(kind.getSelectedItem()), value(uploader), value(name), value(tags), this::showUpload);
        }));
        root.addView(art);
        root.addView(button("Upload text art", () -> CommunityClient.uploadText(this, value(uploader), value(name), value(tags), art.getText().toString(), this::showUpload)));
        root.addView(uploadStatus);

        root.addView(heading("Text shortcuts"));
        EditText shortcut = edit("", "Shortcut"), expansion = edit("", "Expansion");
        root.addView(shortcut);
        root.addView(expansion);
        root.addView(button("Add shortcut", () -> { store.saveShortcut(value(shortcut), expansion.getText().toString()); shortcut.setText(""); expansion.setText(""); listShortcuts(); }));
        shortcutList = new LinearLayout(this);
        shortcutList.setOrientation(LinearLayout.VERTICAL);
        root.addView(shortcutList);
        listShortcuts();
        root.addView(button("Manage libraries", () -> startActivity(new Intent(this, LibraryManagerActivity.class))));
    }

    private void loadServerThemes() {
        themeStatus.setText("Loading server themes…");
        new ThemeClient(this).fetch((themes, error) -> runOnUiThread(() -> {
            themeStatus.setText(error != null ? "Could not load themes: " + error.getMessage() : themes.size() + " server themes");
            serverThemes.removeAllViews();
            for (ThemeClient.ThemeItem t : themes) {
                ThemePreviewView preview = new ThemePreviewView(this);
                preview.setSpec(spec(t));
                serverThemes.addView(preview);
                serverThemes.addView(button("Apply " + t.name, () -> { ThemeClient.apply(this, t); themeStatus.setText(t.name + " applied"); }));
            }
        }));
    }

    private static ThemePreviewView.Spec spec(ThemeClient.ThemeItem t) {
        ThemePreviewView.Spec s = new ThemePreviewView.Spec();
        s.transparent = t.transparent; s.gradient = t.gradient; s.keyGradient = t.keyGradient; s.borderGradient = t.borderGradient; s.textGradient = t.textGradient;
        s.bg = t.background; s.gradStart = t.gradientStart; s.gradEnd = t.gradientEnd;
        s.key = t.key; s.keyGradStart = t.keyGradientStart; s.keyGradEnd = t.keyGradientEnd;
        s.border = t.border; s.borderGradStart = t.borderGradientStart; s.borderGradEnd = t.borderGradientEnd;
        s.text = t.text; s.textGradStart = t.textGradientStart; s.textGradEnd = t.textGradientEnd;
        s.secondaryText = t.secondaryText; s.accent = t.accent; s.pressed = t.pressed;
        s.keyAlpha = t.keyAlpha; s.radius = t.radius; s.borderWidth = t.borderWidth;
        return s;
    }

    private void pick(String action, String type, int request) {
        Intent i = new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        if (request == EXPORT_THEME) i.putExtra(Intent.EXTRA_TITLE, "fluffkeyboard-theme.json");
        startActivityForResult(i, request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == PICK_BACKGROUND) {
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            prefs.edit().putString("imageUri", uri.toString()).putLong("themeUpdated", System.currentTimeMillis()).apply();
            themeStatus.setText("Background image set");
        } else if (request == PICK_UPLOAD) {
            upload = uri;
            uploadStatus.setText("Image picked");
        } else if (request == EXPORT_THEME || request == IMPORT_THEME) {
            themeStatus.setText(request == EXPORT_THEME ? "Exporting…" : "Importing…");
            // Theme files may upload or download an image, so they are written off the main thread.
            new Thread(() -> {
                String message;
                try {
                    if (request == EXPORT_THEME) try (OutputStream out = getContentResolver().openOutputStream(uri)) { ThemeFile.write(this, out); message = "Theme exported"; }
                    else try (InputStream in = getContentResolver().openInputStream(uri)) { ThemeFile.read(this, in); message = "Theme imported"; }
                } catch (Exception e) { message = "Theme file failed: " + e.getMessage(); }
                String shown = message;
                runOnUiThread(() -> themeStatus.setText(shown));
            }).start();
        }
    }

    private void saveEndpoint(EditText endpoint) { prefs.edit().putString("syncEndpoint", value(endpoint)).apply(); }

    private void showSync(String status) { runOnUiThread(() -> syncStatus.setText(status)); }

    private void showUpload(String message, Exception error) { runOnUiThread(() -> uploadStatus.setText(message)); }

    private void listShortcuts() {
        shortcutList.removeAllViews();
        for (Map.Entry<String, String> s : store.shortcuts().entrySet()) shortcutList.addView(text(s.getKey() + " → " + s.getValue(), 14));
    }

    private static String value(EditText e) { return e.getText().toString().trim(); }

    private Button button(String label, Runnable onClick) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(v -> onClick.run());
        return b;
    }

    private TextView heading(String value) {
        TextView t = text(value, 19);
        t.setTextColor(Color.rgb(211, 153, 255));
        return t;
    }

    private TextView text(String value, int sp) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        t.setPadding(dp(8), dp(7), dp(8), dp(7));
        return t;
    }

    private EditText edit(String value, String hint) {
        EditText e = new EditText(this);
        e.setText(value);
        e.setHint(hint);
        e.setTextColor(Color.WHITE);
        e.setHintTextColor(Color.GRAY);
        return e;
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override
    public void onDestroy() {
        store.close();
        super.onDestroy();
    }
}
