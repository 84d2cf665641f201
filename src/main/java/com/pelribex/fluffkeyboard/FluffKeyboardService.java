package com.pelribex.fluffkeyboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.icu.text.BreakIterator;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The keyboard: a toolbar, a suggestion strip and the drawn keys. Typed words feed the suggestion
 * engine; space expands shortcuts or autocorrects, and committed words are learned. The toolbar
 * and the emoji key open panels in place of the keys; the GIF and sticker panels keep the keys,
 * which then type the search query.
 */
public final class FluffKeyboardService extends InputMethodService implements KeyboardSurface.Listener {
    private LocalStore store;
    private SuggestionEngine suggestions;
    private KeyboardSurface keys;
    private LinearLayout root, toolbar, strip;
    private FrameLayout panelHolder;
    private KeyboardTheme theme;
    private boolean symbols, moreSymbols, shift, caps, numberRow;
    private String action = "Enter";
    /** The media type whose search panel is open, typed into by the keys; null otherwise. */
    private String searchType;
    private final StringBuilder query = new StringBuilder();
    private TextView queryView;
    private LinearLayout results;
    /** Counts searches, so an answer to an earlier one is dropped. */
    private int searches;
    private KlipyClient klipy;
    private ClipboardManager clipboard;
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = this::saveClip;
    private final Handler main = new Handler(Looper.getMainLooper());
    static final String[] PRESETS = {"Classic Dark", "Light", "AMOLED", "Neon Outline", "Cotton Candy", "Sunset Keys", "Ice Glass", "Matrix", "Candy Blocks", "Outline Only", "Paper", "Retro Arcade"};

    @Override public void onCreate() {
        super.onCreate();
        store = new LocalStore(this);
        suggestions = new SuggestionEngine(this, store);
        klipy = new KlipyClient(this);
        clipboard = getSystemService(ClipboardManager.class);
        clipboard.addPrimaryClipChangedListener(clipListener);
        CommunityClient.syncAsync(this, store);
    }

