package actions

import actors.ActorContext
import rs.lib.mp.pixi.Container

// The season scenes' behaviours: each plays its scene track on its actor (SceneTrackTask).

/** The winter run through the scene. */
class RunThroughTask(script: ActorScript, actor: ActorContext, stage: Container) :
    SceneTrackTask("run_through", actor, stage)

/** The winter jump, started while the run-through plays. */
class JumpTask(script: ActorScript, actor: ActorContext, stage: Container) :
    SceneTrackTask("jump", actor, stage)

/** The summer golden fish, on the stage of the script that runs it. */
class GoldenFishTask(script: ActorScript, actor: ActorContext) : SceneTrackTask("golden_fish", actor, script.stage)

/** The autumn leaves: the track plays n times. */
class AutumnLeavesTask(script: ActorScript, actor: ActorContext, n: Int, stage: Container) :
    SceneTrackTask("autumn_leaves", actor, stage, n)
