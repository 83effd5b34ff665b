package com.lantavia.evrovio.moshi.adapter

import bv.f_2
import bv.h_2
import bv.k_2
import bv.r_2
import bv.x_2
import com.google.gson.Gson
import qt.m_2

class MoshiGsonObjectAdapter : h_2<m_2>() {

    @f_2
    override fun fromJson(p0: k_2): m_2? {
        // The whole value is read as raw text, and a new Gson instance parses it on every call.
        val jsonObject = p0.s().use { it.f2() }
        val gson = Gson()

        return gson.h(jsonObject, m_2::class.java)
    }

    @x_2
    override fun toJson(p0: r_2, p1: m_2?) {
        p0.V(p1.toString())
    }
}
