// Stand-in for the host's spine engine: hands out spine manager ids and checks that a released id
// was one it handed out and has not destroyed yet.
package engine

object SpineEngine {
    private val runtime = Runtime()

    fun getRuntime() = runtime

    class Runtime {
        private val live = mutableSetOf<Long>()
        private var next = 1L
        private val api = Api()

        fun getApi() = api

        fun checkConsistency(id: Long) = id in live

        inner class Api {
            fun createSpineManager(): Long = next++.also { live.add(it) }

            fun destroySpineManager(id: Long) {
                check(live.remove(id)) { "spine manager $id is not live" }
            }
        }
    }
}
