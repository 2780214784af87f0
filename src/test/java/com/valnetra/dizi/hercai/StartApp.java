/*
 * Launches whichever activity the manifest marks as launcher under Robolectric with native
 * graphics, then prints what it shows and renders it to target/screen.png. After setup it lets the
 * main looper run 500 ms of queued work so delayed posts can land before anything is read. The
 * title and texts go to standard output first, then the decor view is measured, laid out and drawn
 * into a 480x800 bitmap saved as PNG.
 */
package com.valnetra.dizi.hercai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a launcher would, under Robolectric (not part of the test suite):
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It prints the texts the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // If the manifest declares no launcher activity this intent is null, and the next line
        // then fails with a NullPointerException.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before anything is read.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        host.run();
        // Moves the paused main looper's clock ahead 500 ms and runs what falls due: a 300 ms
        // postDelayed runs, a 600 ms one does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("== " + screen.getName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view is laid out at exactly the bitmap's size, so the whole tree draws into
        // the 480x800 pixels below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first, parents before children; a view that is not VISIBLE (INVISIBLE
     * or GONE) is skipped with all its descendants, even visible ones.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
