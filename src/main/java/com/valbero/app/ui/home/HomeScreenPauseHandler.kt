/*
 * Forwards a job id to the view model's pause toggle call.
 */
package com.valbero.app.ui.home

internal class HomeScreenPauseHandler(
    private val model: HomeViewModel,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        model.togglePause(it)
    }
}
