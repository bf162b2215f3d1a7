// Stand-in for the host's display tree (rs.lib.mp.pixi): named objects with a position, nested
// in containers; nothing is drawn.
package rs.lib.mp.pixi

import geom.Point2

open class DisplayObject {
    var name: String = ""
    var parent: Container? = null
        internal set
    open var x = 0f
    open var y = 0f
    var isVisible = true
    @set:JvmName("setVisibleProperty")
    var visible: Boolean
        get() = isVisible
        set(value) { isVisible = value }
    var isDisposed = false
        private set

    @JvmName("getNameFn")
    fun getName() = name
    @JvmName("getXFn")
    fun getX() = x
    @JvmName("getYFn")
    fun getY() = y
    @JvmName("setVisibleFn")
    fun setVisible(value: Boolean) {
        isVisible = value
    }

    /** Global position of this object's origin. */
    fun globalOrigin(): Point2 = (parent?.globalOrigin() ?: Point2()) + Point2(x, y)

    /** Converts a global point into this object's space, into out (which may be the same point). */
    fun globalToLocal(global: Point2, out: Point2 = Point2()): Point2 {
        val origin = globalOrigin()
        out.x = global.x - origin.x
        out.y = global.y - origin.y
        return out
    }

    open fun dispose() {
        isDisposed = true
        parent?.removeChild(this)
    }
}

open class Container : DisplayObject() {
    val children = mutableListOf<DisplayObject>()

    fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        children.add(child)
        child.parent = this
    }

    fun removeChild(child: DisplayObject) {
        if (children.remove(child)) child.parent = null
    }

    fun getChildByName(name: String): DisplayObject? = children.firstOrNull { it.name == name }

    fun getChildByNameOrNullRecursive(name: String): DisplayObject? =
        getChildByName(name) ?: children.filterIsInstance<Container>().firstNotNullOfOrNull { it.getChildByNameOrNullRecursive(name) }

    fun disposeChildren() {
        for (child in children.toList()) if (!child.isDisposed) child.dispose()
    }
}

/** A pointer event on the stage, in global coordinates. */
class RsMotionEvent(private val x: Float, private val y: Float, private val down: Boolean = true, private val secondary: Boolean = false) {
    var consumed = false
    @JvmName("getXFn")
    fun getX() = x
    @JvmName("getYFn")
    fun getY() = y
    fun isDown() = down
    fun isSecondary() = secondary
}

/** A tap on a display object. */
class InteractionEvent(val target: DisplayObject?)

class KeyboardEvent(private val keyCode: Int, private val action: Int = 0) {
    @JvmName("getKeyCodeFn")
    fun getKeyCode() = keyCode
    @JvmName("getActionFn")
    fun getAction() = action
}
