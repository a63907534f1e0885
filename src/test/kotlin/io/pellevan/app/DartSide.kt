/*
 * Each call gets a fresh Reply, so the answers of several calls stay apart; a plugin may answer at
 * once or keep the Reply and answer later.
 */
package io.pellevan.app

import io.flutter.plugin.common.MethodChannel

/** Calls SMSPlugin's channel on the activity's engine as the Dart side does, and keeps each reply. */
class DartSide(activity: MainActivity) {
    private val channel = MethodChannel(activity.flutterEngine.dartExecutor, "com.example.pellevan/sms")

    class Reply : MethodChannel.Result {
        // Stays "no reply" until the plugin answers, which the tests read as a send still waiting
        // for the radio.
        var value: Any? = "no reply"

        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            value = "error $errorCode"
        }

        override fun notImplemented() {
            value = "notImplemented"
        }
    }

    fun call(method: String, arguments: Map<String, Any?>? = null) = Reply().also { channel.invokeMethod(method, arguments, it) }
}
