/*
 * Retrofit interface for a single multipart POST to /fileUpload/ that sends a file part and a
 * "name" text part.
 */
package com.valmevex.scanhub.app;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface Client {
    @Multipart
    @POST("/fileUpload/")
    Call<UploadObject> uploadFile(@Part MultipartBody.Part image, @Part("name") RequestBody name);
}
