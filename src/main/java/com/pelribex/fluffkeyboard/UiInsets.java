/*
 * Makes an activity draw behind the system bars and pads a content view by fixed dp margins plus
 * the bar and cutout insets.
 */
package com.pelribex.fluffkeyboard;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public final class UiInsets {
    private UiInsets() {}
    public static void apply(Activity activity, View content, int left, int top, int right, int bottom) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        float density = activity.getResources().getDisplayMetrics().density;
        // Margins are converted to pixels once, e.g. 16 dp at density 2.5 is 40 px.
        final int l = Math.round(left * density), t = Math.round(top * density), r = Math.round(right * density), b = Math.round(bottom * density);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, in) -> {
            Insets bars = in.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Side padding gets only the fixed margin, and returning the insets unconsumed lets
            // child views still see them.
            v.setPadding(l, t + bars.top, r, b + bars.bottom);
            return in;
        });
        // Asks for a fresh insets pass so the listener runs even if the view already received its
        // insets.
        ViewCompat.requestApplyInsets(content);
    }
}
