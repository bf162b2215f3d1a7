/*
 * Loads the static scenery skeletons for the village scene, then on attach builds the animal,
 * vehicle and grandparent actors and starts their scripts. On detach it takes everything down
 * again, and on dispose it releases the loaded skeletons and the native spine manager. The load
 * tasks from createLoadTasks must finish before doAfterAttach, which fails if the door, well,
 * stump, tree or tree overlay skeleton is missing. Doing anything after attach also needs the
 * lateinit actors and controllers that doAfterAttach fills in. While attached, wind changes drive
 * the tree sway and storm overlay, weather changes schedule a "rain" event, and day changes
 * refresh the chickens. doAction dispatches named actions, some of which onActionEvent triggers
 * from the keyboard, and the three skin listeners cycle costumes.
 */
package app.scripts

import actors.ActorContext
import ambient.EventBus
import animation.SpineManager
import animation.SpineManagerFactory
import app.cat.bench.VillageCatActor as ScriptCatController
import app.chicken.ChickenFlock
import context.LandscapeContextDelta
import controllers.BenchController
import controllers.DoorController
import cow.ScriptCowController
import dog.ScriptDogController
import engine.SpineEngine
import grandma.GrandmaScriptAction
import grandma.ScriptGrandmaController
import grandpa.GrandpaScriptTask
import grandpa.ScriptGrandpaController
import horse.ScriptHorseController
import landscape.LandscapePart
import math.Color
import math.MathUtil
import geom.Point2
import navigation.TileMap
import tractor.ScriptTractorController
import util.DirectionUtils
import util.Flags
import yo.nativeland.village.MilkSupply
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.KeyboardEvent
import rs.lib.mp.spine.SpineObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * The actor and controller fields are set only in doAfterAttach. Reading any of them before
 * attach, or in doDetach without a prior attach, throws UninitializedPropertyAccessException. The
 * exceptions are catActor and grandmaActor where they are guarded by isInitialized.
 */
class LifePart(landscape: VillageLandscape, path: String) : LandscapePart(landscape, path) {
    /**
     * Stays 0 until doInitialize creates the native manager, and is reset to 0 once doDispose
     * destroys it.
     */
    private var spineManagerId: Long = 0
    lateinit var grandpaActor: ActorContext
    lateinit var dogActor: ActorContext
    lateinit var catActor: ActorContext
    lateinit var horseActor: ActorContext
    lateinit var cowActor: ActorContext
    lateinit var pigActor: ActorContext
    lateinit var treeActor: ActorContext
    private lateinit var tractorActor: ActorContext
    lateinit var grandmaActor: ActorContext
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    private var treeSpine: SpineObject? = null
    private var treeAddSpine: SpineObject? = null
    private var snowmanSpine: SpineObject? = null
    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: BenchController
    private var grandpaSkinIndex = 0
    private var horseSkinIndex = 0
    private var grandmaSkinIndex = 0
    /**
     * Tile indices that findClosestSlot scans in this order. When two slots are the same distance
     * away, the one later in the list wins.
     */
    private val slotIndices = listOf(24, 5, 0, 23, 1, 21, 22)
    private val extraSlotIndices = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    /**
     * Holds the storm animation now looping on the tree overlay, or empty when none is looping.
     * onSkyChange compares against it so that a looping animation is not restarted on every sky
     * change.
     */
    private var currentStormAnimation = ""

    /**
     * Built on first use from the region's hemisphere, so the list is fixed for the life of this
     * part.
     */
    private val grandpaSkins = lazy { createGrandpaSkins(landscape) }
    private val grandmaSkins = lazy { createGrandmaSkins(landscape) }

    /**
     * Created lazily on first access, which is normally the setPlay call in doInitialize.
     */
    val spineManager: SpineManager by lazy {
        SpineManagerFactory.requestSpineManager(baseContext)
    }
    private val spineBinder = SpineBinder(this)
    private val effectsManager = EventBus()
    private val actorScheduler = ActorScheduler(this)
    private val tileMapHolder = TileMapHolder(landscape)
    private val stateBinder = TrackScriptSetup(this)
    private val milkSupply = MilkSupply()

    /** The cat's milk bowl. */
    fun milkSupply() = milkSupply

