/*
 * Three global boolean switches, each false until code sets it.
 */
package util

object Flags {
    var debug = false
    var catOnly = false
    var showSnowman = false
}
