package context

/** What changed in the landscape's context: everything, or the day (daylight, season). */
class LandscapeContextDelta(val all: Boolean = false, val day: Boolean = false)
