/*
 * Actor controller that adds walk/run blending, turn transitions and a turn task on top of
 * TurningActorController. getChainedAnims, getSpecialAnims and blendValue work together. A direct
 * switch between walk/0 and run inserts a run/walk-run or run/run-walk clip, which is listed as
 * special, and its blend value eases between the scaled base speed and targetSpeed. TurnTask plays
 * a turn clip on track 0. Once that clip completes, the task sets the new direction and seeds root
 * motion from turnSpeed and turnDuration.
 */
package app.scripts

import actor.command.SceneTask
import actors.ActorContext
import math.Easing
import geom.Point3 as Vector3
import util.DirectionUtils
import rs.lib.mp.spine.SpineObject
import kotlin.math.abs
import kotlin.math.pow

abstract class LocomotionScript(
    id: String,
    actor: ActorContext,
    type: Int = 0, spine: SpineObject? = null
) : TurningActorController(id, actor, type, spine) {
    companion object {}

	/**
	 * Every speed factor starts at 1.
	 */
	init {
        setMoveSpeed(1f)
        setAnimSpeed(1f)
        setTurnSpeed(1f)
        setBlendSpeed(1f)
    }

    override fun blendValue(name: String, blendRatio: Float): Float {
        var blendTimeValue = baseSpeed * speedScale
        if (name == "run/walk-run") {
            // Walk-run goes from baseSpeed*speedScale to targetSpeed along a cubic in-out curve.
            // For example, base 1, scale 1, target 3 and ratio 0.5 give an eased value of 0.5 and
            // a result of 2.
            val easeRatio = Easing.easeCubicInOut(blendRatio)
            blendTimeValue += (targetSpeed - blendTimeValue) * easeRatio
        } else if (name == "run/run-walk") {
            val easeRatio = Easing.easeCubicInOut(blendRatio)
            // Run-walk starts at targetSpeed at ratio 0 and reaches the scaled base speed at ratio
            // 1. The cube root of the eased ratio makes most of that change happen early.
            blendTimeValue = targetSpeed + (blendTimeValue - targetSpeed) * easeRatio.pow(1f / 3)
        } else {
            blendTimeValue = super.blendValue(name, blendRatio)
        }
        return blendTimeValue
    }

    override fun getTurnTransition(cur: String, next: String): Array<String>? {
        val curIndex = parseAnimIndex(cur)
        val nextIndex = parseAnimIndex(next)
        // No turn clip is inserted when both names parse to nonzero indices less than 90 apart. A
        // zero index on either side forces $animPrefix/turn.
        return if (curIndex != 0 && nextIndex != 0 && abs(curIndex - nextIndex) < 90) null
            else arrayOf("$animPrefix/turn")
    }

    override fun transitionDelay(cur: String, next: String): Float {
        // Turn clips and walk transition clips hand over with no delay.
        if (cur.substringAfterLast("/").endsWith("turn")) return 0f
        if (cur.startsWith("walk/transition/")) return 0f
        return super.transitionDelay(cur, next)
    }

    protected fun computeAnimDistance(animName: String, animSpeed: Float, scale: Float): Float {
        val halfSpeed = animSpeed * 0.5f

        val clipDuration = spine.state.getAnimationDuration(animName)
        val animTimeScale = getAnimTimeScale(0, animName)
        // distance = animSpeed/2 × (clip length × time scale + 0.5) × scale. For example, speed 2,
        // a 1 s clip, time scale 1 and scale 1 give 1 × 1.5 × 1 = 1.5, or 2.025 under INERTIA.
        val animDuration = clipDuration * animTimeScale + 0.5f
        check (animDuration > 1E-6f)
            { "probably animation ${animName} not found" }
        val distance = halfSpeed * animDuration * scale

        val result =
            when (inertiaMode) {
                InertiaMode.INERTIA -> distance * 1.35f
                InertiaMode.NO_INERTIA -> distance
            }
        return result
    }

    override fun getChainedAnims(cur: String, next: String): Array<String>? {
        // Only these four direct walk/run pairs get a bridging clip; every other pair is left to
        // the parent.
        when (cur to next) {
            "run/0" to "walk/0" -> return arrayOf("run/run-walk")
            "run/default" to "walk/0" -> return arrayOf("run/run-walk")
            "walk/0" to "run/0" -> return arrayOf("run/walk-run")
            "walk/0" to "run/default" -> return arrayOf("run/walk-run")
        }
        return super.getChainedAnims(cur, next)
    }

    override fun getSpecialAnims(): Set<String> {
        return super.getSpecialAnims() + setOf("run/walk-run", "run/run-walk")
    }

    /**
     * Turns toward direction 1 or 2. Any other index fails the require in init, which runs after
     * the name is built.
     */
    inner class TurnTask(private val turnIndex: Int) : SceneTask()
    { private val name: String

        init {
           name = "turn(${DirectionUtils.directionName(turnIndex)})"
           require(turnIndex in listOf(1, 2))
        }

        override fun describe(): String {
            return name
        }

        override fun start() {
            view.visible = true
            // When the actor already faces the target, the task stops the tracks and plays
            // nothing.
            if (turnIndex == direction) {
               stopTracks()
               return
            }

            var anim = "$animPrefix/$suffix"
            // If the clip is missing, animations are reloaded and the name is rebuilt once. The
            // clip then plays on track 0 without looping.
            if (!spine.state.hasAnimation(anim)) {
               reloadAnimations()
               anim = "$animPrefix/$suffix"
            }
            playAnimation(0, anim, false)
        }

        /**
         * On completion the actor faces turnIndex, inertia is cleared and root motion is reset.
         * The x component is then set from turnSpeed over turnDuration, and walk also applies
         * speedScale.
         */
        override fun update(dt: Float) {
            // Each frame applies root motion with a zero vector. Track 0 must hold an entry, or
            // checkNotNull throws.
            applyRootMotion(Vector3(0f), 4f, dt)
            val trackEntry = checkNotNull(trackEntries[0])
            if (trackEntry.isComplete) {
               // finish
               direction = DirectionUtils.directionNormalize(turnIndex)
               resetInertia()
               rootMotion.values[0] = 0f
               rootMotion.values[1] = 0f
               rootMotion.values[2] = 0f
               // For example, turnSpeed 1, a direction sign of -1 and turnDuration 0.5 give x = -2
               // before walk's speedScale is applied.
               rootMotion.values[0] = turnSpeed * DirectionUtils.sign(direction) / turnDuration
               if (animPrefix == "walk") rootMotion.values[0] *= speedScale
               stopTracks()
            }
        }

        /**
         * setSuffix sets this before start(), which builds the clip name from it.
         */
        private var suffix = "turn"

        fun setSuffix(s: String) {
            suffix = s
        }
    }
}
