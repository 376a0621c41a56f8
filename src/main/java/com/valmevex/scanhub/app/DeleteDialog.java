package com.valmevex.scanhub.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * class representation of the Delete Dialog
 * will show to user how a file deleted or  not at all
 *
 */
public class DeleteDialog extends AppCompatDialogFragment {
    /**
     * Needs arguments "FILEPATH" and "DELETE_FOLDER". Only the file name from FILEPATH is used,
     * and it is re-resolved against PATH.
     */
    String INFOLDER_NAME_PATH;
    String INFOLDER_PATH;
    String getname, mFilePath ;
    File photo,from, path ;
    String photoPath, PATH;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View example = inflater.inflate(R.layout.activity_delete_dialog, null);
        mFilePath = this.getArguments().getString("FILEPATH");
        // A value of 1 deletes a folder and its entries. Any other value deletes a single file.
        final int mDeleteFolder = this.getArguments().getInt("DELETE_FOLDER");
        path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        photo = new File(mFilePath);
        getname = photo.getName();
        photoPath = photo.getPath();
        loadData();
        //Get context from selected file , from the selected file show how the relative find path to the selected file after it was clicked by long click
         if(INFOLDER_PATH.compareTo("0") != 0 && mDeleteFolder != 1)
        {
            PATH = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()+"/" + INFOLDER_NAME_PATH;
        }
        else if (mDeleteFolder == 1)
        {
            PATH = path.toString();
        }
        else {
            PATH = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();

        }


        builder.setView(example).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    // will delete the file
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        from = new File(PATH,getname);
                        if(from.exists()) {
                            {
                                if(mDeleteFolder == 1) {
                                    // File.delete() removes only empty directories, so the
                                    // folder's direct entries are deleted first.
                                    String[] folder_files = from.list();
                                    int j;
                                    for (j = 0; j < folder_files.length; j++) {
                                        File del_folderFiles = new File(from, folder_files[j]);
                                        del_folderFiles.delete();
                                    }

                                }
                                boolean deleted = from.delete();
                                // The scan broadcast for the removed path lets the media store
                                // drop it.
                                Uri myUri = Uri.fromFile(from);                                                          // creat uri to win file
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                mediaScanIntent.setData(myUri);                                                           // sets uri from intent my uri
                                getActivity().sendBroadcast(mediaScanIntent);
                                Toast.makeText(getContext(), deleted ? "Done" : "Not deleted", Toast.LENGTH_LONG).show();
                            }
                        }
                        //refresh activity
                        Intent mCallBackIntent = new Intent(getContext(),MainActivity.class);
                        // Starts a fresh MainActivity in a cleared task and finishes this one, so
                        // the list reloads whether or not anything was deleted.
                        mCallBackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mCallBackIntent);
                        getActivity().finish();
                    }
                });
        return builder.create();
    }


    public void loadData() {
        // These literal names must match CustomAdapter's SHARED_PREFS_FOLDER, OUTFOLDER_PATH and
        // OUTFOLDER_NAME_PATH.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SharedFolder", Context.MODE_PRIVATE);     //create and creates shared preferance
        INFOLDER_PATH = sharedPreferences.getString("OUTFOLDER_PATH","0");
        INFOLDER_NAME_PATH = sharedPreferences.getString("OUTFOLDER_NAME_PATH","0");
    }

}
