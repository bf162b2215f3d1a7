/*
 * Holds an RGBA color as four floats, compared by value.
 */
package math

data class Color(val r: Float, val g: Float, val b: Float, val a: Float)
