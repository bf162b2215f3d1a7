/*
 * Drives one chicken or rooster actor. It queues walk, peck and animation tasks around a numbered
 * graze spot, and sends the bird along fixed spot routes when something disturbs it. The state
 * field holds that spot. queueGrazeActions, scatter and onSpotReached update it, and runAway
 * chooses its escape route from it. Disturbances come from a pointer handler, the book_fall event,
 * proximity watches for cat and dog, and the countdown in doTick armed by setFleeTimer. doStart
 * registers the handler, the bus subscription and the watches, and doDispose removes the handler
 * and the subscription. PeckAction plays the peck animation for a set time.
 */
package app.chicken

import actor.command.AnimationTask
import actor.command.EndScript
import actor.command.MoveCommand
import actor.command.RouteCommand
import actor.command.SceneTask
import actor.command.SetMoveModeCommand
import actor.command.StartMoveCommand
import actors.ActorContext
import events.EventBus
import geom.Point3 as PointThree
import geom.Point2 as PointTwo
import app.path.PathFinder
import app.scripts.ActorController
import app.util.LoggerFlags
import app.util.PointUtils
import kotlin.math.sqrt
import kotlin.random.Random
import rs.core.logDebug
import rs.lib.mp.pixi.RsMotionEvent

/**
 * These spot ids double as the bird's state. Spot 25 is the default, the night graze target and
 * the reference point for the speed check in setCurrentTask.
 */
const val STATE_CHICKEN_GRAZE = 25
const val STATE_ROOSTER_GRAZE = 23
const val STATE_CHICKEN_GRAZE_ALT = 34

