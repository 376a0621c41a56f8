package com.valmevex.scanhub.app;

import android.net.Uri;

/**
 * One row of the file list: a file or folder in Pictures, its date text and its check flag (1
 * when checked in selection mode).
 */
public class Spacecraft {
    private String name;
    private Uri uri;
    private String date;
    private int checkBox;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCheckBox() {
        return checkBox;
    }

    public void setCheckBox(int checkBox) {
        this.checkBox = checkBox;
    }
}
