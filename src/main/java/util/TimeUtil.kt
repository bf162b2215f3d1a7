package util

import platform.Platform

/**
 * Wraps Platform.currentTimeMillis so that callers read one clock.
 */
object TimeUtil {
    /** The clock's time in ms. */
    fun now() = Platform.currentTimeMillis()
}
