/*
 * Shared base for the cat scripts: it sets the movement parameters, per-clip move speeds, stop
 * distances and mix times, and it can move the cat onto the tree. While the cat is on the tree,
 * its skeleton is hung in the tree's "cat" slot and its own actor is hidden. When it leaves, the
 * actor reappears at a position built from the bone offset that doInit records, so doInit must run
 * before any detach. CatAction plays the indexed tree clips and changes the attachment as each one
 * starts. onIdle ends the behaviour once no task, child, follow-up or unfinished clip remains.
 */
package app.cat.bench

import actor.command.SceneTask
import actors.ActorContext
import geom.Point2
import geom.Point3
import util.DirectionUtils
import util.GameConfig
import app.scripts.ActorController
import app.scripts.LocomotionScript
import scene.pairing.PairBehavior
import kotlin.math.exp
import kotlin.random.Random

abstract class CatBehavior(actor: ActorContext) : LocomotionScript("cat", actor) {
    /**
     * Keep this order. CatAction, doInit, getMixDuration and getSpecialAnims all pick
     * entries by index.
     */
    private val animNames = arrayOf("scene/tree/tree_up", "scene/tree/tree_idle", "scene/tree/tree_dwn", "#deleted", "walk/transition/0_to_0_tree", "walk/transition/0_tree_to_0", "scene/tree/tree_up_bird_1a", "walk/transition/0_tree_to_0_bench", "walk/transition/0_bench_to_0_tree", "walk/transition/0_bench_to_0_backyard", "walk/transition/0_backyard_to_0_bench")

    init {
        setWalkSpeed(60f)
        setRunSpeed(400f)
        setMoveMode(ActorController.AnimationMode.BY_ANIMATION)
        // The factor falls in [0.9, 1.1). For example, nextFloat 0.5 gives 1.0. Walk speeds and
        // walk stop distances are multiplied by it, but run/stop is not.
        setSpeedFactor(Random.nextFloat() * 0.2f + 0.9f)
        setAcceleration(2f)
    }

    /** The village's life part: the cat's milk, the tree it climbs, the road, the grandparents. */
    protected val lifePart get() = landscape.lifePart()
    protected fun scene() = lifePart

    private var repeating = false
    private var followUp: PairBehavior? = null

    /** A repeating behaviour thinks on while it has nothing to do; any other then ends, once its clip has played through. */
    fun setRepeating(value: Boolean) {
        repeating = value
    }

    fun followUp() = followUp

    /** The pair scene that follows: it starts at once and takes over the cat's thinking. */
    fun setFollowUp(value: PairBehavior) {
        followUp = value
        value.start()
    }

    override fun onIdle() {
        super.onIdle()
        // A null track 0 makes `?.isComplete != false` true, so an empty track counts as finished
        // just like a completed clip.
        if (!repeating && isRunning && tasks.isEmpty() && child == null && followUp == null && spine.state.getCurrent(0)?.isComplete != false) finish()
    }

    /**
     * The bone's location plus (4, -7), scaled by the tree actor's scale. It is passed as the slot
     * offset when the cat is hung on the tree.
     */
    private val attachOffset: Point2
        get() {
            val offset = Point2(4f, -7f)
            val transform = character.findBone("character6")
            return transform.location().add(offset).mul(lifePart.treeActor.scale)
        }

    private lateinit var treeIdleBonePos: Point2

    /**
     * Reads treeIdleBonePos, which is only set in doInit, so calling this earlier throws. The x
     * part is mirrored by the facing sign. For example, bone (10, 20) with sign -1 and slot (100,
     * 50) gives (90, 70) plus (4, -14), which is (94, 56).
     */
    private fun computeIdleBonePosition(): Point2 {
        val offset = Point2(4f, -14f)
        val slotPos = lifePart.treeActor.slotPosition("cat")
        val pos = treeIdleBonePos.copy()
        pos.values()[0] *= DirectionUtils.sign(character.direction)
        return slotPos.add(pos).add(offset)
    }

    private var attached = false

