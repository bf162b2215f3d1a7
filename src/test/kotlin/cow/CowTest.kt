/*
 * Tests CowActor scripts run under a ScriptCowController in a VillageLandscape, stepping the
 * platform clock and reading the cow's current task. startCow wires these in order: the controller
 * runs on the actor first, then the controller runs the cow script. The cases cover far grazing,
 * routing in from the right edge, leaving by point 32 after 180 seconds, and milking. Milking is
 * run either by a ScriptGrandmaMilkCow, whose flags decide where the cow stands, or by a
 * ScriptGrandmaController, which routes the cow to point 25 and fills the milk bowl.
 */
package cow

import actor.command.MoveCommand
import actor.command.StandCommand
import actors.ActorContext
import app.scripts.LifePart
import app.scripts.VillageLandscape
import geom.Point2
import grandma.ScriptGrandmaController
import platform.Platform
import testing.advanceUntil
import village.animal.CowActor
import village.grandma.ScriptGrandmaMilkCow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class CowTest {
    private val landscape = VillageLandscape()
    private val life = LifePart(landscape, "life")
    private val spots = landscape.getRoutes()

    private fun createActor(name: String): ActorContext =
        landscape.getVillage().getActorFactory().createActor(name).also { landscape.container.addChild(it) }

    /**
     * startType and mode go straight to CowActor; far_graze selects the stepping run below, and
     * the other tests pass null.
     */
    private fun startCow(startType: Int, mode: String? = null): CowActor {
        val actor = createActor("cow")
        val director = ScriptCowController(actor)
        actor.runScript(director)
        val cow = CowActor(actor, startType)
        cow.setStartMode(mode)
        director.runScript(cow)
        return cow
    }

    private fun distanceTo(cow: CowActor, p: Point2) = (cow.getPosition() - p).distance()

    @Test
    fun farGrazeWalksItsStepPairsAndNeverPicksANewGoal() {
        val cow = startCow(0, "far_graze")
        assertTrue(cow.actor.isVisible)
        // A task is logged only when the current task is a different instance, so a task lasting
        // many frames shows once.
        val seen = mutableListOf(cow.getCurrentTask()!!)
        // 200 s in 33 ms frames is 6060 frames, long enough for five step pairs with their 5000 ms
        // delays, plus the end task.
        repeat(200_000 / 33) {
            Platform.advance(33)
            val task = cow.getCurrentTask()!!
            if (task !== seen.last()) seen.add(task)
        }
        val pair = listOf("walkStep1", "delay(5000)", "walkStep2", "delay(5000)")
        // Exactly five pairs and then end: after the last pair no new goal is picked.
        assertEquals(List(5) { pair }.flatten() + "end", seen.map { it.describe() })
        val p = cow.getPosition()
        // Another 20 s must leave the cow running, not busy, within 0.1 of where it stopped, and
        // between x 500 and 700.
        Platform.advance(20_000)
        assertTrue(cow.isRunning)
        assertFalse(cow.isBusy())
        assertTrue(distanceTo(cow, p) < 0.1f)
        assertTrue(p.x < 700f && p.x > 500f, "at $p")
    }

    @Test
    fun cowFromTheRightRoutesToTheLastPasturePointBeforeIt() {
        val cow = startCow(0)
        val spawn = cow.getPosition()
        assertTrue(spawn.x > landscape.getRightEdge())
        // The expected goal is the last pasture point, in list order, that lies left of the spawn.
        val goal = landscape.getPasturePoints().last { spots.getPoint(it).getPosition().x < spawn.x }
        val move = assertIs<MoveCommand>(cow.getCurrentTask())
        assertEquals(goal, move.getNode())
        // Waits until the move task is replaced, then requires the cow to be within 5 of that
        // goal.
        advanceUntil(30_000) { cow.getCurrentTask() !== move }
        assertTrue(distanceTo(cow, spots.getPoint(goal).getPosition()) < 5f, "at ${cow.getPosition()}")
    }

    @Test
    fun cowPast180SecondsRoutesToPoint32AndExits() {
        val cow = startCow(0)
        // Past 180 s the cow is still shown; from then on it must move to node 32 at some point
        // and finish, not cancel, hidden near that point.
        Platform.advance(180_000)
        assertTrue(cow.isRunning)
        assertTrue(cow.actor.isVisible)
        var routedTo32 = false
        advanceUntil(900_000) {
            routedTo32 = routedTo32 || (cow.getCurrentTask() as? MoveCommand)?.getNode() == 32
            !cow.isRunning
        }
        assertTrue(routedTo32)
        assertTrue(cow.isFinished && !cow.isCancelled)
        assertFalse(cow.actor.isVisible)
        assertTrue(distanceTo(cow, spots.getPoint(32).getPosition()) < 10f, "at ${cow.getPosition()}")
        // The cow that has gone hears no milking call.
        val grandma = startGrandma()
        grandma.milk(2)
        advanceUntil(60_000) { grandma.child == null }
        assertTrue(distanceTo(cow, spots.getPoint(32).getPosition()) < 10f, "at ${cow.getPosition()}")
    }

    /**
     * Each call creates a new grandma actor at point 3 and starts her controller on it.
     */
    private fun startGrandma(): ScriptGrandmaController {
        val grandmaActor = createActor("grandma")
        grandmaActor.worldPositionXZ = spots.getPoint(3).getPosition()
        return ScriptGrandmaController(grandmaActor).also(grandmaActor::runScript)
    }

    /** Milks the cow at point with the flags; returns the cow's place and direction while it is milked. */
    private fun milk(cow: CowActor, point: Int, offset: Point2, flags: Int): Pair<Point2, Int> {
        // The milking grandma starts from point 15 and is given the milking point, offset and
        // flags directly.
        val grandmaActor = createActor("grandma")
        grandmaActor.worldPositionXZ = spots.getPoint(15).getPosition()
        val grandma = ScriptGrandmaMilkCow(grandmaActor, point, offset, flags, n3.y_2.d(2))
        grandmaActor.runScript(grandma)
        // First phase: wait until the cow stands, then record its place and direction while the
        // grandma still runs within 100 of it.
        advanceUntil(120_000) { cow.getCurrentTask() is StandCommand }
        assertIs<StandCommand>(cow.getCurrentTask())
        val milked = cow.getPosition() to cow.getDirection()
        assertTrue(grandma.isRunning)
        assertTrue(distanceTo(cow, grandma.getPosition()) < 100f)

        // Second phase: the cow must finish without cancelling and end within 10 of point 31, with
        // the grandma also finished.
        advanceUntil(60_000) { !cow.isRunning }
        assertTrue(cow.isFinished && !cow.isCancelled)
        assertTrue(grandma.isFinished)
        assertTrue(distanceTo(cow, spots.getPoint(31).getPosition()) < 10f, "at ${cow.getPosition()}")
        return milked
    }

    @Test
    fun milkWithBit0PlacesCowAtMilkerThenSendsItAway() {
        val cow = startCow(0)
        Platform.advance(20_000)
        val offset = Point2(0f, 30f)
        // With flags 1 the cow stands exactly at point 38 plus (0, 30), facing direction 2.
        val (milked, direction) = milk(cow, 38, offset, 1)
        assertEquals(spots.getPoint(38).getPosition() + offset, milked)
        assertEquals(2, direction)
    }

    @Test
    fun milkWithoutBit0WalksCowToMilkerSideThenSendsItAway() {
        val cow = startCow(0)
        Platform.advance(20_000)
        val offset = Point2(0f, 30f)
        val (milked, _) = milk(cow, 38, offset, 0)
        // Without bit 0 the target is point 38 shifted by (-60, 30): the offset plus 60 to the
        // milker's left.
        val place = spots.getPoint(38).getPosition() + offset + Point2(-60f, 0f)
        // The cow slides on a little past its place as it stops: still on the milker's left.
        assertTrue((milked - place).distance() < 40f, "milked at $milked")
    }

    @Test
    fun milkAtPoint25BringsCowInFromPoint11ToTheRightOfTheMilkerAndFillsTheBowl() {
        val cow = startCow(0)
        Platform.advance(20_000)
        val grandma = startGrandma()
        grandma.milk(2)
        // milk(2) routes the cow to node 25; when that move starts, the cow must be within 30 of
        // point 11 shifted by (-190, -100).
        advanceUntil(30_000) { cow.getCurrentTask() is MoveCommand && (cow.getCurrentTask() as MoveCommand).getNode() == 25 }
        assertTrue(distanceTo(cow, spots.getPoint(11).getPosition() + Point2(-190f, -100f)) < 30f, "at ${cow.getPosition()}")
        advanceUntil(60_000) { cow.getCurrentTask() is StandCommand }
        // The cow stands 60 right of point 25. The bowl is still empty while it stands and is
        // filled only once the cow has finished and the grandma's child is gone.
        assertTrue(distanceTo(cow, spots.getPoint(25).getPosition() + Point2(60f, 0f)) < 40f, "at ${cow.getPosition()}")
        assertFalse(life.milkSupply().isFilled())
        advanceUntil(60_000) { !cow.isRunning }
        assertTrue(cow.isFinished)
        assertTrue(grandma.child == null && life.milkSupply().isFilled())
    }

    @Test
    fun milkingCutShortLetsTheCowGo() {
        val cow = startCow(0)
        Platform.advance(20_000)
        val grandma = startGrandma()
        // Calling grandma.act() while the cow stands cuts the milking short: the cow still leaves
        // for point 31, but the bowl stays unfilled.
        grandma.milk(0)
        advanceUntil(60_000) { cow.getCurrentTask() is StandCommand }
        grandma.act()
        advanceUntil(60_000) { !cow.isRunning }
        assertTrue(distanceTo(cow, spots.getPoint(31).getPosition()) < 10f, "at ${cow.getPosition()}")
        assertFalse(life.milkSupply().isFilled())
    }
}
