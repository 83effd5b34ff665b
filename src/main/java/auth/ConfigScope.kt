package auth

/** The scope a token refresh runs in, handed to the refresh lambda when a request is refused with 401. */
class ConfigScope
