/*
 * Drives a wandering cat across four walk levels, each with its own spot list, and moves it
 * between levels through Z transitions. onStart places the cat according to the entrance location
 * and start type. Each onUpdate then either runs an active pending script's track and applies one
 * of its outcomes, or queues an idle followed by an equally likely choice of entering the next
 * level, leaving for the previous one, or routing through the current spots. Level changes apply
 * as soon as the tasks are queued, so later calls already see the new spot list. Subscribed events
 * can end or redirect queued work.
 */
package app.cat.bench

import actor.command.AnimationTask
import actor.command.DelayTask
import actor.command.EndScript
import actor.command.GoTask
import actor.command.MoveCommand
import actor.command.RouteCommand
import actor.command.SceneTask
import actor.command.StartMoveCommand
import actor.command.StopMoveCommand
import actor.command.ZTransition
import app.scripts.ActorController
import app.scripts.CharacterScriptBase
import app.scripts.LocomotionScript
import app.scripts.ScreenMetrics
import app.scripts.SpotPlacement
import app.scripts.WalkLevel
import chance.SelectUtil
import util.WeightedPicker
import actors.ActorContext
import events.EventBus
import geom.Point2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import rs.core.p
import util.DirectionUtils

internal class WalkerScript(actor: ActorContext, private val startType: Int) : CatBehavior(actor), EventBus.EventListener<EventBus.Event> {
    companion object {
        /**
         * Indexed by WalkLevel.index(). Each list is the spot route for one level, and its first
         * and last entries act as that level's two ends for entrance routing and bench placement.
         */
        private val spotsByLevel = arrayOf(
            listOf(5, 0, 23, 1),
            listOf( 35, 8 ),
            listOf( 36, 9, 34, 2, 3 ),
            listOf( 15, 11 )
        )

        /**
         * Matches the repeated step of the tree-shake idle, so a queued shake can be detected and
         * ended.
         */
        private fun isWalkStep(it: SceneTask) = it is CatAction && it.actionIndex == 1

        /**
         * If i is 1, the cat goes via spot 9 to backyard spot 15; any other value goes via spot 2
         * to spot 11. The final move stops 100 units against sign(i) from that spot.
         */
        private fun transitionToBackyard(i: Int, walker: WalkerScript) {
            val spotIndex = if (i == 1) 15 else 11
            walker.goToSpot(if (i == 1) 9 else 2)
            walker.addTask(StartMoveCommand())
            walker.addTask(ZTransition("walk/transition/0_bench_to_0_backyard", "motion", spotIndex, true))
            walker.moveToSpot(spotIndex, DirectionUtils.sign(i) * -100f, 0f)
        }

        private const val Idle_JumpingButterfly: Int = 1
        private const val Idle_LiesDown: Int = 2
        private const val Idle_ShakesOff: Int = 4
        private const val Idle_Stretching: Int = 5
        private const val Idle_TurnBackAndBack: Int = 6
        private const val Idle_YawnsInProfile: Int = 7
        private const val Idle_TreeShake: Int = 8
        private const val Idle_TreeBird: Int = 9
        private const val Idle_Circle: Int = 0
    }
    /**
     * Set from outside. onUpdate runs it once if it is still active and clears it either way.
     */
    private var pendingScript: CharacterScriptBase? = null
    /**
     * Set by the tree_shake event and cleared only when the grandpa actor disappears. While it is
     * set, both tree idles queue nothing.
     */
    private var treeShaken = false
    /**
     * 0 places the cat on the level entrance and 1 enters from the backyard; any other value
     * throws in onStart.
     */
    private var entranceLocation = 0
    private var spots: Array<Int> = arrayOf()
    private var level: WalkLevel = WalkLevel.UNDEF

    fun getLevel(): WalkLevel = level

    /**
     * The early return keeps spots unchanged when the level does not change. Otherwise spots is
     * replaced by that level's list, so the level needs an entry in spotsByLevel.
     */
    fun setLevel(value: WalkLevel) {
        if (level == value) return;
        level = value
        spots = spotsByLevel[value.index()].toTypedArray()
    }

    init {
        // ROAD is the default, so entranceLocation 1 needs setLevel(BACKYARD) before onStart.
        setLevel(WalkLevel.ROAD)
    }

    fun setPendingScript(script: CharacterScriptBase?) {
        pendingScript = script
    }

    fun setEntranceLocation(i: Int) {
        entranceLocation = i
    }

