/*
 * Poses the Bradin model each frame. setupAnim resets every part and adds the keyframe pose for
 * the current action. It then layers walk, breathing, cloth, clock-hand, hurt and death motion on
 * top. Finally it blends every part's nine transform values from the previous snapshot and hands
 * the new snapshot to state.memory. Part names come from WelveniaBradinGeometry.index and joints
 * from WelveniaBradinMotion, so each joint and hard-coded name used here must exist in the rig.
 */
package org.welvenia.welvenia;

import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

public final class WelveniaBradinModel extends EntityModel<WelveniaBradinClient.State> {
	private final Map<String, ModelPart> parts;
	/**
	 * Blend snapshots are indexed by position in this array, nine floats per part, so its order
	 * must stay the same between frames.
	 */
	private final ModelPart[] ordered;

	public WelveniaBradinModel(ModelPart root) {
		super(root);
		parts = WelveniaBradinGeometry.index(root);
		ordered = root.getAllParts().toArray(ModelPart[]::new);
	}

	public ModelPart part(String name) {
		return parts.get(name);
	}

	@Override
	public void setupAnim(WelveniaBradinClient.State state) {
		super.setupAnim(state);
		// Returning each part to its initial pose keeps the additive adjustments below from
		// accumulating across frames.
		for (var part : ordered) part.resetPose();
		// Animated motion is scaled by one minus an eased fraction of deathTime over 20 ticks; at
		// deathTime 10 the ease receives 0.5.
		var durationAlive = 1f - WelveniaEoranStory.ease(state.deathTime / 20f);

		var tick = state.ageInTicks;
		var pose = WelveniaBradinMotion.sample(state.action, state.elapsed);
		// Index i of JOINTS matches index i of the pose's rotations, which are already in radians.
		for (var i = 0; i < WelveniaBradinMotion.JOINTS.size(); i++) {
			var part = parts.get(WelveniaBradinMotion.JOINTS.get(i));
			var value = pose.rotations()[i];
			part.xRot += value[0] * durationAlive;
			part.yRot += value[1] * durationAlive;
			part.zRot += value[2] * durationAlive;
		}
		var pelvis = parts.get("pelvis");
		pelvis.x += pose.position()[0] * durationAlive;
		pelvis.y += pose.position()[1] * durationAlive;
		pelvis.z += pose.position()[2] * durationAlive;

		var gaitStrength = state.walkAnimationSpeed;
		if (gaitStrength > 1) gaitStrength = 1;
		// Walk speed is capped at 1, then kept in full for action 0 and cut to 8% otherwise. For
		// example, speed 1.4 during action 3 gives 1 × 0.08 = 0.08 before the death fade.
		gaitStrength *= (state.action == 0 ? 1f : 0.08f) * durationAlive;
		var cycle = state.walkAnimationPos * 0.64f;
		// During action 2 between elapsed 38 and 55, the gait follows the clip clock instead of
		// walk input; at elapsed 40, cycle is 2 × 0.82 = 1.64.
		if (state.action == 2 && state.elapsed >= 38 && state.elapsed <= 55) {
			gaitStrength = 0.85f * durationAlive;
			cycle = (state.elapsed - 38) * 0.82f;
		}
		var stride = (float) Math.sin(cycle) * gaitStrength;
		// Side -1 drives the right limbs and 1 the left, so the legs swing in opposite phase.
		// Shins bend only on the negative half of the phase, and tassets lift on both halves.
		for (var side : new int[]{-1, 1}) {
			var name = side == -1 ? "right" : "left";
			var phase = stride * side;
			parts.get(name + "_leg").xRot += phase * 0.34f;
			parts.get(name + "_shin").xRot += Math.max(0f, -phase) * 0.24f;
			parts.get(name + "_tasset").xRot += Math.abs(phase) * 0.09f;
		}
		// The bob runs at twice the stride frequency: 0 at cycle 0, rising to 0.2 × gaitStrength
		// when cos(2·cycle) is -1.
		pelvis.y += (1 - Math.cos(cycle * 2)) * gaitStrength * 0.1f;
		pelvis.zRot += stride * 0.01f;
		var torso = parts.get("torso");
		torso.xRot += (float) Math.sin(tick * 0.04) * 0.006f * durationAlive;
		torso.yRot += stride * 0.025f;
		var head = parts.get("head");
		var headFollow = state.action == 0 ? 0.35f : 0.1f;
		headFollow *= durationAlive;
		// Yaw is clamped to ±50 degrees and pitch to ±25, converted to radians and scaled by the
		// follow factor; pitch gets only 40% of it.
		head.yRot += Math.clamp(state.yRot, -50f, 50f) * (float) Math.PI / 180f * headFollow;
		head.xRot += Math.clamp(state.xRot, -25f, 25f) * (float) Math.PI / 180f * headFollow * 0.4f;
		parts.get("right_arm").xRot -= stride * 0.035f;
		parts.get("right_hand").xRot += stride * 0.035f;
		parts.get("left_arm").xRot += stride * 0.025f;
		parts.get("left_hand").xRot -= stride * 0.025f;

		// Each piece of the 3×3 cloth grid sways with a phase offset by its row and column. It
		// also leans in proportion to gaitStrength, which already carries the death fade.
		for (var row = 0; row < 3; row++) for (var column = 0; column < 3; column++)
			parts.get("back_cloth_" + row + "_" + column).xRot += (float) Math.sin(tick * 0.04 - row * 0.3 - column * 0.5) * 0.018f * durationAlive + gaitStrength * 0.035f;
		// Assigned rather than added, so the hand angle comes from age alone; it turns about four
		// times faster when enraged.
		parts.get("shield_clock_hands").zRot = -tick * (state.enraged ? 0.017f : 0.004f);
		parts.get("captain_badge_hands").zRot = -tick * 0.003f;
		if (state.hurtTicks > 0) {
			// The sine of hurtTicks/10·π peaks at hurtTicks 5 and returns to zero at 10.
			var alertness = (float) Math.sin(state.hurtTicks / 10f * Math.PI) * durationAlive;
			torso.xRot -= alertness * 0.035f;
			head.zRot += alertness * 0.02f;
		}
		if (state.deathTime > 0) {
			var fall = 1f - durationAlive;
			pelvis.y += fall * 2;
			torso.xRot += fall * 0.32f;
			head.xRot += fall * 0.24f;
			parts.get("right_shin").xRot += fall * 0.42f;
		}

		// Blend from the previous pose snapshot and record the current one
		var blendFrom = state.blendFrom;
		// A snapshot is only built when prepare attached a Memory to the state.
		var current = state.memory == null ? null : new float[ordered.length * 9];
		for (var i = 0; i < ordered.length; i++) {
			var part = ordered[i];
			var offset = i * 9;
			var value = new float[]{part.x, part.y, part.z, part.xRot, part.yRot, part.zRot, part.xScale, part.yScale, part.zScale};
			// Blending applies only when the old snapshot has the same size and the weight is
			// below 1. At weight 0.5, a value moving from 0 to 1 lands at 0.5.
			if (blendFrom != null && blendFrom.length == ordered.length * 9 && state.blendWeight < 1) for (var axis = 0; axis < 9; axis++)
				value[axis] = blendFrom[offset + axis] + (value[axis] - blendFrom[offset + axis]) * state.blendWeight;
			part.x = value[0];
			part.y = value[1];
			part.z = value[2];
			part.xRot = value[3];
			part.yRot = value[4];
			part.zRot = value[5];
			part.xScale = value[6];
			part.yScale = value[7];
			part.zScale = value[8];
			if (current != null) System.arraycopy(value, 0, current, offset, 9);
		}
		if (current != null) state.memory.remember(current);
	}
}
