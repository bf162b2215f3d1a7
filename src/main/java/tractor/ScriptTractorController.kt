package tractor

import actors.ActorContext
import events.EventBus
import rs.lib.mp.gl.actor.ActorDirector
import walk.FarWalk

/** The tractor's script: it drives the tractor across the scene along the road when asked. */
class ScriptTractorController(actor: ActorContext) : ActorDirector(actor) {
    /** Drives in direction dir (1 toward negative x, 2 toward positive x) and warns the road's users. */
    fun act(dir: Int) {
        // dir 1 walks the road list backward.
        val drive = FarWalk(actor, "road", dir == 1)
        runScript(drive)
        // Dispatched after the drive starts, with the drive as its source and dir as its value.
        drive.getEventBus().dispatch(EventBus.Event("beware_road", drive, null, dir))
    }
}
