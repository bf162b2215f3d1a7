/*
 * Drives LifePart through the lifecycle the LandscapePart stub defines, as the host would:
 * createLoadTasks, init and attach, then frames of the shared Platform clock, then detach and
 * dispose. Each test reaches the part from outside: actions and keys go through runAction and
 * dispatchKey, weather and wind through the signals of the stub landscape, and what happened is
 * read back from each actor's running child script and its spine track 0. The `start` helper and
 * the `@AfterTest` hook bracket most tests, while tests that make extra parts must detach and
 * dispose those themselves.
 */
package village

import app.cat.bench.StartScript
import app.cat.bench.VillageCatActor
import app.actor.behavior.FlagStartActor
import app.actor.behavior.FlagRunActor
import app.scripts.LifePart
import app.scripts.VillageLandscape
import app.scripts.VillageRegion
import app.cat.bench.ProfileYawnCat
import app.cat.bench.TreeBirdCat
import app.cat.bench.WalkerScript
import bench.BenchGrandma
import cow.ScriptCowController
import dog.ScriptDogController
import grandma.ScriptGrandmaController
import grandpa.GrandpaScriptTask
import horse.ScriptHorseController
import platform.Platform
import testing.advanceUntil
import rs.core.event.DeltaEvent
import rs.lib.mp.gl.actor.ActorDirector
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.KeyboardEvent
import tractor.ScriptTractorController
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** LifePart as the host drives it: load tasks, initialise, attach, tick, detach, dispose. */
class LifePartTest {
    /**
     * The Platform clock is a global object that is never reset, so simulated time carries over
     * from one test to the next.
     */
    private val landscape = VillageLandscape()
    private val life = LifePart(landscape, "life")

    /**
     * A null season still writes "summer" into both the view model and the context day, but it
     * skips setTrack, so the part attaches with no track set.
     */
    private fun start(season: String? = "summer") {
        landscape.getView().getModel().getSeason().setValue(season ?: "summer")
        landscape.getContext().day.season.setValue(season ?: "summer")
        attached(life)
        if (season != null) life.getStateBinder().setTrack(season)
    }

    @AfterTest
    fun stop() {
        // A test that has already detached is skipped here, because LandscapePart.detach clears
        // isAttached; that test must then dispose the part itself.
        if (!life.isAttached) return
        life.detach()
        life.dispose()
    }

    /**
     * child is the ActorDirector's running script. It reads null between scripts, because the
     * director clears it when a child finishes and nothing is pending.
     */
    private fun child(actor: actors.ActorContext) = (actor.script as ActorDirector).child

    /**
     * Follows the order of the LandscapePart stub: load tasks, then init, then attach. The Task
     * returned by createLoadTasks is never started here.
     */
    private fun attached(part: LifePart) = part.also {
        it.createLoadTasks()
        it.init()
        it.attach()
    }

    @Test
    fun attachCreatesTheActorsWithTheirScriptsAndSecondDisposeThrows() {
        start(null)
        val names = life.container.children.map { it.name }
        assertTrue(names.containsAll(listOf("grandpa", "dog", "horse", "cow", "pig", "cat", "tractor", "grandma", "tree_spn", "door_spn")))
        // No snowman was built this week.
        assertFalse("snowman_spn" in names)
        assertIs<ScriptHorseController>(life.horseActor.script)
        assertIs<ScriptDogController>(life.dogActor.script)
        assertIs<ScriptCowController>(life.cowActor.script)
        assertIs<ScriptGrandmaController>(life.grandmaActor.script)
        assertIs<VillageCatActor>(life.catActor.script)
        var birds = 0
        life.chickenFlock.forEachChicken { birds++ }
        assertTrue(birds in 4..5)
        life.detach()
        life.dispose()
        // In the stubs, SpineManager.dispose throws this exception through check when the manager
        // is already disposed.
        assertFailsWith<IllegalStateException> { life.dispose() }
    }

