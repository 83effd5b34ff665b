/*
 * Retrofit service whose single call POSTs a prebuilt request body to the absolute URL passed as
 * server and returns the raw response body.
 */
package com.bd.android.shared.cloudcom;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public interface IFileUploadService {

    @POST
    Call<ResponseBody> uploadFile(@Url String server,
                         @Body RequestBody fileBody);

}
