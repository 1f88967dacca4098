/*
 * As an object, one shared instance serves every list that uses it.
 */
package com.valbero.app.ui.home

// Default content type for list items: always null.
object HomeScreenNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
