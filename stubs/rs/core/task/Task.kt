// Stand-in for the host engine's tasks (rs.core.task): work that starts, may take clock time,
// and calls its finish callback once when done.
package rs.core.task

import platform.Platform

class TaskEvent(val task: Task)

open class Task {
    var isStarted = false
        private set
    var isFinished = false
        private set
    private var onFinish: ((TaskEvent) -> Unit)? = null

    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinish = callback
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        doStart()
    }

    protected open fun doStart() = done()

    fun done() {
        if (isFinished) return
        isFinished = true
        onFinish?.invoke(TaskEvent(this))
    }
}

/** Finishes when every child has finished. */
class CompositeTask : Task() {
    private val children = mutableListOf<Task>()

    fun add(task: Task) {
        children.add(task)
    }

    override fun doStart() {
        if (children.isEmpty()) return done()
        for (child in children) {
            child.setOnFinishCallbackFun { if (children.all { it.isFinished }) done() }
            child.start()
        }
    }
}

/** Finishes after delayMs of clock time. */
class TimerTask(private val delayMs: Long) : Task() {
    private var elapsed = 0L
    private val tick: (Long) -> Unit = { dt ->
        elapsed += dt
        if (elapsed >= delayMs) stop()
    }

    private fun stop() {
        Platform.ticker.onTick.remove(tick)
        done()
    }

    override fun doStart() {
        if (delayMs <= 0) return done()
        Platform.ticker.onTick.add(tick)
    }
}
