package ambient

import platform.Platform
import rs.core.event.Signal
import rs.core.log

/** The effects manager: named effects scheduled on the landscape clock, which start when due. */
class EventBus {
    class Event(val name: String, val data: Any?)

    private class Pending(val event: Event, var leftMs: Long)

    val onEffect = Signal<Event>()
    private val pending = mutableListOf<Pending>()
    /**
     * One lambda instance, so remove finds the exact listener that was added.
     */
    private val tick: (Long) -> Unit = { dt -> advance(dt) }

    init {
        Platform.ticker.onTick.add(tick)
    }

    private fun advance(dt: Long) {
        // Iterates a copy, because a listener may schedule or cancel events during dispatch.
        for (p in pending.toList()) {
            p.leftMs -= dt
            // A delay of 0 or less fires on the next tick, not inside schedule.
            if (p.leftMs <= 0) {
                pending.remove(p)
                log("effect ${p.event.name}")
                onEffect.dispatch(p.event)
            }
        }
    }

    /** Schedules the event delayMs from now, putting the manager back on the clock after a dispose. */
    fun schedule(event: Event, delayMs: Long) {
        // Removing before adding keeps one subscription however often schedule is called.
        Platform.ticker.onTick.remove(tick)
        Platform.ticker.onTick.add(tick)
        pending.add(Pending(event, delayMs))
    }

    fun contains(name: String) = pending.any { it.event.name == name }

    fun cancel(name: String) {
        pending.removeAll { it.event.name == name }
    }

    fun cancelAll() = pending.clear()

    /**
     * Only stops the clock: pending events are kept and count down again after the next schedule.
     */
    fun dispose() = Platform.ticker.onTick.remove(tick)
}
