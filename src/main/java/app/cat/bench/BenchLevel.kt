/*
 * Configures a bench-level character script with two X offsets (0 and 97.5), Z offset 40, approach
 * direction 1, outcomes 1 and 3, and a start turn. It counts as at rest while the "grandma_bench"
 * event is present, and its track is an InteractionCat.
 */
package app.cat.bench

import app.scripts.CharacterScriptBase
import app.scripts.WalkLevel
import script.ScriptEvent

internal class BenchLevel(script: CatBehavior) : CharacterScriptBase(script, WalkLevel.BENCH, 34) {
    init {
        setOffsetsX(arrayOf(0f, 0.5f * 195))
        setOffsetZ(40f)
        setApproachDirection(1)
        setOutcomes(arrayOf(1, 3))
        setStartTurn(true)
    }

    override val isAtRest: Boolean get() = script.events().hasEvent("grandma_bench")
    override fun createTrack(): ScriptEvent = InteractionCat(script.actorContext())
}
