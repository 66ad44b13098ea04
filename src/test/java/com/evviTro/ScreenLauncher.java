/*
 * Launches the screen class named by the screen system property through ScreenRule and draws its
 * window into a bitmap of the window's size. The picture is written as a PNG under
 * target/screenshots, named after the activity class, and the title, row count and file path are
 * printed. NATIVE graphics mode makes Robolectric render real pixels, which the picture depends
 * on.
 */
package com.evviTro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts a screen (-Dscreen=Audio556031, Audio556029 or Audio556032) under Robolectric with the
 * app's real classes and saves a picture of it to target/screenshots/. Not part of the test run;
 * the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Rule
    public final ScreenRule<AndromoActivity> screen = new ScreenRule<>(screenClass());

    @SuppressWarnings("unchecked")
    private static Class<AndromoActivity> screenClass() {
        try {
            // The property value is appended to the package name, and an unknown name fails the
            // rule's construction with IllegalArgumentException.
            return (Class<AndromoActivity>) Class.forName("com.evviTro." + System.getProperty("screen", "Audio556031"));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Test
    public void launch() throws Exception {
        AndromoActivity activity = screen.launch();
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screen " + activity.getTitle() + " with " + screen.rows() + " tracks: " + file.getAbsolutePath());
    }
}
