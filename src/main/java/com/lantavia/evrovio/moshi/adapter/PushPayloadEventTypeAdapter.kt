package com.lantavia.evrovio.moshi.adapter

import bv.f_2
import bv.h_2
import bv.k_2
import bv.r_2
import bv.x_2
import com.lantavia.evrovio.model.push.PushPayloadEventType

class PushPayloadEventTypeAdapter : h_2<PushPayloadEventType>() {
    @f_2
    override fun fromJson(p0: k_2): PushPayloadEventType {
        // Parsing is left to fromString; writing uses the type field, and null writes null.
        return PushPayloadEventType.Companion.fromString(p0.t())
    }

    @x_2
    override fun toJson(p0: r_2, p1: PushPayloadEventType?) {
        p0.V(p1?.type)
    }
}
