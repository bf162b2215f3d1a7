package sequence

import actor.command.DelayTask
import actors.ActorContext
import grandma.ScriptGrandmaController
import script.ScriptEvent
import kotlin.time.Duration

/** A director that runs its tasks and waits on one actor one after another, in the order added. */
class ActorSequence(actor: ActorContext) : ScriptGrandmaController(actor) {
    /**
     * Each task waits for the one before it to end.
     */
    fun addTask(task: ScriptEvent) = addBehavior(task)

    /**
     * The wait is cut to whole milliseconds.
     */
    fun addWait(time: Duration) = addBehavior(DelayTask(time.inWholeMilliseconds))
}
