/*
 * Moves an actor to a navigation node plus an offset as a scene task. start() settles the offset
 * from the move type and calls moveToNode. moveToNode either plays a turn or flip animation whose
 * completion starts the walk clip, or starts walking at once; a blocked flip ends the task through
 * stopTracks(). Each update() steers the foot toward the target and tests for arrival, stopping
 * short by the inertia distance when another non-exact move is queued. On arrival the node becomes
 * current and the tracks stop, optionally after the walk cycle ends.
 */
package actor.command

import app.scripts.ActorController
import app.scripts.ActorController.InertiaMode
import app.scripts.TurningActorController
import geom.Point2
import rs.core.p
import rs.core.severe
import util.DirectionUtils
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.sign

open class MoveCommand(private val node: Int, private var moveType: MoveType) : SceneTask() {
    private var waitCycle = false
    /**
     * Once set, update() walks straight along the orientation instead of toward the node.
     */
    private var loopStarted = false
    private var isExact = false
    private var randomOffsetRadius = 0f
    /**
     * Added to the node position; start() zeroes it for MOVE and replaces it for
     * MOVE_RANDOM_OFFSET, so a value from setOffset only lasts for the other types.
     */
    private var offset = Point2()

    constructor(node: Int, offset: Point2) : this(node, MoveType.MOVE_OFFSET) {
        this.offset = offset
    }

    constructor(node: Int, x: Float, y: Float) : this(node, MoveType.MOVE_OFFSET) {
        this.offset = Point2(x, y)
    }

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    override fun describe(): String {
        return "move(dst=${node}, ${moveType}, isExact=${isExact}, waitCycle=${waitCycle})"
    }

    override fun update(dt: Float) {
        val trackEntry = requireNotNull(scene.skeleton.state.getCurrent(0))

        val footPoint = scene.footPosition
        val nodePoint = getNodePosition(scene)
        // Both vectors start at currentPosition, so dirDot below is how far the foot has advanced
        // along the line to the node.
        val toNode = (scene.toSceneSpace(nodePoint) - scene.toSceneSpace(scene.currentPosition))
        val toFoot = (scene.toSceneSpace(footPoint) - scene.toSceneSpace(scene.currentPosition))

        val nodeDist = toNode.distance()
        val dr = toNode / nodeDist

        val dirDot = dr.dot(toFoot)

        val nextCommand = scene.moveCommands.firstOrNull { it is MoveCommand } as? MoveCommand
        // Inertia shortens the stop only when a further MoveCommand is queued that is not an exact
        // move, letting the actor glide into the next leg.
        val inertiaStart = if (scene.inertiaMode == InertiaMode.INERTIA &&
            nextCommand != null && nextCommand.moveType != MoveType.MOVE_OFFSET_EXACT
        ) {
            scene.inertiaDistance
        } else {
            0f
        }
        // The floor keeps the ratio defined when the inertia distance reaches the node distance.
        // Example: nodeDist 50 and inertiaDistance 20 give distToEnd 30, so arrival comes once the
        // foot is 30 units along the line.
        val distToEnd = max(nodeDist - inertiaStart, 1e-6f)
        // The second test catches a node at currentPosition, where dividing by a zero nodeDist
        // leaves dr with no usable direction.
        if (dirDot / distToEnd >= 1.0f || nodeDist < 1e-6f) {
            if (waitCycle && !loopStarted) {
                // Stop looping so the current walk cycle can run to its end
                loopStarted = true
                trackEntry.loop = false
                trackEntry.trackTime = (trackEntry.trackTime % trackEntry.trackDuration)
            }
            // Without waitCycle the task ends on the first arrival frame; with it, walking
            // continues below until the track completes.
            if (!waitCycle || trackEntry.isComplete()) {
                scene.advanceTime(dt)
                if (moveType == MoveType.MOVE_OFFSET_EXACT) {
                    // Only the exact type snaps to the node and zeroes velocity; the other types
                    // finish wherever the foot stopped.
                    scene.actor.setWorldPositionXZ(nodePoint)
                    val velocity = scene.velocity
                    velocity.components[0] = 0f
                    velocity.components[1] = 0f
                    velocity.components[2] = 0f
                }
                scene.currentNode = node
                stopTracks()
                return
            }
        }

        val dir = if (loopStarted) {
            Point2(DirectionUtils.sign(scene.orientation.direction).toFloat(), 0f)
        } else {
            (nodePoint - footPoint).normalized()
        }

        // The forward part moves at moveSpeed, and the sideways part moves at sideSpeed along the
        // perpendicular (-y, x), with its side set by the sign of facing.
        val moveVector = dir * scene.moveSpeed + Point2(-dir.y, dir.x) * (DirectionUtils.sign(scene.facing) * scene.sideSpeed)

        val controller = scene as? TurningActorController
        // While a turn clip still plays after the controller has left the turn, a step whose
        // clamped x opposes the orientation is mirrored. If the track angle is under 45 degrees,
        // its vertical part is also dropped.
        if (controller != null && !controller.isInTurn && trackEntry.animationName in controller.turnAnimationNames) {
            val direction = DirectionUtils.sign(controller.orientation.direction)
            val footPosition = controller.footPosition
            val attempt = controller.clampMove(footPosition, (footPosition + moveVector))
            val signOfAttempt = sign(attempt.x).toInt()
            if (direction != signOfAttempt) {
                moveVector.x *= -1f
                if (abs(controller.getTrackAngle(trackEntry)) < 45f) {
                    moveVector.y = 0f
                }
            }
        }
        scene.moveBy(moveVector, scene.frameTime, dt)
        scene.advanceTime(dt)
    }

