/*
 * Lists credential error kinds, each paired with a fixed camel-case string code.
 */
package credential2

enum class CredentialErrorType(val code: String) {
    TYPE_NO_CREDENTIAL("typeNoCredential"),
    TYPE_USER_CANCELLED("typeUserCancelled"),
    TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION("typeProviderConfigurationException"),
    OTHER_ERROR("otherError")
}
