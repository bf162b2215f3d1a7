/*
 * Gives the straight-line distance between two points; hypot avoids overflow when squaring large
 * coordinates.
 */
package app.util

import kotlin.math.hypot

object PointUtils {
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float = hypot(x2 - x1, y2 - y1)
}
