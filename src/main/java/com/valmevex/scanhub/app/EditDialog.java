package com.valmevex.scanhub.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Dialog that renames the photo named in FILEPATH and moves it into a chosen folder as a .jpg. It
 * reads the arguments FILEPATH, EDIT_TEXT, FOLDER_SELECTED and ROOT_FOLDER.
 */
public class EditDialog extends AppCompatDialogFragment {
    TextView tv;
    EditText et;
    File from, to, photo;
    File path;
    String INFOLDER_PATH;
    String INFOLDER_NAME_PATH;
    String etName;
    String getname;
    int Enable;
    String mFilePath;
    static final int CUSTOM_DIALOG_ID = 0;
    String folderSelected;
    Button MainButton, ChooseButton;
    String root;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //inflating the dialog view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_edit_dialog, null);

        //getting file details

        mFilePath    = getArguments().getString("FILEPATH");
        // 1 means the folder was already picked and arrives in FOLDER_SELECTED. 0 keeps the name
        // field locked until Main Directory is pressed. Any other value leaves the layout's
        // defaults.
        Enable       = getArguments().getInt("EDIT_TEXT");
        et           = view.findViewById(R.id.editTextFilePath);
        tv           = view.findViewById(R.id.fileLocationView);
        MainButton   = view.findViewById(R.id.MainDirectoryButton);
        ChooseButton = view.findViewById(R.id.fileLocationButton);
        //calling the method "loadData()"
        loadData();
        //verifying if the the outside folder is the default outfolder or not
        if(INFOLDER_PATH.compareTo("0") == 0) {
            //the file gets the getExternalFilesDir path
            path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        //otherwise get the user selected path
        else
            path = new File(INFOLDER_PATH+INFOLDER_NAME_PATH);

        //getting the file path and name
        photo   = new File(mFilePath);
        // Only the file name is kept. The source is looked up again under `path`, not in
        // mFilePath's own directory.
        getname = photo.getName();



        //checking the event type
        if(Enable == 1) {

            folderSelected = getArguments().getString("FOLDER_SELECTED");
            tv.setText(folderSelected);
        } else
            if(Enable == 0)
        {
            et.setFocusable(false);
            et.setHint("First Choose a directory BELLOW");

        }

        //check the button Main Directory
        //if selected, this button will set the main folder category

        MainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The root folder is read again on each click and becomes the move target.
                root = getArguments().getString("ROOT_FOLDER");
                tv.setText(root);
                et.setFocusable(true);
                et.setFocusableInTouchMode(true);
                et.setHint("File Name");
                folderSelected = root;
                        }
        });

        //opening the custom dialog
        ChooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Id 0 is passed to the hosting activity's managed dialogs, which opens the folder
                // chooser.
                getActivity().showDialog(CUSTOM_DIALOG_ID);
            }
        });


        //building the dialog
        builder.setView(view).setTitle("File Data:")
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })

                //dialog save button OK
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //getting the current file path
                        from = new File(path, getname);
                        //verifying if the new file name is filled or not
                        if(et.getText().length() > 0) {
                            // Runs of whitespace become a single underscore, e.g. "my  scan 1"
                            // turns into "my_scan_1".
                            etName = et.getText().toString();
                            if(et.getText().toString().contains(" ")){
                                //replacing all the spaces
                                etName = etName.replaceAll("\\s+","_");
                            }
                            //building the new file name and path
                            to = new File(folderSelected, "/" + etName + ".jpg");
                        }
                        else{
                            //building the new file name and path
                            to = new File(folderSelected, "/" + getname);
                        }
                        boolean moved = from.exists() && from.renameTo(to);
                        if(moved){
                            Uri toUri = Uri.fromFile(to);
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(toUri);
                            getActivity().sendBroadcast(intent);
                        }
                        Toast.makeText(getContext(), moved ? "Done" : "File not moved", Toast.LENGTH_LONG).show();

                        //opening the main activity
                        Intent btn = new Intent(getContext(), MainActivity.class);
                        startActivity(btn);
                        btn.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        // Finishing the host leaves MainActivity as the screen shown after saving.
                        getActivity().finish();

                    }
                });
        return builder.create();
    }

    //getting the "OutSide folder path from the sharedPrefs
    public void loadData(){

        SharedPreferences sp = getActivity().getSharedPreferences("SharedFolder", FragmentActivity.MODE_PRIVATE);

        // "0" is the marker for no custom folder, tested in onCreateDialog.
        INFOLDER_PATH = sp.getString("OUTFOLDER_PATH", "0");
        INFOLDER_NAME_PATH = sp.getString("OUTFOLDER_NAME_PATH", "0");
    }
}
