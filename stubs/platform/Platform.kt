// Stand-in for the host platform: one simulated clock that the host steps frame by frame, and the
// main thread, which runs posted work at once (everything here runs on one thread).
package platform

import rs.core.event.Signal

object Platform {
    private var time = 0L
    var trace = false
    /** Dispatched with the frame's length in ms after the clock moves on. */
    val ticker = Ticker()

    fun currentTimeMillis(): Long = time

    /** Moves the clock on by ms in frames of at most frameMs. */
    fun advance(ms: Long, frameMs: Long = 33L) {
        var left = ms
        while (left > 0) {
            val step = minOf(frameMs, left)
            time += step
            left -= step
            ticker.onTick.dispatch(step)
        }
    }

    fun getMainThread(): MainThread = MainThread

    object MainThread {
        fun post(work: () -> Unit) = work()
        fun isCurrent() = true
        fun assertThread() = check(isCurrent())
    }
}

class Ticker {
    val onTick = Signal<Long>()
}

/** The landscape's speed setting: the base speed of the walking animals. */
object SpeedSettings {
    var speed = 1f

    @JvmName("getSpeedFn")
    fun getSpeed(): Float = speed
}
