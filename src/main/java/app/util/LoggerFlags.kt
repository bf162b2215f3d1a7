/*
 * Holds one global debug switch; it stays false until code sets it.
 */
package app.util

object LoggerFlags {
    var debug = false
}
