/*
 * Queues the steps that walk the actor to a target x. The target is either a path node plus an
 * offset or, when node is -1, a fixed point measured from node 0. start builds a list of
 * sub-tasks: an optional track fade, a MoveCommand, a StopMoveCommand when stop is set, and
 * finally a WaitTracks. It inserts them at the head of the scene's task list in that order, then
 * finishes itself through stopTracks, so the sub-tasks run next.
 */
package actor.command

import util.DirectionUtils
import geom.Point2
import kotlin.math.abs
import kotlin.math.sign

class GoTask(private val node: Int, private val offset: Point2) : SceneTask() {
    var stop = false
    var exact = false
    var waitCycle = false
    @JvmName("setWaitCycleFn")
    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }
    private var tracks = arrayOf<Int>()
    private var mix = 0.3f
    private var destination = Point2()

    constructor(dstPoint: Point2) : this(-1, Point2()) {
        this.destination = dstPoint
    }

    override fun describe(): String {
        return if (node == -1) {
            "go($destination, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
        } else {
            "go($node, offset=$offset, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
        }
    }

    override fun start() {
        val commands = mutableListOf<SceneTask>()
        // With node -1 the move is expressed relative to node 0, so the offset becomes the
        // destination minus node 0's position.
        val node = if (this.node < 0) 0 else this.node
        val offset = if (this.node < 0) destination.minus(scene.getPath().getNode(node).getPosition()) else this.offset
        val targetX = if (this.node < 0) destination.coords()[0] else scene.getPath().getNode(this.node).getPosition().coords()[0] + offset.coords()[0]
        val dx = targetX - scene.getPosition()
            .coords()[0]
        if (tracks.isNotEmpty() && scene.getDirection() != DirectionUtils.fromDelta(dx)) {
            commands.add(WaitTracks(tracks, true).also { it.mix = this.mix })
        }
        if (!stop) {
            commands.add(MoveCommand(node, MoveCommand.MoveType.MOVE_OFFSET).also {
                it.setExact(exact)
                it.setOffset(offset)
            })
        } else {
            val stopAnim = scene.getMoveAnimPrefix() + "/stop"
            val moveStopAnim = if (scene.getSpineObject().getState().hasAnimation(stopAnim)) stopAnim else scene.getMoveAnimPrefix() + "/end"
            val moveStopLength: Float = scene.getAnimationDistance(moveStopAnim)
            // A shorter move is queued first only when the remaining distance exceeds the stop
            // animation's own travel, so that the stop animation covers the rest; e.g. dx 100 and
            // a length of 30 give a stopOffset of -30, or -42 when exact.
            if (abs(dx) > moveStopLength) {
                var stopOffset = -sign(dx) * moveStopLength
                if (exact) {
                    stopOffset *= 1.4f
                }
                commands.add(MoveCommand(node, MoveCommand.MoveType.MOVE_OFFSET).also {
                    it.setWaitCycle(waitCycle && !exact)
                    it.setOffset(Point2(offset.coords()[0] + stopOffset, offset.coords()[1]))
                })
            }
            commands.add(StopMoveCommand(exact, targetX))
        }
        commands.add(WaitTracks(tracks, true).also {
            it.mix = mix
            it.waitCycle = if (stop || exact) false else waitCycle
        })
        scene.getTasks().addAll(0, commands)
        stopTracks()
    }
}
