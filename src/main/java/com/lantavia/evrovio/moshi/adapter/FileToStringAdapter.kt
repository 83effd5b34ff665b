package com.lantavia.evrovio.moshi.adapter

import bv.f_2
import bv.h_2
import bv.k_2
import bv.r_2
import bv.x_2
import java.io.File

class FileToStringAdapter : h_2<File>() {

    @f_2
    override fun fromJson(p0: k_2): File {
        return File(p0.t())
    }

    @x_2
    override fun toJson(p0: r_2, p1: File?) {
        p0.V(p1?.path)
    }
}
