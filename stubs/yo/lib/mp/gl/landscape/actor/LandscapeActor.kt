// Stand-in for the host's landscape actor: an actor placed in a landscape, with a screen position
// (the landscape's view is drawn at scale 1 here, so screen x is world x).
package yo.lib.mp.gl.landscape.actor

import landscape.Landscape
import rs.lib.mp.gl.actor.Actor

open class LandscapeActor(val landscape: Landscape) : Actor() {
    val screenScale get() = landscape.scale * scale
    var screenX: Float
        get() = worldX * landscape.scale
        set(value) { worldX = value / landscape.scale }

    @JvmName("getScreenXFn")
    fun getScreenX() = screenX
    @JvmName("setScreenXFn")
    fun setScreenX(value: Float) { screenX = value }
    fun getScreenWidth() = 100f * screenScale
}
