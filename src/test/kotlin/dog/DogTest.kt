/*
 * Tests the dog's flag run: ScriptDogController.test() is expected to start a FlagRunActor as its
 * child and to add two flags to the landscape container. The run is stepped for 1200 frames of 33
 * ms, about 40 s, and each change of direction is logged with the dog's x.
 */
package dog

import actors.ActorContext
import app.actor.behavior.FlagRunActor
import app.scripts.VillageLandscape
import platform.Platform
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DogTest {
    private val landscape = VillageLandscape()

    private fun actor(name: String, spot: Int = 5): ActorContext {
        val actor = landscape.getVillage().getActorFactory().createActor(name)
        actor.worldPositionXZ = landscape.getVillage().getSpots().spot(spot).position()
        return actor
    }

    @Test
    fun flagRunGoesBetweenTheFlagsAndTurnsAtEachEnd() {
        val dog = actor("dog")
        val director = ScriptDogController(dog)
        dog.runScript(director)
        director.test()
        val run = director.child as FlagRunActor
        // The two flags are taken as left and right in child order; the dog must stay between 60
        // left of the left flag and 100 right of the right flag.
        val (left, right) = landscape.container.children.filter { it.name == "flag" }.map { it.x }
        val turns = mutableListOf<Pair<Int, Float>>()
        repeat(1200) {
            val facing = run.direction
            Platform.advance(33)
            if (run.direction != facing) turns.add(run.direction to dog.worldX)
            assertTrue(dog.worldX in left - 60f..right + 100f, "at ${dog.worldX}")
        }
        assertTrue(turns.size >= 4, "$turns")
        // Turns alternate, starting with direction 1: a turn to 1 happens near the right flag, and
        // a turn to 2 happens near the left flag.
        turns.forEachIndexed { i, (direction, x) ->
            assertEquals(if (i % 2 == 0) 1 else 2, direction)
            assertTrue(if (direction == 1) x > right - 40f else x < left + 80f, "$turns")
        }
    }
}
