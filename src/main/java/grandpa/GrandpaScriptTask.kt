package grandpa

import actors.ActorContext
import characters.Grandpa

/** The grandpa's test walk, as a Grandpa script: he walks to its spot, plays its clip and ends. */
class GrandpaScriptTask(grandpa: ScriptGrandpaController, actor: ActorContext) : Grandpa(actor) {
    init {
        // Queues the walk, one "pa_test" clip and the finish on this script.
        grandpa.queueAction(this, "pa_test")
    }
}