    override fun onUpdate() {
        val pending = pendingScript
        if (pending != null) {
            if (pending.isActive) {
                // The pending script must belong to the current level, or check throws
                // IllegalStateException.
                check(pending.level() == level)
                // The callback runs after the track and still sees pendingScript set, so
                // playTransition can use its paired animation.
                runChild(pending.track, { _ ->
                    val outcome = SelectUtil.randomItem(pending.outcomes()).toInt()
                        when(outcome) {
                            1 -> {
                                if (pending.hasStartTurn()) {
                                    addTask(pending.startTurn(1))
                                }
                                goToSpot(spots.first())
                            }
                            3 -> {
                                if (level == WalkLevel.BENCH) {
                                    playTransition(if (view.getWorldX() > 0f) 2 else 1)
                                }
                            }
                        }
                    pendingScript = null
                })
                // Returning skips the idle and the level choice for this cycle.
                return
            } else {
                // An inactive pending script is dropped and the normal idle cycle runs.
                pendingScript = null
            }
        }
        playIdle()
        // With equal weights, entering, leaving and walking each have a one-in-three chance.
        val n = WeightedPicker(
            arrayOf(
                Pair(1f, 0),
                Pair(1f, 1),
                Pair(1f, 2)
            )
        ).pick().toInt()
        when(n) {
            0 -> enterLevel()
            1 -> leaveLevel()
            2 -> walkToSpots()
        }
    }

    override fun unsubscribeEvents() {
        events().unsubscribe(this)
    }

    override fun subscribeEvents() {
        events().subscribe("beware_road", this)
        events().subscribe("tree_shake", this)
        events().subscribe("disappear", this)
    }

    override fun onStart() {
        // Direction is set before placement because enterFromBackyard reads direction().
        prepare()
        setDirection(startType)
        updateFacing()
        onStartLocation()
    }

    private fun onStartLocation() {
        when(entranceLocation) {
            0 -> placeOnEntrance()
            1 -> {
                // Entering from the backyard is valid only when the level was set to BACKYARD
                // beforehand.
                check(level == WalkLevel.BACKYARD)
                enterFromBackyard()
            }
            else -> throw IllegalStateException("Unexpected entranceLocation")
        }
    }

    override fun onEvent(event: EventBus.Event) {
        if (isDebug()) p("===" + view.getName() + ".onEvent(" + event.name() + ")")
        when(event.name()) {
            "tree_shake" -> {
                treeShaken = true
                // The script ends only while a shake step is queued, which cuts the shake sequence
                // short.
                if (hasTask { isWalkStep(it) }) {
                    interrupt(EndScript())
                }
            }
            "disappear" -> {
                // A disappear event without a source throws.
                val source = event.source() ?: error("Required value was null.")
                if (source.view == scene().grandpaActor) {
                    treeShaken = false
                }
            }
            "beware_road" -> {
                // The cat is projected onto the slot subgraph, and its vertical distance d to that
                // point is measured. Within 20 units, it is pushed to exactly 20 on the same side:
                // d = 5 gives dy = 20 and goalZ = z + 15, while d = -8 gives dy = -20 and goalZ =
                // z - 12. Farther cats are left alone.
                val floor = spotGraph().subGraph(scene().getSlotIndices())
                val roadPoint = floor.nearestPoint(position())
                val dyFromCatToFlagstadesBottom = position().coords()[1] - roadPoint.coords()[1]
                val flagstadesHeight = 20f
                val dy = if (dyFromCatToFlagstadesBottom < 0f) -flagstadesHeight else flagstadesHeight
                if (abs(dyFromCatToFlagstadesBottom) > abs(dy)) return
                val goalZ = view.getWorldZ() + (dy - dyFromCatToFlagstadesBottom)
                setTargetZ(goalZ)
                setSettleTime(2f)
                val maxDx = 250f
                val currentDir = direction()
                // Looks for a slot within 250 units in the current direction. If none is found,
                // only the Z target and settle time remain set.
                val i: Int = scene().findClosestSlot(position(), currentDir, maxDx)
                if (i < 0) return
                // Existing tasks are cancelled, so the move to the slot, kept dy off the road,
                // runs next and then the script ends.
                cancelTasks()
                addTask(StartMoveCommand(true))
                moveToSpot(i, 0f, dy)
                addTask(StopMoveCommand())
                interrupt(EndScript())
            }
        }
    }

