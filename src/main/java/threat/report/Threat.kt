/*
 * Holds one detected threat, made of four required identifying fields plus optional report
 * metadata, and turns it into the JSON object sent to the server. Equality and hashing use only
 * the four constructor fields, so the mutable metadata can change without changing a threat's
 * identity. The subtype is private and can be set only through setThreatSubtype from within the
 * module.
 */
package threat.report

import org.json.JSONObject

/**
 * Threat class representing a threat object
 * @param objectType String
 * @param threatObject Any
 * @param threatName String
 * @param threatType String
 */
class Threat internal constructor(
    val objectType: String,
    val threatObject: Any,
    val threatName: String,
    val threatType: String) {

        private var threatSubtype: String? = null
        var blocked: Int? = null
        var timestamp: String? = null
        var appId: String? = null
        var rcaId: String? = null
        var reportId: String? = null
        var detectionModule: String? = null

    /**
     * Required keys are always written; putOpt skips a key whose value is null, so unset metadata
     * is left out of the JSON rather than sent as null.
     */
    fun toJson(): JSONObject {
        val json = JSONObject();
        json.put("object_type", objectType);
        // threatObject goes in as given, so a JSONObject nests as an object and a String becomes a
        // plain string value.
        json.put("object", threatObject)
        json.put("threat", threatName);
        json.put("threat_type", threatType);
        json.putOpt("threat_subtype", threatSubtype)
        json.putOpt("blocked", blocked);
        json.putOpt("timestamp", timestamp);
        json.putOpt("app_id", appId);
        json.putOpt("rca_id", rcaId);
        json.putOpt("report_id", reportId);
        json.putOpt("detection_module", detectionModule);
        return json
    }

    internal fun setThreatSubtype(threatSubtype: String?) {
        this.threatSubtype = threatSubtype
    }

    /**
     * Two threats that differ only in blocked, timestamp or other metadata compare equal, which
     * matters when they are kept in sets or used as map keys.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Threat) return false
        if (objectType != other.objectType) return false
        if (threatObject != other.threatObject) return false
        if (threatName != other.threatName) return false
        if (threatType != other.threatType) return false
        return true
    }

    override fun hashCode(): Int {
        var result = objectType.hashCode()
        result = 31 * result + threatObject.hashCode()
        result = 31 * result + threatName.hashCode()
        result = 31 * result + threatType.hashCode()
        return result
    }

    override fun toString(): String {
        return "Threat(objectType=$objectType, threatObject=$threatObject, threatName=$threatName, threatType=$threatType)"
    }


}
