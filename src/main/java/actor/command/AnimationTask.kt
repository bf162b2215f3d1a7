package actor.command

/**
 * With a gait name ("run", "walk") it switches the actor's gait and ends; with a number the actor
 * idles that many ms.
 */
open class AnimationTask private constructor(private val gait: String?, private var remainingMs: Int) : SceneTask() {
    /**
     * A gait switch waits no time: remainingMs is 0.
     */
    constructor(gait: String) : this(gait, 0)
    /**
     * No gait: the task idles for idleMs, scaled at start.
     */
    constructor(idleMs: Int) : this(null, idleMs)

    override fun describe() = if (gait != null) "gait($gait)" else "idle($remainingMs)"

    override fun start() {
        if (gait != null) {
            scene.setMoveMode(gait)
            // The gait switch takes no time: the task ends here and does no idling.
            return stopTracks()
        }
        // The wait is scaled by the idle factor: 2000 ms with a factor of 0.5 becomes 1000 ms.
        remainingMs = (remainingMs * scene.getIdleFactor()).toInt()
        if (scene.getSpineObject().getState().hasAnimation("idle/default")) scene.playAnimation(0, "idle/default", loop = true, once = true)
    }

    override fun update(dt: Float) {
        // While idling, the actor eases to a stand: its target velocity is zero.
        scene.move(geom.Point2(), 6f, dt)
        remainingMs -= (dt * 1000).toInt()
        if (remainingMs <= 0) stopTracks()
    }
}

/** Switches the actor's gait. */
class SetMoveModeCommand(mode: String) : AnimationTask(mode)
