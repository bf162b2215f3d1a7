package testing

import platform.Platform
import kotlin.test.assertTrue

/** Ticks the landscape clock frame by frame until done holds or ms have passed; done must hold then. */
fun advanceUntil(ms: Long, done: () -> Boolean) {
    var left = ms
    // Steps whole 33 ms frames, so ms 100 runs up to four frames, 132 ms.
    while (left > 0 && !done()) {
        Platform.advance(33)
        left -= 33
    }
    assertTrue(done())
}
