// Stand-in for the host engine's logging (rs.core): prints each line with the simulated time.
package rs.core

import platform.Platform

fun log(message: String) = println("[%8.2f] %s".format(Platform.currentTimeMillis() / 1000.0, message))

fun p(message: String) = log(message)

fun severe(message: String) = log("SEVERE $message")

fun logDebug(message: String) {
    if (Platform.trace) log(message)
}
