/*
 * Tests grandpa, grandma and dog scenes, with each actor created at a route spot, its controller
 * running, and all sharing the landscape's event bus. Each test starts a scene through a
 * controller method, steps the clock with advanceUntil and watches the current task of the
 * controller's child. runScene and visit log StepScript numbers as they start, and clip names come
 * from track 0 of an actor's animation state. The bus events grandma_bench and grandpa_bench mark
 * who is sitting, and assertSitsOn checks the grandma's resting state after each scene.
 */
package grandparents

import actor.command.PlayAnimationCommand
import actors.ActorContext
import app.actor.behavior.HumanInteractionActor
import app.scripts.Human
import app.scripts.ActorController
import app.scripts.LifePart
import app.scripts.SceneCharacter
import app.scripts.VillageLandscape
import bench.BenchGrandma
import characters.Artist
import dog.ScriptDogController
import events.EventBus
import geom.Point2
import grandma.ScriptGrandmaController
import grandpa.ScriptGrandpaController
import platform.Platform
import testing.advanceUntil
import walk.FarWalk
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

class GrandparentsTest {
    private val landscape = VillageLandscape()
    private val life = LifePart(landscape, "life")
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

    /**
     * Runs until done, logging the scene steps that the grandpa (0) and the grandma (1) start, as
     * (who, step); check sees the log after each frame.
     */
    private fun runScene(ms: Long, check: (List<Pair<Int, Int>>) -> Unit = {}, done: () -> Boolean): List<Pair<Int, Int>> {
        // current keeps the last task seen for each character, so a step is logged once, when its
        // task instance first appears, not on every frame.
        val log = mutableListOf<Pair<Int, Int>>()
        val current = arrayOfNulls<Any>(2)
        advanceUntil(ms) {
            listOf(grandpa, grandma).forEachIndexed { who, director ->
                val task = (director.child as? ActorController)?.currentTask
                // A step is logged as (who, n), with 0 for the grandpa and 1 for the grandma;
                // check runs after the frame's logging, so it sees steps that started in that
                // frame.
                if (task !== current[who] && task is SceneCharacter.StepScript) log.add(who to task.n)
                current[who] = task
            }
            check(log)
            done()
        }
        return log
    }

    private fun steps(log: List<Pair<Int, Int>>, who: Int) = log.filter { it.first == who }.map { it.second }

    /** She is on the bench in her sitting idle, looping, free for the next scene. */
    private fun assertSitsOn() {
        // Requires her child to be a running BenchGrandma with no linked scripts, the
        // grandma_bench event on the bus, and, within 5 s, a looping bench/idle clip on track 0.
        val sitting = assertIs<BenchGrandma>(grandma.child)
        assertTrue(sitting.isRunning && sitting.linkedScripts.isEmpty())
        assertTrue(bus.hasEvent("grandma_bench"))
        advanceUntil(5_000) { grandmaActor.model.state.getCurrent(0)?.let { it.animationName == "bench/idle" && it.loop } == true }
    }

    @Test
    fun treeVisitWalksToTheTreePlaysItsClipsShakesItAndLeavesSayingSo() {
        val heard = mutableListOf<EventBus.Event>()
        val listener = object : EventBus.Listener {
            override fun onEvent(event: EventBus.Event) {
                heard.add(event)
            }
        }
        // Both subscriptions share one listener, so heard keeps the order in which the two events
        // arrive.
        bus.subscribe("tree_shake", listener)
        bus.subscribe("disappear", listener)
        grandpa.visitTree(2)
        val script = grandpa.child as ActorController
        val clips = mutableListOf<String>()
        var current: Any? = null
        advanceUntil(60_000) {
            val task = script.currentTask
            // On each new PlayAnimationCommand, the first clip must start within 15 of spot 8, the
            // name is read from the script's first track, and by tree/shake only tree_shake has
            // been heard.
            if (task !== current && task is PlayAnimationCommand) {
                if (clips.isEmpty()) assertTrue(distance(grandpaActor, spots.getSpot(8).getPosition()) < 15f, "at ${grandpaActor.worldPositionXZ}")
                clips.add(script.getTrackNames()[0])
                if (clips.last() == "tree/shake") assertEquals(listOf("tree_shake"), heard.map { it.name() })
            }
            current = task
            grandpa.child == null
        }
        // The visit ends when the grandpa's child is cleared: two look_up clips then the shake,
        // then disappear after tree_shake, with the script as the source of both events.
        assertEquals(listOf("tree/look_up", "tree/look_up", "tree/shake"), clips)
        assertEquals(listOf("tree_shake", "disappear"), heard.map { it.name() })
        assertTrue(heard.all { it.source() === script })
        assertTrue(script.isFinished && !script.isCancelled)
    }

