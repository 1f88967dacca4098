package com.valbero.app.ui.downloads

// Default content type for lazy list items: none
internal val NULL_KEY_FN = { _: Any? -> null }
