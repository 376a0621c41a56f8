/*
 * Shows a dialog titled "Edit File Data" built from the activity_edit_dialog layout, with cancel
 * and Save buttons. Neither button's handler does anything beyond the dialog's default dismissal,
 * so the typed text is not read or stored.
 */
package com.valmevex.scanhub.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class ChooseFolderDialog extends AppCompatDialogFragment{
    /**
     * Set in onCreateDialog from the inflated layout, so it is null until the dialog has been
     * created.
     */
    private EditText et;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is passed because the dialog supplies the container once setView attaches
        // this view.
        View example = inflater.inflate(R.layout.activity_edit_dialog, null);
        et = example.findViewById(R.id.ETName);

        builder.setView(example).setTitle("Edit File Data").setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                            // not save data
                    }
                }).setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
       });





        return builder.create();
    }
}
