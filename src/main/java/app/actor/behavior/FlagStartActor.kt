/*
 * A persistent behavior with no inertia that does nothing on update and, on entry, prepares and
 * then starts a FlagRunActor on the same actor context.
 */
package app.actor.behavior

import app.scripts.ActorController
import actors.ActorContext

/**
 * Starts a FlagRunActor once entered.
 */
class FlagStartActor(actor: ActorContext) : DogActor(actor) {

    init {
        setPersistent(true)
        inertiaMode = ActorController.InertiaMode.NO_INERTIA
    }

    override fun onUpdate() {
        // do nothing
    }

    override fun onEnter() {
        prepare()
        startActor(FlagRunActor(actorContext))
    }
}
