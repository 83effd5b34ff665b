package jwt

import cloud.altaria.EcdsaSignature
import cloud.altaria.JwtKey
import cloud.altaria.JwtToken
import support.Logger
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.InvalidParameterSpecException

object JwtSignatureValidator {

    private fun decodeBase64Url(coord: String): ByteArray {
        val stringCoord = java.util.Base64.getDecoder().decode(coord.replace("-", "+").replace("_", "/"))
        return stringCoord
    }

    /**
     * Build an ECPublicKey from base64url coordinates.
     *
     * @param jwtKey the JwtKey containing x and y coordinates as base64url strings
     * @param ecGenParam the name of the EC curve to use
     * */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class, InvalidParameterSpecException::class)
    fun buildEcPublicKey(jwtKey: JwtKey, ecGenParam: String): ECPublicKey {
        val algorithmParameters = AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec(ecGenParam))
        }
        val ecParameterSpec = algorithmParameters.getParameterSpec(java.security.spec.ECParameterSpec::class.java)

        val xBytes = decodeBase64Url(jwtKey.x)
        val yBytes = decodeBase64Url(jwtKey.y)
        val ecPoint = java.security.spec.ECPoint(BigInteger(1, xBytes), BigInteger(1, yBytes))
        val publicKeySpec = ECPublicKeySpec(ecPoint, ecParameterSpec)
        val keyFactory = KeyFactory.getInstance("EC")
        return keyFactory.generatePublic(publicKeySpec) as ECPublicKey
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class, InvalidParameterSpecException::class)
    fun verifyToken(token: JwtToken, key: JwtKey): Boolean {
        val signature = token.getSignature()
        val ecKey = buildEcPublicKey(key, signature.getCurveName())

        return verifyEs256Signature(
            signature = signature,
            header = token.header,
            payload = token.payload,
            publicKey = ecKey
        )
    }

    /**
     * Verify ES256 signature
     *
     * @param signature the EcdsaSignature containing r and s components
     * @param header the base64url encoded header part
     * @param payload the base64url encoded payload part
     * @param publicKey the ECPublicKey to use for verification
     *
     * @return true if the signature is valid, false otherwise
     */
    fun verifyEs256Signature(signature: EcdsaSignature, header: String, payload: String, publicKey: ECPublicKey): Boolean {
        // Java's Signature with SHA256withECDSA expects DER-encoded signatures.
        // Convert raw (r || s) to DER and verify over header.payload bytes.
        return try {
            val signatureObject = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(publicKey)
                update(header.toByteArray(Charsets.UTF_8))
                update('.'.code.toByte())
                update(payload.toByteArray(Charsets.UTF_8))
            }
            val derSignature = signature.toDerSignature()
            signatureObject.verify(derSignature)
        } catch (e: Exception) {
            Logger.log("JwtSignatureValidator","verifySignatureES256: Error verifying signature: ${e.message}")
            false
        }

    }
}
