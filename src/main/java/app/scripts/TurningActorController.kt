package app.scripts

import actors.ActorContext
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/** An actor controller with turn clips, which MoveCommand keeps facing the right way while they play. */
abstract class TurningActorController(id: String, actor: ActorContext, type: Int = 0, spine: SpineObject? = null) :
    ActorController(id, actor, type, spine) {
    /**
     * Built from moveMode on each read, so the names follow the current mode.
     */
    val turnAnimationNames get() = setOf("$moveMode/turn", "$moveMode/turn_in_place")

    /** True while a turn task is current. */
    val isInTurn get() = getCurrentTask() is LocomotionScript.TurnTask

    /** The angle turned so far by the clip on the track: 180 degrees over its length. */
    fun getTrackAngle(entry: SpineTrackEntry) = if (entry.trackDuration <= 0f) 180f else 180f * (entry.trackTime / entry.trackDuration).coerceAtMost(1f)
}
