/*
 * Sends a file reference, a password and mail fields to the send-mail endpoint on a background
 * thread, with the token in a request header, and then reports the outcome in a custom alert.
 * onPreExecute shows a spinner that cannot be cancelled, doInBackground runs POST and maps its
 * failure flag to "E" or "S", and onPostExecute picks the alert text from that letter. POST stores
 * the server's "response" and "message" values in _res and _mes. Pressing Ok in the alert finishes
 * the owning encryptActivity whatever the outcome.
 */
package com.valmevex.scanhub.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class sendEncryptService extends AsyncTask<String, String, String> {

    /**
     * Request inputs copied from the constructor; all but _fileName go into the form body, and
     * _token goes into a header.
     */
    private String _message, _fileName, _emailFrom, _emailTo, _password, _fileURL, _subject, _token;
    private ProgressDialog progressDialog;    // For activity status
    Context _ctx;                    // For activity
    /**
     * Holds POST's return value: true means the send failed.
     */
    boolean _error;

    /**
     * _res and _mes are filled from the JSON reply on a 200 status; otherwise they keep their
     * defaults, 0 and null.
     */
    int _res;

    String _mes;

    /**
     * The parameter order (fileName, fileUrl, emailFrom, emailTo, password, subject, message,
     * token) differs from the field order, so callers must follow this signature.
     */
    public sendEncryptService(String fileName, String fileUrl, String emailFrom, String emailTo, String password, String subject, String message, String token,
                          encryptActivity encryptActivity) {
        super();
        _ctx = encryptActivity;
        this._fileName = fileName;
        this._fileURL = fileUrl;
        this._emailFrom = emailFrom;
        this._emailTo = emailTo;
        this._password = password;
        this._subject = subject;
        this._message = message;
        this._token = token;
        progressDialog = new ProgressDialog(encryptActivity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Sending...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... args) {
        // POST's flag is stored as-is and mapped to "E" for failure and "S" for success.
        _error = POST();

        if (_error) {
            return "E";
        } else {
            return "S";
        }
    }

    /**
     * Returns true for a non-200 status, for a reply whose JSON cannot be fully read, and for any
     * exception, because the catch takes every Exception and only logs it.
     */
    private boolean POST(){
        URL url;
        HttpsURLConnection urlConnection = null;
        boolean error = true;

        try {
            //Connect
            url = new URL("https://www.app-backend.example/api/sendMail/");
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // The form content type is set explicitly here, matching the URL-encoded body built
            // below.
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            urlConnection.setRequestProperty("User-Agent", System.getProperty("https.agent"));
            urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            // Authorization
            urlConnection.setRequestProperty("token", _token);

            // Caching is disabled so every call reaches the server.
            urlConnection.setUseCaches(false);

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            //Form-encoded request body
            String _POST_PARAMS = "file=" + URLEncoder.encode(String.valueOf(_fileURL), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(_password), "UTF-8")
                    +"&emailTo=" + URLEncoder.encode(String.valueOf(_emailTo), "UTF-8")
                    + "&emailFrom=" + URLEncoder.encode(String.valueOf(_emailFrom), "UTF-8")
                    + "&subject=" + URLEncoder.encode(String.valueOf(_subject), "UTF-8")
                    + "&message=" + URLEncoder.encode(String.valueOf(_message), "UTF-8");

            // Because the body is built only from URLEncoder output, it is plain ASCII and
            // writeBytes sends it intact; for example a subject "Q1 report" becomes
            // "subject=Q1+report".
            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            outputStream.writeBytes(_POST_PARAMS);
            outputStream.flush();
            outputStream.close();


            // Sends the request and waits for the status, which decides between parsing the reply
            // and logging the error.
            int status = urlConnection.getResponseCode();
            //Check if server responded Successfully - 200
            error = true;
            if (status == HttpURLConnection.HTTP_OK){
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                JsonReader jsonReader = new JsonReader(inputStreamReader);

                //Read Properties
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    //Read server response
                    String name = jsonReader.nextName();
                    if (name.equals("response")) {
                        _res = jsonReader.nextInt();
                    } else if (name.equals("message")) {
                        _mes = jsonReader.nextString();
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                // Set only after the whole object is read, so a parse failure is caught with error
                // still true.
                error = false;
                Log.d("PETICION", "ARCHIVO ENVIADO");
                System.out.println(_res);
                System.out.println(_message);
            } else {
                error = true;
                Log.d("PETICION",  "ERROR " + status + " https://www.app-backend.example/api/sendMail/");
            }
            urlConnection.disconnect();
        } catch (Exception e) {
            // String.valueOf covers exceptions whose message is null, which Log.d would not accept
            // as a message.
            Log.d("PETICION",  String.valueOf(e.getMessage()));
        }
        // When an exception was thrown, disconnect was not reached and the connection is left to
        // be released by the system.
        return error;
    }

    //METODOS PARA EL DIALOG Y ALGUN RESULTADO DE LA OPERACION
    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        progressDialog.dismiss();

        // ==== ALERT DIALOG ====
        View view = LayoutInflater.from(_ctx).inflate(R.layout.alert_dialog_cloud, null);
        Button ok_btn = view.findViewById(R.id.OkBtn);
        TextView response = view.findViewById(R.id.CloudResponseTV);
        TextView message = view.findViewById(R.id.CloudMessageTV);

        // "S" is the only success letter; every other value gets the error text.
        if (result.equals("S")){
            response.setText("Success");
            message.setText("The file was successfully sended encrypted.");
        } else {
            response.setText("Error");
            message.setText("There was a problem sending the file, please try again later.");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(_ctx).setView(view);
        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        // Ok finishes the activity before dismissing the alert, on success and on failure alike.
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)_ctx).finish();
                alertDialog.dismiss();
            }
        });
    }

}
