/*
 * Runs the cat's visit loop. Unless test mode is on, onStart schedules a DelayTask of 25000 to
 * 35000 on the landscape ticker. When that finishes, finishListener builds a bench visit: a
 * WalkerScript with a random variant and level, plus a pending script chosen by the milk and bench
 * state. Scripts run through idleListener, which schedules the next delay when they end, so the
 * cycle repeats. Both the delay and the visit are skipped once the actor is cancelled or not
 * started.
 */
package app.cat.bench

import actors.ActorContext
import rs.lib.mp.gl.actor.ActorDirector
import actor.command.DelayTask
import script.ScriptEvent
import util.GameConfig
import util.TimeUtil
import app.scripts.VillageLandscape
import app.scripts.WalkLevel
import kotlin.random.Random

class VillageCatActor(spineActor: ActorContext) : ActorDirector(spineActor) {
    private val actorContext = spineActor
    private val landscape = spineActor.landscapeView
    /**
     * Seeded with the current time on first use.
     */
    private val seededRandom: Random by lazy { createSeededRandom() }
    private val villageLandscape = (landscape.landscape() as VillageLandscape).lifePart()

    private fun createSeededRandom(): Random = Random(TimeUtil.now())

    fun buildBenchVisit() {
        val approachToTile = WalkerScript(actorContext, if (seededRandom.nextBoolean()) 1 else 2)
        approachToTile.setLevel(if (Random.nextBoolean()) WalkLevel.ROAD else WalkLevel.BENCH)
        val lifePart = villageLandscape
        val supply = lifePart.milkSupply()
        // A filled and placed milk supply takes priority over the grandma on the bench. If neither
        // holds, the walker keeps its first random level and gets no pending script.
        if (supply.isFilled() && supply.isPlaced()) {
            approachToTile.setPendingScript(CatBenchScript(approachToTile))
            approachToTile.setLevel(if (Random.nextBoolean()) WalkLevel.BACKYARD else WalkLevel.BENCH)
            if (approachToTile.getLevel() == WalkLevel.BACKYARD) approachToTile.setEntranceLocation(1)
        } else if (villageLandscape.spotTracker().isOccupied("grandma_bench")) {
            approachToTile.setPendingScript(BenchLevel(approachToTile))
            approachToTile.setLevel(if (Random.nextBoolean()) WalkLevel.BACKYARD else WalkLevel.BENCH)
            if (approachToTile.getLevel() == WalkLevel.BACKYARD) approachToTile.setEntranceLocation(1)
        }
        scheduleWhenReady(approachToTile)
    }

    private fun scheduleWhenReady(script: ScriptEvent) {
        // Waits until the actor context is ready. The script runs with idleListener, so its end
        // schedules the next visit.
        actorContext.whenReady { _: ActorContext -> this.runScript(script, this.idleListener) }
    }

    fun runIdleWhenReady() {
        actorContext.whenReady { _: ActorContext ->
            val script = TreeBirdCat(actorContext)
            this.runScript(script, this.idleListener)
        }
    }

    private fun scheduleVisit() {
        if (!isCancelled && isStarted) {
            // nextLong excludes the upper bound, so the delay is 25000 to 34999.
            val script = DelayTask(seededRandom.nextLong(25000L, 35000L))
            script.setTicker(this.landscape.context().ticker)
            runScript(script, this.finishListener)
        }
    }

    private val finishListener: ScriptEvent.Listener = object : ScriptEvent.Listener {
        override fun onFinish(s: ScriptEvent) {
            this@VillageCatActor.startBenchVisit()
        }
    }

    private val idleListener: ScriptEvent.Listener = object : ScriptEvent.Listener {
        override fun onFinish(s: ScriptEvent) {
            this@VillageCatActor.scheduleVisit()
        }
    }

    private fun startBenchVisit() {
        if (!isCancelled && isStarted) {
            buildBenchVisit()
        }
    }

    fun startScript(script: ScriptEvent) {
        runScript(script, this.idleListener)
    }

    /** The bench visit, now. */
    fun act() = buildBenchVisit()

    /** The flag run. */
    fun test() = startScript(StartScript(actorContext))

    override fun onStart() {
        if (GameConfig.isTestMode) return
        scheduleVisit()
        super.onStart()
    }
}
