package com.lantavia.evrovio.moshi.adapter

import bv.f_2
import bv.h_2
import bv.k_2
import bv.r_2
import bv.x_2
import java.util.Date

class DateToLongAdapter : h_2<Date>() {

    @f_2
    override fun fromJson(p0: k_2): Date {
        // The read value is used as epoch milliseconds, which Date(long) expects.
        return Date(p0.p())
    }

    @x_2
    override fun toJson(p0: r_2, p1: Date?) {
        p0.U(p1?.time)
    }
}
