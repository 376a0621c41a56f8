package com.valmevex.scanhub.app;

/**
 * Reply of Client.uploadFile, read from the server's JSON by the caller's Gson converter.
 */
public class UploadObject {
    private String success;

    public String getSuccess() {
        return success;
    }
}
