// Stand-in for com.google.android.gms:play-services-identity-credentials (not served by any registry here): only the members this project calls.
package com.google.android.gms.identitycredentials;

/**
 * The handle returned for a pending credential import. The project only passes it through as a type, so it carries no data.
 */
public final class PendingImportCredentialsHandle {
}