    /** Who sits at the bench. */
    fun spotTracker() = benchController

    /**
     * Returns true for every recognised name, even when the branch does nothing, such as "2" or
     * "cat" with no cat actor. Unknown names return false.
     */
    override fun doAction(name: String?): Boolean {
        // This is read as not attached, or else a non-debug build where grandpa has no script.
        // Either case refuses every action.
        if (!isAttached || !Flags.debug && grandpaActor.script == null) return false
        if (name == null) return false

        when (name) {
            "cat" -> if (this::catActor.isInitialized) (catActor.script as ScriptCatController).act()
            "dog_play" -> (grandpaActor.script as ScriptGrandpaController).playWithDog(dogActor, n3.y_2.d(3)) {
            }
            "pig_chase" -> (grandpaActor.script as ScriptGrandpaController).chasePig()
            "dog" -> (dogActor.script as ScriptDogController).act()
            "horse" -> (horseActor.script as ScriptHorseController).act(mutableListOf(0, 1, 6).random(), true)
            "cart" -> (horseActor.script as ScriptHorseController).act((if (appContext.getModel().getSeason()
                    .getValue() == "winter") listOf(4, 5) else listOf(2, 3)).random(), true)
            "cow" -> (cowActor.script as ScriptCowController).act()
            "tractor" -> (tractorActor.script as ScriptTractorController).act(1)
            "grandma" -> if (this::grandmaActor.isInitialized) (grandmaActor.script as ScriptGrandmaController).act()
            "milk" -> (grandmaActor.script as ScriptGrandmaController).milk(2)
            "kite" -> (grandpaActor.script as ScriptGrandpaController).flyKite()
            "artist" -> (grandpaActor.script as ScriptGrandpaController).paint(0)
            "sunbathe" -> (grandpaActor.script as ScriptGrandpaController).sunbathe(1)
            "duck" -> (grandpaActor.script as ScriptGrandpaController).swim(true)
            "bench" -> (grandpaActor.script as ScriptGrandpaController).sitOnBench(0)
            "swim" -> (grandpaActor.script as ScriptGrandpaController).swim(false)
            "guitar" -> (grandpaActor.script as ScriptGrandpaController).sitWithItem(1, 1)
            "balalayka" -> (grandpaActor.script as ScriptGrandpaController).sitWithItem(2, 1)
            "book" -> (grandpaActor.script as ScriptGrandpaController).sitWithItem(3, 1)
            "mona" -> (grandmaActor.script as ScriptGrandmaController).startMona(n3.y_2.d(3)) { playGrandpaWave() }
            "tree" -> (grandpaActor.script as ScriptGrandpaController).visitTree(1)
            "spade" -> (grandpaActor.script as ScriptGrandpaController).dig(1)
            "snowman" -> (grandpaActor.script as ScriptGrandpaController).buildSnowman(n3.y_2.d(3)) {
            }
            "yoga" -> (grandpaActor.script as ScriptGrandpaController).doYoga(1)
            "cup" -> (grandpaActor.script as ScriptGrandpaController).drinkCup(n3.y_2.d(3))
            "tamburin" -> (grandpaActor.script as ScriptGrandpaController).playTambourine(1)
            "bucket" -> (grandpaActor.script as ScriptGrandpaController).carryBucket()
            "scythe" -> (grandpaActor.script as ScriptGrandpaController).mow()
            "pa_test" -> (grandpaActor.script as ScriptGrandpaController).runTest()
            "ma_test" -> {
                // The take-out action runs when the grandma actor reports idle. It replaces her
                // script with a fresh controller first.
                grandmaActor.runWhenIdle { playGrandmaTakeOut(it) }
            }
            "dog_test" -> {
                dogActor.runWhenIdle { playDogIdle(it) }
            }
            "cat_test" -> {
                if (this::catActor.isInitialized) catActor.runWhenIdle { playCatAction(it) }
            }
            "1" -> {
                // The "1" action runs a full grandpa task, while "2" only logs.
                log("1")
                val grandpa = grandpaActor.script as ScriptGrandpaController
                grandpa.runTask(GrandpaScriptTask(grandpa, grandpaActor))
            }
            "2" -> {
                log("2")
            }
            "turns" -> (grandpaActor.script as ScriptGrandpaController).turnAround()
            "sleigh" -> (grandpaActor.script as ScriptGrandpaController).rideSleigh(1)
            "axe" -> (grandpaActor.script as ScriptGrandpaController).chopWood()
            "workout" -> (grandpaActor.script as ScriptGrandpaController).workout(1)
            "thinking" -> (grandpaActor.script as ScriptGrandpaController).think(1)
            "fish" -> (grandpaActor.script as ScriptGrandpaController).fish(1)
            "mushroom" -> (grandpaActor.script as ScriptGrandpaController).pickMushrooms(1)
            "skating" -> (grandpaActor.script as ScriptGrandpaController).skate(1)
            "ski" -> (grandpaActor.script as ScriptGrandpaController).ski(1)
            else -> return false
        }
        // The true result is reached by every non-else branch, whatever that branch did.
        return true
    }

