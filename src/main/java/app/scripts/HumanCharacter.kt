package app.scripts

import actors.ActorContext
import events.EventBus

/**
 * A grandparent of the pair scenes: while its script runs and it is in no scene, it answers the
 * interaction requests meant for it with an "interaction_response" of 1 and itself as the source.
 */
abstract class HumanCharacter(id: String, actor: ActorContext, steps: Map<Int, String>, private val human: Human) :
    SceneCharacter(id, actor, steps), EventBus.Listener {

    /**
     * Requests are dispatched by type, so this character hears every "interaction_request" and
     * sorts them in onEvent.
     */
    override fun subscribeEvents() = eventBus().subscribe("interaction_request", this)

    override fun unsubscribeEvents() = eventBus().unsubscribe("interaction_request", this)

    override fun onEvent(event: EventBus.Event) {
        // The target must be this character's Human value itself. An empty linkedScripts means it
        // is in no scene, so a grandparent already in a scene stays silent.
        if (event.target == human && linkedScripts.isEmpty()) {
            // Replies go to the request's source with code 1; a request with no source still gets
            // a reply, with a null target.
            eventBus().dispatch(EventBus.Event("interaction_response", this, event.source(), 1))
        }
    }
}
