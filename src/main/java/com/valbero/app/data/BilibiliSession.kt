/*
 * Holds one login's cookie header and its optional profile fields.
 */
package com.valbero.app.data

data class BilibiliSession(
    val cookieHeader: String,
    val userId: String?,
    val userName: String?,
    val vipLabel: String?
)
