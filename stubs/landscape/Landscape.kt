// Stand-in for the host's landscape: what a landscape part is handed on (its context with the
// daylight, the wind and the season, its stage with pointer events, its view and storage).
package landscape

import app.landscape.LandscapeView
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.RsMotionEvent

class Value<T>(private var value: T) {
    @JvmName("getValueFn")
    fun getValue() = value
    @JvmName("setValueFn")
    fun setValue(v: T) {
        value = v
    }
}

class Daylight {
    var day = true
    @JvmName("isDayFn")
    fun isDay() = day
}

class Day(season: String) {
    val season = Value(season)
}

class LandscapeContext {
    val ticker = platform.Platform.ticker
    val daylight = Daylight()
    val day = Day("summer")
    val onChange = Signal<DeltaEvent?>()
    var windSpeed = 0f
    @JvmName("getWindSpeedFn")
    fun getWindSpeed() = windSpeed
}

class Stage {
    private val onMotion = Signal<RsMotionEvent>()
    @JvmName("getOnMotionFn")
    fun getOnMotion() = onMotion
}

/** The app's storage, empty here: every timestamp reads as 0, the start of the epoch. */
class Storage {
    fun getTimestamp(key: String) = 0L
}

open class Landscape {
    var scale = 1f
    fun scale() = scale
    private val context = LandscapeContext()
    private val stage = Stage()
    private val storage = Storage()
    private val view = LandscapeView(this)
    val container = Container()
    val parts = mutableListOf<LandscapePart>()

    @JvmName("getContextFn")
    fun getContext() = context
    fun context() = context
    fun requireStage() = stage
    @JvmName("getStorageFn")
    fun getStorage() = storage
    @JvmName("getViewFn")
    fun getView() = view
}
