// Stand-in for com.google.android.gms:play-services-identity-credentials (not served by any registry here): only the members this project calls.
package com.google.android.gms.identitycredentials;

/**
 * The answer to registering credentials. The project only passes it through as a type, so it carries no data.
 */
public final class RegistrationResponse {
}
