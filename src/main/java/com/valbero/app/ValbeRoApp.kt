package com.valbero.app

import android.app.Application
import okhttp3.OkHttpClient

/** The application object: the one OkHttp client and the stores and repository every screen shares. */
class ValbeRoApp : Application() {

    val okHttp: OkHttpClient by lazy { OkHttpClient() }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: ValbeRoApp
            private set
    }
}
