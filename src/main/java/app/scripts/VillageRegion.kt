package app.scripts

/** The region the village stands for: its hemisphere picks the people's clothes. */
class VillageRegion(private val hemisphere: Hemisphere = Hemisphere.EAST) {
    /**
     * EAST unless the region is built with WEST.
     */
    enum class Hemisphere { EAST, WEST }

    fun getHemisphere() = hemisphere
}
