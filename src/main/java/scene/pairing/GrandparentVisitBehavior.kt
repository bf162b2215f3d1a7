/*
 * Pairs a dog (A) with a human (B), Grandpa or BenchGrandma as chosen by human, and starts both
 * sides at once. The dog waits with short DelayTasks until the human's current task is a Barrier,
 * walks to it once, then queues a mode script, a greeting step, step 18 and a delay on each call.
 * The human stops moving, pushes a Barrier and queues one step. On its next call it finishes and
 * sets finished, which makes the dog finish on its following call.
 */
package scene.pairing

import bench.BenchGrandma
import characters.Grandpa
import actor.command.Barrier
import actor.command.DelayTask
import command.FinishCommand
import app.actor.behavior.DogActor
import app.scripts.ActorController
import app.scripts.Human

class GrandparentVisitBehavior(
    a: ActorController,
    b: ActorController,
    private val human: Human
) : PairBehavior(a, b, StartMode.BOTH) {

    /**
     * Starting at 1, the human gets exactly one visit step; its second call finishes.
     */
    private var stepsLeft = 1
    private var finished = false
    private var walked = false

    override fun thinkingA(actor: ActorController) {
        require(actor is DogActor)
        if (finished) {
            actor.pushCommand(FinishCommand())
            return
        }
        // The dog first walks to the human, who waits for it at the barrier: it sets off once the
        // human stands there.
        if (!walked) {
            // Compares the class of the human's current task. Until it is Barrier, the dog only
            // re-polls after a DelayTask(100), and walked stays false.
            if (actorB.getCurrentTaskType() != Barrier::class) {
                actor.pushCommand(DelayTask(100))
                return
            }
            walked = true
            actor.walkTo(actorB)
        }
        actor.pushCommand(Barrier())

        actor.addCommand(actor.ModeScript(true))
        // Any human value other than GRANDPA, not just GRANDMA, selects step 17.
        actor.addCommand(actor.StepScript(if (human == Human.GRANDPA) 16 else 17))
        actor.addCommand(actor.StepScript(18))
        actor.addCommand(DelayTask(1000))
    }

    override fun thinkingB(actor: ActorController) {
        if (stepsLeft == 0) {
            actor.pushCommand(FinishCommand())
            finished = true
            return
        }
        stepsLeft--
        // The human holds its place for the visit, whatever it was doing.
        actor.setSpeed(0f)
        actor.pushCommand(Barrier())

        // If human is neither GRANDPA nor GRANDMA, no step is queued; only the speed reset and the
        // Barrier apply.
        if (human == Human.GRANDPA) {
            // check throws IllegalStateException if the actor does not match the chosen human.
            check(actor is Grandpa)
            actor.addCommand(actor.StepScript( 27))
        } else if (human == Human.GRANDMA) {
            check(actor is BenchGrandma)
            actor.addCommand(actor.StepScript( 13))
        }
    }
}
