/*
 * Runs MainActivity's startup under Robolectric and lets the main looper finish queued work. It
 * then reports the window as text, by walking its view tree, and as pixels, by laying it out at
 * 720 by 1280 and drawing it into a PNG. NATIVE graphics mode is what gives that bitmap real
 * pixels.
 */
package com.app.conqr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way a launcher does, under Robolectric as its host: prints the screen that
 * shows and its visible texts, and writes a screenshot to target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // A device creates the providers the manifest declares when the app starts; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.app.conqr.com.squareup.picasso");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.app.conqr", "com.app.conqr.MainActivity");
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs anything startup left on the main looper, such as the failed ad load AdLoader
        // posts, before any view is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Showing: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Exact 720 by 1280 specs match the bitmap below, so the laid-out tree covers it edge to
        // edge.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not VISIBLE, so a hidden branch is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons extend TextView, so labels such as the LoginButton's default "Log in with
        // Facebook" print too; empty fields print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
