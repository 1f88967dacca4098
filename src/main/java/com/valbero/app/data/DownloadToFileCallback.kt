/*
 * Holds a file-private suspending callback whose body does nothing when invoked.
 */
package com.valbero.app.data

private val downloadToFileCallback: suspend () -> Unit = {}