    override fun doInitialize() {
        // Touching spineManager here creates it through the lazy delegate, so it exists before any
        // actor is built.
        spineManager.setPlay(isPlay)
        // The id is checked and destroyed in doDispose.
        spineManagerId = SpineEngine.getRuntime().getApi().createSpineManager()
    }

    override fun onActionEvent(e: KeyboardEvent) {
        // Only events whose action is 0 are handled, so each key press dispatches once.
        if (e.getAction() != 0) return
        when (e.getKeyCode()) {
            8 -> runAction("1")
            9 -> runAction("2")
            10 -> runAction("3")
            11 -> runAction("4")
            32 -> runAction("dog_test")
            31 -> runAction("cat_test")
            35 -> runAction("pa_test")
            41 -> runAction("ma_test")
        }
    }

    override fun doSetPaused(paused: Boolean) {
        spineManager.setPlay(!paused)
    }

    override fun doAfterAttach() {
        super.doAfterAttach()
        log("=== LifePart.doAfterAttach()")

        // Runs before any actor is created, because the actors below are built into this
        // container.
        ActorUtil.setup(container)

        tileMapHolder.refresh()

        // Clearing this makes the onSkyChange call at the end of attach start the storm animation
        // fresh for the current wind.
        currentStormAnimation = ""

        // Each of these three subscriptions is removed in doDetach using the same bound
        // references.
        landscape.getContext().onChange.add(this::onLandscapeContextChange)
        landscape.getView().getSky().onChange.add(this::onSkyChange)
        landscape.getView().getModel().getWeather().onChange.add(this::onWeatherChange)

        // Fails with IllegalStateException if the door skeleton was not loaded by createLoadTasks.
        doorController = DoorController(doorSpine ?: error("Required value was null."), appContext)
        benchController = BenchController(appContext)

        chickenFlock = ChickenFlock(appContext)

        grandpaActor = spineBinder.createGrandpa()
        dogActor = spineBinder.createDog()
        horseActor = spineBinder.createHorse()
        cowActor = spineBinder.createCow()
        pigActor = spineBinder.createPig()
        catActor = spineBinder.createCat()
        tractorActor = spineBinder.createTractor()
        grandmaActor = spineBinder.createGrandma()

        spineBinder.createOthers()

        // The horse always gets its script. The other scripts and the chicken flock start only
        // when Flags.catOnly is off.
        horseActor.runScript(ScriptHorseController(horseActor))

        if (!Flags.catOnly) {
            dogActor.runScript(ScriptDogController(dogActor))
            cowActor.runScript(ScriptCowController(cowActor))
            tractorActor.runScript(ScriptTractorController(tractorActor))
            grandmaActor.runScript(ScriptGrandmaController(grandmaActor))
            catActor.runScript(ScriptCatController(catActor))
            chickenFlock.startFlock()
        }
        // The scenery skeletons must all be loaded. treeActor is set only here.
        spineBinder.attachWell(wellSpine ?: error("Required value was null."))
        spineBinder.attachStump(stumpSpine ?: error("Required value was null."))
        treeActor = spineBinder.attachTree(treeSpine ?: error("Required value was null."))
        spineBinder.attachTreeAdd(treeAddSpine ?: error("Required value was null."))
        // The snowman is attached when it was built in the last seven days, or when the shared
        // snowmanEnabled switch is on.
        if (isSnowmanBuiltRecently() || snowmanEnabled) spineBinder.attachSnowman(snowmanSpine)

        // In cat-only mode the cat script starts only after the scenery has been attached.
        if (Flags.catOnly) {
            catActor.runScript(ScriptCatController(catActor))
        }

        // Applies the current wind right away instead of waiting for the first sky change. The
        // event argument is unused.
        onSkyChange(null)
        if (Flags.debug) initDebugOverlay()

        log("=== ~LifePart.doAfterAttach()")
    }

