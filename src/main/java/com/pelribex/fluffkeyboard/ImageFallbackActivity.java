/*
 * Shows a dialog explaining that an image was copied to the clipboard, and offers to share the
 * image file passed in the "path" and "mime" extras. The activity closes at once if the path is
 * missing or is not a file, and every way out of the dialog (share, close or cancel) finishes it.
 */
package com.pelribex.fluffkeyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import java.io.File;

public final class ImageFallbackActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path"), mime = getIntent().getStringExtra("mime");
        File f = path == null ? null : new File(path);
        if (f == null || !f.isFile()) { finish(); return; }
        new AlertDialog.Builder(this)
                .setTitle("Image copied")
                .setMessage("This app does not support direct image insertion. The actual image is on your clipboard. You can paste it manually or share the real image instead.")
                .setPositiveButton("Share Image", (d,w)->{ RichContent.shareImage(this,f,mime); finish(); })
                .setNegativeButton("Close", (d,w)->finish())
                .setOnCancelListener(d->finish())
                .show();
    }
}
