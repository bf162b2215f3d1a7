package grandpa

import actor.command.SceneTask

/** Runs an action of the script when it becomes current, and ends at once. */
class CallTask(private val action: () -> Unit) : SceneTask() {
    override fun describe() = "call"

    override fun start() {
        action()
        // Stopping its tracks ends the task inside start, so the next queued task follows at once.
        stopTracks()
    }
}
