package com.pelribex.fluffkeyboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric, as the host, creates the keyboard service, binds it to an editor and
 * shows its input view at phone size; the screen is written to target/keyboard.png. It also
 * launches the settings screen, written to target/settings.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void keyboard() throws Exception {
        Ime ime = new Ime();
        ime.type("hel");
        Ime.settle();
        ime.layout();
        shot(ime.view, "keyboard.png");
    }

    @Test public void settings() throws Exception {
        SettingsActivity activity = org.robolectric.Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        shot(activity.getWindow().getDecorView(), "settings.png");
    }

    static void shot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("basedir", "."), "target/" + name);
        try (FileOutputStream f = new FileOutputStream(out)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, f); }
        System.out.println("wrote " + out);
    }
}