    @Test
    fun actionsNeedANameAndTheGrandpasScriptThenEachFamilyActs() {
        start(null)
        // Without a name, and before any track is set (start(null) skips setTrack), runAction must
        // return false, even for a known action such as "kite".
        assertFalse(life.runAction(null))
        assertFalse(life.runAction("kite"))
        life.getStateBinder().setTrack("summer")
        assertFalse(life.runAction("no_such_action"))
        // "kite" is the action checked on the grandpa. The tractor has no field on the part, so it
        // is found by its container name.
        val actors = mapOf("kite" to life.grandpaActor, "dog" to life.dogActor, "horse" to life.horseActor, "cow" to life.cowActor,
            "tractor" to life.container.getChildByName("tractor") as actors.ActorContext, "grandma" to life.grandmaActor, "cat" to life.catActor)
        for ((action, actor) in actors) {
            // Each action must leave a non-null child that differs from the one running before it,
            // which shows that the action started a new script on that actor.
            val before = child(actor)
            assertTrue(life.runAction(action), action)
            assertNotNull(child(actor), action)
            assertNotEquals(before, child(actor), action)
        }
        Platform.advance(5_000)
        assertTrue(life.grandpaActor.isVisible && life.catActor.isVisible)
    }

    @Test
    fun keysRunTheirActions() {
        start()
        // Each key is checked only by what it leaves as the matching actor's running child.
        life.dispatchKey(KeyboardEvent(8))
        assertIs<GrandpaScriptTask>(child(life.grandpaActor))
        life.dispatchKey(KeyboardEvent(35))
        assertNotNull(child(life.grandpaActor))
        Platform.advance(10_000)
        life.dispatchKey(KeyboardEvent(32))
        assertTrue(child(life.dogActor).let { it is FlagStartActor || it is FlagRunActor })
        life.dispatchKey(KeyboardEvent(31))
        assertIs<StartScript>(child(life.catActor))
        life.dispatchKey(KeyboardEvent(41))
        assertNotNull(child(life.grandmaActor))
        // On the bench she is not idle: the take-out waits for her, and a detach does not set it off.
        life.runAction("grandma")
        // advanceUntil ticks in 33 ms frames for up to 30 s and fails if the grandma's child is
        // still not a BenchGrandma at the end.
        advanceUntil(30_000) { child(life.grandmaActor) is BenchGrandma }
        life.dispatchKey(KeyboardEvent(41))
        Platform.advance(5_000)
        assertIs<BenchGrandma>(child(life.grandmaActor))
        life.detach()
        // getCurrent(0) may be null, and a null name also passes this check.
        assertNotEquals("take_out", life.grandmaActor.model.state.getCurrent(0)?.animationName)
    }

    @Test
    fun detachCutsTheScenesShortWithNoEndCallbackAndStopsTheSpines() {
        start()
        life.runAction("mona")
        Platform.advance(25_000)
        val actors = listOf(life.grandpaActor, life.grandmaActor)
        // Pairs each actor's track-0 entry with its trackTime value read at call time. Equal lists
        // before and after 5 s of ticks therefore mean that no clip was replaced and no clip's
        // time moved. The `!!` fails if either actor has no clip on track 0.
        fun clips() = actors.map { it.model.state.getCurrent(0)!!.let { clip -> clip to clip.trackTime } }
        assertTrue(clips()[0].first.animationName!!.startsWith("artist/monalisa/"))
        life.detach()
        val clips = clips()
        Platform.advance(5_000)
        assertEquals(clips, clips())
    }

    @Test
    fun eachSeasonStartsItsSceneAndSetsTheTrackSettings() {
        // Each triple holds the season, the grandpa's expected clip, and the cat scene class, or
        // null when no cat scene is checked.
        val scenes = listOf(Triple("winter", "run_through", ProfileYawnCat::class), Triple("autumn", "autumn", TreeBirdCat::class), Triple("summer", "goldenFish", null))
        for ((season, clip, catScene) in scenes) {
            // A fresh landscape is used for each season. Its view model and context day keep their
            // default "summer", so only setTrack carries the season.
            val other = attached(LifePart(VillageLandscape(), "life"))
            other.getStateBinder().setTrack(season)
            // 100 ms runs as frames of 33, 33, 33 and 1 ms.
            Platform.advance(100)
            assertEquals(clip, other.grandpaActor.model.state.getCurrent(0)?.animationName)
            val settings = other.spineManager.getRoot().getSettings().trackSettings
            assertEquals(season == "autumn", settings.autumn)
            assertEquals(0.16f, settings.windStrength)
            if (catScene != null) {
                // After the cat's first pause its season scene plays through, then its visits go on.
                advanceUntil(40_000) { catScene.isInstance(child(other.catActor)) }
                val clip = other.catActor.model.state.getCurrent(0)!!
                advanceUntil(5_000) { child(other.catActor) is WalkerScript }
                assertTrue(clip.isComplete)
            }
            // The autumn milking needs no cow to walk in: it has ended, and the bowl is filled.
            assertEquals(season == "autumn", other.milkSupply().isFilled())
            // The `@AfterTest` hook only handles `life`, so each extra part is detached and
            // disposed here.
            other.detach()
            other.dispose()
        }
    }

