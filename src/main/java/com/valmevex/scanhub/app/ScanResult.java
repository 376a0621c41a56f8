/*
 * Shows recognised text passed in the "outputString" extra and lets the user copy it or export it
 * as a TXT or PDF file. Each export button first points the shared path and dir fields at its own
 * folder under external storage, creating it when missing, and only then calls CreateTXT or
 * CreatePDF, which write into dir. Both exports name files by the current time and report the
 * outcome through a toast. The home action goes back to MainActivity.
 */
package com.valmevex.scanhub.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScanResult extends AppCompatActivity {

    Button btnExportpdf;
    Button btnExporttxt;
    Button btnCopyResult;

    TextView txtView;

    String resultStr;

    /**
     * file, path and dir are set per export and shared between the click handlers and the Create
     * methods.
     */
    private File file;
    private String path;
    private File dir;
    private PdfPCell cell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);

        btnExportpdf = findViewById(R.id.btnGeneretatePDFFile);
        btnExporttxt = findViewById(R.id.btnGeneretateTxtFile);
        btnCopyResult = findViewById(R.id.btnCopyText);
        txtView = findViewById(R.id.txtView);

        Intent j = getIntent();
        resultStr = j.getStringExtra("outputString");
        txtView.setText(resultStr);

        // Lets long results scroll inside the TextView.
        txtView.setMovementMethod(new ScrollingMovementMethod());

        btnCopyResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip gets an empty label; only its text matters when pasting.
                ClipData clip = ClipData.newPlainText("", resultStr);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), "Result copied to clipboard", Toast.LENGTH_SHORT).show();

            }
        });

        btnExporttxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Folder for TXT exports; mkdirs also creates the parent folder on first use.
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ImageToTextConvertor/TXT Files";
                dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                Toast.makeText(getApplicationContext(), CreateTXT() ? "Saved Successfully" : "Not saved", Toast.LENGTH_SHORT).show();

            }
        });

        btnExportpdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ImageToTextConvertor/PDF Files";
                dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                Toast.makeText(getApplicationContext(), CreatePDF() ? "Saved Successfully" : "Not saved", Toast.LENGTH_SHORT).show();


            }
        });

    }

    private boolean CreateTXT() {
        // hh is 12-hour, so the trailing a (AM or PM) keeps morning and evening names apart; two
        // exports within one second get the same name, and the writer below then replaces the
        // earlier file.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_hh:mm:ss_a");
        Calendar c = Calendar.getInstance();
        String strDate = dateFormat.format(c.getTime());
        file = new File(dir, "ItoT_Result_" + strDate + ".txt");

        // A failed createNewFile is only printed; FileWriter below tries to create the file again,
        // and a failure there returns false.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Writes the whole result, replacing any earlier content; returns true only once flush
            // and close both succeed.
            FileWriter fw = new FileWriter(file);
            fw.append(resultStr);
            fw.flush();
            fw.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean CreatePDF() {
        FileOutputStream out = null;
        try {
            // A4 with margins of 2 pt left and right, 30 pt top and 1 pt bottom, so the text runs
            // almost to the page edges.
            Document document = new Document(PageSize.A4, 2, 2, 30, 1);
            document.setMargins(2, 2, 30, 1);

            Log.e("PDFCreator", "PDF Path: " + path);


            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_hh:mm:ss_a");
            Calendar c = Calendar.getInstance();
            String strDate = dateFormat.format(c.getTime());
            file = new File(dir, "ItoT_Result_" + strDate + ".pdf");

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            out = new FileOutputStream(file);
            // The writer is attached before open so everything added afterwards goes to out.
            PdfWriter.getInstance(document, out);
            document.open();

            // The font is embedded (true) so the PDF carries its glyphs, and Identity-H reaches every
            // glyph, not only Latin ones. It is loaded twice, for the 20 pt title and the 16 pt body.
            BaseFont titleBaseFont = BaseFont.createFont("assets/FreeSansBold.ttf", BaseFont.IDENTITY_H, true);

            Font titleFont = new Font(titleBaseFont, 20);
            BaseFont textBaseFont = BaseFont.createFont("assets/FreeSansBold.ttf", BaseFont.IDENTITY_H, true);
            Font textFont = new Font(textBaseFont, 16);


            // Layout: a centred 20 pt title, two blank paragraphs as spacing, then the whole
            // result as one centred 16 pt paragraph.
            Paragraph p1 = new Paragraph("Image to Text Convertor - By examplesoft", titleFont);
            p1.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p1);

            Paragraph preface2 = new Paragraph(" ");
            preface2.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(preface2);

            Paragraph preface3 = new Paragraph(" ");
            preface3.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(preface3);

            Paragraph p = new Paragraph(resultStr, textFont);
            p.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p);


            // close() finishes the PDF. An exception before it leaves the file incomplete, so the
            // file is then removed.
            document.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            // The partial file is removed only when its stream was opened; an error before that
            // leaves file as it was.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                file.delete();
            }
        }
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Up navigation starts MainActivity with CLEAR_TOP, so an existing instance in the
            // task comes forward with the activities above it removed, and this one finishes.
            case android.R.id.home:
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
