// Stand-in for the host's sound player: nothing is heard here, a played sound is logged with its
// volume.
package rs.lib.mp.sound

import rs.core.log

object SoundManager {
    fun play(name: String, volume: Float) = log("sound $name (volume $volume)")
}
