package geom

/** A world position or vector (x, y, z): velocity and root motion too. */
class Point3(x: Float, y: Float, z: Float) {
    val components = floatArrayOf(x, y, z)
    val values get() = components

    constructor(all: Float) : this(all, all, all)
    constructor(xz: Point2, y: Float) : this(xz.x, y, xz.y)

    fun components(): FloatArray = components
    fun coords(): FloatArray = components

    override fun toString() = "(${components[0]}, ${components[1]}, ${components[2]})"
}
