// Stand-in for an obfuscated library helper of the host: its callers take d(n) as a duration
// (waits, milking, drinking), so it answers n seconds.
package n3

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object y_2 {
    fun d(n: Int): Duration = n.seconds
}
