/*
 * Walks the app from its launcher activity through each activity it starts, at most five in a row.
 * Each pass builds the current intent's activity, drains the main looper and prints its title,
 * view tree and any showing dialog. The intent that activity started becomes the next one, so the
 * output lists the screens in the order a device would reach them.
 */
package com.misavan.sjrcjf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a device would: the manifest's launcher activity, under Robolectric. Prints what each screen
 * shows (activity, dialog, visible texts) and follows each activity that it starts. Run it with
 * mvn -q test -Dtest=StartApp (the test command leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.bindLinphoneService();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The bound of five ends the walk if activities keep starting one another. A null intent
        // ends it at once: getLaunchIntentForPackage gives null when there is no launcher
        // activity, and the walk also stops when a screen starts nothing.
        for (int i = 0; next != null && i < 5; i++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // Runs the main-thread tasks posted during setup that are already due, so their
            // changes show in the printed tree.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== activity " + type.getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
            System.out.println("   title: " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "   ");
            // This is the latest dialog of the whole run and may belong to an earlier activity;
            // isShowing leaves out one already dismissed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "   ");
            }
            // Reading the next started intent also removes it, so each started activity is
            // followed once.
            next = shadowOf(activity).getNextStartedActivity();
            System.out.println(next == null ? "== no activity started" : "== starts " + next.getComponent().getShortClassName());
        }
    }

    /**
     * A view that is not VISIBLE hides its whole subtree, because the method returns before
     * reaching the children. Children keep the parent's indent, so the printed list is flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getClass().getName().startsWith("com.misavan")) {
            System.out.println(indent + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
