/*
 * Prints each channel reply: first the two SIM queries, then a send built from system properties,
 * whose reply is printed only after Device.answer has fired the radio's result, so the last line
 * shows the final outcome.
 */
package io.pellevan.app

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The program's start, run by the README's start command and not by `mvn -B test`: a phone with an
 * SMS service and the SIMs in -Dsims, MainActivity launched, then the Dart side's calls with -Dphone,
 * -Dmessage and -DsubscriptionId, and the radio's answer -DradioResult.
 */
@RunWith(RobolectricTestRunner::class)
class SmsExample {
    @Test
    fun run() {
        Device.smsService(installed = true)
        // -Dsims=Carrier A,Carrier B gives SIMs with ids 1 and 2; without it no SIM is inserted,
        // though READ_PHONE_STATE is still granted.
        Device.insertSims(*System.getProperty("sims")?.split(",")?.toTypedArray() ?: emptyArray())
        val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        for (method in listOf("getSimCards", "isDualSim")) println("$method -> ${dart.call(method).value}")
        // Unset properties are dropped, so a missing phone or message reaches the plugin as an
        // absent key and gets INVALID_ARGS; a non-numeric -DsubscriptionId throws here.
        val arguments = mapOf(
            "phoneNumber" to System.getProperty("phone"),
            "message" to System.getProperty("message"),
            "subscriptionId" to System.getProperty("subscriptionId")?.toInt()
        ).filterValues { it != null }
        val reply = dart.call("sendSms", arguments)
        // Without -DradioResult the radio reports success.
        val radioResult = System.getProperty("radioResult")?.toInt() ?: Activity.RESULT_OK
        println("radio answered $radioResult for ${Device.answer(radioResult).size} part(s)")
        println("sendSms $arguments -> ${reply.value}")
    }
}
