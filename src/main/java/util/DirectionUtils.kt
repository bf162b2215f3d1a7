/*
 * Maps the two facing codes to signs, names and the opposite code; any code other than 1 counts as
 * 2.
 */
package util

/** Direction 1 faces negative x, direction 2 positive x. */
object DirectionUtils {
    fun sign(direction: Int): Int = if (direction == 1) -1 else 1
    fun toSign(direction: Int): Int = sign(direction)
    fun opposite(direction: Int): Int = if (direction == 1) 2 else 1
    /**
     * A dx of zero gives 2.
     */
    fun fromDelta(dx: Float): Int = if (dx < 0f) 1 else 2
    fun directionNormalize(direction: Int): Int = if (direction == 1) 1 else 2
    fun directionName(direction: Int): String = if (direction == 1) "left" else "right"
}
