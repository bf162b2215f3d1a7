package math

/**
 * Example: normalize(15, 10, 20) is 0.5, and values beyond min or max clamp to 0 or 1.
 */
object MathUtil {
    /** Where value lies between min and max, as 0..1. */
    fun normalize(value: Float, min: Float, max: Float): Float = ((value - min) / (max - min)).coerceIn(0f, 1f)
}
