package app.scripts

import navigation.TileMap

/** Holds the village's spot graph for the part; refresh takes it anew from the village. */
class TileMapHolder(private val landscape: VillageLandscape) {
    /**
     * Taken once at construction; a new village map is only seen after refresh.
     */
    private var map: TileMap = landscape.getVillage().getSpots()

    fun refresh() {
        map = landscape.getVillage().getSpots()
    }

    fun getMap() = map
}
