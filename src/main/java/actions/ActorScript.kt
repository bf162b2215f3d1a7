package actions

import actors.ActorContext
import grandpa.ScriptGrandpaController
import rs.lib.mp.pixi.Container

/** The director of a season's scene on one actor: it runs the scene's behaviours on the actor's stage. */
class ActorScript(actor: ActorContext) : ScriptGrandpaController(actor) {
    /** The container the actor's scene plays in. */
    val stage: Container = actor.parent ?: actor.landscape.container

    /** Dresses the actor in the given skin. */
    fun setAnimName(skin: String) = actor.model.skeleton.setSkin(skin)
}
