/*
 * Holds a private suspending function whose body does nothing.
 */
package com.valbero.app.data

private suspend fun downloadToFilePause() {
}
