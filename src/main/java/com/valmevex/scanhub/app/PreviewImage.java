/*
 * Shows a scanned image for preview, lets the user crop it or try colour filters on it, and saves
 * the displayed result as a JPEG in app-specific external storage. onCreate resolves the image
 * path from the intent, decodes it at half size, turns it upright from its EXIF orientation, and
 * keeps that bitmap as the base each filter restarts from. Filters are drawn by a Styler bound to
 * the ImageView, while uCrop crops the source file and hands the result back through
 * onActivityResult. Saving captures the view as shown, picks a destination by the BunINT mode,
 * stores the next receipt counter in shared preferences and relaunches the app.
 */
package com.valmevex.scanhub.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.yalantis.ucrop.UCrop;

import it.chengdazhi.styleimageview.Styler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class PreviewImage extends AppCompatActivity {

    public static String FOLDER_NAME = "/QueenScanner/";
    public static final String REFRESH = "REFRESH";

    /**
     * imageName is the previewed file's name, which updateImageFile reuses as the save name;
     * INFOLDER_PATH and INFOLDER_NAME_PATH are filled by loadDataFolder from the open folder.
     */
    String imageName, filepath, INFOLDER_PATH, INFOLDER_NAME_PATH;

    File imgFile;
    Uri image_selected;
    ImageView imageView;

    BitmapFactory.Options options;
    Matrix mat;
    Bitmap bitmap;
    Bitmap bitmapRotate;
    Bitmap rotatedBitmap = null;
    int rotate = 0;
    int button = 0;

    /**
     * num holds the receipt number a create method picked, then one past it when saveData stores
     * it.
     */
    int num, INFOLDER_INT;

    int BunINT;
    /**
     * Set to 1 after a successful crop so buttonClicked takes the cropped bitmap on screen as the
     * new base for filters.
     */
    int Crop_Rotate = 0;

    /**
     * original is the unfiltered bitmap each filter button puts back before applying its mode, so
     * filters replace each other instead of stacking.
     */
    private Bitmap original, blackMode;
    private String pathOri = "";
    private String pathOriName = "";
    private String readNumber = "number";
    private final int CAMERA_PREVIEW_RESULT = 1;

    private Styler styler;


    public void loadDataFolder() {
        // Note: INFOLDER_NAME_PATH is the name of filepath (path-name)
        SharedPreferences sharedPref = getSharedPreferences("SharedFolder", Context.MODE_PRIVATE);
        // Reads the open folder from the "SharedFolder" preferences; the default "0" means no
        // folder is open, which updateImageFile checks for.
        INFOLDER_PATH = sharedPref.getString("OUTFOLDER_PATH", "0");
        INFOLDER_NAME_PATH = sharedPref.getString("OUTFOLDER_NAME_PATH", "0");
        INFOLDER_INT = sharedPref.getInt("OUTFOLDER_INT_INFORLDER", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {           // Called when the activity is first created
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_preview_image);


        Bundle extras = getIntent().getExtras();
        final Intent intent = getIntent();
        if (extras != null) {
            // The RECEIPT string goes through Uri.parse and back to text, so it stays a path-like
            // string whose scheme prefix is stripped below.
            filepath = String.valueOf(Uri.parse(extras.getString("RECEIPT")));
            BunINT = extras.getInt("F");
        } else {
            filepath = intent.getDataString();
        }
        if (BunINT == 2) {
            filepath = filepath.replace("content://", "");
        }
        filepath = filepath.replace("file://", "");

        imgFile = new File(filepath);
        imageName = imgFile.getName();
        image_selected = Uri.fromFile(imgFile);

        options = new BitmapFactory.Options();

        if (imgFile.exists()) {
            ExifInterface ei = null;
            try {
                ei = new ExifInterface(filepath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed EXIF read falls back to ORIENTATION_UNDEFINED, which the default branch
            // below shows as stored.
            int orientation = (ei != null ? ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED) : ExifInterface.ORIENTATION_UNDEFINED);

            imageView = findViewById(R.id.imagePreview);
            mat = new Matrix();
            rotate = 0;

            // Decodes at half width and half height, a quarter of the pixels, to keep the preview
            // bitmap small.
            options.inSampleSize = 2;
            mat.postRotate(rotate);

            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            // Tags of 90, 180 or 270 are undone by rotating the pixels that many degrees
            // clockwise, so a photo stored sideways with ROTATE_90 shows upright; every other tag,
            // flips included, is shown unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotatedBitmap = rotateImage(bitmap, 90);

                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotatedBitmap = rotateImage(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotatedBitmap = rotateImage(bitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotatedBitmap = bitmap;
            }
            bitmapRotate = rotatedBitmap;
            imageView.setImageBitmap(bitmapRotate);
        } else {
            // Without the image there is nothing to preview, filter or save.
            Toast.makeText(this, "File not Found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }


        // Styler works on the ImageView's current bitmap and animates each mode change over 500
        // ms.
        this.styler = new Styler.Builder(imageView, Color.WHITE)
                .enableAnimation(500).build();

        // Records the upright bitmap as the filter base and the source path as the current save
        // path.
        getData(bitmapRotate, filepath);

    }


    private void getData(Bitmap bitmap, String path) {
        try {

            original = bitmap;
            pathOri = path;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap getBitmapFromFile(String path) {
        File imgFile = new File(path);
        if (imgFile.exists()) {
            return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
        return null; // Return null if the file does not exist or cannot be decoded
    }

    private Bitmap convertToBlackMode(Bitmap originalBitmap) {

        Mat mat = new Mat();
        Utils.bitmapToMat(originalBitmap, mat);
        return applyThreshold(mat);
    }

    private Bitmap applyThreshold(Mat mat) {
        Mat grayMat = new Mat();
        Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_BGR2GRAY);

        // Optional: Apply Gaussian blur (adjust kernel size as needed)
        Mat blurred = new Mat();
        Imgproc.GaussianBlur(grayMat, blurred, new org.opencv.core.Size(5, 5), 0);

        // Adaptive thresholding (adjust block size and C value as needed)
        Mat thresholded = new Mat();
        // Each pixel becomes 255 when it is brighter than the Gaussian-weighted mean of its 11x11
        // neighbourhood minus 2, else 0; a pixel of 120 where the mean is 121 stays white, since
        // 120 is above 119.
        Imgproc.adaptiveThreshold(blurred, thresholded, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 11, 2);

        // The bitmap takes the Mat's columns and rows as width and height, so it matches the
        // thresholded image exactly.
        Bitmap resultBitmap = Bitmap.createBitmap(thresholded.cols(), thresholded.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(thresholded, resultBitmap);

        return resultBitmap;
    }

    private void setBitmapToImageView(Bitmap bitmap) {
        // A null bitmap is ignored and the view keeps its current image.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void buttonClicked(View v) throws IOException {
        // Before any button acts, a finished crop makes the displayed bitmap the new base, so
        // later filters start from the cropped image rather than the first decode.
        if (Crop_Rotate == 1) {
            original = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        }
        switch (v.getId()) {
            case R.id.BackBTN:
                onBackPressed();
                break;

            case R.id.SaveBTN:
                button = 9;
                // Only mode 1 asks for a name; other modes pass "1", which createImageDocument
                // reads as unnamed and the other two create methods ignore.
                if (BunINT != 1) {
                    done("1");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PreviewImage.this);
                    final EditText text = new EditText(PreviewImage.this);

                    builder.setTitle("Document name")
                            .setMessage("Write the name of the document or receipt:")
                            .setView(text);

                    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = text.getText().toString();
                            // Spaces become underscores, so "My Receipt" names the folder
                            // My_Receipt; an empty entry falls back to the numbered default
                            // folder.
                            newDocumentName = newName.replace(" ", "_");
                            try {
                                done(newDocumentName);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(PreviewImage.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;

            case R.id.CropBTN:
                button = 10;
                // Crops the source file, not the filtered view; the cropped image arrives in
                // onActivityResult.
                startCrop(image_selected);
                break;

            case R.id.originalIV:
                button = 4;
                setBitmapToImageView(original);
                break;

            case R.id.grayScaleIV:
                button = 2;
                // Each filter case restores original first so its mode is applied to the
                // unfiltered image.
                setBitmapToImageView(original);
                this.styler.setMode(1)
                        .updateStyle();
                break;

            case R.id.blackWhiteIV:
                button = 1;
                setBitmapToImageView(original);
                this.styler.setMode(5)
                        .updateStyle();
                break;

            case R.id.sepiaIV:
                button = 3;
                setBitmapToImageView(original);
                this.styler.setMode(4)
                        .updateStyle();
                break;

            case R.id.invertIV:
                setBitmapToImageView(original);
                this.styler.setMode(2)
                        .updateStyle();
                break;

            case R.id.rgbToBgrIV:
                setBitmapToImageView(original);
                this.styler.setMode(3)
                        .updateStyle();

                break;

            case R.id.technicolorIV:
                button = 5;
                setBitmapToImageView(original);
                this.styler.setMode(9)
                        .updateStyle();
                break;

            case R.id.brightIV:
                button = 7;
                setBitmapToImageView(original);
                this.styler.setMode(6)
                        .updateStyle();
                break;

            case R.id.vintageIV:
                setBitmapToImageView(original);
                styler.setMode(7)
                        .updateStyle();
                break;

            case R.id.kodachromeIV:
                setBitmapToImageView(original);
                this.styler.setMode(8)
                        .updateStyle();
                break;


            default:
                Toast.makeText(PreviewImage.this, "ERROR", Toast.LENGTH_LONG).show();
                break;
        }

    }

    public File createImageDocument(final String newDocumentName) throws IOException {
        // File Storage path directory
        final File picturesDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Pick the first document number without an existing folder, however far past the
        // counter: with folders 1, 2 and 4 present, num becomes 3. A named document that already
        // holds that number's page passes it too, so no page is written over.
        for (int i = 1; ; i++) {
            File storageDirectory = new File(picturesDirectory, "New_Document_" + "(" + i + ")");

            if (!storageDirectory.isDirectory() && !new File(picturesDirectory, newDocumentName + "/ScanHubReceipt" + i + ".jpg").exists()) {
                num = i;
                break;
            }
        }

        final int autoNum = num;
        final String inF = "ScanHubReceipt" + num;
        final String nameFile;
        final String folderName = "New_Document_" + "(" + autoNum + ")";


        // "1" or an empty name selects the numbered folder, e.g. New_Document_(3) holding
        // ScanHubReceipt3.jpg when num is 3.
        if (newDocumentName.equals("1") || newDocumentName.equals("")) {
            nameFile = folderName;
        } else {
            nameFile = newDocumentName;
        }

        // Rejects names that resolve outside Pictures, such as "../x", before any folder is
        // created; when external storage is unavailable the directory is null and the check is
        // skipped.
        if (picturesDirectory != null && !isInsideDirectory(picturesDirectory, new File(picturesDirectory, nameFile))) {
            throw new IOException("Invalid document name: " + nameFile);
        }
        // getExternalFilesDir with a sub-path also creates that folder when missing, so the file
        // can be opened for writing right away.
        final File storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/" + nameFile);

        final File imageFile = new File(storageDirectory, inF + ".jpg");
        pathOri = imageFile.getAbsolutePath();
        pathOriName = imageFile.getName();

        // The stored counter is one past the number just used.
        num++;

        // Stores the advanced counter, e.g. 4 after choosing ScanHubReceipt3.jpg.
        saveData();

        return imageFile;
    }

    private static boolean isInsideDirectory(File base, File candidate) throws IOException {
        // Canonical paths resolve "." and ".." and links, and the separator added to the base
        // means neither the base itself nor a sibling such as Pictures2 counts as inside.
        String basePath = base.getCanonicalPath();
        String candidatePath = candidate.getCanonicalPath();
        return candidatePath.startsWith(basePath + File.separator);
    }

    public File updateImageFile() throws IOException {
        loadDataFolder();

        // "0" means no folder is open, so the image is in Pictures itself.
        final String nameFile = INFOLDER_PATH.compareTo("0") == 0 ? "" : INFOLDER_NAME_PATH;

        // File Storage path directory
        final File storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/" + nameFile);
        // Reuses the previewed file's name, so a mode 3 save writes over an image of that name in
        // the open folder instead of adding a receipt; num and the stored counter stay unchanged.
        final File imageFile = new File(storageDirectory, imageName);
        pathOri = imageFile.getAbsolutePath();
        pathOriName = imageFile.getName();
        return imageFile;
    }


    /**
     * Mode 2 saves the same "number" counter as documents. It takes the first missing
     * ScanHubReceipt<i>.jpg in the current folder, however far past the counter.
     */
    public File createImageFile() throws IOException {
        loadDataFolder();

        // Pick the first receipt number without an existing image
        for (int i = 1; ; i++) {
            // Existence is checked in the folder named by INFOLDER_NAME_PATH; with
            // ScanHubReceipt1.jpg and ScanHubReceipt2.jpg present, num becomes 3 and 4 is stored.
            File storageDirectory = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/" + INFOLDER_NAME_PATH), "ScanHubReceipt" + i + ".jpg");
            if (!storageDirectory.exists()) {
                num = i;
                break;
            }
        }


        final String inF = "ScanHubReceipt" + num;
        final String nameFile = INFOLDER_NAME_PATH;

        // File Storage path directory
        final File storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/" + nameFile);
        final File imageFile = new File(storageDirectory, inF + ".jpg");
        pathOri = imageFile.getAbsolutePath();
        pathOriName = imageFile.getName();

        num++;

        saveData();

        return imageFile;
    }

    private void done(String name) throws IOException {
        // Rebuilding the drawing cache captures the view as currently shown, with the Styler
        // filter and any crop, and that capture is what gets saved rather than original.
        imageView.destroyDrawingCache();
        imageView.buildDrawingCache();

        Bitmap bitmap = imageView.getDrawingCache();

        if (pathOri.contains(".TEMP_ORIGINAL.xxx")) {
            pathOri = pathOri.replace(".TEMP_ORIGINAL.xxx", "img_" + System.currentTimeMillis() + ".jpg");
        }

        File file = null;
        // Destination by mode as set in onCreate; an IOException from these calls, such as an
        // invalid name, reaches the caller before anything is written.
        if (BunINT == 2) {
            file = createImageFile();
        } else if (BunINT == 3) {
            file = updateImageFile();
        } else {
            file = createImageDocument(name);
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG at quality 90 of the captured view.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();

            // Create an intent to trigger the media scan
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The media scanner broadcast makes the new file visible to gallery apps.
            mediaScanIntent.setData(Uri.fromFile(file));
            sendBroadcast(mediaScanIntent);

            Toast.makeText(this, "Saving...", Toast.LENGTH_LONG).show();

            // Relaunches the app's launch activity; CLEAR_TOP removes activities above an existing
            // instance of it in the task, and NO_HISTORY keeps it out of the back stack once the
            // user leaves it.
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            sendBroadcast(mediaScanIntent);
            startActivity(i);

        } catch (FileNotFoundException e) {
            // Handle FileNotFoundException: The destination file cannot be found or created.
            // This might occur due to incorrect file path, permission issues, or naming conflicts.
            Log.d("previewLog", "File not found: " + e.getMessage());
        } catch (IOException e) {
            // Handle other IOExceptions (less common) that might occur during compression or writing.
            Log.d("previewLog", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * apply() writes asynchronously.
     */
    public void saveData() {
        // Writes to "SharedPrefs", a different file from the "SharedFolder" one loadDataFolder
        // reads; the create methods call this right after choosing a number.
        SharedPreferences sharedPreferences = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(readNumber, num);
        editor.apply();

    }

    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The filter flag smooths the rotated pixels; for 90 or 270 degrees width and height swap,
        // e.g. 2000x1500 becomes 1500x2000.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    //Crop & Rotate

    private void startCrop(Uri uri) {
        // A random name in the cache directory gives each crop its own output file.
        String destinationFileName = new StringBuilder(UUID.randomUUID().toString()).append(".jpg").toString();

        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), destinationFileName)));
        uCrop = uCrop.withOptions(getCropOptions());
        uCrop.start(PreviewImage.this);
    }


    private UCrop.Options getCropOptions() {
        UCrop.Options options = new UCrop.Options();

        // Quality 70 applies to uCrop's output file; free-style crop lets the user drag the frame
        // to any aspect ratio.
        options.setCompressionQuality(70);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(true);

        options.setStatusBarColor(getResources().getColor(R.color.design_default_color_primary));
        options.setToolbarColor(getResources().getColor(R.color.design_default_color_primary));
        options.setDimmedLayerColor(getResources().getColor(R.color.design_default_color_primary));
        options.setCropGridColor(getResources().getColor(R.color.design_default_color_primary));
        options.setLogoColor(getResources().getColor(R.color.design_default_color_primary));
        options.setActiveWidgetColor(getResources().getColor(R.color.design_default_color_primary));
        options.setRootViewBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        options.setToolbarTitle("Crop & Rotate");

        return options;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {


        // Only uCrop is started for a result in this class, so any RESULT_OK is read as its
        // output.
        if (resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final Uri resultUri = UCrop.getOutput(intent);

                if (resultUri != null) {
                    Crop_Rotate = 1;
                    imageView.setImageURI(resultUri);
                    bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                    try {
                        // Writing the crop at quality 100 over the source file means a later crop
                        // from image_selected starts from this cropped image.
                        FileOutputStream fos = new FileOutputStream(imgFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PreviewImage.this, "ERROR", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(PreviewImage.this, "ERROR", Toast.LENGTH_LONG).show();
                }

            }
        } else if (resultCode == RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    /**
     * Holds the dialog name after spaces become underscores; "1" is the value createImageDocument
     * reads as unnamed.
     */
    String newDocumentName = "1";


}
