package events

import app.scripts.ActorController

/**
 * One bus per world: listeners subscribe by event type and dispatch is synchronous. It also keeps
 * the village's standing events (such as "grandma_bench") that scripts ask about.
 */
class EventBus {
    /** type, source (the sender), target (who it is for) and value (flags, response code). */
    class Event(private val type: String, private val source: ActorController? = null, val target: Any? = null, private val value: Int = 0) {
        /**
         * getType and name, getSource, source and actor, and value and code are pairs of names for
         * the same field.
         */
        fun getType() = type
        fun name() = type
        fun getSource() = source
        fun source() = source
        fun actor() = source
        fun value() = value
        fun code() = value
    }

    interface EventListener<in T> {
        fun onEvent(event: T)
    }

    interface Listener : EventListener<Event>

    private val listeners = mutableMapOf<String, MutableList<EventListener<Event>>>()
    private val standing = mutableSetOf<String>()

    fun subscribe(type: String, listener: EventListener<Event>) {
        val list = listeners.getOrPut(type) { mutableListOf() }
        /**
         * A listener is added once per type; a second subscribe does nothing.
         */
        if (listener !in list) list.add(listener)
    }

    fun unsubscribe(type: String, listener: EventListener<Event>) {
        listeners[type]?.remove(listener)
    }

    /**
     * Removes the listener from every type at once.
     */
    fun unsubscribe(listener: EventListener<Event>) {
        for (list in listeners.values) list.remove(listener)
    }

    fun dispatch(event: Event) {
        // A copy is iterated, so listeners may subscribe or unsubscribe during dispatch; those
        // changes take effect from the next event.
        for (listener in listeners[event.getType()]?.toList() ?: return) listener.onEvent(event)
    }

    fun setEvent(name: String, present: Boolean) {
        // Standing events are a set: setting one twice keeps it once, and one clear removes it.
        if (present) standing.add(name) else standing.remove(name)
    }

    fun hasEvent(name: String) = name in standing
}
