package yo.nativeland.village

import geom.Point2

/**
 * The cat's milk bowl by spot 2: how much milk is in it, whether it is put down and whether a cat
 * is drinking from it. Pouring milk in puts the bowl down; it stays there, empty, until cleared.
 */
class MilkSupply {
    private var level = 0f
    private var placed = false
    private var inUse = false

    fun level() = level

    fun setLevel(value: Float) {
        level = value
        // A level of 0 or less leaves placed as it was, so an empty bowl stays down.
        if (value > 0f) placed = true
    }

    fun isFilled() = level > 0f

    fun isPlaced() = placed

    fun isInUse() = inUse

    fun setInUse(value: Boolean) {
        inUse = value
    }

    /** Takes the bowl away. */
    fun clear() {
        level = 0f
        // inUse is left as it is.
        placed = false
    }

    companion object {
        /**
         * The bowl's offset from spot 2.
         */
        private val offset = Point2(0f, 20f)

        /** Where the bowl stands from spot 2. */
        fun offset() = offset.copy()
    }
}
