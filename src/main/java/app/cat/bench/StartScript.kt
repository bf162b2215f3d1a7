package app.cat.bench

import app.scripts.ActorController
import character.ActorContext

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
        // This script has no per-update work of its own; the flag run does all the moving as its
        // child.
        startChild(FlagsScript(actorContext()))
    }
}
