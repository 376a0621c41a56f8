/*
 * Shows the app's Pictures folder as a list and routes the screen's buttons. onCreate builds a
 * CustomAdapter from getData, whose rows put folders before files and sort each group by name, and
 * it wires the search box to the adapter's filter. The floating button starts the camera writing
 * into one fixed cache file, and a successful result sends that path on to PreviewImage.
 * pressButton serves the layout's buttons: delete, share and edit go through the adapter's checked
 * rows, and Back restores the normal button set. The static instance set in onCreate lets other
 * screens reach the live activity.
 */
package com.valmevex.scanhub.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Launcher: lists everything in Pictures, folders first, and hosts the buttons that CustomAdapter
 * shows in selection mode. Other screens reach it through getInstance().
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code checked in onActivityResult, so only the camera's result opens the preview.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Set in onCreate and never cleared here, so it holds the most recently created activity; it
     * is null until the first onCreate.
     */
    private static MainActivity instance;
    /**
     * Replaced on every loadList, so pressButton always acts on the adapter of the latest listing.
     */
    CustomAdapter adapter;
    ListView listView;
    /**
     * Absolute path of the file the camera was told to write, read back in onActivityResult once
     * the camera returns.
     */
    String mCurrentPhotoPath;

    /**
     * Gives the activity stored by onCreate, or null before any has been created.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        listView = findViewById(R.id.listView);
        // Must run before the two save calls below, which use the adapter that loadList creates.
        loadList();
        // This screen is the root: no folder open and selection mode off.
        adapter.saveData();
        adapter.saveLongSelectData();

        SearchView searchView = findViewById(R.id.searchView);
        // Submitting does nothing extra; each change of the query text filters the adapter, so the
        // list narrows while typing. Returning false leaves the default handling to the
        // SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                adapter.getFilter().filter(s);
                return false;
            }
        });

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchCamera();
            }
        });
    }

    /**
     * Rebuilds the adapter from disk rather than updating it, so row checks and any active filter
     * are dropped. It runs at start and after a folder is created.
     */
    void loadList() {
        adapter = new CustomAdapter(this, getData());
        listView.setAdapter(adapter);
    }

    /**
     * Reads Pictures afresh on each call. The comparator puts directories first, then compares
     * names with String.compareTo, which is case-sensitive: for a folder "b" and files "a.jpg" and
     * "A.jpg", the order is b, A.jpg, a.jpg, because uppercase letters sort before lowercase.
     */
    public ArrayList<Spacecraft> getData() {
        ArrayList<Spacecraft> spacecrafts = new ArrayList<>();
        File[] files = getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareTo(b.getName());
            }
        });
        for (File file : files) {
            Spacecraft spacecraft = new Spacecraft();
            spacecraft.setName(file.getName());
            spacecraft.setUri(Uri.fromFile(file));
            // The date text is the last-modified time as two-digit month, two-digit day and
            // four-digit year, in the default time zone.
            spacecraft.setDate(new SimpleDateFormat("MM/dd/yyyy").format(file.lastModified()));
            spacecrafts.add(spacecraft);
        }
        return spacecrafts;
    }

    /**
     * Starts the camera only if some app can handle the capture intent; otherwise the tap does
     * nothing. Every capture targets the same hidden file in the Cache directory, so each photo
     * overwrites the last one.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = new File(getExternalFilesDir("Cache"), ".TEMP_ORIGINAL.xxx.jpg");
            mCurrentPhotoPath = photoFile.getAbsolutePath();
            // The FileProvider URI lets the camera app write into this app's private storage.
            // getUriForFile throws if the authority does not match a provider declared for the
            // app.
            Uri photoURI = FileProvider.getUriForFile(this, "com.example.android.fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or any other request code, leaves the screen unchanged.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            Intent intentPreview = new Intent(this, PreviewImage.class);
            Bundle bPreview = new Bundle();
            // Mode 1 asks for the new document's name on Save.
            bPreview.putInt("F", 1);
            bPreview.putString("RECEIPT", mCurrentPhotoPath);
            intentPreview.putExtras(bPreview);
            startActivity(intentPreview);
        }
    }

    /**
     * Click handler used by the layout's buttons; it branches on the clicked view's id.
     */
    public void pressButton(View v) {
        if (v.getId() == R.id.newFolderButton) {
            final EditText name = new EditText(this);
            new AlertDialog.Builder(this).setTitle("New folder").setView(name)
                    .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // mkdirs also creates any missing parents under Pictures. Its result
                            // is not checked, so loadList runs whether or not a folder was made.
                            new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                                    name.getText().toString()).mkdirs();
                            loadList();
                        }
                    })
                    .setNegativeButton("Cancel", null).show();
        } else if (v.getId() == R.id.invisibleDeleteButton) {
            adapter.deleteFiles();
        } else if (v.getId() == R.id.invisibleShareButton) {
            adapter.shareFiles();
        } else if (v.getId() == R.id.invisibleBackButton) {
            // Back leaves selection mode: select 0 is stored through saveLongSelectData, as in
            // onCreate, before the buttons swap and the rows redraw.
            adapter.select = 0;
            adapter.saveLongSelectData();
            for (int id : new int[]{R.id.invisibleEditButton, R.id.invisibleShareButton,
                    R.id.invisibleDeleteButton, R.id.invisibleBackButton}) {
                findViewById(id).setVisibility(View.GONE);
            }
            findViewById(R.id.newFolderButton).setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.invisibleEditButton) {
            // Opens the edit dialog for the first checked row only. The return stops after one
            // dialog even when several rows are checked, and with no row checked nothing happens.
            for (int i = 0; i < adapter.getCount(); i++) {
                Spacecraft spacecraft = (Spacecraft) adapter.getItem(i);
                if (spacecraft.getCheckBox() == 1) {
                    EditDialog dialog = new EditDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("FILEPATH", spacecraft.getUri().getPath());
                    bundle.putInt("EDIT_TEXT", 0);
                    bundle.putString("ROOT_FOLDER", getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
                    dialog.setArguments(bundle);
                    dialog.show(getSupportFragmentManager(), "EditDialog");
                    return;
                }
            }
        }
    }

    /**
     * The folder chooser is the dialog that EditDialog's Choose button opens.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return id == EditDialog.CUSTOM_DIALOG_ID ? new MoveDialog(this, adapter) : super.onCreateDialog(id);
    }
}
