/*
 * Logs a user in against the login endpoint and starts the next step. onPreExecute shows a
 * blocking spinner. doInBackground posts the name and password as a form, reads the JSON reply
 * into the user fields, then reads the cloud choice from preferences. onPostExecute dismisses the
 * spinner and, on success, saves the remembered credentials. It then starts uploadToCloudService
 * for cloud 2 or getFilesService for cloud 3, passing on the id, username, dir, token, email and
 * file Uri. On failure it shows an error dialog instead.
 */
package com.valmevex.scanhub.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class loginService extends AsyncTask<String, String, String> {

    private Context _ctx;
    private ProgressDialog progressDialog;

    private String _user;
    private String _pass;

    /**
     * cloud is filled by loadCloudData in doInBackground. Only 2 and 3 start a follow-up task.
     */
    int cloud = 0;
    /**
     * These are filled from the reply by POST and keep their defaults for any key the reply lacks.
     * onPostExecute reads them on the main thread after doInBackground has finished.
     */
    int _response = 0;
    int _id = 0;
    int _userType = 0;

    String _message = "", _username = "", _email = "", _dir = "", _token = "", filepath = "";
    Uri _filePath;
    boolean login;

    /**
     * Taking a loginActivity is what lets onPostExecute cast the context back. The ProgressDialog
     * is built here, on the caller's thread.
     */
    public loginService(String user, String pass, loginActivity ctx, Uri filePath) {
        this._user = user;
        this._pass = pass;
        this._ctx = ctx;
        progressDialog = new ProgressDialog(ctx);
        this._filePath = filePath;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog.setMessage("authenticating...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Because the spinner cannot be cancelled, the user cannot dismiss it; only onPostExecute
        // closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // POST returns true on failure, so a false result means the login succeeded.
        boolean failed = POST(_user, _pass);
        if (!failed) {
            System.out.println("Inicio de sesion Correcto.");
            login = true;
        } else {
            System.out.println("Incorrect username / password.");
            login = false;
        }

        // Reading the cloud here picks up the value that loginActivity.saveCloudData stored before
        // starting this task.
        loadCloudData();
        return login ? "1" : "-1";
    }

    private boolean POST(String username, String password) {
        String serverURL = "https://www.scanhub.cloud/api/login";
        boolean failed = true;

        try {
            URL obj = new URL(serverURL);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", System.getProperty("https.agent"));
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            // Both values are URL-encoded, for example a b&c becomes a+b%26c, so & or = inside
            // them cannot split the form fields.
            String urlParameters = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            // Send post request
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                JsonReader jsonReader = new JsonReader(reader);

                // Only the listed keys are stored and other values are skipped. A reply that is
                // not a JSON object makes beginObject throw an IllegalStateException, which the
                // catch below handles.
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("response")) {
                        _response = jsonReader.nextInt();
                    } else if (name.equals("message")) {
                        _message = jsonReader.nextString();
                    } else if (name.equals("id")) {
                        _id = jsonReader.nextInt();
                    } else if (name.equals("username")) {
                        _username = jsonReader.nextString();
                    } else if (name.equals("email")) {
                        _email = jsonReader.nextString();
                    } else if (name.equals("userType")) {
                        _userType = jsonReader.nextInt();
                    } else if (name.equals("dir")) {
                        _dir = jsonReader.nextString();
                    } else if (name.equals("token")) {
                        _token = jsonReader.nextString();
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                Log.d("PETICION", "USUARIO LOGGEADO");
                System.out.println(_response);
                System.out.println(_message);
                System.out.println(_id);
                System.out.println(_username);
                System.out.println(_email);
                System.out.println(_dir);
                System.out.println(_userType);
                // A 200 reply whose response is not 1 refuses the name or password.
                failed = _response != 1;
            } else {
                // Any status other than 200 leaves failed true.
                Log.d("PETICION", "ERROR " + responseCode + " " + serverURL);
            }
            con.disconnect();
        }catch(IOException | IllegalStateException exception){
            exception.printStackTrace();
        }
        return failed;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        progressDialog.dismiss();

        if (result.equals("1") ){
            // The remembered name and password are stored only once they have logged in.
            ((loginActivity) _ctx).saveData();

            // Any cloud value other than 2 or 3 stops here, after the credentials are saved.
            if (cloud == 2) {
                uploadToCloudService uploadService = new uploadToCloudService(cloud, _id, _username, _dir, _token, _ctx, _filePath, _email);
                uploadService.execute();
            } else if (cloud == 3) {
                // getFilesService first checks for the file on the server and starts the upload
                // itself when the file is absent.
                getFilesService localFilesService = new getFilesService(cloud, _id, _token, _dir, _ctx, _email, _filePath, _username);
                localFilesService.execute();
                System.out.println(cloud);
            }

        } else {
            // A refused password and a network error show the same message, since both produce -1.
            LayoutInflater inflater = LayoutInflater.from(_ctx);
            final View subView = inflater.inflate(R.layout.alert_dialog_cloud, null);

            final Button okBtn = subView.findViewById(R.id.OkBtn);
            final TextView Tresponse = subView.findViewById(R.id.CloudResponseTV);
            final TextView Tmessage = subView.findViewById(R.id.CloudMessageTV);

            Tresponse.setText("ERROR");
            Tmessage.setText("An error occurred while attempting to log in, please try again later");

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(_ctx);
            alertDialog.setView(subView);
            final AlertDialog ad = alertDialog.create();
            ad.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            ad.show();
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                }
            });
        }
    }

    /**
     * Uses the same file name and CLOUD key as loginActivity, and gives 0 when nothing was saved.
     */
    public void loadCloudData() {
        SharedPreferences sharedPreferences = _ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        cloud = sharedPreferences.getInt("CLOUD", 0);
    }
}
