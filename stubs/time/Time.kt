// Stand-in for the host app's time settings: the time format used to show the clock.
package time

import java.time.format.DateTimeFormatter

class TimeFormat private constructor(val pattern: String) {
    companion object {
        /** The format for a java.time pattern such as "H:mm:ss"; null for a pattern not valid. */
        fun fromPattern(p: String): TimeFormat? =
            runCatching { DateTimeFormatter.ofPattern(p) }.getOrNull()?.let { TimeFormat(p) }
    }
}

object TimeSettings {
    private var timeFormat: TimeFormat? = null

    fun getTimeFormat(): TimeFormat? = timeFormat

    fun setTimeFormat(format: TimeFormat) {
        timeFormat = format
    }
}
