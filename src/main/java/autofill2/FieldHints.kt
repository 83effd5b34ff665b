/*
 * Holds lists of field-description phrases grouped by kind (personal details, login, card), which
 * are concatenated into broader lists and finally into allHints. HintMatcher.containsAnyHint
 * lowercases each hint before an exact comparison, so camelCase entries such as "postalAddress"
 * match only the lowercase text "postaladdress".
 */
package autofill2

object FieldHints {
    val firstNameHints = listOf(
        "first name",
        "firstname"
    )

    val lastNameHints = listOf(
        "last name",
        "lastname",
        "surname"
    )

    val regionHints = listOf(
        "county",
        "state"
    )

    val phoneHints = listOf(
        "phone number",
        "phonenumber",
        "mobile number",
        "mobilenumber",
        "phone"
    )

    val companyHints = listOf(
        "company"
    )

    val countryHints = listOf(
        "country"
    )

    val addressHints = listOf(
        "address",
        "street address",
        "street address city",
        "postalAddress"
    )

    /**
     * Kotlin initialises object properties in declaration order, so each combined list must be
     * declared after the lists it concatenates, or initialisation fails.
     */
    val personalInfoHints = firstNameHints + lastNameHints + regionHints +
            phoneHints + companyHints + countryHints + addressHints

    /**
     * Order does not matter for matching, and the repeated "username" entry changes no match
     * result.
     */
    val usernameHints = listOf(
        "login-username",
        "username",
        "user name",
        "user name username",
        "usernameoremail",
        "email",
        "email_address",
        "email address",
        "your email address",
        "email or phone number",
        "email or phone",
        "mobile number or email",
        "email or username",
        "email address or mobile number",
        "email address or member id",
        "username or email address",
        "phone, email, or username",
        "signup or login with email",
        "username",
        "emailAddress"
    )

    val passwordHints = listOf(
        "password_input",
        "password"
    )

    /**
     * Concatenation keeps duplicates, with usernameHints first.
     */
    val loginHints = usernameHints + passwordHints

    val cardNameHints = listOf(
        "name on card"
    )

    val cardNumberHints = listOf(
        "credit card number",
        "creditCardNumber"
    )

    val cardSecurityCodeHints = listOf(
        "cvv",
        "cvc",
        "security code",
        "creditCardSecurityCode"
    )

    val cardExpiryMonthHints = listOf(
        "expiry month",
        "creditCardExpirationMonth"
    )

    val cardExpiryYearHints = listOf(
        "expiry year",
        "creditCardExpirationYear"
    )

    val creditCardHints = cardNameHints + cardNumberHints + cardSecurityCodeHints +
            cardExpiryMonthHints + cardExpiryYearHints

    /**
     * These four extra entries belong to no group list, so only checks against allHints can match
     * them.
     */
    val allHints =
        personalInfoHints + loginHints + creditCardHints + listOf(
            "postalCode",
            "name",
            "creditCardExpirationDate",
            "creditCardExpirationDay",
        )

}
