package command

import actor.command.SceneTask
import rs.core.task.TimerTask
import rs.lib.mp.sound.SoundManager

/** Plays a sound of the host delay ms from now, at volume (1 is full); the actor's tasks go on at once. */
class SoundCommand(private val name: String) : SceneTask() {
    private var delayMs = 0
    private var volume = 1f

    fun setDelay(ms: Int) {
        delayMs = ms
    }

    fun setVolume(value: Float) {
        volume = value
    }

    override fun describe() = "sound($name)"

    override fun start() {
        // The delay runs apart from the scene: stopTracks ends this task at once, and the sound
        // still plays when the timer fires.
        val timer = TimerTask(delayMs.toLong())
        timer.setOnFinishCallbackFun { SoundManager.play(name, volume) }
        timer.start()
        stopTracks()
    }
}
