/*
 * main runs the one test through JUnitCore, prints every failure's trace and exits with 0 or 1, so
 * it works as a plain program. The test builds MainActivity and, if that activity finished in
 * onCreate, sets up the activity it started instead. Idling for about two seconds lets answers
 * from other threads reach the screen before its visible texts are printed depth first.
 */
package com.eldadex.oppa.money;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bottomnavigation.ui.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric the way Android does (UILApplication, then the launcher
 * MainActivity, then whatever screen it opens) and prints the screen shown: its activity and the
 * texts a person sees. Run through the README's start command; -Dupmob.api.url points it at the
 * backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        // Registers the provider Picasso draws its context from, before any screen loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // As on a device, an activity that finishes in onCreate goes no further.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        Activity activity = main.get();
        if (activity.isFinishing()) {
            // The intent MainActivity started before finishing names the screen to show next.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) classOf(next), next).setup().get();
        } else {
            main.start().postCreate(null).resume().visible();
        }
        // Twenty rounds of idling plus a 100 ms sleep give background answers about two seconds to
        // post back.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Needs an explicit component; an unknown class name becomes IllegalStateException.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // isShown also checks ancestors, so a hidden subtree is skipped whole.
        if (!view.isShown()) return;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
