/*
 * Makes the actor visible, optionally runs showAtStart, plays the move mode's "/start" clip once
 * on track 0, and waits in update() for that track to finish.
 */
package actor.command

class StartMoveCommand(private val showOnStart: Boolean = false) : SceneTask() {
    private val description = "startMove"

    override fun describe(): String {
        return description
    }

    override fun update(dt: Float) {
        waitTrackFinish(0, dt)
    }

    public override fun start() {
        scene.actor.isVisible = true
        if (showOnStart) {
            scene.showAtStart()
        }
        scene.playTrack(0, "${scene.moveMode}/start", false)
    }
}
