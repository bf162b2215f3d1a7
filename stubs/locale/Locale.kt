// Stand-in for the host app's locale support: loading a locale's strings, and the locale settings
// (the current locale, the one applied, the language of a locale tag). The app's strings are not
// here: loading and applying a locale change nothing.
package locale

import rs.core.task.Task
import java.util.Locale

/** Loads the strings of one locale; finishes at once. */
class LocaleLoadTask(val key: String) : Task()

object LocaleSettings {
    fun setCurrentLocale(key: String) {}

    fun applyLocale(key: String) {}

    /** The language part of a locale tag: "ru-RU" and "ru_ru" give "ru". */
    fun getLanguage(localeTag: String): String = localeTag.split('-', '_')[0].lowercase(Locale.ROOT)
}
