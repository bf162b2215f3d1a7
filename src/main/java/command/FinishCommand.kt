package command

import actor.command.SceneTask

/** Ends the actor's script: its finish listeners hear of it (a pair scene then unlinks its actors). */
class FinishCommand : SceneTask() {
    override fun describe() = "finish"

    /**
     * The script ends as this task starts; tasks queued after it do not run.
     */
    override fun start() = scene.finish()
}
