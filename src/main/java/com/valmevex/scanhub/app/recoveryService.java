/*
 * Sends a password-recovery request for one email address on a background thread and reports the
 * outcome in an alert. onPreExecute shows a spinner that cannot be cancelled, doInBackground calls
 * POST and turns its failure flag into "1" or "-1", and onPostExecute dismisses the spinner and
 * picks the alert text from that string. POST also fills the _response and _message fields from
 * the server's JSON reply. As with any AsyncTask, an instance can be executed only once, so each
 * request needs a new recoveryService.
 */
package com.valmevex.scanhub.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.JsonReader;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/*==========================================================
==== This class has the functionality for recover password - ====
===================================================================*/
class recoveryService extends AsyncTask<String, String, String> {

    /**
     * Set on the background thread to the negation of POST's return, so true means the request
     * succeeded.
     */
    boolean recovered;
    /**
     * Holds the server's "response" and "message" values; these stay at 0 and "" when the request
     * fails before the reply is parsed.
     */
    int _response = 0;
    String _message = "";
    String _email = "";
    private ProgressDialog progressDialog;    // For activity status
    private Context _ctx;                    // For activity
    /**
     * The login activity is the context for both the progress dialog and the closing alert, so the
     * task must finish while that activity is still showing.
     */
    public recoveryService(String email,
                       loginActivity loginActivity) {
        _email = email;
        _ctx = loginActivity;
        progressDialog = new ProgressDialog(loginActivity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Sending recovery email...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... args) {
        // POST returns true on failure, hence the negation; only the "1" or "-1" string reaches
        // onPostExecute.
        recovered = !POST(_email);

        if (recovered) {
            System.out.println("recovery successfuly");
            return "1";
        } else {
            System.out.println("recovery fails");
            return "-1";
        }
    }

    /**
     * Returns true for any failure: a non-200 status, an IOException or an IllegalStateException
     * from the reader. It returns false only when the status is 200 and the JSON object has been
     * read to its end.
     */
    private boolean POST(String email){
        URL url;
        HttpsURLConnection urlConnection = null;
        boolean error = true;

        try {
            //Connect
            url = new URL("https://app-backend.example/api/recoverPassword");
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-Agent", System.getProperty("https.agent"));
            urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");


            //Form-encoded request body
            String _POST_PARAMS = "email="+ URLEncoder.encode(String.valueOf(email), "UTF-8");

            urlConnection.setDoOutput(true);
            //Get Output Stream. Enable Streams
            DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
            //Write Bytes of Body using Output Stream
            outputStream.writeBytes(_POST_PARAMS);
            outputStream.flush();
            outputStream.close();

            // This call sends the request and waits for the status, so it must come after the
            // output stream is closed.
            int status = urlConnection.getResponseCode();
            //Check if server responded Successfully - 200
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
                        _response = jsonReader.nextInt();
                    } else if (name.equals("message")) {
                        _message = jsonReader.nextString();
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                // Cleared only after endObject, so a reply that breaks off mid-parse still counts
                // as a failure.
                error = false;
                Log.d("PETICION", "SUCCESS RECOVERY");
                System.out.println(_response);
                System.out.println(_message);
            } else {
                error = true;
                Log.d("PETICION",  "ERROR " + status + " https://app-backend.example/api/recoverPassword");
            }
            urlConnection.disconnect();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
        return error;
    }

    //METODOS PARA EL DIALOG Y ALGUN RESULTADO DE LA OPERACION
    @Override
    protected void onPostExecute(final String success) {
        super.onPostExecute(success);
        progressDialog.dismiss();

        // Alert Dialog to confirm
        AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder(_ctx);
        alertDialogBuilder.setIcon(R.drawable.scanhublogo);
        // Any value other than "1" shows the error text.
        if(success.equals("1")) {
            alertDialogBuilder.setTitle("Success");
            alertDialogBuilder.setMessage("Please check your email to recover your password.");
        } else{
            alertDialogBuilder.setTitle("Error");
            alertDialogBuilder.setMessage("We could not send the recovery email, please try again later.");
        }
        // Ok only closes the alert; the login screen stays open.
        alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) { }
        });
        //Show the alert
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }
}
