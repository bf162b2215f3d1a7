package grandpa

import actors.ActorContext
import app.actor.behavior.HumanInteractionActor
import app.scripts.ActorController
import app.scripts.Human
import app.scripts.VillageLandscape
import bench.BenchGrandma
import characters.Artist
import characters.Grandpa
import command.FinishCommand
import events.EventBus
import rs.lib.mp.gl.actor.ActorDirector
import scene.pairing.AFirstSceneBehavior
import scene.pairing.BFirstSceneBehavior
import scene.pairing.MonaLisaBehavior
import scene.pairing.PairBehavior.StartMode
import script.ScriptEvent
import walk.FarWalk
import kotlin.time.Duration

/**
 * The grandpa's script: each action runs a Grandpa (the Artist for painting) that walks him to the
 * action's spot, plays its clips and ends there, which leaves the grandpa free for the next one.
 * An int tells how many times the main clip plays, a duration how long; with 0 (as `bench` and
 * `artist` are run) the main clip holds until another action, a scene or the dog's visit takes him.
 * A callback runs when the action has ended by itself (not when the detach cancels it).
 */
open class ScriptGrandpaController(actor: ActorContext) : ActorDirector(actor) {
    /** Queues on script the action's walk and clips (see Action) and its end. */
    fun queueAction(script: ActorController, name: String, times: Int = 1, onArrival: (() -> Unit)? = null) {
        // getValue throws for a name that is not in actions.
        actions.getValue(name).queue(script, times, onArrival)
        // The finish is queued last, after the outro, and it is what ends the script and frees the
        // grandpa.
        script.addTask(FinishCommand())
    }

    /**
     * Runs the action on script; once it has ended by itself, the bus hears that he is done there
     * ("disappear") and onEnd runs.
     */
    private fun perform(script: ActorController, name: String, times: Int = 1, onArrival: (() -> Unit)? = null, onEnd: () -> Unit = {}) {
        queueAction(script, name, times, onArrival)
        // A cancelled script neither dispatches "disappear" nor runs onEnd; only an end by itself
        // does both.
        runScript(script) {
            if (!it.isCancelled) {
                script.eventBus().dispatch(EventBus.Event("disappear", script))
                onEnd()
            }
        }
    }

    /** Once partner's script ends, script goes too when the scene it had with it leaves it nothing to do. */
    private fun leaveWith(script: ActorController, partner: ScriptEvent) {
        // Pushes only while script still runs and no scene links it, so a script that has already
        // ended or is still in a scene is left alone.
        partner.onFinish.add { if (script.isRunning && script.linkedScripts.isEmpty()) script.pushCommand(FinishCommand()) }
    }

    /**
     * The clip length is read from the grandpa's own model.
     */
    private fun times(name: String, time: Duration) = actions.getValue(name).times(actor.model, time)

    fun runTask(task: ScriptEvent) = runScript(task)

    /**
     * The grandpa plays with the dog for time, and the dog comes to visit him: he waits for the
     * visit (GrandparentVisitBehavior) and goes once it is over, or once the dog has given up.
     */
    fun playWithDog(dogActor: ActorContext, time: Duration, callback: () -> Unit) {
        val grandpa = Grandpa(actor)
        // Queued through Action directly, so no FinishCommand follows; he ends only through
        // leaveWith once the visit is over.
        actions.getValue("dog_play").queue(grandpa, times("dog_play", time))
        runScript(grandpa) { if (!it.isCancelled) callback() }
        val visit = HumanInteractionActor(dogActor, Human.GRANDPA)
        leaveWith(grandpa, visit)
        val dog = dogActor.script as? ActorDirector
        // The visit runs under the dog's director when it has one, else straight on the dog's
        // actor.
        if (dog != null) dog.runScript(visit) else dogActor.runScript(visit)
    }

