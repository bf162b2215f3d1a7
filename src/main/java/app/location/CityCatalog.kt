/*
 * Keeps a lazily built list of per-locale city entries and turns shot identifiers into city names,
 * with each entry's own overrides taking precedence over one shared default table. findCity
 * normalizes a locale string and tries an exact code match first, then a language match, then the
 * first entry. startLoad posts unit and time-format settings to the main thread, then runs a
 * LocaleLoadTask for the entry's name or code. Only when that task finishes does it set and apply
 * the locale and run the caller's callback.
 */
package app.location

import java.util.Locale

import locale.LocaleLoadTask
import locale.LocaleSettings

import platform.Platform

import time.TimeFormat
import time.TimeSettings

import units.UnitSettings

object CityCatalog {
    /**
     * One locale entry. code and name may both be null; the two maps can be filled but not
     * replaced from outside.
     */
    class CityInfo {
        var code: String? = null
        var name: String? = null
        var overrides = mutableMapOf<String, String>()
            private set
        var codes = mutableMapOf<String, String>()
            private set
        var units: String? = null

        /**
         * Looks in overrides first, then in the shared defaults, and throws if neither has the id.
         * For the ru entry, "9" gives "Москва" from its overrides, while "ocean_sunrise" falls
         * through to "Atlantic Ocean".
         */
        fun findName(shotId: String): String {
            val cityName = overrides[shotId] ?: defaultNames[shotId]
            if (cityName == null) {
                throw IllegalStateException("Required value was null.")
            }
            return cityName
        }

        companion object {
            private val defaultNames = mapOf(
                "1" to "Oxford",
                "2" to "Oxford",
                "airport" to "New York",
                "seaside" to "Bali",
                "5" to "Tokyo",
                "6" to "Prague",
                "americana" to "Mansfield",
                "8" to "Innsbruck",
                "9" to "New York",
                "10" to "Budapest",
                "11" to "Oxford",
                "12" to "Oxford",
                "13" to "Prague",
                "ocean_sunrise" to "Atlantic Ocean",
                "village_summer" to "Cambridge"
            )
        }
    }

    /**
     * The lazy delegate runs buildCities once, on the first read, and every later read gets that
     * same list.
     */
    @get:JvmName("citiesLazy")
    private val cities by lazy { buildCities() }

    @JvmStatic
    fun startLoad(localeInfo: CityInfo, callback: () -> Unit) {
        // The name is preferred over the code. If both are null it throws before anything is
        // posted or loaded.
        val key = localeInfo.name ?: localeInfo.code ?: throw IllegalStateException("Required value was null.")
        // Falls back to "metric" when the entry gives none; the ru entry supplies "russia".
        val units = localeInfo.units ?: "metric"
        Platform.getMainThread().post {
            UnitSettings.setUnitSystem(units)
            // Uses the 24-hour pattern unless the code is exactly "en_us", which gets the 12-hour
            // pattern. The comparison is on the raw code and is not normalized.
            var timeFormat = TimeFormat.fromPattern("H:mm:ss")
            if (localeInfo.code == "en_us") {
                timeFormat = TimeFormat.fromPattern("h:mm:ss")
            }
            if (timeFormat == null) {
                throw IllegalStateException("Required value was null.")
            }
            TimeSettings.setTimeFormat(timeFormat)
        }
        // The locale is set and applied only after the loader finishes, and the callback runs
        // last, so the caller sees the new locale already in place.
        val loader = LocaleLoadTask(key)
        loader.setOnFinishCallbackFun {
            LocaleSettings.setCurrentLocale(key)
            LocaleSettings.applyLocale(key)
            callback()
        }
        loader.start()
    }

    fun getCities(): ArrayList<CityInfo> = cities

    fun findCity(locale: String): CityInfo {
        // "ru-RU" becomes "ru_ru", which does not equal the code "ru". The language taken from the
        // raw string can still match through the name-or-code fallback, because ru has no name. An
        // exact code match returns at once; a language match keeps the last such entry. With the
        // single entry built below, every lookup ends at ru.
        val code = locale.replace("-", "_").lowercase(Locale.ROOT)
        val language = LocaleSettings.getLanguage(locale)
        var closestMatch: CityInfo? = null
        for (city in getCities()) {
            if (city.code == code) {
                return city
            }
            val name = city.name ?: city.code
            if (name == language) {
                closestMatch = city
            }
        }
        return closestMatch ?: getCities()[0]
    }

    private fun buildCities(): ArrayList<CityInfo> {
        val list = ArrayList<CityInfo>()

        val ru = CityInfo()
        list.add(ru)
        ru.code = "ru"
        ru.overrides["1"] = "Екатеринбург"
        ru.overrides["airport"] = "Нью-Йорк"
        ru.overrides["seaside"] = "Бали"
        ru.overrides["5"] = "Токио"
        ru.overrides["6"] = "Прага"
        ru.overrides["americana"] = "Мансфилд"
        ru.overrides["8"] = "Инсбрук"
        ru.overrides["9"] = "Москва"
        // findName never reads this map; it is kept apart from the name overrides.
        ru.codes["9"] = "2532"
        ru.overrides["10"] = "Будапешт"
        ru.overrides["11"] = "Екатеринбург"
        ru.overrides["12"] = "Екатеринбург"
        ru.overrides["classic_summer"] = "Рязань"
        ru.overrides["classic_disaster"] = "Рязань"
        ru.overrides["village_summer"] = "Подмосковье"
        ru.units = "russia"

        return list
    }
}