    @Test
    fun benchWithTheGrandmaSittingRunsTheAFirstSceneInStep() {
        // grandma.act() sends her to spot 34, and the grandma_bench event signals that she is
        // seated.
        grandma.act()
        advanceUntil(30_000) { bus.hasEvent("grandma_bench") }
        assertTrue(distance(grandmaActor, spots.getSpot(34).getPosition()) < 10f, "at ${grandmaActor.worldPositionXZ}")
        assertSitsOn()
        grandpa.sitOnBench(0)
        // The barriers hold each one until the other is there: they start each step together.
        val log = runScene(60_000, { log -> assertEquals(steps(log, 0).size, steps(log, 1).size, "$log") }) { grandpa.child == null }
        // He plays steps 23 to 26 while she plays 3 to 6; his leaving clears grandpa_bench while
        // she stays seated.
        assertEquals(listOf(23, 24, 25, 26), steps(log, 0))
        assertEquals(listOf(3, 4, 5, 6), steps(log, 1))
        assertFalse(bus.hasEvent("grandpa_bench"))
        assertSitsOn()
    }

    @Test
    fun grandmaJoiningTheSittingGrandpaLeadsTheBFirstScene() {
        grandpa.sitOnBench(0)
        advanceUntil(30_000) { bus.hasEvent("grandpa_bench") }
        // Asked for no count, he sits on until someone comes.
        Platform.advance(30_000)
        assertEquals("bench/sit", grandpaActor.model.state.getCurrent(0)?.animationName)
        grandma.act()
        advanceUntil(30_000) { grandma.child is BenchGrandma }
        // The grandma is kept before him in the depth order (B first).
        assertTrue(grandpaActor.worldZ - grandmaActor.worldZ >= 0.0099f)
        val log = runScene(60_000) { grandpa.child == null }
        // She pats him a few times and greets; he waits until she has, then greets back.
        val pats = steps(log, 1)
        // Her steps are 10, then the 11 pats, then 12: a log of n steps has n minus 2 elevens, so
        // 5 steps give 10, 11, 11, 11, 12.
        assertEquals(listOf(10) + List(pats.size - 2) { 11 } + 12, pats)
        // Before her greeting step 12 the grandpa has started step 8 at least twice; after it, his
        // only step is 7.
        val greet = log.indexOf(1 to 12)
        assertTrue(log.take(greet).count { it == (0 to 8) } >= 2, "$log")
        assertEquals(listOf(0 to 7), log.drop(greet).filter { it.first == 0 })
        assertFalse(bus.hasEvent("grandpa_bench"))
        assertSitsOn()
    }

    @Test
    fun monaLisaPaintsTheSittingGrandmaWhoRelaxesAndThenCallsBack() {
        var calledAt = -1L
        // calledAt records the clock when the callback runs, so her relaxing step 9 must start no
        // later than that.
        grandma.startMona(3.seconds) { calledAt = Platform.currentTimeMillis() }
        advanceUntil(30_000) { grandpa.child is Artist }
        val artist = grandpa.child as Artist
        val sitting = grandma.child as BenchGrandma
        val clips = mutableListOf<String>()
        var relaxedAt = -1L
        advanceUntil(60_000) {
            val clip = grandpaActor.model.state.getCurrent(0)?.animationName
            // Only clips starting with artist/ are kept, and a clip equal to the last one kept is
            // skipped.
            if (clip != null && clip.startsWith("artist/") && clip != clips.lastOrNull()) clips.add(clip)
            if (relaxedAt < 0 && (sitting.currentTask as? SceneCharacter.StepScript)?.n == 9) relaxedAt = Platform.currentTimeMillis()
            !artist.isRunning
        }
        // He paints his six steps in order, each perhaps after its optional step, and ends with the last look.
        var i = 1
        // clips[0] is not checked, so i starts at 1. For example, if clips[1] is
        // optionalSteps()[0], i moves to 2 and clips[2] must be steps()[0].
        for (k in 0 until 6) {
            if (clips[i] == Artist.optionalSteps()[k]) i++
            assertEquals(Artist.steps()[k], clips[i++], "$clips")
        }
        // After the six steps exactly two clips remain: the seventh optional step and the finish
        // clip.
        assertEquals(listOf(Artist.optionalSteps()[6], "artist/monalisa/finish"), clips.drop(i))
        assertTrue(artist.isFinished && !artist.isCancelled)
        assertTrue(relaxedAt in 0..calledAt, "relaxed at $relaxedAt, called at $calledAt")
        assertSitsOn()
    }

