/*
 * Holds one post's media files under their shared key and platform.
 */
package com.valbero.app.ui.downloads

import com.valbero.app.data.Platform

data class PostGroup(val key: String, val items: List<SavedMedia>, val platform: Platform = Platform.X)