    @Override public View onCreateInputView() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new LinearLayout(this);
        int[] icons = {R.drawable.toolbar_text_shortcuts, R.drawable.toolbar_clipboard, R.drawable.toolbar_gif, R.drawable.toolbar_sticker, R.drawable.toolbar_emotes, R.drawable.toolbar_themes, R.drawable.toolbar_settings};
        String[] words = {"Text", "Clipboard", "GIF", "Stickers", "Emotes", "Themes", "Settings"};
        Runnable[] opens = {this::showText, this::showClipboard, () -> showSearch("gif"), () -> showSearch("sticker"), this::showEmotes, this::showThemes, () -> startActivity(new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))};
        for (int i = 0; i < icons.length; i++) {
            TextView item = text(words[i], 10);
            Runnable open = opens[i];
            item.setOnClickListener(v -> open.run());
            item.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
            item.setCompoundDrawablePadding(dp(2));
            item.setPadding(0, dp(4), 0, dp(2));
            toolbar.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(toolbar);
        HorizontalScrollView stripScroll = new HorizontalScrollView(this);
        strip = new LinearLayout(this);
        stripScroll.addView(strip);
        root.addView(stripScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        panelHolder = new FrameLayout(this);
        panelHolder.setVisibility(View.GONE);
        root.addView(panelHolder);
        keys = new KeyboardSurface(this);
        keys.setListener(this);
        root.addView(keys);
        applyTheme();
        return root;
    }

    @Override public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        action = actionLabel(info);
        numberRow = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("numberRow", false);
        symbols = moreSymbols = shift = caps = false;
        if (keys != null) { closePanel(); keys.reload(); applyTheme(); }
        refresh();
    }

    /** The enter key's label names the editor's action; "Enter" means a plain newline. */
    private static String actionLabel(EditorInfo info) {
        if (info == null || (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) return "Enter";
        switch (info.imeOptions & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_GO: return "Go";
            case EditorInfo.IME_ACTION_SEARCH: return "Search";
            case EditorInfo.IME_ACTION_SEND: return "Send";
            case EditorInfo.IME_ACTION_NEXT: return "Next";
            case EditorInfo.IME_ACTION_DONE: return "Done";
            case EditorInfo.IME_ACTION_PREVIOUS: return "Prev";
            default: return "Enter";
        }
    }

    /** The chrome takes the theme's colours, made readable against its background. */
    private void applyTheme() {
        theme = KeyboardTheme.load(this);
        ThemeContrast.ensure(theme);
        root.setBackgroundColor(theme.background);
        for (int i = 0; i < toolbar.getChildCount(); i++) ((TextView) toolbar.getChildAt(i)).setTextColor(ink());
        for (int i = 0; i < strip.getChildCount(); i++) ((TextView) strip.getChildAt(i)).setTextColor(ThemeContrast.readable(theme.accent, theme.background, theme.background, 4.5));
    }

    private void refresh() {
        if (keys != null) keys.setState(symbols, moreSymbols, shift, numberRow, action);
        String[] words = words();
        suggestions.update(words[0], words[1], words[2], this::showSuggestions);
    }

    private void showSuggestions(List<String> list) {
        if (strip == null) return;
        strip.removeAllViews();
        for (String word : list) {
            TextView item = text(word, 16);
            item.setTextColor(ThemeContrast.readable(theme.accent, theme.background, theme.background, 4.5));
            item.setOnClickListener(v -> pick(word));
            strip.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /** Replaces the word being typed with the chosen suggestion. */
    private void pick(String word) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        String[] w = words();
        ic.deleteSurroundingText(w[0].length(), 0);
        ic.commitText(word + " ", 1);
        store.learn(word, w[1], w[2]);
        refresh();
    }

    @Override public void onKey(KeyboardLayout.Key key, boolean longKey) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        if (searchType != null && typeQuery(key)) { if (key.code == 0 && shift && !caps) shift = false; refresh(); return; }
        switch (key.code) {
            case KeyboardLayout.SHIFT:
                if (longKey && "CAPS".equals(key.label)) { caps = true; shift = true; }
                else if (caps) { caps = false; shift = false; }
                else shift = !shift;
                break;
            case KeyboardLayout.DELETE: delete(ic); break;
            case KeyboardLayout.SPACE: space(ic); break;
            case KeyboardLayout.ENTER:
                if ("Enter".equals(action)) ic.commitText("\n", 1);
                else ic.performEditorAction(getCurrentInputEditorInfo().imeOptions & EditorInfo.IME_MASK_ACTION);
                break;
            case KeyboardLayout.MODE: symbols = !symbols; moreSymbols = false; break;
            case KeyboardLayout.MORE_SYMBOLS: moreSymbols = !moreSymbols; break;
            case KeyboardLayout.EMOJI: showEmoji(); break;
            case 0:
                ic.commitText(key.out, 1);
                if (shift && !caps) shift = false;
                break;
            default: return;
        }
        refresh();
    }

    @Override public void onRepeatDelete() {
        InputConnection ic = getCurrentInputConnection();
        if (searchType != null) typeQuery(new KeyboardLayout.Key("", "", KeyboardLayout.DELETE, 1f));
        else if (ic != null) { delete(ic); refresh(); }
    }

    /** While a search panel is open, text keys, delete and space edit the query; enter searches. */
    private boolean typeQuery(KeyboardLayout.Key key) {
        if (key.code == 0 || key.code == KeyboardLayout.SPACE) query.append(key.code == 0 ? key.out : " ");
        else if (key.code == KeyboardLayout.DELETE) { if (query.length() > 0) query.setLength(query.length() - 1); }
        else if (key.code == KeyboardLayout.ENTER) search();
        else return false;
        queryView.setText(query);
        return true;
    }

    private static void delete(InputConnection ic) {
        CharSequence selected = ic.getSelectedText(0);
        if (selected != null && selected.length() > 0) ic.commitText("", 1);
        else {
            // One delete removes the character the user sees, such as an emoji with its selector.
            CharSequence before = ic.getTextBeforeCursor(32, 0);
            if (before == null || before.length() == 0) { ic.deleteSurroundingTextInCodePoints(1, 0); return; }
            BreakIterator characters = BreakIterator.getCharacterInstance();
            characters.setText(before.toString());
            ic.deleteSurroundingText(before.length() - characters.preceding(before.length()), 0);
        }
    }

    /** A shortcut expands, else a near word replaces an unknown one, which is then learned. */
    private void space(InputConnection ic) {
        String[] w = words();
        String word = w[0], out = word;
        if (!word.isEmpty()) {
            String expansion = store.shortcut(word), corrected = suggestions.correction(word);
            if (expansion != null) out = expansion;
            else if (corrected != null) out = corrected;
            if (!out.equals(word)) ic.deleteSurroundingText(word.length(), 0);
            if (expansion == null) store.learn(out, w[1], w[2]);
        }
        ic.commitText(out.equals(word) ? " " : out + " ", 1);
    }

    /** The word being typed and the two before it, read from the text before the cursor. */
    private String[] words() {
        InputConnection ic = getCurrentInputConnection();
        CharSequence before = ic == null ? null : ic.getTextBeforeCursor(120, 0);
        String text = before == null ? "" : before.toString();
        int end = text.length(), start = end;
        while (start > 0 && isWordChar(text.charAt(start - 1))) start--;
        String[] out = {text.substring(start, end), "", ""};
        String[] rest = text.substring(0, start).trim().split("[^\\p{L}\\p{N}'-]+");
        for (int i = rest.length - 1, k = 1; i >= 0 && k < 3; i--) if (!rest[i].isEmpty()) out[k++] = rest[i];
        return out;
    }

    private static boolean isWordChar(char c) { return Character.isLetterOrDigit(c) || c == '\''; }

    /** Opens a panel above the keys, hiding them unless it is a search panel. */
    private LinearLayout panel(boolean keepKeys) {
        closePanel();
        LinearLayout panel = new LinearLayout(this), header = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView back = text("ABC", 14);
        back.setTextColor(ink());
        back.setOnClickListener(v -> closePanel());
        header.addView(back);
        panel.addView(header);
        panelHolder.addView(panel);
        panelHolder.setVisibility(View.VISIBLE);
        keys.setVisibility(keepKeys ? View.VISIBLE : View.GONE);
        return panel;
    }

    private void closePanel() {
        panelHolder.removeAllViews();
        panelHolder.setVisibility(View.GONE);
        keys.setVisibility(View.VISIBLE);
        searchType = null;
    }

    /** Adds a scrolling area to the panel, as tall as the keys it replaces or a strip above them. */
    private LinearLayout content(LinearLayout panel, boolean keepKeys) {
        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keepKeys ? dp(150) : Math.max(dp(220), keys.getHeight())));
        return list;
    }

    private static void grid(LinearLayout target, List<View> cells, int cols) {
        LinearLayout row = null;
        for (int i = 0; i < cells.size(); i++) {
            if (i % cols == 0) { row = new LinearLayout(target.getContext()); target.addView(row); }
            row.addView(cells.get(i));
        }
        for (int i = cells.size(); row != null && i % cols != 0; i++) row.addView(new View(target.getContext()), new LinearLayout.LayoutParams(0, 0, 1));
    }

    private TextView item(String label, Runnable onTap) {
        TextView t = text(label, 16);
        t.setTextColor(ink());
        t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        t.setOnClickListener(v -> onTap.run());
        return t;
    }

    private void insertText(String value) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) ic.commitText(value, 1);
    }

    /** Emoji groups of the bundled catalogue, chosen by their icons. */
    private void showEmoji() {
        LinearLayout panel = panel(false), tabs = (LinearLayout) panel.getChildAt(0);
        LinearLayout list = content(panel, false);
        for (EmojiData.Group group : EmojiData.load(this)) {
            TextView tab = item(group.icon, () -> {
                list.removeAllViews();
                List<View> cells = new ArrayList<>();
                for (EmojiData.Item e : group.items) {
                    TextView cell = item(e.emoji, () -> insertText(e.emoji));
                    cell.setGravity(Gravity.CENTER);
                    cell.setContentDescription(e.name);
                    cell.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1));
                    cells.add(cell);
                }
                grid(list, cells, 8);
            });
            tab.setContentDescription(group.name);
            tabs.addView(tab);
        }
        tabs.getChildAt(1).performClick();
    }

    /** Text art, the community's text art, then the user's shortcuts. */
    private void showText() {
        LinearLayout list = content(panel(false), false);
        for (TextArtData.Item art : TextArtData.ITEMS) if (!art.text.isEmpty()) list.addView(item(art.text, () -> insertText(art.text)));
        for (CommunityClient.TextArtItem art : CommunityClient.textArts(this)) list.addView(item(art.content, () -> insertText(art.content)));
        for (Map.Entry<String, String> s : store.shortcuts().entrySet()) list.addView(item(s.getKey() + " → " + s.getValue(), () -> insertText(s.getValue())));
    }

    /** Pinned clips, then recent ones; a button opens the library manager. */
    private void showClipboard() {
        LinearLayout panel = panel(false);
        TextView manage = item("Manage", () -> startActivity(new Intent(this, LibraryManagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        ((LinearLayout) panel.getChildAt(0)).addView(manage);
        LinearLayout list = content(panel, false);
        List<LocalStore.Clip> clips = store.clips("", true, "", 0, 100);
        clips.addAll(store.clips("", false, "", 0, 100));
        for (LocalStore.Clip c : clips) {
            String label = c.title != null && !c.title.isEmpty() ? c.title : c.text != null ? c.text : "Image";
            list.addView(item((c.pinned ? "📌 " : "") + label, () -> {
                if (c.file != null) RichContent.commit(this, new File(c.file), c.mime);
                else insertText(c.text);
                store.useClip(c.id);
            }));
        }
    }

    /** Keeps what is copied anywhere: text with its html, or a copy of an image. */
    private void saveClip() {
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return;
        ClipData.Item item = clip.getItemAt(0);
        Uri uri = item.getUri();
        String mime = uri == null ? null : getContentResolver().getType(uri);
        if (mime != null && mime.startsWith("image/")) {
            File dir = new File(getCacheDir(), "rich"), copy = new File(dir, "clip-" + System.currentTimeMillis() + "." + mime.substring(6).replace("jpeg", "jpg"));
            dir.mkdirs();
            try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
                byte[] buf = new byte[32768];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                CharSequence label = clip.getDescription().getLabel();
                store.saveFileClip(copy.getAbsolutePath(), mime, label == null || label.length() == 0 ? "Image" : label.toString());
            } catch (Exception e) { toast("Could not keep the copied image"); }
        } else {
            CharSequence text = item.getText();
            if (text != null && text.length() > 0) store.saveTextClip(text.toString(), clip.getDescription().getMimeType(0), item.getHtmlText());
        }
    }

    /** Library items of the type, then KLIPY results for the query typed on the keys. */
    private void showSearch(String type) {
        LinearLayout panel = panel(true), header = (LinearLayout) panel.getChildAt(0);
        searchType = type;
        query.setLength(0);
        queryView = text("", 14);
        queryView.setTextColor(ink());
        queryView.setHintTextColor(ink());
        queryView.setHint("Search " + ("gif".equals(type) ? "GIFs" : "stickers"));
        header.addView(queryView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageView powered = new ImageView(this);
        powered.setImageResource(R.drawable.powered_by_klipy);
        header.addView(powered);
        results = content(panel, true);
        search();
    }

    private void search() {
        String type = searchType, q = query.toString().trim();
        LinearLayout target = results;
        int search = ++searches;
        target.removeAllViews();
        List<View> tiles = new ArrayList<>();
        for (LocalStore.MediaItem m : store.media(type, "", q, false, false, 40)) tiles.add(tile(m));
        klipy.load(type, q, (found, error) -> main.post(() -> {
            if (search != searches || !type.equals(searchType)) return;
            if (error != null) toast("Could not load KLIPY: " + error.getMessage());
            for (KlipyClient.Result r : found) {
                LocalStore.MediaItem m = new LocalStore.MediaItem();
                m.id = r.id; m.type = type; m.provider = r.provider; m.title = r.title; m.url = r.url; m.preview = r.preview; m.mime = r.mime; m.tags = "";
                tiles.add(tile(m));
            }
            grid(target, tiles, 4);
        }));
    }

    /** Community emotes, filled by the sync that starts with the service. */
    private void showEmotes() {
        LinearLayout list = content(panel(false), false);
        List<View> tiles = new ArrayList<>();
        for (LocalStore.MediaItem m : store.communityMedia("emote", "", 200)) tiles.add(tile(m));
        grid(list, tiles, 5);
    }

    private View tile(LocalStore.MediaItem m) {
        ImageView v = new ImageView(this);
        v.setContentDescription(m.title);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, dp(72), 1));
        ThumbLoader.load(this, v, m.preview == null || m.preview.isEmpty() ? m.url : m.preview);
        v.setOnClickListener(x -> insertMedia(m, false));
        v.setOnLongClickListener(x -> { insertMedia(m, true); return true; });
        return v;
    }

    /** A local file is taken as it is, a remote one downloaded; it is inserted, or copied. */
    private void insertMedia(LocalStore.MediaItem m, boolean copy) {
        File local = new File(m.url);
        if (local.isFile()) { deliver(m, local, copy); return; }
        RichContent.download(this, m.url, m.mime, m.id, (file, error) -> main.post(() -> {
            if (error != null) toast("Could not load image: " + error.getMessage());
            else deliver(m, file, copy);
        }));
    }

    private void deliver(LocalStore.MediaItem m, File file, boolean copy) {
        if (copy) { toast(RichContent.copyImageToCurrent(this, file, m.mime) ? "Image copied" : "Could not copy image"); return; }
        RichContent.commit(this, file, m.mime);
        // What was inserted is kept in the library as the local file, so it syncs and inserts directly.
        m.url = file.getAbsolutePath();
        store.saveMedia(m);
        store.useMedia(m.id);
    }

    private void showThemes() {
        LinearLayout list = content(panel(false), false);
        for (String name : PRESETS) list.addView(item(name, () -> {
            KeyboardTheme.preset(this, name);
            keys.reload();
            applyTheme();
            showThemes();
        }));
    }

    private int ink() { return ThemeContrast.readable(theme.text, theme.background, theme.background, 4.5); }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    private TextView text(String value, int sp) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(sp);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8), dp(4), dp(8), dp(4));
        return t;
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onDestroy() {
        clipboard.removePrimaryClipChangedListener(clipListener);
        suggestions.close();
        store.close();
        super.onDestroy();
    }
}
