// The host's part, played by a short example: it builds the stand-in landscape for its region
// (east, or west when asked) with the village and its LifePart, loads, initialises and attaches
// the part, applies the season, then takes its arguments in order, ticking the landscape clock
// with tracing on, and ends by pausing, detaching and disposing the part.
package example

import app.location.CityCatalog
import app.scripts.LifePart
import app.scripts.VillageLandscape
import app.scripts.VillageRegion
import context.LandscapeContextDelta
import platform.Platform
import rs.core.event.DeltaEvent
import rs.core.log
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.KeyboardEvent
import time.TimeSettings
import units.UnitSettings

fun main(args: Array<String>) {
    Platform.trace = true
    val landscape = VillageLandscape(VillageRegion(if ("west" in args) VillageRegion.Hemisphere.WEST else VillageRegion.Hemisphere.EAST))
    val life = LifePart(landscape, "life")
    val seasons = listOf("summer", "autumn", "winter")
    val season = args.firstOrNull { it in seasons } ?: "summer"
    landscape.getView().getModel().getSeason().setValue(season)
    landscape.getContext().day.season.setValue(season)
    life.createLoadTasks()
    life.init()
    life.attach()
    life.getStateBinder().setTrack(season)
    log("season $season")
    for (arg in args.filter { it !in seasons && it != "west" }) {
        val (name, value) = if (':' in arg) arg.substringBefore(':') to arg.substringAfter(':') else arg to ""
        when (name) {
            "wait" -> Platform.advance((value.toFloat() * 1000).toLong())
            "key" -> life.dispatchKey(KeyboardEvent(value.toInt()))
            "tap" -> {
                val (actor, listener) = when (value) {
                    "grandpa" -> life.grandpaActor to life.getGrandpaSkinListener()
                    "grandma" -> life.grandmaActor to life.getGrandmaSkinListener()
                    else -> life.horseActor to life.getHorseSkinListener()
                }
                listener.onEvent(InteractionEvent(actor))
                log("${actor.name} skin ${actor.model.skeleton.skin}")
            }
            "wind" -> {
                landscape.getContext().windSpeed = value.toFloat()
                landscape.getView().getSky().onChange.dispatch(DeltaEvent(null))
            }
            "rain", "dry" -> {
                landscape.getView().getModel().getWeather().current.precipitation.raining = name == "rain"
                landscape.getView().getModel().getWeather().onChange.dispatch(null)
            }
            "day", "night" -> {
                landscape.getContext().daylight.day = name == "day"
                landscape.getContext().onChange.dispatch(DeltaEvent(LandscapeContextDelta(day = true)))
            }
            "locale" -> {
                val city = CityCatalog.findCity(value)
                log("locale $value: entry ${city.name ?: city.code}")
                CityCatalog.startLoad(city) {
                    log("locale loaded: units ${UnitSettings.getUnitSystem()}, time ${TimeSettings.getTimeFormat()?.pattern}")
                }
            }
            else -> log("action $arg: ${life.runAction(arg)}")
        }
        Platform.advance(33)
    }
    life.setPaused(true)
    life.detach()
    life.dispose()
}
