/*
 * Plans a route over the navigation graph and queues one MoveCommand per path node on the scene's
 * move list, then ends the task. The start node is an endpoint of the edge under the foot, picked
 * by distance and by which side of the foot the target lies on. A fixed target's moves go ahead of
 * pending moves. The random-point form appends its moves and tries up to 1000 random choices
 * before reporting failure.
 */
package actor.command

import geom.Point2
import reporting.ErrorReporter
import rs.core.p
import util.DebugFlags
import kotlin.math.sign
import kotlin.random.Random

open class RouteCommand(private val nodeIndex: Int, private val targetOffset: Point2? = null, private val useOffset: Boolean = false) :
    SceneTask() {
    /**
     * Set only by the array constructor, which passes nodeIndex -1 to mark random mode.
     */
    private var randomPoints: Array<Int>? = null
    private val description = "routeToNode($nodeIndex)"

    constructor(points: Array<Int>) : this(-1) {
        this.randomPoints = points
    }

    /**
     * Returns the path length, or 1 for a direct move queued where no path exists. A zero return
     * means no edge was found, or no path exists and the actor already stands at the node.
     */
    private fun addRouteToNode(
        i: Int,
        a: MoveCommand.MoveType = MoveCommand.MoveType.MOVE,
        a1: MoveCommand.MoveType = MoveCommand.MoveType.MOVE,
        d: Point2 = Point2(),
        z: Boolean = false
    ): Int {
        // With no edge under the foot, nothing is queued.
        val edge = scene.navigation.findEdge(scene.footPosition) ?: return 0
        val target = scene.navigation.getNode(i).position + d
        val fromTarget = scene.footPosition - (target)
        val fromA = scene.footPosition - (scene.navigation.getNode(edge.nodeA).position)

        // dotA is positive when A lies on the same side of the foot as the target, and dotB
        // likewise for B.
        val dotA = fromTarget.dot(fromA)
        val fromB = scene.footPosition - (scene.navigation.getNode(edge.nodeB).position)
        val dotB = fromTarget.dot(fromB)
        val distASq = fromA.dot(fromA)
        val distBSq = fromB.dot(fromB)

        val startNode: Int
        // 100 is a squared distance, so an endpoint within 10 units of the foot is taken directly.
        if (distASq <= 100.0f) {
            startNode = edge.nodeA
        } else if (distBSq <= 100.0f) {
            startNode = edge.nodeB
        } else if (sign(dotA) == sign(dotB)) {
            val targetToA = target - scene.navigation.getNode(edge.nodeA).position
            val targetToASq = targetToA.dot(targetToA)
            val targetToB = target - (scene.navigation.getNode(edge.nodeB).position)
            val targetToBSq = targetToB.dot(targetToB)
            startNode = if (targetToASq < targetToBSq) edge.nodeA else edge.nodeB
        } else {
            // Otherwise A is taken when it lies on the target's side, and B in every other case.
            startNode = if (sign(dotA) > 0.0f) edge.nodeA else edge.nodeB
        }
        val list: List<Int> = scene.navigation.findPath(startNode, i)
        val arrayList = ArrayList<MoveCommand>()
        if (list.isNotEmpty()) {
            // Skip the first path node when the actor already stands close to it
            var firstIndex = if (((scene.footPosition - (scene.navigation.getNode(list[0]).position)).distance() > 10.0f)) 0 else 1
            val lastIndex = list.size - 1
            // Intermediate nodes use type a, while the last node always gets a1, even on a
            // one-node path. The offset d is applied only to MOVE_OFFSET moves.
            for (k in firstIndex until lastIndex) {
                val move = createMove(list[k], a)
                if (a == MoveCommand.MoveType.MOVE_OFFSET) {
                    move.setOffset(d)
                }
                arrayList.add(move)
            }
            val lastMove = createMove(list.last(), a1)
            if (a1 == MoveCommand.MoveType.MOVE_OFFSET) {
                lastMove.setOffset(d)
            }
            arrayList.add(lastMove)
            if (DebugFlags.enabled && scene.isDebug()) {
                p("===${scene.actor.name}.addRouteToNode($startNode->$i) size:${list.size}")
                val size = list.size
                var k = firstIndex
                while (k < size) {
                    p("===    $k) ${list[k]}")
                    k++
                }
            }
        } else if ((scene.footPosition - (target)).distance() > 10.0f) {
            val move = createMove(i, a1)
            if (a1 == MoveCommand.MoveType.MOVE_OFFSET) {
                move.setOffset(d)
            }
            arrayList.add(move)
            if (DebugFlags.enabled && scene.isDebug()) {
                p("===${scene.actor.name}.addRouteToNode($i) size:${list.size}")
                p("===    0) $i")
            }
        }
        // With z, the new moves go before any already queued, so they run next.
        if (z) {
            scene.moveCommands.addAll(0, arrayList)
        } else {
            scene.moveCommands.addAll(arrayList)
        }
        // Example: a 4-node path whose first node is skipped queues 3 moves but returns 4.
        return maxOf(list.size, arrayList.size)
    }

    override fun describe(): String {
        return description
    }

    public override fun start() {
        if (nodeIndex == -1) {
            val points = randomPoints ?: error("Required value was null.")
            var i = 1000
            do {
                if (addRouteToNode(points.random(Random)) != 0) {
                    stopTracks()
                    return
                }
                i--
            } while (i != 0)
            ErrorReporter.report(IllegalStateException(scene.actor.name + " can't find route to random node, skipped"))
        } else {
            val offset = targetOffset
            if (offset != null) {
                // useOffset offsets only the final move; the other branch offsets every move along
                // the path.
                if (useOffset) {
                    addRouteToNode(nodeIndex, MoveCommand.MoveType.MOVE, MoveCommand.MoveType.MOVE_OFFSET, offset, true)
                } else {
                    val a = MoveCommand.MoveType.MOVE_OFFSET
                    addRouteToNode(nodeIndex, a, a, offset, true)
                }
            } else {
                addRouteToNode(nodeIndex, MoveCommand.MoveType.MOVE, MoveCommand.MoveType.MOVE, Point2(), true)
            }
        }
        stopTracks()
    }

    /**
     * Open, so a subclass can supply its own MoveCommand variant for each path node.
     */
    protected open fun createMove(i: Int, type: MoveCommand.MoveType): MoveCommand {
        return MoveCommand(i, type)
    }
}