    public override fun start() {
        // Checked here, so setExact and setWaitCycle may be called in either order beforehand.
        require(!waitCycle || !isExact) { "waitForCycleEnd and isExact are mutually exclusive" }
        when (moveType) {
            MoveType.MOVE -> {
                scene.animating = false
                offset.x = 0f
                offset.y = 0f
            }

            MoveType.MOVE_RANDOM_OFFSET -> {
                scene.animating = false
                offset = Point2.random(randomOffsetRadius)
            }

            else -> {}
        }
        // moveToNode returns false only when a flip is needed but blocked.
        if (!moveToNode(node)) stopTracks()
    }

    fun getNodePosition(s: ActorController): Point2 {
        val node = s.navigation.getNode(this.node)
        return node.position + offset
    }

    fun getNode(): Int = node

    fun getMoveType(): MoveType = moveType

    fun setExact(h: Boolean) {
        // Passing false leaves moveType unchanged.
        isExact = h
        if (h) moveType = MoveType.MOVE_OFFSET_EXACT
    }

    fun setOffset(e: Point2) {
        offset = e
    }

    /**
     * Plays the first clip present in this order: the mode's default clip, or one chosen by angle
     * when turn animations exist; then walk_normal or walk_flip by facing; then walkAnimationName.
     * Only the first choice clears isFlipped, and an error is thrown when none exists.
     */
    private fun playWalkAnimation(d: Point2) {
        var anim = scene.moveMode + "/default"
        if (scene.hasTurnAnimations()) {
            val dn = d.normalized()
            val towardViewer = dn.y > -0.1f
            // The angle in degrees from the x axis, with 57.29578 being degrees per radian: 0 for
            // a direction along x and 90 for one along y.
            val angle = acos(abs(dn.x)) * 57.29578f
            val turnAnim = scene.getTurnAnimation(angle, towardViewer)
            if (turnAnim != anim) {
                anim = turnAnim
            }
        }
        if (scene.skeleton.state.hasAnimation(anim)) {
            scene.playAnimation(scene.currentAnimations[0], anim, true) { z -> checkTransition(this, anim, z) }
            scene.resetTracks()
            scene.isFlipped = false
            return
        }
        anim = if (scene.facing == 1) "walk_normal" else "walk_flip"
        if (scene.skeleton.state.hasAnimation(anim)) {
            scene.playTrack(0, anim)
            scene.isFlipped = true
            return
        }
        anim = scene.walkAnimationName
        if (scene.skeleton.state.hasAnimation(anim)) {
            scene.playTrack(0, anim)
            scene.resetTracks()
            scene.isFlipped = true
            return
        } else {
            error(scene.actor.name + ".setState() Can't find animation for walk (moveMode=${scene.moveMode})")
        }
    }

