/*
 * Runs a repeating back-and-forth dash between two flag sprites on the ground line through spot 5.
 * onStart must run first, because the flags are lateinit. It creates one flag at spot 5's x and
 * one 500 units further, adds both to the container, puts the cat on spot 5 facing direction 2,
 * and marks flags active. Each onUpdate then queues one leg measured from the current flag.
 * onDispose removes the flags and clears the active state.
 */
package app.cat.bench

import actor.command.AnimationTask
import actor.command.GoTask
import app.scripts.ActorController
import app.scripts.ActorSprite
import app.scripts.LocomotionScript
import actors.ActorContext
import geom.Point2
import kotlin.random.Random
import util.DirectionUtils
import yo.lib.mp.gl.landscape.actor.LandscapeActor

internal class FlagsScript(actor: ActorContext) : CatBehavior(actor) {
    private lateinit var leftFlag: LandscapeActor
    private lateinit var rightFlag: LandscapeActor
    /**
     * Both start values come from spot 5: coordinate index 1 serves as the ground line and index 0
     * as the left flag's x.
     */
    private val groundY = spotGraph().spot(5).location().coords()[1]
    private val startX = spotGraph().spot(5).location().coords()[0]
    private val flagSpan = 500f
    private val endX = startX + flagSpan

    init {
        setRepeating(true)
        setInertiaMode(ActorController.InertiaMode.NO_INERTIA)
    }

    override fun onUpdate() {
        if (direction() == 2) {
            // While facing direction 2, the right flag is shifted 0 to 40 units past endX each
            // cycle. For example, a random value of 0.5 puts it at endX + 20.
            val dx = Random.nextFloat() * 40
            rightFlag.setWorldX(endX + dx)
        }
        val flag = if (direction() == 2) leftFlag else rightFlag
        val x = flag.getWorldX()
        // The three stops lie at 1/8, 7/8 and the full span from the flag, in the facing sign.
        // With flag x 100 and sign +1 they fall at 162.5, 537.5 and 600. "run" is queued after the
        // first stop and "walk" after the second.
        var stepTask = GoTask(Point2(x + flagSpan * DirectionUtils.sign(direction()) * 1 / 8, groundY))
        stepTask.setWaitCycle(true)
        addTask(stepTask)
        addTask(AnimationTask("run"))
        stepTask = GoTask(Point2(x + flagSpan * DirectionUtils.sign(direction()) * 7 / 8, groundY))
        stepTask.setWaitCycle(true)
        addTask(stepTask)
        addTask(AnimationTask("walk"))
        stepTask = GoTask(Point2(x + flagSpan * DirectionUtils.sign(direction()) * 8 / 8, groundY))
        stepTask.setWaitCycle(true)
        addTask(stepTask)
        // Turning to the opposite direction makes the next cycle measure from the other flag.
        addTask(TurnTask(DirectionUtils.opposite(direction())))
    }

    override fun onStart() {
        prepare()
        val y = groundY + 1
        val leftFlagActor = ActorSprite(landscape())
        leftFlagActor.setWorldPositionXZ(Point2(startX, y))
        container().addChild(leftFlagActor)
        leftFlag = leftFlagActor
        val rightFlagActor = ActorSprite(landscape())
        rightFlagActor.setWorldPositionXZ(Point2(endX, y))
        container().addChild(rightFlagActor)
        rightFlag = rightFlagActor
        val point = Point2(startX, groundY)
        view.setWorldPositionXZ(point)
        placeAt(5)
        setDirection(2)
        updateFacing()

        actorContext().setFlagsActive(true)
    }

    override fun onDispose() {
        // Only the left flag's parent is checked, since onStart adds both flags together.
        if (leftFlag.parent != null) {
            container().removeChild(leftFlag)
            container().removeChild(rightFlag)
        }
        actorContext().setFlagsActive(false)
    }
}
