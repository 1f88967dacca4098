/*
 * Forwards a job id to the view model's cancel call.
 */
package com.valbero.app.ui.home

internal class HomeScreenCancelHandler(
    private val model: HomeViewModel,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        model.cancel(it)
    }
}
