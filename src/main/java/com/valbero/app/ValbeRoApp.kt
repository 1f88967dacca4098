package com.valbero.app

import android.app.Application
import com.valbero.app.data.BilibiliLoginStore
import com.valbero.app.data.DownloadRepository
import com.valbero.app.data.LoginStore
import com.valbero.app.data.XApiClient
import com.valbero.app.util.UpdateManager
import okhttp3.OkHttpClient

/** The application object: the one OkHttp client and the stores and repository every screen shares. */
class ValbeRoApp : Application() {

    val okHttp: OkHttpClient by lazy { OkHttpClient() }
    val loginStore: LoginStore by lazy { LoginStore(this) }
    val bilibiliLoginStore: BilibiliLoginStore by lazy { BilibiliLoginStore(this) }
    val repository: DownloadRepository by lazy { DownloadRepository(this, XApiClient(okHttp, loginStore), loginStore) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        UpdateManager.init(this)
        // Downloads that were still pending when the process ended start again.
        repository.restorePendingTasks()
    }

    companion object {
        lateinit var instance: ValbeRoApp
            private set
    }
}
