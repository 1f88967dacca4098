package com.valbero.app.data

/** Error carrying a string resource id ([messageRes]) for its message. */
class XiaohongshuException(val messageRes: Int) : Exception("xiaohongshu error ${messageRes}")
