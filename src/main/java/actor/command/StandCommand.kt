package actor.command

/**
 * The actor comes to a stand and plays its stay clip; with loop set it keeps standing until its
 * tasks are cancelled, otherwise it ends when the clip does.
 */
class StandCommand(private val loop: Boolean) : SceneTask() {
    override fun describe() = "stand(loop=$loop)"

    override fun start() {
        scene.actor.isVisible = true
        // With once equal to loop, a looping stay clip that is already playing is not restarted.
        scene.playAnimation(0, "${scene.moveMode}/stay", loop = loop, once = loop)
    }

    override fun update(dt: Float) {
        scene.move(geom.Point2(), 6f, dt)
        // A clip that is missing on track 0 counts as complete, so the stand ends.
        if (!loop && scene.getTrackEntries()[0]?.isComplete != false) stopTracks()
    }
}
