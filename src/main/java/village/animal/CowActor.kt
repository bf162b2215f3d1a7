/*
 * Drives a cow on a pasture. setupStart places it by startType and queues its first tasks.
 * decideNextAction then alternates between routing to another pasture point and grazing in place,
 * and sends the cow away once its lifetime passes 180. Two timers in steps drive the secondary
 * tracks 1 and 2. They are armed when track 0 switches to a walk or step animation, cleared when
 * it switches to anything else, and polled from onTick and the step tasks. Milking comes from
 * "cow_init_milk" and "cow_finish_milk" bus events, which replace the task queue. While milking is
 * set, decideNextAction adds nothing.
 */
package village.animal

import app.scripts.LocomotionScript
import actor.command.DelayTask
import actor.command.EndScript
import actor.command.MoveCommand
import actor.command.RouteCommand
import actor.command.SceneTask
import actor.command.StopMoveCommand
import actor.command.StandCommand
import actor.command.ExitCommand
import events.EventBus
import village.grandma.ScriptGrandmaMilkCow
import o3.o_2
import util.WeightedPicker
import geom.Point2
import platform.Platform
import platform.SpeedSettings
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import actors.ActorContext
import kotlin.random.Random

class CowActor(actor: ActorContext, private var startType: Int) : LocomotionScript("cow", actor, 0, null), EventBus.EventListener<Any?> {
    /**
     * steps[i] drives track i + 1. startTime 0 means the timer is off, and delay is in seconds.
     */
    private var steps = arrayOf(StepTimer(0f, 0), StepTimer(0f, 0))

    private val animationNames = arrayOf(
        "pasture/default_1_step",
        "pasture/default_2_step",
        "pasture/default_head_pinching_grass",
        "idle/head_moo",
        "idle/head_up",
        "idle/tail_1",
        "idle/tail_2",
        "idle/tail_3",
        "idle/tail_4"
    )
    /**
     * Set by "cow_init_milk" and cleared by "cow_finish_milk".
     */
    private var milking = false
    /**
     * Read by setupStart and decideNextAction, so it has to be set before the actor starts.
     */
    private var startMode: String? = null

    fun setStartMode(mode: String?) {
        startMode = mode
    }

    init {
        setSpeedLimit(100f)
        setSpeedScale(1.333f)
        setAcceleration(4f)
        // The walk area covers the pasture points plus point 25.
        val area = getLandscape()
            .getRoutes()
            .createArea(getLandscape().getPasturePoints() + 25)
        setWalkArea(area)
    }

    /**
     * step is 1-based. Moving startTime one second back with delay 0 makes the timer due as soon
     * as one second plus the elapsed time exceeds the current animation length on its track. With
     * an empty track it fires on the next poll.
     */
    private fun startStep(step: Int) {
        val timer = steps[step - 1]
        timer.startTime = Platform.currentTimeMillis() - 1000
        timer.delay = 0f
    }

    // 0 arms the idle timers, 1 clears the idle tracks, 2 plays the idle animations that are due
    private fun updateSteps(level: Int) {
        when (level) {
            0 -> {
                // Only timers that are off get armed, so repeated calls never restart a running
                // timer.
                if (steps[0].startTime == 0L) {
                    steps[0].startTime = Platform.currentTimeMillis()
                    val timer = steps[0]
                    val rnd = getRandom().nextFloat()
                    // 4 × rnd is truncated, so the delay lands on 8 to 11 seconds. For example,
                    // rnd 0.6 gives 2.4, which becomes 2, for a 10-second delay.
                    timer.delay = walkRange.start + ((walkRange.endInclusive - walkRange.start) * rnd).toInt()
                }
                if (steps[1].startTime == 0L) {
                    steps[1].startTime = Platform.currentTimeMillis()
                    // Gives 1 to 3 seconds before the first grass animation.
                    steps[1].delay = Random.nextFloat() * 2f + 1f
                }
            }
            1 -> {
                steps.forEachIndexed { index, timer ->
                    val track = index + 1
                    // Both secondary tracks fade out over 0.2 and their timers switch off until
                    // level 0 arms them again.
                    clearTrack(track, 0.2f)
                    timer.startTime = 0
                }
            }
            2 -> {
                val now = Platform.currentTimeMillis()
                steps.forEachIndexed { index, timer ->
                    val track = index + 1
                    if (timer.startTime == 0L) return@forEachIndexed
                    val entry = getTrackEntries()[track]
                    val length = if (entry == null) 0f else entry.getAnimationEnd() - entry.getAnimationStart()
                    // Seconds since start minus the animation length on that track. For example,
                    // with a start 5 s ago and a 1.5 s entry, past is 3.5, so a delay of 3 fires.
                    val past = 0.001f * (now - timer.startTime) - length
                    if (past <= timer.delay) return@forEachIndexed
                    when (track) {
                        1 -> {
                            // Plays one of four tail animations or a stay pose once, then rolls a
                            // fresh 8 to 11 second delay.
                            val tails = listOf(animationNames[5], animationNames[6], animationNames[7], animationNames[8], "walk/stay")
                            val next = tails.random()
                            playAnimation(track, next, loop = false, once = false)
                            val rnd = getRandom().nextFloat()
                            timer.delay = walkRange.start + ((walkRange.endInclusive - walkRange.start) * rnd).toInt()
                        }
                        2 -> {
                            val name = getTrackNames()[0]
                            // The grass animation starts only while track 0 holds a step or stay
                            // pose, but the delay is reset to 2 to 4 seconds even when it is
                            // skipped.
                            if (name == animationNames[0] || name == animationNames[1] || name == "walk/stay") {
                                playAnimation(track, animationNames[2], loop = true, once = false)
                            }
                            timer.delay = Random.nextFloat() * 2f + 2f
                        }
                        else -> return@forEachIndexed
                    }
                    // Restarting the clock after a firing keeps the same animation from playing
                    // again on the next tick.
                    timer.startTime = Platform.currentTimeMillis()
                }
            }
        }
    }

