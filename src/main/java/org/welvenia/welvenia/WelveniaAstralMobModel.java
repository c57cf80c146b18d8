/*
 * Animates a model that carries four mob variants in one part tree. The constructor shapes the
 * root with WelveniaAstralMobGeometry, indexes the parts by name and keeps a flat array of every
 * part. Each setupAnim call resets all poses and shows only the group that matches state.profile.
 * It then layers idle bobbing, walk swings and attack offsets on top. Attack offsets come from
 * state.action and state.elapsed, measured against the warning and active tick counts that
 * WelveniaAstralMobCombat gives for that action.
 */
package org.welvenia.welvenia;

import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

public final class WelveniaAstralMobModel extends EntityModel<WelveniaAstralMobClient.State> {
	/**
	 * Every name passed to part or p must be in this index; an unknown name returns null, and the
	 * later field write throws NullPointerException.
	 */
	private final Map<String, ModelPart> parts;
	private final ModelPart[] ordered;

	public WelveniaAstralMobModel(ModelPart root) {
		super(root);
		WelveniaAstralMobGeometry.sculpt(root);
		this.parts = WelveniaAstralMobGeometry.index(root);
		// Flat snapshot of all parts, so each frame can reset every pose and visibility flag
		// before the relative edits below.
		this.ordered = root.getAllParts().toArray(ModelPart[]::new);
	}

	public ModelPart part(String name) {
		return parts.get(name);
	}

	private ModelPart p(String name) {
		return part(name);
	}

	/**
	 * Smoothstep clamped to 0..1: 0.25 gives 0.0625*2.5 = 0.15625, 0.5 gives 0.5, and anything at
	 * or above 1 gives 1.
	 */
	private static float smooth(float value) {
		float t = Math.clamp(value, 0.0f, 1.0f);
		return t * t * (3.0f - 2.0f * t);
	}

