package actor.command

/**
 * The marker task: when it becomes current the next queued task starts; with an empty queue the
 * actor thinks, and while it still has nothing to do this task stays current and asks again each
 * frame.
 */
class EndScript : SceneTask() {
    override fun describe() = "end"

    /**
     * With a queued task, it replaces this one at once.
     */
    override fun start() = scene.startNextTask()

    override fun update(dt: Float) {
        // While waiting for work, the actor eases to a stand.
        scene.move(geom.Point2(), 6f, dt)
        scene.startNextTask()
    }
}
