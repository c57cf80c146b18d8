/*
 * Builds and poses a six-joint villager figure whose outfit and pose are chosen per entity from a
 * packed appearance number. createBodyLayer defines the mesh, including every look's wardrobe
 * pieces under "kit" children, and the constructor looks those children up by the same names,
 * indexing them by look and joint. Each frame, setupAnim splits appearance into a look (0–23) and
 * a presence variant (0–3), shows only that look's kit and scales the whole figure. It then
 * applies blinking, per-look arm poses, breathing and stance overrides in a fixed order, where
 * later steps overwrite earlier ones.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/** Six joints with every wardrobe piece baked into the part that owns it. */
public final class WelveniaVillageNpcModel extends EntityModel<WelveniaVillageNpcRenderState> {
	/**
	 * Indices into JOINT and into every per-joint array here, so all of those arrays must keep
	 * this joint order.
	 */
	static final int H = 0;
	static final int B = 1;
	static final int L = 2;
	static final int R = 3;
	static final int LL = 4;
	static final int RL = 5;
	static final String[] JOINT = {
		"head", "coat", "left_arm", "right_arm", "left_leg", "right_leg"
	};
	/**
	 * Per-look height factor for the whole figure, indexed by look 0–23. WIDTH is the matching
	 * horizontal factor. Both must hold 24 entries because setupAnim clamps look to 23.
	 */
	private static final float[] HEIGHT = {
		0.88F, 0.91F, 0.92F, 0.92F, 0.95F, 0.97F, 0.91F, 0.95F,
		0.96F, 0.91F, 0.99F, 0.96F, 0.96F, 0.92F, 0.95F, 0.95F,
		0.91F, 0.90F, 0.90F, 0.92F, 0.68F, 0.94F, 0.94F, 0.91F
	};
	private static final float[] WIDTH = {
		0.93F, 0.99F, 1.11F, 0.96F, 0.92F, 1.00F, 0.88F, 0.98F,
		0.92F, 0.89F, 1.04F, 1.02F, 0.99F, 0.91F, 0.90F, 0.92F,
		0.90F, 1.03F, 0.90F, 0.88F, 0.72F, 1.08F, 0.99F, 0.95F
	};

	private final ModelPart torsoAnchor;
	private final ModelPart head;
	private final ModelPart body;
	private final ModelPart leftArm;
	private final ModelPart rightArm;
	private final ModelPart leftLeg;
	private final ModelPart rightLeg;
	private final ModelPart awake;
	private final ModelPart asleep;
	private final ModelPart beard;
	/**
	 * Kit part for each look and joint, or null where nothing was baked for that joint.
	 */
	private final ModelPart[][] branches = new ModelPart[24][6];

	public WelveniaVillageNpcModel(ModelPart root) {
		super(root);
		// Children are read by the same names createBodyLayer gives them, so renaming a part means
		// changing both places.
		torsoAnchor = root.getChild("figure");
		head = torsoAnchor.getChild(JOINT[H]);
		body = torsoAnchor.getChild(JOINT[B]);
		leftArm = torsoAnchor.getChild(JOINT[L]);
		rightArm = torsoAnchor.getChild(JOINT[R]);
		leftLeg = torsoAnchor.getChild(JOINT[LL]);
		rightLeg = torsoAnchor.getChild(JOINT[RL]);
		awake = head.getChild("awake");
		asleep = head.getChild("asleep");
		beard = head.getChild("beard");
		ModelPart[] joints = {head, body, leftArm, rightArm, leftLeg, rightLeg};
		for (int look = 0; look < 24; look++) {
			for (int joint = 0; joint < joints.length; joint++) {
				// Not every joint carries a piece for every look, so absent kits stay null instead
				// of being fetched.
				if (joints[joint].hasChild("kit" + look)) {
					branches[look][joint] = joints[joint].getChild("kit" + look);
				}
			}
		}
	}