    override fun blendValue(name: String, target: Float): Float {
        if (name in setOf(animationNames[0], animationNames[1])) {
            // A step animation blends at half the current speed when target is below 0.8, and at 0
            // otherwise. For example, speed 2 gives 1.
            val mixValue = if (target < 0.8f) getSpeed() * 0.5f else 0f
            return mixValue
        }
        return super.blendValue(name, target)
    }

    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, once: Boolean, postpone: Boolean, areaWidth: Float, areaHeight: Float): SpineTrackEntry? {
        // The track-0 entry is captured before the call so that only a real change of the main
        // animation arms or clears the idle timers.
        val oldEntry = getTrackEntries()[0]

        val result = super.playAnimation(trackIndex, name, loop, once, postpone, areaWidth, areaHeight)

        if (trackIndex == 0 && oldEntry != getTrackEntries()[0]) {
            if (getTrackNames()[0] in setOf("walk/default", "walk/stay", animationNames[0], animationNames[1])) {
                updateSteps(0)
            } else {
                updateSteps(1)
            }
        }
        return result
    }

    /**
     * Rules are checked in order and the first match wins. walk/default to walk/turn gets 0.2, not
     * the later 0.35, and any change to or from grass gets 0.8 before the idle rule is reached.
     */
    override fun transitionDelay(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") return 0.2f
        if (cur == "walk/default" && next == "walk/end") return 0.1f
        if (cur == animationNames[2] || next == animationNames[2]) {
            return 0.8f
        }
        if (cur == "walk/default" && next.startsWith("idle/")) {
            return 0.25f
        }
        if (next == animationNames[0]) {
            return 0.2f
        }
        if (next == "walk/turn") {
            return 0.35f
        }
        return super.transitionDelay(cur, next)
    }

    override fun onActivate() {
        // Drops any subscription left from an earlier run; setupStart subscribes again.
        getEventBus().unsubscribe(this)

        super.onActivate()
        updateSteps(1)
    }

    /** A cow that has ended hears no more milking calls. */
    override fun unsubscribeEvents() = getEventBus().unsubscribe(this)

    override fun setupStart() {
        // The cow stays hidden here, and only the far_graze start makes it visible at the end of
        // this method.
        view.setVisible(false)
        setSpeed(getSpeed())
        resetState()

        when (startType) {
            0 -> {
                if (startMode == "far_graze") {
                    // Places the cow at world x 700, at the depth of the first pasture point, and
                    // queues five step-and-5-second-pause cycles. decideNextAction adds nothing
                    // for this mode.
                    val point = getLandscape().getPasturePoints().first()
                    view.setWorldZ(getRoutes().getPoint(point).getPosition().getCoords()[1])
                    view.setWorldX(700f)

                    setDirection(1)
                    applyDirection()
                    addTask(SlowWalkTask())

                    for (i in 0 until 5) {
                        addTask(WalkStep1Task())
                        addTask(DelayTask(5000))
                        addTask(WalkStep2Task())
                        addTask(DelayTask(5000))
                    }
                } else {
                    setDirection(1)
                    applyDirection()
                    val point = getLandscape().getPasturePoints().first()
                    view.setWorldZ(getRoutes().getPoint(point).getPosition().getCoords()[1])
                    view.setScreenX(getLandscape().getRightEdge() + view.getScreenWidth() / 2)
                    // The cow enters from past the right edge and aims for the last pasture point
                    // left of its x, or 39 if none is. For example, with point xs 100, 300, 500
                    // and the cow at 400, the loop stops at 500 and the goal is the 300 point.
                    var nextGoal = 39
                    for (e in getLandscape().getPasturePoints()) {
                        val routeId = e as Number
                        if (getRoutes().getPoint(routeId.toInt()).getPosition().getCoords()[0] >= view.getWorldX()) break
                        nextGoal = routeId.toInt()
                    }
                    addTask(MoveCommand(nextGoal, MoveCommand.MoveType.MOVE))
                    addTask(SlowWalkTask())
                }
            }
            1 -> {
                setDirection(2)
                applyDirection()
                val point = getLandscape().getPasturePoints().first()
                view.setWorldZ(getRoutes().getPoint(point).getPosition().getCoords()[1])
                view.setScreenX(getLandscape().getLeftEdge() - view.getScreenWidth() / 2)
                // This is the mirror case. The cow enters from past the left edge and scans the
                // points in reverse for the last one right of it, defaulting to 31.
                var nextGoal = 31
                for (e in getLandscape().getPasturePoints().reversed()) {
                    val routeId = e as Number
                    if (getRoutes().getPoint(routeId.toInt()).getPosition().getCoords()[0] <= view.getWorldX()) break
                    nextGoal = routeId.toInt()
                }
                addTask(MoveCommand(nextGoal, MoveCommand.MoveType.MOVE))
                addTask(SlowWalkTask())
            }
            2 -> {
                // Starts 150 left of route point 11 and walks route 42.
                view.setWorldPositionXZ(getRoutes().getPoint(11).getPosition())
                view.setWorldX(view.getWorldX() - 150f)

                setDirection(2)
                applyDirection()

                addTask(RouteCommand(42))
            }
            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }

        super.setupStart()
        // Direction is applied again after the base setup runs.
        applyDirection()

        getEventBus().subscribe("cow_init_milk", this)
        getEventBus().subscribe("cow_finish_milk", this)

        if (startMode == "far_graze") {
            view.setVisible(true)
        }
    }

    override fun onTick(d: Long) {
        super.onTick(d)

        val dt = d * 0.001f

        if (getCurrentTask() is DelayTask) {
            // During a pause, velocity eases toward zero at rate 6 while the idle tracks keep
            // playing.
            updateVelocity(Point2(0f), 6f, dt)
            updateSteps(2)
        }

        if (getCurrentCommandClass() == MoveCommand::class || getCurrentTask() is StandCommand) {
            updateSteps(2)
        }
    }

    override fun decideNextAction() {
        if (startMode == "far_graze") return

        if (milking) {
            return
        }

        val lifeTime = getLifeTime()
        // Past 180 of lifetime the cow turns to direction 2 if needed, walks route 32 and exits.
        if (lifeTime > 180f) {
            if (getDirection() == 1) {
                addTask(TurnTask(2))
            }
            addTask(RouteCommand(32))
            addTask(ExitCommand())
            return
        }

        // The weights are 2 to 1, so about two thirds of decisions route to another point and one
        // third graze.
        val options = arrayOf(
            Pair(2f, 0),
            Pair(1f, 1)
        )
        val picker = WeightedPicker(options)
        val choice = picker.pick()

        when (choice) {
            0 -> {
                var routeIndex = getRoutes().findNearestPoint(getPosition(), o_2.n0(getLandscape().getPasturePoints()))
                val existing = routeIndex
                // Redraws until the target differs from the nearest pasture point.
                while (routeIndex == existing) {
                    val pool = getLandscape().getPasturePoints()
                    routeIndex = pool.random()
                }
                addTask(RouteCommand(routeIndex))
                addTask(StopMoveCommand())
            }
            1 -> {
                for (i in 0 until 7) {
                    addTask(WalkStep1Task())
                    // nextInt's upper bound is exclusive, so each pause lasts 2000 to 9999 ms,
                    // across seven cycles, before the head-up stop.
                    addTask(DelayTask(getRandom().nextInt(2000, 10000)))
                    addTask(WalkStep2Task())
                    addTask(DelayTask(getRandom().nextInt(2000, 10000)))
                }

                addTask(WalkPastureStopTask())
            }
        }
    }

    override fun getBaseSpeed() = SpeedSettings.getSpeed()

    companion object {
        private val walkRange = 8f..12f
    }


    /**
     * Adds both step animations to the base set.
     */
    override fun getSpecialAnims() = super.getSpecialAnims() + setOf(animationNames[0], animationNames[1])

    inner class WalkStep1Task : SceneTask() {
        private val name = "walkStep1"

        override fun describe() = name

        override fun update(dt: Float) {
            // Waits for track 0 to finish while still polling the idle timers.
            waitTrackFinish(0, dt)
            updateSteps(2)
        }

        override fun start() {
            playAnimation(0, animationNames[0], loop = false)
            // Arms the grass timer right away, as described in startStep.
            startStep(2)
        }
    }

    inner class WalkPastureStopTask : SceneTask() {
        private val name = "walkPastureStop"

        override fun describe(): String {
            return name
        }

        override fun update(dt: Float) {
            // Waits on track 2, where the head-up animation plays.
            waitTrackFinish(2, dt)
        }

        override fun start() {
            playAnimation(2, animationNames[4], loop = false)
        }
    }

    inner class WalkStep2Task : SceneTask() {
        private val name = "walkStep2"

        override fun describe() = name

        override fun update(dt: Float) {
            waitTrackFinish(0, dt)
            updateSteps(2)
        }

        override fun start() {
            // Unlike step 1, this task does not arm the grass timer.
            playAnimation(0, animationNames[1], loop = false)
        }
    }

    override fun onEvent(message: Any?) {
        // Any message that is not an EventBus.Event throws here.
        handleMilkEvent(message as EventBus.Event)
    }

    fun handleMilkEvent(event: EventBus.Event) {
        if (isDebug()) {
            log("===${view.getName()}.onEvent(${event.getType()})")
        }
        when (event.getType()) {
            "cow_init_milk" -> {
                val flags = event.value().toUInt()
                val milkCow = event.getSource() as ScriptGrandmaMilkCow
                milking = true
                cancelTasks()

                // Bit 0 of the value chooses between placing the cow directly at the milking spot
                // and walking it there.
                if ((flags and 1u) != 0u) {
                    view.setWorldPositionXZ(getLandscape().getRoutes().getPoint(milkCow.getPointId()).getPosition().add(milkCow.getOffset()))
                    // Clears any momentum left from the cow's previous motion once it is placed at
                    // the milking point plus its offset.
                    resetInertia()

                    setDirection(2)
                    applyDirection()
                    addTask(StandCommand(true))

                    setExitTask(EndScript())
                } else {
                    // Shifts the target x by +60 for points 25 and 42, and by −60 otherwise. For
                    // example, offset (10, 5) at point 25 becomes (70, 5).
                    val offset: Float = when (milkCow.getPointId()) {
                        25 -> 60f
                        42 -> 60f
                        else -> -60f
                    }
                    val point = Point2(milkCow.getOffset().getCoords()[0] + offset, milkCow.getOffset().getCoords()[1])
                    if (milkCow.getPointId() == 25) {
                        // For point 25 the cow first jumps to 190 left and 100 back of route point
                        // 11, then moves in. The route branch below sets no exit task.
                        view.setWorldPositionXZ(getRoutes().getPoint(11).getPosition().add(Point2(-190f, -100f)))
                        setDirection(2)
                        applyDirection()

                        addTask(MoveCommand(milkCow.getPointId(), point))
                        addTask(StopMoveCommand())
                        addTask(StandCommand(true))

                        setExitTask(EndScript())
                    } else {
                        addTask(RouteCommand(milkCow.getPointId(), point, true))
                        addTask(StopMoveCommand())
                        addTask(StandCommand(true))
                    }
                }
            }
            "cow_finish_milk" -> {
                milking = false
                // Wait 1.5 s, walk to point 31, then end through EndScript.
                cancelTasks()

                addTask(DelayTask(1500))
                addTask(MoveCommand(31, MoveCommand.MoveType.MOVE))
                setExitTask(EndScript())
            }
        }
    }

    inner class SlowWalkTask() : SceneTask() {
        private val name = "setSlowWalk"

        override fun describe() = name

        override fun start() {
            // Sets the speed factor to 0.6 and, if the walk loop is already playing, rescales it
            // at once so the slower pace shows without restarting it.
            setSpeedFactor(0.6f)
            if (getTrackNames()[0] == "walk/default") {
                getTrackEntries()[0]?.setTimeScale(getBaseSpeed() * getSpeedFactor())
            }
            stopTracks()
        }
    }

    /**
     * delay is in seconds. startTime is a Platform.currentTimeMillis value, and 0 means the timer
     * is off.
     */
    class StepTimer(var delay: Float, var startTime: Long)
}
