package scanhub.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for Android's PDF backend, which Robolectric lacks: each page draws on a bitmap
 * of its size, and writeTo writes the finished pages as a PDF through iText.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> finished = new ArrayList<>();
    private Bitmap current;

    /**
     * Unlike Android's PdfDocument, which throws IllegalStateException when a page is still open,
     * this stub does not check that the previous page was finished, so an unfinished page is
     * dropped.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * The page argument is ignored here, while Android throws if it is null or is not the current
     * page.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        finished.add(current);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        Document document = new Document();
        document.setMargins(0, 0, 0, 0);
        try {
            PdfWriter.getInstance(document, out).setCloseStream(false);
            for (Bitmap page : finished) {
                document.setPageSize(new Rectangle(page.getWidth(), page.getHeight()));
                if (document.isOpen()) {
                    document.newPage();
                } else {
                    document.open();
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                page.compress(Bitmap.CompressFormat.PNG, 100, png);
                Image image = Image.getInstance(png.toByteArray());
                image.setAbsolutePosition(0, 0);
                image.scaleAbsolute(page.getWidth(), page.getHeight());
                document.add(image);
            }
            document.close();
        } catch (DocumentException e) {
            throw new IOException(e);
        }
    }

    @Implementation
    protected void close() {
        finished.clear();
    }
}
