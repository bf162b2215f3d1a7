/*
 * Wires scene actors to scripts for one season track. setTrack subscribes season-specific starters
 * to the life part's actors and then writes the scene's track settings. Each starter builds a
 * script for the actor it receives, runs that script on the actor, and then attaches a behavior or
 * task to it. setTrack removes no earlier subscriptions, and reset does nothing.
 */
package app.scripts

import actions.ActorScript
import actions.AutumnLeavesTask
import actions.GoldenFishTask
import actions.JumpTask
import actions.RunThroughTask
import dog.ScriptDogController as BehaviorScript
import app.actor.behavior.DogDrink
import app.actor.behavior.DogPlacement
import app.actor.behavior.DogStandUp
import app.cat.bench.ProfileYawnCat
import app.cat.bench.TreeBirdCat
import app.cat.bench.VillageCatActor
import actors.ActorContext
import rs.core.task.TaskEvent
import rs.core.task.TimerTask
import sequence.ActorMoveTask
import sequence.ActorSequence
import sequence.TimedMilkTask
import animation.SpineManager
import cow.ScriptCowController as AnimalScript
import village.animal.CowActor
import walk.FarWalk
import horse.ScriptHorseController as WalkScript

class TrackScriptSetup(private val life: LifePart) {
    /**
     * Winter gives the cow no starter, and the cow is the only actor left out.
     */
    private fun bindWinterEvents() {
        life.grandpaActor.subscribe { this.startRunThrough(it) }
        life.grandmaActor.subscribe { this.startWait(it) }
        life.dogActor.subscribe { this.startMilkDrinking(it) }
        life.catActor.subscribe { this.startSitting(it) }
        life.horseActor.subscribe { this.startFarWalk(it) }
    }

    /**
     * Autumn binds no grandma starter directly; setupCowActor subscribes one when the cow fires.
     */
    private fun bindAutumnEvents() {
        life.grandpaActor.subscribe { this.startAutumnLeaves(it) }
        life.cowActor.subscribe { this.setupCowActor(it) }
        life.catActor.subscribe { this.startSitIdle(it) }
        life.dogActor.subscribe { this.startStandUp(it) }
    }

    /**
     * Summer gives the cat and the horse no starter.
     */
    private fun bindSummerEvents() {
        life.grandpaActor.subscribe { this.startGoldenFish(it) }
        life.grandmaActor.subscribe { this.setupRunSequence(it) }
        life.dogActor.subscribe { this.placeActorAtStart(it) }
        life.cowActor.subscribe { this.startFarGraze(it) }
    }

    /**
     * The sequence wraps the actor it receives, but the move task is built for life.grandmaActor.
     * The script runs before the task is queued.
     */
    private fun setupRunSequence(actor: ActorContext) {
        val sequence = ActorSequence(actor)
        actor.runScript(sequence)
        val task = ActorMoveTask(sequence, life.grandmaActor)
        sequence.addTask(task)
    }

    private fun placeActorAtStart(actor: ActorContext) {
        val behaviorScript = BehaviorScript(actor)
        actor.runScript(behaviorScript)
        // The dog is placed 180 below spot 18's first coordinate and 10 below its second. For
        // example, a spot at (500, 300) puts it at worldX 320 and worldZ 290, facing direction 2,
        // before DogPlacement is added.
        val spotTarget = life.getTileMap().getSpot(18)
        val spot = spotTarget.point()
        actor.worldX = spot.coords[0] - 180f
        actor.worldZ = spot.coords[1] - 10f
        actor.visible = true
        actor.direction = 2
        val placement = DogPlacement(life.dogActor)
        behaviorScript.addBehavior(placement)
    }

    private fun startFarGraze(actor: ActorContext) {
        val animalScript = AnimalScript(actor)
        actor.runScript(animalScript)
        val cowAnimal = CowActor(life.cowActor, 0)
        // The start mode is set on the cow behavior before the behavior is handed to the script.
        cowAnimal.setStartMode("far_graze")
        animalScript.addBehavior(cowAnimal)
    }

    private fun startRunThrough(actor: ActorContext) {
        val script = ActorScript(actor)
        actor.runScript(script)
        val task = RunThroughTask(script, actor, script.stage)
        task.setTrackName("run_through")

        // The timer starts before the run-through task is queued, so the jump is timed from this
        // point and does not wait for run_through to end. When the timer finishes, startJump runs
        // a jump on the same script.
        val delayTimer = TimerTask(2700)
        delayTimer.setOnFinishCallbackFun { onFinish: TaskEvent ->
            startJump(script, actor, onFinish)
        }
        delayTimer.start()

        script.runTask(task)
    }

