package com.synebex.android.closeeverything;

/*
 * The start, not a test: does the phone's part under Robolectric. Launches
 * CloseEverything as the launcher icon does, taps the buttons named in
 * -Dtaps (comma-separated, in order; "Home" sends the app to the background),
 * then prints what the screen shows and saves it as target/screen.png.
 * Run with: mvn -q test-compile exec:exec -Dtaps=...
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        ActivityController<CloseEverything> controller = Robolectric.buildActivity(CloseEverything.class).setup();
        CloseEverything activity = controller.get();
        // An unset property splits to one empty entry, which the isEmpty check skips.
        for (String tap : System.getProperty("taps", "").split(",")) {
            tap = tap.trim();
            if (tap.equals("Home")) {
                controller.pause();
            } else if (!tap.isEmpty()) {
                // Searched afresh on each tap, since an earlier tap may have opened a dialog.
                View button = find(screen(activity), tap);
                if (button == null) {
                    throw new AssertionError("No button on the screen: " + tap);
                }
                tap(button);
            }
        }
        View screen = screen(activity);
        print(screen);
        Intent intent;
        // Drains every started intent, not just the latest.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("Started: " + intent.getAction() + " " + intent.getData());
        }
        // Relies on the NATIVE graphics mode above for drawing to produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Preallocated so tap never allocates while the worker fills the heap. Thread.enumerate leaves
     * out any threads beyond 512.
     */
    private static final Thread[] before = new Thread[512];
    private static final Thread[] after = new Thread[512];

    /**
     * Taps the view, waits for the threads that the tap started to end, then runs
     * the main looper. Allocates nothing while it waits, since Close Everything's
     * worker fills the heap.
     */
    static void tap(View view) throws InterruptedException {
        // Threads present after the click but not before are the ones it started; they are matched
        // by identity and joined.
        int count = Thread.enumerate(before);
        view.performClick();
        int now = Thread.enumerate(after);
        for (int i = 0; i < now; i++) {
            boolean old = false;
            for (int j = 0; j < count; j++) {
                old |= after[i] == before[j];
            }
            if (!old) {
                after[i].join();
            }
        }
        // Runs the work that threads posted to the main thread, such as screen updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top if one shows, else the activity. */
    static View screen(CloseEverything activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return one already dismissed, hence the isShowing check.
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    static View find(View view, String text) {
        // Buttons are TextViews, so this matches a button by its exact shown label; the first
        // match in depth-first order wins.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