    /**
     * Repeated calls with the same value do nothing. A missing tree spine throws on either path,
     * before anything changes visually.
     */
    private fun updateAttachment(value: Boolean) {
        if (value == attached) return
        attached = value
        val skinnable = lifePart.getTreeSpine() ?: throw IllegalArgumentException("Required value was null.")
        if (value) {
            // The actor is hidden once attached, because the tree's skeleton then draws the cat.
            val offset = attachOffset
            skinnable.attachSkeletonToSlot(
                "cat",
                "cat",
                0f,
                -graphicActor.scale / lifePart.treeActor.scale,
                0f,
                0f,
                0f,
                offset.values()[0],
                offset.values()[1],
                0f,
                true,
                spine()
            )
            graphicActor.isVisible = false
        } else {
            // The actor is moved to the idle bone position before it is shown, so it appears where
            // the tree copy was. This step is skipped once the actor is disposed.
            if (!graphicActor.isDisposed) {
                graphicActor.worldPositionXY = computeIdleBonePosition()
                graphicActor.isVisible = true
            }
            skinnable.removeSkeletonFromSlot("cat")
        }
    }

    private var targetZ = 0f

    protected fun setTargetZ(value: Float) {
        targetZ = value
    }

    private var settleTime = 0f

    protected fun setSettleTime(value: Float) {
        settleTime = value
    }

    /**
     * r is compared against the same fractions, 0.75 and 0.3, that getAnimationDistance passes to
     * computeAnimDistance, so speed and distance agree. Change both together. For example,
     * walk/stop at factor 1.0 moves at 60 until r reaches 0.75, then stops.
     */
    override fun getMoveSpeed(name: String, r: Float): Float {
        val speed = walkSpeed() * getSpeedFactor()
        return when (name) {
            "walk/stop" -> if (r < 0.75f) speed else 0f
            "run/stop" -> if (r < 0.3f) runSpeed() else 0f
            "idle/shakes_off" -> if (r > 0.75f) speed else 0f
            "idle/turn_back_and_back" -> if (r > 0.8f) speed else 0f
            else -> super.getMoveSpeed(name, r)
        }
    }

    /**
     * The first matching case wins, so the order matters. For example, "walk/stop" to any
     * "idle/..." clip mixes over 0.4. Any switch into tree_dwn cuts with no mix, whatever the
     * current clip is.
     */
    override fun getMixDuration(cur: String, next: String): Float = when {
        cur == "walk/0" && next == "walk/turn" -> 0.1f
        cur == "run/0" && next == "run/turn" -> 0.1f
        cur.startsWith("idle/") && next == "walk/start" -> 0.3f
        cur == "walk/stop" && next.startsWith("idle/") -> 0.4f
        cur == "walk/0" && next.startsWith("idle/") -> 0.25f
        cur.startsWith("idle/") && next == "walk/0" -> 0.25f
        next == animNames[2] -> 0f
        cur == "scene/grandma_pet/end" -> 0f
        else -> super.getMixDuration(cur, next)
    }

    override fun doAttach() {
        super.doAttach()
        if (GameConfig.isDebug() || character.isDebugEnabled()) {
            character.spineObject().setAttachment("pivot", "spot")
        }
    }

    /**
     * Removes every post-update hook on the spine and takes the cat back off the tree, so nothing
     * keeps drawing it in the slot.
     */
    override fun doDetach() {
        super.doDetach()
        spine().onPostUpdate.removeAll()
        updateAttachment(false)
    }

    /**
     * Poses the skeleton in tree_idle and applies it with a zero-time update, so the bone position
     * read next is the tree idle pose that computeIdleBonePosition builds on.
     */
    override fun doInit() {
        super.doInit()
        graphicActor.isVisible = false
        spine().state.setAnimation(0, animNames[1], true)
        spine().update(0f)
        treeIdleBonePos = character.bonePosition("character6")
    }

    override fun doTick(udt: Long) {
        super.doTick(udt)
        // udt is in milliseconds. Each tick keeps exp(-2·dt) of the gap; for example, dt 0.5 keeps
        // about 37%. The easing stops once settleTime runs out, which can leave part of the gap.
        val dt = udt * 0.001f
        if (settleTime > 0f) {
            settleTime -= dt
            // Eases the depth toward targetZ while settling.
            graphicActor.worldZ = targetZ + (graphicActor.worldZ - targetZ) * exp(-dt * 2f)
        }
    }

