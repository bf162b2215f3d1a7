// Stand-in for the host's spine runtime (a renderer-level host): an animation state with tracks
// whose time the landscape clock advances, and a skeleton with skins, bones and slots. The clips
// come from placeholder skeleton data, src/main/resources/spine/NAME.txt: one clip a line with its
// length in seconds, and for transition clips the travel (x y) of their "motion" bone.
package rs.lib.mp.spine

import geom.Point2
import platform.Platform
import rs.core.event.Signal
import rs.core.log
import rs.lib.mp.pixi.DisplayObject

class SpineData(val name: String) {
    val durations = mutableMapOf<String, Float>()
    val motion = mutableMapOf<String, Point2>()

    init {
        val text = SpineData::class.java.getResource("/spine/$name.txt")?.readText() ?: error("no skeleton data for $name")
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val parts = line.split(Regex("\\s+"))
            durations[parts[0]] = parts[1].toFloat()
            if (parts.size >= 4) motion[parts[0]] = Point2(parts[2].toFloat(), parts[3].toFloat())
        }
    }
}

class SpineObject(spineName: String) : DisplayObject() {
    init {
        name = spineName
    }

    val data = SpineData(spineName)
    val state = SpineAnimationState(this)
    val skeleton = SpineSkeleton()
    val onPreUpdate = Signal<SpineObject>()
    val onPostUpdate = Signal<SpineObject>()
    private val tick: (Long) -> Unit = { if (playing) update(it / 1000f) }

    init {
        Platform.ticker.onTick.add(tick)
    }

    @JvmName("getStateFn")
    fun getState() = state

    companion object {
        /** False while the spine manager is paused: no spine moves on. */
        var playing = true
    }

    @JvmName("getSkeletonFn")
    fun getSkeleton() = skeleton

    fun update(dt: Float) {
        onPreUpdate.dispatch(this)
        state.update(dt)
        updateMotionBone()
        onPostUpdate.dispatch(this)
    }

    /** The motion bone follows the travel of the clip on track 0, evenly over its length. */
    private fun updateMotionBone() {
        val entry = state.getCurrent(0) ?: return
        val p = getBonePosition("motion", entry.trackTime.coerceAtMost(entry.trackDuration))
        val bone = skeleton.bone("motion")
        bone.worldX = p.x
        bone.worldY = p.y
    }

    fun getBonePosition(bone: String, time: Float): Point2 {
        val entry = state.getCurrent(0)
        val travel = entry?.animationName?.let { data.motion[it] } ?: return skeleton.bone(bone).let { Point2(it.x, it.y) }
        val duration = entry.trackDuration
        return if (bone == "motion" && duration > 0f) travel * (time / duration) else Point2()
    }

    fun setBonePosition(bone: String, position: Point2) {
        val b = skeleton.bone(bone)
        b.x = position.x
        b.y = position.y
    }

    // Slot attachments are only drawn, and nothing is drawn here.
    fun setAttachment(slot: String, attachment: String) {}

    fun attachSkeletonToSlot(slot: String, name: String, x: Float, scaleX: Float, y: Float, rotation: Float, shear: Float,
                             offsetX: Float, offsetY: Float, alpha: Float, visible: Boolean, skeleton: SpineObject) {}

    fun removeSkeletonFromSlot(slot: String) {}

    override fun dispose() {
        check(!isDisposed) { "$name is already disposed" }
        super.dispose()
        Platform.ticker.onTick.remove(tick)
    }
}

class SpineTrackEntry(val trackIndex: Int, val animationName: String?, var loop: Boolean, val trackDuration: Float) {
    var trackTime = 0f
    var timeScale = 1f
    var alpha = 1f
    var mixDuration = 0f
    var delay = 0f
    internal val completeListeners = mutableListOf<() -> Unit>()

    @get:JvmName("isCompleteProperty")
    val isComplete: Boolean
        get() = trackTime >= trackDuration

