/*
 * Abstract spot placement tied to a LocomotionScript. It sets its walk level when built, reports
 * itself active while at rest, and makes turn tasks and tracks through that script.
 */
package app.scripts

import callback.Runnable
import script.ScriptEvent

abstract class CharacterScriptBase(
    val script: LocomotionScript,
    level: WalkLevel ,
    index: Int
) : SpotPlacement(index) {

    init {
        setLevel(level)
    }

    fun getCharacter() = script

    /** The walker stops at a placement where a script of its own runs. */
    override fun stopsAtSpot() = true

    abstract protected val isAtRest: Boolean

    protected abstract fun createTrack(): ScriptEvent

    open fun createAnim(anim: Int): Runnable? = null

    open fun createAnimPair(prevState: Int, newState: Int): Runnable? = null

    val isActive: Boolean get() = isAtRest

    /**
     * Uses the in-place turn clip suffix when isInPlace() holds, and the plain turn clip
     * otherwise.
     */
    fun startTurn(dir: Int) : LocomotionScript.TurnTask {
        val turnTask = script.TurnTask(dir)
        turnTask.setSuffix(if (isInPlace()) "turn_in_place" else "turn")
        return turnTask;
    }

    /**
     * Calls createTrack() on every read, so each access builds a new event.
     */
    open val track: ScriptEvent
        get() = createTrack()

}
