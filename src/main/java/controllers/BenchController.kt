package controllers

import app.landscape.LandscapeView
import app.scripts.VillageLandscape

/** Tracks who sits at the bench: a spot is occupied while its standing event is on the village's bus. */
class BenchController(private val view: LandscapeView) {
    /**
     * The spot string is the event's name, such as "grandma_bench"; it is true only while that
     * event is set.
     */
    fun isOccupied(spot: String) = (view.getLandscape() as VillageLandscape).getEventBus().hasEvent(spot)
}
