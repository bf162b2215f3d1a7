package app.scripts

import actors.ActorContext
import app.chicken.ChickenScript
import events.EventBus
import landscape.Landscape
import navigation.TileMap
import rs.lib.mp.gl.actor.ActorUtil
import rs.lib.mp.spine.SpineObject

/** The village landscape, built for its region: its spot graph, its actors' container and factory, and its event bus. */
class VillageLandscape(private val region: VillageRegion = VillageRegion()) : Landscape() {
    private val village = Village(this)
    private val eventBus = EventBus()

    fun getVillage() = village
    fun getEventBus() = eventBus
    fun getRegion() = region

    /** The landscape's life part. */
    fun lifePart() = parts.first { it is LifePart } as LifePart
    fun getRoutes() = village.getSpots()
    fun getPasturePoints() = village.getSpots().list("pasture")

    /** The screen edges of the view, in screen units: the viewport is centred on x = 0. */
    fun getRightEdge() = getView().getModel().viewport.getWidth() / 2f
    fun getLeftEdge() = -getRightEdge()

    class Village(private val landscape: VillageLandscape) {
        // The spot map is loaded once per village; getSpots, getRoutes and getPasturePoints all
        // share this one map.
        private val spots = TileMap.load()
        private val actorFactory = ActorFactory(landscape)

        fun getSpots() = spots
        /** The container of the village's actors: the life part's. */
        fun getContainer() = landscape.lifePart().container
        fun getActorFactory() = actorFactory

        /** Sorts the village's actors in depth order again. */
        fun refresh() = ActorUtil.setup(getContainer())
    }

    /** Makes an actor with its spine model; the birds get their script at once. */
    class ActorFactory(private val landscape: VillageLandscape) {
        fun createActor(name: String): ActorContext {
            val actor = ActorContext(landscape, name, SpineObject(name))
            // The scripts of the chickens and the rooster start here; every other actor waits for
            // a controller to give it one.
            if (name == "chicken" || name == "rooster") actor.runScript(ChickenScript(actor))
            return actor
        }
    }
}