    /**
     * Runs a jump task named jump on the script that startRunThrough created.
     */
    private fun startJump(script: ActorScript, actor: ActorContext, onFinish: TaskEvent) {
        val task = JumpTask(script, actor, script.stage)
        task.setTrackName("jump")
        script.runTask(task)
    }

    private fun startWait(actor: ActorContext) {
        val sequence = ActorSequence(actor)
        actor.runScript(sequence)
        // The wait length is n3.y_2.d(3), the same value that startInstantMilk passes to its timed
        // milk task.
        sequence.addWait(n3.y_2.d(3))
    }

    private fun startSitIdle(actor: ActorContext) {
        val catScript = VillageCatActor(actor)
        actor.runScript(catScript)
        // Both cat starters use VillageCatActor: autumn adds TreeBirdCat, and winter adds
        // ProfileYawnCat.
        val behavior = TreeBirdCat(actor)
        catScript.addBehavior(behavior)
    }

    private fun startSitting(actor: ActorContext) {
        val catScript = VillageCatActor(actor)
        actor.runScript(catScript)
        val task = ProfileYawnCat(actor)
        catScript.addBehavior(task)
    }

    private fun startFarWalk(actor: ActorContext) {
        val script = WalkScript(actor)
        actor.runScript(script)
        // The behavior is built for life.horseActor with index 6 and is named far_walk before it
        // is added.
        val task = FarWalk(life.horseActor, index = 6)
        task.setTrackName("far_walk")
        script.addBehavior(task)
    }

    private fun startMilkDrinking(actor: ActorContext) {
        val behaviorScript = BehaviorScript(actor)
        actor.runScript(behaviorScript)
        val behavior = DogDrink(life.dogActor, 0)
        behaviorScript.addBehavior(behavior)
    }

    private fun startGoldenFish(actor: ActorContext) {
        val actorScript = ActorScript(actor)
        // The animation name is set before the script is run on the actor.
        actorScript.setAnimName("naked_flowers")
        actor.runScript(actorScript)
        val task = GoldenFishTask(actorScript, life.grandpaActor)
        task.setTrackName("goldenFish")
        actorScript.runTask(task)
    }

    private fun setupCowActor(cowActor: ActorContext) {
        val animalScript = AnimalScript(cowActor)
        cowActor.runScript(animalScript)
        // Every cow event adds another grandma subscription, so milking starts on grandma's later
        // events rather than at once.
        life.grandmaActor.subscribe { actor -> startInstantMilk(actor) }
    }

    private fun startInstantMilk(actor: ActorContext) {
        val sequence = ActorSequence(actor)
        actor.runScript(sequence)
        // The milk task targets life.grandmaActor and is queued only after the sequence is already
        // running.
        val task = TimedMilkTask(sequence, life.grandmaActor, n3.y_2.d(3))
        task.setTrackName("instant_milk")
        sequence.addTask(task)
    }

    private fun startStandUp(actor: ActorContext) {
        val behaviorScript = BehaviorScript(actor)
        actor.runScript(behaviorScript)
        val task = DogStandUp(life.dogActor)
        behaviorScript.addBehavior(task)
    }

    private fun startAutumnLeaves(actor: ActorContext) {
        val actorScript = ActorScript(actor)
        actor.runScript(actorScript)
        val stage = actorScript.stage
        val autumnLeavesTask = AutumnLeavesTask(actorScript, life.grandpaActor, 1, stage)
        autumnLeavesTask.setTrackName("autumn")
        actorScript.runTask(autumnLeavesTask)
    }

    fun reset() {}

    fun getTrackController(): SpineManager {
        return life.spineManager
    }

    fun setTrack(trackId: String) {
        // An unknown id binds nothing but still writes the settings below.
        when (trackId) {
            "winter" -> {
                bindWinterEvents()
            }
            "summer" -> {
                bindSummerEvents()
            }
            "autumn" -> {
                bindAutumnEvents()
            }
        }
        val trackController = getTrackController()
        val root = trackController.getRoot()
        val sceneTrackSettings = root.getSettings().trackSettings
        // The autumn flag is true only for "autumn". Wind strength, fade distance and density get
        // the same values on every call, whatever the track.
        sceneTrackSettings.autumn = trackId == "autumn"
        sceneTrackSettings.windStrength = 0.16f
        sceneTrackSettings.fadeDistance = 250f
        sceneTrackSettings.density = 0.5f
    }
}
