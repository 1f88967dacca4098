/*
 * Loads resources through the application context under Robolectric and compares their ids and
 * values with fixed expectations. The checks cover a string of the app, a string of the androidx
 * core library and a color state list of the Compose UI library.
 */
package com.valbero.app

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Guards the build's own risks: public.xml pinning, merged library resources, the lStar alias. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    @Test fun appAndLibraryStringsResolveByTheirIds() {
        assertEquals(0x7f0b0010, R.string.app_name)
        assertEquals("ValbeRo", ctx.getString(R.string.app_name))
        assertEquals("999+", ctx.getString(androidx.core.R.string.status_bar_notification_info_overflow))
    }

    @Test fun selectorColorLoadsThroughAndroidxCore() {
        val csl = ContextCompat.getColorStateList(ctx, androidx.compose.ui.R.color.vector_tint_color)
        // The ARGB literal exceeds Int's range and so is a Long in Kotlin; toInt gives the signed
        // Int that defaultColor returns.
        assertEquals(0xFF0000FF.toInt(), csl!!.defaultColor)
    }
}