    private fun enterFromBackyard() {
        // Direction 1 enters at spot 15 and any other direction at spot 11, placed 100 units
        // behind the cat's facing sign.
        val spotIndex = if (direction() == 1) 15 else 11
        placeAt(spotIndex, DirectionUtils.sign(direction()) * -100f)
        // A pending script may supply its own entry animation. Otherwise the default
        // backyard-to-bench transition toward spot 9 plays.
        val enterTransition = pendingScript?.createAnim(entranceLocation)
        if (enterTransition != null) {
            enterTransition.invoke()
        } else {
            addTask(ZTransition("walk/transition/0_backyard_to_0_bench", "motion", 9, true))
        }
        val pending = pendingScript
        if (pending != null) {
            // The cat walks to the pending placement while facing away from the entry direction.
            walkToSpot(DirectionUtils.opposite(direction()), pending)
        }
        // The cat ends on the level before BACKYARD.
        setLevel(level.previous())
    }

    private fun placeOnBench() {
        // Start type 2 uses the level's last spot and other types use the first. A pending script
        // replaces that spot with its own placement and turns off inertia.
        val bridgeSpotIndex = if (startType == 2) spots.last() else spots.first()
        val defaultBridgeSpot = SpotPlacement(bridgeSpotIndex)
        var spot: SpotPlacement = defaultBridgeSpot
        val pending = pendingScript
        if (pending != null) {
            setInertiaMode(ActorController.InertiaMode.NO_INERTIA)
            spot = pending
        }
        // The bench height comes from spot 34 and is used only for start type 2.
        val benchZ = spotGraph().spot(34).location().coords()[1]
        setDirection(startType)
        updateFacing()
        var x: Float
        var z: Float
        val targetX: Float

        val point = spotGraph().spot( spot.spotId()).location()
        // The target point is the chosen spot plus the placement's offsets for this start type.
        x = point.coords()[0] + spot.offsetX(startType)
        z = point.coords()[1] + spot.offsetZ()

        // Start type 2 enters from the origin screen edge at bench height, no farther than 100
        // past the target x. If world x is still more than 800 from zero, a run is queued first,
        // with an x offset of targetX - x from the spot.
        if (startType == 2) {
            view.setWorldZ(benchZ)
            view.setScreenX(scene().localOriginX - view.getScreenWidth() / 2)
            view.setWorldX(min(view.getWorldX(), x + 100f))
            if (abs(view.getWorldX()) > 800f) {
                targetX = 600f * -DirectionUtils.sign(startType)
                val animTask = AnimationTask("run")
                addTask(animTask)
                moveToSpot(spot.spotId(), targetX - x, view.getWorldZ() - z)
            }
        } else {
            // Other start types enter from the right edge, and the farther that edge lies beyond
            // the stage width, the farther the cat starts from spot 25. More than 200 past queues
            // a run to spot 25 + (400, 150) and raises Z by 400. More than 100 past moves to spot
            // 25 + (150, 20) and raises Z by 250. Up to 100 past uses spot 25's Z; otherwise the
            // target spot's Z is used.
            val endPoint = spotGraph().spot(25).location()
            var nominalZ = endPoint.coords()[1]
            val cameraX = scene().localRightX + view.getScreenWidth() / 2
            if (cameraX > maxStageX() + 200) {
                targetX = 400f
                val animTask = AnimationTask("run")
                addTask(animTask)
                moveToSpot(25, targetX, 150f)
                nominalZ += 400f
            } else if (cameraX > maxStageX() + 100) {
                moveToSpot(25, 150f, 20f)
                nominalZ += 250f
            } else if (cameraX > maxStageX()) {
                nominalZ = 0f + endPoint.coords()[1]
            } else {
                nominalZ = point.coords()[1]
            }

            view.setWorldZ(nominalZ)
            view.setScreenX(cameraX)
            // World x is raised to at least 100 past the target.
            view.setWorldX(max(view.getWorldX(), x + 100f))
            // When the cat is still beyond spot 25's x, it first walks to that x at the target Z
            // without stopping.
            if (view.getWorldX() > endPoint.coords()[0]) {
                addTask(AnimationTask("walk"))
                val dstPoint = Point2(endPoint.coords()[0], z)
                val goTask = GoTask(dstPoint)
                goTask.stop = false
                goTask.exact = true
                addTask(goTask)
            }
        }

        // Both branches end with the approach to the chosen placement in the start direction.
        walkToSpot(startType, spot)
    }

