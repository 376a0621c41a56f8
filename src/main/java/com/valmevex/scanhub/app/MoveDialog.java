/*
 * Builds the folder chooser from the current contents of Pictures, keeping directories and
 * skipping plain files. Two lists are filled in the same order, one of files and one of display
 * names, so a click's position indexes both. A pick first commits the chosen path to preferences,
 * then closes the dialog and calls the adapter's MoveFiles, so the move runs with the new target
 * already stored.
 */
package com.valmevex.scanhub.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Folder chooser of the main screen: lists the folders in Pictures. A pick stores that folder's
 * path where CustomAdapter.loadFolderData reads it and moves the checked files there.
 */
public class MoveDialog extends Dialog {

    public MoveDialog(final Context context, final CustomAdapter adapter) {
        super(context);
        setContentView(R.layout.select_directory_dialog);
        setTitle("Select Folder:");

        // Parallel lists: entry i of names is the label shown for entry i of folders.
        final ArrayList<File> folders = new ArrayList<File>();
        ArrayList<String> names = new ArrayList<String>();
        for (File file : context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            if (file.isDirectory()) {
                folders.add(file);
                names.add(file.getName());
            }
        }
        ListView list = findViewById(R.id.dialoglist);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit writes synchronously, unlike apply, so the path is already stored when
                // MoveFiles runs two lines later.
                context.getSharedPreferences("Shared_folder_sel", Context.MODE_PRIVATE).edit()
                        .putString("OUTFolderDATA", folders.get(position).getAbsolutePath()).commit();
                dismiss();
                adapter.MoveFiles();
            }
        });
    }
}