	/**
	 * Two boxes share one geometry: the plain one is textured at (textureU, textureV), and a copy
	 * at (overlayU, overlayV) is inflated by coatGrow on every face, so the overlay sits just
	 * outside the base. For the head, 0.20 makes the 8×8×8 box render 8.4 units per side.
	 */
	private static CubeListBuilder skin(
			int textureU,
			int textureV,
			int overlayU,
			int overlayV,
			float originX,
			float originY,
			float originZ,
			int sizeX,
			int sizeY,
			int sizeZ,
			float coatGrow
	) {
		return CubeListBuilder.create()
			.texOffs(textureU, textureV)
			.addBox(originX, originY, originZ, sizeX, sizeY, sizeZ)
			.texOffs(overlayU, overlayV)
			.addBox(
				originX,
				originY,
				originZ,
				sizeX,
				sizeY,
				sizeZ,
				new CubeDeformation(coatGrow)
			);
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition definition = new MeshDefinition();
		PartDefinition root = definition.getRoot();
		// The figure pivot sits at y 24 and each joint is offset back from it, so scaling figure
		// in setupAnim scales the whole body about that one pivot rather than about each joint.
		PartDefinition figure = root.addOrReplaceChild(
			"figure",
			CubeListBuilder.create(),
			PartPose.offset(0.0F, 24.0F, 0.0F)
		);
		PartDefinition[] joints = new PartDefinition[JOINT.length];
		joints[H] = figure.addOrReplaceChild(
			JOINT[H],
			CubeListBuilder.create(),
			PartPose.offset(0.0F, -24.0F, 0.0F)
		);
		// Awake and asleep share one box and differ only in texture row (V 0 versus 64). setupAnim
		// shows exactly one of them.
		joints[H].addOrReplaceChild(
			"awake",
			skin(0, 0, 32, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8, 0.20F),
			PartPose.ZERO
		);
		joints[H].addOrReplaceChild(
			"asleep",
			skin(0, 64, 32, 64, -4.0F, -8.0F, -4.0F, 8, 8, 8, 0.20F),
			PartPose.ZERO
		);
		joints[H].addOrReplaceChild("beard", CubeListBuilder.create()
			.texOffs(64, 48)
			.addBox(-2.05F, -0.32F, -4.24F, 4.10F, 1.35F, 0.80F)
			.addBox(-1.25F, 0.75F, -4.13F, 2.50F, 1.12F, 0.75F), PartPose.ZERO);
		joints[B] = figure.addOrReplaceChild(
			JOINT[B],
			skin(16, 16, 16, 32, -4.0F, 0.0F, -2.0F, 8, 12, 4, 0.14F),
			PartPose.offset(0.0F, -24.0F, 0.0F)
		);
		joints[L] = figure.addOrReplaceChild(
			JOINT[L],
			skin(32, 48, 48, 48, -1.0F, -2.0F, -2.0F, 4, 12, 4, 0.14F),
			PartPose.offset(5.0F, -22.0F, 0.0F)
		);
		joints[R] = figure.addOrReplaceChild(
			JOINT[R],
			skin(40, 16, 40, 32, -3.0F, -2.0F, -2.0F, 4, 12, 4, 0.14F),
			PartPose.offset(-5.0F, -22.0F, 0.0F)
		);
		joints[LL] = figure.addOrReplaceChild(
			JOINT[LL],
			skin(16, 48, 0, 48, -2.0F, 0.0F, -2.0F, 4, 12, 4, 0.11F),
			PartPose.offset(1.91F, -12.0F, 0.0F)
		);
		joints[RL] = figure.addOrReplaceChild(
			JOINT[RL],
			skin(0, 16, 0, 32, -2.0F, 0.0F, -2.0F, 4, 12, 4, 0.11F),
			PartPose.offset(-1.91F, -12.0F, 0.0F)
		);
		// Every look's wardrobe is baked into the same mesh up front. The joints array passed in
		// follows the H…RL order.
		for (int look = 0; look < 24; look++) {
			WelveniaNpcWardrobe.bake(joints, look);
		}
		// The texture is 128 by 128, which the asleep row at V 64 and the beard at U 64 need.
		return LayerDefinition.create(definition, 128, 128);
	}