    private fun placeOnEntrance() {
        // The cat starts at the level's first spot. Bench placement is handled separately and
        // returns early.
        val levelGraph = scene().getTileMap().subGraph(spots.asList())
        view.setWorldX(levelGraph.spot(spots[0]).location().coords()[0])
        view.setWorldZ(levelGraph.spot(spots[0]).location().coords()[1])
        when (level) {
            WalkLevel.BENCH -> {
                placeOnBench()
                return
            }
            else -> {
            }
        }
        when (startType) {
            1 -> {
                // The snap and the screen placement alternate nine times so each uses the other's
                // latest result, since moving screen x can change world x and a new x can change
                // the nearest graph point.
                repeat(9) {
                    val snapped = levelGraph.nearestPoint(Point2(view.getWorldX(), view.getWorldZ()))
                    view.setWorldZ(snapped.coords()[1])
                    view.setScreenX(scene().localOriginX)
                }
                // Shifts the cat by half its width from the origin edge, faces it toward 2, and
                // routes it to the level's last spot.
                view.setScreenX(view.getScreenX() - view.getScreenWidth() / 2)
                setDirection(2)
                updateFacing()
                addTask(RouteCommand(spots.last()))
            }
            2 -> {
                repeat(9) {
                    val snapped = levelGraph.nearestPoint(Point2(view.getWorldX(), view.getWorldZ()))
                    view.setWorldZ(snapped.coords()[1])
                    view.setScreenX(scene().localRightX)
                }
                // Mirrors type 1 from the right edge, facing 1 and routing to the first spot.
                view.setScreenX(view.getScreenX() + view.getScreenWidth() / 2)
                setDirection(1)
                updateFacing()
                addTask(RouteCommand(spots.first()))
            }
            else -> throw IllegalArgumentException("Unknown start type $startType")
        }
    }

    /**
     * Queues the way back to the previous level and switches the level at once; ROAD only walks
     * its route.
     */
    private fun leaveLevel() {
        when(level) {
            WalkLevel.ROAD -> walkToSpots()
            WalkLevel.TREE -> {
                addTask(TurnTask(2))
                addTask(ZTransition("walk/transition/0_tree_to_0", "motion", 23))
                setLevel(level.previous())
            }
            WalkLevel.BENCH -> {
                // An exact move to 90 units past spot 9 comes before the turn into the tree
                // transition.
                val moveTask = MoveCommand(9, 90f, 0f)
                moveTask.setExact(true)
                addTask(moveTask)
                addTask(TurnTask(1))
                // play transition
                addTask(ZTransition("walk/transition/0_bench_to_0_tree", "motion", 8))
                setLevel(level.previous())
            }
            WalkLevel.BACKYARD -> {
                // A coin flip chooses between leaving by spot 15 facing 1 or by spot 11 facing 2.
                // Both use the same transition, which ends at spot 9.
                if (random().nextBoolean()) {
                    addTask(MoveCommand(15, MoveCommand.MoveType.MOVE))
                    addTask(TurnTask(1))
                } else {
                    addTask(MoveCommand(11, MoveCommand.MoveType.MOVE))
                    addTask(TurnTask(2))
                }
                // play transition
                addTask(ZTransition("walk/transition/0_backyard_to_0_bench", "motion", 9, true))
                setLevel(level.previous())
            }
            else -> throw IllegalStateException("Unexpected level=$level")
        }
    }

    /**
     * Mirror of leaveLevel: queues the transition into the next level and advances the level at
     * once; BACKYARD only walks its route.
     */
    private fun enterLevel() {
        when(level) {
            WalkLevel.ROAD -> {
                stepToSpot(5, 40f, 0f)
                addTask(TurnTask(1))
                // play transition
                addTask(ZTransition("walk/transition/0_to_0_tree", "motion", 8))
                setLevel(level.next())
            }
            WalkLevel.TREE -> {
                addTask(TurnTask(2))
                // play transition
                addTask(ZTransition("walk/transition/0_tree_to_0_bench", "motion", 34))
                setLevel(level.next())
            }
            WalkLevel.BENCH -> {
                // A coin flip chooses between spot 9 facing 1 and spot 3 facing 2. Both end at
                // backyard spot 11.
                if (random().nextBoolean()) {
                    addTask(MoveCommand(9, MoveCommand.MoveType.MOVE))
                    addTask(TurnTask(1))
                } else {
                    addTask(MoveCommand(3, MoveCommand.MoveType.MOVE))
                    addTask(TurnTask(2))
                }
                // play transition
                addTask(ZTransition("walk/transition/0_bench_to_0_backyard", "motion", 11, true))
                setLevel(level.next())
            }
            WalkLevel.BACKYARD -> walkToSpots()
            else -> throw IllegalStateException("Unexpected level=$level")
        }
    }

    /**
     * A pending script's paired animation for side i takes precedence. Otherwise the default
     * backyard transition for that side is used.
     */
    private fun playTransition(i: Int) {
        val anim = pendingScript?.createAnimPair(1, i)
        if (anim != null) {
            anim.invoke()
            return
        }
        transitionToBackyard(i, this)
    }

