/*
 * Sets up a character's bench behaviour for walking between the backyard and the bench. The
 * constructor fixes the distance range, base Y, outcomes and entry and exit flags. createAnim and
 * createAnimPair return lambdas that queue the walk onto the bench and off it, and both need a
 * previous state of 1. isAtRest reads the world's milk supply, and createTrack hands back a
 * DrinkMilkCat event.
 */
package app.cat.bench

import actor.command.ZTransition
import script.ScriptEvent
import app.scripts.CharacterScriptBase
import yo.nativeland.village.MilkSupply
import app.scripts.WalkLevel
import util.DirectionUtils

class CatBenchScript(script: CatBehavior) :
    CharacterScriptBase(script, WalkLevel.BENCH, 2) {

    init {
        setDistanceRange(arrayOf(2f, 88f))
        setBaseY(MilkSupply.offset().getCoords()[1])
        setOutcomes(arrayOf(1, 3))
        setCanEnter(true)
        setCanExit(true)
    }

    /**
     * This is a getter, so every read walks through the character's world again and nothing is
     * cached.
     */
    private val milkSupply: MilkSupply get() = getCharacter().getWorld().lifePart().milkSupply()
    private fun getCatScript(): CatBehavior = getCharacter() as CatBehavior

    override fun createAnim(prevState: Int): (() -> Unit)? {
        if (prevState != 1) return null
        // The character must be a WalkerScript. The enter sequence is offered only when its level
        // index is 2.
        val state = (getCharacter() as WalkerScript).getLevel().index()
        return if (state == 2) ({ enterBench(this) }) else null
    }

    override fun createAnimPair(prevState: Int, newState: Int): (() -> Unit)? {
        // Only the change from state 1 to state 2 builds the leave sequence. newState is passed
        // along so the turn and the final offset both follow that direction.
        if (prevState != 1 || newState != 2) return null
        return { leaveBench(this, newState) }
    }

    override val isAtRest: Boolean get() = milkSupply.isFilled() && milkSupply.isPlaced() && !milkSupply.isInUse()

    override fun createTrack(): ScriptEvent = DrinkMilkCat(getCharacter().actorContext())

    companion object {
        // Puts the cat 100 units right of spot 11 before queuing the backyard-to-bench transition,
        // which targets the spot's second coordinate plus the script's Y offset.
        private fun enterBench(self: CatBenchScript) {
            val targetZ = self.getCharacter().getSpots().getSpot(self.spotId()).getPosition().getCoords()[1] +
                self.getYOffset()
            self.getCharacter().placeAt(11, 100f)
            self.getCharacter().enqueueTask(
                ZTransition(
                    "walk/transition/0_backyard_to_0_bench",
                    "motion", targetZ, true
                )
            )
        }

        private fun leaveBench(self: CatBenchScript, newState: Int) {
            val character = self.getCharacter()
            // TurnTask is built on the cat's behaviour, so getCatScript() casts the character to
            // CatBehavior. It is queued before the transition, so the turn in place comes first.
            val turnTask = self.getCatScript().TurnTask(newState)
            turnTask.setSuffix("turn_in_place")
            character.enqueueTask(turnTask)
            self.getCharacter().enqueueTask(
                ZTransition(
                    "walk/transition/0_bench_to_0_backyard",
                    "motion", 11, true
                )
            )
            // The move to spot 11 is queued after the transition, 100 units off it against the new
            // direction: minus 100 for direction 2 and plus 100 for direction 1.
            self.getCharacter().moveToSpot(11, DirectionUtils.sign(newState) * -100f, 0f)
        }
    }
}
