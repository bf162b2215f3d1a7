// Stand-in for the host's actors (rs.lib.mp.gl.actor): a display object with a world position
// (x, y, z: z is depth), a facing direction (1 faces negative x, 2 positive x) and a content.
package rs.lib.mp.gl.actor

import geom.Point2
import geom.Point3
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

open class Actor : Container() {
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    /** A depth that, when set, stands for worldZ in the depth order. */
    var pseudoZ = Float.NaN
    var direction = 2
    var scale = 1f
    var content: DisplayObject = DisplayObject()

    /** The display position is the ground plan: x across, z down the screen. */
    override var x: Float
        get() = worldX
        set(value) { worldX = value }
    override var y: Float
        get() = worldZ
        set(value) { worldZ = value }

    var worldPositionXZ: Point2
        get() = Point2(worldX, worldZ)
        set(value) { worldX = value.x; worldZ = value.y }
    var worldPositionXY: Point2
        get() = Point2(worldX, worldY)
        set(value) { worldX = value.x; worldY = value.y }
    var worldPosition: Point3
        get() = Point3(worldX, worldY, worldZ)
        set(value) { worldX = value.components[0]; worldY = value.components[1]; worldZ = value.components[2] }

    @JvmName("getWorldXFn")
    fun getWorldX() = worldX
    @JvmName("setWorldXFn")
    fun setWorldX(value: Float) { worldX = value }
    @JvmName("getWorldZFn")
    fun getWorldZ() = worldZ
    @JvmName("setWorldZFn")
    fun setWorldZ(value: Float) { worldZ = value }
    @JvmName("getWorldPositionXZFn")
    fun getWorldPositionXZ() = worldPositionXZ
    @JvmName("setWorldPositionXZFn")
    fun setWorldPositionXZ(value: Point2) { worldPositionXZ = value }
    @JvmName("setWorldPositionFn")
    fun setWorldPosition(value: Point3) { worldPosition = value }
    @JvmName("getDirectionFn")
    fun getDirection() = direction
    @JvmName("setDirectionFn")
    fun setDirection(value: Int) { direction = value }
    @JvmName("getScaleFn")
    fun getScale() = scale
}

object ActorUtil {
    /** Keeps the container's actors in depth order: the nearer (larger z, or pseudo z) drawn later. */
    fun setup(container: Container) {
        container.children.sortBy { (it as? Actor)?.let { a -> if (a.pseudoZ.isNaN()) a.worldZ else a.pseudoZ } ?: 0f }
    }
}
