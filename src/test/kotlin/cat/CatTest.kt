package cat

import actors.ActorContext
import app.cat.bench.DrinkMilkCat
import app.cat.bench.InteractionCat
import app.cat.bench.VillageCatActor
import app.cat.bench.WalkerScript
import app.scripts.LifePart
import app.scripts.VillageLandscape
import app.scripts.WalkLevel
import bench.BenchGrandma
import controllers.BenchController
import geom.Point2
import platform.Platform
import rs.lib.mp.spine.SpineTrackEntry
import tractor.ScriptTractorController
import yo.nativeland.village.MilkSupply
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CatTest {
    private val landscape = VillageLandscape()
    private val spots = landscape.getVillage().getSpots()
    /**
     * Property initialisers and the init block run in the order written, so life exists before the
     * init block reads its tree spine.
     */
    private val life = LifePart(landscape, "life").also { it.createLoadTasks() }

    /**
     * Places the actor on the spot and adds it to the life container, which is where other scripts
     * can find it.
     */
    private fun actor(name: String, spot: Int): ActorContext {
        val actor = landscape.getVillage().getActorFactory().createActor(name)
        actor.worldPositionXZ = spots.spot(spot).position()
        life.container.addChild(actor)
        return actor
    }

    /**
     * Runs after landscape, spots and life and before cat, so the tree, grandpa and grandma are in
     * place before the cat's director starts.
     */
    init {
        val tree = ActorContext(landscape, "tree", life.getTreeSpine()!!)
        tree.worldPositionXZ = spots.spot(8).position()
        life.treeActor = tree
        life.benchController = BenchController(landscape.getView())
        life.grandpaActor = actor("grandpa", 2)
        life.grandmaActor = actor("grandma", 34)
    }

    /**
     * Declared below the init block, so the cat joins a scene that already has its tree and
     * grandparents.
     */
    private val cat = actor("cat", 5)
    private val director = VillageCatActor(cat).also { cat.runScript(it) }

    /** Steps the clock a frame at a time, at most ms, until done holds; false if it never does. */
    private fun runUntil(ms: Long, done: () -> Boolean): Boolean {
        // Runs ms / 33 frames: 120_000 gives 3636 frames, about 119,988 ms. Below 33 ms it runs
        // none and returns false. done is first checked after a frame, never before.
        repeat((ms / 33).toInt()) {
            Platform.advance(33)
            if (done()) return true
        }
        return false
    }

    /** Counts the clips of that name that start on the spine's track 0 while the clock runs. */
    private class ClipCounter(private val actor: ActorContext, private val name: String) {
        private var last: SpineTrackEntry? = null
        var count = 0
            private set

        fun update() {
            val entry = actor.model.state.getCurrent(0)
            // A clip counts once, when a new entry object with that name takes track 0. A null
            // entry resets last, so the same clip started again counts again.
            if (entry !== last && entry?.animationName == name) count++
            last = entry
        }
    }

    @Test
    fun benchVisitWithMilkDrinksItDownToEmptyAtTheBowl() {
        val milk = life.milkSupply()
        // Starts with a full bowl so the test can watch it drain to empty.
        milk.setLevel(1f)
        director.act()
        val walker = director.child as WalkerScript
        var drinker: DrinkMilkCat? = null
        var bowl = Point2()
        assertTrue(runUntil(120_000) {
            // The bowl's place is taken from the cat on the first frame the drinking script shows
            // up as the walker's child.
            if (drinker == null) drinker = (walker.child as? DrinkMilkCat)?.also { bowl = cat.worldPositionXZ }
            drinker?.isFinished == true
        })
        // The cat drank standing at the bowl, and the empty bowl was taken away.
        assertTrue((bowl - spots.spot(2).position() - MilkSupply.offset()).distance() < 5f, "at $bowl")
        // The cat's x has not moved since drinking began.
        assertEquals(bowl.x, cat.worldX, 0.01f)
        assertTrue(milk.level() <= 0f)
        assertFalse(milk.isPlaced())
        assertFalse(milk.isInUse())
        // The walker outlives the visit and has no child left.
        assertTrue(walker.isRunning)
        assertNull(walker.child)
    }

    @Test
    fun grandmaOnTheBenchPetsTheCatTwiceAndReleasesBoth() {
        val grandma = BenchGrandma(life.grandmaActor).also { life.grandmaActor.runScript(it) }
        director.act()
        val walker = director.child as WalkerScript
        val catPets = ClipCounter(cat, "scene/grandma_pet/pet_cat")
        val grandmaPets = ClipCounter(life.grandmaActor, "bench/cat_scene/pet_cat")
        val grandmaEnd = ClipCounter(life.grandmaActor, "bench/cat_scene/end")
        var interaction: InteractionCat? = null
        assertTrue(runUntil(90_000) {
            // Counters are updated every frame before done is checked, so the final frame's clips
            // still count.
            listOf(catPets, grandmaPets, grandmaEnd).forEach { it.update() }
            if (interaction == null) interaction = walker.child as? InteractionCat
            interaction?.isFinished == true
        })
        assertEquals(2, catPets.count)
        assertEquals(2, grandmaPets.count)
        assertEquals(1, grandmaEnd.count)
        // Both are out of the scene: the cat is back on its own, the grandma sits on, free.
        assertTrue(interaction!!.linkedScripts().isEmpty())
        assertTrue(grandma.linkedScripts().isEmpty())
        assertTrue(grandma.isRunning)
        assertTrue(cat.isVisible)
        // Five more seconds of running show that the walker carries on after the scene.
        Platform.advance(5_000)
        assertTrue(walker.isRunning)
    }

    @Test
    fun flagRunGoesBackAndForthBetweenItsFlagsUntilAnotherScriptTakesOver() {
        // Starts the flag run, which adds two actors named flag to the container.
        director.test()
        val flags = life.container.children.filter { it.name == "flag" }
        assertEquals(2, flags.size)
        var turns = 0
        var direction = cat.direction
        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        // A clip on track 0 plays out before the next one takes over: each leg ends its gait's cycle.
        var clip: SpineTrackEntry? = null
        // done is always false, so this runs all 60 s (1818 frames), and the result is left
        // unchecked.
        runUntil(60_000) {
            // A turn is any frame in which the direction differs from the previous frame.
            if (cat.direction != direction) turns++
            direction = cat.direction
            minX = minOf(minX, cat.worldX)
            maxX = maxOf(maxX, cat.worldX)
            val entry = cat.model.state.getCurrent(0)
            // Whenever track 0 changes, the clip it replaced must have played to completion.
            if (entry !== clip) clip?.let { assertTrue(it.isComplete, "${it.animationName} cut at ${it.trackTime}") }
            clip = entry
            false
        }
        assertTrue(turns >= 6, "$turns turns")
        // Each run goes the whole 500 from one flag to the other (the turns may carry it a little further).
        val left = flags[0].x
        assertTrue(minX < left + 50f && maxX > left + 490f, "$minX..$maxX from the flag at $left")
        // Another script takes over, and it must clear both flags.
        director.act()
        assertTrue(life.container.children.none { it.name == "flag" })
    }

    @Test
    fun treeShakeClimbsIntoTheTreeShakesAndComesBackDown() {
        val walker = WalkerScript(cat, 2)
        walker.setLevel(WalkLevel.TREE)
        cat.runScript(walker)
        // The cat picks its levels and idles at random: it wanders (up to an hour here) until it
        // goes for a shake on the tree level, a z-transition up to the tree's spot and the climb.
        assertTrue(runUntil(3_600_000) {
            // The wait ends with the transition running and action(0) queued right after it.
            walker.getCurrentTask()?.describe()?.startsWith("zTransition(walk/transition/0_to_0_tree") == true &&
                walker.tasks.firstOrNull()?.describe() == "action(0)"
        })
        assertTrue(runUntil(5_000) { walker.getCurrentTask()?.describe() == "action(0)" })
        // Point2's y is the world Z, so this compares the cat's depth with the tree spot's.
        assertEquals(spots.spot(8).position().y, cat.worldZ, 1f)
        var attached = false
        var down = false
        assertTrue(runUntil(30_000) {
            // Climbed, the cat is drawn in the tree's skeleton: its own actor is hidden.
            if (!cat.isVisible) attached = true
            // down latches once action(2) is seen, and the wait ends on the first frame after that
            // task has passed.
            if (walker.getCurrentTask()?.describe() == "action(2)") down = true
            down && walker.getCurrentTask()?.describe() != "action(2)"
        })
        assertTrue(attached)
        assertTrue(cat.isVisible)
        // Down from the tree the cat stands by it, at the tree's depth.
        assertTrue((cat.worldPositionXZ - spots.spot(8).position()).distance() < 60f, "at ${cat.worldPositionXZ}")
    }

    @Test
    fun tractorWarningMakesACatNearTheRoadDodgeToASpotAhead() {
        // From the left the cat comes in along the road.
        val walker = WalkerScript(cat, 1)
        cat.runScript(walker)
        Platform.advance(2_000)
        // After 2 s, the cat walks at the depth of spot 5.
        assertEquals(spots.spot(5).position().y, cat.worldZ, 1f)
        // The slot ahead is taken before the tractor exists, from where the cat is and faces,
        // within 250.
        val ahead = life.findClosestSlot(cat.worldPositionXZ, cat.direction, 250f)
        val tractor = actor("tractor", 24)
        ScriptTractorController(tractor).also { tractor.runScript(it) }.act(1)
        // No frame has run since act(1), so the warning has already replaced the walker's task.
        assertTrue(walker.getCurrentTask() is actor.command.StartMoveCommand)
        // The cat ends 20 deeper than the slot, in Z.
        val target = spots.spot(ahead).position() + Point2(0f, 20f)
        assertTrue(runUntil(20_000) { (cat.worldPositionXZ - target).distance() < 5f }, "at ${cat.worldPositionXZ}, not $target")
    }
}
