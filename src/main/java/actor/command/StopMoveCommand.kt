/*
 * Ends movement by playing the first stop clip the skeleton has among four name patterns, then
 * waits for track 0 to finish. With snapToTarget set, each update pulls the actor's x toward
 * targetX with a growing decay and damps horizontal velocity. Crossing the target, or the track
 * finishing, puts the actor exactly on targetX with zero velocity. The no-argument form plays the
 * clip without snapping.
 */
package actor.command

import rs.core.severe

class StopMoveCommand(private val snapToTarget: Boolean, private val targetX: Float) : SceneTask() {

    constructor() : this(false, 0.0f)

    private val description = "stopMove"

    override fun describe(): String {
        return description
    }

    override fun update(dt: Float) {
        // Taken before any change this frame, so a step past targetX shows up as a sign change
        // below.
        val sideBefore = Math.signum(scene.actor.worldX - (targetX))
        waitTrackFinish(0, dt) { snapToTarget(this) }

        if (snapToTarget) {
            val spineTrackEntry = scene.tracks[0] ?: error("Required value was null.")
            // Progress through the stop animation in 0..1. The decay rate 6·progress² grows as the
            // clip advances, so the snap starts gently. For example, at progress 0.5 and dt 0.1, the
            // distance left is multiplied by exp(-0.15) ≈ 0.86.
            val progress = spineTrackEntry.trackTime / spineTrackEntry.trackDuration % 1.0f
            val decay = Math.exp((-dt * (6.0f * progress * progress)).toDouble()).toFloat()
            scene.actor.worldX = targetX + ((scene.actor.worldX - targetX) * decay)
            scene.velocity.components[0] *= decay
            if (sideBefore != Math.signum(scene.actor.worldX - (targetX))) {
                scene.actor.worldX = targetX
                val velocity = scene.velocity
                velocity.components[0] = 0.0f
                velocity.components[1] = 0.0f
                velocity.components[2] = 0.0f
            }
        }
    }

    public override fun start() {
        // Candidates are tried in this order, and run mode also calls resetRun. If none exists,
        // only a severe message is logged.
        for (s in listOf("${scene.moveMode}/stop", "${scene.moveMode}/${scene.moveMode}_stop", "${scene.moveMode}/end", "${scene.moveMode}/${scene.moveMode}_finish")) {
            if (scene.skeleton.state.hasAnimation(s)) {
                scene.playAnimation(scene.currentAnimations[0], s, false)
                if (scene.moveMode == "run") {
                    scene.resetRun()
                }
                return
            }
        }
        severe(scene.actor.name + " CommandStopMove.set() Can't find animation to stop walking")
    }

    companion object {
        private fun snapToTarget(z: StopMoveCommand) {
            if (z.snapToTarget) {
                z.scene.actor.worldX = z.targetX
                val e_ = z.scene.velocity
                e_.components[0] = 0.0f
                e_.components[1] = 0.0f
                e_.components[2] = 0.0f
            }
        }
    }
}
