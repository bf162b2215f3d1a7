package actions

import actor.command.EndScript
import actor.command.PlayAnimationCommand
import actors.ActorContext
import app.scripts.LocomotionScript
import rs.lib.mp.pixi.Container

/**
 * A behaviour that a director runs on an actor: it plays the scene track set by setTrackName where
 * the actor stands, count times, showing the actor on the stage when one is given, and then ends.
 * A subclass queues its own work at start when no track is set.
 */
open class SceneTrackTask(id: String, actor: ActorContext, private val stage: Container? = null, private val count: Int = 1) :
    LocomotionScript(id, actor) {
    /**
     * Set only through setTrackName; while it stays null, setupStart queues nothing and a subclass
     * adds its own work.
     */
    protected var trackName: String? = null
        private set

    fun setTrackName(name: String) {
        trackName = name
    }

    override fun setupStart() {
        // With EndScript as the exit task, the script finishes once its queue runs dry instead of
        // thinking.
        exitTask = EndScript()
        val name = trackName ?: return
        // The actor is moved onto the stage only when it is not already there, so its place among
        // the stage's children is kept.
        if (stage != null && actor.parent !== stage) stage.addChild(actor)
        actor.isVisible = true
        // The actor stands while its track plays.
        speed = 0f
        // count of 3 queues the same track three times; a count of 0 or less queues none.
        repeat(count) { enqueueTask(PlayAnimationCommand(name)) }
    }
}