class ChickenScript(
    actor: ActorContext,
) : ActorController("chicken", actor, 0, null), EventBus.Listener {

    var state = STATE_CHICKEN_GRAZE
        private set
    /**
     * Reaching either of these spots resets state to 25, and runAway from spot 25 heads to one of
     * them at random.
     */
    private val restStates = listOf(27, 28)
    /**
     * Milliseconds left before the bird runs off; zero or less means no countdown is running.
     */
    private var fleeTimer = 0

    init {
        setWalkScale(1f)
        setTurnAngle(45f)
        setTurnDuration(300f)
        setAnimationScale(1f)
        setIdleFactor(1f)
        setStepScale(1f)
        setBaseSpeed(4f)
    }

    private fun queueGrazeActions(newState: Int) {
        // With an unchanged state a MoveCommand is queued; otherwise state is updated first and a
        // RouteCommand is queued. Then there is an even chance of a 1 to 3 s peck, followed by one
        // or two rounds of a 3 to 6 s animation and a 5 to 9 s peck.
        val vector = buildMoveVector(newState)
        if (newState == state) {
            enqueueTask(MoveCommand(newState, vector))
        } else {
            state = newState
            enqueueTask(RouteCommand(newState, vector, true))
        }

        if (getRandom().nextBoolean()) {
            enqueueTask(PeckAction(Random.nextInt(1000, 3000)))
        }

        val times = getRandom().nextInt(1, 3)
        for (i in 0 until times) {
            enqueueTask(AnimationTask(Random.nextInt(3000, 6000)))
            enqueueTask(PeckAction(Random.nextInt(5000, 9000)))
        }
    }

    // Random offset around a spot, flattened vertically and pushed to one side for some spots
    private fun buildMoveVector(state: Int): PointTwo {
        // Whatever randomVector(100f) returns, its second coordinate is scaled by 0.2. For example
        // (60, 80) becomes (60, 16). Spot 23 then makes it (60, 36) and spot 34 makes it (60,
        // -16).
        val vector = PointTwo.randomVector(100f).multiply(PointTwo(1f, 0.2f))
        when (state) {
            STATE_ROOSTER_GRAZE -> {
                vector.getCoords()[1] = Math.abs(vector.getCoords()[1])
                vector.getCoords()[1] += 20f
            }

            STATE_CHICKEN_GRAZE_ALT -> {
                vector.getCoords()[1] = -Math.abs(vector.getCoords()[1])
            }
        }
        return vector
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Peck and idle blend into each other with a fixed 1f in both directions. Every other pair
        // goes to the base class.
        if (cur == "peck/default" && next == "idle/default") return 1f
        if (cur == "idle/default" && next == "peck/default") return 1f
        return super.getTransitionTime(cur, next)
    }

    override fun onSpotReached(i: Int) {
        // At a rest spot the walk ends and state goes back to 25, so the next graze starts from
        // the main spot. Spots 25 and 34 only end the walk, and spot 23 or any other spot does
        // nothing here.
        if (restStates.contains(i)) {
            finishWalk()
            state = STATE_CHICKEN_GRAZE
        } else if (i == STATE_CHICKEN_GRAZE || i == STATE_CHICKEN_GRAZE_ALT) {
            finishWalk()
        }
    }

    private fun handlePointerEvent(event: RsMotionEvent) {
        // Every motion event is marked consumed. Only a primary press while the actor has a parent
        // leads to a flee check, with force true so a busy bird still reacts.
        event.consumed = true
        if (event.isDown() && !event.isSecondary() && actor.parent != null) {
            fleeIfNear(PointTwo(event.getX(), event.getY()), 40f, true)
        }
    }

    override fun onIdle() {
        // Nothing is queued while the spine state is null. By day only a 3 to 6 s animation is
        // added, while at night grazing is queued again at the current spot.
        if (getSpineObject().getState().isNull()) return
        if (getView().getLandscape().getContext().daylight.isDay()) {
            enqueueTask(AnimationTask(Random.nextInt(3000, 6000)))
        } else {
            queueGrazeActions(state)
        }
    }

    override fun doTick(deltaMs: Long) {
        // A running flee timer makes the chicken run away once it expires
        if (fleeTimer > 0) {
            // The countdown fires once. For example 500 with ticks of 300 goes to 200 and then to
            // -100, and runAway runs. It stays at or below zero until setFleeTimer arms it again.
            fleeTimer -= deltaMs.toInt()
            if (fleeTimer <= 0) {
                runAway()
            }
        }
        super.doTick(deltaMs)
    }

    fun graze(state: Int) {
        if (isLogEnabled() && LoggerFlags.debug) {
            logDebug("===" + actor.getName() + ".graze()")
        }
        // Any pending flee countdown is cancelled, and the speed returns to base before the queue
        // is rebuilt. EndScript is then set as the current task, the same closing step runTo and
        // runAway use.
        fleeTimer = 0
        setMoveMode("walk")
        setSpeed(getBaseSpeed())
        clearTasks()
        queueGrazeActions(state)
        setCurrentTask(EndScript())
    }

    fun runTo(state: Int) {
        if (isLogEnabled() && LoggerFlags.debug) {
            logDebug("===" + actor.getName() + ".runTo()")
        }
        // Unlike graze, this leaves state unchanged. The move is an offset from the spot, and the
        // mode is set to walk afterwards.
        val vector = buildMoveVector(state)
        clearTasks()
        enqueueTask(StartMoveCommand(true))
        val move = MoveCommand(state, MoveCommand.MoveType.MOVE_OFFSET)
        move.setOffset(vector)
        enqueueTask(move)
        enqueueTask(SetMoveModeCommand("walk"))
        setCurrentTask(EndScript())
    }

    fun scatter(spot: Int) {
        if (isLogEnabled() && LoggerFlags.debug) {
            logDebug("===" + actor.getName() + ".scatter(" + spot + ")")
        }
        // The bird is placed instantly at the spot plus a random offset and the world offset. No
        // tasks are queued and the queue is not cleared.
        val point = getSpots().getSpot(spot).getPosition()
        val offset = point.add(buildMoveVector(spot))
        actor.setWorldX(offset.getCoords()[0] + getWorldOffset().getCoords()[0])
        actor.setWorldZ(offset.getCoords()[1] + getWorldOffset().getCoords()[1])
        state = spot
    }

    fun setFleeTimer(timer: Int) {
        // A running countdown is never changed. With 300 ms left, setFleeTimer(500) keeps 300.
        if (fleeTimer <= 0) fleeTimer = timer
    }

    private fun fleeIfNear(point: PointTwo, threshold: Float, force: Boolean) {
        if (!force && isBusy()) return
        // The pointer position is turned into the parent's local coordinates so it can be compared
        // with actor.getX() and getY().
        actor.parent?.globalToLocal(point, point)
        if (PointUtils.distance(point.getCoords()[0], point.getCoords()[1], actor.getX(), actor.getY()) < threshold) {
            runAway()
        }
    }

    private fun runAway() {
        if (isLogEnabled() && LoggerFlags.debug) {
            logDebug("===" + actor.getName() + ".runAway()")
        }
        // Each route depends on state: 25 goes to 27 or 28, 23 goes through 18 to 28, and 34 goes
        // through 3 and 26 to 28. Every route ends at a rest spot, where onSpotReached resets
        // state. Any other state only clears the queue.
        clearTasks()
        when (state) {
            STATE_CHICKEN_GRAZE -> {
                enqueueTask(StartMoveCommand(true))
                enqueueTask(MoveCommand(restStates.random(Random), MoveCommand.MoveType.MOVE))
            }

            STATE_ROOSTER_GRAZE -> {
                enqueueTask(StartMoveCommand(true))
                enqueueTask(MoveCommand(18, MoveCommand.MoveType.MOVE))
                enqueueTask(MoveCommand(28, MoveCommand.MoveType.MOVE))
            }

            STATE_CHICKEN_GRAZE_ALT -> {
                enqueueTask(StartMoveCommand(true))
                enqueueTask(MoveCommand(3, MoveCommand.MoveType.MOVE))
                enqueueTask(MoveCommand(26, MoveCommand.MoveType.MOVE))
                enqueueTask(MoveCommand(28, MoveCommand.MoveType.MOVE))
            }
        }
        setCurrentTask(EndScript())
    }

    fun isInGrazeState(): Boolean {
        // True only when the spot PathFinder reports as nearest equals state and the bird is not
        // busy.
        val expected = PathFinder.findNearestSpot(getSpots(), getPosition())
        return state == expected && !isBusy()
    }

    override fun onProximity(data: ActorController.Data) {
        // Both watched targets make the bird flee at once, even when it is busy.
        val child = data.getTarget() ?: error("Required value was null.")
        if (child.getName() == "cat" || child.getName() == "dog") {
            runAway()
        }
    }

    override fun setCurrentTask(v: SceneTask) {
        super.setCurrentTask(v)
        // The exact class must match, so subclasses of MoveCommand are skipped. With the base
        // speed of 4 from init, a walk more than 200 units from spot 25 runs at 12.
        if (v::class == MoveCommand::class) {
            if (getMoveMode() == "walk") {
                val destination = getSpots().getSpot(STATE_CHICKEN_GRAZE).getPosition()
                val delta = getPosition().subtract(destination)
                val distance = sqrt(
                    delta.getCoords()[0] * delta.getCoords()[0] +
                            delta.getCoords()[1] * delta.getCoords()[1]
                )
                // Far from the graze spot the chicken hurries at triple speed
                setSpeed(if (distance > 200f) getBaseSpeed() * 3f else getBaseSpeed())
            }
        }
    }

    override fun onEvent(e: EventBus.Event) {
        // Every bus event ends up here, and onBookFall filters by type.
        onBookFall(e)
    }

    override fun doDispose() {
        super.doDispose()
        val stage = getView().getLandscape().requireStage()
        // Removal goes through the bound reference ::handlePointerEvent, the same form doStart
        // adds.
        stage.getOnMotion().remove(::handlePointerEvent)
        getWorld().getEventBus().unsubscribe(this)
    }

    fun onBookFall(e: EventBus.Event) {
        if (e.getType() == "book_fall") {
            // Busy birds ignore the fall. The event must carry a source, and only birds under 100
            // units from it flee.
            if (isBusy()) return
            val delta = getPosition().subtract(checkNotNull(e.getSource()).getPosition())
            val distance = sqrt(
                delta.getCoords()[0] * delta.getCoords()[0] +
                        delta.getCoords()[1] * delta.getCoords()[1]
            )
            if (distance < 100f) {
                runAway()
            }
        }
    }

    override fun doStart() {
        getSpineObject().getSkeleton().setSkin("")
        actor.setVisible(true)
        setSpeed(getBaseSpeed())
        // Facing is chosen at random as 1 or 2 before super.doStart(), and the position update and
        // idle reset follow it. The cat is watched at 70 units and the dog at 110.
        setFacing(if (getRandom().nextBoolean()) 1 else 2)
        super.doStart()
        updatePosition()
        resetIdle()
        val stage = getView().getLandscape().requireStage()
        stage.getOnMotion().add(::handlePointerEvent)
        getWorld().getEventBus().subscribe("book_fall", this)
        addProximityWatch(ActorController.Data("cat", distance = 70f))
        addProximityWatch(ActorController.Data("dog", distance = 110f))
    }

    inner class PeckAction(private var remainingMs: Int) : SceneTask() {
        private val name = "peck"

        override fun describe(): String = name

        override fun start() {
            this@ChickenScript.actor.setVisible(true)
            this@ChickenScript.playAnimation(0, "peck/default", true)
        }

        /**
         * Each update subtracts the frame time capped at 50 ms. For example, a 0.2 s frame counts
         * as 50, so a 1000 ms peck needs at least 20 updates before EndScript is set.
         */
        override fun update(dt: Float) {
            this@ChickenScript.applyRootMotion(PointThree(0f), this@ChickenScript.acceleration, dt)
            val elapsed = minOf(50, (dt * 1000).toInt())
            remainingMs -= elapsed
            if (remainingMs <= 0) {
                this@ChickenScript.setCurrentTask(EndScript())
            }
        }
    }

    companion object
}
