/*
 * Plays a one-shot animation on track 0 and moves the actor in depth while it runs, toward either
 * a depth z or a path node. start computes zScale from the bone's height at the animation's end
 * and hooks Spine pre- and post-update handlers. The post-update handler records the bone's world
 * position in bonePos, which update scales by zScale to set the view's world position each frame.
 * When the track completes, update optionally turns the actor and resets its velocity. stopTracks
 * then dispatches one last pre-update, removes all update handlers and finishes the task.
 */
package actor.command

import util.DirectionUtils
import geom.Point2
import geom.Point3 as Vector3
import kotlin.math.abs
import rs.lib.mp.spine.SpineObject

class ZTransition : SceneTask {
	private val animName: String
	private val boneName: String
	private val z: Float
	private var zScale: Float = 0f
	private val flip: Boolean
	private var startPos = Point2()
	private var bonePos = Point2()
	/**
	 * -1 selects the z target; any other value names a path node.
	 */
	private var node = -1

	constructor(animName: String, boneName: String, z: Float, flip: Boolean) {
		this.animName = animName
		this.boneName = boneName
		this.z = z
		this.flip = flip
	}

	constructor(animName: String, boneName: String, node: Int, flip: Boolean = false) : this(animName, boneName, 0f, flip) {
		this.node = node
	}

	override fun stopTracks() {
		scene.getSpineObject().onPreUpdate.dispatch(scene.getSpineObject())
		scene.getSpineObject().onPostUpdate.removeAll()
		scene.getSpineObject().onPreUpdate.removeAll()
		super.stopTracks()
	}

	override fun describe(): String {
		return if (node == -1) {
			"zTransition($animName, bone=$boneName, z=$z, flip=$flip)"
		} else {
			"zTransition($animName, bone=$boneName, node=$node, flip=$flip)"
		}
	}

	override fun update(dt: Float) {
		val trackEntry = checkNotNull(scene.getTrackEntries()[0])
		if (trackEntry.isComplete) {
			if (flip) {
				scene.setDirection(DirectionUtils.opposite(scene.getDirection()))
				scene.applyDirection()
				scene.getVelocity().coords()[0] = 0f
				scene.getVelocity().coords()[1] = 0f
				scene.getVelocity().coords()[2] = 0f
				// Velocity is zeroed, then x gets the move speed in the new direction; e.g. a
				// speed of 120, sign -1 and factor 2 give -60.
				scene.getVelocity().coords()[0] = scene.getMoveSpeed() * DirectionUtils.toSign(scene.getDirection()) / scene.getSpeedFactor()
			}
			stopTracks()
			return
		}

		val actor = scene.getActor()
		val zOffset = bonePos.mul(actor.getScale()).mulEach(Point2(DirectionUtils.toSign(actor.getDirection()).toFloat(), 1f)).mul(zScale)
		val worldPosition = Vector3(startPos.coords()[0] + zOffset.coords()[0], zOffset.coords()[1], startPos.coords()[1])
		val worldZPos = scene.fromViewVector(worldPosition)
		scene.view.setWorldPosition(scene.toWorldPoint(worldZPos))
	}

	override fun start() {
		scene.view.setVisible(true)
		val trackEntry = checkNotNull(scene.playAnimation(0, animName, false))
		startPos = scene.view.getWorldPositionXZ()
		val fromNode = scene.toViewPoint(startPos)
		val toPos = if (node == -1) Point2(0f, z) else scene.getPath().getNode(node).getPosition()
		val toNode = scene.toViewPoint(toPos)
		val bonePosition = scene.getSpineObject().getBonePosition(boneName, trackEntry.trackDuration)
		// A bone height near zero would make the divisor zero, so that case raises an error
		// instead.
		if (abs(bonePosition.coords()[1]) > 1E-6f) {
			val fromDepth: Float = scene.toViewVector(fromNode, scene.view.getWorldZ()).coords()[1]
			val toDepth: Float = scene.toViewVector(toNode, scene.view.getWorldZ()).coords()[1]
			// Scales view-space depth difference to bone travel, e.g. toDepth-fromDepth of 40 with
			// view scale 2 and bone y 10 gives 2.
			zScale = (toDepth - fromDepth) / (scene.view.getScale() * bonePosition.coords()[1])
			check(!(zScale.isInfinite() || zScale.isNaN()))
			scene.getSpineObject().onPreUpdate.add { spineObject -> flipRoot(spineObject) }
			scene.getSpineObject().onPostUpdate.add { spineObject -> alignRoot(spineObject) }
		} else {
			val s = "inspect the \"$boneName\" bone position: $bonePosition"
			error(s)
		}
	}

	/**
	 * Resets root to a mirrored unit scale at the origin before each skeleton update.
	 */
	private fun flipRoot(spineObject: SpineObject) {
		val rootBone = checkNotNull(scene.getSpineObject().getSkeleton().findBone("root"))
		rootBone.scaleX = -1f
		rootBone.scaleY = 1f
		scene.getSpineObject().setBonePosition("root", Point2())
	}

	private fun alignRoot(spineObject: SpineObject) {
		val bone = checkNotNull(scene.getSpineObject().getSkeleton().findBone(boneName))
		// After each update, root gets the inverse of the tracked bone's scale, mirrored on x, and
		// moves to the bone's scaled position, while bonePos keeps the bone's unadjusted world
		// position for update to read.
		val scale = 1f / bone.scale
		bonePos = Point2(bone.worldX, bone.worldY)
		val rootBone = checkNotNull(scene.getSpineObject().getSkeleton().findBone("root"))
		rootBone.scaleX = -scale
		rootBone.scaleY = scale
		scene.getSpineObject().setBonePosition("root", bonePos.copy().mul(scale))
	}
}
