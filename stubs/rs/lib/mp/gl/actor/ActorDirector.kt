// Stand-in for the host's actor director: the top script of an actor that runs one child script
// at a time; behaviours added while one runs wait their turn, which comes before whatever the
// finished one's listener runs next.
package rs.lib.mp.gl.actor

import actors.ActorContext
import script.ScriptEvent

open class ActorDirector(val actor: ActorContext) : ScriptEvent() {
    var child: ScriptEvent? = null
        private set
    private val pending = ArrayDeque<ScriptEvent>()

    /**
     * Cancels the running child and runs this one. The listener hears of its end (cancelled too,
     * unless another runScript replaced it), or, when behaviours were added meanwhile, of the end
     * of the last of them.
     */
    fun runScript(script: ScriptEvent, listener: ScriptEvent.Listener? = null) {
        val old = child
        child = script
        old?.cancel()
        script.onFinish.add {
            if (child === it) {
                child = null
                // A behaviour added meanwhile takes its turn first: the listener hears of the end of
                // that one, and its follow-up comes after it.
                val next = pending.removeFirstOrNull()
                if (next != null) runScript(next, listener) else listener?.onFinish(it)
                if (child == null && isRunning) runNext()
                actor.checkIdle()
            }
        }
        script.launch()
    }

    /** Runs the behaviour once the current one has ended. */
    fun addBehavior(script: ScriptEvent) {
        pending.addLast(script)
        if (child == null && isRunning) runNext()
    }

    private fun runNext() {
        runScript(pending.removeFirstOrNull() ?: return)
    }

    open fun onStart() = runNext()

    override fun doStart() = onStart()

    override fun doFinish() {
        pending.clear()
        child?.cancel()
    }
}
