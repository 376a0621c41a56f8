/*
 * Robolectric tests run the scan flow from MainActivity's floating button through PreviewImage's
 * Save, the preview's filters and crop, and the Folder screen's add, delete and share actions.
 * They assert on files under Pictures and on the PDF written to Download/ScanHubPDFs. device()
 * prepares folders and apps before each test, and scan, preview and openFolder reach each screen
 * the way the app does. page and pageColours let a PDF's page order be read back as one letter per
 * page.
 */
package com.valmevex.scanhub.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfImageObject;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import scanhub.host.Device;

/** Scanning, the preview screen and the folder screen. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest extends ScanHubTest {

    @Before
    public void device() {
        // Sets up the device's folders and apps so the camera and gallery intents have somewhere
        // to go.
        Device.folders();
        Device.apps();
    }

    /** The main FAB, the camera's photo, then PreviewImage's Save with the given name. */
    PreviewImage scan(String name) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        // After the capture, main's next started intent is the preview in mode 1, which asks for a
        // name on Save.
        Device.takePhoto(main);
        PreviewImage preview = Robolectric.buildActivity(PreviewImage.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.SaveBTN).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending work so the save is finished before the caller checks any files.
        idle();
        return preview;
    }

    /**
     * Opens PreviewImage directly, with the mode under F and the image path under RECEIPT, the
     * same keys MainActivity uses.
     */
    PreviewImage preview(File image, int mode) {
        Bundle extras = new Bundle();
        extras.putInt("F", mode);
        extras.putString("RECEIPT", image.getPath());
        return Robolectric.buildActivity(PreviewImage.class, new Intent().putExtras(extras)).setup().get();
    }

    Folder openFolder(String name) {
        return Robolectric.buildActivity(Folder.class, openFromMain(name)).setup().get();
    }

    @Test
    public void scanSavesANamedOrNumberedDocument() throws Exception {
        PreviewImage preview = scan("Receipt May");
        // The space in the name becomes an underscore in the folder's name, the first page is
        // ScanHubReceipt1.jpg, and Save then returns to MainActivity.
        assertTrue(new File(pictures(), "Receipt_May/ScanHubReceipt1.jpg").isFile());
        assertEquals(MainActivity.class.getName(),
                shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        // A second scan under the same name adds a page beside the first.
        scan("Receipt May");
        assertEquals(2, new File(pictures(), "Receipt_May").list().length);
        // An empty name gives a numbered folder, here New_Document_(1), because no such folder
        // exists yet.
        scan("");
        assertTrue(new File(pictures(), "New_Document_(1)").isDirectory());
    }

    @Test
    public void newDocumentTakesFirstFreeNumberAndNamesStayInPictures() throws Exception {
        // Numbers 1, 2, 3 and 5 are taken and the counter is set to 2. Mode 0 must save into
        // New_Document_(4), the first free number, name the page after it, and leave folder 2
        // empty.
        for (int n : new int[]{1, 2, 3, 5}) {
            new File(pictures(), "New_Document_(" + n + ")").mkdirs();
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).edit()
                .putInt("number", 2).commit();
        preview(Device.photo(new File(pictures(), "page.jpg")), 0).findViewById(R.id.SaveBTN).performClick();
        assertTrue(new File(pictures(), "New_Document_(4)/ScanHubReceipt4.jpg").isFile());
        assertEquals(0, new File(pictures(), "New_Document_(2)").list().length);

        // A name containing ../ must not create a folder beside Pictures.
        scan("../outside");
        assertFalse(new File(pictures().getParentFile(), "outside").exists());
        // An image path that does not exist makes the preview finish at once.
        assertTrue(preview(new File(pictures(), "missing.jpg"), 1).isFinishing());
    }

    @Test
    public void grayscaleIsSavedAndOriginalShowsThePlainImage() throws Exception {
        File page = Device.photo(new File(pictures(), "page.jpg"));
        PreviewImage preview = preview(page, 3);
        preview.findViewById(R.id.grayScaleIV).performClick();
        preview.findViewById(R.id.SaveBTN).performClick();
        Bitmap grey = BitmapFactory.decodeFile(page.getPath());
        // Scans the middle row. red keeps the largest amount by which red exceeds green, which is
        // 0 for pure grey, while dark and light keep the smallest and largest green values. A grey
        // page therefore gives red near 0, the square's grey between 50 and 120, and the white
        // page above 230.
        int red = 0, dark = 255, light = 0;
        for (int x = 0; x < grey.getWidth(); x++) {
            int c = grey.getPixel(x, grey.getHeight() / 2);
            red = Math.max(red, Color.red(c) - Color.green(c));
            dark = Math.min(dark, Color.green(c));
            light = Math.max(light, Color.green(c));
        }
        // The red square turns a mid grey on the white page.
        assertTrue("colour left: " + red, red < 20);
        assertTrue(dark > 50 && dark < 120 && light > 230);
        preview.findViewById(R.id.originalIV).performClick();
        // Original removes the colour filter from the shown drawable.
        assertNull(((ImageView) preview.findViewById(R.id.imagePreview)).getDrawable().getColorFilter());
    }

    @Test
    public void everyFilterButtonChangesTheShownImage() throws Exception {
        File page = Device.photo(new File(pictures(), "page.jpg"));
        PreviewImage preview = preview(page, 3);
        ImageView view = preview.findViewById(R.id.imagePreview);
        for (int id : new int[]{R.id.grayScaleIV, R.id.blackWhiteIV, R.id.sepiaIV, R.id.invertIV, R.id.rgbToBgrIV,
                R.id.technicolorIV, R.id.brightIV, R.id.vintageIV, R.id.kodachromeIV}) {
            // Resets to Original before each filter, so every button has to set a filter of its
            // own.
            preview.findViewById(R.id.originalIV).performClick();
            preview.findViewById(id).performClick();
            assertTrue(preview.getResources().getResourceEntryName(id), view.getDrawable().getColorFilter() != null);
        }
    }

    @Test
    public void cropResultReplacesTheFile() throws Exception {
        File page = Device.photo(new File(pictures(), "page.jpg"));
        byte[] before = Files.readAllBytes(page.toPath());
        PreviewImage preview = preview(page, 3);
        preview.findViewById(R.id.CropBTN).performClick();
        ShadowActivity.IntentForResult request = shadowOf(preview).getNextStartedActivityForResult();
        // Builds the crop screen from the requested intent and hands its result code and intent
        // back to the preview.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, request.intent).setup().get();
        shadowOf(preview).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The file is rewritten in place: its size changes and it still decodes 200 pixels wide.
        assertNotEquals(before.length, Files.readAllBytes(page.toPath()).length);
        assertEquals(200, BitmapFactory.decodeFile(page.getPath()).getWidth());
    }

    @Test
    public void folderAddsCameraAndGalleryPagesAsNextFreeReceipts() throws Exception {
        Device.photo(new File(pictures(), "Receipt May/ScanHubReceipt1.jpg"));
        File page2 = Device.photo(new File(pictures(), "Receipt May/ScanHubReceipt2.jpg"));
        byte[] before = Files.readAllBytes(page2.toPath());
        // A new document sets the shared counter back to 2.
        scan("Water Bill");
        Folder folder = openFolder("Receipt May");
        // The grid shows the folder's two pages and nothing else.
        assertEquals(2, ((GridView) folder.findViewById(R.id.gv)).getAdapter().getCount());

        folder.findViewById(R.id.fabFolder).performClick();
        ListView actions = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Item 1 of the folder's add menu takes a photo, and item 0 further down picks one from
        // the gallery.
        actions.performItemClick(actions.getChildAt(1), 1, 1);
        Device.takePhoto(folder);
        Robolectric.buildActivity(PreviewImage.class, shadowOf(folder).getNextStartedActivity()).setup().get()
                .findViewById(R.id.SaveBTN).performClick();
        // The new page takes the next free number, 3, even though the counter was reset, and page
        // 2 keeps its original bytes.
        assertTrue(new File(pictures(), "Receipt May/ScanHubReceipt3.jpg").isFile());
        assertArrayEquals(before, Files.readAllBytes(page2.toPath()));

        folder = openFolder("Receipt May");
        folder.findViewById(R.id.fabFolder).performClick();
        actions = ShadowAlertDialog.getLatestAlertDialog().getListView();
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        // A photo from outside Pictures, picked through the gallery, is saved as page 4.
        File picked = Device.photo(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg"));
        Device.pickPhoto(folder, picked);
        Robolectric.buildActivity(PreviewImage.class, shadowOf(folder).getNextStartedActivity()).setup().get()
                .findViewById(R.id.SaveBTN).performClick();
        assertTrue(new File(pictures(), "Receipt May/ScanHubReceipt4.jpg").isFile());
    }

    @Test
    public void folderDeleteRemovesFolderAndPages() throws Exception {
        Device.photo(new File(pictures(), "Receipt May/ScanHubReceipt1.jpg"));
        Folder folder = openFolder("Receipt May");
        folder.findViewById(R.id.deleteFolderButton).performClick();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(pictures(), "Receipt May").exists());
    }

    /** Writes a page of one colour. */
    static void page(String path, int colour) throws Exception {
        File file = new File(pictures(), path);
        file.getParentFile().mkdirs();
        // 60 by 40 pixels of one colour saved as JPEG at quality 95, so the centre pixel still
        // reads as that colour.
        Bitmap page = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        page.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The strongest colour at the middle of each page of the PDF: r, g or b. */
    static String pageColours(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        StringBuilder colours = new StringBuilder();
        // PDF page numbers start at 1, so the loop runs up to and including getNumberOfPages.
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            PdfDictionary images = reader.getPageN(p).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            for (PdfName name : images.getKeys()) {
                // The page's image; its alpha mask stands beside it.
                PRStream image = (PRStream) images.getAsStream(name);
                // Only image streams with an SMask entry are sampled, giving one letter for each
                // such image.
                if (image.contains(PdfName.SMASK)) {
                    byte[] png = new PdfImageObject(image).getImageAsBytes();
                    Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
                    int c = page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
                    // Red above 128 gives r, otherwise green above 128 gives g, and anything else
                    // gives b, so pure blue reads as b.
                    colours.append(Color.red(c) > 128 ? "r" : Color.green(c) > 128 ? "g" : "b");
                }
            }
        }
        return colours.toString();
    }

    @Test
    public void folderShareWritesItsPagesInNumberOrderAfresh() throws Exception {
        page("Bills/ScanHubReceipt10.jpg", Color.BLUE);
        page("Bills/ScanHubReceipt2.jpg", Color.GREEN);
        page("Bills/ScanHubReceipt1.jpg", Color.RED);
        Folder folder = openFolder("Bills");
        GridView grid = folder.findViewById(R.id.gv);
        // The grid orders pages by number (1, 2, 10), so ScanHubReceipt10 comes third, not second
        // as plain name order would put it.
        assertEquals("ScanHubReceipt10.jpg", name(grid, 2));
        folder.findViewById(R.id.shareFolderButton).performClick();
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/ScanHubPDFs/Bills.pdf");
        // The pages come out red, green, blue, matching receipts 1, 2 and 10.
        assertEquals("rgb", pageColours(pdf));
        Intent chooser = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        page("Bills/ScanHubReceipt3.jpg", Color.RED);
        folder.findViewById(R.id.shareFolderButton).performClick();
        // Sharing again rewrites the PDF with the new page 3 placed between 2 and 10, which reads
        // r, g, r, b.
        assertEquals("rgrb", pageColours(pdf));
    }
}
