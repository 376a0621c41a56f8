/*
 * Robolectric tests for the main screen's list and its selection mode: row order, search, opening
 * rows, check boxes and the delete, share, edit, move and new-folder buttons. Before each test,
 * two folders each get `ScanHubReceipt1.jpg`, "Invoices" also gets `note.jpg`, and `alpha.jpg`
 * sits at the top level. Tests add any extra files and then call `launch()`, which fills `main`
 * and `list`. `select` enters selection mode and checks rows by their position in `list`. `rows()`
 * starts a new main screen, so that results are read from the files on disk rather than from the
 * old adapter.
 */
package com.valmevex.scanhub.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import scanhub.host.Device;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ScanHubTest {
    /**
     * Null until `launch()` runs.
     */
    MainActivity main;
    ListView list;

    @Before
    public void twoDocumentsAndAnImage() throws Exception {
        // With the files below the list reads Invoices, Receipt May, alpha.jpg; extra top-level
        // images such as beta.jpg and gamma.jpg follow at 3 and 4.
        Device.photo(new File(pictures(), "Receipt May/ScanHubReceipt1.jpg"));
        Device.photo(new File(pictures(), "Invoices/ScanHubReceipt1.jpg"));
        Device.photo(new File(pictures(), "Invoices/note.jpg"));
        Device.photo(new File(pictures(), "alpha.jpg"));
    }

    void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.listView);
    }

    /** The row names of a newly started main screen. */
    static List<String> rows() {
        // A new activity rebuilds its list from disk, so deleted or moved files no longer show.
        ListView rows = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int row = 0; row < rows.getAdapter().getCount(); row++) {
            names.add(name(rows, row));
        }
        return names;
    }

    /** Long click on the first image row, then checks the given rows. */
    void select(int... rows) {
        // `getChildAt` counts visible children, which match adapter positions only while the list
        // is not scrolled. Idling after the long click lets the check boxes appear before they are
        // clicked, and the first row is checked like the others.
        list.getChildAt(rows[0]).performLongClick();
        idle();
        for (int row : rows) {
            list.getChildAt(row).findViewById(R.id.checkBox).performClick();
        }
    }

    @Test
    public void startListsPicturesFoldersFirst() {
        launch();
        assertEquals(3, list.getAdapter().getCount());
        // Folders come before images.
        assertEquals("Invoices", name(list, 0));
        assertEquals("Receipt May", name(list, 1));
        assertEquals("alpha.jpg", name(list, 2));
    }

    @Test
    public void searchKeepsMatchingRowsOnMainAndFolderScreens() throws Exception {
        launch();
        SearchView search = main.findViewById(R.id.searchView);
        // Lowercase "receipt" keeps "Receipt May" but drops "Invoices" although it holds
        // ScanHubReceipt1.jpg, so the match is on the row's name, ignoring case.
        search.setQuery("receipt", false);
        // Filtering finishes off the main thread, so the test polls and idles for up to ten
        // seconds.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Receipt May", name(list, 0));
        search.setQuery("", false);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());

        list.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        Folder folder = Robolectric.buildActivity(Folder.class, open).setup().get();
        GridView grid = folder.findViewById(R.id.gv);
        // Invoices holds ScanHubReceipt1.jpg and note.jpg.
        assertEquals(2, grid.getAdapter().getCount());
        ((android.widget.SearchView) folder.findViewById(R.id.searchButtonFolder)).setQuery("NOTE", false);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("note.jpg", name(grid, 0));
    }

    @Test
    public void rowClickOpensFolderOrFullScreen() {
        launch();
        list.getChildAt(0).performClick();
        Intent folder = shadowOf(main).getNextStartedActivity();
        assertEquals(Folder.class.getName(), folder.getComponent().getClassName());
        // A folder is passed as a file Uri in the intent data, an image only by its name in the
        // "Bun_Name" extra.
        assertEquals(Uri.fromFile(new File(pictures(), "Invoices")), folder.getData());
        list.getChildAt(2).performClick();
        Intent image = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("alpha.jpg", image.getStringExtra("Bun_Name"));
    }

    @Test
    public void deleteRemovesExactlyTheCheckedFiles() throws Exception {
        Device.photo(new File(pictures(), "beta.jpg"));
        Device.photo(new File(pictures(), "gamma.jpg"));
        launch();
        // Rows are Invoices, Receipt May, alpha, beta, gamma; checking 2 and 4 selects alpha and
        // gamma and leaves beta between them.
        select(2, 4);
        // A checked row recycled for an unchecked file shows it unchecked.
        View recycled = list.getAdapter().getView(3, list.getChildAt(2), list);
        assertFalse(((CheckBox) recycled.findViewById(R.id.checkBox)).isChecked());
        main.findViewById(R.id.invisibleDeleteButton).performClick();
        idle();
        assertFalse(new File(pictures(), "alpha.jpg").exists());
        assertTrue(new File(pictures(), "beta.jpg").exists());
        assertFalse(new File(pictures(), "gamma.jpg").exists());
        // Deletion touches only the checked files and leaves folders in place.
        assertTrue(new File(pictures(), "Invoices").isDirectory());
        assertEquals(List.of("Invoices", "Receipt May", "beta.jpg"), rows());
    }

    @Test
    public void shareSendsEveryCheckedFile() throws Exception {
        Device.photo(new File(pictures(), "beta.jpg"));
        launch();
        select(2, 3);
        main.findViewById(R.id.invisibleShareButton).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Streams are file Uris in row order, alpha first and beta second.
        assertEquals(Uri.fromFile(new File(pictures(), "beta.jpg")), streams.get(1));
    }

    @Test
    public void longClickShowsSelectionButtonsAndBackLeaves() {
        launch();
        select(2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.invisibleEditButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.newFolderButton).getVisibility());
        main.findViewById(R.id.invisibleBackButton).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.invisibleEditButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.invisibleDeleteButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.newFolderButton).getVisibility());
        // Leaving selection mode must store 0; the default of -1 shows a missing value.
        assertEquals(0, main.getSharedPreferences(CustomAdapter.SHARED_SELECT, Context.MODE_PRIVATE)
                .getInt(CustomAdapter.OUT_INT, -1));
        // The check boxes are hidden only after the posted work runs.
        idle();
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.checkBox).getVisibility());
    }

    @Test
    public void newFolderMakesTheFolderAndItsRow() {
        launch();
        main.findViewById(R.id.newFolderButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Taxes");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(pictures(), "Taxes").isDirectory());
        assertEquals(4, list.getAdapter().getCount());
        // Taxes sorts after the other two folders and before alpha.jpg, so the count grows to 4
        // and Taxes sits at row 2.
        assertEquals("Taxes", name(list, 2));
    }

    /** Edit on the checked image row: Main Directory, the given name, Save. */
    void editIntoMainDirectory(String name) {
        // Each call starts a new screen, so row 2 is still alpha.jpg as long as earlier edits left
        // it in place.
        launch();
        select(2);
        main.findViewById(R.id.invisibleEditButton).performClick();
        idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.MainDirectoryButton).performClick();
        ((EditText) dialog.findViewById(R.id.editTextFilePath)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void editRenamesIntoMainDirectoryOrKeepsTheNameWhenEmpty() {
        // An empty name keeps the old name, and no file named only ".jpg" is made.
        editIntoMainDirectory("");
        assertTrue(new File(pictures(), "alpha.jpg").exists());
        assertFalse(new File(pictures(), ".jpg").exists());
        // A name containing "/" is refused with a toast and the file stays.
        editIntoMainDirectory("receipts 12/17");
        assertTrue(new File(pictures(), "alpha.jpg").exists());
        assertEquals("File not moved", ShadowToast.getTextOfLatestToast());
        // A run of spaces becomes one underscore and the extension is kept: "tax  return 2026"
        // gives tax_return_2026.jpg.
        editIntoMainDirectory("tax  return 2026");
        assertFalse(new File(pictures(), "alpha.jpg").exists());
        assertTrue(new File(pictures(), "tax_return_2026.jpg").exists());
    }

    @Test
    public void chooseMovesCheckedFilesIntoPickedFolder() throws Exception {
        // The bytes are read before the move, to show that the moved file is an exact copy.
        byte[] alpha = Files.readAllBytes(pictures().toPath().resolve("alpha.jpg"));
        Device.photo(new File(pictures(), "beta.jpg"));
        launch();
        select(2, 3);
        main.findViewById(R.id.invisibleEditButton).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fileLocationButton).performClick();
        MoveDialog move = (MoveDialog) ShadowDialog.getLatestDialog();
        ListView folders = move.findViewById(R.id.dialoglist);
        // The dialog's order is not relied on, so the Invoices entry is searched for by name.
        int invoices = 0;
        while (!folders.getAdapter().getItem(invoices).equals("Invoices")) {
            invoices++;
        }
        folders.performItemClick(null, invoices, invoices);
        idle();
        assertArrayEquals(alpha, Files.readAllBytes(pictures().toPath().resolve("Invoices/alpha.jpg")));
        assertTrue(new File(pictures(), "Invoices/beta.jpg").exists());
        assertFalse(new File(pictures(), "alpha.jpg").exists());
        assertFalse(new File(pictures(), "beta.jpg").exists());
        // Both images left the top level, so only the two folders remain as rows.
        assertEquals(List.of("Invoices", "Receipt May"), rows());
    }
}
