package actor.command

/**
 * Waits ms of clock time: queued on an actor (as a SceneTask, where the actor slows to a stand) or
 * run by a director (as a ScriptEvent on its ticker).
 */
class DelayTask(private val ms: Long) : SceneTask() {
    private var elapsedMs = 0L

    /**
     * Lets callers pass an Int.
     */
    constructor(ms: Int) : this(ms.toLong())

    override fun describe() = "delay($ms)"

    override fun start() {
        // Counting restarts from zero each time the task starts.
        elapsedMs = 0L
    }

    override fun update(dt: Float) {
        // On an actor, dt is in seconds: 0.016 adds 16 ms.
        elapsedMs += (dt * 1000).toLong()
        if (elapsedMs >= ms) stopTracks()
    }

    /**
     * On a ticker, deltaMs is already in ms, and the wait ends with done().
     */
    override fun doTick(deltaMs: Long) {
        elapsedMs += deltaMs
        if (elapsedMs >= ms) done()
    }
}
