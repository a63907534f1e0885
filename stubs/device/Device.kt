// Stands in for the phone's telephony, which Robolectric gives only in part: an SMS service, SIMs
// and the radio's answer to a send. Built on Robolectric's shadows, compiled with the tests.
package io.pellevan.app

import android.Manifest
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.android.internal.telephony.ISms
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

object Device {
    /** Installs an SMS service that answers each call with its defaults, or drops it again. */
    fun smsService(installed: Boolean) {
        // Telephony then asks for the service on each call, rather than keep the one of an earlier test.
        TelephonyManager.disableServiceHandleCaching()
        ShadowServiceManager.addBinderService("isms", ISms::class.java, ISms.Default())
        ShadowServiceManager.setServiceAvailability("isms", installed)
    }

    /** Inserts an active SIM per carrier, ids 1, 2, … in slots 0, 1, …, and grants READ_PHONE_STATE. */
    fun insertSims(vararg carriers: String) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            carriers.mapIndexed { index, carrier ->
                SubscriptionInfoBuilder.newBuilder().setId(index + 1).setSimSlotIndex(index)
                    .setCarrierName(carrier).setDisplayName("SIM ${index + 1}").buildSubscriptionInfo()
            })
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    /**
     * The radio's answer: fires with [resultCode] the sent intent of each message waiting in an SmsManager,
     * then runs the main looper so that the reply reaches the Dart side. Returns the parts it answered for.
     */
    fun answer(resultCode: Int): List<String> {
        val managers = SmsManager::class.java.getDeclaredField("sSubInstances").apply { isAccessible = true }.get(null) as Map<*, *>
        val parts = mutableListOf<String>()
        for (manager in managers.values) {
            val shadow = shadowOf(manager as SmsManager)
            // Only the last message sent through each manager is seen, unlike a real radio, which
            // answers every message.
            val text = shadow.lastSentTextMessageParams
            val multipart = shadow.lastSentMultipartTextMessageParams
            val (sent, sentParts) = when {
                text != null -> text.sentIntent to listOf(text.text)
                // Only the first part's intent fires here, though all parts are counted; a real
                // radio fires the intent of each part.
                multipart != null -> multipart.sentIntents.first() to multipart.parts
                else -> continue
            }
            parts += sentParts
            shadow.clearLastSentTextMessageParams()
            shadow.clearLastSentMultipartTextMessageParams()
            sent.send(resultCode)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return parts
    }
}
