package controllers

import app.landscape.LandscapeView
import rs.core.event.DeltaEvent
import rs.lib.mp.spine.SpineObject
import kotlin.math.abs

/** The door swings in the wind: its "wind" clip loops while the wind is over 5, else it stands. */
class DoorController(private val door: SpineObject, private val view: LandscapeView) {
    /**
     * Kept in a field so detach can remove the same listener.
     */
    private val onSky: (DeltaEvent?) -> Unit = { update() }

    init {
        view.getSky().onChange.add(onSky)
        update()
    }

    private fun update() {
        // The absolute speed is used, so a wind of -6 swings the door like a wind of 6; exactly 5
        // leaves it standing.
        val clip = if (abs(view.getLandscape().getContext().getWindSpeed()) > 5f) "wind" else "idle"
        // The clip is set only when it changes, so each sky change does not restart a loop that is
        // already playing.
        if (door.state.getCurrent(0)?.animationName != clip) door.state.setAnimation(0, clip, true)
    }

    fun detach() = view.getSky().onChange.remove(onSky)
}
