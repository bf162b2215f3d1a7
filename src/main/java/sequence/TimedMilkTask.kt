package sequence

import actors.ActorContext
import app.path.PathFinder
import app.scripts.VillageLandscape
import navigation.TileMap
import village.grandma.ScriptGrandmaMilkCow
import kotlin.time.Duration

/**
 * The instant milking: the grandma milks where she stands, the cow is put by her at once (flag bit
 * 0), and after time it goes. setTrackName sets the clip that she milks with.
 */
class TimedMilkTask private constructor(actor: ActorContext, spot: TileMap.Spot, time: Duration) :
    ScriptGrandmaMilkCow(actor, spot.id, actor.worldPositionXZ - spot.position, 1, time) {
    /**
     * The nearest spot plus her offset from it is her own position, so the walk to the milking
     * point ends where she stands.
     */
    constructor(sequence: ActorSequence, actor: ActorContext, time: Duration) : this(actor, nearestSpot(actor), time)

    fun setTrackName(name: String) {
        // milkClip is read when milking starts, so it must be set before then to count.
        milkClip = name
    }

    companion object {
        private fun nearestSpot(actor: ActorContext): TileMap.Spot {
            // The cast throws outside a VillageLandscape.
            val spots = (actor.landscape as VillageLandscape).getRoutes()
            return spots.getNode(PathFinder.findNearestSpot(spots, actor.worldPositionXZ))
        }
    }
}
