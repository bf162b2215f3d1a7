// Stand-in for the host's landscape view: the landscape it shows, the sky and the app's model
// (season, weather, viewport, time).
package app.landscape

import landscape.Landscape
import landscape.Value
import platform.Platform
import rs.core.event.DeltaEvent
import rs.core.event.Signal

class Sky {
    val onChange = Signal<DeltaEvent?>()
}

class Precipitation {
    var raining = false
    @JvmName("isRainingFn")
    fun isRaining() = raining
}

class WeatherState {
    val precipitation = Precipitation()
}

class Weather {
    val current = WeatherState()
    val onChange = Signal<Any?>()
}

class Viewport {
    var width = 1000f
    @JvmName("getWidthFn")
    fun getWidth() = width
}

/** The app's time: the date the app started at, moved on by the landscape clock. */
class Clock {
    private val base = System.currentTimeMillis()
    fun getValue() = base + Platform.currentTimeMillis()
}

class Model {
    private val season = Value("summer")
    private val weather = Weather()
    val viewport = Viewport()
    val time = Clock()
    @JvmName("getSeasonFn")
    fun getSeason() = season
    @JvmName("getWeatherFn")
    fun getWeather() = weather
}

class LandscapeView(private val landscape: Landscape) {
    private val sky = Sky()
    private val model = Model()
    @JvmName("getLandscapeFn")
    fun getLandscape() = landscape
    fun landscape() = landscape
    fun context() = landscape.context()
    @JvmName("getSkyFn")
    fun getSky() = sky
    @JvmName("getModelFn")
    fun getModel() = model
}
