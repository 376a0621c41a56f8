/*
 * Shows the pages of one scan folder as a searchable grid and lets the user add a page, delete the
 * folder or share it as a PDF. The folder is named by the last segment of the launching intent's
 * data path and is looked up under the app-specific Pictures directory, by getData for the grid
 * and by sharebtn for the PDF, with pages giving both the same order. A new page comes from the
 * camera, written to the fixed temp file from createImageFile, or from the gallery, and
 * onActivityResult hands its path to PreviewImage. Folder settings in the SharedFolder preferences
 * are read on start and reset to their defaults on back.
 */
package com.valmevex.scanhub.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Folder extends AppCompatActivity {

    String filepath;
    TextView tv;
    File storageDir;
    int num;
    int INDocDATA;
    int INFOLDER_INT;
    String INFOLDER_PATH;
    String INFOLDER_NAME_PATH;
    String fileName;
    /**
     * Request codes that let onActivityResult tell a camera result (1) from a gallery result (2).
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int GALLERY = 2;
    private Uri photoURI;
    String imageFileName;
    /**
     * Set by createImageFile before a capture and by the gallery branch from the picked item;
     * onActivityResult passes it to PreviewImage.
     */
    String mCurrentPhotoPath;
    SearchView sv;
    String mCurrentPhotoName;
    SearchView searchView;
    ImageButton invisibleDB;
    ImageButton invisibleBB;
    ImageButton invisibleSB;
    ImageButton invisibleEB;
    String folder;
    ArrayList<File> FileArray = new ArrayList<File>();
    ImageButton deleteFolderButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the SharedFolder settings before the layout is built; the defaults are "0", "0"
        // and 0 when nothing was stored.
        loadDataFolder();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        tv = findViewById(R.id.folderTextView);
        sv = findViewById(R.id.searchButtonFolder);
        // The data must be set; its decoded path keeps a folder name with spaces as it is on disk.
        filepath = getIntent().getData().getPath();
        File file = new File(filepath);
        fileName = file.getName();
        tv.setText(fileName);

        GridView gv = findViewById(R.id.gv);
        // The grid items are built once here from getData; the adapter is final so the search
        // listener below can filter it.
        final CustomAdapter adapter = new CustomAdapter(this, getData());
        adapter.notifyDataSetChanged();
        gv.invalidateViews();
        gv.setAdapter(adapter);
        System.out.println(FileArray.toString());
        // Each change of the search text refilters the adapter's list; returning false leaves the
        // event to the SearchView's default handling.
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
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

        // Set FAB listener to snap a new photo
        FloatingActionButton fabPhoto = findViewById(R.id.fabFolder);
        // The button opens a two-choice dialog rather than starting the camera directly.
        fabPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPictureDialog(view);
            }
        });
    }
    // ##################################### choose option start################
    private void showPictureDialog(final View view){
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle("Select Action");
        String[] pictureDialogItems = {
                "Select photo from gallery",
                "Capture photo from camera" };
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes follow the order of pictureDialogItems: 0 picks from the gallery
                        // and 1 captures with the camera; any other index does nothing.
                        switch (which) {
                            case 0:
                                choosePhotoFromGallary(view);
                                break;
                            case 1:
                                takePhotoFromCamera(view);
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    /**
     * Delegates to launchcameraFolder, which does the capture setup.
     */
    public void takePhotoFromCamera(View view) {
        launchcameraFolder(view);
    }

    private void choosePhotoFromGallary(View view) {
        Intent pickPhoto = new Intent (Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // When no app can handle the pick, resolveActivity returns null and the tap does nothing,
        // with no message.
        if (pickPhoto.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The temp file is prepared and offered as output just as for the camera, but
                // onActivityResult takes the page from the picked item's Uri, not from this file.
                photoURI = FileProvider.getUriForFile(this,
                        "com.example.android.fileprovider", photoFile);
                pickPhoto.putExtra (MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(pickPhoto , GALLERY);
            }
        }
    }
    // ########################################choose option end###################

    public void loadData(){

        SharedPreferences sp = getSharedPreferences("SharedPrefs", MODE_PRIVATE);

        // The document counter lands in INDocDATA, with -1 when no value has been saved.
        INDocDATA = sp.getInt("OUTDocDATA", -1);

    }

    //################################### change folder option
    public void loadDataFolder() {



        SharedPreferences sp = getSharedPreferences("SharedFolder", MODE_PRIVATE);

        // Each key falls back to the same value that saveDataFolder writes, so "0" means the
        // default folder.
        INFOLDER_PATH = sp.getString("OUTFOLDER_PATH", "0");
        INFOLDER_NAME_PATH = sp.getString("OUTFOLDER_NAME_PATH", "0");
        INFOLDER_INT = sp.getInt("OUTFOLDER_INT_INFORLDER", 0);

    }
    /**
     * Writes back the defaults that loadDataFolder falls back to, so the next reader of
     * SharedFolder, such as EditDialog's "0" check, uses the app-specific Pictures directory
     * again; commit writes synchronously.
     */
    public void saveDataFolder(){

        SharedPreferences sp = getSharedPreferences("SharedFolder", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("OUTFOLDER_PATH","0");
        editor.putString("OUTFOLDER_NAME_PATH", "0");
        editor.putInt("OUTFOLDER_INT_INFORLDER", 0);
        editor.commit();
    }
    //###################### change folder option end
    private File createImageFile() throws IOException {
        File image = null;
        // Every call returns the same fixed file in the app-specific Cache directory, so a new
        // capture overwrites the last one; mCurrentPhotoPath keeps its absolute path for
        // onActivityResult.
        File storageDir = getExternalFilesDir("Cache");
        image = new File(storageDir,".TEMP" + "_ORIGINAL" + ".xxx" + ".jpg");
        mCurrentPhotoPath = image.getAbsolutePath();
        mCurrentPhotoName = image.getName();
        return image;
    }
    public void saveData(){

        SharedPreferences sp = getSharedPreferences("SharedPrefs", MODE_PRIVATE );
        SharedPreferences.Editor editor = sp.edit();
        // Stores num under the key that loadData reads; commit blocks until the value is written.
        editor.putInt("OUTDocDATA",  num);
        editor.commit();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The gallery branch is gated only on non-null data, not on resultCode.
        if (requestCode == GALLERY) {
            if (data != null) {
                Uri contentURI = data.getData();
                try {
                    // The bitmap is not kept; if the content cannot be opened the call throws
                    // IOException, and the toast below shows instead of the preview.
                    MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI);

                    // PreviewImage gets a file system path, the same kind of value the camera
                    // branch passes, under "RECEIPT" with "F" set to 2.
                    mCurrentPhotoPath = getRealPathFromURI(contentURI);

                    Intent intentPreview = new Intent(this, PreviewImage.class);
                    Bundle bPreview = new Bundle();
                    bPreview.putInt("F", 2);
                    bPreview.putString("RECEIPT", mCurrentPhotoPath);
                    intentPreview.putExtras(bPreview);

                    intentPreview.setData(Uri.parse(mCurrentPhotoPath));
                    startActivity(intentPreview);

                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
                }
            }
        }
        //####################################

        if (requestCode == REQUEST_TAKE_PHOTO) {
            // The camera has written its image to the file from createImageFile, so
            // mCurrentPhotoPath already names the page; after starting the preview this activity
            // finishes, which the gallery branch does not do.
            if (resultCode == RESULT_OK) {

                Intent intentPreview = new Intent (this, PreviewImage.class);
                Bundle bPreview = new Bundle();
                bPreview.putInt("F", 2);
                bPreview.putString("RECEIPT", mCurrentPhotoPath);
                intentPreview.putExtras(bPreview);

                intentPreview.setData(Uri.parse(mCurrentPhotoPath));
                startActivity(intentPreview);
                intentPreview.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                this.finish();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Canceled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns a content Uri into a path by reading the MediaStore DATA column from the first row of
     * the query; the cursor is closed before returning.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = this.getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    //####################################
    // ########PHOTO methods############
    // works with the camera button on click
    public void launchcameraFolder(View v) {
        // Capture starts only when a camera app resolves and the temp file was created; otherwise
        // nothing happens apart from a printed stack trace.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file goes out through FileProvider as a content Uri so that the camera app
                // can write to it.
                photoURI = FileProvider.getUriForFile(this,
                        "com.example.android.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent,REQUEST_TAKE_PHOTO);
            }
        }
    }
    //########PHOTO methods end############
// ############### GRid Views stuff

    public ArrayList<Spacecraft> getData() {

        // One grid item per folder entry, in pages order; if the folder does not exist the list is
        // empty. Only the last name segment of filepath is used, so a path "/x/Trip" reads
        // Pictures/Trip in app storage.
        ArrayList<Spacecraft> spacecrafts = new ArrayList<>();

        File file = new File(filepath);
        String path = file.getName();
        File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/"+path);
        if(folder.exists()){
            File[] listFile = pages(folder);

            for (int i=0; i< listFile.length; i++) {

                File toConvert = listFile[i];
                Spacecraft spacecraft = new Spacecraft();
                spacecraft.setName(toConvert.getName());
                spacecraft.setUri(Uri.fromFile(toConvert));
                ExifInterface ei = null;
                // Whether or not EXIF has a date, the item's date comes from the file's
                // last-modified time, formatted month/day/year.
                try {
                    ei = new ExifInterface(String.valueOf(toConvert));
                    if (ei.getAttribute(ExifInterface.TAG_DATETIME) == null){
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                        spacecraft.setDate(simpleDateFormat.format(toConvert.lastModified()));
                    }else{
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                        spacecraft.setDate(simpleDateFormat.format(toConvert.lastModified()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Covers the case where ExifInterface threw, so every item still gets a date.
                if(ei == null){
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    spacecraft.setDate(simpleDateFormat.format(toConvert.lastModified()));
                }
                spacecrafts.add(spacecraft);
            }
        }
        return spacecrafts;
    }

    /**
     * The folder's entries with pages in their number order, ScanHubReceipt2 before
     * ScanHubReceipt10: by name without its digits, then by the number its digits make.
     */
    static File[] pages(File folder) {
        File[] files = folder.listFiles();
        // The leading "0" makes a name without digits the BigInteger 0 instead of failing, and
        // BigInteger holds digit runs too long for a long. Digits anywhere in the name count, so
        // "p1_v2.jpg" sorts by "p_v.jpg" and then by 12.
        Arrays.sort(files, Comparator.comparing((File f) -> f.getName().replaceAll("\\d", ""))
                .thenComparing(f -> new BigInteger("0" + f.getName().replaceAll("\\D", ""))));
        return files;
    }

    public void deletebtn(View view) {
        // Hands DeleteDialog the folder path with DELETE_FOLDER set to 1; the dialog acts on them.
        DeleteDialog dialog = new DeleteDialog();

        Bundle Bd = new Bundle();
        Bd.putString("FILEPATH", filepath);
        Bd.putInt("DELETE_FOLDER",1);
        dialog.setArguments(Bd);
        dialog.show(getSupportFragmentManager(), "DeleteDialog");
    }



    public void sharebtn(View view) {

        // Reads the same folder that getData shows, in the same pages order.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES+"/");
        File path = new File(dir , fileName);
        File[] listFile = pages(path);
        int size = listFile.length;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        PdfDocument pdfDocument = new PdfDocument();

        for (int i = 0 ; i < size ; i++) {

            String imgPath = listFile[i].getAbsolutePath();
            File imgFile = new File(imgPath);

            // Directories are skipped, but page numbers still use i + 1, so a skipped entry leaves
            // a gap in the numbering.
            if (!imgFile.isDirectory()) {

                Bitmap bitmap;
                bitmap = BitmapFactory.decodeFile(imgFile.getPath());
                // Each page takes the bitmap's pixel size, so a 1200 x 1600 image gives a 1200 x
                // 1600 page, and pages in one PDF can differ in size.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), i + 1).create(); // width / height / page number
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);

                Canvas canvas = page.getCanvas();
                Paint paint = new Paint();

                paint.setColor(Color.WHITE);
                // The white fill comes first so that transparent areas of the image show white.
                canvas.drawPaint(paint);

                // Scaling to the bitmap's own width and height keeps its size.
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

                paint.setColor(Color.BLUE);
                canvas.drawBitmap(bitmap, 0, 0, null);
                pdfDocument.finishPage(page);
            }
        }

        // mkdir creates only the last level, ScanHubPDFs, inside the public Downloads directory.
        File dirDownload = new File(Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DOWNLOADS+"/ScanHubPDFs/");

        if (!dirDownload.exists())
            dirDownload.mkdir();

        // The PDF is named after the folder, so folder Trip gives Trip.pdf.
        File file = new File(dirDownload,fileName+".pdf");

        // Each share writes the PDF afresh, over one that an earlier share left.
        try (FileOutputStream fos = new FileOutputStream(file,false)) {
            pdfDocument.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
            // A PDF that was not written is not shared.
            return;
        } finally {
            pdfDocument.close();
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The file's string form is its absolute path, which gives a Uri ending in
        // ScanHubPDFs/Trip.pdf for folder Trip.
        Uri uri = Uri.parse("file://"+file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, "Share PDF"));
    }

    public void invisibleButtons(View view){

        // Forwards the tapped view to the running MainActivity instance's pressButton.
        MainActivity.getInstance().pressButton(view);

    }


    @Override
    public void onBackPressed(){

        // Back navigation runs first, then saveDataFolder resets SharedFolder to its defaults.
        super.onBackPressed();
        saveDataFolder();
    }

}