    override fun doDetach() {
        log("=== LifePart.doDetach()")

        doorController.detach()
        actorScheduler.dispose()

        // Each scenery skeleton is taken out of its actor before disposeActors disposes the
        // container's children. The skeletons themselves are disposed only in doDispose. The
        // snowman is searched recursively, while the others are direct children.
        detachSpine(container.getChildByName("door_spn"), doorSpine)
        detachSpine(container.getChildByName("well_spn"), wellSpine)
        detachSpine(container.getChildByName("stump_spn"), stumpSpine)
        detachSpine(container.getChildByName("tree_spn"), treeSpine)
        detachSpine(container.getChildByName("tree_add_spn"), treeAddSpine)
        detachSpine(container.getChildByNameOrNullRecursive("snowman_spn"), snowmanSpine)

        disposeActors()

        landscape.getContext().onChange.remove(this::onLandscapeContextChange)
        landscape.getView().getSky().onChange.remove(this::onSkyChange)
        landscape.getView().getModel().getWeather().onChange.remove(this::onWeatherChange)

        // Pending events such as "rain" are cancelled before the bus is disposed.
        effectsManager.cancelAll()
        effectsManager.dispose()

        log("=== ~LifePart.doDetach()")
    }

    override fun doDispose() {
        log("=== LifePart.doDispose()")
        // A second dispose throws instead of destroying the native manager twice.
        if (isDisposed) throw IllegalStateException("LifePart is already disposed")

        // The skeletons are disposed before the manager they were created under, and only after
        // that comes super.doDispose.
        disposeSpine(doorSpine)
        disposeSpine(wellSpine)
        disposeSpine(stumpSpine)
        disposeSpine(treeSpine)
        disposeSpine(treeAddSpine)
        disposeSpine(snowmanSpine)

        spineManager.dispose()

        super.doDispose()

        val spineEngine = SpineEngine.getRuntime()

        // check throws IllegalStateException if the engine reports the id inconsistent, and in
        // that case the manager is not destroyed.
        check(spineEngine.checkConsistency(spineManagerId))
        spineEngine.getApi().destroySpineManager(spineManagerId)
        spineManagerId = 0L
    }

    fun getGrandpaSkinListener(): EventListener<InteractionEvent> {
        return grandpaSkinListener
    }

