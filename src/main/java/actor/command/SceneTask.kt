package actor.command

import app.scripts.ActorController
import util.DirectionUtils
import geom.Point2
import kotlin.reflect.KClass
import script.ScriptEvent

/**
 * Base for scripted steps run by an ActorController; scene is set before start or update is
 * called, or access throws.
 */
abstract class SceneTask : ScriptEvent() {
	var type: KClass<out SceneTask> = this::class
	lateinit var scene: ActorController
	protected open fun stopTracks() {
		scene.finishTask(EndScript())
	}

	open fun update(dt: Float) {
	}

	// Keeps the actor moving and finishes the task once the predicate holds
	protected fun waitFor(dt: Float, predicate: () -> Boolean) {
		val d = DirectionUtils.toSign(scene.getDirection())
		val runningSpeed = scene.getSpeed()
		// Near-zero speed falls back to a factor of 6 so the move call never divides by a stalled
		// speed factor.
		val speedFactor = if (runningSpeed > 1E-8f) scene.getSpeedFactor() else 6f
		scene.move(Point2(runningSpeed * d, 0f), speedFactor, dt)
		if (predicate.invoke()) {
			stopTracks()
		}
	}

	protected fun waitTrackFinish(trackIndex: Int, dt: Float, onFinish: () -> Unit = {}) {
		waitFor(dt, { finishWhenIdle(trackIndex, onFinish) })
	}

	/**
	 * A missing track, a completed entry or an entry with no animation all count as idle, so
	 * onFinish runs once and the task ends.
	 */
	private fun finishWhenIdle(trackIndex: Int, onFinish: () -> Unit): Boolean {
		val trackEntry = scene.getTrackEntries()[trackIndex]
		if (trackEntry == null || trackEntry.isComplete || trackEntry.animationName == null) {
			onFinish.invoke()
			return true
		}
		return false
	}

	abstract fun describe(): String
	open fun start() {}
}
