/*
 * Launches ExampleActivity with the config.url system property as the intent data, waits for a
 * dialog, and prints every visible text in its view tree.
 */
package com.mx.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: opens ExampleActivity with -Dconfig.url and prints the dialog that it shows.
 * mvn -q test -Dtest=ExampleRun -Dconfig.url=http://localhost:8000/config.json
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        // Without -Dconfig.url, getProperty returns null and Uri.parse throws before the activity
        // starts.
        Uri url = Uri.parse(System.getProperty("config.url"));
        Robolectric.buildActivity(ExampleActivity.class, new Intent(Intent.ACTION_VIEW, url)).setup();
        Dialog dialog = null;
        // Polls up to 200 times at 50 ms, about 10 seconds, because the config is fetched off the
        // main thread; each pass idles the main looper so the posted result can run and show the
        // dialog.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull("no dialog shown for " + url, dialog);
        print(dialog.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view is skipped with its whole subtree, so only text a user could see
        // is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
