/*
 * Prints a text outline of the app's first two screens under Robolectric. It starts with
 * MainActivity launched by the package's launch intent, then the QRCodeActivity built from the
 * intent MainActivity starts. main runs the single test through JUnitCore, prints each failure's
 * trace and exits with 0 on success and 1 otherwise. print walks the decor view depth first and
 * skips views that are not VISIBLE together with their children. It writes one line each for check
 * boxes, non-empty text and images.
 */
package com.mivadex.ScanScore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric: launches MainActivity as the launcher intent does,
 * then the screen it opens, and prints what each shows. Not a test: the test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status carries the result, so a calling script can tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        print(main);
        // QRCodeActivity is built from the intent MainActivity itself started during setup, so it
        // gets whatever extras MainActivity put in.
        Intent next = shadowOf(main).getNextStartedActivity();
        print(Robolectric.buildActivity(QRCodeActivity.class, next).setup().get());
    }

    public static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    public static void print(View view, String indent) {
        // A view that is invisible or gone returns here, so its whole subtree is left out of the
        // outline.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids above 0x7f000000 get a name suffix from getResourceEntryName, e.g. "
        // #btnShare"; NO_ID and smaller ids get an empty suffix.
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // CompoundButton is tested first because it extends TextView; otherwise check boxes would
        // print as plain text. A checked box reading Keep prints "[x] Keep".
        if (view instanceof CompoundButton) {
            System.out.println(indent + "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText() + id);
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            // Text views with no text are skipped, and a disabled one gets a "(disabled)" suffix.
            System.out.println(indent + view.getClass().getSimpleName() + id + ": " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ImageView) {
            System.out.println(indent + "Image" + id + (((ImageView) view).getDrawable() != null ? " (shown)" : " (empty)"));
        }
        // Each level of children is indented two more spaces than its parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
