/*
 * Cubic ease-in-out curve; t 0.25 gives 0.0625, 0.75 gives 0.9375.
 */
package math

object Easing {
    fun easeCubicInOut(t: Float): Float =
        if (t < 0.5f) 4f * t * t * t else 1f - Math.pow((-2.0 * t + 2.0), 3.0).toFloat() / 2f
}
