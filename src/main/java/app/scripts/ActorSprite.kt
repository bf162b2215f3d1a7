package app.scripts

import landscape.Landscape
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** A plain landscape actor with no script, such as the flags of the flag runs. */
class ActorSprite(landscape: Landscape) : LandscapeActor(landscape) {
    /**
     * Every instance gets the same name "flag", whichever landscape it belongs to.
     */
    init {
        name = "flag"
    }
}
