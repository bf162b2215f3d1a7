// Stand-in for the host's landscape part: the engine creates a part for its landscape, runs its
// load tasks, initialises, attaches, pauses, detaches and disposes it, and passes on actions and
// keys. The part draws into its own container in the landscape.
package landscape

import app.landscape.LandscapeView
import rs.core.task.Task
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.KeyboardEvent

abstract class LandscapePart(val landscape: Landscape, val path: String) {
    val container = Container()
    val appContext: LandscapeView get() = landscape.getView()
    val baseContext: Landscape get() = landscape
    var isAttached = false
        private set
    var isPlay = true
        private set
    var isDisposed = false
        private set

    init {
        container.name = path
        landscape.parts.add(this)
    }

    open fun createLoadTasks(): Task = Task()

    fun init() = doInitialize()

    fun attach() {
        landscape.container.addChild(container)
        isAttached = true
        doAfterAttach()
    }

    fun detach() {
        doDetach()
        isAttached = false
        landscape.container.removeChild(container)
    }

    fun setPaused(paused: Boolean) {
        isPlay = !paused
        doSetPaused(paused)
    }

    fun dispose() = doDispose()

    fun runAction(name: String?): Boolean = doAction(name)

    fun dispatchKey(e: KeyboardEvent) = onActionEvent(e)

    open fun doAction(name: String?): Boolean = false
    protected open fun doInitialize() {}
    protected open fun doAfterAttach() {}
    protected open fun doDetach() {}
    protected open fun doSetPaused(paused: Boolean) {}
    protected open fun onActionEvent(e: KeyboardEvent) {}

    protected open fun doDispose() {
        landscape.parts.remove(this)
        isDisposed = true
    }
}