    /**
     * Facing becomes 2 when the clamped target's x is positive and 1 otherwise. A needed flip
     * prefers a full turn clip in one or two parts, whose completion starts walking; without one,
     * playFlip runs and its callback starts walking.
     */
    protected open fun moveToNode(i: Int): Boolean {
        scene.actor.isVisible = true
        scene.setFootPosition(scene.footPosition)
        var d = scene.navigation.getNode(i).position + offset
        d = scene.clampMove(scene.currentPosition, d)
        val dn = d.normalized()
        val towardViewer = dn.y > -0.1f
        val direction = if (d.x > 0.0f) 2 else 1
        val needsFlip = direction != scene.facing
        if (scene.isFlipBlocked && needsFlip) {
            return false
        }
        if (scene.canFlip() && needsFlip) {
            scene.setDirection(direction)
            val angle = acos(abs(dn.x)) * 57.29578f
            val turnAnim = scene.getTurnAnimation(angle, towardViewer)
            val ss = scene.findTurnAnimations(scene.currentAnimations[0], turnAnim)
            if (ss != null) {
                if (scene.skeleton.state.hasAnimation(ss[0])) {
                    var spineTrackEntry = scene.playAnimation(scene.currentAnimations[0], ss[0], false)
                    // The completion callback then attaches to the second part, so walking waits
                    // for both parts.
                    if (ss.size > 1) {
                        spineTrackEntry = scene.playTrack(0, ss[1], false, true)
                    }
                    spineTrackEntry?.runOnComplete {
                        onTurnComplete(ss, this, d)
                    }
                    return true
                } else if (scene.isDebug()) {
                    p("=== WARNING: ${scene.actor.name}: no full flip animation found from: \"${scene.currentAnimations[0]}\" to \"$turnAnim\". " + "Animation can look weird")
                }
            }
            scene.playFlip(towardViewer, turnAnim) { onFlipComplete(this@MoveCommand, d) }
        } else {
            scene.setDirection(direction)
            playWalkAnimation(d)
        }
        return true
    }

    enum class MoveType {
        MOVE,
        MOVE_OFFSET,
        MOVE_RANDOM_OFFSET,
        MOVE_OFFSET_EXACT;
    }

    companion object {
        /**
         * After the mode's own "/turn" clip, horizontal velocity becomes forwardSpeed signed by
         * facing and divided by frameTime, further scaled by turnScale in walk mode.
         */
        private fun onTurnComplete(ss: Array<String>, o: MoveCommand, d: Point2) {
            if (ss[0] == o.scene.moveMode + "/turn") {
                o.scene.velocity.components[0] = o.scene.forwardSpeed * DirectionUtils.sign(o.scene.facing).toFloat() / o.scene.frameTime
                if (o.scene.moveMode == "walk") {
                    o.scene.velocity.components[0] *= o.scene.turnScale
                }
            }
            o.playWalkAnimation(d)
        }

        private fun onFlipComplete(o: MoveCommand, d: Point2) {
            o.playWalkAnimation(d)
        }

        private fun checkTransition(o: MoveCommand, anim: String, z: Boolean) {
            // Logs only when the callback reports false and both clips belong to the current move
            // mode.
            if (!z && o.scene.currentAnimations[0].startsWith("${o.scene.moveMode}/") && anim.startsWith("${o.scene.moveMode}/")
            ) {
                severe("=== ${o.scene.actor.name}: no transition from : \"${o.scene.currentAnimations[0]}\" to \"$anim\". " + "Animation can look weird")
            }
        }
    }
}
