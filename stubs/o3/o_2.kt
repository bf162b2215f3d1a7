// Stand-in for an obfuscated library helper of the host: turns a list of route point ids into
// the IntArray that findNearestPoint takes.
package o3

object o_2 {
    fun n0(list: List<Any>): IntArray = IntArray(list.size) { (list[it] as Number).toInt() }
}
