package auth

/** The bearer tokens a cloud request is sent with: access token and refresh token. */
data class TokenPair(val accessToken: String, val refreshToken: String)
