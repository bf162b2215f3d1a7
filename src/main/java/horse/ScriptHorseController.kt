package horse

import actors.ActorContext
import rs.lib.mp.gl.actor.ActorDirector
import walk.FarWalk

/** The horse's script: it walks the horse (or the cart) across the scene when asked. */
class ScriptHorseController(actor: ActorContext) : ActorDirector(actor) {
    /** Walks route index; now cancels a walk under way, else the walk waits for it to end. */
    fun act(index: Int, now: Boolean) {
        val walk = FarWalk(actor, index)
        // runScript cancels a walk under way, while addBehavior queues this one behind it.
        if (now) runScript(walk) else addBehavior(walk)
    }
}
