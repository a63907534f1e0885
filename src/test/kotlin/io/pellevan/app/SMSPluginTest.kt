package io.pellevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SMSPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(activity.get())

    @Test
    fun startRegistersThePluginUntilTheActivityIsDestroyed() {
        assertTrue(dart.call("getSimCards").value is List<*>)
        activity.destroy()
        assertEquals("notImplemented", dart.call("getSimCards").value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", dart.call("sendMms").value)
    }
}
