package scanhub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/**
 * The device's part that Robolectric does not give: its public folders, a camera and a gallery
 * app, and their answers to the app's requests.
 */
public final class Device {

    private Device() {
    }

    /**
     * Makes Documents, Download and Pictures under external storage. FileProvider keeps the roots
     * it first saw, which were an earlier test's folders, so they are forgotten here.
     */
    public static void folders() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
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

    /** Makes a camera app, and a gallery app that picks from the media store, resolvable. */
    public static void apps() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("device.camera"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), app("device.gallery"));
    }

    private static ResolveInfo app(String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        return app;
    }

    /** The camera's answer to the activity's request: a photo where EXTRA_OUTPUT points. */
    public static void takePhoto(Activity activity) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = photo(File.createTempFile("camera", ".jpg"));
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Files.copy(photo.toPath(), out);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /** The gallery's answer to the activity's request: a media row whose DATA is image. */
    public static void pickPhoto(Activity activity, File image) throws IOException {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerInputStream(row, new FileInputStream(image));
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.ImageColumns.DATA));
        cursor.setResults(new Object[][]{{image.getPath()}});
        resolver.setCursor(row, cursor);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(row));
    }

    /** The media store's next image row, id 11, which keeps what is written to it. */
    public static ByteArrayOutputStream mediaStore(Activity activity) {
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The id is counted up before an insert takes it.
        resolver.setNextDatabaseIdForInserts(10);
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "11"), row);
        return row;
    }
}
