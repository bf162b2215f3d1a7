/*
 * A repeating, non-idling, no-inertia behavior that does nothing per update. On start it prepares
 * and hands control to a child FlagsScript for the same actor context.
 */
package app.cat.bench

import app.scripts.ActorController
import actors.ActorContext

internal class StartScript(actor: ActorContext) : CatBehavior(actor) {
    init {
        setRepeating(true)
        setIdleAllowed(false)
        setInertiaMode(ActorController.InertiaMode.NO_INERTIA)
    }

    override fun onUpdate() {
    }

    override fun onStart() {
        prepare()
        runChild(FlagsScript(actorContext()))
    }
}
