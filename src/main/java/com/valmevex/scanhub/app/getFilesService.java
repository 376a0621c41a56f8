/*
 * Looks up whether the file named by filePath is already among the user's files on the server.
 * doInBackground fetches the list for the user id, sending the token as a header. It reads the
 * JSON array of file objects into name, size and id lists and searches the names for the last path
 * segment of filePath. onPostExecute then runs on the main thread. When the file was found, it
 * opens encryptActivity for that file and finishes the calling activity. When the file is absent
 * or the request failed, it starts uploadToCloudService with the same user data instead.
 */
package com.valmevex.scanhub.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class getFilesService extends AsyncTask<String, String, String> {

    /**
     * User data carried over from login: the id picks the server list and the token authenticates.
     * dir prefixes the file URL, and email, username and cloud are only forwarded to the next
     * screen or task.
     */
    private int _id;
    private String _token, _dir, _email, _username;
    private int cloud;

    /**
     * Each list is filled on its own as keys appear, so position i lines up across the three only
     * when every object has id, name and size. Only NAMES is read afterwards.
     */
    ArrayList<String> NAMES = new ArrayList<>();
    ArrayList<String> SIZES = new ArrayList<>();
    ArrayList<Integer> IDS = new ArrayList<>();

    private OnFetchFinishedListener listener;
    Context context;
    /**
     * Position of the matched file in NAMES; it is set on the path that returns S, and
     * onPostExecute reads it only then.
     */
    private int _index;
    Uri filePath;

    /**
     * The context must be an Activity, since onPostExecute casts it in order to finish it.
     */
    public getFilesService(int cloud,int id, String token,String dir, Context context, String email, Uri filePath, String username) {

        this._id = id;
        this._token = token;
        this.context = context;
        this._dir = dir;
        this._email = email;
        this.filePath = filePath;
        this._username = username;
        this.cloud = cloud;
    }

    getFilesService(OnFetchFinishedListener listener, int id, String token){
        this.listener = listener;
    }
    @Override
    protected String doInBackground(String... params) {

        String serverURL = "https://www.scanhub.cloud/api/getFiles/" + _id;
        boolean failed = true;
        try {
            URL obj = new URL(serverURL);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("User-Agent", System.getProperty("https.agent"));
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            // The session token travels in a custom token header; the request carries no
            // parameters.
            con.setRequestProperty("token", this._token);
            boolean error = false;

            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream input = con.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(input, "UTF-8");
                JsonReader jsonReader = new JsonReader(inputStreamReader);

                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    try {
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String name = jsonReader.nextName();
                            try {
                                if (name.equals("id")) {
                                    IDS.add(jsonReader.nextInt());
                                } else if (name.equals("name")) {
                                    NAMES.add(jsonReader.nextString());
                                } else if (name.equals("size")) {
                                    SIZES.add(jsonReader.nextString());
                                } else {
                                    jsonReader.skipValue();
                                }
                            } catch (Exception err) {
                                Log.d("PETICION", String.valueOf(err.getMessage()));
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();

                    } catch (
                            Exception err) {
                        // An array element that cannot be read as an object is logged and skipped
                        // as a whole.
                        Log.d("PETICION", String.valueOf(err.getMessage()));
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endArray();

                String filaPathString = String.valueOf(filePath);
                File file = new File(filaPathString);
                String fileName = file.getName();
                if(NAMES.contains(fileName))
                    _index = NAMES.indexOf(fileName);
                else
                    error = true;

            } else {
                Log.d("PETICION", "ERROR " + responseCode + " " + serverURL);
                error = true;
            }
            con.disconnect();
            // This is reached only without an IOException. An IOException leaves failed true, so
            // the task returns E and an upload follows.
            failed = error;

        } catch (IOException exception){
            exception.printStackTrace();
        }
        if(failed)
            return "E";
        else
            return "S";
    }
    @Override
    protected void onPostExecute(String result) {

        // S means the name was found, so _index is valid here.
        if(result.equals("S")) {
            String fileURL =_dir + NAMES.get(_index);
            Intent intent = new Intent(context, encryptActivity.class);
            intent.putExtra("FNAME", NAMES.get(_index));
            intent.putExtra("TOK",_token);
            intent.putExtra("FURL", fileURL);
            intent.putExtra("CE", _email);
            context.startActivity(intent);
            ((Activity)context).finish();
        }
        else{
            // Every failure falls back to uploading, whether the file was missing or the request
            // went wrong.
            uploadToCloudService uploadToCloudService = new uploadToCloudService(cloud, _id, _username, _dir, _token, context, filePath, _email);
            uploadToCloudService.execute();
        }

    }

    public static interface OnFetchFinishedListener{
        void onFetchFinished(String response);
    }
}
