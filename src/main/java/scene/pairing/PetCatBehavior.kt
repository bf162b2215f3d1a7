/*
 * Plays a scene in which a BenchGrandma (B) pets an InteractionCat (A). Both callbacks share
 * petsLeft, finished and firstVisit. The cat side spends petsLeft: its first call attaches the cat
 * and plays the call and start animations, and each call plays a pet round behind Barriers. The
 * round that brings petsLeft to 0 also plays the end animation and detaches the cat. The call
 * after that finishes and sets finished, which the grandma side then follows. The grandma mirrors
 * each round with her own bench animations, and onStart runs from PairBehavior.unlink to undo the
 * cat's hiding and the grandma's depth override.
 */
package scene.pairing

import bench.BenchGrandma
import app.cat.bench.InteractionCat
import actor.command.Barrier
import command.FinishCommand
import command.PoseCommand
import command.SoundCommand
import app.scripts.ActorController
import script.ScriptEvent

class PetCatBehavior(a: ActorController, b: ActorController) :
    PairBehavior(a, b, StartMode.BOTH) {

    private var petsLeft = 2
    private var finished = false
    private var firstVisit = true

    /**
     * Called from unlink, not from start. It detaches a hidden cat and overwrites the grandma's
     * pseudoZ with NaN, replacing the value set in thinkingB.
     */
    override fun onStart() {
        check(actorA is InteractionCat)
        val cat = actorA as InteractionCat
        if (cat.isHidden()) cat.detachFromInteraction()
        check(actorB is BenchGrandma)
        actorB.body.pseudoZ = Float.NaN
    }

    override fun thinkingA(actor: ActorController) {
        require(actor is InteractionCat)
        // petsLeft starts at 2, so with pets coming first: call 1 leaves 1 and pets, call 2 leaves
        // 0 and pets then ends, and call 3 finishes.
        if (petsLeft == 0) {
            actor.pushCommand(FinishCommand())
            finished = true
            return
        }
        petsLeft--

        if (firstVisit) {
            actor.attachToInteraction()
            actor.pushCommand(Barrier())
            // Clears every Spine animation track with zero mix duration, so the call animation
            // starts from an empty state.
            actor.getSpineObject().state.setEmptyAnimations(0.0f)

            actor.playAnimation("scene/grandma_pet/call_cat")
            actor.pushCommand(Barrier())
            SoundCommand("core/cat-01").apply {
                setDelay(500)
                setVolume(0.1f)
                actor.addCommand(this)
            }
            actor.playAnimation("scene/grandma_pet/start")
        }
        actor.pushCommand(Barrier())
        SoundCommand("village/cat_purr_long.ogg").apply {
            setDelay(500)
            actor.addCommand(this)
        }
        actor.playAnimation("scene/grandma_pet/pet_cat")
        if (petsLeft == 0) {
            actor.pushCommand(Barrier())
            actor.playAnimation("scene/grandma_pet/end")
            actor.addEvent(object : ScriptEvent() {
                override fun doStart() {
                    actor.detachFromInteraction()
                    val view = actor.view
                    // After detaching, shifts the view left by the slot's x offset scaled to
                    // screen units.
                    view.screenX -= InteractionCat.getSlotOffset().coords()[0] * view.screenScale
                    actor.addCommand(PoseCommand( 0))
                    // Marks the event complete so the actor can move past it.
                    done()
                }
            })
        }
    }

    override fun thinkingB(actor: ActorController) {
        check(actor is BenchGrandma)
        if (finished) {
            actor.pushCommand(FinishCommand())
            return
        }
        if (firstVisit) {
            // Sets pseudoZ to the y coordinate of navigation node 34 plus 64. For example, a node
            // y of 100 gives 164.
            actor.body.pseudoZ = actor.navigation.getNode(34).point().coords()[1] + 65f - 1
            actor.pushCommand(Barrier())
            actor.playAnimation("bench/cat_scene/call_cat")
            actor.pushCommand(Barrier())
            actor.playAnimation("bench/cat_scene/start")
            firstVisit = false
        }
        actor.pushCommand(Barrier())
        actor.playAnimation("bench/cat_scene/pet_cat")
        // petsLeft is decremented only by the cat side, so the grandma plays her end animation
        // only after the cat's last round has run.
        if (petsLeft == 0) {
            actor.pushCommand(Barrier())
            actor.playAnimation("bench/cat_scene/end")
        }
    }
}
