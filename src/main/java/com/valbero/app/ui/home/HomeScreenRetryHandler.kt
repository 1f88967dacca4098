/*
 * Forwards a job id to the view model's retry call.
 */
package com.valbero.app.ui.home

internal class HomeScreenRetryHandler(
    private val model: HomeViewModel,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        model.retryJob(it)
    }
}
