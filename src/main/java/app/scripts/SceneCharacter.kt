package app.scripts

import actor.command.PlayAnimationCommand
import actors.ActorContext

/**
 * A character of the pair scenes: a LocomotionScript with its own clip table. StepScript(n) plays
 * the n-th clip of the table, AnimScript(name) a clip by its name; each shows the actor, plays the
 * clip once on track 0 and ends with it.
 */
abstract class SceneCharacter(id: String, actor: ActorContext, private val steps: Map<Int, String> = emptyMap()) :
    LocomotionScript(id, actor) {

    open inner class AnimScript(name: String) : PlayAnimationCommand(name) {
        override fun start() {
            // The actor is shown before the clip starts, so a hidden actor appears on the clip's
            // first frame.
            scene.actor.isVisible = true
            super.start()
        }
    }

    /**
     * The clip is looked up when the script is built, so an unknown n throws at once with the
     * character's id and the step.
     */
    inner class StepScript(val n: Int) : AnimScript(steps[n] ?: error("$id has no step $n"))
}
