package app.actor.behavior

import actor.command.SceneTask
import actor.command.StartMoveCommand
import actors.ActorContext
import app.path.PathFinder
import app.scripts.ActorController
import app.scripts.SceneCharacter
import events.EventBus
import rs.lib.mp.gl.actor.ActorDirector
import scene.pairing.PairBehavior
import script.ScriptEvent

/**
 * The base of the dog's behaviours: a LocomotionScript for the dog with its clip table (StepScript
 * and playAction play its numbered steps) and its scene mode (ModeScript). A behaviour that is not
 * persistent completes once it has nothing left to do; a pair scene given to addBehavior starts at
 * the dog's next idle moment.
 */
abstract class DogActor(actor: ActorContext) : SceneCharacter("dog", actor, steps), EventBus.Listener {
    /**
     * A persistent dog stays running when it has nothing left to do.
     */
    private var persistent = false
    private var inputEnabled = true
    private var pendingBehavior: PairBehavior? = null

    val actorContext get() = actor

    /** The container that the flags are put in. */
    val container get() = landscape.container

    /** The direction the dog runs in. */
    var state: Int
        get() = direction
        set(value) = setDirection(value)

    fun setPersistent(value: Boolean) {
        persistent = value
    }

    /** Whether the dog takes the user's actions: ScriptDogController.act() leaves a behaviour without input running. */
    fun setInputEnabled(value: Boolean) {
        inputEnabled = value
    }

    fun isInputEnabled() = inputEnabled

    fun playAction(n: Int) = addTask(StepScript(n))

    fun startMoving() = addTask(StartMoveCommand(true))

    /** Walks at its base speed along the spot graph to beside target's feet, on the side it comes from. */
    fun walkTo(target: ActorController) {
        val feet = target.footPosition
        val spot = navigation.getNode(PathFinder.findNearestSpot(navigation, feet))
        // Coming from the left, the dog stops 60 units left of the feet. Feet at x 500 and spot at
        // x 480 give dx = -40.
        val side = if (footPosition.x < feet.x) -60f else 60f
        // Leaves scene mode first, so the walk runs at base speed.
        addTask(ModeScript(false))
        // The offsets are relative to the spot, as stepToSpot expects.
        stepToSpot(spot.id, feet.x + side - spot.position.x, feet.y - spot.position.y)
    }

    /** Hands the actor to the next script: the actor's director runs it in this one's place. */
    fun startActor(next: ScriptEvent) {
        val director = actor.script as? ActorDirector
        // Without a director, the actor's top script is replaced and the old one is cancelled.
        if (director != null) director.runScript(next) else actor.runScript(next)
    }

    fun addBehavior(behavior: PairBehavior) {
        // Only one pair scene waits; a later call replaces the earlier one.
        pendingBehavior = behavior
    }

    fun pendingTask() = pendingBehavior

    /** A request of the human interaction is for its human. */
    override fun eventTarget(): Any? = (this as? HumanInteractionActor)?.human

    open fun onEnter() {}

    open fun onExit() {}

    open fun handleFetchEvent(event: EventBus.Event) {}

    override fun onEvent(event: EventBus.Event) = handleFetchEvent(event)

    override fun onActivate() = onEnter()

    override fun doDispose() = onExit()

    override fun onIdle() {
        // A waiting pair scene takes the idle moment. The idle hooks don't run, and the behaviour
        // is not finished here.
        val behavior = pendingBehavior
        if (behavior != null) {
            pendingBehavior = null
            return behavior.start()
        }
        super.onIdle()
        // Checked after the hooks, which may have queued tasks or set a pair scene.
        if (!persistent && tasks.isEmpty() && pendingBehavior == null) finish()
    }

    /** In scene mode (true) the dog holds its place while it plays its steps; out of it, it moves at its base speed again. */
    inner class ModeScript(private val hold: Boolean) : SceneTask() {
        override fun describe() = "mode($hold)"

        override fun start() {
            // Holding sets speed to 0; releasing restores the base speed, not the previous speed.
            scene.setSpeed(if (hold) 0f else scene.getBaseSpeed())
            stopTracks()
        }
    }

    companion object {
        /** The flag run's start (5) and the visits to the grandpa (16) and the grandma (17), ended by 18. */
        private val steps = mapOf(
            5 to "scene/flags/ready",
            16 to "scene/visit/grandpa",
            17 to "scene/visit/grandma",
            18 to "scene/visit/wag"
        )
    }
}
