/*
 * Plays one or more clips on track 0 as a scene task: the first with the given loop flag, and any
 * further ones queued after it. Unless hold is set, update() waits for track 0 to finish and then
 * zeroes velocity; with hold, update() does nothing.
 */
package actor.command

open class PlayAnimationCommand(private val animations: List<String>, private val loop: Boolean, val hold: Boolean) : SceneTask() {
    private val description = "playAnimation($animations)"

    init {
        require(animations.isNotEmpty())
        require(animations.size == 1 || !hold)
    }

    constructor(animName: String, loop: Boolean, hold: Boolean) : this(listOf(animName), loop, hold)

    constructor(animName: String, loop: Boolean) : this(listOf(animName), loop, false)

    constructor(animName: String) : this(listOf(animName), false, false)

    override fun describe(): String {
        return description
    }

    override fun update(dt: Float) {
        if (hold) return
        waitTrackFinish(0, dt) { clearVelocity(this) }
    }

    public override fun start() {
        scene.playTrack(0, animations[0], hold, loop)
        val size = animations.size
        // Every later clip is queued looping, so only the first obeys loop.
        for (i in 1 until size) {
            scene.playTrack(0, animations[i], hold, true)
        }
    }

    companion object {
        private fun clearVelocity(q: PlayAnimationCommand) {
            val e_ = q.scene.velocity
            e_.components[0] = 0.0f
            e_.components[1] = 0.0f
            e_.components[2] = 0.0f
        }
    }
}
