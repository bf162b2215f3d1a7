package grandparents

import actor.command.PlayAnimationCommand
import actor.command.StandCommand
import actors.ActorContext
import app.scripts.ActorController
import app.scripts.SceneCharacter
import app.scripts.VillageLandscape
import characters.Artist
import cow.ScriptCowController
import events.EventBus
import geom.Point2
import grandma.ScriptGrandmaController
import grandpa.ScriptGrandpaController
import platform.Platform
import sequence.ActorSequence
import sequence.TimedMilkTask
import village.animal.CowActor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

class GrandparentsTest {
    private val landscape = VillageLandscape()
    private val spots = landscape.getRoutes()
    private val bus = landscape.getEventBus()

    private fun actor(name: String, spot: Int): ActorContext {
        val actor = landscape.getVillage().getActorFactory().createActor(name)
        actor.worldPositionXZ = spots.getSpot(spot).getPosition()
        landscape.container.addChild(actor)
        return actor
    }

    private val grandpaActor = actor("grandpa", 2)
    private val grandpa = ScriptGrandpaController(grandpaActor).also(grandpaActor::runScript)
    private val grandmaActor = actor("grandma", 3)
    private val grandma = ScriptGrandmaController(grandmaActor).also(grandmaActor::runScript)

    private fun distance(actor: ActorContext, p: Point2) = (actor.worldPositionXZ - p).distance()

    /** Ticks the clock frame by frame until done holds or ms have passed; done must hold then. */
    private fun advanceUntil(ms: Long, done: () -> Boolean) {
        var left = ms
        while (left > 0 && !done()) {
            Platform.advance(33)
            left -= 33
        }
        assertTrue(done())
    }

    /** Runs until done, logging the scene steps that the grandpa (0) and the grandma (1) start, as (who, step). */
    private fun runScene(ms: Long, done: () -> Boolean): List<Pair<Int, Int>> {
        val log = mutableListOf<Pair<Int, Int>>()
        val current = arrayOfNulls<Any>(2)
        advanceUntil(ms) {
            listOf(grandpa, grandma).forEachIndexed { who, director ->
                val task = (director.child as? ActorController)?.currentTask
                if (task !== current[who] && task is SceneCharacter.StepScript) log.add(who to task.n)
                current[who] = task
            }
            done()
        }
        return log
    }

    private fun steps(log: List<Pair<Int, Int>>, who: Int) = log.filter { it.first == who }.map { it.second }

    @Test
    fun treeVisitWalksToTheTreePlaysItsClipsShakesItAndLeavesHimFree() {
        val shakes = mutableListOf<EventBus.Event>()
        bus.subscribe("tree_shake", object : EventBus.Listener {
            override fun onEvent(event: EventBus.Event) {
                shakes.add(event)
            }
        })
        grandpa.visitTree(2)
        val script = grandpa.child as ActorController
        val clips = mutableListOf<String>()
        var current: Any? = null
        advanceUntil(60_000) {
            val task = script.currentTask
            if (task !== current && task is PlayAnimationCommand) {
                if (clips.isEmpty()) assertTrue(distance(grandpaActor, spots.getSpot(8).getPosition()) < 15f, "at ${grandpaActor.worldPositionXZ}")
                clips.add(script.getTrackNames()[0])
                if (clips.last() == "tree/shake") assertEquals(1, shakes.size)
            }
            current = task
            grandpa.child == null
        }
        assertEquals(listOf("tree/look_up", "tree/look_up", "tree/shake"), clips)
        assertSame(script, shakes.single().source())
        assertTrue(script.isFinished && !script.isCancelled)
    }

    @Test
    fun benchWithTheGrandmaSittingRunsTheAFirstSceneToItsEnd() {
        grandma.act()
        advanceUntil(30_000) { bus.hasEvent("grandma_bench") }
        assertTrue(distance(grandmaActor, spots.getSpot(34).getPosition()) < 10f, "at ${grandmaActor.worldPositionXZ}")
        grandpa.sitOnBench(0)
        val log = runScene(60_000) { grandpa.child == null }
        assertEquals(listOf(23, 24, 25, 26), steps(log, 0))
        assertEquals(listOf(3, 4, 5, 6), steps(log, 1))
        assertFalse(bus.hasEvent("grandpa_bench"))
        assertTrue((grandma.child as ActorController?)?.linkedScripts.isNullOrEmpty())
    }

    @Test
    fun grandmaJoiningTheGrandpaOnTheBenchLeadsTheBFirstScene() {
        grandpa.sitOnBench(3)
        advanceUntil(30_000) { bus.hasEvent("grandpa_bench") }
        grandma.act()
        val log = runScene(60_000) { grandpa.child == null }
        val pats = steps(log, 1)
        assertEquals(listOf(10) + List(pats.size - 2) { 11 } + 12, pats)
        assertEquals(7, steps(log, 0).last())
        assertFalse(bus.hasEvent("grandpa_bench"))
        assertTrue((grandma.child as ActorController).linkedScripts.isEmpty())
    }

    @Test
    fun monaLisaPaintsTheSittingGrandmaAndThenCallsBack() {
        var calledAt = -1L
        grandma.startMona(3.seconds) { calledAt = Platform.currentTimeMillis() }
        advanceUntil(30_000) { grandpa.child is Artist }
        val artist = grandpa.child as Artist
        assertTrue(bus.hasEvent("grandma_bench"))
        advanceUntil(60_000) { !artist.isRunning }
        assertTrue(artist.isFinished && !artist.isCancelled)
        assertEquals(Platform.currentTimeMillis(), calledAt)
        assertNull(grandpa.child)
    }

    private fun startCow(): CowActor {
        val cowActor = actor("cow", 39)
        val director = ScriptCowController(cowActor)
        cowActor.runScript(director)
        return CowActor(cowActor, 0).also(director::runScript)
    }

    @Test
    fun milkBringsTheCowToTheGrandmaAndAwayAfter() {
        val cow = startCow()
        Platform.advance(20_000)
        grandma.milk(2)
        advanceUntil(60_000) { cow.currentTask is StandCommand }
        assertTrue(distance(cow.actor, grandmaActor.worldPositionXZ) < 100f)
        assertTrue(distance(grandmaActor, spots.getSpot(25).getPosition()) < 10f, "at ${grandmaActor.worldPositionXZ}")
        advanceUntil(60_000) { !cow.isRunning }
        assertNull(grandma.child)
        assertTrue(distance(cow.actor, spots.getSpot(31).getPosition()) < 10f, "at ${cow.getPosition()}")
    }

    @Test
    fun instantMilkingPutsTheCowByTheGrandmaAtOnce() {
        val cow = startCow()
        Platform.advance(20_000)
        grandmaActor.worldPositionXZ = spots.getSpot(3).getPosition() + Point2(20f, 10f)
        val sequence = ActorSequence(grandmaActor)
        grandmaActor.runScript(sequence)
        val task = TimedMilkTask(sequence, grandmaActor, 3.seconds)
        task.setTrackName("instant_milk")
        sequence.addTask(task)
        advanceUntil(2_000) { cow.currentTask is StandCommand }
        assertEquals("instant_milk", grandmaActor.model.state.getCurrent(0)?.animationName)
        assertTrue(distance(cow.actor, grandmaActor.worldPositionXZ) < 5f, "at ${cow.getPosition()}")
        advanceUntil(60_000) { !cow.isRunning }
        assertTrue(task.isFinished)
        assertNull(sequence.child)
    }
}
