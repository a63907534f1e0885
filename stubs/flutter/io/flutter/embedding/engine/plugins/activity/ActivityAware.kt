// Stands in for the Flutter engine, which no registry serves: a plugin's attachment to an activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/**
 * Holds only the activity; Flutter's binding also takes result and permission listeners.
 */
class ActivityPluginBinding(val activity: Activity)
