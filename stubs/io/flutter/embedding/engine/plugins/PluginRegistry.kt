/*
 * Stand-in for Flutter's plugin registry: remembers the plugins added, in order.
 */
package io.flutter.embedding.engine.plugins

class PluginRegistry {
    private val added = mutableListOf<FlutterPlugin>()

    /** The plugins added so far. */
    val all: List<FlutterPlugin> get() = added.toList()

    fun add(plugin: FlutterPlugin) {
        added.add(plugin)
    }
}
