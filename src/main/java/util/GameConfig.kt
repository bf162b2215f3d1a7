package util

import platform.SpeedSettings

/** The app's settings that the scripts read. */
object GameConfig {
    /** In the app's test mode the cat's director schedules no visits of its own. */
    var isTestMode = false

    /**
     * Reads Flags.debug, not DebugFlags.enabled.
     */
    fun isDebug() = Flags.debug

    /** How fast the scripts' time runs: the landscape's speed setting. */
    fun timeScale() = SpeedSettings.getSpeed()
}
