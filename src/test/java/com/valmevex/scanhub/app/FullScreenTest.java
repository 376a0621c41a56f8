/*
 * Robolectric tests for the actions on the full screen of one image, for the text scanner and for
 * the screen that shows its result. `device()` runs before each test and puts an "Invoices" folder
 * and `alpha.jpg` in the app's pictures folder. Most tests reach the screen through `open`, which
 * clicks through the real main screen and, when asked, a folder screen. They then click a button
 * and check what followed: files on disk, the next started intent, a dialog or a toast. `idle()`
 * drains the main looper wherever the app posts work before the result can be checked.
 */
package com.valmevex.scanhub.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import scanhub.host.Device;

/** The full screen's buttons and the OCR result screen. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTest extends ScanHubTest {
    /**
     * The image made for every test; tests check that it disappears after a delete or move, and
     * some overwrite its bytes.
     */
    File alpha;

    @Before
    public void device() throws Exception {
        Device.folders();
        // Gives the move dialog a folder to offer; `moveIntoAFolder` expects it as the first item.
        new File(pictures(), "Invoices").mkdirs();
        alpha = Device.photo(new File(pictures(), "alpha.jpg"));
    }

    /** Opens the named row of the main screen, or of the given folder's screen. */
    static FullScreenActivity open(String folder, String name) {
        // The main screen lists only folders and top-level images, so an image inside a folder is
        // reached by clicking the folder's row first.
        Intent next = openFromMain(folder != null ? folder : name);
        if (folder != null) {
            // The intent from the folder row starts the Folder screen for that folder, and
            // clicking the named cell in its grid gives the intent for the full screen.
            Folder screen = Robolectric.buildActivity(Folder.class, next).setup().get();
            next = click(screen, (GridView) screen.findViewById(R.id.gv), name);
        }
        // `setup()` takes the activity through create, start and resume, so its views exist before
        // the test looks them up.
        return Robolectric.buildActivity(FullScreenActivity.class, next).setup().get();
    }

    /**
     * Share and open-PDF wrap their real intent in a chooser; this asserts that wrapping and
     * returns the inner intent. `getNextStartedActivity` removes the intent it returns, so each
     * call sees the next one.
     */
    static Intent chosen(android.app.Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void removeExtensionKeepsTheBareName() {
        // Only the last dot starts the extension and the directory part is dropped:
        // "/a/b/scan.v2.jpg" keeps "scan.v2".
        assertEquals("scan.v2", FullScreenActivity.removeExtension("/a/b/scan.v2.jpg"));
        assertEquals("notes", FullScreenActivity.removeExtension("notes"));
        // A name whose only dot is its first character gives an empty name.
        assertEquals("", FullScreenActivity.removeExtension(".hidden"));
    }

    @Test
    public void deleteRemovesTheImage() {
        FullScreenActivity screen = open(null, "alpha.jpg");
        // Delete asks first; idling lets the confirmation dialog appear, and idling again after
        // the positive click lets the deletion finish before the file is checked.
        screen.findViewById(R.id.fabOpcDel).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(alpha.exists());
    }

    @Test
    public void moveIntoAFolder() {
        FullScreenActivity screen = open(null, "alpha.jpg");
        screen.findViewById(R.id.fabOpcMove).performClick();
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist);
        assertEquals("Invoices", folders.getAdapter().getItem(0));
        // No idle follows this click, so the move must be done within the click itself.
        folders.performItemClick(null, 0, 0);
        assertFalse(alpha.exists());
        assertTrue(new File(pictures(), "Invoices/alpha.jpg").exists());
    }

    @Test
    public void shareSendsAMediaStoreCopy() {
        FullScreenActivity screen = open(null, "alpha.jpg");
        // The bytes collected here are decoded below as the shared image, which must be 200 pixels
        // wide.
        ByteArrayOutputStream copy = Device.mediaStore(screen);
        screen.findViewById(R.id.fabOpcShare).performClick();
        Uri stream = chosen(screen).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "11"), stream);
        assertEquals(200, BitmapFactory.decodeByteArray(copy.toByteArray(), 0, copy.size()).getWidth());
    }

    @Test
    public void exportPdfThenOpenIt() throws Exception {
        FullScreenActivity screen = open(null, "alpha.jpg");
        screen.findViewById(R.id.fabOpcPDF).performClick();
        // The PDF is named after the image without its extension, alpha.jpg giving alpha.pdf, and
        // holds one page.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Documents/ScanHubPDFs/alpha.pdf");
        assertEquals(1, new PdfReader(pdf.getPath()).getNumberOfPages());
        View open = screen.findViewById(R.id.OPEN_PDF);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        Intent view = chosen(screen);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The PDF is opened through a content Uri from the app's file provider, not through a file
        // Uri.
        assertEquals("content://com.example.android.fileprovider/pdfs/alpha.pdf", view.getData().toString());
    }

    @Test
    public void saveToGalleryCopiesAndAddsAMediaRow() throws Exception {
        FullScreenActivity screen = open(null, "alpha.jpg");
        screen.findViewById(R.id.fabOpcGallery).performClick();
        // The gallery copy must be byte for byte the original, and the media row must point at the
        // copy's absolute path.
        File copy = new File(Environment.getExternalStorageDirectory(), "Pictures/ScanHub/alpha.jpg");
        assertArrayEquals(Files.readAllBytes(alpha.toPath()), Files.readAllBytes(copy.toPath()));
        ContentValues row = shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.Images.Media.DATA));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textView12A).getVisibility());
    }

    @Test
    public void filtersOverwriteTheImageInItsFolder() throws Exception {
        // Placing the page in a folder checks that the filtered image goes back to that folder and
        // not to the top level.
        File page = Device.photo(new File(pictures(), "Receipt May/ScanHubReceipt1.jpg"));
        FullScreenActivity screen = open("Receipt May", "ScanHubReceipt1.jpg");
        screen.findViewById(R.id.fabOpcFilters).performClick();
        Intent filters = shadowOf(screen).getNextStartedActivity();
        // The default of 0 makes the test fail if the extra is missing.
        assertEquals(3, filters.getIntExtra("F", 0));
        PreviewImage preview = Robolectric.buildActivity(PreviewImage.class, filters).setup().get();
        preview.findViewById(R.id.invertIV).performClick();
        // Save writes over the original file instead of making a new one, so the page itself is
        // decoded below.
        preview.findViewById(R.id.SaveBTN).performClick();
        // The white page comes back dark.
        Bitmap saved = BitmapFactory.decodeFile(page.getPath());
        // Samples 5 pixels in from the right edge at half height, away from any drawn content; a
        // green value under 60 means the pixel was inverted.
        assertTrue(Color.green(saved.getPixel(saved.getWidth() - 5, saved.getHeight() / 2)) < 60);
    }

    @Test
    public void textScannerOpensTheResultOrSaysNoText() throws Exception {
        // Two lines of 56-pixel text on a white 700 by 220 canvas, with baselines 90 pixels apart,
        // so recognition should give two lines joined by a newline.
        Bitmap text = Bitmap.createBitmap(700, 220, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(text);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(56);
        paint.setAntiAlias(true);
        canvas.drawText("TOTAL 12.50", 30, 90, paint);
        canvas.drawText("THANK YOU", 30, 180, paint);
        try (FileOutputStream out = new FileOutputStream(new File(pictures(), "receipt.png"))) {
            text.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FullScreenActivity screen = open(null, "receipt.png");
        screen.findViewById(R.id.fabOpcTextScanner).performClick();
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals("TOTAL 12.50\nTHANK YOU", result.getStringExtra("outputString"));

        // Writes a blank white PNG into the file named `alpha.jpg`; the bitmap decoder goes by
        // content, so the extension does not matter.
        try (FileOutputStream out = new FileOutputStream(alpha)) {
            text.eraseColor(Color.WHITE);
            text.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(null, "alpha.jpg").findViewById(R.id.fabOpcTextScanner).performClick();
        // With no text found, only the toast is checked.
        assertEquals("No Text Found - Scan Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanResultCopiesExportsAndGoesHome() throws Exception {
        ScanResult result = Robolectric.buildActivity(ScanResult.class,
                new Intent().putExtra("outputString", "TOTAL 12.50\nTHANK YOU")).setup().get();
        result.findViewById(R.id.btnCopyText).performClick();
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("TOTAL 12.50\nTHANK YOU", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        result.findViewById(R.id.btnGeneretateTxtFile).performClick();
        File[] txt = new File(Environment.getExternalStorageDirectory(), "ImageToTextConvertor/TXT Files").listFiles();
        // `listFiles()[0]` assumes the export is the only file in that folder.
        assertEquals("TOTAL 12.50\nTHANK YOU", new String(Files.readAllBytes(txt[0].toPath()), "UTF-8"));

        result.findViewById(R.id.btnGeneretatePDFFile).performClick();
        File[] pdf = new File(Environment.getExternalStorageDirectory(), "ImageToTextConvertor/PDF Files").listFiles();
        PdfReader reader = new PdfReader(pdf[0].getPath());
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("THANK YOU"));
        // Reads the raw bytes as ISO-8859-1 so that every byte maps to one character; the "+"
        // before the font name marks a subset embedded in the PDF.
        assertTrue(new String(Files.readAllBytes(pdf[0].toPath()), "ISO-8859-1").contains("+FreeSansBold"));
        // Letters beyond Latin keep their glyphs.
        pdf[0].delete();
        // Text outside the Latin alphabet, to check that the embedded font carries its glyphs.
        String greek = "\u0395\u03a5\u03a7\u0391\u03a1\u0399\u03a3\u03a4\u03a9";
        Robolectric.buildActivity(ScanResult.class, new Intent().putExtra("outputString", greek)).setup().get()
                .findViewById(R.id.btnGeneretatePDFFile).performClick();
        pdf = new File(Environment.getExternalStorageDirectory(), "ImageToTextConvertor/PDF Files").listFiles();
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(pdf[0].getPath()), 1).contains(greek));

        // The home button goes back by starting MainActivity explicitly.
        result.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exportsThatCannotBeWrittenAreNotReportedSaved() throws Exception {
        File folders = new File(Environment.getExternalStorageDirectory(), "ImageToTextConvertor");
        folders.mkdirs();
        // Plain files are created where the export folders should be, so neither export can write
        // its file.
        new File(folders, "TXT Files").createNewFile();
        new File(folders, "PDF Files").createNewFile();
        ScanResult result = Robolectric.buildActivity(ScanResult.class,
                new Intent().putExtra("outputString", "TOTAL 12.50")).setup().get();
        // The toast is checked after each click, because only the latest toast can be read.
        for (int export : new int[]{R.id.btnGeneretateTxtFile, R.id.btnGeneretatePDFFile}) {
            result.findViewById(export).performClick();
            assertEquals("Not saved", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void faxScreenOpensAndChooseFolderDialogShowsAndCloses() {
        FullScreenActivity screen = open(null, "alpha.jpg");
        screen.findViewById(R.id.fabOpcFAX).performClick();
        FAX_Activity fax = Robolectric.buildActivity(FAX_Activity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // The test shows the dialog itself in the fax screen's fragment manager, and idling lets
        // the fragment transaction show it.
        new ChooseFolderDialog().show(fax.getSupportFragmentManager(), "choose");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }
}
