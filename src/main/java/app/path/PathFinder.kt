package app.path

import geom.Point2
import navigation.TileMap

/**
 * Searches every spot id in the map.
 */
object PathFinder {
    /** The id of the spot nearest to p. */
    fun findNearestSpot(spots: TileMap, p: Point2): Int = spots.findNearestPoint(p, spots.spots.keys.toIntArray())
}
