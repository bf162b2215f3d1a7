package app.scripts

import actor.command.AnimationTask
import actor.command.EndScript
import actor.command.MoveCommand
import actor.command.PlayAnimationCommand
import actor.command.RouteCommand
import actor.command.SceneTask
import actors.ActorContext
import app.landscape.LandscapeView
import events.EventBus
import geom.Point2
import geom.Point3
import navigation.TileMap
import platform.Platform
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.ScriptEvent
import util.DirectionUtils
import kotlin.math.exp
import kotlin.math.min
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * The script that drives one actor: a queue of SceneTasks and the current one, the actor's tracks
 * on its spine, its position, velocity, direction and speed, the spot graph and the world's event
 * bus. EndScript marks the end of a task: the next queued task starts, and with an empty queue the
 * actor thinks (the pair scene's thinking callback if one is set, else the idle hook).
 */
open class ActorController(val id: String, @get:JvmName("actorContext") val actor: ActorContext, val type: Int = 0, spineObject: SpineObject? = null) : ScriptEvent() {
    /**
     * Set only through the setters here.
     */
    enum class InertiaMode { INERTIA, NO_INERTIA }

    /**
     * BY_SPEED derives ground speed from speed and the gait. BY_ANIMATION uses the walk or run
     * speed that matches the clip.
     */
    enum class AnimationMode { BY_SPEED, BY_ANIMATION }

    /** A proximity watch: onProximity is called when an actor of this name comes within distance. */
    class Data(val name: String, val distance: Float) {
        /**
         * The matching actor found at the last check, or null; a change from null to an actor
         * fires onProximity.
         */
        internal var target: DisplayObject? = null
        @JvmName("getTargetFn")
        fun getTarget() = target
    }

    class Orientation(var direction: Int = 2)

    /**
     * Defaults to the actor's own model.
     */
    val spine: SpineObject = spineObject ?: actor.model
    val skeleton get() = spine
    fun getSpineObject() = spine
    val view get() = actor
    /** The actor's body in the scene: its world depth and pseudo depth. */
    val body get() = actor
    val character get() = actor
    val graphicActor get() = actor
    @JvmName("actorContextFn")
    fun actorContext() = actor
    fun spine() = spine
    @JvmName("getActorFn")
    fun getActor() = actor
    /**
     * The cast throws ClassCastException for any landscape that is not a VillageLandscape.
     */
    val landscape get() = actor.landscape as VillageLandscape
    @JvmName("getLandscapeFn")
    fun getLandscape() = landscape
    @JvmName("landscapeView")
    fun getView(): LandscapeView = actor.landscapeView
    fun getWorld() = landscape
    fun getEventBus(): EventBus = landscape.getEventBus()
    fun eventBus() = getEventBus()
    val navigation: TileMap get() = landscape.getVillage().getSpots()
    fun getPath() = navigation
    fun getSpots() = navigation
    fun getRoutes() = navigation
    fun spots() = navigation
    fun spotGraph() = navigation
    fun events() = getEventBus()
    fun landscape() = landscape
    /** The container the actor is in (the landscape's, while it is in none). */
    fun container(): Container = actor.parent ?: landscape.container
    fun thread() = Platform.getMainThread()

    // The task queue
    val tasks = mutableListOf<SceneTask>()
    val moveCommands get() = tasks
    @JvmName("getTasksFn")
    fun getTasks() = tasks
    /**
     * Changed only by setCurrentTask and cancelTasks.
     */
    var currentTask: SceneTask? = null
        private set
    /**
     * Runs once when the queue is empty, then is cleared. An EndScript here finishes the script.
     */
    var exitTask: SceneTask? = null
    /**
     * When set, this takes the place of the idle hooks.
     */
    private var thinking: ((ActorController) -> Unit)? = null
    val linkedScripts = mutableListOf<ActorController>()
    fun linkedScripts() = linkedScripts
    /** The script run in this one's place on the actor (runChild): this one waits until it ends. */
    var child: ScriptEvent? = null
        private set
    /**
     * Set by a parent's runChild. A script with a parent skips attach, init and detach.
     */
    private var parent: ActorController? = null

    // Motion
    val orientation = Orientation()
    var direction: Int
        get() = orientation.direction
        set(value) { orientation.direction = value }
    val facing get() = direction
    val velocity = Point3(0f)
    val rootMotion get() = velocity
    @JvmName("getVelocityFn")
    fun getVelocity() = velocity
    var inertiaMode = InertiaMode.INERTIA
    var animationMode = AnimationMode.BY_SPEED
    var moveMode = "walk"
    var speed = 3f
    private var baseSpeedValue = 3f
    @get:JvmName("baseSpeedProperty")
    val baseSpeed get() = getBaseSpeed()
    var speedScale = 1f
    var speedFactor = 1f
    var speedLimit = Float.MAX_VALUE
    var acceleration = 8f
    var sideSpeed = 0f
    @set:JvmName("turnSpeedValue")
    var turnSpeed = 1f
    var turnDuration = 1f
    var turnScale = 1f
    var turnAngle = 45f
    private var moveScale = 1f
    private var animSpeed = 1f
    private var blendSpeed = 1f
    private var idleFactor = 1f
    val frameTime = 1f
    var animating = false
    var isFlipped = false
    var isFlipBlocked = false
    var walkAnimationName = "walk"
    var currentNode = -1
        set(value) {
            field = value
            onSpotReached(value)
        }
    private val proximityWatches = mutableListOf<Data>()
    private var walkRange: ClosedFloatingPointRange<Float>? = null
    private var startTime = 0L
    private var random = Random
    private var walkSpeed = 0f
    private var runSpeed = 0f
    private var canMove = true
    private var preplaced = false
    private var idleAllowed = true

    @JvmName("getDirectionFn")
    fun getDirection() = direction
    @JvmName("setDirectionFn")
    fun setDirection(value: Int) {
        direction = value
        applyDirection()
    }
    @JvmName("setFacingFn")
    fun setFacing(value: Int) = setDirection(value)
    fun applyDirection() {
        actor.direction = direction
    }
    @JvmName("getSpeedFn")
    fun getSpeed() = speed
    @JvmName("setSpeedFn")
    fun setSpeed(value: Float) {
        speed = value
    }
    open fun getBaseSpeed() = baseSpeedValue
    @JvmName("setBaseSpeedFn")
    fun setBaseSpeed(value: Float) {
        baseSpeedValue = value
        // The current speed is reset to the new base as well.
        speed = value
    }
    @JvmName("getSpeedFactorFn")
    fun getSpeedFactor() = speedFactor
    @JvmName("setSpeedFactorFn")
    fun setSpeedFactor(value: Float) {
        speedFactor = value
    }
    @JvmName("setSpeedScaleFn")
    fun setSpeedScale(value: Float) {
        speedScale = value
    }
    @JvmName("setSpeedLimitFn")
    fun setSpeedLimit(value: Float) {
        speedLimit = value
    }
    @JvmName("setAccelerationFn")
    fun setAcceleration(value: Float) {
        acceleration = value
    }
    @JvmName("setMoveSpeedFn")
    fun setMoveSpeed(value: Float) {
        moveScale = value
    }
    fun setWalkScale(value: Float) = setMoveSpeed(value)
    @JvmName("setAnimSpeedFn")
    fun setAnimSpeed(value: Float) {
        animSpeed = value
    }
    fun setAnimationScale(value: Float) = setAnimSpeed(value)
    @JvmName("setTurnSpeedFn")
    fun setTurnSpeed(value: Float) {
        turnSpeed = value
    }
    @JvmName("setBlendSpeedFn")
    fun setBlendSpeed(value: Float) {
        blendSpeed = value
    }
    fun setStepScale(value: Float) {
        // Writes the same field as setSpeedScale.
        speedScale = value
    }
    @JvmName("setIdleFactorFn")
    fun setIdleFactor(value: Float) {
        idleFactor = value
    }
    @JvmName("getIdleFactorFn")
    fun getIdleFactor() = idleFactor
    @JvmName("setMoveModeFn")
    fun setMoveMode(value: String) {
        moveMode = value
    }
    @JvmName("getMoveModeFn")
    fun getMoveMode() = moveMode
    fun getMoveAnimPrefix() = moveMode
    val animPrefix get() = moveMode
    @JvmName("setTurnDurationFn")
    fun setTurnDuration(value: Float) {
        turnDuration = value
    }
    @JvmName("setTurnAngleFn")
    fun setTurnAngle(value: Float) {
        turnAngle = value
    }
    @JvmName("getRandomFn")
    fun getRandom() = random
    fun random() = random
    fun direction() = direction
    fun position() = footPosition
    fun updateFacing() = applyDirection()
    @JvmName("setInertiaModeFn")
    fun setInertiaMode(value: InertiaMode) {
        inertiaMode = value
    }
    /**
     * Despite its name, this overload sets the animation mode, not the gait.
     */
    fun setMoveMode(value: AnimationMode) {
        animationMode = value
    }
    fun walkSpeed() = walkSpeed
    fun setWalkSpeed(value: Float) {
        walkSpeed = value
    }
    fun runSpeed() = runSpeed
    fun setRunSpeed(value: Float) {
        runSpeed = value
    }
    /** An actor that can't move stays where it is, whatever its tasks ask. */
    fun setCanMove(value: Boolean) {
        canMove = value
    }
    /** A preplaced script puts its actor in place itself: the actor is not initialised (doInit) when it starts. */
    fun setPreplaced(value: Boolean) {
        preplaced = value
    }
    /** With idle not allowed the script runs no idle hooks when it has nothing to do. */
    fun setIdleAllowed(value: Boolean) {
        idleAllowed = value
    }
    fun setVelocity(value: Point3) {
        // Copies the components into the existing velocity, so references to it stay valid.
        value.components.copyInto(velocity.components)
    }
    open fun getTimeScale() = 1f

    /** The running speed: the target speed while the gait is "run". */
    val targetSpeed get() = getSpeed() * speedScale * 3f

    open fun blendValue(name: String, blendRatio: Float): Float = if (moveMode == "run") targetSpeed else getSpeed() * speedScale

    /**
     * Ground speed in units a second while clip name plays at ratio r of its length. BY_ANIMATION
     * takes it from the clip: the walk speed for walk clips, the run speed for run clips, else none.
     */
    open fun getMoveSpeed(name: String, r: Float): Float =
        if (animationMode == AnimationMode.BY_ANIMATION) animationSpeed(name) * speedFactor * moveScale
        else blendValue(name, r) * speedFactor * moveScale * 20f
    /**
     * Names outside walk/ and run/ give 0.
     */
    private fun animationSpeed(name: String) = if (name.startsWith("walk/")) walkSpeed else if (name.startsWith("run/")) runSpeed else 0f

    val moveSpeed: Float
        get() {
            val entry = spine.state.getCurrent(0)
            // Fraction of the clip played: trackTime 2.5 of 1 s gives 0.5. No clip or a
            // zero-length clip gives 0.
            val ratio = if (entry == null || entry.trackDuration <= 0f) 0f else (entry.trackTime / entry.trackDuration) % 1f
            // Capped by speedLimit. Walking at speed 3 with all factors at 1 in BY_SPEED gives 3 ×
            // 20 = 60 units a second; running gives 180.
            return min(getMoveSpeed(entry?.animationName ?: "", ratio), speedLimit)
        }
    @JvmName("getMoveSpeedFn")
    fun getMoveSpeed() = moveSpeed
    val forwardSpeed get() = moveSpeed
    /**
     * At 60 units a second this is 21.
     */
    val inertiaDistance get() = moveSpeed * 0.35f

    // Positions: (x, z) on the ground
    val footPosition get() = Point2(actor.worldX, actor.worldZ)
    /** Where the current move started: a move has arrived once the foot has covered the way from here to its node. */
    var currentPosition = Point2()
        private set
    fun getPosition() = footPosition
    fun setFootPosition(p: Point2) {
        // Stored as a copy, so later changes to p do not move it.
        currentPosition = p.copy()
    }
    fun getWorldOffset() = Point2()
    fun toSceneSpace(p: Point2) = p

    /** The view shows depth as height: these map world points to view points and back. */
    fun toViewPoint(p: Point2) = p
    fun toViewVector(p: Point2, z: Float) = p
    /**
     * The view's height is folded into depth: (1, 2, 3) becomes (1, 0, 5).
     */
    fun fromViewVector(v: Point3) = Point3(v.components[0], 0f, v.components[2] + v.components[1])
    fun toWorldPoint(p: Point3) = p

    /** Keeps a move from p toward target inside the walk area's x range, when there is one. */
    open fun clampMove(p: Point2, target: Point2): Point2 {
        // Returns an offset from p, not a point. With no walk area, it is the whole way to target.
        val range = walkRange ?: return target - p
        // Only x is clamped: p.x 0, target.x 500 and range 100..300 give an x offset of 300.
        return Point2(target.x.coerceIn(range), target.y) - p
    }
    fun setWalkArea(area: TileMap) {
        val xs = area.spots.values.map { it.position.x }
        // min() throws NoSuchElementException when the area has no spots.
        walkRange = xs.min()..xs.max()
    }

    /** Eases the velocity toward target at rate h and moves the actor by it. */
    fun updateVelocity(target: Point2, h: Float, dt: Float) {
        // An actor that can't move also loses any velocity it had.
        if (!canMove) return resetInertia()
        // Easing that does not depend on frame rate: h 6 at dt 1/60 gives k ≈ 0.095 of the gap per
        // frame.
        val k = 1f - exp(-h * dt)
        velocity.components[0] += (target.x - velocity.components[0]) * k
        velocity.components[2] += (target.y - velocity.components[2]) * k
        // Vertical velocity is always zero, so the actor stays on the ground.
        velocity.components[1] = 0f
        actor.worldX += velocity.components[0] * dt
        actor.worldZ += velocity.components[2] * dt
    }
    fun move(target: Point2, h: Float, dt: Float) = updateVelocity(target, h, dt)
    /**
     * Turns a per-frame step into a per-second velocity.
     */
    fun moveBy(target: Point2, frameTime: Float, dt: Float) = updateVelocity(target / frameTime, acceleration, dt)
    fun applyRootMotion(target: Point3, h: Float, dt: Float) = updateVelocity(Point2(target.components[0], target.components[2]), h, dt)
    fun resetInertia() {
        velocity.components.fill(0f)
    }
    fun advanceTime(dt: Float) {
        // Sets only the playback rate; dt is not used here.
        spine.state.timeScale = getTimeScale() * animSpeed
    }

    // Tracks
    @JvmName("getTrackEntriesFn")
    fun getTrackEntries(): Array<SpineTrackEntry?> = Array(12) { spine.state.getCurrent(it) }
    val trackEntries get() = getTrackEntries()
    val tracks get() = getTrackEntries()
    /**
     * An empty track gives an empty name.
     */
    fun getTrackNames(): Array<String> = Array(12) { spine.state.getCurrent(it)?.animationName ?: "" }
    val currentAnimations get() = getTrackNames()

    open fun getMixDuration(cur: String, next: String): Float = 0.2f * blendSpeed
    open fun getTransitionTime(cur: String, next: String): Float = getMixDuration(cur, next)
    open fun transitionDelay(cur: String, next: String): Float = 0f
    open fun getChainedAnims(cur: String, next: String): Array<String>? = null
    open fun getSpecialAnims(): Set<String> = emptySet()
    open fun getTurnTransition(cur: String, next: String): Array<String>? = arrayOf("$moveMode/turn")
    fun findTurnAnimations(cur: String, next: String) = getTurnTransition(cur, next)
    fun getAnimTimeScale(track: Int, name: String) = getTimeScale() * animSpeed
    /**
     * "walk/90" gives 90, and a name with no number after the last slash gives 0.
     */
    fun parseAnimIndex(name: String): Int = name.substringAfterLast("/").toIntOrNull() ?: 0
    fun hasTurnAnimations() = spine.state.hasAnimation("$moveMode/0")
    fun getTurnAnimation(angle: Float, towardViewer: Boolean): String =
        if (angle < turnAngle || !hasTurnAnimations()) selectAnimation(moveSpeed, true) else "$moveMode/${if (towardViewer) 90 else -90}"
    /** The clip for going at speed: the gait's clip when moving, else the idle clip. */
    open fun selectAnimation(speed: Float, moving: Boolean): String = if (moving) "$moveMode/default" else "idle/default"

    /** Distance covered while the clip plays once at the current speed. */
    open fun getAnimationDistance(animName: String): Float = spine.state.getAnimationDuration(animName) * getMoveSpeed(animName, 0f)

    /** Plays name on a track; once keeps that clip while it plays (looping, or not yet through), postpone queues it after the current one. */
    open fun playAnimation(trackIndex: Int, name: String, loop: Boolean = false, once: Boolean = false, postpone: Boolean = false, areaWidth: Float = 0f, areaHeight: Float = 0f): SpineTrackEntry? {
        val current = spine.state.getCurrent(trackIndex)
        // With once, the same clip is not restarted while it loops or is still playing.
        if (once && current?.animationName == name && (current.loop || !current.isComplete)) return current
        return playTrack(trackIndex, name, loop, postpone)
    }

    /** Plays next on track 0 after cur, through the chained clips between them; onSwitch tells whether a transition was found. */
    fun playAnimation(cur: String, next: String, loop: Boolean, onSwitch: ((Boolean) -> Unit)? = null): SpineTrackEntry? {
        val chain = getChainedAnims(cur, next)
        // Reports a transition when there is a chain, the clip is unchanged, or the mix is
        // positive.
        val found = chain != null || cur == next || getMixDuration(cur, next) > 0f
        var entry: SpineTrackEntry? = null
        // The first chained clip is set and the rest are queued after it.
        for (clip in chain ?: emptyArray()) entry = playTrack(0, clip, false, entry != null)
        // Without a chain, next is set directly. With one, next is queued after the chain.
        entry = if (entry == null) setTrack(0, next, loop, cur) else spine.state.addAnimation(0, next, loop, transitionDelay(cur, next))
        onSwitch?.invoke(found)
        return entry
    }

    private fun setTrack(track: Int, name: String, loop: Boolean, cur: String): SpineTrackEntry {
        val entry = spine.state.setAnimation(track, name, loop)
        // Each newly set clip gets the mix and the time scale for its pair.
        entry.mixDuration = getMixDuration(cur, name)
        entry.timeScale = getAnimTimeScale(track, name)
        return entry
    }

    fun playTrack(track: Int, name: String, loop: Boolean = false, queue: Boolean = false): SpineTrackEntry? {
        val cur = spine.state.getCurrent(track)
        // Queuing needs a clip already on the track; otherwise the clip is set at once.
        if (queue && cur != null) return spine.state.addAnimation(track, name, loop, transitionDelay(cur.animationName ?: "", name))
        return setTrack(track, name, loop, cur?.animationName ?: "")
    }

    fun fadeOutTrack(track: Int, mix: Float) {
        // Only a track with a clip fades out.
        if (spine.state.getCurrent(track) != null) spine.state.setEmptyAnimation(track, mix)
    }
    fun clearTrack(track: Int) = spine.state.clearTrack(track)
    fun clearTrack(track: Int, mix: Float) = fadeOutTrack(track, mix)
    fun resetTracks() {
        // Track 0, the base clip, is kept.
        for (track in 1 until 12) spine.state.clearTrack(track)
    }
    fun resetRun() {
        moveMode = "walk"
    }
    fun reloadAnimations() {
        resetTracks()
    }
    fun canFlip() = !isFlipBlocked

    /** Turns with no turn clip: the actor faces the other way at once. */
    fun playFlip(towardViewer: Boolean, anim: String, onComplete: () -> Unit) {
        // The actor faces the other way at once, and onComplete runs inside this call.
        applyDirection()
        onComplete()
    }
    fun showAtStart() {
        actor.isVisible = true
    }
    fun isDebug() = isLogEnabled()
    fun isLogEnabled() = util.DebugFlags.enabled

    // The task queue
    fun enqueueTask(task: SceneTask) {
        tasks.add(task)
    }
    fun addTask(task: SceneTask) = enqueueTask(task)
    fun addCommand(task: SceneTask) = enqueueTask(task)
    /** Queues a task that closes the current step: an actor waiting at its EndScript marker, or holding a clip, goes on to it at once. */
    fun pushCommand(task: SceneTask) {
        enqueueTask(task)
        val current = currentTask
        // Any other current task is left to end by itself.
        if (current is EndScript || current is PlayAnimationCommand && current.hold) startNextTask()
    }
    fun clearTasks() = tasks.clear()
    @JvmName("setExitTaskFn")
    fun setExitTask(task: SceneTask) {
        exitTask = task
    }
    /** Drops the queued tasks and stops the current one: the queue goes on from the next frame. */
    fun cancelTasks() {
        clearTasks()
        // The new EndScript is not started, so the queue resumes on the next update. The exit task
        // is kept.
        currentTask = EndScript().also { it.scene = this }
    }
    /** Back to a fresh start: no queued or exit task, no velocity, the walking gait. */
    fun resetState() {
        // Leaves the current task and the direction as they are.
        clearTasks()
        exitTask = null
        resetInertia()
        resetRun()
    }
    fun reset() = resetState()
    fun prepare() = resetState()
    fun runTask(task: SceneTask) = enqueueTask(task)
    /** Queues a clip on track 0; queued, it starts once the clip before it has ended. */
    fun addAnimation(name: String, queue: Boolean = false) = enqueueTask(PlayAnimationCommand(name, queue))
    fun playAnimation(name: String) = addAnimation(name)
    /** Queues a script event: it starts when its turn comes, and the queue goes on once it is done. */
    fun addEvent(event: ScriptEvent) = enqueueTask(object : SceneTask() {
        override fun describe() = "event"
        override fun start() = event.launch()
        override fun update(dt: Float) {
            if (!event.isRunning) stopTracks()
        }
    })
    fun hasTask(predicate: (SceneTask) -> Boolean) = tasks.any(predicate)
    /** Cuts the current task short: task takes its place. */
    fun interrupt(task: SceneTask) {
        // The hook runs while the old task is still current.
        doInterrupt()
        setCurrentTask(task)
    }
    /** Walks the spot graph to spot. */
    fun goToSpot(spot: Int) = enqueueTask(RouteCommand(spot))
    /** Walks the spot graph to spot, the last step ending (dx, dz) off it. */
    fun stepToSpot(spot: Int, dx: Float, dz: Float) = enqueueTask(RouteCommand(spot, Point2(dx, dz), true))
    /** Moves straight to (dx, dz) off spot. */
    fun moveToSpot(spot: Int, dx: Float, dz: Float) = enqueueTask(MoveCommand(spot, dx, dz))
    /** Puts the actor dx off spot, standing. */
    fun placeAt(spot: Int, dx: Float = 0f) {
        // Sets x and z; the actor's height is untouched.
        actor.worldPositionXZ = navigation.getNode(spot).position + Point2(dx, 0f)
        resetInertia()
    }
    /** Runs script in this one's place on the actor; this one goes on once it has ended, after onDone. */
    fun runChild(script: ScriptEvent, onDone: (ScriptEvent) -> Unit = {}) {
        child?.cancel()
        child = script
        // Set before launch, so begin skips attach and init for the child.
        if (script is ActorController) script.parent = this
        script.onFinish.add {
            // onDone runs only for the current child; a replaced one is ignored.
            if (child === it) {
                child = null
                onDone(it)
            }
        }
        script.launch()
    }
    /** Seconds of clock time since the script started. */
    fun getLifeTime() = (Platform.currentTimeMillis() - startTime) / 1000f
    @JvmName("getCurrentTaskFn")
    fun getCurrentTask() = currentTask
    fun getCurrentTaskType(): KClass<out SceneTask>? = currentTask?.type
    fun getCurrentCommandClass() = getCurrentTaskType()
    fun getControllers(): List<ActorController> = listOf(this) + linkedScripts
    /**
     * Not busy: the queue is empty and the current task is none, an EndScript, or a gait switch or
     * idle wait.
     */
    fun isBusy() = tasks.isNotEmpty() || !(currentTask == null || currentTask is EndScript || currentTask is AnimationTask)

    /** Makes v the current task and starts it. */
    open fun setCurrentTask(v: SceneTask) {
        currentTask = v
        // scene is set before start, which uses it.
        v.scene = this
        v.start()
    }

    fun finishTask(next: SceneTask) = setCurrentTask(next)
    fun skipTask() = setCurrentTask(EndScript())

    /** Called by EndScript: the next queued task, else the exit task, else thinking. */
    fun startNextTask() {
        val next = tasks.removeFirstOrNull()
        // Order: queued task, then exit task, then thinking.
        if (next != null) return setCurrentTask(next)
        val exit = exitTask
        if (exit != null) {
            exitTask = null
            if (exit is EndScript) finish() else setCurrentTask(exit)
            return
        }
        think()
        // If thinking queued work, the first task starts now rather than on the next frame.
        if (tasks.isNotEmpty() && currentTask is EndScript) setCurrentTask(tasks.removeAt(0))
    }

    fun think() {
        val t = thinking
        // With no thinking callback and idle not allowed, nothing happens and the EndScript asks
        // again next frame.
        if (t != null) t(this) else if (idleAllowed) onIdle()
    }
    @JvmName("setThinkingFn")
    fun setThinking(value: (ActorController) -> Unit) {
        thinking = value
    }
    fun removeThinking(value: (ActorController) -> Unit): Boolean {
        // Only the same lambda instance is removed.
        if (thinking != value) return false
        thinking = null
        return true
    }

    // Lifecycle hooks: one hook under each of the names the scripts use
    open fun onIdle() = decideNextAction()
    open fun decideNextAction() = onUpdate()
    open fun onUpdate() = doIdle()
    open fun doIdle() {}
    open fun onSpotReached(i: Int) {}
    open fun onProximity(data: Data) {}
    open fun onActivate() {}
    open fun setupStart() {}
    protected open fun doDispose() = onDispose()
    protected open fun onDispose() {}
    open fun onTick(d: Long) {}
    /** The event-bus subscriptions of the script, made when it starts and undone when it ends. */
    open fun subscribeEvents() {}
    open fun unsubscribeEvents() {}
    /** Who this actor's requests on the bus are for (a Human), or null. */
    open fun eventTarget(): Any? = null
    /** The script is attached to its actor when it starts and detached when it ends (a child script's parent is). */
    open fun doAttach() {}
    open fun doDetach() {}
    /** Sets the actor up for the script as it is attached, unless the script is preplaced. */
    open fun doInit() {}
    open fun onStart() {}
    /** The script enters when it starts and exits when it ends. */
    open fun doEnter() {}
    open fun doExit() {}
    /** The current task is being cut short (interrupt). */
    open fun doInterrupt() {}

    fun addProximityWatch(data: Data) {
        proximityWatches.add(data)
    }

    private fun checkProximity() {
        for (watch in proximityWatches) {
            // Only siblings in the same parent are checked. Their x, y are compared with the
            // foot's (x, z).
            val near = actor.parent?.children?.firstOrNull {
                it !== actor && it.name == watch.name && it.isVisible && (Point2(it.x, it.y) - footPosition).distance() < watch.distance
            }
            // Fires only when an actor comes into range, not on every frame it stays there.
            if (near != null && watch.target == null) {
                watch.target = near
                onProximity(watch)
            }
            // Cleared once out of range, so the next approach fires again.
            watch.target = near
        }
    }

    fun finishWalk() {
        resetInertia()
        resetIdle()
    }
    fun updatePosition() = applyDirection()
    fun resetIdle() {
        if (spine.state.hasAnimation("idle/default")) playTrack(0, "idle/default", true)
    }

    override fun begin() {
        startTime = Platform.currentTimeMillis()
        // Only a top-level script attaches to and sets up the actor.
        if (parent == null) {
            doAttach()
            if (!preplaced) doInit()
        }
        // Subscriptions come before doEnter and doStart, so events sent there are received.
        subscribeEvents()
        doEnter()
        doStart()
        // A script whose own doStart takes the place of this one's starts its queue here.
        if (isRunning && currentTask == null) setCurrentTask(EndScript())
    }

    override fun doStart() {
        onActivate()
        setupStart()
        onStart()
        // EndScript.start pulls the first queued task at once.
        setCurrentTask(EndScript())
    }

    override fun doTick(deltaMs: Long) {
        // Ticks and proximity checks run even while a child runs or the script is stopped.
        onTick(deltaMs)
        checkProximity()
        if (!isRunning || child != null) return
        // ms to seconds times the time scale: 16 ms at scale 1 gives 0.016.
        val dt = deltaMs * 0.001f * getTimeScale()
        advanceTime(dt)
        currentTask?.update(dt)
    }

    override fun close() {
        // The child is cancelled before this script's own exit hooks run.
        child?.cancel()
        doExit()
        unsubscribeEvents()
        doFinish()
        // Only a top-level script detaches, matching begin.
        if (parent == null) doDetach()
    }

    override fun doFinish() = doDispose()
}
