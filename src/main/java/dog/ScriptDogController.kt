package dog

import actors.ActorContext
import app.actor.behavior.DogActor
import app.actor.behavior.FlagStartActor
import app.actor.behavior.HumanInteractionActor
import app.scripts.Human
import rs.lib.mp.gl.actor.ActorDirector
import kotlin.random.Random

/** The dog's script: it runs one dog behaviour at a time. */
class ScriptDogController(actor: ActorContext) : ActorDirector(actor) {
    /** A visit to one of the grandparents or the flag run; a behaviour that takes no input is left to run. */
    fun act() {
        // Only a DogActor with input off blocks a new act. With no child, or any other script, a
        // new one starts.
        if ((child as? DogActor)?.isInputEnabled() == false) return
        // Half the acts are visits, split evenly between the grandparents; the other half are flag
        // runs.
        runScript(if (Random.nextBoolean()) HumanInteractionActor(actor, Human.entries.random()) else FlagStartActor(actor))
    }

    /** The flag run. */
    fun test() = runScript(FlagStartActor(actor))
}
