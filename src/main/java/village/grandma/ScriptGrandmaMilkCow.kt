package village.grandma

import actor.command.EndScript
import actor.command.RouteCommand
import actor.command.SceneTask
import actor.command.StandCommand
import actor.command.StopMoveCommand
import actors.ActorContext
import app.scripts.LocomotionScript
import events.EventBus
import geom.Point2
import rs.lib.mp.gl.actor.ActorDirector
import village.animal.CowActor
import kotlin.time.Duration

/**
 * The grandma milks the cow: she walks to the milking spot (pointId plus offset), calls the cow
 * there with "cow_init_milk" (the flags are the event's value: bit 0 places the cow at once),
 * milks for the given time while the cow stands by her (with no cow coming, she milks alone), then
 * pours the milk into the cat's bowl and lets the cow go with "cow_finish_milk". A milking cut
 * short lets the cow go too.
 */
open class ScriptGrandmaMilkCow(
    actor: ActorContext,
    private val pointId: Int,
    private val offset: Point2,
    private val flags: Int,
    private val duration: Duration
) : LocomotionScript("grandma", actor) {
    /** Holds the cow while it is within reach. */
    private val cowWatch = Data("cow", 100f)
    /** The clip she milks with. */
    protected var milkClip = "milk/default"
    /** The cow that took her call, until she lets it go. */
    private var cow: CowActor? = null

    fun getPointId() = pointId

    fun getOffset() = offset.copy()

    override fun setupStart() {
        // The watch is added before the tasks, so the cow is tracked from the start.
        addProximityWatch(cowWatch)
        addTask(RouteCommand(pointId, offset, true))
        // Stops at the spot's x plus the offset's x, the same point the route goes to.
        addTask(StopMoveCommand(true, navigation.getNode(pointId).position.x + offset.x))
        addTask(MilkTask())
        setExitTask(EndScript())
    }

    /**
     * Disposal releases the cow too, so a milking cut short still lets it go.
     */
    override fun onDispose() = release()

    private fun release() {
        val called = cow ?: return
        // cow is cleared first, so release acts only once whether it comes from the end of milking
        // or from disposal.
        cow = null
        // Only a cow that is still running gets "cow_finish_milk".
        if (called.isRunning) getEventBus().dispatch(EventBus.Event("cow_finish_milk", this))
    }

    /** Calls the cow, milks while it stands near her until the time is up, then sends it away. */
    inner class MilkTask : SceneTask() {
        private var milkedMs = 0L

        override fun describe() = "milk($duration)"

        override fun start() {
            // Reset here, so a restart counts the time from zero.
            milkedMs = 0L
            playAnimation(0, milkClip, loop = true)
            getEventBus().dispatch(EventBus.Event("cow_init_milk", this@ScriptGrandmaMilkCow, null, flags))
            // This is null when the cow's director runs no CowActor; she then milks alone.
            cow = (actor.scriptOf("cow") as? ActorDirector)?.child as? CowActor
        }

        /**
         * Near means the watch's target is this cow's actor and the cow is standing.
         */
        private fun cowStandsNear() = cowWatch.getTarget() === cow?.actor && cow?.getCurrentTask() is StandCommand

        override fun update(dt: Float) {
            move(Point2(), 6f, dt)
            // Time counts while no cow runs or while the cow stands near; a cow still on its way
            // pauses it. Example: a dt of 0.016 adds 16 ms.
            if (cow?.isRunning != true || cowStandsNear()) milkedMs += (dt * 1000).toLong()
            // A zero duration ends the milking on the first update.
            if (milkedMs >= duration.inWholeMilliseconds) {
                // The bowl is filled before the cow is let go.
                landscape.lifePart().milkSupply().setLevel(1f)
                release()
                stopTracks()
            }
        }
    }
}
