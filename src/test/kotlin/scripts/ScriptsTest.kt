package scripts

import actions.ActorScript
import actions.AutumnLeavesTask
import actions.GoldenFishTask
import actions.JumpTask
import actions.RunThroughTask
import actions.SceneTrackTask
import actors.ActorContext
import app.scripts.VillageLandscape
import events.EventBus
import geom.Point2
import horse.ScriptHorseController
import platform.Platform
import rs.lib.mp.gl.actor.ActorDirector
import sequence.ActorMoveTask
import sequence.ActorSequence
import tractor.ScriptTractorController
import walk.FarWalk
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

class ScriptsTest {
    private val landscape = VillageLandscape()
    private val spots = landscape.getVillage().getSpots()

    private fun actor(name: String, spot: Int): ActorContext {
        val actor = landscape.getVillage().getActorFactory().createActor(name)
        actor.worldPositionXZ = spots.getSpot(spot).getPosition()
        actor.isVisible = false
        landscape.container.addChild(actor)
        return actor
    }

    /** The spots a walk arrives at, in order, sampled every frame until it ends. */
    private fun spotsReached(walk: FarWalk): List<Int> {
        val reached = mutableListOf<Int>()
        repeat(3000) {
            Platform.advance(33)
            if (walk.currentNode >= 0 && reached.lastOrNull() != walk.currentNode) reached.add(walk.currentNode)
        }
        assertTrue(walk.isFinished)
        return reached
    }

    @Test
    fun horseActWalksItsRoute() {
        val horse = actor("horse", 31)
        val script = ScriptHorseController(horse)
        horse.runScript(script)
        script.act(3, true)
        val route = spots.list("route3")
        assertEquals(spots.getSpot(route[0]).getPosition(), horse.worldPositionXZ)
        assertEquals(route.drop(1), spotsReached(script.child as FarWalk))
        assertTrue((horse.worldPositionXZ - spots.getSpot(route.last()).getPosition()).distance() < 30f)
    }

    @Test
    fun tractorPassDispatchesBewareRoadAndDrivesTheRoad() {
        val tractor = actor("tractor", 24)
        val script = ScriptTractorController(tractor)
        tractor.runScript(script)
        val heard = mutableListOf<EventBus.Event>()
        landscape.getEventBus().subscribe("beware_road", object : EventBus.Listener {
            override fun onEvent(event: EventBus.Event) {
                heard.add(event)
            }
        })
        script.act(1)
        assertEquals(1, heard.size)
        assertEquals(1, heard[0].value())
        val road = spots.list("road").reversed()
        assertEquals(road.drop(1), spotsReached(script.child as FarWalk))
    }

    /** Runs the behaviour on its director until it ends, checking that it plays track on the actor where it stood. */
    private fun assertPlaysTrack(director: ActorDirector, task: SceneTrackTask, track: String, run: () -> Unit) {
        val actor = director.actor
        val place = actor.worldPositionXZ
        run()
        Platform.advance(100)
        assertEquals(track, actor.model.state.getCurrent(0)?.animationName)
        assertTrue(actor.isVisible)
        Platform.advance((actor.model.state.getAnimationDuration(track) * 1000).toLong() + 100)
        assertTrue(task.isFinished)
        assertNull(director.child)
        assertEquals(place, actor.worldPositionXZ)
    }

    @Test
    fun seasonBehavioursPlayTheirTracksWhereTheActorStands() {
        val grandpa = actor("grandpa", 2)
        val script = ActorScript(grandpa)
        grandpa.runScript(script)
        val tasks = listOf(
            RunThroughTask(script, grandpa, script.stage) to "run_through",
            JumpTask(script, grandpa, script.stage) to "jump",
            GoldenFishTask(script, grandpa) to "goldenFish",
            AutumnLeavesTask(script, grandpa, 1, script.stage) to "autumn",
        )
        for ((task, track) in tasks) {
            task.setTrackName(track)
            assertPlaysTrack(script, task, track) { script.runTask(task) }
        }

        val horse = actor("horse", 31)
        val walkScript = ActorDirector(horse)
        horse.runScript(walkScript)
        val farWalk = FarWalk(horse, index = 6)
        farWalk.setTrackName("far_walk")
        assertPlaysTrack(walkScript, farWalk, "far_walk") { walkScript.addBehavior(farWalk) }

        val grandma = actor("grandma", 3)
        val sequence = ActorSequence(grandma)
        grandma.runScript(sequence)
        sequence.addWait(3.seconds)
        val move = ActorMoveTask(sequence, grandma)
        sequence.addTask(move)
        Platform.advance(2900)
        assertNull(grandma.model.state.getCurrent(0))
        assertPlaysTrack(sequence, move, "move") { }
    }
}
