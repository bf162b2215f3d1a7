package bench

import actors.ActorContext
import app.scripts.Human
import app.scripts.HumanCharacter

/**
 * The grandma while she sits on the bench: "grandma_bench" stands on the village's bus, her steps
 * don't move her, she plays her sitting loop when idle and answers the requests meant for her.
 */
class BenchGrandma(actor: ActorContext) : HumanCharacter("grandma", actor, steps, Human.GRANDMA) {
    init {
        // A speed of 0 keeps her on the bench while her steps play.
        setSpeed(0f)
    }

    /**
     * BenchController reads this standing event to see the bench taken; doDispose clears it again.
     */
    override fun onActivate() = eventBus().setEvent("grandma_bench", true)

    override fun doDispose() = eventBus().setEvent("grandma_bench", false)

    override fun doIdle() {
        // Loops on track 0 until a scene clip replaces it.
        playAnimation(0, "bench/idle", loop = true, once = true)
    }

    companion object {
        /** The bench scenes with the grandpa (3 to 6, 10 to 12), the Mona Lisa (7 to 9) and the dog's visit (13). */
        private val steps = mapOf(
            3 to "bench/scene/greet",
            4 to "bench/scene/talk",
            5 to "bench/scene/laugh",
            6 to "bench/scene/wave",
            7 to "bench/mona/sit_straight",
            8 to "bench/mona/smile",
            9 to "bench/mona/relax",
            10 to "bench/pat_start",
            11 to "bench/pat",
            12 to "bench/greet",
            13 to "dog/pet"
        )
    }
}
