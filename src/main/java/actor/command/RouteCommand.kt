package actor.command

import geom.Point2
import reporting.ErrorReporter
import rs.core.p
import util.DebugFlags
import kotlin.math.sign
import kotlin.random.Random

/**
 * Queues MoveCommands along the navigation path to a node, or to a random node from a list when
 * nodeIndex is -1.
 */
open class RouteCommand(private val nodeIndex: Int, private val targetOffset: Point2? = null, private val useOffset: Boolean = false) :
    SceneTask() {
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
        val edge = scene.navigation.findEdge(scene.footPosition) ?: return 0
        val d1 = scene.navigation.getNode(i).position + d
        val n = scene.footPosition - (d1)
        val d3 = scene.footPosition - (scene.navigation.getNode(edge.nodeA).position)

        val dn = n.dot(d3)
        val d5 = scene.footPosition - (scene.navigation.getNode(edge.nodeB).position)
        val dn1 = n.dot(d5)
        val d7 = scene.footPosition - (scene.navigation.getNode(edge.nodeA).position)
        val dn2 = d7.dot(d7)
        val d9 = scene.footPosition - (scene.navigation.getNode(edge.nodeB).position)
        val dn3 = d9.dot(d9)

        val a1a: Int
        // Within 10 units of an edge end (squared distance 100), the path starts from that end.
        if (dn2 <= 100.0f) {
            a1a = edge.nodeA
        } else if (dn3 <= 100.0f) {
            a1a = edge.nodeB
        } else if (sign(dn) == sign(dn1)) {
            val nodeDir = d1 - scene.navigation.getNode(edge.nodeA).position
            val d11 = nodeDir.dot(nodeDir)
            val d13 = d1 - (scene.navigation.getNode(edge.nodeB).position)
            val d15 = d13.dot(d13)
            a1a = if (d11 < d15) edge.nodeA else edge.nodeB
        } else {
            a1a = if (sign(dn) > 0.0f) edge.nodeA else edge.nodeB
        }
        val list: List<Int> = scene.navigation.findPath(a1a, i)
        val arrayList = ArrayList<MoveCommand>()
        if (list.isNotEmpty()) {
            // Skip the first path node when the actor already stands close to it
            var i1 = if (((scene.footPosition - (scene.navigation.getNode(list[0]).position)).distance() > 10.0f)) 0 else 1
            val i2 = list.size - 1
            // Intermediate nodes use type a; the last node always uses a1, so only the final step
            // can differ, for example to add the offset.
            for (i3 in i1 until i2) {
                val o = r(list[i3], a)
                if (a == MoveCommand.MoveType.MOVE_OFFSET) {
                    o.setOffset(d)
                }
                arrayList.add(o)
            }
            val o2 = r(list.last(), a1)
            if (a1 == MoveCommand.MoveType.MOVE_OFFSET) {
                o2.setOffset(d)
            }
            arrayList.add(o2)
            if (DebugFlags.enabled && scene.isDebug()) {
                p("===${scene.actor.name}.addRouteToNode($a1a->$i) size:${list.size}")
                val size = list.size
                var i4 = i1
                while (i4 < size) {
                    p("===    $i4) ${list[i4]}")
                    i4++
                }
            }
        } else if ((scene.footPosition - (d1)).distance() > 10.0f) {
            val o3 = r(i, a1)
            if (a1 == MoveCommand.MoveType.MOVE_OFFSET) {
                o3.setOffset(d)
            }
            arrayList.add(o3)
            if (DebugFlags.enabled && scene.isDebug()) {
                p("===${scene.actor.name}.addRouteToNode($i) size:${list.size}")
                p("===    0) $i")
            }
        }
        if (z) {
            // Inserting at the front lets this route run before commands already queued.
            scene.moveCommands.addAll(0, arrayList)
        } else {
            scene.moveCommands.addAll(arrayList)
        }
        return maxOf(list.size, arrayList.size)
    }

    override fun describe(): String {
        return description
    }

    public override fun start() {
        if (nodeIndex == -1) {
            val f = randomPoints ?: error("Required value was null.")
            // Tries up to 1000 random picks. A random node may repeat, and a pick that returns 0
            // is treated as failed.
            var i = 1000
            do {
                if (addRouteToNode(f.random(Random)) != 0) {
                    stopTracks()
                    return
                }
                i--
            } while (i != 0)
            ErrorReporter.report(IllegalStateException(scene.actor.name + " can't find route to random node, skipped"))
        } else {
            val d1 = targetOffset
            if (d1 != null) {
                if (useOffset) {
                    addRouteToNode(nodeIndex, MoveCommand.MoveType.MOVE, MoveCommand.MoveType.MOVE_OFFSET, d1, true)
                } else {
                    val a = MoveCommand.MoveType.MOVE_OFFSET
                    addRouteToNode(nodeIndex, a, a, d1, true)
                }
            } else {
                addRouteToNode(nodeIndex, MoveCommand.MoveType.MOVE, MoveCommand.MoveType.MOVE, Point2(), true)
            }
        }
        stopTracks()
    }

    protected open fun r(i: Int, type: MoveCommand.MoveType): MoveCommand {
        return MoveCommand(i, type)
    }
}
