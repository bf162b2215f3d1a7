package app.actor.behavior

import actors.ActorContext

/** The winter scene: the dog drinks its milk where it stands, and laps more times after the first. */
class DogDrink(actor: ActorContext, private val laps: Int) : DogActor(actor) {
    /**
     * The first drink plus laps more: laps 2 queues three drinks, and laps 0 queues one.
     */
    override fun onEnter() = repeat(laps + 1) { addTask(AnimScript("scene/drink_milk")) }
}

/** The summer scene: the dog, placed at its start, settles there. */
class DogPlacement(actor: ActorContext) : DogActor(actor) {
    /**
     * onEnter runs from onActivate as the behaviour starts.
     */
    override fun onEnter() = addTask(AnimScript("scene/placement"))
}

/** The autumn scene: the dog stands up where it lies. */
class DogStandUp(actor: ActorContext) : DogActor(actor) {
    override fun onEnter() = addTask(AnimScript("scene/stand_up"))
}