    /**
     * Uses the same cut-off fractions as getMoveSpeed, at the same speeds, so the predicted stop
     * distance matches the actual motion.
     */
    override fun getAnimationDistance(animName: String): Float = when (animName) {
        "walk/stop" -> computeAnimDistance(animName, walkSpeed() * getSpeedFactor(), 0.75f)
        "run/stop" -> computeAnimDistance(animName, runSpeed(), 0.3f)
        else -> super.getAnimationDistance(animName)
    }

    override fun getTimeScale(): Float = GameConfig.timeScale()

    override fun getSpecialAnims(): Set<String> {
        val extra = arrayOf(animNames[0], animNames[2], animNames[3])
        return super.getSpecialAnims() + setOf(*extra)
    }

    /**
     * actionIndex picks both the clip from animNames and the extra work. 0 pulls the actor toward
     * the tree idle position, 1 hangs the cat on the tree, and 2 takes it down and eases it toward
     * spot 8. After 2 and 6, facing is flipped. Every index waits for track 0 to finish.
     */
    inner class CatAction(val actionIndex: Int) : SceneTask() {
        private val label = "action($actionIndex)"

        override fun describe(): String = label

        override fun update(t: Float) {
            require(thread().isCurrent())
            when (actionIndex) {
                0 -> {
                    val track = trackEntries[0] ?: throw IllegalStateException("Required value was null.")
                    // tt is the clip's progress wrapped to [0, 1), and f is tt to the fourth
                    // power. For example, tt 0.5 gives f 0.0625, so this frame covers 6.25% of the
                    // remaining gap. The pull is weak early in the clip and strong near its end.
                    val tt = (track.trackTime / track.trackDuration) % 1f
                    val f = tt * (tt * tt * tt)
                    val targetPos = Point3(computeIdleBonePosition(), spots().spot(8).position().values()[1])
                    val startPos = graphicActor.worldPosition
                    val delta = Point3(
                        targetPos.components()[0] - startPos.components()[0],
                        targetPos.components()[1] - startPos.components()[1],
                        targetPos.components()[2] - startPos.components()[2]
                    )
                    val step = Point3(delta.components()[0] * f, delta.components()[1] * f, delta.components()[2] * f)
                    graphicActor.worldPosition = Point3(
                        startPos.components()[0] + step.components()[0],
                        startPos.components()[1] + step.components()[1],
                        startPos.components()[2] + step.components()[2]
                    )
                    val vel = velocity
                    // Each update keeps 70% of the velocity, so any motion left from walking dies
                    // out during the climb.
                    setVelocity(Point3(vel.components()[0] * 0.7f, vel.components()[1] * 0.7f, vel.components()[2] * 0.7f))
                }

                2 -> {
                    // Eases the actor toward spot 8 on the ground.
                    val target = spots().spot(8).position()
                    // k = exp(-t). For example, t 0.1 keeps about 90% of each gap. x and z move
                    // toward spot 8, and y moves toward 0.
                    val k = exp(-t * 1f)
                    graphicActor.worldX = target.values()[0] + (graphicActor.worldX - target.values()[0]) * k
                    graphicActor.worldY = (graphicActor.worldY - 0f) * k + 0f
                    graphicActor.worldZ = target.values()[1] + (graphicActor.worldZ - target.values()[1]) * k
                }

                else -> {}
            }
            waitTrackFinish(0, t) { finishAction() }
        }

        override fun start() {
            graphicActor.isVisible = true
            // Shows the actor and starts the clip on a single play. Index 1 then hides it again by
            // attaching, and index 2 detaches it.
            playAnimation(0, animNames[actionIndex], false)
            when (actionIndex) {
                0 -> graphicActor.isVisible = true
                1 -> updateAttachment(true)
                2 -> updateAttachment(false)
            }
        }

        private fun finishAction() {
            require(thread().isCurrent())
            if (actionIndex == 2 || actionIndex == 6) {
                setFacing(DirectionUtils.opposite(facing))
                updateFacing()
            }
        }
    }

    companion object
}
