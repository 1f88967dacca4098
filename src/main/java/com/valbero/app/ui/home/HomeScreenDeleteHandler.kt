/*
 * Forwards a job id to the view model's job deletion call.
 */
package com.valbero.app.ui.home

internal class HomeScreenDeleteHandler(
    private val model: HomeViewModel,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        model.deleteJob(it)
    }
}