    private val grandpaSkinListener = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            onGrandpaSkinTick(value)
        }

        // The index is incremented before use, so the first tap shows the second skin. For
        // example, in the west list of five the index goes 0→1 and shows "naked_flowers", and
        // after "winter" (4) it wraps to 0.
        private fun onGrandpaSkinTick(e: InteractionEvent) {
            if (!isAttached) return
            grandpaSkinIndex++
            grandpaSkinIndex %= grandpaSkins.value.size
            grandpaActor.model.skeleton.setSkin(grandpaSkins.value[grandpaSkinIndex])
            // Resets bones and slots to the new skin's setup pose.
            grandpaActor.model.skeleton.setToSetupPose()
        }
    }
    fun getGrandmaSkinListener(): EventListener<InteractionEvent> {
        return grandmaSkinListener
    }

    private val grandmaSkinListener = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            onGrandmaSkinTick(value)
        }

        // Works like the grandpa listener, cycling through three skins: starting from 0, the taps
        // give indices 1, 2, 0, and so on.
        private fun onGrandmaSkinTick(event: InteractionEvent) {
            if (!isAttached) return
            grandmaSkinIndex++
            grandmaSkinIndex %= grandmaSkins.value.size
            grandmaActor.model.skeleton.setSkin(grandmaSkins.value[grandmaSkinIndex])
            grandmaActor.model.skeleton.setToSetupPose()
        }
    }
    fun getHorseSkinListener(): EventListener<InteractionEvent> {
        return horseSkinListener
    }

    private val horseSkinListener = object : EventListener<InteractionEvent> {
        override fun onEvent(value: InteractionEvent) {
            onHorseSkinTick(value)
        }

        private fun onHorseSkinTick(event: InteractionEvent) {
            if (!isAttached) return
            val horse: SpineObject = horseActor.model
            // Unlike the skin lists above, this uses post-increment, so the first tap shows
            // "white" and the fourth shows "black" before the cycle repeats.
            when (horseSkinIndex++ % 4) {
                0 -> horse.skeleton.setSkin("white")
                1 -> horse.skeleton.setSkin("grey")
                2 -> horse.skeleton.setSkin("brown")
                3 -> horse.skeleton.setSkin("black")
            }
            horse.skeleton.setToSetupPose()
        }
    }
    /**
     * The winter tint is a blue at exactly half the opacity of the black tint used in other
     * seasons (0.137 against 0.2745).
     */
    fun getTint(): Color {
        if (appContext.getModel().getSeason().getValue() == "winter") {
            return Color(0f, 0f, 128 / 255.0f, 0.13725491f)
        } else {
            return Color(0f, 0f, 0f, 0.27450982f)
        }
    }

    /**
     * The x coordinate, in container space, of the screen's left edge (global x 0).
     */
    val localOriginX: Float
        get() = container.globalToLocal(Point2(0f, 0f)).toArray()[0]

    /**
     * The x coordinate, in container space, of the viewport's right edge.
     */
    val localRightX: Float
        get() = container.globalToLocal(Point2(appContext.getModel().viewport.getWidth(), 0f)).toArray()[0]

    val villageLandscape: VillageLandscape
        get() = landscape as VillageLandscape

    fun getSlotIndices(): List<Int> {
        return slotIndices
    }

    fun getSpineManagerId(): Long {
        return spineManagerId
    }

    fun getExtraSlotIndices(): List<Int> {
        return extraSlotIndices
    }

    fun getStateBinder(): TrackScriptSetup {
        return stateBinder
    }

    fun getSpineBinder(): SpineBinder {
        return spineBinder
    }

    fun getActorScheduler(): ActorScheduler {
        return actorScheduler
    }

    fun getTileMap(): TileMap {
        return tileMapHolder.getMap()
    }

    fun getEffectsManager(): EventBus {
        return effectsManager
    }

    fun getTreeSpine(): SpineObject? {
        return treeSpine
    }

    fun setSnowmanSpine(spine: SpineObject?) {
        snowmanSpine = spine
    }

    // Nearest slot on the given side of pos that is at least minDistance away, or -1
    fun findClosestSlot(pos: Point2, direction: Int, minDistance: Float): Int {
        // Stays -1 if no slot passes the side and distance filters.
        var closest = -1
        var minLength = Float.MAX_VALUE
        for (slot in slotIndices) {
            val slotPos = getTileMap().getTile(slot).getPosition()
            val deltaX = slotPos.toArray()[0] - pos.toArray()[0]
            if (DirectionUtils.fromDelta(deltaX) != DirectionUtils.directionNormalize(direction)) continue
            if (abs(deltaX) < minDistance) continue
            // A slot strictly farther than the best so far is skipped, but an equal distance
            // replaces it. For example, slots at deltaX 30 and 30 leave the second one chosen.
            if (abs(deltaX) > minLength) continue
            closest = slot
            minLength = abs(deltaX)
        }
        return closest
    }

    /**
     * Assumes a non-null DeltaEvent carrying a LandscapeContextDelta, and the cast throws
     * otherwise. Chickens are refreshed only on full or day changes.
     */
    private fun onLandscapeContextChange(e: DeltaEvent?) {
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.day) {
            chickenFlock.updateChickens()
        }
    }

    private fun onSkyChange(e: DeltaEvent?) {
        val context = landscape.getContext()
        val windSign = sign(context.getWindSpeed())
        val windSpeed = abs(context.getWindSpeed())
        // Wind strength maps quadratically to 0..1 and reaches 1 at speed 15, since 225·0.6125 =
        // 137.8125. For example, speed 5 gives 0.111, which is too low for a storm, and speed 10
        // gives 0.444, which picks the "2" tier.
        val alpha = max(min(windSpeed * windSpeed * 0.6125f / 137.8125f, 1.0f), 0.0f)
        // If the tree has no state or no track 1, this returns before the storm logic runs, so the
        // overlay is left as it was.
        val tree = treeSpine ?: return
        val state = tree.state ?: return
        val swayTrack = state.getCurrent(1) ?: return
        // The sway track's alpha is signed against the wind direction and scaled by its strength.
        swayTrack.setAlpha(-windSign * alpha)
        val treeAddActor = container.getChildByName("tree_add_spn") as? Actor ?: return
        val addSpine = treeAddSpine ?: return
        val addState = addSpine.state ?: return
        // Zero wind counts as direction 2, the same as negative wind.
        treeAddActor.setDirection(if (windSign > 0.0) 1 else 2)
        var stormTrack = addState.getCurrent(0)
        // The tiers are: below 0.2 no storm, then up to 0.333, then up to 0.666, then above.
        // Winter picks snow animations and other seasons pick leaf animations.
        val stormAnimation = if (landscape.getContext().day.season.getValue() == "winter") {
            if (alpha < 0.2f) "" else if (alpha < 0.333f) "winter_storm_snow" else if (alpha < 0.666f) "winter_storm_snow2" else "winter_storm_snow3"
        } else {
            if (alpha < 0.2f) "" else if (alpha < 0.333f) "autumn_storm_leaf" else if (alpha < 0.666f) "autumn_storm_leaf2" else "autumn_storm_leaf3"
        }
        // With calm wind the running storm track only stops looping, so it ends on its own rather
        // than cutting off mid-play; the next storm starts anew.
        if (stormAnimation == "") {
            stormTrack?.setLoop(false)
            currentStormAnimation = ""
        } else if (currentStormAnimation != stormAnimation) {
            // This starts a looping animation only when the tier changes, so the same tier keeps
            // playing without a restart.
            currentStormAnimation = stormAnimation
            stormTrack = addState.setAnimation(0, stormAnimation, true)
        }
        // Speed rises with wind from a base of 0.35 plus 1.2 times alpha normalised over 0.2..1.0.
        // It also applies to a track that is winding down after its loop was turned off.
        stormTrack?.setTimeScale(0.35f + MathUtil.normalize(alpha, 0.2f, 1.0f) * 1.2f)
    }

    private fun onWeatherChange(e: Any?) {
        if (appContext.getModel().getWeather().current.precipitation.isRaining()) {
            // Rain is scheduled only once, 8000 later, while an earlier "rain" event is still
            // pending. It is cancelled as soon as it stops raining.
            if (!effectsManager.contains("rain")) {
                effectsManager.schedule(EventBus.Event("rain", null), 8000)
            }
        } else {
            effectsManager.cancel("rain")
        }
    }

    /**
     * Starts the composite before returning, and each loader stores its result through the
     * matching assign callback.
     */
    override fun createLoadTasks(): Task {
        val result = CompositeTask()
        result.add(spineBinder.loadDoor { assignDoorSpine(it) })
        result.add(spineBinder.loadWell { assignWellSpine(it) })
        result.add(spineBinder.loadStump { assignStumpSpine(it) })
        result.add(spineBinder.loadTree { assignTreeSpine(it) })
        result.add(spineBinder.loadTreeAdd { assignTreeAddSpine(it) })
        // The snowman is loaded when it was built recently or Flags.showSnowman is on. That
        // condition differs from the attach condition, which uses snowmanEnabled instead.
        if (isSnowmanBuiltRecently() || Flags.showSnowman) {
            result.add(spineBinder.loadSnowman { assignSnowmanSpine(it) }) // add snowman if it was built recently
        }
        result.start()
        return result
    }

    fun refreshTiles() {
        tileMapHolder.refresh()
    }

    private fun assignDoorSpine(spine: SpineObject?) {
        // Throws IllegalStateException if the loader yields null. The snowman assignment below is
        // the only one that accepts null.
        doorSpine = checkNotNull(spine)
    }

    private fun assignWellSpine(spine: SpineObject?) {
        wellSpine = checkNotNull(spine)
    }

    private fun assignStumpSpine(spine: SpineObject?) {
        stumpSpine = checkNotNull(spine)
    }

    private fun assignTreeSpine(spine: SpineObject?) {
        treeSpine = checkNotNull(spine)
    }

    private fun assignTreeAddSpine(spine: SpineObject?) {
        treeAddSpine = checkNotNull(spine)
    }

    private fun assignSnowmanSpine(spine: SpineObject?) {
        snowmanSpine = spine
    }

    private fun initDebugOverlay() {}

    private fun detachSpine(child: DisplayObject?, spine: SpineObject?) {
        val actor = child as? Actor
        // Does nothing when the child is not an Actor, is already disposed, or the skeleton was
        // never loaded.
        if (actor != null && !actor.isDisposed && spine != null) {
            actor.removeChild(spine)
            // Leaves the actor with empty content after the skeleton is removed.
            actor.content = DisplayObject()
        }
    }

    private fun disposeActors() {
        // Chickens are disposed first, then the container children, then each remaining actor,
        // skipping any already disposed as a child.
        chickenFlock.disposeChickens()
        container.disposeChildren()
        if (!dogActor.isDisposed) dogActor.dispose()
        // The cat and grandma are checked for initialisation, while every other actor assumes
        // doAfterAttach ran.
        if (this::catActor.isInitialized) {
            if (!catActor.isDisposed) catActor.dispose()
        }
        if (!horseActor.isDisposed) horseActor.dispose()
        if (!cowActor.isDisposed) cowActor.dispose()
        if (!pigActor.isDisposed) pigActor.dispose()
        if (!tractorActor.isDisposed) tractorActor.dispose()
        if (this::grandmaActor.isInitialized) {
            if (!grandmaActor.isDisposed) grandmaActor.dispose()
        }
        if (!grandpaActor.isDisposed) grandpaActor.dispose()
    }

    private fun disposeSpine(spine: SpineObject?) {
        if (spine != null && !spine.isDisposed) spine.dispose()
    }

    /**
     * Both hemispheres give three skins, and only the first skin differs between them.
     */
    private fun createGrandmaSkins(landscape: VillageLandscape): List<String> {
        return if (landscape.getRegion().getHemisphere() == VillageRegion.Hemisphere.WEST) listOf(
            "american",
            "swim",
            "winter"
        ) else listOf("russian", "swim", "winter")
    }

    private fun createGrandpaSkins(landscape: VillageLandscape): List<String> {
        if (landscape.getRegion().getHemisphere() == VillageRegion.Hemisphere.WEST) {
            return listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        }
        return listOf(
            "holiday",
            "naked_flowers",
            "naked_gray",
            "naked_strip",
            "normal",
            "winter"
        )
    }

    /**
     * True when the stored snowman timestamp is at most 604800000 ms (seven days) before the
     * model's current time. For example, a build three days ago gives 259200000 and counts as
     * recent.
     */
    private fun isSnowmanBuiltRecently(): Boolean {
        // од неделе снежный человек ещё можно увидеть
        return if (appContext.getModel().time.getValue() - landscape.getStorage()
                .getTimestamp("snowman_build_timestamp") <= 604800000L
        ) {
            true
        } else {
            false
        }
    }

    private fun playCatAction(actor: ActorContext) {
        (catActor.script as ScriptCatController).test()
    }

    private fun playDogIdle(actor: ActorContext) {
        // Puts a fresh dog controller on the actor passed in, then runs its test through the
        // dogActor field.
        actor.runScript(ScriptDogController(actor))
        (dogActor.script as ScriptDogController).test()
    }

    private fun playGrandpaWave() {
        (grandpaActor.script as ScriptGrandpaController).wave(1, 2)
    }

    private fun playGrandmaTakeOut(actor: ActorContext) {
        // The actor argument is unused, and both steps act on grandmaActor.
        grandmaActor.runScript(ScriptGrandmaController(grandmaActor))
        val grandmaScript = grandmaActor.script as ScriptGrandmaController
        grandmaScript.startAction(GrandmaScriptAction("take_out", grandmaScript, grandmaActor))
    }

    companion object {
        /**
         * Companion state, so this one switch is shared by every LifePart instance. It is read
         * only when a part attaches.
         */
        private var snowmanEnabled = false

        fun setSnowmanEnabled(value: Boolean) {
            snowmanEnabled = value
        }
    }

}
