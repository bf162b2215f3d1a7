/*
 * Keeps one rooster plus three or four chickens, made from the village's actor factory, and
 * decides whether they show up in the yard. startFlock flips a coin for yard presence. It scatters
 * every bird around one randomly chosen graze spot and then calls scheduleShow, which installs the
 * only tick listener. The inYard flag is shared by updateChickens and that listener, so while it
 * is false neither one touches the birds. disposeChickens disposes the actors and drops the tick
 * listeners.
 */
package app.chicken

import actors.ActorContext
import geom.Point2 as PointTwo
import app.landscape.LandscapeView
import app.scripts.VillageLandscape
import app.time.Timer
import rs.core.event.EventListener
import rs.lib.mp.pixi.Container
import kotlin.random.Random

class ChickenFlock(private val view: LandscapeView) {
    /**
     * Both this and landscape cast the same view landscape to VillageLandscape. This one is
     * resolved lazily, on first use.
     */
    private val villageScript by lazy { (view.getLandscape() as VillageLandscape).getVillage() }
    private val landscape: VillageLandscape = view.getLandscape() as VillageLandscape
    private val container: Container = landscape.getVillage().getContainer()
    /**
     * 10 * 60000 = 600000 ms, the same value the listener sets as the delay after every hide-phase
     * tick.
     */
    private val timer: Timer = Timer(10 * 60000L)
    /**
     * nextInt(3, 5) yields 3 or 4, so the flock holds 4 or 5 actors once the rooster is counted.
     */
    private val chickenCount = Random.nextInt(3, 5)
    /**
     * startFlock picks one of these spot ids for the whole flock, so all birds gather at the same
     * spot.
     */
    private val grazeStates = listOf(STATE_CHICKEN_GRAZE, STATE_CHICKEN_GRAZE_ALT, STATE_ROOSTER_GRAZE)
    private var chickens = mutableListOf<ActorContext>()
    private var inYard = false

    init {
        chickens.add(villageScript.getActorFactory().createActor("rooster"))
        for (i in 0 until chickenCount) {
            chickens.add(villageScript.getActorFactory().createActor("chicken"))
        }
    }

    /**
     * Actors that are already disposed are skipped. After the clear, forEachChicken and
     * updateChickens have nothing to iterate.
     */
    fun disposeChickens() {
        for (chicken in chickens) {
            if (!chicken.isDisposed) chicken.dispose()
        }
        chickens.clear()
        timer.onTick.removeAll()
    }

    fun forEachChicken(action: (ChickenScript) -> Unit) {
        for (actor in chickens) {
            // Every actor's script must be a ChickenScript, or the cast throws.
            val script = actor.getScript() as ChickenScript
            action(script)
        }
    }

    private fun isDaytime(): Boolean = landscape.getContext().daylight.isDay()

    fun gatherChickens(state: Int) {
        // state is used as a spot id. Squared distances are compared, so no square root is needed.
        // A bird 60 and 80 units off gives 3600 + 6400 = 10000, which is within the limit. Each
        // bird that runs also gets a 20 to 25 s peck queued after the run.
        val targetPoint = villageScript.getSpots().getSpot(state).getPosition()
        forEachChicken {
            val delta = PointTwo(it.actor.getWorldX(), it.actor.getWorldZ()).subtract(targetPoint)
            // Only chickens within 100 units of the spot come running
            if (delta.getCoords()[0] * delta.getCoords()[0] + delta.getCoords()[1] * delta.getCoords()[1] <= 100f * 100f) {
                it.runTo(state)
                it.enqueueTask(it.PeckAction(Random.nextInt(20000, 25000)))
            }
        }
    }

    /**
     * Runs only while the flock is in the yard. Each bird is added to the container once ready. By
     * day, settled grazers get a 20 to 28 s flee timer, and a countdown already running is kept.
     * At night, busy birds are sent back to spot 25.
     */
    fun updateChickens() {
        if (!inYard) return
        for (chicken in chickens) {
            val script = chicken.getScript() as ChickenScript
            chicken.whenReady {
                container.addChild(chicken)
                if (isDaytime()) {
                    if (script.isInGrazeState()) {
                        script.setFleeTimer(Random.nextInt(20000, 28000))
                    }
                } else if (script.isBusy()) {
                    script.graze(STATE_CHICKEN_GRAZE)
                }
            }
        }
    }

    fun startFlock() {
        // nextFloat() > 0.5f puts the flock in the yard about half the time.
        inYard = Random.nextFloat() > 0.5f
        if (inYard) {
            val state = grazeStates.random(Random)
            for (chicken in chickens) {
                chicken.whenReady {
                    val script = chicken.getScript() as ChickenScript
                    // scatter places each bird at once around the shared spot, and graze then
                    // queues its walking and pecking there.
                    script.scatter(state)
                    script.graze(state)
                }
            }
        }
        scheduleShow()
    }

    // Alternates the flock between "show" and "hide" phases on each timer tick
    private fun scheduleShow() {
        timer.setTag("show")
        // Listeners are cleared first, so calling scheduleShow again still leaves exactly one.
        timer.onTick.removeAll()
        timer.onTick.listen(object : EventListener<Timer> {
            override fun onEvent(value: Timer) {
                val isDaytime = landscape.getContext().daylight.isDay()
                // Outside the yard the list is empty, so ticks only switch the tag and the delay.
                val list = if (inYard) chickens else emptyList()
                if (timer.getTag() == "show") {
                    for (actor in list) {
                        val script = actor.getScript() as ChickenScript
                        actor.whenReady {
                            container.addChild(actor)
                            // Idle birds get a flee timer under 500 ms, so they run off almost at
                            // once. The next tick comes after 420000 ms.
                            if (!script.isBusy()) {
                                script.setFleeTimer(Random.nextInt(500))
                            }
                        }
                    }
                    timer.setTag("hide")
                    timer.setDelay(420000L)
                } else {
                    // Only at night are birds re-added, sent to graze and the tag set back to
                    // show. By day the tag stays hide, and every 600000 ms the check is made
                    // again.
                    if (!isDaytime) {
                        for (actor in list) {
                            val script = actor.getScript() as ChickenScript
                            actor.whenReady {
                                container.addChild(actor)
                                script.graze(STATE_CHICKEN_GRAZE)
                            }
                        }
                        timer.setTag("show")
                    }
                    timer.setDelay(600000L)
                }
            }
        })
        timer.start()
    }

    companion object
}
