package script

import platform.Platform
import platform.Ticker
import rs.core.event.Signal

/**
 * The base of anything a director or an actor runs: it starts, is ticked by its ticker (the
 * landscape clock unless another is set) until it is done or cancelled, and then tells its finish
 * listeners.
 */
open class ScriptEvent {
    fun interface Listener {
        fun onFinish(s: ScriptEvent)
    }

    val onFinish = Signal<ScriptEvent>()
    var isStarted = false
        private set
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    private var ticker: Ticker = Platform.ticker
    /**
     * Ticks that arrive after the end are ignored even before the listener is removed.
     */
    private val tickListener: (Long) -> Unit = { if (isRunning) doTick(it) }

    fun setTicker(value: Ticker) {
        ticker = value
    }

    fun launch() {
        // launch works once: later calls do nothing, even after the script has finished.
        if (isStarted) return
        isStarted = true
        isRunning = true
        // The tick listener is registered before begin, so a script that ends inside its start
        // hook unregisters it again.
        ticker.onTick.add(tickListener)
        begin()
    }

    /**
     * done and finish are the same call: both end the script without cancelling it.
     */
    fun done() = end(false)

    fun finish() = end(false)

    fun cancel() = end(true)

    private fun end(cancelled: Boolean) {
        // Ends only once; a second done or cancel, or one before launch, is ignored.
        if (!isRunning) return
        isRunning = false
        isFinished = true
        // The flags are set before close and the listeners, so both see the final isCancelled.
        isCancelled = cancelled
        ticker.onTick.remove(tickListener)
        close()
        onFinish.dispatch(this)
    }

    /** The start: its start hook, and whatever a kind of script does around it. */
    protected open fun begin() = doStart()

    /** The end: its finish hook, and whatever a kind of script does around it. */
    protected open fun close() = doFinish()

    protected open fun doStart() {}

    protected open fun doTick(deltaMs: Long) {}

    protected open fun doFinish() {}
}
