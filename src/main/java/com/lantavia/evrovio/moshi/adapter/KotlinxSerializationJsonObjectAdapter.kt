package com.lantavia.evrovio.moshi.adapter

import bv.f_2
import bv.h_2
import bv.k_2
import bv.r_2
import bv.x_2
import n40.a0_2
import n40.b_2
import n40.c_2
import n40.d0_2
import n40.g0_2
import n40.i_2
import n40.j_2
import n40.v_2

class KotlinxSerializationJsonObjectAdapter : h_2<d0_2>() {
    private val json: b_2 = v_2.b(null, { builder ->
        builder.c(true)
        builder.d(true)
    }, 1, null)

    @f_2
    override fun fromJson(reader: k_2): d0_2? {
        val token = reader.v()
        if (token == k_2.c_2.NULL) {
            reader.r()
            return null
        }

        // Any token other than null or an object start also yields null instead of an error.
        if (token != k_2.c_2.BEGIN_OBJECT) {
            reader.d0()
            return null
        }

        // The whole object is read as raw text and then parsed by json.
        val jsonString = reader.s().use { it.f2() }

        // Text that fails to parse gives an empty object rather than null.
        return try {
            j_2.k(json.f(jsonString))
        } catch (e: Exception) {
            d0_2(emptyMap())
        }
    }

    @x_2
    override fun toJson(writer: r_2, value: d0_2?) {
        // A null value is written with writer.r, as a0_2 elements are below.
        if (value == null) {
            writer.r()
            return
        }

        writer.c()
        for ((key, element) in value) {
            writer.q(key)
            writeJsonElement(writer, element)
        }
        writer.i()
    }

    private fun writeJsonElement(writer: r_2, element: i_2) {
        when (element) {
            is g0_2 -> {
                // Quoted content always stays a string, so "42" in quotes is not turned into a
                // number.
                if (element.g()) {
                    writer.V(element.b())
                } else {
                    // Unquoted content is written as a boolean or number when it parses as one
                    val primitiveValue = element.b()
                    when {
                        primitiveValue == "true" -> writer.Y(true)
                        primitiveValue == "false" -> writer.Y(false)
                        primitiveValue.toDoubleOrNull() != null -> {
                            // A decimal point selects Double, otherwise Long; e.g. 2.0 is written
                            // as a double and 7 as a long.
                            if (primitiveValue.contains('.')) {
                                writer.P(primitiveValue.toDouble())
                            } else {
                                writer.Q(primitiveValue.toLong())
                            }
                        }
                        else -> writer.V(primitiveValue)
                    }
                }
            }
            is a0_2 -> writer.r()
            is d0_2 -> {
                writer.c()
                for ((key, value) in element) {
                    writer.q(key)
                    writeJsonElement(writer, value)
                }
                writer.i()
            }
            is c_2 -> {
                writer.a()
                for (arrayElement in element) {
                    writeJsonElement(writer, arrayElement)
                }
                writer.f()
            }
        }
    }
}
