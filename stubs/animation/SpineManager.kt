// Stand-in for the host's spine manager: plays or pauses the part's spines (the spine clock) and
// keeps the scene track settings of the landscape.
package animation

import rs.lib.mp.spine.SpineObject

class TrackSettings {
    var autumn = false
    var windStrength = 0f
    var fadeDistance = 0f
    var density = 0f
}

class SpineManager {
    class Settings {
        val trackSettings = TrackSettings()
    }

    class Root {
        private val settings = Settings()
        fun getSettings() = settings
    }

    private val root = Root()
    var isDisposed = false
        private set

    fun getRoot() = root

    fun setPlay(play: Boolean) {
        SpineObject.playing = play
    }

    fun dispose() {
        check(!isDisposed)
        isDisposed = true
    }
}

object SpineManagerFactory {
    private val managers = mutableMapOf<Any, SpineManager>()

    /** One manager per context, made anew once the old one is disposed. */
    fun requestSpineManager(context: Any): SpineManager {
        val m = managers[context]
        if (m != null && !m.isDisposed) return m
        return SpineManager().also { managers[context] = it }
    }
}
