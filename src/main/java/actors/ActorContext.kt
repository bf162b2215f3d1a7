package actors

import actor.command.DelayTask
import app.landscape.LandscapeView
import landscape.Landscape
import rs.lib.mp.gl.actor.ActorDirector
import rs.lib.mp.spine.SpineObject
import script.ScriptEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * An actor of the village in the display tree: it owns its spine model and runs one top script at
 * a time. It is ready once its model is loaded (the models here load when the actor is made).
 */
class ActorContext(landscape: Landscape, actorName: String, val model: SpineObject) : LandscapeActor(landscape) {
    var script: ScriptEvent? = null
        private set
    /**
     * Actions that run the next time the actor turns idle.
     */
    private val idleWaiters = mutableListOf<(ActorContext) -> Unit>()

    init {
        name = actorName
        content = model
    }

    val landscapeView: LandscapeView get() = landscape.getView()

    /**
     * The JVM name keeps this from clashing with the property's own getter.
     */
    @JvmName("getScriptFn")
    fun getScript() = script

    /** The script of the landscape's actor of that name (its director while it has one), or null. */
    fun scriptOf(actorName: String) = (landscape.container.getChildByNameOrNullRecursive(actorName) as? ActorContext)?.script

    fun spineObject() = model
    fun isDebugEnabled() = util.DebugFlags.enabled

    /** Whether a flag run is on with this actor. */
    var flagsActive = false
        private set
    @JvmName("setFlagsActiveFn")
    fun setFlagsActive(value: Boolean) {
        flagsActive = value
    }

    /** A bone of the actor's skeleton; location() is its position in the skeleton. */
    fun findBone(name: String) = model.skeleton.bone(name)
    fun bonePosition(name: String) = findBone(name).location()

    /** Where the slot of that name (on its bone) is in the world, as (x, y). */
    fun slotPosition(name: String) = worldPositionXY + bonePosition(name) * scale

    /** Cancels the running script and starts the given one; once it has ended by itself, the actor is idle. */
    fun runScript(value: ScriptEvent) {
        // The old script is cancelled first. Its own finish can't mark the actor idle, because the
        // check below compares it with the current script.
        script?.cancel()
        script = value
        // Only a natural end of the current script makes the actor idle. A cancelled script, or
        // one already replaced, does not.
        value.onFinish.add { if (script === it && !it.isCancelled) onIdle() }
        // Launched after the finish hook is added, so a script that ends at once still triggers
        // idle.
        value.launch()
    }

    /** Idle: no script runs, or its director runs no behaviour but a wait. */
    val isIdle: Boolean
        get() = (script as? ActorDirector)?.let { it.isRunning && (it.child == null || it.child is DelayTask) } ?: (script?.isRunning != true)

    /** Runs the actions waiting for the actor once it is idle. */
    fun checkIdle() {
        // If the actor is not idle now, the waiters stay queued for the next idle moment.
        if (isIdle) onIdle()
    }

    private fun onIdle() {
        // The list is copied and cleared first, so a waiter that asks again waits for the next
        // idle moment instead of running in this loop.
        val waiters = idleWaiters.toList()
        idleWaiters.clear()
        for (waiter in waiters) waiter(this)
    }

    fun whenReady(action: (ActorContext) -> Unit) {
        // Throws IllegalStateException on a disposed actor. Otherwise the action runs at once,
        // since the model is already loaded.
        check(!isDisposed) { "$name is disposed" }
        action(this)
    }

    /** Runs the action once the actor is idle. */
    fun runWhenIdle(action: (ActorContext) -> Unit) {
        // An idle actor runs the action now, inside this call.
        if (isIdle) action(this) else idleWaiters.add(action)
    }

    /** A handler of the landscape's scene (the season's): it runs once the actor is ready. */
    fun subscribe(handler: (ActorContext) -> Unit) = whenReady(handler)

    override fun dispose() {
        // The script is cancelled before the display object is disposed, so no task acts on a
        // disposed actor.
        script?.cancel()
        script = null
        super.dispose()
        // A spine taken off the actor before (the tree's) is disposed by whoever took it.
        if (content === model) model.dispose()
    }
}
