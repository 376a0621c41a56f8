/*
 * Registers a new user by posting the form fields to the sign-up endpoint on a background thread,
 * then shows the outcome in a custom alert. onPreExecute shows a spinner that cannot be cancelled,
 * doInBackground calls POST and maps its failure flag to "1" or "-1", and onPostExecute builds the
 * alert from that string. Only the HTTP status and a complete JSON parse decide success; the
 * parsed response and message are logged and not used for the decision. The constructor requires a
 * registerActivity, which is later cast to Activity so it can be finished.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/*===================================================================
==== This class has the functionality for create an user on SCANHUB ====
===================================================================*/
public class registerService extends AsyncTask<String, String, String> {

    private String _user, _pass, _pass2, _email;
    private Context _ctx;
    /**
     * True when POST reported no error; it is written on the background thread before
     * doInBackground returns.
     */
    boolean register;
    private ProgressDialog progressDialog;	// For activity status

    public registerService(String user, String pass, String pass2, String email,
                       registerActivity registerActivity){
        _user = user;
        _pass = pass;
        _pass2 = pass2;
        _email = email;
        _ctx = registerActivity;
        // Created here on the calling thread because a ProgressDialog needs the activity's window.
        progressDialog = new ProgressDialog(registerActivity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Registering user...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... args) {

        // POST returns true on failure, so the negation makes register mean success.
        register = !POST(_user, _pass, _pass2, _email);
        String ret = "-1";
        if (register) {
            System.out.println("Registro Correcto.");
            ret = "1";
        } else {
            System.out.println("Incorrect username / password.");
        }
        return ret;
    }

    /**
     * Returns true on failure. The status must be 200 and the whole JSON object must parse before
     * the flag is cleared; an IOException or IllegalStateException leaves it true.
     */
    private boolean POST(String user, String pass, String pass2, String email){
        URL url;
        HttpsURLConnection urlConnection = null;
        boolean error = true;

        try {
            //Connect
            url = new URL("https://www.app-backend.example/api/signUp");
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-Agent", System.getProperty("https.agent"));
            urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");


            //Form-encoded request body
            String _POST_PARAMS = "username="+ URLEncoder.encode(String.valueOf(user), "UTF-8")
                    + "&password=" + URLEncoder.encode(String.valueOf(pass), "UTF-8")
                    +"&password2=" + URLEncoder.encode(String.valueOf(pass2), "UTF-8")
                    +"&email="+URLEncoder.encode(String.valueOf(email), "UTF-8");

            urlConnection.setDoOutput(true);
            //Get Output Stream. Enable Streams
            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            //Write Bytes of Body using Output Stream
            outputStream.writeBytes(_POST_PARAMS);
            outputStream.flush();
            outputStream.close();

            // Sends the request and blocks for the status line, so it runs only after the body is
            // written and the stream closed.
            int status = urlConnection.getResponseCode();
            //Check if server responded Successfully - 200
            if (status == HttpURLConnection.HTTP_OK){
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                JsonReader jsonReader = new JsonReader(inputStreamReader);

                //Read Properties
                int _response = 0;
                // These are locals, so the reply values are printed and then dropped when POST
                // returns.
                String _message = "";
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    //Read server response
                    String name = jsonReader.nextName();
                    if (name.equals("response")) {
                        _response = jsonReader.nextInt();
                    } else if (name.equals("message")) {
                        _message = jsonReader.nextString();
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                // Reached only after endObject, so a body that is not a complete JSON object keeps
                // the result at failure.
                error = false;
                Log.d("PETICION", "USUARIO LOGGEADO");
                System.out.println(_response);
                System.out.println(_message);
            } else {
                error = true;
                Log.d("PETICION",  "ERROR " + status + " https://www.app-backend.example/api/signUp");
            }
            //Close connection
            urlConnection.disconnect();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
        // If an exception was thrown, disconnect was skipped and error still holds its initial
        // true.
        return error;
    }

    //METODOS PARA EL DIALOG Y ALGUN RESULTADO DE LA OPERACION
    @Override
    protected void onPostExecute(final String success) {
        super.onPostExecute(success);
        progressDialog.dismiss();
        // ==== ALERT DIALOG ====
        View view = LayoutInflater.from(_ctx).inflate(R.layout.alert_dialog_cloud, null);
        Button ok_btn = view.findViewById(R.id.OkBtn);
        TextView response = view.findViewById(R.id.CloudResponseTV);
        TextView message = view.findViewById(R.id.CloudMessageTV);
        // The string is the one from doInBackground, where "1" is the only success value.
        if (success.equals("1")){
            response.setText("Success");
            message.setText("The user registration has been successful.");
        } else {
            response.setText("ERROR");
            message.setText("An error has occurred trying to register the user, please try again later.");
        }
        // _ctx is the registerActivity from the constructor, so the alert belongs to that screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(_ctx).setView(view);
        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        // The listener captures the final success string, so the later check sees the same result
        // shown in the alert.
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // After a success, Ok also closes the registration screen; after a failure it stays
                // open with the form.
                if (success.equals("1"))
                    ((Activity)_ctx).finish();
            }
        });
    }

}
