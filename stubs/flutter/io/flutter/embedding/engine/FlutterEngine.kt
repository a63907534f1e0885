// Stands in for the Flutter engine, which no registry serves: its messenger and its plugin registry.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    /** The messenger that the Dart side calls through. */
    val dartExecutor = BinaryMessenger()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    class Plugins internal constructor(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val added = mutableListOf<FlutterPlugin>()

        // A duplicate plugin is added twice here, where Flutter's registry skips it, and a plugin
        // added after attachment is never attached to the activity.
        fun add(plugin: FlutterPlugin) {
            added += plugin
            plugin.onAttachedToEngine(binding)
        }

        internal fun attachToActivity(activity: Activity) =
            added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }

        internal fun detachFromActivity() = added.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }

        internal fun removeAll() {
            added.forEach { it.onDetachedFromEngine(binding) }
            added.clear()
        }
    }
}
