// Stand-in for the host engine's signal (rs.core.event): a list of listeners called in order.
package rs.core.event

interface EventListener<T> {
    fun onEvent(value: T)
}

class Signal<T> {
    private val listeners = mutableListOf<(T) -> Unit>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun addListener(listener: (T) -> Unit) = add(listener)

    fun listen(listener: EventListener<T>) = add(listener::onEvent)

    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    fun removeAll() = listeners.clear()

    fun dispatch(value: T) {
        for (listener in listeners.toList()) listener(value)
    }
}

/** A change event: delta tells what changed. */
class DeltaEvent(val delta: Any?)
