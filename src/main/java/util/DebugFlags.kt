/*
 * A single global switch, false until some code sets it.
 */
package util

object DebugFlags {
    var enabled = false
}
