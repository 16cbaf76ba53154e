/*
 * Launches the main activity under native graphics, lets ServiceRunner deliver the service starts
 * until the track list has rows and the playlist manager has stopped, then renders the window into
 * an ARGB bitmap saved as a PNG.
 */
package com.fentevan.arisha;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as the launcher would and draws its screen to target/screen.png:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServiceRunner services = new ServiceRunner();
        Activity activity = Robolectric.buildActivity(Audioplayer_1592743318_7545e7790b.class).setup().get();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // Waiting for both conditions makes the picture show loaded tracks with no load still
        // running.
        services.runUntil(() -> tracks.getChildCount() > 0
                && services.get(Audioplayer_1592743318_7545e7790b_PlaylistManager.class) == null);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot be opened.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
