/*
 * A cat near the grandma asks for attention on each idle. It dispatches "interaction_request" and
 * listens for "interaction_response", subscribing only between doEnter and doExit. A reply with
 * code 1 starts PetCatBehavior as the follow-up. Otherwise the cat yawns and waits 2000 to 9000.
 * The behaviour ends once its lifetime reaches 60. attachToInteraction and detachFromInteraction
 * move the cat's skeleton into and out of the grandma's "cat" slot.
 */
package app.cat.bench

import actor.command.DelayTask as ScheduleWait
import actors.ActorContext
import scene.pairing.PetCatBehavior
import events.EventBus
import geom.Point2
import app.scripts.ActorController
import app.scripts.Human

class InteractionCat(actor: ActorContext) : CatBehavior(actor), EventBus.EventListener<EventBus.Event> {
    private val spineActor get() = lifePart.grandmaActor
    private var responseCode = 0
    private var responseTarget: ActorController? = null

    init {
        setCanMove(false)
    }

    /** The cat's requests are for the grandma on the bench. */
    override fun eventTarget(): Any? = Human.GRANDMA

    override fun doInterrupt() {
        if (isRunning) finish()
    }

    override fun doIdle() {
        if (getLifeTime() >= 60f) {
            if (isRunning) finish()
            return
        }
        if (requestInteraction()) return
        addAnimation("idle/yawns_in_profile")
        scheduleIdleWait()
    }

    override fun doEnter() {
        eventBus().subscribe("interaction_response", this)
    }

    override fun doExit() {
        eventBus().unsubscribe("interaction_response", this)
    }

    override fun onEvent(event: EventBus.Event) {
        thread().assertThread()
        if (event.name() == "interaction_response") {
            responseCode = event.code()
            responseTarget = event.actor()
        }
    }

    fun isHidden(): Boolean = !character.isVisible

    private fun requestInteraction(): Boolean {
        // Cleared first so an earlier reply is not reused. Only onEvent sets it, so only a reply
        // that arrives during the dispatch below counts.
        responseCode = 0
        eventBus().dispatch(EventBus.Event("interaction_request", this, eventTarget()))
        if (responseCode == 1) {
            val target = responseTarget ?: throw IllegalStateException("Required value was null.")
            setFollowUp(PetCatBehavior(this, target))
        }
        // True whenever any follow-up exists, including one set earlier, so the idle yawn is
        // skipped in that case too.
        return if (followUp() != null) true else false
    }

    fun attachToInteraction() {
        // Screen-scale ratio between the cat and the grandma. For example, a ratio of 0.5 gives an
        // offset of (145, 118) × 0.5 = (72.5, 59).
        val scale = graphicActor.screenScale / spineActor.screenScale
        val offset = Point2((interactionPos.values()[0] + 10f) * scale, (interactionPos.values()[1] + 28f) * scale)
        spineActor.spineObject().attachSkeletonToSlot(
            "cat",
            "cat",
            0f,
            -scale,
            0f,
            0f,
            0f,
            offset.values()[0],
            offset.values()[1],
            0f,
            true,
            this.character.spineObject()
        )
        character.isVisible = false
    }

    fun detachFromInteraction() {
        spineActor.spineObject().removeSkeletonFromSlot("cat")
        character.isVisible = true
    }

    private fun scheduleIdleWait() {
        // nextInt(2, 10) yields 2 to 9, so the wait is 2000 to 9000.
        runTask(ScheduleWait((random().nextInt(2, 10) * 1000L).toInt()))
    }

    companion object {
        private val interactionPos = Point2(135f, 90f)
        private val slotOffset = Point2(270f, 0f)
        fun getSlotOffset(): Point2 = slotOffset
    }
}
