/*
 * Draws screenshots of the app instead of asserting anything. It starts the launcher screen, then
 * opens each of the first three rows' screens, draws each screen's window to a PNG, clicks three
 * controls and draws the screen again. Helpers from HomeActivityTest and AudioScreensTest start
 * the launcher, open rows and deliver to the one AudioService that all three screens share.
 */
package com.cynelia.maulidnabimp3offline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start command (not part of `mvn -B test`): starts the manifest's launcher activity in Robolectric, opens
 * each audio screen from it as a tap would, and saves a screenshot of each under target/screenshots/, then one of it
 * after a tap on Play, Shuffle and Repeat (NAME-playing.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {
    @Test
    public void start() throws IOException {
        // Every media source reports a 250 ms duration and no preparation delay, so players can
        // prepare without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(250, 0));
        File folder = new File("target/screenshots");
        // mkdirs does nothing when the folder already exists.
        folder.mkdirs();
        Activity home = HomeActivityTest.startLauncher();
        save(home, new File(folder, "home.png"));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Rows 0 to 2 are each opened from the same home screen, with the same service instance.
        for (int row = 0; row < 3; row++) {
            Activity screen = HomeActivityTest.openRow(home, row, service).get();
            String name = screen.getClass().getSimpleName();
            save(screen, new File(folder, name + ".png"));
            // The same screen after a tap on Play, Shuffle and Repeat; the modes go on from the screen before.
            for (int id : new int[] {R.id.play, R.id.indicator_shuffle, R.id.indicator_repeat}) {
                screen.findViewById(id).performClick();
                AudioScreensTest.deliver(service);
            }
            save(screen, new File(folder, name + "-playing.png"));
        }
    }

    private static void save(Activity activity, File file) throws IOException {
        View view = activity.getWindow().getDecorView();
        // The decor view's laid-out width and height size the bitmap; createBitmap throws if
        // either is zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
