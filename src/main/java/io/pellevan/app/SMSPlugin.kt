/*
 * Exposes SMS sending and SIM listing to Flutter over a method channel, and onMethodCall routes
 * sendSms, getSimCards and isDualSim to private helpers. For sendSms, the number is first screened
 * by isShortOrPremiumNumber. An SmsManager is then chosen for the requested subscription, and a
 * one-shot broadcast receiver is registered for an action unique to that send. The Dart call is
 * answered only when that broadcast arrives or an exception is caught. The channel and application
 * context are set in onAttachedToEngine, before any call can reach the handler.
 */
package io.pellevan.app

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * One instance serves the whole engine; activity follows the host activity across configuration
 * changes and is null between a detach and the next attach.
 */
class SMSPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    companion object {
        private const val TAG = "PelleVan"
        /**
         * The Dart side must open a MethodChannel with exactly this name for its calls to reach
         * onMethodCall.
         */
        private const val CHANNEL_NAME = "com.example.pellevan/sms"
    }

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private var activity: Activity? = null
    /**
     * Incremented before each send, so the first SMS uses 1; it is never reset while this instance
     * lives, which keeps every send's actions and request codes distinct.
     */
    private var smsRequestCode = 0

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Receivers are registered on this application context rather than on the activity, so a
        // pending send still gets its broadcast after the activity is recreated.
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        Log.d(TAG, "SMSPlugin attached to engine")
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        Log.d(TAG, "SMSPlugin attached to activity")
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
        Log.d(TAG, "SMSPlugin detached from activity")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only new calls are cut off here; receivers from sends still in flight stay registered
        // until their own broadcast arrives and they unregister themselves.
        channel.setMethodCallHandler(null)
        Log.d(TAG, "SMSPlugin detached from engine")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "sendSms" -> {
                val phoneNumber = call.argument<String>("phoneNumber")
                val message = call.argument<String>("message")
                val subscriptionId = call.argument<Int>("subscriptionId")
                
                // Missing phoneNumber or message is the only case answered through result.error;
                // blocked numbers, send failures and exceptions all come back as a success map
                // whose success key is false.
                if (phoneNumber != null && message != null) {
                    sendSmsWithSubscription(phoneNumber, message, subscriptionId, result)
                } else {
                    result.error("INVALID_ARGS", "Phone number and message are required", null)
                }
            }
            "getSimCards" -> {
                result.success(getSimCards())
            }
            "isDualSim" -> {
                result.success(isDualSim())
            }
            else -> result.notImplemented()
        }
    }
    
    /**
     * Reading subscriptions needs READ_PHONE_STATE; without it the permission branch is skipped
     * and only the fallback entry below is returned.
     */
    private fun getSimCards(): List<Map<String, Any?>> {
        val simCards = mutableListOf<Map<String, Any?>>()
        
        val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val subscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
            // A null list is treated like an empty one. From Android 13 on, phoneNumber is always
            // reported as null instead of reading subInfo.number.
            subscriptionInfoList?.forEach { subInfo ->
                simCards.add(mapOf(
                    "subscriptionId" to subInfo.subscriptionId,
                    "slotIndex" to subInfo.simSlotIndex,
                    "carrierName" to subInfo.carrierName?.toString(),
                    "displayName" to subInfo.displayName?.toString(),
                    "phoneNumber" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) null else subInfo.number
                ))
            }
        }
        
        // If no SIM cards found, return default
        if (simCards.isEmpty()) {
            // Added when permission is missing or no subscription is active, so the result is
            // never empty. Its INVALID_SUBSCRIPTION_ID is negative, which makes
            // sendSmsWithSubscription use the default SmsManager.
            simCards.add(mapOf(
                "subscriptionId" to SubscriptionManager.INVALID_SUBSCRIPTION_ID,
                "slotIndex" to 0,
                "carrierName" to "Default SIM",
                "displayName" to "SIM 1",
                "phoneNumber" to null
            ))
        }
        
        return simCards
    }
    
    /**
     * True only with the permission granted and at least two active subscriptions; one SIM, a null
     * list or a missing permission all give false.
     */
    private fun isDualSim(): Boolean {
        val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val subscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
            return subscriptionInfoList != null && subscriptionInfoList.size > 1
        }
        return false
    }
    
    /**
     * The Dart call receives no reply when this method returns normally; result is answered later
     * by the receiver, or right away on a blocked number or an exception.
     */
    private fun sendSmsWithSubscription(phoneNumber: String, message: String, subscriptionId: Int?, result: Result) {
        // Block short/premium numbers before sending
        if (isShortOrPremiumNumber(phoneNumber)) {
            result.success(mapOf(
                "success" to false,
                "error" to "Sending to short/premium numbers is blocked"
            ))
            return
        }
        
        var receiver: BroadcastReceiver? = null
        try {
            Log.d(TAG, "sendSms called - phone: $phoneNumber, subscriptionId: $subscriptionId")
            
            // Only a positive id selects a specific subscription; null, zero or a negative id such
            // as the fallback entry's all go to the default manager.
            val smsManager = if (subscriptionId != null && subscriptionId > 0) {
                Log.d(TAG, "Using SmsManager for subscription ID: $subscriptionId")
                SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
            } else {
                Log.d(TAG, "Using default SmsManager")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The !! throws if the service is unavailable, and the catch block below turns
                    // that into a failure reply.
                    context.getSystemService(SmsManager::class.java)!!
                } else {
                    @Suppress("DEPRECATION")
                    SmsManager.getDefault()
                }
            }
            
            // The counter feeds both the PendingIntent request codes and the action names. With 5
            // as the value, the actions are SMS_SENT_5 and SMS_DELIVERED_5, so overlapping sends
            // cannot answer each other's calls.
            val requestCode = ++smsRequestCode
            
            // Create unique action for this SMS
            val actionSent = "SMS_SENT_$requestCode"
            val actionDelivered = "SMS_DELIVERED_$requestCode"
            
            // Create proper PendingIntents
            val sentPI = PendingIntent.getBroadcast(
                context, requestCode, Intent(actionSent),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Reusing requestCode does not merge this with sentPI because the two intents have
            // different actions. Only actionSent gets a receiver below; nothing in this class
            // listens for the delivered broadcast.
            val deliveredPI = PendingIntent.getBroadcast(
                context, requestCode, Intent(actionDelivered),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Register receiver to get actual status
            receiver = object : BroadcastReceiver() {
                // resultCode is set by the telephony stack when it fires sentPI, and the when maps
                // the known SmsManager codes to error strings.
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    Log.d(TAG, "SMS sent callback received, resultCode: $resultCode")
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            Log.d(TAG, "SMS sent successfully")
                            result.success(mapOf("success" to true, "status" to "sent"))
                        }
                        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                            Log.e(TAG, "SMS failed: Generic failure")
                            result.success(mapOf("success" to false, "error" to "Generic failure"))
                        }
                        SmsManager.RESULT_ERROR_NO_SERVICE -> {
                            Log.e(TAG, "SMS failed: No service")
                            result.success(mapOf("success" to false, "error" to "No service"))
                        }
                        SmsManager.RESULT_ERROR_NULL_PDU -> {
                            Log.e(TAG, "SMS failed: Null PDU")
                            result.success(mapOf("success" to false, "error" to "Null PDU"))
                        }
                        SmsManager.RESULT_ERROR_RADIO_OFF -> {
                            Log.e(TAG, "SMS failed: Radio off")
                            result.success(mapOf("success" to false, "error" to "Radio off"))
                        }
                        else -> {
                            Log.e(TAG, "SMS failed: Unknown error $resultCode")
                            result.success(mapOf("success" to false, "error" to "Unknown error: $resultCode"))
                        }
                    }
                    // Unregister after use
                    try {
                        // The receiver removes itself on its first broadcast. For a multipart
                        // message, the reply therefore reflects whichever part's sent status
                        // arrives first.
                        context.unregisterReceiver(this)
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
            }
            
            // On Android 13 and later the export flag is passed explicitly; RECEIVER_NOT_EXPORTED
            // keeps other apps from delivering this action to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, IntentFilter(actionSent), Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(receiver, IntentFilter(actionSent))
            }
            
            // Send multipart SMS if needed
            val parts = smsManager.divideMessage(message)
            // divideMessage splits the text at the per-part size the manager allows, so a
            // one-element list means it fits in a single SMS and takes the plain sendTextMessage
            // path.
            if (parts.size > 1) {
                // Every part carries the same sentPI, so each part's send status targets the same
                // action and receiver.
                val sentIntents = ArrayList<PendingIntent>().apply {
                    repeat(parts.size) { add(sentPI) }
                }
                val deliveredIntents = ArrayList<PendingIntent>().apply {
                    repeat(parts.size) { add(deliveredPI) }
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, deliveredIntents)
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI)
            }
            
            // Result will be returned by the receiver
            
        } catch (e: Exception) {
            Log.e(TAG, "SMS send error: ${e.message}")
            // The receiver may already be registered when this runs, so it is dropped. The reply is
            // still a success map carrying the exception message.
            try { receiver?.let { context.unregisterReceiver(it) } } catch (ignored: Exception) { }
            // e.message can be null, in which case the error key maps to null.
            result.success(mapOf("success" to false, "error" to e.message))
        }
    }
    
    /**
     * Returns true to block. For example, "+1 (900) 555-1234" is cleaned to "+19005551234", its
     * leading "+1" is stripped to leave "9005551234", and that is blocked by the 090x check. "+7
     * 495 123 45 67" becomes "4951234567", which passes every check and returns false.
     */
    private fun isShortOrPremiumNumber(phoneNumber: String): Boolean {
        // Remove all characters except digits and +
        val cleaned = phoneNumber.replace(Regex("[^\\d+]"), "")
        
        // Remove country code if present: 1, 7 and the two-digit ITU codes, else three digits
        val withoutCountry = cleaned.replace(Regex("^\\+(1|7|2[07]|3[0-469]|4[013-9]|5[1-8]|6[0-6]|8[1246]|9[0-58]|\\d{3})"), "")
        
        // If nothing is left, check the whole number without +
        val numberToCheck = if (withoutCountry.isEmpty()) cleaned.replace("+", "") else withoutCountry
        
        // Block if:
        // 1. Less than 7 digits (too short)
        if (numberToCheck.length < 7) {
            // For example, "1900" or "+376" is blocked here. In the second case stripping the code
            // leaves nothing, so "376" is checked.
            Log.w(TAG, "Blocked short number: $phoneNumber (${numberToCheck.length} digits)")
            // Any number with no leading + keeps all its digits for this length test, so only
            // numbers under seven digits in total are stopped here.
            return true
        }
        
        // 2. Matches premium patterns
        // - 17xx, 18xx, 19xx
        if (Regex("^(17|18|19)\\d{2,4}$").matches(numberToCheck)) {
            Log.w(TAG, "Blocked premium pattern: $phoneNumber")
            return true
        }
        
        // 3. Premium patterns (090x)
        if (Regex("^0?90[0-9]").containsMatchIn(numberToCheck)) {
            // The pattern is unanchored at the end and only requires the start. "0901234567" is
            // blocked through the optional leading zero, and "9005551234" is blocked without one.
            Log.w(TAG, "Blocked 090x premium: $phoneNumber")
            return true
        }
        
        // Reached only when the remaining digits are seven or more and none of the patterns
        // matched, letting sendSmsWithSubscription go on to send.
        return false
    }
}
