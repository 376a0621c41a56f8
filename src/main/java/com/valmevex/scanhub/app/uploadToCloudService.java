/*
 * Uploads the image behind a content Uri to the file-upload endpoint on a background thread, then
 * either hands off to a getFilesService or shows an outcome alert. doInBackground loads the
 * bitmap, compresses it to JPEG and sends it with the token through MultipartUtility, mapping an
 * IOException to "E" and success to "S". onPostExecute checks cloud: for 3 it starts
 * getFilesService with this task's values and shows no alert, otherwise it shows the alert and
 * finishes the activity when Ok is pressed after a success. The context passed in must be an
 * Activity for that finish call to work.
 */
package com.valmevex.scanhub.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class uploadToCloudService extends AsyncTask<String, String, String>{
    /**
     * The id, username, directory, token, cloud and email are not used in the upload itself; they
     * are kept so they can be passed on to getFilesService.
     */
    String _token;
    int id;
    String _username;
    String _dir;
    String filepath;
    private ProgressDialog progressDialog;
    Context _ctx;
    boolean _error = false;

    Uri filePath;

    String _message;

    /**
     * Holds the reply text from MultipartUtility.finish; it stays null if the upload throws before
     * finishing.
     */
    String _response;

    int cloud;
    String email;

    public uploadToCloudService(int cloud, int id,
                            String username,
                            String dir,
                            String token,
                            Context context,
                            Uri filepath,
                            String email) {
        this.id = id;
        _username = username;
        _dir = dir;
        _token = token;

        _ctx = context;
        progressDialog = new ProgressDialog(context);
        this.filePath = filepath;
        this.cloud = cloud;
        this.email = email;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Uploading...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(final String... args) {
        // uploadimage returns true on failure, so true maps to "E".
        if(uploadimage()) {
            return "E";
        }
        else {
            return "S";
        }
    }

    private boolean uploadimage() {

        String p = String.valueOf(filePath);
        File sourceFile = new File(p);
        boolean error = false;
        try {
            //Getting the image and building a rotated copy (the original bitmap is the one uploaded)
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(_ctx.getContentResolver(), filePath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            Matrix mtx = new Matrix();

            options.inSampleSize = 0;
            int degrees = 90;
            mtx.postRotate(degrees);
            Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap
                    .getWidth(), bitmap.getHeight(), mtx, true);
            //END rotation
            //Image compression
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 100 keeps the most detail and makes the largest array; the whole
            // array is held in memory before sending.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            final byte[] byteArray = stream.toByteArray();
            // Calls must come in this order: form field, then file part, then finish, which
            // completes the request and returns the server's reply.
            MultipartUtility mu = new MultipartUtility("https://www.app-backend.example/Api/fileUpload", "UTF-8");
            mu.addFormField("token", _token);
            mu.addFilePart("file", byteArray, sourceFile.getName());
            _response = mu.finish();

            Log.d("SERVER REPLIED", _response);
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }
        return error;
    }


    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        // With cloud set to 3, the result string is ignored and getFilesService runs whether the
        // upload succeeded or failed.
        if(cloud == 3) {
            getFilesService getFilesService = new getFilesService(cloud, id, _token, _dir, _ctx, email, filePath, _username);
            getFilesService.execute();
            System.out.println(cloud);
        } else {
            // ==== ALERT DIALOG ====
            View view = LayoutInflater.from(_ctx).inflate(R.layout.alert_dialog_cloud, null);
            Button ok_btn = view.findViewById(R.id.OkBtn);
            TextView response = view.findViewById(R.id.CloudResponseTV);
            TextView message = view.findViewById(R.id.CloudMessageTV);

            if (result.equals("S")){
                response.setText("Success");
                message.setText("The file was successfully uploaded.");
            } else {
                response.setText("Error");
                message.setText("There was a problem uploading the file, please try again later.");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(_ctx).setView(view);
            final AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // After a failure, Ok only closes the alert and the screen stays open so the
                    // user can try again.
                    if (result.equals("S"))
                        ((Activity)_ctx).finish();
                }
            });
        }
    }

}
