package com.bd.android.shared.cloudcom;

import i90.d_2;

import http.annotations.a_2;
import http.annotations.o_2;
import http.annotations.y_2;

import z40.h0_2;
import z40.j0_2;

/**
 * CloudFileUploader builds one such call per server it tries.
 */
public interface IFileUploadService {

    @o_2
    d_2<j0_2> uploadFile(@y_2 String server,
                         @a_2 h0_2 fileBody);

}
