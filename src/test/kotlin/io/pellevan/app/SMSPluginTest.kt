/*
 * Drives SMSPlugin through DartSide on a Robolectric-built MainActivity and checks each channel
 * reply against what Device stages: SIMs, READ_PHONE_STATE, the SMS service and the radio's
 * answer. A send replies only after Device.answer fires the sent intent and idles the main looper,
 * so tests read a Reply before and after that. JUnit builds a new instance per test, so each test
 * gets its own activity, plugin and channel from the field initialisers.
 */
package io.pellevan.app

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SMSPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() runs onCreate, which attaches the plugin, so every test can call the channel at
     * once.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(activity.get())
    private val number = "+49 151 2345678"

    /**
     * The entry the plugin is expected to report per SIM: slot 0 shows as "SIM 1", and phoneNumber
     * is null because Device gives SIMs no number.
     */
    private fun sim(id: Int, slot: Int, carrier: String) =
        mapOf("subscriptionId" to id, "slotIndex" to slot, "carrierName" to carrier, "displayName" to "SIM ${slot + 1}", "phoneNumber" to null)

    private fun send(vararg arguments: Pair<String, Any>) = dart.call("sendSms", mapOf(*arguments))

    @Suppress("DEPRECATION")
    private fun simSms(id: Int) = shadowOf(SmsManager.getSmsManagerForSubscriptionId(id))

    private fun failed(error: String) = mapOf("success" to false, "error" to error)

    @Test
    fun startRegistersThePluginUntilTheActivityIsDestroyed() {
        // While the activity lives the channel has a handler; after destroy it answers
        // notImplemented, as a channel with no handler does.
        assertTrue(dart.call("getSimCards").value is List<*>)
        activity.destroy()
        assertEquals("notImplemented", dart.call("getSimCards").value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", dart.call("sendMms").value)
    }

    @Test
    fun simCardsWithoutReadPhoneStateAreThePlaceholder() {
        Device.insertSims("Carrier A", "Carrier B")
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        // The denied permission hides both inserted SIMs: the reply is one placeholder entry with
        // id -1 in slot 0.
        assertEquals(listOf(sim(-1, 0, "Default SIM")), dart.call("getSimCards").value)
    }

    @Test
    fun simCardsListTheActiveSubscriptions() {
        Device.insertSims("Carrier A", "Carrier B")
        assertEquals(listOf(sim(1, 0, "Carrier A"), sim(2, 1, "Carrier B")), dart.call("getSimCards").value)
    }

    @Test
    fun dualSimNeedsTwoSimsAndReadPhoneState() {
        Device.insertSims("Carrier A", "Carrier B")
        assertEquals(true, dart.call("isDualSim").value)
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        // The order matters: two SIMs with the permission give true, denying it gives false, and
        // inserting one SIM grants the permission again, so the last false comes from the SIM
        // count alone.
        assertEquals(false, dart.call("isDualSim").value)
        Device.insertSims("Carrier A")
        assertEquals(false, dart.call("isDualSim").value)
    }

    @Test
    fun shortMessageGoesThroughTheDefaultManagerAndRepliesOnceSent() {
        Device.smsService(installed = true)
        val reply = send("phoneNumber" to number, "message" to "Hello")
        assertEquals(number, shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams.destinationAddress)
        // The message has gone out but the radio has not answered, so the Reply still holds its
        // initial value.
        assertEquals("no reply", reply.value)
        assertEquals(listOf("Hello"), Device.answer(Activity.RESULT_OK))
        assertEquals(mapOf("success" to true, "status" to "sent"), reply.value)
    }

    @Test
    fun longMessageGoesInPartsThroughItsSimAndARadioErrorComesBackAsText() {
        Device.smsService(installed = true)
        Device.insertSims("Carrier A", "Carrier B")
        // 400 GSM 7-bit characters exceed the 160 of one SMS, so the text goes multipart through
        // the manager of subscription 2.
        val reply = send("phoneNumber" to number, "message" to "x".repeat(400), "subscriptionId" to 2)
        assertEquals(number, simSms(2).lastSentMultipartTextMessageParams.destinationAddress)
        // Multipart messages carry 153 characters per part, so 400 splits into 153 + 153 + 94,
        // three parts.
        assertEquals(3, Device.answer(SmsManager.RESULT_ERROR_NO_SERVICE).size)
        assertEquals(failed("No service"), reply.value)
    }

    @Test
    fun twoSendsInFlightEachGetTheirOwnReply() {
        Device.smsService(installed = true)
        Device.insertSims("Carrier A", "Carrier B")
        val first = send("phoneNumber" to number, "message" to "Hello")
        val second = send("phoneNumber" to number, "message" to "Hello", "subscriptionId" to 2)
        // Fires the second message's sent intent by hand with the unmapped code 99; its params are
        // not cleared, so the later answer fires it again.
        simSms(2).lastSentTextMessageParams.sentIntent.send(99)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("no reply", first.value)
        // A result code with no known text comes back as "Unknown error: " followed by the code.
        assertEquals(failed("Unknown error: 99"), second.value)
        // The radio's answer, for both messages, reaches only the send still waiting.
        Device.answer(Activity.RESULT_OK)
        assertEquals(mapOf("success" to true, "status" to "sent"), first.value)
        assertEquals(failed("Unknown error: 99"), second.value)
    }

    @Test
    fun missingNumberOrMessageIsAnErrorAndSendsNothing() {
        Device.smsService(installed = true)
        assertEquals("error INVALID_ARGS", send("message" to "Hello").value)
        assertEquals("error INVALID_ARGS", send("phoneNumber" to number).value)
        // An empty list from answer shows that no manager holds a pending message.
        assertEquals(emptyList<String>(), Device.answer(Activity.RESULT_OK))
    }

    @Test
    fun shortAndPremiumNumbersAreBlockedAndSendNothing() {
        Device.smsService(installed = true)
        for (premium in listOf("1900", "+123", "0900 123 4567", "+1 900 555 1234")) {
            // The number is the assertion's message, so a failure names the number that got
            // through.
            assertEquals(premium, failed("Sending to short/premium numbers is blocked"), send("phoneNumber" to premium, "message" to "Hello").value)
        }
        assertEquals(emptyList<String>(), Device.answer(Activity.RESULT_OK))
    }

    @Test
    fun withoutAnSmsServiceTheSendFails() {
        Device.smsService(installed = false)
        // The service is registered but marked unavailable, and the plugin replies with a failure
        // instead of an error.
        assertEquals(failed("Sms is not supported"), send("phoneNumber" to number, "message" to "Hello").value)
    }
}
