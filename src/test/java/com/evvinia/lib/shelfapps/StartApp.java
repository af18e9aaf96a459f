/*
 * Drives an app's cold start under Robolectric from a JUnit entry point. start() reads the
 * package's manifest through the package manager, creates its content providers, and launches the
 * first launcher activity. It then alternates two steps: follow() idles the main looper and
 * launches each in-app activity the current screen starts, and start() answers the newest showing
 * dialog, up to five times. Permission requests reach follow() as started intents without a
 * component, and grantRequestedPermissions() answers them on the screen that asked. The texts of
 * the screen it settles on go to standard output, and its decor view is drawn into a PNG.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README), not a test: it does the host's part of Android's launcher under
 * Robolectric. It creates the manifest's content providers, as the system does at process start,
 * resolves the manifest's launcher intent, starts that activity, follows the
 * activities it starts until the start-up settles on a screen, answering the system's permission
 * requests and the app's start-up dialogs as a user who accepts them (each dialog is printed),
 * prints the screen's title and visible texts and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric's application for the manifest under test; its package name scopes the
        // launcher query so only this app's activities resolve.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        // fail throws an AssertionError, so nothing below runs when no activity answers MAIN with
        // the LAUNCHER category.
        if (found.isEmpty()) fail("The manifest names no launcher activity.");
        // As the system does at process start, before the first activity: each provider of the
        // manifest is created (attachInfo, then onCreate).
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // getPackageInfo leaves providers null when the manifest declares none; the empty array
        // makes the loop run zero times instead of throwing.
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            // create(info) passes the manifest's authority and flags to attachInfo before
            // onCreate. The provider class must be on the test classpath, or Class.forName throws.
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class))
                    .create(info);
        }
        // When several activities match, the first one resolved is started. setClassName gives the
        // intent the component that launch() reads.
        Activity screen = follow(launch(intent.setClassName(context, found.get(0).activityInfo.name)));
        // The cap of five keeps a dialog that reappears after every click from looping forever.
        // Each answer is followed by follow(), because a click may start the next screen.
        for (int answered = 0; answered < 5; answered++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // No dialog, or one already dismissed, means start-up has nothing left to ask.
            if (dialog == null || !dialog.isShowing()) break;
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
            // An AlertDialog's positive button is the accepting answer. A custom layout with no
            // visible positive button falls back to the first shown Button found depth-first in
            // the dialog's window.
            View button = dialog instanceof AlertDialog
                    ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
            if (button == null || !button.isShown()) button = firstButton(dialog.getWindow().getDecorView());
            // A dialog without any shown button is left open, and the current screen is reported
            // as it is.
            if (button == null) break;
            System.out.println("Answered: " + ((Button) button).getText());
            button.performClick();
            screen = follow(screen);
        }
        View root = screen.getWindow().getDecorView().getRootView();
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Title: " + screen.getTitle());
        printTexts(root);
        // createBitmap rejects a width or height of zero, which a root that was never laid out
        // would have; the max keeps at least a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    /** Follows the activities that the screen starts until the start-up settles. */
    private static Activity follow(Activity screen) throws InterruptedException {
        // quiet counts rounds in which nothing new started. Launching an in-app activity resets
        // it, so follow() returns only after 30 consecutive rounds without one, about three
        // seconds of sleeping.
        for (int quiet = 0; quiet < 30; quiet++) {
            // Runs queued main-thread messages and runnables, which is where a screen usually
            // calls startActivity.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(100);
                continue;
            }
            // An intent with no component is not aimed at an app activity, for example the
            // system's permission request. It is logged and the latest request answered, without
            // resetting quiet.
            if (next.getComponent() == null) {
                System.out.println("Started outside the app: " + next);
                grantRequestedPermissions(screen);
                continue;
            }
            // The new activity becomes the screen from which later permission requests and dialogs
            // are read.
            screen = launch(next);
            quiet = 0;
        }
        return screen;
    }

    /**
     * Pre-order depth-first search in child index order. A Button inside a hidden group is never
     * returned, because isShown also checks ancestors.
     */
    private static View firstButton(View view) {
        if (view instanceof Button && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Activity launch(Intent intent) {
        // The caller always sets the component: start() through setClassName, follow() after
        // checking it is not null.
        String name = intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The activity " + name + " is not yet in the build.");
            // fail throws, so the return below is never reached; it only satisfies the compiler.
            fail("The activity " + name + " is not yet in the build.");
            return null;
        }
        System.out.println("Starting " + name);
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // its layout exists and its first posted work is queued.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The system's permission dialog, answered as a user who allows. */
    private static void grantRequestedPermissions(Activity screen) {
        // Only the latest request is answered; an earlier one from the same screen gets no result.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as allowed, matching the grant above.
        int[] results = new int[request.requestedPermissions.length];
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        System.out.println("Permissions allowed: " + String.join(", ", request.requestedPermissions));
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden group's whole
        // subtree is skipped.
        if (!view.isShown()) return;
        // Buttons and EditTexts are TextViews too, so their labels and contents print; empty texts
        // are skipped.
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