    /** Runs until done, checking that the dog has walked up to who and shows as it plays each visit step; returns the steps. */
    private fun visit(dog: ScriptDogController, who: ActorContext, done: () -> Boolean): Set<Int> {
        // Each distinct step n of the dog's HumanInteractionActor is checked once, when first
        // seen: the dog must be visible and 40 to 80 from who.
        val steps = mutableSetOf<Int>()
        advanceUntil(90_000) {
            ((dog.child as? HumanInteractionActor)?.currentTask as? SceneCharacter.StepScript)?.let {
                if (steps.add(it.n)) assertTrue(dog.actor.isVisible && distance(dog.actor, who.worldPositionXZ) in 40f..80f, "at ${dog.actor.worldPositionXZ}")
            }
            done()
        }
        return steps
    }

    /**
     * Each test instance creates the dog at spot 18 and starts its controller on it.
     */
    private val dog = actor("dog", 18).let { ScriptDogController(it).also(it::runScript) }

    @Test
    fun dogPlayHasTheDogWalkUpAndVisitTheGrandpaWhoLeavesAfter() {
        var called = false
        // The playWithDog callback ends the run; the dog must play steps 16 and 18 and end with no
        // linked scripts.
        grandpa.playWithDog(dog.actor, 3.seconds) { called = true }
        val steps = visit(dog, grandpaActor) { called }
        assertEquals(setOf(16, 18), steps)
        assertTrue((dog.child as HumanInteractionActor).linkedScripts.isEmpty())
    }

    @Test
    fun dogVisitTakesTheGrandpaFromHisHeldSittingAndFreesHim() {
        grandpa.sitOnBench(0)
        advanceUntil(30_000) { bus.hasEvent("grandpa_bench") }
        val sitting = grandpa.child as ActorController
        // A HumanInteractionActor for GRANDPA on the dog takes him out of his sitting: that script
        // finishes without cancelling, and grandpa_bench is cleared.
        dog.runScript(HumanInteractionActor(dog.actor, Human.GRANDPA))
        assertEquals(setOf(16, 18), visit(dog, grandpaActor) { !sitting.isRunning })
        assertTrue(sitting.isFinished && !sitting.isCancelled)
        assertFalse(bus.hasEvent("grandpa_bench"))
    }

    @Test
    fun dogVisitToTheSittingGrandmaLeavesHerSittingOn() {
        grandma.act()
        advanceUntil(30_000) { grandma.child is BenchGrandma }
        val sitting = grandma.child as BenchGrandma
        // With the grandma the steps are 17 and 18; her BenchGrandma script finishes, yet
        // afterwards she again passes assertSitsOn.
        dog.runScript(HumanInteractionActor(dog.actor, Human.GRANDMA))
        assertEquals(setOf(17, 18), visit(dog, grandmaActor) { sitting.isFinished })
        assertSitsOn()
    }

    @Test
    fun pigChaseSendsThePigRunningAlongItsRouteAheadOfHim() {
        life.pigActor = actor("pig", 19)
        grandpa.chasePig()
        // chasePig is expected to give the pig a FarWalk script, with the grandpa within 15 of
        // spot 19 by then.
        advanceUntil(30_000) { life.pigActor.script is FarWalk }
        val run = life.pigActor.script as FarWalk
        assertTrue(distance(grandpaActor, spots.getSpot(19).getPosition()) < 15f)
        assertTrue(life.pigActor.isVisible)
        Platform.advance(500)
        // 500 ms into the run the pig plays run/default, and it must end within 100 of the last
        // spot of the pig route.
        assertEquals("run/default", life.pigActor.model.state.getCurrent(0)?.animationName)
        advanceUntil(30_000) { !run.isRunning }
        assertTrue(distance(life.pigActor, spots.getSpot(spots.list("pig").last()).getPosition()) < 100f, "at ${life.pigActor.worldPositionXZ}")
    }
}
