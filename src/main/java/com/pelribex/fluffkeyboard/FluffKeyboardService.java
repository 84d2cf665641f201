package com.pelribex.fluffkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The keyboard: a toolbar, a suggestion strip and the drawn keys. Typed words feed the suggestion
 * engine; space expands shortcuts or autocorrects, and committed words are learned.
 */
public final class FluffKeyboardService extends InputMethodService implements KeyboardSurface.Listener {
    private LocalStore store;
    private SuggestionEngine suggestions;
    private KeyboardSurface keys;
    private LinearLayout root, toolbar, strip;
    private FrameLayout body;
    private KeyboardTheme theme;
    private boolean symbols, moreSymbols, shift, caps, numberRow;
    private String action = "Enter";

    @Override public void onCreate() {
        super.onCreate();
        store = new LocalStore(this);
        suggestions = new SuggestionEngine(this, store);
    }

    @Override public View onCreateInputView() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new LinearLayout(this);
        int[] icons = {R.drawable.toolbar_text_shortcuts, R.drawable.toolbar_clipboard, R.drawable.toolbar_gif, R.drawable.toolbar_sticker, R.drawable.toolbar_emotes, R.drawable.toolbar_themes, R.drawable.toolbar_settings};
        String[] words = {"Text", "Clipboard", "GIF", "Stickers", "Emotes", "Themes", "Settings"};
        for (int i = 0; i < icons.length; i++) {
            TextView item = text(words[i], 10);
            item.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
            item.setCompoundDrawablePadding(dp(2));
            item.setPadding(0, dp(4), 0, dp(2));
            toolbar.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        root.addView(toolbar);
        HorizontalScrollView stripScroll = new HorizontalScrollView(this);
        strip = new LinearLayout(this);
        stripScroll.addView(strip);
        root.addView(stripScroll, new LinearLayout.LayoutParams(-1, dp(40)));
        body = new FrameLayout(this);
        keys = new KeyboardSurface(this);
        keys.setListener(this);
        body.addView(keys);
        root.addView(body);
        applyTheme();
        return root;
    }

    @Override public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        action = actionLabel(info);
        numberRow = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("numberRow", false);
        symbols = moreSymbols = shift = caps = false;
        if (keys != null) { keys.reload(); applyTheme(); }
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
        for (int i = 0; i < toolbar.getChildCount(); i++) ((TextView) toolbar.getChildAt(i)).setTextColor(ThemeContrast.readable(theme.text, theme.background, theme.background, 4.5));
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
            strip.addView(item, new LinearLayout.LayoutParams(-2, -1));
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
        if (ic != null) { delete(ic); refresh(); }
    }

    private static void delete(InputConnection ic) {
        CharSequence selected = ic.getSelectedText(0);
        if (selected != null && selected.length() > 0) ic.commitText("", 1);
        else ic.deleteSurroundingTextInCodePoints(1, 0);
    }

    /** A shortcut expands, else a near word replaces an unknown one; the word is then learned. */
    private void space(InputConnection ic) {
        String[] w = words();
        String word = w[0], out = word;
        if (!word.isEmpty()) {
            String expansion = store.shortcut(word), corrected = suggestions.correction(word);
            if (expansion != null) out = expansion;
            else if (corrected != null) out = corrected;
            if (!out.equals(word)) ic.deleteSurroundingText(word.length(), 0);
            store.learn(out, w[1], w[2]);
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
        suggestions.close();
        store.close();
        super.onDestroy();
    }
}
