package app.scripts

import actors.ActorContext
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineObject

/**
 * Loads the scenery's spines (door, well, stump, tree, tree_add, snowman), creates the eight
 * actors of the part at their spots and attaches the scenery to the part's container.
 */
class SpineBinder(private val life: LifePart) {
    /**
     * Filled by the load tasks; createOthers reads "door" from here.
     */
    private val loaded = mutableMapOf<String, SpineObject>()
    private val village get() = life.villageLandscape.getVillage()

    /**
     * The task finishes within doStart: the spine is stored before onLoaded runs, so a callback
     * can already find it here.
     */
    private fun load(name: String, onLoaded: (SpineObject?) -> Unit): Task = object : Task() {
        override fun doStart() {
            val spine = SpineObject(name)
            // Loading a name twice replaces the earlier spine; only the last one is kept.
            loaded[name] = spine
            onLoaded(spine)
            done()
        }
    }

    fun loadDoor(onLoaded: (SpineObject?) -> Unit) = load("door", onLoaded)
    fun loadWell(onLoaded: (SpineObject?) -> Unit) = load("well", onLoaded)
    fun loadStump(onLoaded: (SpineObject?) -> Unit) = load("stump", onLoaded)
    fun loadTree(onLoaded: (SpineObject?) -> Unit) = load("tree", onLoaded)
    fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit) = load("tree_add", onLoaded)
    fun loadSnowman(onLoaded: (SpineObject?) -> Unit) = load("snowman", onLoaded)

    /**
     * Actors start hidden; a script's AnimScript shows them when its first clip plays.
     */
    private fun create(name: String, spot: Int): ActorContext {
        val actor = village.getActorFactory().createActor(name)
        // Only x and z are set from the spot; the spot id must exist in the village's map.
        actor.worldPositionXZ = village.getSpots().getSpot(spot).getPosition()
        actor.isVisible = false
        // Added to the part's container, so ActorScheduler.dispose reaches their scripts.
        life.container.addChild(actor)
        return actor
    }

    fun createGrandpa() = create("grandpa", 2)
    fun createDog() = create("dog", 0)
    fun createHorse() = create("horse", 31)
    fun createCow() = create("cow", 39)
    fun createPig() = create("pig", 19)
    fun createCat() = create("cat", 5)
    fun createTractor() = create("tractor", 24)
    fun createGrandma() = create("grandma", 3)

    /** Scenery: an actor named name_spn at a spot that shows the spine and plays its idle clip. */
    private fun <T : Actor> attach(actor: T, name: String, spine: SpineObject, spot: Int): T {
        // The "_spn" suffix sets scenery apart from the actors made by create, whose names are
        // bare.
        actor.name = "${name}_spn"
        actor.addChild(spine)
        // The spine is both the child that is drawn and the actor's content.
        actor.content = spine
        actor.worldPositionXZ = village.getSpots().getSpot(spot).getPosition()
        // A spine with no "idle" clip is left without an animation on track 0.
        if (spine.state.hasAnimation("idle")) spine.state.setAnimation(0, "idle", true)
        life.container.addChild(actor)
        return actor
    }

    /** The door, which the door controller swings. */
    fun createOthers() {
        // The door's load task must have run first, or getValue throws NoSuchElementException.
        attach(Actor(), "door", loaded.getValue("door"), 36)
    }

    fun attachWell(spine: SpineObject) = attach(Actor(), "well", spine, 33)
    fun attachStump(spine: SpineObject) = attach(Actor(), "stump", spine, 35)

    /** The tree sways on track 1 as the wind blows (LifePart sets the sway's strength). */
    fun attachTree(spine: SpineObject): ActorContext {
        // The tree is an ActorContext rather than a plain Actor, and it shares spot 8 with
        // tree_add.
        val tree = attach(ActorContext(life.landscape, "tree", spine), "tree", spine, 8)
        // Track 1 plays on top of the idle loop on track 0, so both run at once.
        spine.state.setAnimation(1, "wind", true)
        return tree
    }

    fun attachTreeAdd(spine: SpineObject) = attach(Actor(), "tree_add", spine, 8)

    fun attachSnowman(spine: SpineObject?) {
        // A null spine means no snowman: nothing is attached.
        if (spine != null) attach(Actor(), "snowman", spine, 6)
    }
}
