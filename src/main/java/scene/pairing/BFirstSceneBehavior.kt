/*
 * Runs a two-phase exchange through two flags that both callbacks share. The BenchGrandma (B)
 * first queues step 10 and a random run of step 11. On a later call it plays step 12, finishes and
 * sets greeted. Until greeted is set, each Grandpa (A) call queues step 8; after that it plays
 * step 7 and finishes.
 */
package scene.pairing

import bench.BenchGrandma
import characters.Grandpa
import command.FinishCommand
import kotlin.random.Random
import app.scripts.ActorController

class BFirstSceneBehavior(
    a: ActorController,
    b: ActorController,
    startNow: StartMode
) : PairBehavior(a, b, startNow) {

    private var greeted = false
    private var patted = false

    init {
        order = OrderMode.B_FIRST
    }

    override fun thinkingA(actor: ActorController) {
        require(actor is Grandpa)
        if (greeted) {
            actor.addCommand(actor.StepScript( 7))
            actor.pushCommand(FinishCommand())
        } else {
            actor.addCommand(actor.StepScript( 8))
        }
    }

    override fun thinkingB(actor: ActorController) {
        require(actor is BenchGrandma)
        if (patted) {
            actor.addCommand(actor.StepScript( 12))
            actor.pushCommand(FinishCommand())
            // greeted is set only here, so A keeps repeating step 8 until B reaches its second
            // branch.
            greeted = true
        } else {
            actor.addCommand(actor.StepScript( 10))
            // The upper bound is exclusive, so n is 5 or 6 and step 11 is queued 6 or 7 times.
            val n = Random.nextInt(5, 7)
            // Inclusive range: the step is queued n + 1 times.
            for (i in 0..n) actor.addCommand(actor.StepScript( 11))
            patted = true
        }
    }
}
