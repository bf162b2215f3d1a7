package sequence

import actions.SceneTrackTask
import actors.ActorContext

/** The summer run sequence's move: it plays the actor's "move" scene track unless another is set. */
class ActorMoveTask(sequence: ActorSequence, actor: ActorContext) : SceneTrackTask("move", actor) {
    init {
        // The "move" track is set at construction, so this task plays it.
        setTrackName("move")
    }
}
