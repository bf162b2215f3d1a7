package actor.command

/** The cat is done with the milk: the bowl is taken away and the drinking script ends. */
class ClearMilkCommand : SceneTask() {
    override fun describe() = "clearMilk"

    override fun start() {
        // The bowl is cleared before the script finishes, so nothing left in the script sees it.
        scene.landscape.lifePart().milkSupply().clear()
        scene.finish()
    }
}
