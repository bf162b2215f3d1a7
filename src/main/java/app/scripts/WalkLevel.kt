package app.scripts

/**
 * The levels the cat walks on, from the road at the front to the backyard at the back. index is
 * the level's row in a walker's spot lists; next is the level behind, previous the one in front.
 */
enum class WalkLevel(private val index: Int) {
    UNDEF(-1),
    ROAD(0),
    TREE(1),
    BENCH(2),
    BACKYARD(3);

    fun index() = index

    /**
     * UNDEF.next() is ROAD; BACKYARD.next() throws NoSuchElementException, since no level lies
     * behind it.
     */
    fun next(): WalkLevel = entries.first { it.index == index + 1 }

    /**
     * ROAD.previous() gives UNDEF; UNDEF.previous() throws NoSuchElementException.
     */
    fun previous(): WalkLevel = entries.first { it.index == index - 1 }
}
