package actions

import actors.ActorContext
import rs.lib.mp.gl.actor.ActorDirector
import rs.lib.mp.pixi.Container
import script.ScriptEvent

/** The director of a season's scene on one actor: it runs the scene's behaviours on the actor's stage. */
class ActorScript(actor: ActorContext) : ActorDirector(actor) {
    /** The container the actor's scene plays in. */
    val stage: Container = actor.parent ?: actor.landscape.container

    fun runTask(task: ScriptEvent) = runScript(task)

    /** Dresses the actor in the given skin. */
    fun setAnimName(skin: String) = actor.model.skeleton.setSkin(skin)
}
