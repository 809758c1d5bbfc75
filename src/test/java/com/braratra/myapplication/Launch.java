/*
 * Resolves the launcher intent's component class by name and builds that activity with the intent,
 * as a launcher start would. If the launcher named another activity, the cast to MainActivity
 * would fail. Nothing is asserted; the title and loaded URL are only printed.
 */
package com.braratra.myapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The app's start under Robolectric, the phone here: opens what the launcher opens and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This cast is the unchecked one the method's annotation suppresses.
        Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(target, launcher).setup().get();
        System.out.println("Título: " + activity.getTitle());
        System.out.println("Página: " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
