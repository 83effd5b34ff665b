package com.lantavia.evrovio.moshi.adapter

import android.graphics.Bitmap
import bv.f_2
import bv.h_2
import bv.k_2
import bv.r_2
import bv.x_2
import com.lantavia.evrovio.util.BitmapToStringConverter

class BitmapToStringAdapter : h_2<Bitmap>() {

    @f_2
    override fun fromJson(reader: k_2): Bitmap? {
        val encoded = reader.t()
        return BitmapToStringConverter.decode(encoded)
    }

    @x_2
    override fun toJson(writer: r_2, bitmap: Bitmap?) {
        // A null bitmap reaches the writer as null instead of being encoded; encoding and decoding
        // both go through BitmapToStringConverter.
        writer.V(bitmap?.let { BitmapToStringConverter.encode(it) })
    }
}
