package geom

/** A world position or vector (x, y, z): velocity and root motion too. */
class Point3(x: Float, y: Float, z: Float) {
    /**
     * values, components() and coords() all return this same array, so a write through any of them
     * changes the point.
     */
    val components = floatArrayOf(x, y, z)
    val values get() = components

    constructor(all: Float) : this(all, all, all)
    constructor(xy: Point2, z: Float) : this(xy.x, xy.y, z)

    fun components(): FloatArray = components
    fun coords(): FloatArray = components

    override fun toString() = "(${components[0]}, ${components[1]}, ${components[2]})"
}
