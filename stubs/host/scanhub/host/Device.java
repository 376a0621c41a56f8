package scanhub.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's part that Robolectric does not give: its public folders, and photos such as a
 * camera would take.
 */
public final class Device {

    private Device() {
    }

    /** Makes Documents, Download and Pictures under external storage. */
    public static void folders() {
        for (String name : new String[]{Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_DOWNLOADS,
                Environment.DIRECTORY_PICTURES}) {
            new File(Environment.getExternalStorageDirectory(), name).mkdirs();
        }
    }

    /** Writes a 200x100 JPEG photo: white with a red square on the left. */
    public static File photo(File file) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 30, 30));
        canvas.drawRect(10, 10, 90, 90, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
