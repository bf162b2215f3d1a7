/*
 * A cat drinks milk from the supply. doStart claims the supply (the check fails if it is already
 * in use), sets the depth and plays drink_start. Each idle plays a random drink loop, and most
 * loops lower the level. Once the level is 0 or below, drink_end plays and ClearMilkCommand runs.
 * doFinish sets the depth by facing and releases the supply.
 */
package app.cat.bench

import actor.command.ClearMilkCommand
import actor.command.PlayAnimationCommand
import actors.ActorContext
import yo.nativeland.village.MilkSupply
import kotlin.random.Random

class DrinkMilkCat(actor: ActorContext) : CatBehavior(actor) {
    private val milkSupply get() = lifePart.milkSupply()
    private val drinkRate = 10

    init {
        setCanMove(false)
    }

    override fun doIdle() {
        if (lifePart.milkSupply().level() <= 0f) {
            addAnimation("scene/drink_milk/drink_end")
            runTask(ClearMilkCommand())
        } else {
            val random = Random
            // Index 1 (drink_loop2) leaves the level alone, and the other two drain it.
            val index = random.nextInt(drinkLoops.size)
            val name = drinkLoops[index]
            val reduce = index != 1
            runTask(DrinkLoopAnimation(name, reduce))
        }
    }

    override fun doFinish() {
        graphicActor.worldZ = spots().spot(2).position().values()[1] + MilkSupply.offset().values()[1] + (if (facing == 1) -1f else 1f)
        lifePart.milkSupply().setInUse(false)
    }

    override fun doStart() {
        check(!milkSupply.isInUse())
        milkSupply.setInUse(true)
        graphicActor.worldZ = spots().spot(2).position().values()[1] + MilkSupply.offset().values()[1] - 1f
        spine().state.setEmptyAnimations(0f)
        addAnimation("scene/drink_milk/drink_start")
    }

    companion object {
        private val drinkLoops = arrayOf("scene/drink_milk/drink_loop1", "scene/drink_milk/drink_loop2", "scene/drink_milk/drink_loop3")
    }

    inner class DrinkLoopAnimation(name: String, private val reducesMilk: Boolean) : PlayAnimationCommand(name) {
        override fun update(t: Float) {
            super.update(t)
            if (!reducesMilk) return
            val track = scene.trackEntries[0] ?: throw IllegalStateException("Required value was null.")
            // travel is the share of the clip this update covers, scaled by the time scale. One
            // full clip at scale 1 lowers the level by 1/10, so a level of 1.0 lasts ten draining
            // loops.
            val travel = getTimeScale() * t / track.trackDuration
            val supply = lifePart.milkSupply()
            supply.setLevel(supply.level() - travel / drinkRate)
        }
    }
}