    @Test
    fun skinListenersCycleTheSkins() {
        start()
        // Seven taps over six skins: the seventh tap brings back the first skin, which proves the
        // list wraps around. The horse's five taps do the same over four skins.
        val grandpa = List(7) { life.getGrandpaSkinListener().onEvent(InteractionEvent(null)); life.grandpaActor.model.skeleton.skin }
        assertEquals(listOf("naked_flowers", "naked_gray", "naked_strip", "normal", "winter", "holiday", "naked_flowers"), grandpa)
        val horse = List(5) { life.getHorseSkinListener().onEvent(InteractionEvent(null)); life.horseActor.model.skeleton.skin }
        assertEquals(listOf("white", "grey", "brown", "black", "white"), horse)
        // A part made in the WEST hemisphere region; three taps on the grandma give the "american"
        // skin.
        val west = attached(LifePart(VillageLandscape(VillageRegion(VillageRegion.Hemisphere.WEST)), "life"))
        repeat(3) { west.getGrandmaSkinListener().onEvent(InteractionEvent(null)) }
        assertEquals("american", west.grandmaActor.model.skeleton.skin)
        west.detach()
        west.dispose()
    }

    @Test
    fun windPicksTheStormBySeasonAndStrengthAndCalmStopsIt() {
        start("winter")
        val storm = life.container.getChildByName("tree_add_spn") as rs.lib.mp.gl.actor.Actor
        val stormSpine = storm.content as rs.lib.mp.spine.SpineObject
        // Signal.dispatch calls its listeners at once, in order, so the storm has already reacted
        // when the next assertion runs.
        fun blow(speed: Float) {
            landscape.getContext().windSpeed = speed
            landscape.getView().getSky().onChange.dispatch(DeltaEvent(null))
        }
        blow(14f)
        assertEquals("winter_storm_snow3", stormSpine.state.getCurrent(0)?.animationName)
        assertTrue(life.getTreeSpine()!!.state.getCurrent(1)!!.alpha < -0.8f)
        // A negative speed is checked both for the clip it picks and for the storm actor's
        // direction.
        blow(-8f)
        assertEquals("winter_storm_snow", stormSpine.state.getCurrent(0)?.animationName)
        assertEquals(2, storm.direction)
        // Only the context day changes season here; the view model still says "winter" from start.
        landscape.getContext().day.season.setValue("summer")
        blow(10f)
        assertEquals("autumn_storm_leaf2", stormSpine.state.getCurrent(0)?.animationName)
        // A calm wind leaves the storm clip not looping, and a strong wind again makes it loop.
        blow(1f)
        assertFalse(stormSpine.state.getCurrent(0)!!.loop)
        blow(10f)
        assertTrue(stormSpine.state.getCurrent(0)!!.loop)
    }

    @Test
    fun rainIsScheduledOnceAfterEightSecondsAndDryWeatherCancelsIt() {
        start()
        val weather = landscape.getView().getModel().getWeather()
        val effects = mutableListOf<String>()
        life.getEffectsManager().onEffect.add { effects.add(it.name) }
        weather.current.precipitation.raining = true
        // Two dispatches while it is raining must still give one rain effect.
        weather.onChange.dispatch(null)
        weather.onChange.dispatch(null)
        // 7,900 ms is 239 frames of 33 ms plus one frame of 13 ms. The rain must not have fired
        // yet; the following 200 ms carries time past 8 s.
        Platform.advance(7_900)
        assertTrue(effects.isEmpty())
        Platform.advance(200)
        assertEquals(listOf("rain"), effects)
        // Dry weather after a raining dispatch must not start a new rain, not even within the next
        // 10 s.
        weather.onChange.dispatch(null)
        weather.current.precipitation.raining = false
        weather.onChange.dispatch(null)
        Platform.advance(10_000)
        assertEquals(listOf("rain"), effects)
        // Attached again, the part takes the rain again.
        life.detach()
        life.attach()
        weather.current.precipitation.raining = true
        weather.onChange.dispatch(null)
        Platform.advance(8_100)
        assertEquals(listOf("rain", "rain"), effects)
    }

    @Test
    fun tintDiffersInWinter() {
        start()
        val summer = life.getTint()
        // Only the view model season changes; the context day stays "summer".
        landscape.getView().getModel().getSeason().setValue("winter")
        assertNotEquals(summer, life.getTint())
    }
}
