/*
 * Finishes once every listed animation track is idle, and keeps the actor moving along its
 * direction each frame through waitFor meanwhile. With stopNow the tracks are faded out on start;
 * otherwise they are cleared once done.
 */
package actor.command

class WaitTracks(private val level: Array<Int>, private val stopNow: Boolean) : SceneTask() {
	var mix = 0.3f
	var waitCycle = false
	private var loopApplied = false

	override fun describe(): String {
		return "waitTracks([${level.joinToString(",")}], stopNow=$stopNow, waitCycle=$waitCycle, mix=$mix)"
	}

	override fun update(dt: Float) {
		waitFor(dt, { checkTracksDone() })
	}

	override fun start() {
		if (stopNow) {
			for (track in level) {
				scene.fadeOutTrack(track, mix)
			}
		}
	}

	private fun checkTracksDone(): Boolean {
		var done = level.all { track ->
			val trackEntry = scene.getTrackEntries()[track]
			trackEntry == null || trackEntry.isComplete || trackEntry.animationName == null
		}
		if (waitCycle) {
			// Once the tracks are done, the base track plays out its current cycle without looping
			val entry = checkNotNull(scene.getTrackEntries()[0])
			if (loopApplied) {
				done = entry.isComplete
			} else if (done) {
				loopApplied = true
				done = false
				entry.setLoop(false)
				// Wrapping the time into one cycle makes the non-looping entry complete at the end
				// of its current cycle; e.g. 2.5 with a duration of 1 becomes 0.5.
				entry.trackTime = entry.trackTime % entry.trackDuration
			}
		}
		if (done && !stopNow) {
			for (track in level) {
				scene.clearTrack(track)
			}
		}
		return done
	}
}
