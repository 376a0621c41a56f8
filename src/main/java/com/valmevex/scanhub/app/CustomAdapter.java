package com.valmevex.scanhub.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter for the scanned-file list. Selection mode and current-folder state live in
 * SharedPreferences, not only in fields, so other screens and dialogs using the same keys see the
 * same state. Methods re-read them before acting.
 */
public class CustomAdapter extends BaseAdapter {

    private ArrayList<Spacecraft> spacecrafts;
    private Context context;
    private String INFolderDATA;
    String INFOLDER_PATH;
    String INFOLDER_NAME_PATH;
    int INFOLDER_INT;
    int inFolder = 0;

    //Used to check long/short click status
    int select = 0;              // Used for long click listeners         (1-displayCheckBox, 0-Invisible checkBox)
    /**
     * Copy of the stored OUT_INT flag as last loaded. The select field is the value written back.
     */
    private int IN_INT = 0;      // used for long click listener button   (1-Select,1-Deselect)

    // Names for shared preferences
    public static final String SHARED_PREFS_FOLDER = "SharedFolder";
    public static final String OUTFOLDER_PATH = "OUTFOLDER_PATH";
    public static final String OUTFOLDER_NAME_PATH = "OUTFOLDER_NAME_PATH";
    public static final String OUTFOLDER_INT_INFORLDER = "OUTFOLDER_INT_INFORLDER";

    public static final String SHARED_SELECT = "SharedSelect";
    public static final String OUT_INT = "OUT_INT";

    // Delete Dailog widgets
     ImageButton invisibleEB, invisibleDB,invisibleSB, invisibleBB, newFolderB, deleteFolderButton;
     SearchView searchView;

    // folder high information
     String curentFolder, curentNameFolder;
     CheckBox cb;

     // used Filter class to filter the list of files
    private CustomFilter filter;
    private ArrayList<Spacecraft> filterList;
    String folder;

    //list is used to request to filter list and send it back
    CustomAdapter(Context context, ArrayList<Spacecraft> spacecrafts) {
        this.context = context;
        this.spacecrafts = spacecrafts;
        // filterList keeps the full list. Filtering replaces only spacecrafts, so an empty search
        // restores from filterList.
        filterList = spacecrafts;
    }

    /**
     * Will return the count/number of files needed for ListView setting
     * @return  size of list wich is num of files
     */




    @Override
    public int getCount() {
        int sizeList = 0;
        try {
            // A null list is reported as zero rows instead of throwing.
            sizeList = spacecrafts.size();
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        return sizeList;
    }

    /**
     * Will return object of file from recived position from list
     * @param i     Position of file in the list
     * @return      Object of file at giving position
     */
    @Override
    public Object getItem(int i) {
        return spacecrafts.get(i);
    }

    /**
     * Will return ID of file from recived position from list
     * @param i         Position of file in the list
     * @return          ID of file at giving position
     */
    @Override
    public long getItemId(int i) {
        // The row position is the ID, so IDs change whenever filtering reorders or shrinks the
        // list.
        return i;
    }



    /**
     * Will set how the list view will be shown laoyout , will display files from ListView
     * @param i         position of specific file in the list
     * @param view      View used for inflation
     * @param parent    ListView
     * @return          return
     */
    @Override
    public View getView(final int i, View view, ViewGroup parent) {
        // Used for refresh
        notifyDataSetChanged();
        // Inflate view from the model layout


        if (view == null) {
            // A recycled row is reused when one is passed in. Only a fresh one is inflated.
            view = LayoutInflater.from(context).inflate(R.layout.model, parent, false);
        }
        final Spacecraft spacecraft = (Spacecraft) getItem(i);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,spacecraft.getUri()));

        // Get references to UI elemets inside the model layout
        TextView fileNameV, fileDate2;
        ImageView imageView;

