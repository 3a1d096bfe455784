/*
 * Holds the crosshair's shape, size, color, opacity and relative position, and converts it to and
 * from the plain maps used by preferences and the platform channel. fromMap clamps each numeric
 * field into its range and forces an opaque color, so a partial or malformed map still yields a
 * usable config.
 */
package com.telvator.lmhynzz.crosshair

import android.content.Context
import android.hardware.input.InputManager
import android.os.Build

data class CrosshairConfig(
    val shape: Int = 0,
    val size: Double = 48.0,
    val color: Int = 0xffffffff.toInt(),
    val opacity: Double = 0.8,
    val x: Double = 0.5,
    val y: Double = 0.5,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "shape" to shape,
        "size" to size,
        "color" to (color.toLong() and 0xffffffffL),
        "opacity" to opacity,
        "x" to x,
        "y" to y,
    )

    companion object {
        fun fromMap(context: Context, data: Map<String, Any?>): CrosshairConfig = CrosshairConfig(
            shape = readDouble(data, "shape", 0.0, 0.0, 4.0).toInt(),
            size = readDouble(data, "size", 48.0, 24.0, 96.0),
            color = ((data["color"] as? Number)?.toLong()?.toInt() ?: 0xffffffff.toInt()) or 0xff000000.toInt(),
            opacity = readDouble(data, "opacity", 0.8, 0.1, maxObscuringOpacity(context)),
            x = readDouble(data, "x", 0.5, 0.0, 1.0),
            y = readDouble(data, "y", 0.5, 0.0, 1.0),
        )

        private fun readDouble(
            data: Map<String, Any?>,
            key: String,
            fallback: Double,
            minValue: Double,
            maxValue: Double,
        ): Double {
            val raw = (data[key] as? Number)?.toDouble() ?: fallback
            // NaN or infinite input falls back to the default instead of being clamped.
            return if (raw.isFinite()) raw.coerceIn(minValue, maxValue) else fallback
        }

        fun maxObscuringOpacity(context: Context): Double {
            // Before Android 12 there is no touch-obscuring limit, so full opacity is allowed;
            // later the system limit is kept within 0.1 to 0.8.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return 1.0
            val inputManager = context.getSystemService(InputManager::class.java)
            return inputManager.maximumObscuringOpacityForTouch.toDouble().coerceIn(0.1, 0.8)
        }
    }
}
