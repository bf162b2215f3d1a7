package app.scripts

/**
 * Where a walker goes on its level: a spot, the offsets from it (x by the side it is approached
 * from, kept within the distance range; z above the base), the turn it starts with there and the
 * outcomes it picks from once it is done there. A placement that can be neither entered nor left
 * has the walker turn in place.
 */
open class SpotPlacement(private val spotId: Int) {
    /**
     * UNDEF until setLevel; a placement keeps no link to the spot's own level.
     */
    private var level = WalkLevel.UNDEF
    /**
     * Two offsets: index 0 is for a walker from the approach side, index 1 for one from the other
     * side.
     */
    private var offsetsX = arrayOf(0f, 0f)
    /**
     * The default range never clamps; setDistanceRange expects [min, max] with min <= max, or
     * coerceIn throws.
     */
    private var distanceRange = arrayOf(-Float.MAX_VALUE, Float.MAX_VALUE)
    private var offsetZ = 0f
    private var baseY = 0f
    private var approachDirection = 0
    /**
     * The default leaves one outcome, 0, so a pick from this array never meets an empty list.
     */
    private var outcomes = arrayOf(0)
    private var startTurn = false
    private var canEnter = false
    private var canExit = false

    fun spotId() = spotId

    fun level() = level

    fun setLevel(value: WalkLevel) {
        level = value
    }

    /** The x offset for a walker coming in direction dir: the first offset from the approach side. */
    fun offsetX(dir: Int): Float = offsetsX[if (isApproachDirection(dir)) 0 else 1].coerceIn(distanceRange[0], distanceRange[1])

    fun setOffsetsX(values: Array<Float>) {
        offsetsX = values
    }

    fun setDistanceRange(range: Array<Float>) {
        distanceRange = range
    }

    /**
     * The base is added to the z offset: baseY 5 with offsetZ 2 gives 7.
     */
    fun offsetZ() = baseY + offsetZ

    fun setOffsetZ(value: Float) {
        offsetZ = value
    }

    /**
     * Only the base, without the z offset.
     */
    fun getYOffset() = baseY

    fun setBaseY(value: Float) {
        baseY = value
    }

    /** Direction 0 (the default) takes a walker from either side. */
    fun isApproachDirection(dir: Int) = approachDirection == 0 || dir == approachDirection

    fun setApproachDirection(dir: Int) {
        approachDirection = dir
    }

    fun outcomes() = outcomes

    fun setOutcomes(values: Array<Int>) {
        outcomes = values
    }

    fun hasStartTurn() = startTurn

    fun setStartTurn(value: Boolean) {
        startTurn = value
    }

    fun setCanEnter(value: Boolean) {
        canEnter = value
    }

    fun setCanExit(value: Boolean) {
        canExit = value
    }

    /**
     * True by default, since both flags start false; setCanEnter or setCanExit must be called for
     * a walk through.
     */
    fun isInPlace() = !canEnter && !canExit

    /** Whether the walker stops on arrival; a plain spot on the way lets it walk on. */
    open fun stopsAtSpot() = false
}
