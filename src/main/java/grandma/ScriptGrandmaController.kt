package grandma

import actors.ActorContext
import bench.BenchGrandma
import geom.Point2
import grandpa.ScriptGrandpaController
import n3.y_2
import rs.lib.mp.gl.actor.ActorDirector
import village.grandma.ScriptGrandmaMilkCow
import kotlin.time.Duration

/** The grandma's script: it runs one of her scripts at a time. */
open class ScriptGrandmaController(actor: ActorContext) : ActorDirector(actor) {
    /**
     * Walks her to the bench and sits her there (BenchGrandma); with the grandpa sitting there alone,
     * she leads the scene that follows (ScriptGrandpaController.benchJoined).
     */
    fun act() = runScript(GrandmaScriptAction("bench", this, actor)) { if (!it.isCancelled) grandpaScript()?.benchJoined(sit()) }

    /** She milks the cow at milking point n (0 to 2). */
    fun milk(n: Int) = runScript(ScriptGrandmaMilkCow(actor, milkPoints[n], Point2(), 0, y_2.d(10)))

    /** She sits down on the bench for time, then the grandpa paints her (the Mona Lisa); callback runs when the scene ends. */
    fun startMona(time: Duration, callback: () -> Unit) = runScript(GrandmaScriptAction("bench", this, actor, time)) {
        // checkNotNull throws when no grandpa script is found, whereas act just skips the scene
        // then.
        if (!it.isCancelled) checkNotNull(grandpaScript()).paintMona(sit(), callback)
    }

    fun startAction(action: GrandmaScriptAction) = runScript(action)

    /** Sits her on the bench; a scene that ends her sitting leaves her sitting on, in her bench idle. */
    private fun sit(): BenchGrandma = BenchGrandma(actor).also { runScript(it) { s -> if (!s.isCancelled) sit() } }

    /** The grandpa's script, found by his actor's name in the landscape. */
    private fun grandpaScript() = actor.scriptOf("grandpa") as? ScriptGrandpaController

    companion object {
        /**
         * Indexed by milk's n, so any n outside 0..2 throws.
         */
        private val milkPoints = listOf(38, 42, 25)
    }
}