        final Spacecraft spacecraft2 = (Spacecraft) getItem(i);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,spacecraft2.getUri()));


        fileNameV = view.findViewById(R.id.NameView );
        imageView = view.findViewById(R.id.DocumentView);
        fileDate2 = view.findViewById(R.id.fileDate);
        cb = view.findViewById(R.id.checkBox);

        // Both preference states are reloaded on every bind so the row reflects selection or
        // folder changes made since the last bind.
        loadLongSelectData();
        loadData();
        if(IN_INT == 1) {

            // Checks a directory by name under the root Pictures folder. Folders never get a
            // checkbox, and files get one only when not inside a folder.
            File file2 = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), spacecraft2.getName());
            if(file2.isDirectory())
            {
                cb.setVisibility(View.GONE);
            }
            else if(INFOLDER_INT == 0) {
                /////for short clicks menu
                cb.setVisibility(View.VISIBLE);
                // A recycled row shows this item's own flag, not the last item's.
                cb.setChecked(spacecraft2.getCheckBox() == 1);
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles the item's flag between 0 and 1. deleteFiles, MoveFiles and
                        // shareFiles act only on items whose flag is 1.
                        if (spacecraft2.getCheckBox() == 1)
                            spacecraft2.setCheckBox(0);
                        else
                            spacecraft2.setCheckBox(1);
                    }
                });
            }
        }
        else
            cb.setVisibility(View.GONE);
        newFolderB = view.findViewById(R.id.newFolderButton);
        // Populate UI elements with information about the scanned file
        fileNameV.setText(spacecraft2.getName());
        String date2 = "Date: " + spacecraft2.getDate();
        // Removes the "CDT" time-zone text from the displayed date.
        date2 = date2.replace("CDT", "");
        fileDate2.setText(date2);
        File file= new File(spacecraft2.getUri().getPath());

        if(file.isDirectory()){
            // For a folder, the thumbnail is the first non-directory entry found in it. If none is
            // found, the folder itself is decoded, and decodeFile returns null for it.
            file = listFilesForFolder(file);
            Bitmap bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
            imageView.setImageBitmap(bitMap);

        }
        else {
            Bitmap bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
            imageView.setImageBitmap(bitMap);
        }
        // On-click listener for go to FullScreen Activity
        view.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {

                    String name = spacecraft.getName();
                    Uri fileUri = spacecraft.getUri();
                    String filePath = fileUri.getPath();

                    File file = new File(fileUri.getPath());



                    // Only the lengths of this root-level path and the item path are compared. An
                    // equal length is treated as an item directly under Pictures.
                    String outFolderPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + name;
                    loadLongSelectData();
                    // Short clicks do nothing while selection mode is on.
                    if(IN_INT != 1) {
                        if (outFolderPath.length() == filePath.length()) {
                            if (file.isFile()) {
                                Intent selectedFile = new Intent(context, FullScreenActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("Bun_Name", spacecraft.getName());
                                selectedFile.setData(spacecraft.getUri());
                                selectedFile.putExtras(bundle);
                                context.startActivity(selectedFile);
                            } else if (file.isDirectory()) {
                                curentFolder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/";
                                curentNameFolder = file.getName();
                                Intent selectedFile = new Intent(context, Folder.class);
                                selectedFile.setData(spacecraft.getUri());
                                // The folder name and inFolder = 1 are saved before Folder starts,
                                // so it and the filter read the new state. commit writes
                                // synchronously.
                                inFolder = 1;
                                saveData();
                                context.startActivity(selectedFile);
                            }
                        } else if (file.exists()) {
                            Intent selectedFile = new Intent(context, FullScreenActivity.class);
                            selectedFile.setData(spacecraft.getUri());
                            Bundle bundle = new Bundle();
                            bundle.putString("Bun_Name", spacecraft.getName());
                            selectedFile.putExtras(bundle);
                            context.startActivity(selectedFile);
                        } else
                            Toast.makeText(context, "File not Found", Toast.LENGTH_SHORT).show();
                    }
               }
            });

        // On Long Click listener to Edit/Delete file
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                loadData();
                // Long click works only at the root. It turns on selection mode, shows the edit,
                // share, delete and back buttons, and hides new-folder. The context must be a
                // MainActivity for these casts.
                if(INFOLDER_INT == 0) {
                    // Buttons used to Edit and Delet File
                    invisibleEB = ((MainActivity) context).findViewById(R.id.invisibleEditButton);
                    invisibleDB = ((MainActivity) context).findViewById(R.id.invisibleDeleteButton);
                    invisibleSB = ((MainActivity) context).findViewById(R.id.invisibleShareButton);
                    invisibleBB = ((MainActivity) context).findViewById(R.id.invisibleBackButton);
                    searchView = ((MainActivity) context).findViewById(R.id.searchView);
                    newFolderB = ((MainActivity) context).findViewById(R.id.newFolderButton);
                    newFolderB.setVisibility(View.GONE);
                    invisibleEB.setVisibility(View.VISIBLE);
                    invisibleSB.setVisibility(View.VISIBLE);
                    invisibleDB.setVisibility(View.VISIBLE);
                    invisibleBB.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
                    select = 1;
                    saveLongSelectData();
                }
                else
                    Toast.makeText(context,"Long Click not avalible here.", Toast.LENGTH_SHORT ).show();
                // Returning true consumes the long press, so the short-click handler does not also
                // fire.
                return true;
            }
        });
        //layout and set data
        return view;                    // rezults image  to gui
    }
    /**
     * Returns the first non-directory entry in listing order, subfolders included, or the folder
     * itself when none is found. folder must be a readable directory, because listFiles() returns
     * null otherwise.
     */
    public File listFilesForFolder(final File folder) {
        for(final File fileEntry : folder.listFiles()){
            if(fileEntry.isDirectory()){
                File found = listFilesForFolder(fileEntry);
                if(found != fileEntry)
                    return found;
            }
            else{
                System.out.println(fileEntry.getName());
                return fileEntry;
            }
        }
        return folder;
    }
    /**
     * used for filtering file list depending on search
     */

    Filter getFilter(){
        // Created once and reused for every search.
        if(filter == null){
            filter = new CustomFilter();
        }
        return filter;
    }



    /**
     * Save new folder data
     */
    public void saveData() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FOLDER, Context.MODE_PRIVATE);             //creat shared perefernce file
        SharedPreferences.Editor editor = sharedPreferences.edit();                                                            //used to save data to shared
        editor.putString(OUTFOLDER_PATH,curentFolder);
        editor.putString(OUTFOLDER_NAME_PATH,curentNameFolder);
        editor.putInt(OUTFOLDER_INT_INFORLDER,inFolder);
        // commit() rather than apply() so the values are on disk before the next activity reads
        // them.
        editor.commit();
    }
    /**
     * Load new folder data
     */
    public void loadData() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FOLDER, Context.MODE_PRIVATE);     //create and creates shared preferance
        // "0" is the default meaning no folder has been saved. Other code tests for it as "at
        // root".
        INFOLDER_PATH = sharedPreferences.getString(OUTFOLDER_PATH,"0");
        INFOLDER_NAME_PATH = sharedPreferences.getString(OUTFOLDER_NAME_PATH,"0");
        INFOLDER_INT = sharedPreferences.getInt(OUTFOLDER_INT_INFORLDER,0);
    }
    /**
     * save select data
     */
    public void saveLongSelectData() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_SELECT, Context.MODE_PRIVATE);             //creat shared perefernce file
        SharedPreferences.Editor editor = sharedPreferences.edit();                                                            //used to save data to shared
        editor.putInt(OUT_INT, select);
        editor.commit();
    }

    public void loadLongSelectData() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_SELECT, Context.MODE_PRIVATE);     //create and creates shared preferance
        IN_INT = sharedPreferences.getInt(OUT_INT,0);
    }

    /**
     * Function to delete selected************must be at least ONE
     * will delete selected items to be deleted from list
     * delete().
     */
    public void deleteFiles() {
        notifyDataSetChanged();
        loadData();

        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        int i;
       for(i = 0; i < spacecrafts.size(); i++) {

           // The file is resolved by the item's name under root Pictures.
           File file2 = new File(directory, spacecrafts.get(i).getName());

           // If user marked the checkbox for current file will be deleted
           if (spacecrafts.get(i).getCheckBox() == 1) {
               {
                   file2.delete();
               }
           }
       }

        // Selection mode is cleared once the delete pass finishes.
        select = 0;
        saveLongSelectData();

        notifyDataSetChanged();
        // Starts a new MainActivity and finishes the current one so the list is rebuilt from disk.
        // The context must be a MainActivity.
        Intent mCallBackIntent = new Intent(context,MainActivity.class);
        context.startActivity(mCallBackIntent);
        mCallBackIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        ((MainActivity)context).finish();
    }

    public void loadFolderData() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Shared_folder_sel", Context.MODE_PRIVATE);
        INFolderDATA = sharedPreferences.getString("OUTFolderDATA","0");
    }

    public void MoveFiles() {

        loadFolderData();
        // "0" means no target folder was chosen. Nothing is moved, but selection is still cleared
        // and the activity restarted.
        if(INFolderDATA.compareTo("0") != 0) {
            File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File[] files = directory.listFiles();
            for(int i = 0; i < spacecrafts.size(); i++) {
                // The source is resolved by name under root Pictures, so only top-level items are
                // moved.
                File from = new File(directory, spacecrafts.get(i).getName());
                File file2 = files[i];
                // If user marked the checkbox for current file will be moved
                if (spacecrafts.get(i).getCheckBox() == 1) {
                    // The target is INFolderDATA plus the item's name.
                    File to = new File(INFolderDATA,"/"+spacecrafts.get(i).getName());
                    if(from.exists()) {
                        from.renameTo(to);
                        // The scan is sent for the old path so the media store drops the moved
                        // file.
                        Uri myUri = Uri.fromFile(from);                                                          // creat uri to win file
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(myUri);                                                           // sets uri from intent my uri
                        context.sendBroadcast(mediaScanIntent);

                    }
                }
            }
        }
        //Refresh activity after move



        select = 0;
        saveLongSelectData();

        notifyDataSetChanged();
        Intent mCallBackIntent = new Intent(context,MainActivity.class);
        context.startActivity(mCallBackIntent);
        mCallBackIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        ((MainActivity)context).finish();
    }

    public void shareFiles() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        // Collects the URIs of checked items. With none checked, the chooser still opens with an
        // empty stream list.
        for(int i = 0; i < spacecrafts.size(); i++) {
            if (spacecrafts.get(i).getCheckBox() == 1)
                imageUris.add(spacecrafts.get(i).getUri());
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.setType("image/jpeg");
        context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    /**
     * Updtade adapter
     */
    public void updateAdapter() {
        notifyDataSetChanged();
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread. Only
     * the latter touches the adapter's list.
     */
    class CustomFilter extends Filter{
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if(constraint !=null && constraint.length()>0 ){
                // Both the query and names are uppercased, so matching ignores case.
                constraint = constraint.toString().toUpperCase();
                ArrayList<Spacecraft> filters = new ArrayList<Spacecraft>();
                for(int i=0; i<filterList.size(); i++){
                    // The entry is built from the item that matched.
                    File file2 = new File(filterList.get(i).getUri().getPath());
                    System.out.println(filterList.get(i).getName().toUpperCase().contains(constraint));
                    if(filterList.get(i).getName().toUpperCase().contains(constraint) ) {
                        Spacecraft spacecraft = new Spacecraft();
                        spacecraft.setName(file2.getName());
                        spacecraft.setUri(Uri.fromFile(file2));
                        ExifInterface exif = null;
                        try {
                            exif = new ExifInterface(String.valueOf(file2));                // get date
                            String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
                            if (date == null) {

                                // With no EXIF date, the last-modified time is shown as
                                // MM/dd/yyyy.
                                spacecraft.setDate(new SimpleDateFormat("MM/dd/yyyy").format(file2.lastModified()));
                            } else
                                spacecraft.setDate(date);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // An IOException leaves exif null, which takes the same last-modified
                        // fallback.
                        if (exif == null) {

                            spacecraft.setDate(new SimpleDateFormat("MM/dd/yyyy").format(file2.lastModified()));
                        }
                        filters.add(spacecraft);

                    }
                }
                results.count = filters.size();
                results.values = filters;
            }else{
                // An empty or null query returns the full unfiltered list.
                results.count = filterList.size();
                results.values = filterList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the displayed list is replaced. filterList keeps every item for later searches.
            spacecrafts = (ArrayList<Spacecraft>) results.values;
            notifyDataSetChanged();
        }
    }
}
