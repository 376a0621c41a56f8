package com.valmevex.scanhub.app;

import android.os.Environment;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * What the tests share: the app's Pictures folder and reading list rows.
 */
abstract class ScanHubTest {

    static File pictures() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    static String name(ListView list, int row) {
        return ((Spacecraft) list.getAdapter().getItem(row)).getName();
    }
}
