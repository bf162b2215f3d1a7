/*
 * Makes a dog repeatedly offer an interaction to a human for up to 30 seconds. After a random
 * delay, each update dispatches an "interaction_request". handleFetchEvent stores the type and
 * actor from an "interaction_response", and type 1 adds a GrandparentVisitBehavior.
 */
package app.actor.behavior

import actor.command.DelayTask
import app.scripts.ActorController
import app.scripts.Human
import events.EventBus
import scene.pairing.GrandparentVisitBehavior
import actors.ActorContext

class HumanInteractionActor(
    actor: ActorContext,
    val human: Human
) : DogActor(actor) {

    init {
        setInputEnabled(false)
    }

    private var responseType = 0
    private var responseActor: ActorController? = null

    private fun scheduleDelay() {
        // The delay is nextLong(10, 20) seconds converted to milliseconds, so 12 gives 12000.
        val delayMs = (random().nextLong(10, 20) * 1000L).toInt()
        addTask(DelayTask(delayMs))
    }

    private fun requestInteraction(): Boolean {
        // This is reset so an earlier answer is not reused. It is read right after dispatch, so
        // only a response arriving during dispatch takes effect.
        responseType = 0
        eventBus().dispatch(EventBus.Event("interaction_request", this, eventTarget()))
        when (responseType) {
            1 -> addBehavior(GrandparentVisitBehavior(this, responseActor ?: error("Required value was null."), human))
        }
        // Returns true when a task is pending, so onUpdate skips scheduling another delay.
        return pendingTask() != null
    }

    override fun handleFetchEvent(event: EventBus.Event) {
        landscape.getVillage().refresh()
        super.handleFetchEvent(event)
        when (event.getType()) {
            "interaction_response" -> {
                responseType = event.value()
                responseActor = event.actor()
            }
        }
    }

    override fun onEnter() {
        scheduleDelay()
    }

    override fun onUpdate() {
        val maxLifetimeS = 30f
        if (getLifeTime() >= maxLifetimeS) {
            finish()
            return
        }
        if (requestInteraction()) return
        scheduleDelay()
    }

    override fun subscribeEvents() {
        eventBus().subscribe("interaction_response", this)
    }

    override fun unsubscribeEvents() {
        eventBus().unsubscribe("interaction_response", this)
    }
}
