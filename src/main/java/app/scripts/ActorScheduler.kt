package app.scripts

/** The part's scheduled work: the scripts its actors run. dispose stops them all. */
class ActorScheduler(private val life: LifePart) {
    /**
     * Cancels only the scripts; the actors stay in the container. Children that are not
     * ActorContext, and actors with no script, are passed over.
     */
    fun dispose() {
        for (actor in life.container.children.filterIsInstance<actors.ActorContext>()) actor.script?.cancel()
    }
}
