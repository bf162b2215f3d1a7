package actor.command

/** The actor leaves the scene: it is hidden and its script ends. */
class ExitCommand : SceneTask() {
    override fun describe() = "exit"

    override fun start() {
        // Velocity is cleared so the actor carries none into a later script.
        scene.resetInertia()
        scene.actor.isVisible = false
        scene.finish()
    }
}