    /** He chases the pig: as he comes to it, it runs off ahead of him along its route and stops at the end. */
    fun chasePig() {
        // The cast throws when the landscape is not a VillageLandscape.
        val pig = (actor.landscape as VillageLandscape).lifePart().pigActor
        // The pig starts its run only on his arrival, so it flees as he comes.
        perform(Grandpa(actor), "pig_chase", onArrival = { pig.runScript(FarWalk(pig, "pig").apply { setMoveMode("run") }) })
    }

    fun flyKite() = perform(Grandpa(actor), "kite")

    /** The Artist paints alone. */
    fun paint(times: Int) = perform(Artist(actor), "artist", times)

    /** The Mona Lisa: the Artist walks to his easel and paints grandma, who sits on the bench; onEnd runs when he is done. */
    fun paintMona(grandma: BenchGrandma, onEnd: () -> Unit) {
        val artist = Artist(actor)
        // Only the walk is queued here, with no clips and no FinishCommand; the artist ends
        // through leaveWith once the grandma's script ends and no scene links him.
        actions.getValue("artist").walk(artist)
        MonaLisaBehavior(artist, grandma, StartMode.B).start()
        leaveWith(artist, grandma)
        // Started only after the scene and the leave rule are set up.
        runScript(artist) { if (!it.isCancelled) onEnd() }
    }

    fun sunbathe(times: Int) = perform(Grandpa(actor), "sunbathe", times)

    /** Ducks (true) or swims. */
    fun swim(duck: Boolean) = perform(Grandpa(actor), if (duck) "duck" else "swim")

    /**
     * With the grandma sitting on the bench when he gets there, he sits down by her in the scene
     * that he leads (AFirstSceneBehavior); else he sits alone, and "grandpa_bench" stands on the
     * village's bus until he goes.
     */
    fun sitOnBench(times: Int) {
        val grandpa = Grandpa(actor)
        // The bus is taken here so that the finish listener below can clear the flag.
        val bus = grandpa.eventBus()
        perform(grandpa, "bench", times, onArrival = {
            val grandma = benchGrandma()
            if (grandma == null) {
                // This flag is what benchJoined checks when the grandma sits down later.
                bus.setEvent("grandpa_bench", true)
            } else {
                // She was there first, so he leads the scene.
                AFirstSceneBehavior(grandpa, grandma, StartMode.BOTH).start()
                leaveWith(grandpa, grandma)
            }
        })
        // Clears the flag however the grandpa's script finishes, so a later grandma doesn't join a
        // grandpa who has gone.
        grandpa.onFinish.add { bus.setEvent("grandpa_bench", false) }
    }

    /** The grandma has sat down on the bench: with the grandpa sitting there alone, she leads the scene that follows. */
    fun benchJoined(grandma: BenchGrandma) {
        // Only a Grandpa child can be sitting on the bench; with any other child she simply sits
        // alone.
        val grandpa = child as? Grandpa ?: return
        // Only sitOnBench sets this flag, and only when he found the bench empty.
        if (!grandma.eventBus().hasEvent("grandpa_bench")) return
        // He was there first, so she leads.
        BFirstSceneBehavior(grandpa, grandma, StartMode.BOTH).start()
        leaveWith(grandpa, grandma)
    }

    /** The grandma's script while she sits on the bench and is in no scene, or null. */
    private fun benchGrandma(): BenchGrandma? {
        val script = (actor.scriptOf("grandma") as? ActorDirector)?.child as? BenchGrandma
        // A grandma who is already in a scene (with linked scripts) or no longer running is not
        // taken.
        return script?.takeIf { it.isRunning && it.linkedScripts.isEmpty() }
    }

    /** Sits with item 1 (the guitar), 2 (the balalayka) or 3 (the book, which falls at the end). */
    fun sitWithItem(item: Int, times: Int) = perform(Grandpa(actor), listOf("guitar", "balalayka", "book")[item - 1], times)

    /** Looks up at the tree and shakes it. */
    fun visitTree(times: Int) = perform(Grandpa(actor), "tree", times)

    fun dig(times: Int) = perform(Grandpa(actor), "spade", times)

