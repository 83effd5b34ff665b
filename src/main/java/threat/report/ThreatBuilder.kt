package threat.report

import org.json.JSONObject

/**
 * Builder class to create a threat object
 * @param objectType String
 * @param threatObject JSONObject | String
 * @param threatName String
 * @param threatType String
 */
class ThreatBuilder internal constructor(
    objectType: String,
    threatObject: Any,
    threatName: String,
    threatType: String) {


    /**
     * The public constructors limit threatObject to a JSONObject or a String; the Any constructor
     * is internal.
     */
    constructor(objectType: String, threatObject: JSONObject, threatName: String, threatType: String) : this(objectType, threatObject as Any, threatName, threatType)

    constructor(objectType: String, threatObject: String, threatName: String, threatType: String) : this(objectType, threatObject as Any, threatName, threatType)

    /**
     * One Threat per builder; getThreat returns this same instance, so a later withThreatSubtype
     * also changes a threat already handed out.
     */
    private val threat = Threat(objectType, threatObject, threatName, threatType)

    /**
     * Get the threat object
     * @return the threat object
     */
    fun getThreat(): Threat {
        return threat
    }

    /**
     * Set the threat subtype
     * @param threatSubtype String value for the threat subtype
     * @return the builder object
     */
    fun withThreatSubtype(threatSubtype: String): ThreatBuilder {
        threat.setThreatSubtype(threatSubtype)
        // Returns the builder so calls can be chained.
        return this
    }


}
