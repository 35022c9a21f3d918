/*
 * Starts the app as a user would and prints the top activity, whether the page rendered and the
 * first line of its bundle. It also lists the resource names of the views shown and draws the
 * window at 480 by 800 into target/start.png.
 */
package com.tordador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The start (README): launches the app as its users do, against the gateway stand-in, prints
 * what shows and saves a screenshot to target/start.png. Run: mvn test -Dtest=StartApp
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws IOException {
        startApp();
        idleFor(1500);
        System.out.println("top activity: " + main.getClass().getName());
        // A visible error view is taken to mean the page failed to render.
        boolean failed = main.findViewById(R.id.re_emty).getVisibility() == View.VISIBLE;
        System.out.println("page: " + (failed ? "failed to render" : "rendered "
                + instanceOf(main).getBundle().split("\n")[0]));
        View root = main.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        listShown(root, shown);
        System.out.println("views shown:" + shown);
        // Measuring and laying out at exactly 480 by 800 gives the view tree the size of the
        // bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private void listShown(View view, StringBuilder shown) {
        // An invisible or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own package range, are named from the app's
        // resources. No-id views (-1) and framework ids are skipped.
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            shown.append(' ').append(main.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                listShown(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