    /**
     * callback runs only when the snowman action ends by itself, not on cancel.
     */
    fun buildSnowman(time: Duration, callback: () -> Unit) = perform(Grandpa(actor), "snowman", times("snowman", time), onEnd = callback)

    fun doYoga(times: Int) = perform(Grandpa(actor), "yoga", times)

    /**
     * The duration is turned into a clip count, at least one.
     */
    fun drinkCup(time: Duration) = perform(Grandpa(actor), "cup", times("cup", time))

    fun playTambourine(times: Int) = perform(Grandpa(actor), "tamburin", times)

    fun carryBucket() = perform(Grandpa(actor), "bucket")

    fun mow() = perform(Grandpa(actor), "scythe")

    /** The grandpa's test walk. */
    fun runTest() = runTask(GrandpaScriptTask(this, actor))

    fun turnAround() = perform(Grandpa(actor), "turns")

    fun rideSleigh(times: Int) = perform(Grandpa(actor), "sleigh", times)

    fun chopWood() = perform(Grandpa(actor), "axe")

    fun workout(times: Int) = perform(Grandpa(actor), "workout", times)

    fun think(times: Int) = perform(Grandpa(actor), "thinking", times)

    fun fish(times: Int) = perform(Grandpa(actor), "fish", times)

    fun pickMushrooms(times: Int) = perform(Grandpa(actor), "mushroom", times)

    fun skate(times: Int) = perform(Grandpa(actor), "skating", times)

    fun ski(times: Int) = perform(Grandpa(actor), "ski", times)

    /** Waves times times, facing direction (1 toward negative x, 2 toward positive x). */
    fun wave(times: Int, direction: Int) {
        val grandpa = Grandpa(actor)
        // The facing is set once he has arrived, before the clips start.
        perform(grandpa, "wave", times, onArrival = { grandpa.setDirection(direction) })
    }

    /**
     * Keys are the names that perform, queueAction and times look up; any other name throws.
     */
    companion object {
        /** The actions by the names of LifePart.doAction. */
        private val actions = mapOf(
            "dog_play" to Action(0, "dog/play"),
            "pig_chase" to Action(19, "pig/chase"),
            "kite" to Action(23, "kite/fly"),
            "artist" to Action(8, "artist/monalisa/paint", intro = "artist/monalisa/start", outro = "artist/monalisa/finish"),
            "sunbathe" to Action(21, "sunbathe/lie"),
            "duck" to Action(12, "swim/duck"),
            "swim" to Action(12, "swim/swim"),
            "bench" to Action(34, "bench/sit", intro = "bench/come_sit"),
            "guitar" to Action(35, "guitar/play", intro = "item/sit_down", outro = "item/stand_up"),
            "balalayka" to Action(35, "balalayka/play", intro = "item/sit_down", outro = "item/stand_up"),
            "book" to Action(35, "book/read", intro = "item/sit_down", outro = "book/fall", event = "book_fall"),
            "tree" to Action(8, "tree/look_up", outro = "tree/shake", event = "tree_shake"),
            "spade" to Action(4, "spade/dig"),
            "snowman" to Action(6, "snowman/build"),
            "yoga" to Action(21, "yoga/pose"),
            "cup" to Action(1, "cup/drink"),
            "tamburin" to Action(23, "tambourine/play"),
            "bucket" to Action(33, "bucket/carry"),
            "scythe" to Action(30, "scythe/mow"),
            "pa_test" to Action(2, "test/default"),
            "turns" to Action(2, "turns/turn_around"),
            "sleigh" to Action(29, "sleigh/ride"),
            "axe" to Action(5, "axe/chop"),
            "workout" to Action(23, "workout/exercise"),
            "thinking" to Action(1, "thinking/think"),
            "fish" to Action(12, "fish/wait", intro = "fish/cast", outro = "fish/pull"),
            "mushroom" to Action(24, "mushroom/pick"),
            "skating" to Action(22, "skating/skate"),
            "ski" to Action(10, "ski/ski"),
            "wave" to Action(9, "wave/wave")
        )
    }
}
