/*
 * Follows the launch chain by hand: the launcher's activity is built first, then each activity it
 * starts is built and captured in turn, with Skip pressed each time, until a screen shows no Skip
 * or starts nothing. The first activity is captured last. show draws the decor view into a bitmap,
 * writes it as a numbered PNG and prints the texts of visible TextViews depth-first. idle drains
 * the main looper after each launch and click, so posted work has run before anything is read.
 */
package com.drabetix.clapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README), not a test: launches the app as a fresh install does, through its
 * launcher intent, under Robolectric. Each screen that appears is saved as a PNG in target/screens/
 * and its visible texts are printed: the onboarding that the first start opens, then, after its
 * Skip, the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final File screens = new File("target/screens");
    /**
     * The counter behind the two-digit prefix, so file names sort in capture order.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity home = launch(launch);
        // Robolectric records started activities instead of running them, so each one is read here
        // and built by launch.
        Intent next = shadowOf(home).getNextStartedActivity();
        while (next != null) {
            Activity screen = launch(next);
            show(screen);
            View skip = screen.findViewById(R.id.skip);
            // A screen without a visible Skip ends the loop even if it has started another
            // activity.
            if (skip == null || !skip.isShown()) {
                break;
            }
            System.out.println("-> Skip");
            skip.performClick();
            idle();
            // Null when the Skip click started nothing, which ends the loop.
            next = shadowOf(screen).getNextStartedActivity();
        }
        show(home);
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs the activity through to resumed, and visible() attaches its window so that
        // the decor view is laid out with a size to draw.
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return activity;
    }

    private void show(Activity activity) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        // The third capture, of a class named X, becomes "03-X".
        String name = String.format("%02d-%s", ++shot, activity.getClass().getSimpleName());
        // Uses the laid-out decor size; with a width or height of 0, createBitmap throws
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Hidden or fully clipped views are skipped together with their whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so that each text stays on one output line.
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
