package dog

import actor.command.Barrier
import actor.command.EndScript
import actor.command.SceneTask
import actors.ActorContext
import app.scripts.ActorController
import app.scripts.SceneCharacter
import app.scripts.VillageLandscape
import bench.BenchGrandma
import characters.Artist
import characters.Grandpa
import platform.Platform
import scene.pairing.AFirstSceneBehavior
import scene.pairing.BFirstSceneBehavior
import scene.pairing.MonaLisaBehavior
import scene.pairing.PairBehavior.StartMode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PairSceneTest {
    private val landscape = VillageLandscape()

    private fun actor(name: String, spot: Int): ActorContext {
        val actor = landscape.getVillage().getActorFactory().createActor(name)
        actor.worldPositionXZ = landscape.getVillage().getSpots().spot(spot).position()
        return actor
    }

    private fun <T : ActorController> start(script: T) = script.also { it.actor.runScript(it) }

    private val grandpa = start(Grandpa(actor("grandpa", 8)))
    private val grandma = start(BenchGrandma(actor("grandma", 25)))

    /** Runs the clock for ms and logs each step that grandpa (0) and grandma (1) start, as (who, step). */
    private fun runScene(ms: Int, check: (List<Pair<Int, Int>>) -> Unit = {}): List<Pair<Int, Int>> {
        val log = mutableListOf<Pair<Int, Int>>()
        val current = arrayOfNulls<SceneTask>(2)
        repeat(ms / 33) {
            Platform.advance(33)
            listOf(grandpa, grandma).forEachIndexed { who, script ->
                val task = script.currentTask
                if (task !== current[who] && task is SceneCharacter.StepScript) log.add(who to task.n)
                current[who] = task
            }
            check(log)
        }
        return log
    }

    @Test
    fun aFirstSceneHoldsEachSideAtItsBarriersUntilBothStandThere() {
        AFirstSceneBehavior(grandpa, grandma, StartMode.BOTH).start()
        val log = runScene(12_000) { log -> assertEquals(log.count { it.first == 0 }, log.count { it.first == 1 }, "$log") }
        assertEquals(listOf(23, 24, 25, 26), log.filter { it.first == 0 }.map { it.second })
        assertEquals(listOf(3, 4, 5, 6), log.filter { it.first == 1 }.map { it.second })
    }

    @Test
    fun bFirstSceneRepeatsTheGrandpasStepUntilTheGrandmaGreets() {
        BFirstSceneBehavior(grandpa, grandma, StartMode.BOTH).start()
        val log = runScene(15_000)
        val greet = log.indexOf(1 to 12)
        assertTrue(log.take(greet).count { it == (0 to 8) } >= 2, "$log")
        assertFalse((0 to 7) in log.take(greet), "$log")
        assertTrue((0 to 7) in log.drop(greet), "$log")
    }

    @Test
    fun monaLisaQueuesItsOptionalStepsAndEndsWithBothActorsReleased() {
        val artist = start(Artist(actor("grandpa", 8)))
        MonaLisaBehavior(artist, grandma, StartMode.BOTH).start()
        val queue = listOf(artist.currentTask!!) + artist.tasks
        val clips = queue.takeWhile { it !is Barrier }.map { it.describe().substringAfter("[").substringBefore("]") }
        var i = 1
        for (k in 0 until 6) {
            if (clips[i] == Artist.optionalSteps()[k]) i++
            assertEquals(Artist.steps()[k], clips[i++], "$clips")
        }
        assertEquals(listOf(Artist.optionalSteps()[6]), clips.drop(i))
        Platform.advance(40_000)
        assertTrue(artist.isFinished || grandma.isFinished)
        for (script in listOf(artist, grandma)) {
            assertTrue(script.linkedScripts().isEmpty())
            assertTrue(script.isFinished || script.currentTask is EndScript && script.tasks.isEmpty())
        }
    }
}
