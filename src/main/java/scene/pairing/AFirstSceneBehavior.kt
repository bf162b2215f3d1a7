/*
 * Queues a fixed script for each actor of the pair: a Grandpa as actor A plays steps 23 to 26 and
 * a BenchGrandma as actor B plays steps 3 to 6. Each side pushes a Barrier between its steps and a
 * FinishCommand after its last step.
 */
package scene.pairing

import bench.BenchGrandma
import characters.Grandpa
import actor.command.Barrier
import command.FinishCommand
import app.scripts.ActorController

class AFirstSceneBehavior(
    a: ActorController,
    b: ActorController,
    startNow: StartMode
) : PairBehavior(a, b, startNow) {

    init {
        // Set during construction, so it is already in place when start() calls enforceDepthOrder.
        // That call keeps B's world Z at least 0.01 above A's.
        order = OrderMode.A_FIRST
    }

    override fun thinkingA(actor: ActorController) {
        // A failing require throws IllegalArgumentException. The wrong actor type therefore stops
        // the pair before anything is queued.
        require(actor is Grandpa)
        actor.addCommand(actor.StepScript( 23))
        actor.pushCommand(Barrier())
        actor.addCommand(actor.StepScript( 24))
        actor.pushCommand(Barrier())
        actor.addCommand(actor.StepScript( 25))
        actor.pushCommand(Barrier())
        actor.addCommand(actor.StepScript( 26))
        actor.pushCommand(FinishCommand())
    }

    override fun thinkingB(actor: ActorController) {
        require(actor is BenchGrandma)
        actor.addCommand(actor.StepScript( 3))
        actor.pushCommand(Barrier())
        actor.addCommand(actor.StepScript( 4))
        actor.pushCommand(Barrier())
        actor.addCommand(actor.StepScript( 5))
        actor.pushCommand(Barrier())
        actor.addCommand(actor.StepScript( 6))
        actor.pushCommand(FinishCommand())
    }
}