    fun isComplete(): Boolean = isComplete

    @JvmName("setLoopFn")
    fun setLoop(value: Boolean) {
        loop = value
    }

    @JvmName("setTimeScaleFn")
    fun setTimeScale(value: Float) {
        timeScale = value
    }

    @JvmName("setAlphaFn")
    fun setAlpha(value: Float) {
        alpha = value
    }

    fun getAnimationStart() = 0f

    fun getAnimationEnd() = trackDuration

    fun runOnComplete(action: () -> Unit) {
        completeListeners.add(action)
    }
}

class SpineAnimationState(private val owner: SpineObject) {
    private val tracks = mutableMapOf<Int, ArrayDeque<SpineTrackEntry>>()
    var timeScale = 1f

    fun hasAnimation(name: String) = name in owner.data.durations

    fun getAnimationDuration(name: String) = owner.data.durations[name] ?: 0f

    fun isNull() = tracks.values.all { it.isEmpty() }

    @JvmName("getCurrentFn")
    fun getCurrent(track: Int): SpineTrackEntry? = tracks[track]?.firstOrNull()

    private fun entry(track: Int, name: String?, loop: Boolean): SpineTrackEntry {
        if (name != null) require(hasAnimation(name)) { "${owner.name}: no animation \"$name\"" }
        return SpineTrackEntry(track, name, loop, if (name == null) 0f else getAnimationDuration(name))
    }

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        val e = entry(track, name, loop)
        tracks[track] = ArrayDeque(listOf(e))
        trace(e)
        return e
    }

    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val queue = tracks.getOrPut(track) { ArrayDeque() }
        if (queue.isEmpty()) return setAnimation(track, name, loop)
        val e = entry(track, name, loop)
        e.delay = delay
        queue.addLast(e)
        return e
    }

    fun setEmptyAnimation(track: Int, mix: Float) {
        tracks[track] = ArrayDeque(listOf(entry(track, null, false).also { it.mixDuration = mix }))
    }

    fun setEmptyAnimations(mix: Float) {
        for (track in tracks.keys.toList()) setEmptyAnimation(track, mix)
    }

    fun clearTrack(track: Int) {
        tracks.remove(track)
    }

    /** Moves each track on; a finished entry hands over to the next queued one. */
    fun update(dt: Float) {
        for (queue in tracks.values.toList()) {
            val current = queue.firstOrNull() ?: continue
            val before = current.trackTime
            current.trackTime += dt * current.timeScale * timeScale
            val d = current.trackDuration
            val completed = d > 0f && (if (current.loop) (current.trackTime / d).toInt() > (before / d).toInt() else before < d && current.trackTime >= d)
            if (completed) {
                for (listener in current.completeListeners.toList()) listener()
            }
            val next = queue.getOrNull(1)
            if (next != null && current.trackTime >= d + next.delay && queue.firstOrNull() == current) {
                queue.removeFirst()
                trace(next)
            }
        }
    }

    private fun trace(e: SpineTrackEntry) {
        if (Platform.trace) log("${owner.name} track ${e.trackIndex}: ${e.animationName}${if (e.loop) " (loop)" else ""}")
    }
}

class SpineBone(val name: String) {
    var x = 0f
    var y = 0f
    var worldX = 0f
    var worldY = 0f
    var scaleX = 1f
    var scaleY = 1f
    val scale get() = scaleY

    fun location() = Point2(x, y)
}

class SpineSkeleton {
    var skin = ""
        private set
    private val bones = mutableMapOf<String, SpineBone>()

    @JvmName("setSkinFn")
    fun setSkin(name: String) {
        skin = name
    }

    fun bone(name: String) = bones.getOrPut(name) { SpineBone(name) }

    fun findBone(name: String): SpineBone? = bone(name)

    fun setToSetupPose() {
        for (b in bones.values) {
            b.x = 0f
            b.y = 0f
            b.scaleX = 1f
            b.scaleY = 1f
        }
    }
}
