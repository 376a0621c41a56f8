package com.valmevex.scanhub.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app's Pictures folder, list rows, and waiting for work that the app
 * hands to other threads.
 */
abstract class ScanHubTest {

    static File pictures() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    static String name(AdapterView<?> list, int row) {
        return ((Spacecraft) list.getAdapter().getItem(row)).getName();
    }

    /** Clicks the row of the given name on the screen's list and gives what that starts. */
    static Intent click(Activity screen, AdapterView<?> list, String name) {
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (name(list, row).equals(name)) {
                list.getChildAt(row).performClick();
            }
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Starts the main screen and clicks the row of the given name. */
    static Intent openFromMain(String name) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return click(main, (AdapterView<?>) main.findViewById(R.id.listView), name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's queue until done holds, for up to ten seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
