/*
 * A preplaced cat: doStart puts it 100 left of spot 23 and 300 deeper, facing direction 1, and
 * shows it. The first idle plays one yawn and sets EndScript as the exit task.
 */
package app.cat.bench

import actor.command.EndScript
import actor.command.PlayAnimationCommand
import actors.ActorContext

class ProfileYawnCat(actor: ActorContext) : CatBehavior(actor) {
    init {
        setPreplaced(true)
    }

    override fun doIdle() {
        runTask(PlayAnimationCommand("idle/yawns_in_profile", true))
        // One yawn: the behaviour ends after it.
        setExitTask(EndScript())
    }

    override fun doStart() {
        resetState()
        val p = spots().spot(23).position()
        graphicActor.worldX = p.values()[0] - 100f
        graphicActor.worldZ = p.values()[1] + 300f
        graphicActor.direction = 1
        setFacing(graphicActor.direction)
        updateFacing()
        graphicActor.isVisible = true
    }
}
