package util

import kotlin.random.Random

/** Picks one of the values at random, each as likely as its weight. */
class WeightedPicker<T>(private val items: Array<Pair<Float, T>>) {
    init {
        require(items.isNotEmpty() && items.all { it.first >= 0f } && items.sumOf { it.first.toDouble() } > 0.0) {
            "weights must be non-negative with a positive sum"
        }
    }

    fun pick(): T {
        // r lies in [0, total). Example: with weights 1 and 3, r 2.5 skips the first (leaving 1.5)
        // and picks the second.
        var r = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in items) {
            if (r < weight) return value
            r -= weight
        }
        // Float rounding can leave r past every weight; then the last value with a positive weight
        // is taken, never one with a zero weight.
        return items.last { it.first > 0f }.second
    }
}
