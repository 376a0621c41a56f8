package com.valmevex.scanhub.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scanhub.host.Device;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ScanHubTest {

    @Test
    public void startListsPicturesFoldersFirst() throws Exception {
        Device.photo(new File(pictures(), "Receipt May/ScanHubReceipt1.jpg"));
        new File(pictures(), "Invoices").mkdirs();
        Device.photo(new File(pictures(), "alpha.jpg"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Invoices", name(list, 0));
        assertEquals("Receipt May", name(list, 1));
        assertEquals("alpha.jpg", name(list, 2));
    }
}
