package characters

import actors.ActorContext
import app.scripts.Human
import app.scripts.HumanCharacter

/** The grandpa in the pair scenes: the bench scenes (steps 7, 8 and 23 to 26) and the dog's visit (27). */
open class Grandpa(actor: ActorContext) : HumanCharacter("grandpa", actor, steps, Human.GRANDPA) {
    companion object {
        /**
         * StepScript with any other number throws when it is built.
         */
        private val steps = mapOf(
            7 to "bench/greet",
            8 to "bench/wait",
            23 to "bench/come_sit",
            24 to "bench/talk",
            25 to "bench/listen",
            26 to "bench/stand_up",
            27 to "dog/pet"
        )
    }
}
