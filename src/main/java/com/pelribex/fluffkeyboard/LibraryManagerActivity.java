/*
 * Shows a screen for managing the clipboard library and the gif, sticker and emote libraries,
 * built entirely in code and backed by one LocalStore. A tab row sets the current library type and
 * rebuilds the whole screen. Tapping a row opens a dialog whose Save or Delete writes through the
 * store and then refills only the item list. build must run before refreshList, because build
 * creates the list container that refreshList fills. The store is opened in onCreate and closed in
 * onDestroy.
 */
package com.pelribex.fluffkeyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager for the clipboard and media libraries: folders, names, pin/favorite state and deletion.
 */
public final class LibraryManagerActivity extends Activity {
    private LocalStore store;
    /**
     * Current library type, set by the tab buttons. It picks the query refreshList runs and the
     * folder namespace passed to addFolder and to the media folder spinner.
     */
    private String type = "clipboard";
    private LinearLayout root;
    /**
     * Recreated on each build; refreshList only clears and refills it, so the tabs and the folder
     * field above it stay in place.
     */
    private LinearLayout list;
    private EditText folderName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One store per activity instance, released in onDestroy.
        store = new LocalStore(this);
        ScrollView scroller = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), dp(24));
        root.setBackgroundColor(Color.rgb(8, 6, 12));
        scroller.addView(root);
        setContentView(scroller);
        build();
    }

    private Button button(final String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        return b;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, dp(10) is round(27.5) = 28 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        t.setPadding(dp(8), dp(7), dp(8), dp(7));
        return t;
    }

    private void build() {
        // Clearing first lets a tab click call build again without stacking a second copy of every
        // view.
        root.removeAllViews();
        TextView title = text("FluffKeyboard libraries", 21);
        title.setTextColor(Color.rgb(211, 153, 255));
        root.addView(title);

        LinearLayout tabs = new LinearLayout(this);
        String[] types = {"clipboard", "gif", "sticker", "emote"};
        for (String item : types) {
            Button tab = button(item);
            // Each lambda captures its own loop value, so each tab sets its own type and rebuilds,
            // which also relabels the create-folder button.
            tab.setOnClickListener(view -> { type = item; build(); });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, dp(44), 1));
        }
        root.addView(tabs);

        folderName = new EditText(this);
        folderName.setHint("New folder name");
        folderName.setTextColor(Color.WHITE);
        folderName.setHintTextColor(Color.GRAY);
        root.addView(folderName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The label is fixed when build runs, which is one reason a tab switch rebuilds the screen
        // instead of only refreshing the list.
        Button add = button("Create " + type + " folder");
        add.setOnClickListener(view -> {
            String name = folderName.getText().toString().trim();
            // Blank or whitespace-only names are ignored and the field keeps its text; duplicate
            // names are passed on to the store unchecked.
            if (!name.isEmpty()) {
                store.addFolder(type, name);
                folderName.setText("");
                refreshList();
            }
        });
        root.addView(add);
        TextView guide = text("Tap an item to edit its name, folder, pin/favorite state, or delete it.", 12);
        guide.setTextColor(Color.LTGRAY);
        root.addView(guide);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        refreshList();
    }

    private void refreshList() {
        list.removeAllViews();
        if ("clipboard".equals(type)) {
            // The two queries differ only in their boolean argument; rows are appended in call
            // order, so the results of the false call appear above those of the true call.
            for (LocalStore.Clip item : store.clips("", false, "", 0, 500)) addClip(item);
            for (LocalStore.Clip item : store.clips("", true, "", 0, 500)) addClip(item);
        } else {
            for (LocalStore.MediaItem item : store.media(type, "", "", false, false, 500)) addMedia(item);
        }
    }

    private void addClip(final LocalStore.Clip item) {
        // A label is built as pin mark, then bracketed folder, then title; a pinned clip in folder
        // "Work" with no title and text "a\nb" shows "📌 [Work] a b", and with null text it shows
        // "File".
        Button row = button((item.pinned ? "📌 " : "") + (isEmpty(item.folder) ? "" : "[" + item.folder + "] ")
                + (isEmpty(item.title) ? (item.text != null ? shorten(item.text) : "File") : item.title));
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        row.setOnClickListener(view -> editClip(item));
        list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    }

    private void addMedia(final LocalStore.MediaItem item) {
        // Only a null title falls back to the id; an empty title leaves the label with just its
        // marks and folder.
        Button row = button((item.pinned ? "📌 " : "") + (item.favorite ? "★ " : "")
                + (isEmpty(item.folder) ? "" : "[" + item.folder + "] ")
                + (item.title == null ? item.id : item.title));
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        row.setOnClickListener(view -> editMedia(item));
        list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    }

    private void editClip(final LocalStore.Clip item) {
        LinearLayout panel = dialogBox();
        final EditText name = edit(isEmpty(item.title) ? "" : item.title, "Display name");
        panel.addView(name);
        final Spinner folder = folderSpinner("clipboard", item.folder);
        panel.addView(folder);
        final Switch pin = new Switch(this);
        pin.setText("Pinned");
        pin.setTextColor(Color.WHITE);
        pin.setChecked(item.pinned);
        panel.addView(pin);
        new AlertDialog.Builder(this)
                .setTitle("Clipboard item")
                .setView(panel)
                .setPositiveButton("Save", (dialog, which) -> {
                    // Save always issues all three store calls, whether or not a value changed; a
                    // cleared name is written as an empty string.
                    store.renameClip(item.id, name.getText().toString().trim());
                    // Choosing the leading blank entry writes "" as the folder.
                    store.moveClip(item.id, String.valueOf(folder.getSelectedItem()));
                    store.pinClip(item.id, pin.isChecked());
                    refreshList();
                })
                .setNeutralButton("Delete", (dialog, which) -> { store.deleteClip(item.id); refreshList(); })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void editMedia(final LocalStore.MediaItem item) {
        LinearLayout panel = dialogBox();
        final EditText name = edit(isEmpty(item.title) ? "" : item.title, "Display name");
        panel.addView(name);
        // Uses the type that is current when the dialog opens, so the folder choices match the tab
        // that listed the item.
        final Spinner folder = folderSpinner(type, item.folder);
        panel.addView(folder);
        final Switch favorite = new Switch(this);
        favorite.setText("Favorite");
        favorite.setTextColor(Color.WHITE);
        favorite.setChecked(item.favorite);
        panel.addView(favorite);
        final Switch pin = new Switch(this);
        pin.setText("Pinned");
        pin.setTextColor(Color.WHITE);
        pin.setChecked(item.pinned);
        panel.addView(pin);
        new AlertDialog.Builder(this)
                .setTitle(type + " item")
                .setView(panel)
                .setPositiveButton("Save", (dialog, which) -> {
                    store.renameMedia(item.id, name.getText().toString().trim());
                    store.moveMedia(item.id, String.valueOf(folder.getSelectedItem()));
                    // Favorite and pinned are written as two separate flag updates, named by
                    // string.
                    store.flagMedia(item.id, "favorite", favorite.isChecked());
                    store.flagMedia(item.id, "pinned", pin.isChecked());
                    refreshList();
                })
                .setNeutralButton("Delete", (dialog, which) -> { store.deleteMedia(item.id); refreshList(); })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private LinearLayout dialogBox() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), 0, dp(16), 0);
        return panel;
    }

    private EditText edit(String value, String hint) {
        EditText e = new EditText(this);
        e.setText(value);
        e.setHint(hint);
        return e;
    }

    private Spinner folderSpinner(String libraryType, String selected) {
        List<String> values = new ArrayList<>();
        // The leading "" entry stands for no folder, so a folder can always be cleared.
        values.add("");
        values.addAll(store.folders(libraryType));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        // With folders [A, B] and selected "B", values are ["", A, B] and index 2 is shown. A null
        // folder or a name not in the list gives 0 or -1, and Math.max turns both into the blank
        // entry.
        spinner.setSelection(Math.max(0, values.indexOf(selected == null ? "" : selected)));
        return spinner;
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    private static String shorten(String s) {
        String singleLine = s.replace("\n", " ");
        // Only "\n" is replaced, so a "\r" stays in the text. A 120-character text keeps its first
        // 89 characters plus the ellipsis, 90 in all, while a 90-character text is left unchanged.
        return singleLine.length() > 90 ? singleLine.substring(0, 89) + "…" : singleLine;
    }

    @Override
    public void onDestroy() {
        // The store is closed before the activity finishes tearing down, so no dialog callback can
        // reach it after this point through normal flow.
        store.close();
        super.onDestroy();
    }
}
