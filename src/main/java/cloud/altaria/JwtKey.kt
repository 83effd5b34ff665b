package cloud.altaria

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a JSON Web Key (JWK) with its components and properties
 */
@Serializable
@SerialName("com.lantavia.shared_mobile.sdk.cloudcom.jwt.JwtKey")
data class JwtKey(
    @SerialName("kty") val kty: String,
    @SerialName("x") val x: String,
    @SerialName("y") val y: String,
    @SerialName("crv") val crv: String,
    @SerialName("use") val use: String,
    @SerialName("alg") val alg: String,
    @SerialName("kid") val kid: String,
)
