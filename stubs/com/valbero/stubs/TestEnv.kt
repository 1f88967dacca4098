// Does for tests and the start what the device and its system services would: starts the stand-in
// servers with an empty store, installs the stand-in media store, and runs what androidx.startup
// initialises on a device (WorkManager), as a fresh process would.
package com.valbero.stubs

import android.content.Context
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import androidx.work.impl.WorkManagerImpl

object TestEnv {
    fun setUp() {
        Stubs.start()
        Stubs.reset()
        StubMediaStore.install()
        // Robolectric keeps static state between tests that a new process would not have.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        AppInitializer.getInstance(ApplicationProvider.getApplicationContext<Context>())
            .initializeComponent(WorkManagerInitializer::class.java)
    }
}
