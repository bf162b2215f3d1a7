package cow

import actors.ActorContext
import rs.lib.mp.gl.actor.ActorDirector
import village.animal.CowActor
import kotlin.random.Random

/** The cow's script: each act() brings the cow in from the right (0), the left (1) or the yard (2). */
class ScriptCowController(actor: ActorContext) : ActorDirector(actor) {
    /**
     * nextInt(3) gives 0, 1 or 2, each as likely.
     */
    fun act() = runScript(CowActor(actor, Random.nextInt(3)))
}
