/*
 * Shows one scanned image full screen and runs the action chosen from its buttons: delete, cloud
 * upload, encrypt, move to another folder, share, PDF export, fax, copy to the public gallery,
 * filters and text recognition. onCreate decodes the image named by the intent's data URI into the
 * bitmap field and takes the base name from the "Bun_Name" extra. pressButton picks one branch by
 * the clicked view id. The move goes through the managed dialog: showDialog builds it once in
 * onCreateDialog, and each showing calls onPrepareDialog, which refills the folder lists through
 * listDir. loadData reads the chosen subfolder from preferences for both the gallery copy and the
 * move, and PDF export sets filePathF, which the Open PDF button later reads.
 */
package com.valmevex.scanhub.app;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FullScreenActivity extends AppCompatActivity
{
    /**
     * Zoomable view holding the decoded scan; share and text scanning read the bitmap back from
     * this view's drawable rather than from the bitmap field.
     */
    PhotoView FullScreenImageView;
    ListView dialog_ListView;
    MoveDialog dialogD;
    TextView tv;
    /**
     * curFolder is the folder listed in the move dialog, path the in-app folder resolved from
     * preferences, folderPath the last public folder created, and filePathF the last exported PDF.
     */
    File file,curFolder,from,to,path,root,folderPath,filePathF;
    Dialog dialog;
    /**
     * Id passed to showDialog and checked in onCreateDialog and onPrepareDialog to select the
     * folder chooser.
     */
    static final int CUSTOM_DIALOG_ID = 0;
    public static String DIRECTORY_DOCUMENTS = "Documents";
    String SelectedFolder = "";
    int enableET = 0;
    String resultString = "";
    File Path, Photo;

    /**
     * getname keeps the full file name from the extras, extension included, for the move; Name is
     * reduced to the base name used for the PDF and gallery copies.
     */
    String getname;
    String filepath;
    Button OpenPDF;
    Button selectFolder_Button;

    /**
     * Parallel lists filled by listDir: fileList holds full directory paths and fileNameList the
     * labels shown, so a clicked position indexes both.
     */
    private List<String> fileList = new ArrayList<String>();
    private List<String> fileNameList = new ArrayList<String>();

    /**
     * Filled by loadData from SharedPreferences; the string "0" means no subfolder is selected.
     */
    String INFOLDER_PATH;
    String INFOLDER_NAME_PATH;
    Uri imageUri;
    String Name;
    int x = 0;
    Bitmap bitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_full_screen);

        FullScreenImageView =  findViewById(R.id.photo_view);
        OpenPDF = findViewById(R.id.OPEN_PDF);
        OpenPDF.setVisibility(View. GONE);

        // Root of the app's private picture storage; the move dialog lists the subfolders found
        // here.
        root = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
        tv = findViewById(R.id.textView12A);
        tv.setVisibility(View.INVISIBLE);
        curFolder = root;

        Intent receivedBuffer = getIntent();
        imageUri = receivedBuffer.getData();

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // Both names come from the same extra; getname keeps the extension, while Name is cut
            // down on the next line.
            getname = Name = extras.getString("Bun_Name");
        }

        // For example "scan_01.jpg" becomes "scan_01".
        Name = removeExtension(Name);

        // The data URI's path is read as a plain file path; decodeFile returns null when nothing
        // can be decoded there, leaving the view empty.
        File imgFile = new  File(imageUri.getPath());
        String filename = imgFile.getAbsolutePath();
        bitmap = BitmapFactory.decodeFile(filename);
        FullScreenImageView.setImageBitmap(bitmap);

        // filepath is later handed to DeleteDialog and to PreviewImage as the image's location.
        filepath = imageUri.getPath();
        // Asks the media scanner to index the file being shown.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
    }
    /**
     * Strips the directory and then the last extension; for example "/a/b/scan.v2.jpg" becomes
     * "scan.v2.jpg" and then "scan.v2", a name without a dot is returned unchanged, and ".hidden"
     * gives an empty string.
     */
    public static String removeExtension(String filePath)
    {
        // Keep only the part after the last separator
        int lastSeparatorPos = filePath.lastIndexOf(System.getProperty("file.separator"));
        if (lastSeparatorPos != -1)
        {
            filePath = filePath.substring(lastSeparatorPos + 1);
        }

        final int lastPeriodPos = filePath.lastIndexOf(".");
        if (lastPeriodPos == -1)
        {
            return filePath;
        }
        // Remove the last period and everything after it
        return filePath.substring(0, lastPeriodPos);
    }
    /**
     * Click handler for every action button; it compares the view id against each button in turn
     * and runs only the first match. IOException comes from the stream calls in the gallery copy.
     */
    public void pressButton(View v) throws IOException
    {
        //elimina imagen escaneado
        if(v.getId() == R.id.fabOpcDel)
        {
            // The path travels to DeleteDialog under "FILEPATH"; the dialog itself handles the
            // deletion.
            DeleteDialog dialog = new DeleteDialog();
            Bundle bundle =new Bundle();
            bundle.putString("FILEPATH",filepath);
            dialog.setArguments(bundle);
            dialog.show(getSupportFragmentManager(), "DeleteDialog");
        }
        else if(v.getId() == R.id.fabOpcCloud)
        {
            Intent ToSpace = new Intent(getApplicationContext(),loginActivity.class);
            // Cloud and encrypt both open loginActivity with the image URI under "FP"; the "Cloud"
            // value, 2 or 3, tells it which action follows.
            ToSpace.putExtra("Cloud",2);
            ToSpace.putExtra("FP",imageUri.toString());
            startActivity(ToSpace);
        }
        else if(v.getId() == R.id.fabOpcEncrypt)
        {
            Intent ToSpace = new Intent(getApplicationContext(),loginActivity.class);
            ToSpace.putExtra("Cloud",3);
            ToSpace.putExtra("FP",imageUri.toString());
            startActivity(ToSpace);
        }
        else if(v.getId() == R.id.fabOpcMove)
        {
            // Managed-dialog API: the first call builds the dialog in onCreateDialog and every
            // call runs onPrepareDialog, so the folder list is refreshed on each showing.
            this.showDialog(CUSTOM_DIALOG_ID);
        }
        else if(v.getId() == R.id.fabOpcShare)
        {
            Bitmap icon = ((BitmapDrawable)FullScreenImageView.getDrawable()).getBitmap();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");

            // insertImage writes a new copy of the bitmap into the shared MediaStore and returns
            // its content URI as a string, which is what the receiving app reads.
            String path=MediaStore.Images.Media.insertImage(getContentResolver(), icon, "Image Description", null);
            Uri imageUri=Uri.parse(path);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(share, "Share Image"));
        }
        else if(v.getId() == R.id.fabOpcPDF)
        {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            PdfDocument document = new PdfDocument();

            // One page with the bitmap's exact width and height, numbered 1, so drawing at 0,0
            // fills it without scaling; a 1240 by 1754 scan gives a 1240 by 1754 page.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);

            Canvas canvas = page.getCanvas();

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // Fills the page white before the image is drawn over it.
            canvas.drawPaint(paint);

            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

            paint.setColor(Color.BLUE);
            canvas.drawBitmap(bitmap, 0, 0 , null);
            // The page must be finished before writeTo; the document is closed after the write
            // whether or not it succeeded.
            document.finishPage(page);

            // Public Documents/ScanHubPDFs folder; mkdir creates only the last level, so Documents
            // must already exist.
            folderPath =  new File(Environment.getExternalStorageDirectory()+"/" + Environment.DIRECTORY_DOCUMENTS+ "/" + "ScanHubPDFs"+"/");
            if(!folderPath.exists())
            {
                folderPath.mkdir();
            }

            // The stream opens with append false, so exporting the same base name again overwrites
            // the earlier PDF.
            filePathF = new File(folderPath, Name + ".pdf");

            try (FileOutputStream fos = new FileOutputStream(filePathF, false))
            {
                document.writeTo(fos);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Toast.makeText(this, "Something wrong: " + e.toString(),  Toast.LENGTH_LONG).show();
            }
            document.close();

            Toast.makeText(this, filePathF.toString(),  Toast.LENGTH_LONG).show();
            // The Open PDF button is shown only if the file exists after the write, so a failed
            // write keeps it hidden.
            if(filePathF.exists())
            {
                OpenPDF.setVisibility(View. VISIBLE);
            }
            else
            {
                OpenPDF.setVisibility(View. GONE);
            }
        }
        else if(v.getId() == R.id.fabOpcFAX)
        {
            Intent f = new Intent(this,FAX_Activity.class);
            startActivity(f);
        }
        //Open the PDF through an app chooser
        else if(v.getId() == R.id.OPEN_PDF)
        {
            // The PDF is the one the export wrote; folderPath may since point at the gallery.
            file = filePathF;
            // Shows a generic message when the exported file is not on disk.
            if (file.exists())
            {
                try
                {
                    // The authority string must match a FileProvider declared for the app and the
                    // file must lie in one of its configured paths, otherwise getUriForFile
                    // throws.
                    Uri path = FileProvider.getUriForFile(FullScreenActivity.this,"com.example.android.fileprovider",file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The read grant lets the viewer picked in the chooser open the content URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(path, "application/pdf");
                    Intent chooser = Intent.createChooser(intent, "Open File");
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooser);
                }
                catch (FileUriExposedException f)
                {
                    f.printStackTrace();
                    Toast.makeText(this, "Something wrong: " + f.toString(),  Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, "Something wrong: " ,  Toast.LENGTH_LONG).show();
            }
        }
        else if(v.getId() == R.id.fabOpcGallery)
        {

            // Reloads the selected subfolder so the source folder matches the current preference.
            loadData();
            if (INFOLDER_PATH.compareTo("0") == 0)
            {
                // "0" is the default when nothing is stored and means the root picture folder.
                path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }
            else
            {
                path = getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/" + INFOLDER_NAME_PATH);
            }

            //Create ScanHub folder if dont exist
            folderPath =  new File(Environment.getExternalStorageDirectory()+"/" + Environment.DIRECTORY_PICTURES+ "/" + "ScanHub"+"/");
            if(!folderPath.exists())
            {
                folderPath.mkdir();
            }

            // The source is the private copy named Name plus ".jpg"; if it is missing the click
            // returns without any message.
            File output = new File(path, Name +".jpg");
            File outputGal = new File(Environment.getExternalStorageDirectory()+"/" + Environment.DIRECTORY_PICTURES + "/" + "ScanHub" +"/",  Name +".jpg");

            if(!output.exists())
            {
                return;
            }
            else
            {
                // Copies channel to channel: transferFrom writes src.size() bytes starting at
                // position 0 of the target.
                FileChannel src = new FileInputStream(output).getChannel();
                FileChannel dst = new FileOutputStream(outputGal).getChannel();
                if (dst != null && src != null)
                {
                    dst.transferFrom(src, 0, src.size());

                    ContentValues ct = new ContentValues();
                    ct.put(MediaStore.Images.Media.TITLE, Name);
                    ct.put(MediaStore.Images.Media.DESCRIPTION, "jpg");
                    ct.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    // The media columns are set by hand, with DATA pointing at the public copy, so
                    // the insert registers that file rather than writing new bytes.
                    ct.put("bucket_id", outputGal.toString().toLowerCase(Locale.US).hashCode());
                    ct.put("bucket_display_name", outputGal.getName().toLowerCase(Locale.US));
                    ct.put(MediaStore.Images.Media.DATA, outputGal.getAbsolutePath());

                    ContentResolver cr = getContentResolver();
                    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ct);
                }
                if (src != null)
                {
                    src.close();
                }
                if (dst != null)
                {
                    dst.close();
                }
                // Reveals textView12A, which onCreate hid.
                tv.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Save To Gallery Successful",  Toast.LENGTH_LONG).show();
            }
        }
        else if(v.getId() == R.id.fabOpcFilters)
        {
            Intent PrIm = new Intent(getApplicationContext(),PreviewImage.class);
            Bundle ImData = new Bundle();
            // "F" set to 3 and the "RECEIPT" path tell PreviewImage what to load.
            ImData.putInt("F",3);
            ImData.putString("RECEIPT",filepath);
            PrIm.putExtras(ImData);
            startActivity(PrIm);
        }
        else if(v.getId() == R.id.fabOpcTextScanner)
        {
            //get bitmap image
            Bitmap icon = ((BitmapDrawable)FullScreenImageView.getDrawable()).getBitmap();
            TextRecognizer textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
            // The recognizer is not operational until its on-device dependencies are available, so
            // detection is skipped.
            if(!textRecognizer.isOperational())
            {
                Toast.makeText(getApplicationContext(), "Error Scanning", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Frame frame =  new Frame.Builder().setBitmap(icon).build();
                SparseArray<TextBlock> items = textRecognizer.detect(frame);

                StringBuilder stringBuilder = new StringBuilder();
                resultString = "";
                // Walks blocks, then lines: each line's text is appended followed by a newline,
                // while the words inside are only logged.
                for(int i = 0 ; i < items.size();i++)
                {
                    TextBlock item = items.valueAt(i);
                    List<? extends Text> textComponents =  item.getComponents();
                    for(Text currentText : textComponents)
                    {
                        stringBuilder.append(currentText.getValue());
                        stringBuilder.append("\n");
                        Log.d("lines", currentText.getValue());
                        for (Text element : currentText.getComponents())
                        {
                            Log.d("element", element.getValue());
                        }
                    }
                }
                if (stringBuilder.toString().equals(""))
                {
                    Toast.makeText(getApplicationContext(), "No Text Found - Scan Failed", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Drops the trailing newline; for example "Total\n12.50\n" becomes
                    // "Total\n12.50".
                    resultString = stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
                    Intent TexScan = new Intent(getApplicationContext(),ScanResult.class);
                    TexScan.putExtra("outputString", resultString);
                    startActivity(TexScan);
                }
            }
        }
    }
    @Override
    public void onBackPressed()
    {
        // The superclass call finishes this activity; MainActivity is then started with
        // NO_HISTORY.
        super.onBackPressed();
        Intent out = new Intent(this,MainActivity.class);
        out.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(out);
        this.finish();
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Returns null for any id other than CUSTOM_DIALOG_ID.
        dialog = null;
        if (id == CUSTOM_DIALOG_ID)
        {
            //create dialog object
            dialog = new Dialog(FullScreenActivity.this);

            //set the custom dialog components
            dialog.setContentView(R.layout.select_directory_dialog);

            //add dialog title
            dialog.setTitle("Select Folder:");

            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            dialog_ListView = dialog.findViewById(R.id.dialoglist);

            dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, final long rowId)
                {
                    // The position indexes fileList, which runs parallel to the fileNameList shown
                    // by the adapter.
                    final String selectedFromList = fileList.get(position);

                    File file = new File(selectedFromList);
                    if(file.isDirectory())
                    {
                        // The source folder is resolved the same way as in the gallery branch.
                        loadData();
                        if (INFOLDER_PATH.compareTo("0") == 0)
                        {
                            path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        }
                        else
                        {
                            path = getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/" + INFOLDER_NAME_PATH);
                        }
                        //mover imagen
                        from = new File(path, getname);
                        // The target is the clicked directory with the full original file name,
                        // extension included.
                        to = new File(file.getAbsolutePath(),"/" + getname);

                        if(from .exists())
                        {
                            // The move is a rename, so source and target must be on the same
                            // filesystem; the scan broadcast is then sent for the old location.
                            from.renameTo(to);
                            Uri uri = Uri.fromFile(from);
                            Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            i.setData(uri);
                            sendBroadcast(i);
                        }
                        Toast.makeText(FullScreenActivity.this, "Done", Toast.LENGTH_LONG).show();

                        // Returns to MainActivity and finishes this activity once the move has
                        // run.
                        Intent out = new Intent(FullScreenActivity.this, MainActivity.class);
                        startActivity(out);
                        out.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        finish();
                    }
                }
            });
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == CUSTOM_DIALOG_ID)
        {
            // Lists curFolder on every showing; since listDir is only called with curFolder, which
            // starts at root, the dialog shows the subfolders of root.
            listDir(curFolder);
        }
    }
    /**
     * Keeps only direct subdirectories, clearing both lists before refilling them and then
     * installing a new adapter; listFiles returns null when f is not a readable directory.
     */
    void listDir(File f)
    {
        curFolder = f;

        File[] files = f.listFiles();

        fileList.clear();
        fileNameList.clear();

        for (File file : files)
        {
            if(file.isDirectory())
            {
                fileList.add(file.getPath());
                fileNameList.add(file.getName());
                x++;
            }
        }

        ArrayAdapter<String> directoryList = new ArrayAdapter<String>
                (FullScreenActivity.this, android.R.layout.simple_list_item_1, fileNameList);

        dialog_ListView.setAdapter(directoryList);
    }
    public void loadData()
    {
        // Both keys fall back to "0" when absent, which the callers read as no subfolder selected.
        SharedPreferences load = getSharedPreferences("SharedFolder", Context.MODE_PRIVATE);
        INFOLDER_PATH =  load.getString("OUTFOLDER_PATH", "0");
        INFOLDER_NAME_PATH =  load.getString("OUTFOLDER_NAME_PATH", "0");
    }
}
