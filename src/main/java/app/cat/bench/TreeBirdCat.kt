/*
 * A preplaced cat: it is placed 120 left of spot 8, faces direction 2 and starts the tree bird
 * clip at track time 4, skipping its opening. doIdle adds no further work.
 */
package app.cat.bench

import actors.ActorContext

class TreeBirdCat(actor: ActorContext) : CatBehavior(actor) {
    init {
        setPreplaced(true)
    }

    override fun doIdle() {
        // No idle loop.
    }

    override fun doStart() {
        resetState()
        val p = spots().spot(8).position()
        graphicActor.worldX = p.values()[0] - 120f
        graphicActor.worldZ = p.values()[1]
        graphicActor.direction = 2
        setFacing(2)
        updateFacing()
        graphicActor.isVisible = true
        val track = playAnimation(0, "scene/tree/tree_up_bird_1a", false, false)
            ?: throw IllegalStateException("Required value was null.")
        track.trackTime = 120f / 30f
    }
}
