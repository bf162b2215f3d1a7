package walk

import actions.SceneTrackTask
import actor.command.MoveCommand
import actor.command.StopMoveCommand
import actors.ActorContext

/**
 * A walk across the scene along a named spot list of village/spots.txt (backward when reversed):
 * the actor is put on the first spot, walks through the others and stops at the last. With a
 * scene track set it plays that track where it stands instead.
 */
class FarWalk(actor: ActorContext, private val routeName: String, private val reversed: Boolean = false) :
    SceneTrackTask(actor.name, actor) {
    /** The far walk on route index: 0, 1 and 6 are the horse's, 2 and 3 the cart's, 4 and 5 the winter cart's. */
    constructor(actor: ActorContext, index: Int) : this(actor, "route$index")

    override fun setupStart() {
        super.setupStart()
        // With a scene track set, the track replaces the walk.
        if (trackName != null) return
        // list throws for an unknown route name.
        val route = navigation.list(routeName).let { if (reversed) it.reversed() else it }
        // The actor is placed on the first spot rather than walked there; an empty list throws.
        actor.worldPositionXZ = navigation.getNode(route[0]).getPosition()
        // Moves to each of the other spots in order, ending at the last.
        for (spot in route.drop(1)) enqueueTask(MoveCommand(spot, MoveCommand.MoveType.MOVE))
        enqueueTask(StopMoveCommand())
    }
}
