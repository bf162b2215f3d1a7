package app.scripts

/** A screen's width in pixels; main is the screen the app shows the landscape on. */
class ScreenMetrics(private val width: Float) {
    /**
     * Always 1000 for main, whatever the real view later measures.
     */
    fun width() = width

    companion object {
        /** The app's screen, as wide as the host's view (1000). */
        val main = ScreenMetrics(1000f)
    }
}
