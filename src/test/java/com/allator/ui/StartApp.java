package com.allator.ui;

import android.graphics.Bitmap;

import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command (mvn -B test -Dtest=StartApp; left out of the test run): starts the
 * app as StartTest does and prints what the screen shows at each step, saving a PNG of the window
 * to target/ (Robolectric's native graphics draw it).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StartTest {

    @Override
    protected void show(String name, String title) {
        host.run(1000);
        System.out.println("\n== " + title + ": " + host.top().getClass().getSimpleName());
        for (String text : host.texts()) System.out.println("  " + text);
        File png = new File("target", "start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            host.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("  [" + png + "]");
        } catch (IOException e) {
            System.out.println("  (no picture: " + e + ")");
        }
    }
}
