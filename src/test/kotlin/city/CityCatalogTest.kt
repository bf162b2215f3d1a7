/*
 * Tests CityCatalog's lookup, loading and name lookup against its static city list, which every
 * test shares. findCity is checked for an exact code, a fallback by language, and the first entry
 * when nothing matches. startLoad is checked for the unit system and time format it sets, for its
 * callback, and for failing on an entry with no name or code. findName is checked for per-city
 * values, defaults and unknown keys.
 */
package city

import app.location.CityCatalog
import app.location.CityCatalog.CityInfo
import org.junit.jupiter.api.Test
import time.TimeSettings
import units.UnitSettings
import kotlin.test.*

class CityCatalogTest {
    /** The catalog's list is shared by every test: an entry is added once, whatever the order. */
    private fun catalogEntry(code: String, name: String?): CityInfo =
        CityCatalog.getCities().firstOrNull { it.code == code }
            ?: CityInfo().also {
                it.code = code
                it.name = name
                CityCatalog.getCities().add(it)
            }

    // Builds a loose entry that is not added to the catalog list, so startLoad and findName see
    // only the fields set here.
    private fun entry(code: String?, name: String? = null, units: String? = null) =
        CityInfo().also {
            it.code = code
            it.name = name
            it.units = units
        }

    @Test
    fun findCityMatchesCodeThenLanguageElseFirstEntry() {
        // The catalog's first entry is expected to answer RU, and also to be the fallback for a
        // language no entry has, such as de-DE.
        val ru = CityCatalog.getCities()[0]
        val ptBr = catalogEntry("pt_br", "pt")

        assertSame(ru, CityCatalog.findCity("RU"))
        assertSame(ptBr, CityCatalog.findCity("pt-BR"))
        // No entry has code ru_ru or pt_pt: the language matches the name, or the code when the
        // name is null.
        assertSame(ru, CityCatalog.findCity("ru-RU"))
        // pt_PT matches no code, so it falls back by language: pt is the name of the pt_br entry
        // added above.
        assertSame(ptBr, CityCatalog.findCity("pt_PT"))
        assertSame(ru, CityCatalog.findCity("de-DE"))
    }

    @Test
    fun startLoadSetsUnitsAndTimeFormat() {
        // Starting from imperial shows that startLoad resets the system: en_us with no units field
        // gives metric and the 12-hour h pattern.
        UnitSettings.setUnitSystem("imperial")
        CityCatalog.startLoad(entry("en_us")) {}
        assertEquals("metric", UnitSettings.getUnitSystem())
        assertEquals("h:mm:ss", TimeSettings.getTimeFormat()?.pattern)

        // The explicit units field wins over the name en_us, and the time format is the 24-hour H
        // pattern here.
        CityCatalog.startLoad(entry("en_gb", name = "en_us", units = "imperial")) {}
        assertEquals("imperial", UnitSettings.getUnitSystem())
        assertEquals("H:mm:ss", TimeSettings.getTimeFormat()?.pattern)

        CityCatalog.startLoad(CityCatalog.findCity("ru")) {}
        assertEquals("russia", UnitSettings.getUnitSystem())
        assertEquals("H:mm:ss", TimeSettings.getTimeFormat()?.pattern)
    }

    @Test
    fun startLoadCallsBackOnceLoadedAndNeedsANameOrCode() {
        // Both callbacks must have run by the time startLoad returns; the load with a null code
        // and name throws before calling back, so calls stays 2.
        var calls = 0
        CityCatalog.startLoad(entry("pt_br", name = "pt")) { calls++ }
        CityCatalog.startLoad(entry("de")) { calls++ }
        assertEquals(2, calls)
        assertFailsWith<IllegalStateException> { CityCatalog.startLoad(entry(null)) { calls++ } }
        assertEquals(2, calls)
    }

    @Test
    fun findNamePrefersOverrideThenDefault() {
        // findName returns a per-city value for a key, falls back to a default for a bare entry
        // (village_summer for en), and throws IllegalStateException for an unknown key.
        val ru = CityCatalog.findCity("ru")
        assertEquals("Москва", ru.findName("9"))
        assertEquals("Prague", ru.findName("13"))
        assertEquals("Cambridge", entry("en").findName("village_summer"))
        assertFailsWith<IllegalStateException> { ru.findName("no_such_shot") }
    }
}
