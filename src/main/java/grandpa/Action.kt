package grandpa

import actor.command.PlayAnimationCommand
import actor.command.RouteCommand
import actor.command.StopMoveCommand
import app.scripts.ActorController
import events.EventBus
import rs.lib.mp.spine.SpineObject
import kotlin.math.ceil
import kotlin.time.Duration

/**
 * An action of a grandparent: the spot it walks to (null: it plays where it stands), its main clip
 * with the clips before and after it, and the bus event that it dispatches as its last clip starts.
 */
class Action(val spot: Int?, val main: String, val intro: String? = null, val outro: String? = null, val event: String? = null) {
    /**
     * Queues on script the walk, onArrival once there, and the clips, the main clip times times; with
     * times 0 the main clip plays on until another script or a scene takes the actor. The actor holds
     * its place while they play.
     */
    fun queue(script: ActorController, times: Int, onArrival: (() -> Unit)? = null) {
        // With no spot there is no walk, and the clips play where the actor stands.
        if (spot != null) walk(script)
        // Speed 0 is set after the walk and before any clip, so the actor holds its place while
        // they play.
        script.addTask(CallTask {
            script.setSpeed(0f)
            onArrival?.invoke()
        })
        if (intro != null) script.addTask(PlayAnimationCommand(intro))
        // With times 0 this is the only main clip queued, because repeat below adds none.
        if (times == 0) script.addTask(PlayAnimationCommand(main, false, true))
        repeat(times) { script.addTask(PlayAnimationCommand(main)) }
        // Queued after the main clips, so the event goes out as the outro, the last clip, starts.
        if (event != null) script.addTask(CallTask { script.eventBus().dispatch(EventBus.Event(event, script)) })
        if (outro != null) script.addTask(PlayAnimationCommand(outro))
    }

    /** Queues on script the walk to the action's spot, where it stops. */
    fun walk(script: ActorController) {
        // Throws for an action without a spot; queue calls this only when a spot is set.
        val spot = checkNotNull(spot)
        script.addTask(RouteCommand(spot))
        // The stop is given the spot's x, the same point the route goes to.
        script.addTask(StopMoveCommand(true, script.navigation.getNode(spot).position.x))
    }

    /** How many times the main clip of spine plays in time (at least once). */
    fun times(spine: SpineObject, time: Duration) = ceil(time.inWholeMilliseconds / 1000f / spine.state.getAnimationDuration(main)).toInt().coerceAtLeast(1)
}
