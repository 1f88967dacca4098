/*
 * Lists the three media categories: video, GIF and photo.
 */
package com.valbero.app.data

enum class MediaKind { VIDEO, GIF, PHOTO }