	@Override
	public void setupAnim(WelveniaVillageNpcRenderState state) {
		super.setupAnim(state);
		// For example, appearance 45 gives look 11 and presence 1. floorMod keeps presence in 0–3
		// even for a negative appearance, which the clamp then maps to look 0.
		int look = Math.clamp(state.appearance / 4, 0, 23);
		int presence = Math.floorMod(state.appearance, 4);
		// Visibility is rewritten for every kit on every call, because one model instance draws
		// every NPC and would otherwise keep the previous entity's outfit.
		for (int candidate = 0; candidate < 24; candidate++) {
			for (ModelPart part : branches[candidate]) {
				if (part != null) {
					part.visible = candidate == look;
				}
			}
		}
		// rhythm shifts the clock per entity, so NPCs do not breathe or blink in step.
		float time = state.ageInTicks + state.rhythm;
		float breathing = state.stilled ? 0.0F : Mth.sin(time * 0.055F);
		// A blink lasts 2.5 ticks out of a period of 94 plus rhythm mod 41, which is 94 to 134
		// ticks. With rhythm 100 the period is 112.
		boolean brief = !state.stilled && time % (94 + state.rhythm % 41) < 2.5F;
		boolean sleeping = state.dreaming || brief;
		awake.visible = !sleeping;
		asleep.visible = sleeping;

		// The beard shows only for presence 0 on looks 0 and 11.
		beard.visible = presence == 0 && (look == 0 || look == 11);
		// Presence 0–3 maps to mass -0.018, -0.006, 0.006 and 0.018. Presence 3 on look 0 gives an
		// x scale of 0.93 + 0.018 = 0.948, and depth and height get 80% and 65% of the same
		// offset.
		float mass = (presence - 1.5F) * 0.012F;
		torsoAnchor.xScale = WIDTH[look] + mass;
		torsoAnchor.zScale = WIDTH[look] + mass * 0.80F;
		torsoAnchor.yScale = HEIGHT[look] + mass * 0.65F;
		// The head is a child of the figure, so this factor multiplies the figure's scale rather
		// than replacing it.
		head.yScale = head.zScale = head.xScale = look == 20 ? 1.15F : 0.97F;
		// Head tracking is clamped to ±51° yaw and ±25° pitch in degrees, then converted to
		// radians.
		head.yRot = Mth.clamp(state.yRot, -51.0F, 51.0F) * Mth.DEG_TO_RAD;
		head.xRot = Mth.clamp(state.xRot, -25.0F, 25.0F) * Mth.DEG_TO_RAD;
		// This baseline arm pose is set on every call. The look switch below replaces only the
		// values it names, and its head cases add to the tracked pitch instead of replacing it.
		leftArm.xRot = -0.06F;
		rightArm.xRot = -0.075F;
		leftArm.zRot = -0.047F;
		rightArm.zRot = 0.047F;
		// rest swings between 0 and 1 on a slow cosine and stays at 0 when dreaming or stilled.
		// Only looks 2, 9, 16 and 18 use it.
		float rest = state.dreaming || state.stilled
			? 0.0F
			: (1.0F + Mth.cos(time * 0.035F)) * 0.5F;
		switch (look) {
			case 0 -> {
				head.xRot += 0.045F;
				body.xRot = -0.055F;
				rightArm.xRot = -0.180F;
				rightArm.zRot = 0.050F;
			}
			case 1 -> {
				leftArm.xRot = -0.840F;
				leftArm.zRot = 0.080F;
				rightArm.xRot = -0.170F;
			}
			case 2 -> {
				rightArm.xRot = -0.370F - 0.210F * rest;
				rightArm.zRot = 0.110F;
				leftArm.xRot = -0.230F;
			}
			case 3 -> {
				leftArm.xRot = -0.230F;
				leftArm.zRot = -0.035F;
				rightArm.xRot = -0.150F;
			}
			case 4 -> {
				rightArm.xRot = -0.750F;
				rightArm.zRot = -0.280F;
				leftArm.xRot = -0.100F;
				body.xRot = -0.035F;
			}
			case 5 -> {
				leftArm.xRot = -0.160F;
				rightArm.xRot = -0.150F;
				rightArm.zRot = 0.095F;
			}
			case 6 -> {
				rightArm.xRot = -0.440F;
				leftArm.xRot = -0.510F;
				leftArm.zRot = 0.200F;
				rightArm.zRot = -0.240F;
				head.xRot += 0.110F;
			}
			case 7 -> {
				rightArm.xRot = -0.400F;
				rightArm.zRot = -0.150F;
				leftArm.xRot = -0.100F;
			}
			case 8 -> {
				leftArm.xRot = -0.460F;
				leftArm.zRot = 0.200F;
				rightArm.xRot = -0.100F;
				head.xRot -= 0.035F;
			}
			case 9 -> {
				leftArm.xRot = -0.990F;
				leftArm.zRot = 0.280F;
				rightArm.xRot = -0.780F;
				rightArm.zRot = -0.270F;
				head.xRot += 0.120F + 0.039F * rest;
			}
			case 10 -> {
				leftArm.xRot = -0.270F;
				rightArm.xRot = -0.110F;
			}
			case 11 -> {
				rightArm.xRot = -0.230F;
				leftArm.xRot = -0.430F;
				leftArm.zRot = 0.220F;
				head.xRot -= 0.050F;
			}
			case 12 -> {
				leftArm.xRot = -0.720F;
				leftArm.zRot = 0.250F;
				rightArm.xRot = -0.190F;
			}
			case 13 -> {
				rightArm.xRot = -0.200F;
				leftArm.xRot = -0.290F;
				leftArm.zRot = 0.080F;
			}
			case 14 -> {
				rightArm.xRot = -0.270F;
				leftArm.xRot = -0.520F;
				leftArm.zRot = 0.180F;
				head.xRot += 0.050F;
			}
			case 15 -> {
				leftArm.xRot = -0.780F;
				leftArm.zRot = 0.190F;
				rightArm.xRot = -0.230F;
			}
			case 16 -> {
				leftArm.xRot = -0.410F;
				leftArm.zRot = 0.220F;
				rightArm.xRot = -0.600F - 0.050F * rest;
			}
			case 17 -> {
				leftArm.xRot = -1.020F;
				leftArm.zRot = 0.270F;
				rightArm.xRot = -0.790F;
				rightArm.zRot = -0.300F;
			}
			case 18 -> {
				leftArm.xRot = -0.840F;
				leftArm.zRot = 0.180F;
				rightArm.xRot = -0.650F - 0.100F * rest;
				rightArm.zRot = -0.180F;
			}
			case 19 -> {
				leftArm.xRot = -0.560F;
				leftArm.zRot = 0.150F;
				rightArm.xRot = -0.160F;
			}
			case 20 -> {
				leftArm.xRot = -0.260F;
				rightArm.xRot = -0.330F;
				head.zRot = 0.047F;
			}
			case 21 -> {
				body.xRot = -0.065F;
				rightArm.xRot = -0.840F;
				leftArm.xRot = -0.630F;
				rightArm.zRot = -0.140F;
				leftArm.zRot = 0.170F;
			}
			case 22 -> {
				leftArm.xRot = -0.320F;
				rightArm.xRot = -0.200F;
			}
			case 23 -> {
				leftArm.xRot = -0.140F;
				rightArm.xRot = -0.300F;
				rightArm.zRot = -0.070F;
			}
			default -> {
			}
		}
		// Breathing sway is added after the look pose, so it rides on top of it.
		if (!state.stilled && !state.dreaming) {
			body.xRot += breathing * 0.013F;
			leftArm.zRot -= breathing * 0.012F;
			rightArm.zRot += breathing * 0.012F;
			head.zRot += breathing * 0.006F;
		}
		// A stilled figure drops head tracking and any look tilt, so it faces straight ahead.
		if (state.stilled) {
			head.xRot = 0.0F;
			head.yRot = 0.0F;
			head.zRot = 0.0F;
		}

		// Dreaming sets the head and body angles outright, discarding tracking, look offsets and
		// breathing on those parts.
		if (state.dreaming) {
			head.xRot = 0.260F;
			head.yRot = 0.0F;
			head.zRot = 0.025F;
			body.xRot = 0.040F;
		}

		// Stance checks come last so they override look poses. Stance 3 adds its nod to whatever
		// head pitch is already set, including the dreaming tilt (0.26 + 0.11 = 0.37).
		if (state.stance == 1 && state.dreaming) {
			leftArm.xRot = -0.90F;
			leftArm.zRot = 0.12F;
		}
		if (state.stance == 3) {
			head.xRot += 0.11F;
			leftArm.xRot = -0.60F;
			rightArm.xRot = -0.50F;
			leftArm.zRot = 0.20F;
			rightArm.zRot = -0.20F;
		}
		// Positive y points down in model space, so this lowers the figure 4.5 units while both
		// legs swing forward by 1.25 radians.
		if (state.stance == 2) {
			torsoAnchor.y += 4.5F;
			leftLeg.xRot = rightLeg.xRot = -1.25F;
			leftArm.xRot = rightArm.xRot = -0.50F;
		}
	}
}
