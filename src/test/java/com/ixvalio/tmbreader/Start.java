package com.ixvalio.tmbreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would, against the Tumblr stand-in: signs in as a new user, waits
 * for the dashboard, prints the page count and the first post's page, and saves the screen as
 * target/screen.png. Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends StandIn {

    @Test
    public void start() throws Exception {
        MainActivity activity = signInAsNewUser();
        // The read below throws if the app wrote no such page, which fails the run.
        File first = new File(activity.getCacheDir(), "1000000001.html");
        System.out.println("Pages: " + pages(activity));
        System.out.println("First post page " + first + ":\n" + new String(Files.readAllBytes(first.toPath()), "UTF-8"));
        View screen = activity.getWindow().getDecorView();
        // This needs the NATIVE graphics mode above for real pixels. createBitmap throws if the
        // window has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
