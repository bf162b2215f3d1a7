package geom

import kotlin.math.sqrt
import kotlin.random.Random

/**
 * A point or vector in the (x, z) ground plane. coords() is the live backing array, so writing to
 * it moves the point; the operators return new points.
 */
class Point2(x: Float = 0f, y: Float = 0f) {
    /**
     * Mutating coords, x or y changes the point in place; copy and the operators make new points.
     */
    val coords = floatArrayOf(x, y)

    var x: Float
        get() = coords[0]
        set(value) { coords[0] = value }
    var y: Float
        get() = coords[1]
        set(value) { coords[1] = value }

    fun coords(): FloatArray = coords
    @JvmName("getCoordsFn")
    fun getCoords(): FloatArray = coords
    fun values(): FloatArray = coords
    fun toArray(): FloatArray = coords

    operator fun plus(o: Point2) = Point2(x + o.x, y + o.y)
    operator fun minus(o: Point2) = Point2(x - o.x, y - o.y)
    operator fun times(f: Float) = Point2(x * f, y * f)
    operator fun div(f: Float) = Point2(x / f, y / f)
    fun add(o: Point2) = this + o
    fun subtract(o: Point2) = this - o
    fun mul(f: Float) = this * f
    fun mulEach(o: Point2) = Point2(x * o.x, y * o.y)
    fun multiply(o: Point2) = mulEach(o)
    fun dot(o: Point2) = x * o.x + y * o.y
    fun distance() = sqrt(dot(this))
    /**
     * Near zero length, (0, 0) is returned instead of dividing by almost nothing.
     */
    fun normalized(): Point2 = distance().let { if (it < 1e-9f) Point2() else this / it }
    fun copy() = Point2(x, y)

    override fun equals(other: Any?) = other is Point2 && other.x == x && other.y == y
    override fun hashCode() = coords.contentHashCode()
    override fun toString() = "($x, $y)"

    companion object {
        /** A random point within radius r of the origin. */
        fun random(r: Float): Point2 {
            val angle = Random.nextFloat() * 2f * Math.PI.toFloat()
            // The sqrt spreads points evenly over the disc: r 2 with a draw of 0.25 gives length
            // 1.
            val length = r * sqrt(Random.nextFloat())
            return Point2(length * kotlin.math.cos(angle), length * kotlin.math.sin(angle))
        }

        fun randomVector(r: Float) = random(r)
    }
}
