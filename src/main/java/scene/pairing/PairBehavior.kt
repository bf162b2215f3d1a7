package scene.pairing

import actor.command.EndScript
import app.scripts.ActorController
import script.ScriptEvent

/**
 * Couples two actors so each runs its own thinking callback, and each is listed as the other's
 * only linked script while the pair is live.
 */
abstract class PairBehavior(
    val actorA: ActorController,
    val actorB: ActorController,
    private val startNow: StartMode
) {
    enum class StartMode { BOTH, A, B, NONE }

    enum class OrderMode { DEFAULT, A_FIRST, B_FIRST }

    var order = OrderMode.DEFAULT

    protected open fun onStart() {}

    abstract fun thinkingA(actor: ActorController)
    abstract fun thinkingB(actor: ActorController)

    private val unlinkOnFinish: (ScriptEvent) -> Unit = { unlink() }

    fun unlink() {
        // onStart runs on unlink, not in start(), so subclass checks and setup are applied when
        // the first of the two actors finishes.
        onStart()
        actorA.onFinish.remove(unlinkOnFinish)
        actorB.onFinish.remove(unlinkOnFinish)
        // Each side is reset and ended only if its thinking callback was still installed, so an
        // actor that another pair has taken since is left alone.
        if (this.actorA.removeThinking(this::thinkingA)) {
            this.actorA.linkedScripts().remove(this.actorB)
            this.actorA.reset()
            if (actorA.isRunning) this.actorA.pushCommand(EndScript())
        }
        if (this.actorB.removeThinking(this::thinkingB)) {
            this.actorB.linkedScripts().remove(this.actorA)
            this.actorB.reset()
            if (actorB.isRunning) this.actorB.pushCommand(EndScript())
        }
    }

    fun start() {
        // Clearing first makes each actor linked to exactly one partner, dropping links left by an
        // earlier pairing.
        actorA.linkedScripts().clear()
        actorB.linkedScripts().clear()
        actorA.linkedScripts().add(actorB)
        actorB.linkedScripts().add(actorA)
        actorA.setThinking(this::thinkingA)
        actorB.setThinking(this::thinkingB)

        // The first actor to finish unlinks the pair, and unlink drops both listeners.
        actorA.onFinish.addListener(unlinkOnFinish)
        actorB.onFinish.addListener(unlinkOnFinish)

        when (startNow) {
            StartMode.BOTH -> {
                actorA.reset()
                actorB.reset()
                actorA.pushCommand(EndScript())
                actorB.pushCommand(EndScript())
            }

            StartMode.A -> {
                actorA.reset()
                actorA.pushCommand(EndScript())
            }

            StartMode.B -> {
                actorB.reset()
                actorB.pushCommand(EndScript())
            }

            StartMode.NONE -> {}
        }
        enforceDepthOrder()
    }

    // Keeps the two actors at least 0.01 apart in world Z, in the configured order.
    fun enforceDepthOrder() {
        when (order) {
            // Example: A at 1.000 and B at 1.004 differ by less than 0.01, so both move to 1.002 ∓
            // 0.005, giving A 0.997 and B 1.007.
            OrderMode.A_FIRST -> if (actorB.body.worldZ - actorA.body.worldZ < 0.01f) {
                val mid = (actorA.body.worldZ + actorB.body.worldZ) / 2f
                actorA.body.worldZ = mid - 0.005f
                actorB.body.worldZ = mid + 0.005f
            }

            OrderMode.B_FIRST -> if (actorA.body.worldZ - actorB.body.worldZ < 0.01f) {
                val mid = (actorA.body.worldZ + actorB.body.worldZ) / 2f
                actorA.body.worldZ = mid + 0.005f
                actorB.body.worldZ = mid - 0.005f
            }

            OrderMode.DEFAULT -> {}
        }
    }
}
