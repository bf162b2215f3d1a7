package navigation

import geom.Point2
import java.util.PriorityQueue

/**
 * The village's spot graph: numbered spots with an (x, z) position and the edges between them,
 * read from the resource village/spots.txt. A sub-graph keeps the given spots and the edges among
 * them.
 */
class TileMap(val spots: Map<Int, Spot>, val edges: List<Edge>, private val lists: Map<String, List<Int>> = emptyMap()) {
    class Spot(val id: Int, @get:JvmName("positionValue") val position: Point2) {
        fun getPosition() = position.copy()
        fun position() = position.copy()
        fun location() = position.copy()
        fun point() = position.copy()
    }

    class Edge(val nodeA: Int, val nodeB: Int)

    /**
     * Throws for an unknown id; the four aliases below all go through it.
     */
    fun getNode(id: Int): Spot = spots[id] ?: error("no spot $id")
    fun getSpot(id: Int) = getNode(id)
    fun spot(id: Int) = getNode(id)
    fun getPoint(id: Int) = getNode(id)
    fun getTile(id: Int) = getNode(id)

    /**
     * Throws for an unknown list name.
     */
    fun list(name: String): List<Int> = lists[name] ?: error("no list $name")

    /** The edge nearest to p, or null for a graph with no edges. */
    fun findEdge(p: Point2): Edge? = edges.minByOrNull { closestOnEdge(it, p).minus(p).distance() }

    private fun closestOnEdge(e: Edge, p: Point2): Point2 {
        val a = getNode(e.nodeA).position
        val ab = getNode(e.nodeB).position - a
        val len = ab.dot(ab)
        // Projects p onto ab and clamps it to the segment; a zero-length edge yields a. Example: a
        // (0,0), b (10,0), p (4,3) gives t 0.4 and the point (4,0).
        val t = if (len < 1e-9f) 0f else ((p - a).dot(ab) / len).coerceIn(0f, 1f)
        return a + ab * t
    }

    /** The nearest point of the graph's edges (or spots, where it has no edges) to p. */
    fun nearestPoint(p: Point2): Point2 =
        if (edges.isEmpty()) spots.values.minBy { (it.position - p).distance() }.position.copy()
        else closestOnEdge(findEdge(p)!!, p)

    /** The id among candidates whose spot is nearest to p. */
    fun findNearestPoint(p: Point2, candidates: IntArray): Int = candidates.minBy { (getNode(it).position - p).distance() }

    /** The shortest path from a to b as spot ids, both ends included; empty when b can't be reached. */
    fun findPath(a: Int, b: Int): List<Int> {
        val dist = mutableMapOf(a to 0f)
        val prev = mutableMapOf<Int, Int>()
        val queue = PriorityQueue<Pair<Int, Float>>(compareBy { it.second })
        queue.add(a to 0f)
        while (queue.isNotEmpty()) {
            val (n, d) = queue.poll()
            // Once b is polled its distance is final, so the search stops there.
            if (n == b) break
            // Skips a stale queue entry for a node that was already reached by a shorter path.
            if (d > (dist[n] ?: Float.MAX_VALUE)) continue
            // Every edge is scanned for each polled node, so the cost grows with edges times
            // nodes.
            for (e in edges) {
                val m = if (e.nodeA == n) e.nodeB else if (e.nodeB == n) e.nodeA else continue
                val nd = d + (getNode(m).position - getNode(n).position).distance()
                if (nd < (dist[m] ?: Float.MAX_VALUE)) {
                    dist[m] = nd
                    prev[m] = n
                    queue.add(m to nd)
                }
            }
        }
        // An a equal to b is in dist, so it yields [a].
        if (b !in dist) return emptyList()
        val path = mutableListOf(b)
        // Follows prev back from b; every node in dist except a has a prev entry.
        while (path.last() != a) path.add(prev[path.last()]!!)
        return path.reversed()
    }

    /**
     * The lists are not carried over, so list() on a sub-graph always throws.
     */
    fun subGraph(ids: List<Int>) = TileMap(spots.filterKeys { it in ids }, edges.filter { it.nodeA in ids && it.nodeB in ids })

    /** The area of the given spots: the sub-graph that a walk is kept inside. */
    fun createArea(ids: List<Any>) = subGraph(ids.map { (it as Number).toInt() })

    companion object {
        fun load(resource: String = "/village/spots.txt"): TileMap {
            val spots = mutableMapOf<Int, Spot>()
            val edges = mutableListOf<Edge>()
            val lists = mutableMapOf<String, List<Int>>()
            val text = TileMap::class.java.getResource(resource)?.readText() ?: error("missing $resource")
            // Blank lines and lines starting with # are skipped.
            for (line in text.lines().filter { it.isNotBlank() && !it.startsWith("#") }) {
                val w = line.trim().split(Regex("\\s+"))
                // Unknown keywords are ignored, a malformed number throws, and a repeated spot id
                // keeps the last one.
                when (w[0]) {
                    "spot" -> spots[w[1].toInt()] = Spot(w[1].toInt(), Point2(w[2].toFloat(), w[3].toFloat()))
                    "edge" -> edges.add(Edge(w[1].toInt(), w[2].toInt()))
                    "list" -> lists[w[1]] = w.drop(2).map { it.toInt() }
                }
            }
            return TileMap(spots, edges, lists)
        }
    }
}
