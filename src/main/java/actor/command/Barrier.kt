package actor.command

class Barrier : SceneTask() {
	private val name = "Barrier"

	override fun describe(): String {
		return name
	}

	override fun start() {
	}

	// Waits until every controller stands at a barrier, then releases the others
	override fun update(dt: Float) {
		for (script in scene.getControllers()) {
			if (script.getCurrentTaskType() != Barrier::class) {
				return
			}
		}
		for (script in scene.getControllers()) {
			if (script != scene) {
				script.skipTask()
			}
		}
		stopTracks()
	}
}
