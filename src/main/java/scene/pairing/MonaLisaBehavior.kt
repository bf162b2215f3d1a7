/*
 * Scripts an artist (A) painting beside a BenchGrandma (B). The artist plays a start animation,
 * then six mandatory steps, each of which may be preceded by a random optional step. It then plays
 * optional step 6, a Barrier, a finish animation, a move and a FinishCommand. The grandma plays
 * steps 7 and 8, then a Barrier, a DelayTask(3000), step 9 and a finish.
 */
package scene.pairing

import bench.BenchGrandma
import characters.Artist
import actor.command.Barrier
import actor.command.DelayTask
import command.FinishCommand
import actor.command.MoveCommand
import kotlin.random.Random
import app.scripts.ActorController

class MonaLisaBehavior(
    a: ActorController,
    b: ActorController,
    startNow: StartMode
) : PairBehavior(a, b, startNow) {

    override fun thinkingA(actor: ActorController) {
        require(actor is Artist)
        actor.addCommand(actor.AnimScript("artist/monalisa/start"))
        // Artist.steps() needs at least 6 entries and optionalSteps() at least 7, because index 6
        // is used after the loop.
        for (i in 0 until 6) {
            // nextInt(3) == 0 holds one time in three, so about 2 of the 6 optional steps play per
            // run.
            if (Random.nextInt(3) == 0) actor.addCommand(actor.AnimScript(Artist.optionalSteps()[i]))
            actor.addCommand(actor.AnimScript(Artist.steps()[i]))
        }
        actor.addCommand(actor.AnimScript(Artist.optionalSteps()[6]))
        actor.pushCommand(Barrier())
        actor.addCommand( actor.AnimScript("artist/monalisa/finish") )
        actor.addCommand(MoveCommand(9, MoveCommand.MoveType.MOVE))
        actor.pushCommand( FinishCommand())
    }

    override fun thinkingB(actor: ActorController) {
        // The message becomes the text of the IllegalArgumentException thrown on a wrong actor
        // type.
        require(actor is BenchGrandma) { "grandma on bench expected" }
        actor.addCommand(actor.StepScript( 7))
        actor.addCommand(actor.StepScript( 8))
        actor.pushCommand(Barrier())
        actor.addCommand(DelayTask( 3000))
        actor.addCommand(actor.StepScript( 9))
        actor.pushCommand( FinishCommand())
    }

}