	@Override
	public void setupAnim(WelveniaAstralMobClient.State state) {
		super.setupAnim(state);
		for (ModelPart part : ordered) {
			// Reset is required because all later edits use +=, -= or *=; without it, offsets
			// would pile up from frame to frame.
			part.resetPose();
			part.visible = true;
		}
		String[] groups = {"mote", "crawler", "sentinel", "warden"};
		for (int i = 0; i < groups.length; i++) {
			// Only the group whose index equals profile stays visible; a profile outside 0..3
			// hides all four.
			p(groups[i]).visible = state.profile == i;
		}
		float age = state.ageInTicks;
		float move = Math.min(1.0f, state.walkAnimationSpeed);
		float stride = state.walkAnimationPos * 0.8f;
		// Rises from 0 to 1 over the action's warning ticks; with warning 20 and elapsed 10 it is
		// smooth(0.5) = 0.5. Action 0 means no attack, so it stays 0.
		float windup = state.action == 0 ? 0.0f : smooth(state.elapsed / WelveniaAstralMobCombat.warning(state.action));
		// Ramps up over 5 ticks after the warning ends, then fades over 18 ticks starting 8 ticks
		// later. With warning 20 and elapsed 22.5 it gives 0.5 * (1 - 0) = 0.5.
		float release = state.action == 0 ? 0.0f : smooth((state.elapsed - WelveniaAstralMobCombat.warning(state.action)) / 5.0f)
				* (1.0f - smooth((state.elapsed - WelveniaAstralMobCombat.warning(state.action) - 8.0f) / 18.0f));
		// Windup held at full, then faded over 22 ticks once warning plus active ticks have
		// passed.
		float attackEase = windup * (state.action == 0 ? 1.0f : 1.0f - smooth((state.elapsed - WelveniaAstralMobCombat.warning(state.action) - WelveniaAstralMobCombat.active(state.action)) / 22.0f));
		if (state.profile == 0) {
			p("mote").y += (float) Math.sin(age * 0.075) * 1.1f;
			p("mote_core").zRot = (float) Math.sin(age * 0.035) * 0.15f;
			p("mote_core").xRot -= attackEase * 0.3f;
			p("mote_ring").yRot += age * 0.025f + attackEase * 0.4f;
			p("mote_ring2").xRot += age * 0.012f;
			for (int i = 0; i < 4; i++) {
				ModelPart orbit = p("mote_orbit" + i);
				// The 1.57 phase step puts the four orbiters about a quarter turn apart.
				orbit.z += (float) Math.sin(age * 0.06 + i * 1.57) * 3.0f;
				// Scaling the offsets pushes each orbiter up to 25% further from its pivot at full
				// attack.
				orbit.x *= 1.0f + attackEase * 0.25f;
				orbit.y *= 1.0f + attackEase * 0.25f;
				orbit.zRot += age * 0.01f;
			}
			p("mote").z += attackEase * 2.0f - release * 5.0f;
		}
		if (state.profile == 1) {
			p("crawler").y -= (float) Math.abs(Math.sin(stride)) * move * 0.5f;
			// Side is both part of the part name, as in crawler_leg-1_0, and a sign that mirrors
			// the lift on each side.
			for (int side : new int[]{-1, 1}) {
				for (int joint = 0; joint < 3; joint++) {
					float swing = (float) Math.sin(stride * 1.4 + joint * 2.1 + side) * move;
					ModelPart leg = p("crawler_leg" + side + "_" + joint);
					leg.yRot += swing * 0.25f;
					leg.zRot += side * Math.max(0.0f, swing) * 0.18f;
					p("crawler_leg" + side + "_" + joint + "_shin").zRot -= side * Math.max(0.0f, swing) * 0.2f;
				}
			}
			p("crawler_head").xRot -= attackEase * 0.25f;
			for (int seg = 0; seg < 4; seg++) {
				// The front segment rises most: seg 0 lifts 3*0.35 = 1.05 at full ease, and seg 3
				// does not lift.
				p("crawler_shell" + seg).y -= attackEase * (3 - seg) * 0.35f;
				p("crawler_shell" + seg).xRot -= attackEase * 0.1f;
			}
			p("crawler").y += attackEase * 0.6f - release * 0.8f;
		}
		if (state.profile == 2) {
			float physicalAction = attackEase;
			p("sentinel_chest").yRot -= physicalAction * 0.16f;
			// The clamp to ±40 caps the head yaw at 0.24.
			p("sentinel_head").yRot += Math.clamp(state.yRot, -40.0f, 40.0f) * 0.006f;
			p("sentinel_head").xRot += Math.clamp(state.xRot, -25.0f, 25.0f) * 0.004f;
			for (int side : new int[]{-1, 1}) {
				float swing = (float) Math.sin(stride) * move * side;
				p("sentinel_leg" + side).xRot += swing * 0.35f;
				p("sentinel_shin" + side).xRot += Math.max(0.0f, -swing) * 0.3f;
				p("sentinel_arm" + side).xRot -= swing * 0.18f;
			}
			// The names sentinel_arm1 and sentinel_arm-1 come from the side values; arm 1 keeps a
			// 0.2 base raise even at rest.
			p("sentinel_arm1").xRot -= 0.2f + physicalAction * 0.35f;
			p("sentinel_forearm1").xRot -= 0.25f;
			p("sentinel_arm-1").xRot -= physicalAction * 1.15f;
			p("sentinel_forearm-1").xRot -= physicalAction * 0.35f;
			p("sentinel_arm-1").z -= release * 6.0f;
			p("sentinel_lance").xRot -= physicalAction * 0.2f;
			p("sentinel_chest").xRot += release * 0.12f;
		}
		if (state.profile == 3) {
			for (int side : new int[]{-1, 1}) {
				for (int joint = 0; joint < 2; joint++) {
					String leg = "warden_leg" + side + "_" + joint;
					// The joint*PI term puts the two legs on one side in opposite phase, and
					// side*1.57 shifts the left and right sides apart.
					float swing = (float) Math.sin(stride * 0.7 + side * 1.57 + joint * Math.PI) * move;
					p(leg).xRot += swing * 0.23f;
					p(leg + "_shin").xRot += Math.max(0.0f, -swing) * 0.25f;
					p(leg + "_foot").xRot -= Math.max(0.0f, swing) * 0.12f;
					if (state.action == 4 && joint == 0) {
						// Scaled by 1 - release, so the crouch relaxes as release peaks.
						p(leg).xRot -= attackEase * 0.35f * (1.0f - release);
						p(leg + "_shin").xRot += attackEase * 0.4f * (1.0f - release);
					}
				}
			}
			p("warden_head").yRot += Math.clamp(state.yRot, -35.0f, 35.0f) * 0.004f;
			p("warden_body").xRot += (float) Math.sin(age * 0.035) * 0.008f;
			p("warden_inner").yRot += age * 0.009f;
			p("warden_armillary").zRot += (float) Math.sin(age * 0.02) * 0.035f;
			p("warden_core").y += (float) Math.sin(age * 0.06) * 0.75f;
			// Actions 4, 5 and 6 each add their own body pose on top of the shared idle motion.
			if (state.action == 4) {
				p("warden_body").xRot -= attackEase * 0.06f * (1.0f - release);
				p("warden").y -= attackEase * 0.7f * (1.0f - release);
				p("warden_head").xRot -= attackEase * 0.2f;
			}
			if (state.action == 5) {
				p("warden_head").xRot += attackEase * 0.2f;
				p("warden_neck").z -= release * 2.0f;
				p("warden_armillary").xRot += attackEase * 0.35f;
			}
			if (state.action == 6) {
				p("warden_armillary").xRot -= attackEase * 0.45f;
				p("warden_inner").zRot += attackEase * 0.7f;
				p("warden_head").xRot -= attackEase * 0.16f;
				p("warden_core").y -= attackEase * 4.0f;
			}
		}
	}
}
