// Stand-in for the host app's locale support: loading a locale's strings, and the locale settings
// (the current locale, the one applied, the language of a locale tag).
package locale

import rs.core.task.Task
import java.util.Locale

/** Loads the strings of one locale; finishes at once. */
class LocaleLoadTask(val key: String) : Task() {
    /** The locale key loaded, once the task has run. */
    var loaded: String? = null
        private set

    override fun doStart() {
        loaded = key
        done()
    }
}

object LocaleSettings {
    private var currentLocale: String? = null
    /** The locale last applied to the app's strings. */
    var appliedLocale: String? = null
        private set

    fun getCurrentLocale(): String? = currentLocale

    fun setCurrentLocale(key: String) {
        currentLocale = key
    }

    fun applyLocale(key: String) {
        appliedLocale = key
    }

    /** The language part of a locale tag: "ru-RU" and "ru_ru" give "ru". */
    fun getLanguage(localeTag: String): String = localeTag.split('-', '_')[0].lowercase(Locale.ROOT)
}
