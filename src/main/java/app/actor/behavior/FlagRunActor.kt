/*
 * Runs a dog between two flag sprites placed 500 units apart on the y of navigation spot 5.
 * onEnter adds both flags, puts the actor at the left one and sets state 2 before starting. Each
 * onUpdate queues go, animation and turn tasks for one run from the flag chosen by state. onExit
 * detaches the flags and hides the actor.
 */
package app.actor.behavior

import actor.command.AnimationTask
import actor.command.GoTask
import app.scripts.ActorController
import app.scripts.ActorSprite
import app.scripts.LocomotionScript
import util.DirectionUtils
import geom.Point2
import random.RandomSource
import actors.ActorContext
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Runs from one of two flags placed on either side of the start point towards the other.
 */
class FlagRunActor(actor: ActorContext) : DogActor(actor) {

    init {
        setPersistent(true)
        inertiaMode = ActorController.InertiaMode.NO_INERTIA
    }

    private val baseY = navigation.spot(5).position().y
    private val leftX = navigation.spot(5).position().x
    private lateinit var leftFlag: LandscapeActor
    private val spanWidth = 500f
    private val rightX = leftX + spanWidth
    private lateinit var rightFlag: LandscapeActor

    override fun onUpdate() {
        if (state == 2) {
            // In state 2 only the right flag sprite is jittered up to 40 units past rightX, while
            // this run's waypoints come from the left flag.
            rightFlag.worldX = rightX + RandomSource.Random.nextFloat() * 40
        }
        // Any other state starts from the right flag's current position, which may include that
        // jitter.
        var flag = if (state == 2) leftFlag else rightFlag
        var startX = flag.worldX

        // Waypoints sit at 1/8, 7/8 and 8/8 of the span from the start flag, e.g. from startX = 0
        // heading right: 62.5, 437.5, 500.
        var dirSign = DirectionUtils.sign(state).toFloat()
        var task = GoTask(Point2(startX + dirSign * spanWidth * (1f / 8f), baseY))
        task.waitCycle = true
        addTask(task)
        addTask(AnimationTask("run"))
        task = GoTask(Point2(startX + dirSign * spanWidth * (7f / 8f), baseY))
        task.waitCycle = true
        addTask(task)
        addTask(AnimationTask("walk"))
        task = GoTask(Point2(startX + dirSign * spanWidth * (8f / 8f), baseY))
        task.waitCycle = true
        addTask(task)
        addTask(TurnTask(DirectionUtils.opposite(state)))
    }

    override fun onExit() {
        // The flags are added as a pair in onEnter, so one parent check covers both.
        if (leftFlag.parent != null) {
            container.removeChild(leftFlag)
            container.removeChild(rightFlag)
        }
        actorContext.isVisible = false
    }

    override fun onEnter() {
        prepare()
        var y = baseY + 1
        var sprite = ActorSprite(landscape)
        sprite.worldPositionXZ = Point2(leftX, y)
        container.addChild(sprite)
        leftFlag = sprite
        sprite = ActorSprite(landscape)
        sprite.worldPositionXZ = Point2(rightX, y)
        container.addChild(sprite)
        rightFlag = sprite
        actor.worldPositionXZ = Point2(leftX, baseY)
        this.playAction(5)
        // This is set before startMoving so that the first update runs from the left flag.
        state = 2
        startMoving()
        actorContext.isVisible = true
    }
}
