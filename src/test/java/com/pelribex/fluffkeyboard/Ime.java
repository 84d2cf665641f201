package com.pelribex.fluffkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.pelribex.fluffkeyboard.stubs.MemoryKeyStore;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The keyboard service as Android runs it: bound to an EditText, its input view laid out. */
final class Ime {
    final FluffKeyboardService service;
    final EditText editor;
    final View view;
    final EditorInfo info = new EditorInfo();

    /** Content URIs the editor received through commitContent. */
    final List<Uri> received = new ArrayList<>();

    /** An editor with this action and input type, taking content of the given MIME types. */
    Ime(int imeOptions, int inputType, String... contentTypes) {
        MemoryKeyStore.install();
        Activity activity = Robolectric.setupActivity(Activity.class);
        editor = new EditText(activity);
        editor.setImeOptions(imeOptions);
        editor.setInputType(inputType);
        if (contentTypes.length > 0) editor.setOnReceiveContentListener(contentTypes, (v, payload) -> { received.add(payload.getClip().getItemAt(0).getUri()); return null; });
        activity.setContentView(editor);
        editor.requestFocus();
        service = Robolectric.setupService(FluffKeyboardService.class);
        InputConnection ic = editor.onCreateInputConnection(info);
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(ic, info);
        view = service.onCreateInputView();
        service.setInputView(view);
        service.onStartInputView(info, false);
        layout();
        // A device's clock has run long before the first shift tap; Robolectric's starts near 0.
        pause();
    }

    Ime(String... contentTypes) { this(EditorInfo.IME_ACTION_NONE, android.text.InputType.TYPE_CLASS_TEXT, contentTypes); }

    /** Taps the view showing this text, or described by it. */
    void click(String text) {
        View v = withText(view, text);
        if (v == null) v = described(view, text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View described(View root, String text) {
        if (text.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View v = described(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    String text() { return editor.getText().toString(); }

    void layout() {
        int w = view.getResources().getDisplayMetrics().widthPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, w, view.getMeasuredHeight());
    }

    KeyboardSurface surface() { return find(view, KeyboardSurface.class); }

    /** Where the key with this label is drawn, read from the surface's laid-out cells. */
    float[] key(String label) throws Exception {
        layout();
        KeyboardSurface s = surface();
        Field cells = KeyboardSurface.class.getDeclaredField("cells");
        cells.setAccessible(true);
        for (Object cell : (List<?>) cells.get(s)) {
            Field k = cell.getClass().getDeclaredField("key"), r = cell.getClass().getDeclaredField("rect");
            k.setAccessible(true); r.setAccessible(true);
            if (((KeyboardLayout.Key) k.get(cell)).label.equals(label)) {
                RectF rect = (RectF) r.get(cell);
                return new float[] {rect.centerX(), rect.centerY()};
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** Presses the key, holds it for the given time, and lets go. */
    void press(String label, long holdMs) throws Exception {
        float[] p = key(label);
        KeyboardSurface s = surface();
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        s.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(String label) throws Exception { press(label, 0); }

    /** Types the letters of a word, one key each. */
    void type(String letters) throws Exception {
        for (char c : letters.toCharArray()) tap(c == ' ' ? "space" : String.valueOf(c));
    }

    /** Lets the clock pass, so a shift tap no longer counts as the second of a pair. */
    static void pause() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Gives the suggestion worker time to answer the last key, and delivers its answer. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle(); }
    }

    /** The view of this type showing this text, anywhere under the root. */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = withText(((ViewGroup) root).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }
}
