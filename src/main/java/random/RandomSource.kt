package random

/** The random source of the dog's behaviours. */
object RandomSource {
    /**
     * All of the dog's behaviours share this one default Kotlin random source.
     */
    val Random: kotlin.random.Random = kotlin.random.Random
}
