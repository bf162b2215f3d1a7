/*
 * Tests the ChickenScript birds of a ChickenFlock: grazing near their spot, fleeing from taps,
 * from a book_fall event and from a nearby cat, and the show timer followed by regrazing at night.
 * Every test first calls startInYard, which restarts the flock until some bird is busy and
 * collects the scripts into birds. The clock is then stepped with Platform.advance.
 */
package engine

import actor.command.MoveCommand
import app.chicken.ChickenFlock
import app.chicken.ChickenScript
import app.scripts.LifePart
import app.scripts.VillageLandscape
import events.EventBus
import geom.Point2
import platform.Platform
import rs.lib.mp.pixi.RsMotionEvent
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ChickenTest {
    private val landscape = VillageLandscape()
    private val life = LifePart(landscape, "life")
    private val spots = landscape.getVillage().getSpots()
    private val flock = ChickenFlock(landscape.getView())
    private val birds = mutableListOf<ChickenScript>()

    /** Starts the flock until it comes out in the yard (it does so half the time). */
    private fun startInYard() {
        // Up to 60 restarts. birds is cleared after each failed start, so it holds only one
        // flock's scripts, and error fails the test if no bird ever came out.
        repeat(60) {
            flock.startFlock()
            flock.forEachChicken { birds.add(it) }
            if (birds.any { it.isBusy() }) return
            birds.clear()
        }
        error("the flock never came out")
    }

    private fun distanceTo(bird: ChickenScript, spot: Int) = (bird.getPosition() - spots.getSpot(spot).getPosition()).distance()

    @Test
    fun flockGrazesAroundItsSpot() {
        startInYard()
        // The first bird's state serves as the spot index that the whole flock must stay within
        // 150 of.
        val spot = birds[0].state
        Platform.advance(15_000)
        for (bird in birds) {
            val d = bird.getPosition() - spots.getSpot(spot).getPosition()
            assertTrue(d.distance() < 150f, "${bird.actor.name} at $d from $spot")
        }
    }

    @Test
    fun tapNearBirdSendsItRunningButFarTapDoesNot() {
        startInYard()
        flock.updateChickens()
        Platform.advance(15_000)
        val bird = birds.first()
        // The escape nodes depend on the bird's state: from 25 it may run to 27 or 28, from any
        // other state only to 28.
        val escapes = if (bird.state == 25) listOf(27, 28) else listOf(28)
        val stage = landscape.requireStage()
        val start = bird.getPosition()
        // A tap 500 to the right must not schedule an escape move; a tap 10 away must bring the
        // bird within 30 of an escape node within 20 s.
        stage.getOnMotion().dispatch(RsMotionEvent(start.x + 500f, start.y))
        Platform.advance(100)
        assertFalse(bird.getTasks().any { it is MoveCommand && it.getNode() in escapes })
        stage.getOnMotion().dispatch(RsMotionEvent(start.x + 10f, start.y))
        Platform.advance(20_000)
        assertTrue(escapes.minOf { distanceTo(bird, it) } < 30f, "at ${bird.getPosition()}")
    }

    @Test
    fun bookFallNearbyAndCatComingCloseScareBirds() {
        startInYard()
        flock.updateChickens()
        Platform.advance(60_000)
        // After 60 s the flock is idle, so the busy birds right after the event are the ones it
        // scared: the source, and only birds within 100 of it.
        assertFalse(birds.any { it.isBusy() })
        val source = birds.first()
        landscape.getEventBus().dispatch(EventBus.Event("book_fall", source))
        val fled = birds.filter { it.isBusy() }
        assertTrue(source in fled)
        assertTrue(fled.all { (it.getPosition() - source.getPosition()).distance() < 100f })

        Platform.advance(30_000)
        val bird = birds.first { !it.isBusy() }
        val cat = landscape.getVillage().getActorFactory().createActor("cat")
        // A cat 120 away leaves the bird calm; moved to 60 away, it makes the bird busy within one
        // 100 ms step.
        cat.worldPositionXZ = bird.getPosition() + Point2(120f, 0f)
        life.container.addChild(cat)
        Platform.advance(100)
        assertFalse(bird.isBusy())
        cat.worldPositionXZ = bird.getPosition() + Point2(60f, 0f)
        Platform.advance(100)
        assertTrue(bird.isBusy())
    }

    @Test
    fun showTimerShowsBirdsThenRegrazesThemAtNight() {
        startInYard()
        // The birds start with no parent and are in life's container after 10 minutes; at night a
        // scatter to 34 ends, 6 minutes later, with every bird in state 25.
        assertTrue(birds.all { it.actor.parent == null })
        Platform.advance(10 * 60_000L)
        assertTrue(birds.all { it.actor.parent == life.container })
        landscape.getContext().daylight.day = false
        Platform.advance(60_000)
        birds.forEach { it.scatter(34) }
        Platform.advance(6 * 60_000L)
        assertTrue(birds.all { it.state == 25 })
        landscape.getContext().daylight.day = true
    }
}
