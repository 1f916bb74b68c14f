/*
 * The test acts as a launcher. It resolves the -Dscreen simple name to an activity in this package
 * and registers a live AudioService so binds reach it. It then drives the activity through setup,
 * drains the main looper, prints the title and the list rows, and saves a PNG of the whole window.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's host: starts the home screen, or the screen named by -Dscreen, under
 * Robolectric, prints its title and list rows and writes its screenshot to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private AudioService service;

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "HomeActivity");
        // An unknown name fails the test with ClassNotFoundException, and a class that is not an
        // Activity fails with ClassCastException.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        // The host's part: it keeps the service, and a bind to it gets the service's binder.
        service = Robolectric.setupService(AudioService.class);
        // Any bind to AudioService is answered with this service's own binder, so the activity's
        // connection receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        // setup() takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Posted work, such as list filling, runs here before the views are read.
        ShadowLooper.idleMainLooper();
        System.out.println(screen + ": " + activity.getTitle());
        // HomeActivity keeps its rows in R.id.list, and the other screens keep theirs in
        // R.id.recycler. Both are cast to ViewGroup.
        View list = activity.findViewById(screen.equals("HomeActivity") ? R.id.list : R.id.recycler);
        // Only children that are currently attached are printed, so a recycler lists just the rows
        // it has laid out.
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + rowText(((ViewGroup) list).getChildAt(i)));
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws when the window has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
    }

    /**
     * A TextView gives its own text. A ViewGroup joins its children's texts depth first, and any
     * other view gives "". For example, children "Title" and "3:12" give "Title - 3:12".
     */
    private static String rowText(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            String part = rowText(((ViewGroup) row).getChildAt(i));
            // The separator is added only between non-empty parts, so empty children leave no
            // stray dashes.
            text.append(text.length() > 0 && part.length() > 0 ? " - " : "").append(part);
        }
        return text.toString();
    }
}