    /**
     * If the placement does not accept an arrival from direction i, the cat first overshoots 100
     * units along sign(i) and turns back, so the last leg comes from the other side. The final
     * step is exact and stops only if the placement says so.
     */
    private fun walkToSpot(i: Int, spot: SpotPlacement) {
        setInertiaMode(ActorController.InertiaMode.NO_INERTIA)
        val point = spotGraph().spot(spot.spotId()).location()
        val x = point.coords()[0] + spot.offsetX(i);
        val z = point.coords()[1] + spot.offsetZ();
        addTask(AnimationTask("walk"))
        if (!spot.isApproachDirection(i)) {
            addTask(GoTask(Point2(x + DirectionUtils.sign(i) * 100f, z)))
            addTask(TurnTask(DirectionUtils.opposite(i)))
        }
        val goTask = GoTask(Point2(x, z))
        goTask.stop = spot.stopsAtSpot()
        goTask.exact = true
        addTask(goTask)
    }

    /**
     * The weights sum to 12, so circle and each tree choice have a 1/6 chance and the other idles
     * 1/12 each. Circle matches no case and queues nothing.
     */
    private fun playIdle() {
        // Circle and both tree choices are twice as likely. The tree ones do nothing off the
        // tree level or after a shake.
        val b = WeightedPicker(
            arrayOf(
                Pair(2f, Idle_Circle),
                Pair(1f, Idle_JumpingButterfly),
                Pair(1f, Idle_LiesDown),
                Pair(1f, Idle_ShakesOff),
                Pair(1f, Idle_Stretching),
                Pair(1f, Idle_TurnBackAndBack),
                Pair(1f, Idle_YawnsInProfile),
                Pair(2f, Idle_TreeShake),
                Pair(2f, Idle_TreeBird)
            )
        ).pick().toInt()
        when(b) {
            Idle_JumpingButterfly -> {
                addTask(StopMoveCommand())
                addAnimation("idle/jumping_butterfly", true)
                addTask(StartMoveCommand())
            }
            Idle_LiesDown -> {
                addTask(StopMoveCommand())
                addAnimation("idle/lies_down", true)
                // The cat lies for 4000 to 9999 units divided by the time scale. For example, a
                // draw of 2000 at scale 2 gives 3000.
                val getRandomLying = ((4000 + random().nextInt(6000)) / getTimeScale()).toInt()
                addTask(DelayTask(getRandomLying))
                addAnimation("idle/rises", true)
                addTask(StartMoveCommand())
            }
            Idle_ShakesOff -> {
                addTask(StopMoveCommand())
                addAnimation("idle/shakes_off", true)
            }
            Idle_Stretching -> {
                addTask(StopMoveCommand())
                addAnimation("idle/stretching", true)
                addTask(StartMoveCommand())
            }
            Idle_TurnBackAndBack -> {
                addTask(StopMoveCommand())
                addAnimation("idle/turn_back_and_back", true)
            }
            Idle_YawnsInProfile -> {
                addTask(StopMoveCommand())
                addAnimation("idle/yawns_in_profile", true)
                addTask(StartMoveCommand())
            }
            Idle_TreeShake -> {
                if (!treeShaken && level == WalkLevel.TREE) {
                    stepToSpot(8, -10f, 0f)
                    addTask(TurnTask(1))
                    addTask(ZTransition("walk/transition/0_to_0_tree", "motion", 8))
                    addTask(CatAction(0))
                    // The range is inclusive, so a draw of 5 or 6 gives 6 or 7 shake steps.
                    for (i in 0..random().nextInt(5, 7)) {
                        addTask(CatAction(1))
                    }
                    addTask(CatAction(2))
                }
            }
            Idle_TreeBird -> {
                if (!treeShaken && level == WalkLevel.TREE) {
                    // The bird action is played at x offset -132 from spot 8, between two turns
                    // toward 2.
                    stepToSpot(8, -132f, 0f)
                    addTask(TurnTask(2))
                    addTask(CatAction(6))
                    addTask(TurnTask(2))
                }
            }
            else -> {}
        }
    }

    private fun walkToSpots() {
        // The current level's whole spot list goes to a single route command.
        addTask(RouteCommand(spots))
    }

    /**
     * Screen width times the landscape scale. placeOnBench compares the right camera edge against
     * this value.
     */
    private fun maxStageX(): Float {
        return ScreenMetrics.main.width() * landscape().scale()
    }

    /**
     * Walking slower than speed 20 uses the walk/0 clip; every other case uses the base selection.
     */
    override fun selectAnimation(speed: Float, moving: Boolean): String {
        if (moveMode == "walk" && moving) {
            if (speed < 20f) {
                return "walk/0"
            }
        }
        return super.selectAnimation(speed, moving)
    }
}
