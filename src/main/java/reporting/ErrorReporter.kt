/*
 * Reports a throwable through severe as its class name, then message.
 */
package reporting

import rs.core.severe

object ErrorReporter {
    fun report(e: Throwable) = severe("${e::class.simpleName}: ${e.message}")
}
