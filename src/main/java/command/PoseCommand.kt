package command

import actor.command.SceneTask

/** Ends the clip on the track and puts the skeleton in its setup pose: the actor stands as it is. */
class PoseCommand(private val track: Int) : SceneTask() {
    override fun describe() = "pose($track)"

    override fun start() {
        // The track is cleared before the pose is set, so the clip can't pose the skeleton again
        // on the next update.
        scene.clearTrack(track)
        scene.spine.skeleton.setToSetupPose()
        stopTracks()
    }
}
