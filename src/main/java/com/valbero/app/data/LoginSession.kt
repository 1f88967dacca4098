package com.valbero.app.data

/** A logged-in X.com session. `auth_token` is the essential cookie; `ct0` (CSRF) is optional. */
data class LoginSession(
    val authToken: String,
    val ct0: String?,
    val userName: String?,
    val screenName: String?,
)
