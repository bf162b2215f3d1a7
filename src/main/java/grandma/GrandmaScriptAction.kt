package grandma

import actions.SceneTrackTask
import actors.ActorContext
import grandpa.Action
import kotlin.time.Duration

/**
 * A named action of the grandma: she walks to its spot, when it has one, and plays its clips, the
 * main one for time (at least once); "take_out" plays where she stands. With a scene track set she
 * plays that track instead.
 */
class GrandmaScriptAction(private val name: String, script: ScriptGrandmaController, actor: ActorContext, private val time: Duration = Duration.ZERO) :
    SceneTrackTask("grandma", actor) {
    override fun setupStart() {
        super.setupStart()
        // With a scene track set, the track replaces the walk and the clips, so nothing is queued.
        if (trackName != null) return
        val action = actions.getValue(name)
        // times is at least 1, so even a zero time plays the main clip once and never leaves it
        // looping.
        action.queue(this, action.times(spine, time))
    }

    companion object {
        private val actions = mapOf(
            "bench" to Action(34, "bench/idle", intro = "bench/sit_down"),
            "take_out" to Action(null, "take_out")
        )
    }
}
