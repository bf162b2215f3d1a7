package app.time

import platform.Platform
import rs.core.event.Signal

/** Ticks once each time its delay has passed on the landscape clock; the tag tells the phase. */
class Timer(private var delay: Long) {
    val onTick = Signal<Timer>()
    private var tag = ""
    private var elapsed = 0L
    /**
     * The overshoot is dropped when it fires: delay 100 with steps of 60 ticks at 120, then counts
     * again from 0. There is at most one tick per frame.
     */
    private val clock: (Long) -> Unit = { dt ->
        elapsed += dt
        if (elapsed >= delay) {
            elapsed = 0L
            onTick.dispatch(this)
        }
    }

    fun getTag() = tag
    fun setTag(value: String) {
        tag = value
    }

    fun setDelay(value: Long) {
        delay = value
    }

    fun start() {
        elapsed = 0L
        // Removing first keeps a second start from adding the clock twice; start also restarts the
        // count.
        Platform.ticker.onTick.remove(clock)
        Platform.ticker.onTick.add(clock)
    }

    fun stop() = Platform.ticker.onTick.remove(clock)
}
