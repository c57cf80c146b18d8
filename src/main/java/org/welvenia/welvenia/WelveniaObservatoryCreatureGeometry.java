/*
 * Builds two fixed entity model layouts for Minecraft's client model system: an antlered
 * four-legged body, and a construct with a ringed two-half shell on a footed base carrying a
 * six-legged figure with two claws. Each factory starts from an empty MeshDefinition, hangs a tree
 * of named parts under an empty "rig" part, and wraps the mesh with a texture size in a
 * LayerDefinition. A child's PartPose offset and rotation are measured in its parent's frame, so
 * rotating a group later carries all of its descendants. Many groups hold no cubes and serve only
 * as pivots. The two methods share no state, and each call builds a new mesh.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only static factories and no fields, so it acts as a namespace; package-private visibility
 * limits callers to org.welvenia.welvenia.
 */
final class WelveniaObservatoryCreatureGeometry {
	/**
	 * Private so the class cannot be instantiated from outside; neither factory needs an instance.
	 */
	private WelveniaObservatoryCreatureGeometry() {
	}

	/**
	 * Returns the antlered quadruped on a 512×64 texture. The tree runs rig, then spine, and the
	 * spine carries the neck (with the whole head subtree), four legs and the tail. Right-hand
	 * head parts repeat the left ones with the x offset and any z rotation negated. Each part is
	 * attached through a held PartDefinition reference, so adding the right head parts after the
	 * legs does not change where they end up. A second child with the same name under one parent
	 * would replace the first.
	 */
	static LayerDefinition deer() {
		// A new mesh on every call, so two calls never hand out the same part objects; its root
		// part is the top of the tree.
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		// rig holds no cubes and sits at y 24. Model y grows downward, so the spine's −27 below
		// puts the spine pivot at 24 − 27 = −3, 27 units above the rig's pivot.
		PartDefinition rig = root.addOrReplaceChild("rig", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The four torso boxes share the spine pivot and move as one. Their texOffs follow the
		// standard cube layout, where a w×h×d box uses a 2(w+d) by (d+h) region: the 14×14×28 box
		// at (1, 1) covers u 1–85 and v 1–43, so the next region can start at u 87, and the
		// 12×14×9 box at (177, 1) ends at u 219, just before (221, 1). Resizing a box means
		// checking that its region still stays clear of its neighbour's.
		PartDefinition spine = rig.addOrReplaceChild("spine", CubeListBuilder.create()
				.texOffs(1, 1).addBox(-6.8F, -9.2F, -14.3F, 14.0F, 14.0F, 28.0F)
				.texOffs(87, 1).addBox(-7.1F, -8.8F, 6.7F, 14.0F, 15.0F, 11.0F)
				.texOffs(221, 1).addBox(-5.1F, 3.4F, -10.0F, 10.0F, 2.0F, 20.0F)
				.texOffs(177, 1).addBox(-6.1F, -9.6F, -15.8F, 12.0F, 14.0F, 9.0F),
				PartPose.offsetAndRotation(0.0F, -27.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// Empty pivot 4.5 above and 11.6 toward −z from the spine pivot, which puts it at model
		// (0, −7.5, −11.6); the five children from mane through head all turn with it.
		PartDefinition neck = spine.addOrReplaceChild("neck", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, -4.5F, -11.6F, 0.0F, 0.0F, 0.0F));
		// A zRot of 3.1416 rad is a half turn about z, sending the box's local +y to −y, so this
		// 15-tall box rises from its pivot instead of hanging, overlapping the pivot by 0.2; xRot
		// −0.378 then tilts it. The same −0.2 start with a near half turn recurs on many rods
		// below.
		neck.addOrReplaceChild("mane", CubeListBuilder.create().texOffs(139, 1).addBox(-4.4F, -0.2F, -4.6F, 9.0F, 15.0F, 9.0F),
				PartPose.offsetAndRotation(0.0F, 2.0F, -0.6F, -0.378F, 0.0F, 3.1416F));
		// Thinner 6×13×3 strip 3.8 further toward −z than the neck pivot, leaning by −0.3805 rad,
		// almost the mane's −0.378.
		neck.addOrReplaceChild("bibline", CubeListBuilder.create().texOffs(383, 1).addBox(-3.25F, -0.2F, -1.3F, 6.0F, 13.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 0.8F, -3.8F, -0.3805F, 0.0F, 3.1416F));
		// Pivot 8.7 above the neck pivot, model y −16.2. It is a child of neck rather than head,
		// so rotating head leaves it in place.
		neck.addOrReplaceChild("throat", CubeListBuilder.create().texOffs(327, 1).addBox(-3.7F, -0.2F, -4.0F, 7.0F, 9.0F, 8.0F),
				PartPose.offsetAndRotation(0.0F, -8.7F, -5.6F, -0.3588F, 0.0F, 3.1416F));
		// Uses the v 45 texture row like most small parts; its pivot is 3 units further toward −z
		// than the throat's (−8.6 against −5.6).
		neck.addOrReplaceChild("throatLight", CubeListBuilder.create().texOffs(1, 45).addBox(-2.4F, -0.2F, -1.0F, 5.0F, 9.0F, 2.0F),
				PartPose.offsetAndRotation(0.0F, -7.4F, -8.6F, -0.4033F, 0.0F, 3.1416F));

		// Pivot chain in y: spine −3, neck −7.5, head −23.6; in z: −11.6 − 8.4 = −20.0. The first
		// five boxes span the midline; the next three form a stepped knob on the −x cheek, moving
		// out from x −5.38 to −6.31 while shrinking to 1×2×1, and the last three a matching knob
		// at positive x. Both knobs reuse regions (111,45), (173,45) and (235,45), so they show
		// identical texels.
		PartDefinition head = neck.addOrReplaceChild("head", CubeListBuilder.create()
				.texOffs(283, 1).addBox(-5.0F, -5.1F, -6.7F, 10.0F, 9.0F, 11.0F)
				.texOffs(449, 1).addBox(-3.1F, -1.7F, -11.6F, 6.0F, 5.0F, 8.0F)
				.texOffs(155, 45).addBox(-3.1F, -1.7F, -13.3F, 6.0F, 3.0F, 2.0F)
				.texOffs(17, 45).addBox(-4.0F, -3.4F, -9.3F, 8.0F, 5.0F, 6.0F)
				.texOffs(197, 45).addBox(-1.1F, -5.3F, -6.8F, 2.0F, 3.0F, 1.0F)
				.texOffs(111, 45).addBox(-5.38F, -3.36F, -5.7F, 1.0F, 3.0F, 4.0F)
				.texOffs(173, 45).addBox(-5.82F, -3.1F, -5.4F, 1.0F, 2.0F, 3.0F)
				.texOffs(235, 45).addBox(-6.31F, -3.06F, -4.64F, 1.0F, 2.0F, 1.0F)
				.texOffs(111, 45).addBox(4.3F, -3.36F, -5.7F, 1.0F, 3.0F, 4.0F)
				.texOffs(173, 45).addBox(4.86F, -3.1F, -5.4F, 1.0F, 2.0F, 3.0F)
				.texOffs(235, 45).addBox(5.41F, -3.06F, -4.64F, 1.0F, 2.0F, 1.0F),
				PartPose.offsetAndRotation(0.0F, -16.1F, -8.4F, 0.0F, 0.0F, 0.0F));
		// Its twin browR has x +4.96 and zRot +3.0036 against −4.96 and −3.0036 here: both
		// negated, which mirrors the part across x = 0. xRot 1.3474 stays the same because that
		// reflection leaves rotation about x unchanged while negating rotation about y and z.
		head.addOrReplaceChild("browL", CubeListBuilder.create().texOffs(183, 45).addBox(-0.48F, -0.2F, -0.55F, 1.0F, 4.0F, 1.0F),
				PartPose.offsetAndRotation(-4.96F, -3.6F, -6.24F, 1.3474F, 0.0F, -3.0036F));
		// Same 1×4×1 rod and texture region (183,45) as both brows, with its pivot 4.16 lower than
		// browL's (0.56 against −3.6).
		head.addOrReplaceChild("cheekL", CubeListBuilder.create().texOffs(183, 45).addBox(-0.48F, -0.2F, -0.55F, 1.0F, 4.0F, 1.0F),
				PartPose.offsetAndRotation(-4.98F, 0.56F, -5.84F, 1.3691F, 0.0F, -0.1799F));
		// Three boxes share the ear pivot (−3.4, −4.2, 1.8): a 4×7×3 base, a 2×4×1 inner plate
		// whose face sits 0.36 further toward −z, and a 2×2×2 tip from y −7.7. All extend toward
		// −y from the pivot; zRot 0.8727 rad then tilts the ear sideways.
		head.addOrReplaceChild("earL", CubeListBuilder.create().texOffs(57, 45).addBox(-2.0F, -6.1F, -1.2F, 4.0F, 7.0F, 3.0F)
				.texOffs(189, 45).addBox(-1.1F, -5.8F, -1.56F, 2.0F, 4.0F, 1.0F)
				.texOffs(205, 45).addBox(-1.0F, -7.7F, -0.9F, 2.0F, 2.0F, 2.0F),
				PartPose.offsetAndRotation(-3.4F, -4.2F, 1.8F, 0.1396F, 0.0F, 0.8727F));
		// Empty pivot for ten tines. Each tine is a direct child placed by its own offset, not
		// chained to another, so rotating crownL moves the whole set while rotating one tine moves
		// only that rod. Offsets reach as far as (−13.0, −13.5, 7.4).
		PartDefinition crownL = head.addOrReplaceChild("crownL", CubeListBuilder.create(),
				PartPose.offsetAndRotation(-3.1F, -4.5F, -1.0F, 0.0F, 0.0F, 0.0F));
		// Rooted exactly at the crown pivot; the other tines' offsets run mostly toward −x, −y and
		// +z from here.
		crownL.addOrReplaceChild("tineL0", CubeListBuilder.create().texOffs(123, 45).addBox(-1.15F, -0.2F, -1.15F, 2.0F, 5.0F, 2.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.2906F, 0.0F, 2.7397F));
		// tineL1, L2 and L4 use the same 2×7×2 size and region (95,45), so retexturing that region
		// changes all three.
		crownL.addOrReplaceChild("tineL1", CubeListBuilder.create().texOffs(95, 45).addBox(-1.05F, -0.2F, -1.05F, 2.0F, 7.0F, 2.0F),
				PartPose.offsetAndRotation(-1.7F, -4.0F, 1.3F, 0.5357F, 0.0F, 2.3685F));
		crownL.addOrReplaceChild("tineL2", CubeListBuilder.create().texOffs(95, 45).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 7.0F, 2.0F),
				PartPose.offsetAndRotation(-5.7F, -8.1F, 4.7F, 0.8095F, 0.0F, 2.2102F));
		// 1×8×1, the longest tine. Its pivot (−9.6, −11.0, 9.8) nearly coincides with tineL8's
		// (−9.4, −11.0, 9.9), so the two rods fork from almost the same point.
		crownL.addOrReplaceChild("tineL3", CubeListBuilder.create().texOffs(105, 45).addBox(-0.63F, -0.2F, -0.63F, 1.0F, 8.0F, 1.0F),
				PartPose.offsetAndRotation(-9.6F, -11.0F, 9.8F, 0.532F, 0.0F, 2.859F));
		crownL.addOrReplaceChild("tineL4", CubeListBuilder.create().texOffs(95, 45).addBox(-0.83F, -0.2F, -0.83F, 2.0F, 7.0F, 2.0F),
				PartPose.offsetAndRotation(-2.4F, -4.6F, 1.8F, -0.9326F, 0.0F, 2.9442F));
		// One of three tines here (L5, L6, L7) with a negative zRot; its right twin tineR5 takes
		// +2.9927.
		crownL.addOrReplaceChild("tineL5", CubeListBuilder.create().texOffs(133, 45).addBox(-0.5F, -0.2F, -0.5F, 1.0F, 5.0F, 1.0F),
				PartPose.offsetAndRotation(-3.2F, -8.6F, -3.7F, -0.517F, 0.0F, -2.9927F));
		crownL.addOrReplaceChild("tineL6", CubeListBuilder.create().texOffs(123, 45).addBox(-0.75F, -0.2F, -0.75F, 2.0F, 5.0F, 2.0F),
				PartPose.offsetAndRotation(-7.2F, -9.1F, 6.5F, -0.4537F, 0.0F, -2.9181F));
		// zRot −3.1416 is an exact half turn. tineR7 keeps the same value instead of negating it,
		// since a half turn and its negative give the same orientation.
		crownL.addOrReplaceChild("tineL7", CubeListBuilder.create().texOffs(215, 45).addBox(-0.5F, -0.2F, -0.5F, 1.0F, 3.0F, 1.0F),
				PartPose.offsetAndRotation(-6.2F, -13.5F, 4.3F, 0.1149F, 0.0F, -3.1416F));
		crownL.addOrReplaceChild("tineL8", CubeListBuilder.create().texOffs(123, 45).addBox(-0.75F, -0.2F, -0.75F, 2.0F, 5.0F, 2.0F),
				PartPose.offsetAndRotation(-9.4F, -11.0F, 9.9F, -0.5184F, 0.0F, 2.1778F));
		// Farthest tine, 1×3×1; it shares region (215,45) with tineL7, as L0, L6 and L8 share
		// (123,45).
		crownL.addOrReplaceChild("tineL9", CubeListBuilder.create().texOffs(215, 45).addBox(-0.5F, -0.2F, -0.5F, 1.0F, 3.0F, 1.0F),
				PartPose.offsetAndRotation(-13.0F, -13.5F, 7.4F, -0.1038F, 0.0F, 2.6966F));

		// Empty shoulder pivot at (−4.96, −0.6, −10.2) from the spine. The leg is split into
		// siblings rather than a chain: foreLArm and foreLKnee both hang from here, and the cannon
		// and foot both hang from the knee. Rotating foreLArm alone swings the upper rod but
		// leaves the knee and everything below in place; bending the leg as a whole means rotating
		// foreL or foreLKnee.
		PartDefinition foreL = spine.addOrReplaceChild("foreL", CubeListBuilder.create(),
				PartPose.offsetAndRotation(-4.96F, -0.6F, -10.2F, 0.0F, 0.0F, 0.0F));
		// 12-tall rod starting 0.2 above the pivot; xRot 0.1079 moves its lower end slightly
		// toward +z, and the knee pivot (0, 11.1, 1.1) lies along that line, since atan(1.1/11.1)
		// ≈ 0.099 rad.
		foreL.addOrReplaceChild("foreLArm", CubeListBuilder.create().texOffs(403, 1).addBox(-1.95F, -0.2F, -2.0F, 4.0F, 12.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, -0.2F, 0.0F, 0.1079F, 0.0F, 0.0F));
		// Knee pivot at model y −3 − 0.6 + 11.1 = 7.5 and zero rotation, so cannon and foot start
		// out in the spine's orientation.
		PartDefinition foreLKnee = foreL.addOrReplaceChild("foreLKnee", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, 11.1F, 1.1F, 0.0F, 0.0F, 0.0F));
		// Near-vertical 2×14×2 rod (xRot 0.0071); the foot pivot 13.6 straight below the knee
		// marks its lower end.
		foreLKnee.addOrReplaceChild("foreLCannon", CubeListBuilder.create().texOffs(421, 1).addBox(-1.1F, -0.2F, -1.25F, 2.0F, 14.0F, 2.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0071F, 0.0F, 0.0F));
		// Foot pivot at model y 7.5 + 13.6 = 21.1. The two boxes start 0.2 and 1.24 below it, and
		// their regions (139,45) and (221,45) are shared by all four feet.
		foreLKnee.addOrReplaceChild("foreLFoot", CubeListBuilder.create()
				.texOffs(139, 45).addBox(-1.4F, 0.2F, -2.2F, 3.0F, 2.0F, 4.0F)
				.texOffs(221, 45).addBox(-1.58F, 1.24F, -3.0F, 3.0F, 1.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 13.6F, 0.0F, 0.0F, 0.0F, 0.0F));

		// Hip pivot 11.5 toward +z from the spine pivot. The hind leg has one more level than the
		// front: knee, then shin, each an empty pivot with a rod sibling.
		PartDefinition hindL = spine.addOrReplaceChild("hindL", CubeListBuilder.create(),
				PartPose.offsetAndRotation(-4.96F, -0.6F, 11.5F, 0.0F, 0.0F, 0.0F));
		// 5×11×6 thigh rod; xRot −0.3449 moves its lower end toward −z, and the knee at (0, 9.4,
		// −3.5) lies close to that direction, atan(3.5/9.4) ≈ 0.356 rad.
		hindL.addOrReplaceChild("hindLHam", CubeListBuilder.create().texOffs(359, 1).addBox(-2.45F, -0.2F, -3.1F, 5.0F, 11.0F, 6.0F),
				PartPose.offsetAndRotation(0.0F, -0.6F, 0.0F, -0.3449F, 0.0F, 0.0F));
		// Knee at model y −3.6 + 9.4 = 5.8 and z 11.5 − 3.5 = 8.0.
		PartDefinition hindLKnee = hindL.addOrReplaceChild("hindLKnee", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, 9.4F, -3.5F, 0.0F, 0.0F, 0.0F));
		// xRot 0.6908 swings this rod toward +z; the shin pivot (0, 7.3, 5.8) lies about 9.3 units
		// out at atan(5.8/7.3) ≈ 0.67 rad, near the rod's lower end.
		hindLKnee.addOrReplaceChild("hindLCalf", CubeListBuilder.create().texOffs(431, 1).addBox(-1.75F, -0.2F, -1.9F, 4.0F, 10.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.6908F, 0.0F, 0.0F));
		// Shin at model y 5.8 + 7.3 = 13.1 and z 8.0 + 5.8 = 13.8.
		PartDefinition hindLShin = hindLKnee.addOrReplaceChild("hindLShin", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, 7.3F, 5.8F, 0.0F, 0.0F, 0.0F));
		// xRot −0.2533 leans this rod toward −z; the foot pivot (0, 8.1, −2.1) sits at
		// atan(2.1/8.1) ≈ 0.254 rad along the same line.
		hindLShin.addOrReplaceChild("hindLCannon", CubeListBuilder.create().texOffs(47, 45).addBox(-1.2F, -0.2F, -1.25F, 2.0F, 9.0F, 2.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.2533F, 0.0F, 0.0F));
		// Same two boxes and regions as the front feet; the chain ends at model y 13.1 + 8.1 =
		// 21.2 and z 13.8 − 2.1 = 11.7.
		hindLShin.addOrReplaceChild("hindLFoot", CubeListBuilder.create()
				.texOffs(139, 45).addBox(-1.4F, 0.2F, -2.2F, 3.0F, 2.0F, 4.0F)
				.texOffs(221, 45).addBox(-1.58F, 1.24F, -3.0F, 3.0F, 1.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 8.1F, -2.1F, 0.0F, 0.0F, 0.0F));

		// From here through crownR's tines, each right part takes its left twin's pose with x and
		// zRot negated, so a value copied from the left side needs both signs changed.
		head.addOrReplaceChild("browR", CubeListBuilder.create().texOffs(183, 45).addBox(-0.48F, -0.2F, -0.55F, 1.0F, 4.0F, 1.0F),
				PartPose.offsetAndRotation(4.96F, -3.6F, -6.24F, 1.3474F, 0.0F, 3.0036F));
		head.addOrReplaceChild("cheekR", CubeListBuilder.create().texOffs(183, 45).addBox(-0.48F, -0.2F, -0.55F, 1.0F, 4.0F, 1.0F),
				PartPose.offsetAndRotation(4.98F, 0.56F, -5.84F, 1.3691F, 0.0F, 0.1799F));
		// Box list identical to earL's; only the pose differs, x +3.4 and zRot −0.8727.
		head.addOrReplaceChild("earR", CubeListBuilder.create().texOffs(57, 45).addBox(-2.0F, -6.1F, -1.2F, 4.0F, 7.0F, 3.0F)
				.texOffs(189, 45).addBox(-1.1F, -5.8F, -1.56F, 2.0F, 4.0F, 1.0F)
				.texOffs(205, 45).addBox(-1.0F, -7.7F, -0.9F, 2.0F, 2.0F, 2.0F),
				PartPose.offsetAndRotation(3.4F, -4.2F, 1.8F, 0.1396F, 0.0F, -0.8727F));
		// Pivot (3.1, −4.5, −1.0); each tineRn below is tineLn with x and zRot negated, e.g.
		// tineR3 at (9.6, −11.0, 9.8) with zRot −2.859.
		PartDefinition crownR = head.addOrReplaceChild("crownR", CubeListBuilder.create(),
				PartPose.offsetAndRotation(3.1F, -4.5F, -1.0F, 0.0F, 0.0F, 0.0F));
		crownR.addOrReplaceChild("tineR0", CubeListBuilder.create().texOffs(123, 45).addBox(-1.15F, -0.2F, -1.15F, 2.0F, 5.0F, 2.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.2906F, 0.0F, -2.7397F));
		crownR.addOrReplaceChild("tineR1", CubeListBuilder.create().texOffs(95, 45).addBox(-1.05F, -0.2F, -1.05F, 2.0F, 7.0F, 2.0F),
				PartPose.offsetAndRotation(1.7F, -4.0F, 1.3F, 0.5357F, 0.0F, -2.3685F));
		crownR.addOrReplaceChild("tineR2", CubeListBuilder.create().texOffs(95, 45).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 7.0F, 2.0F),
				PartPose.offsetAndRotation(5.7F, -8.1F, 4.7F, 0.8095F, 0.0F, -2.2102F));
		crownR.addOrReplaceChild("tineR3", CubeListBuilder.create().texOffs(105, 45).addBox(-0.63F, -0.2F, -0.63F, 1.0F, 8.0F, 1.0F),
				PartPose.offsetAndRotation(9.6F, -11.0F, 9.8F, 0.532F, 0.0F, -2.859F));
		crownR.addOrReplaceChild("tineR4", CubeListBuilder.create().texOffs(95, 45).addBox(-0.83F, -0.2F, -0.83F, 2.0F, 7.0F, 2.0F),
				PartPose.offsetAndRotation(2.4F, -4.6F, 1.8F, -0.9326F, 0.0F, -2.9442F));
		crownR.addOrReplaceChild("tineR5", CubeListBuilder.create().texOffs(133, 45).addBox(-0.5F, -0.2F, -0.5F, 1.0F, 5.0F, 1.0F),
				PartPose.offsetAndRotation(3.2F, -8.6F, -3.7F, -0.517F, 0.0F, 2.9927F));
		crownR.addOrReplaceChild("tineR6", CubeListBuilder.create().texOffs(123, 45).addBox(-0.75F, -0.2F, -0.75F, 2.0F, 5.0F, 2.0F),
				PartPose.offsetAndRotation(7.2F, -9.1F, 6.5F, -0.4537F, 0.0F, 2.9181F));
		crownR.addOrReplaceChild("tineR7", CubeListBuilder.create().texOffs(215, 45).addBox(-0.5F, -0.2F, -0.5F, 1.0F, 3.0F, 1.0F),
				PartPose.offsetAndRotation(6.2F, -13.5F, 4.3F, 0.1149F, 0.0F, -3.1416F));
		crownR.addOrReplaceChild("tineR8", CubeListBuilder.create().texOffs(123, 45).addBox(-0.75F, -0.2F, -0.75F, 2.0F, 5.0F, 2.0F),
				PartPose.offsetAndRotation(9.4F, -11.0F, 9.9F, -0.5184F, 0.0F, -2.1778F));
		crownR.addOrReplaceChild("tineR9", CubeListBuilder.create().texOffs(215, 45).addBox(-0.5F, -0.2F, -0.5F, 1.0F, 3.0F, 1.0F),
				PartPose.offsetAndRotation(13.0F, -13.5F, 7.4F, -0.1038F, 0.0F, -2.6966F));

		// Only the pivot's x differs from foreL (+4.96). Every child pose below matches foreL's
		// exactly, since their z rotations are zero and need no sign change.
		PartDefinition foreR = spine.addOrReplaceChild("foreR", CubeListBuilder.create(),
				PartPose.offsetAndRotation(4.96F, -0.6F, -10.2F, 0.0F, 0.0F, 0.0F));
		foreR.addOrReplaceChild("foreRArm", CubeListBuilder.create().texOffs(403, 1).addBox(-1.95F, -0.2F, -2.0F, 4.0F, 12.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, -0.2F, 0.0F, 0.1079F, 0.0F, 0.0F));
		PartDefinition foreRKnee = foreR.addOrReplaceChild("foreRKnee", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, 11.1F, 1.1F, 0.0F, 0.0F, 0.0F));
		foreRKnee.addOrReplaceChild("foreRCannon", CubeListBuilder.create().texOffs(421, 1).addBox(-1.1F, -0.2F, -1.25F, 2.0F, 14.0F, 2.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0071F, 0.0F, 0.0F));
		foreRKnee.addOrReplaceChild("foreRFoot", CubeListBuilder.create()
				.texOffs(139, 45).addBox(-1.4F, 0.2F, -2.2F, 3.0F, 2.0F, 4.0F)
				.texOffs(221, 45).addBox(-1.58F, 1.24F, -3.0F, 3.0F, 1.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 13.6F, 0.0F, 0.0F, 0.0F, 0.0F));

		// Same as hindL except the +4.96 x offset; child poses are copied unchanged.
		PartDefinition hindR = spine.addOrReplaceChild("hindR", CubeListBuilder.create(),
				PartPose.offsetAndRotation(4.96F, -0.6F, 11.5F, 0.0F, 0.0F, 0.0F));
		hindR.addOrReplaceChild("hindRHam", CubeListBuilder.create().texOffs(359, 1).addBox(-2.45F, -0.2F, -3.1F, 5.0F, 11.0F, 6.0F),
				PartPose.offsetAndRotation(0.0F, -0.6F, 0.0F, -0.3449F, 0.0F, 0.0F));
		PartDefinition hindRKnee = hindR.addOrReplaceChild("hindRKnee", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, 9.4F, -3.5F, 0.0F, 0.0F, 0.0F));
		hindRKnee.addOrReplaceChild("hindRCalf", CubeListBuilder.create().texOffs(431, 1).addBox(-1.75F, -0.2F, -1.9F, 4.0F, 10.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.6908F, 0.0F, 0.0F));
		PartDefinition hindRShin = hindRKnee.addOrReplaceChild("hindRShin", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, 7.3F, 5.8F, 0.0F, 0.0F, 0.0F));
		hindRShin.addOrReplaceChild("hindRCannon", CubeListBuilder.create().texOffs(47, 45).addBox(-1.2F, -0.2F, -1.25F, 2.0F, 9.0F, 2.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.2533F, 0.0F, 0.0F));
		hindRShin.addOrReplaceChild("hindRFoot", CubeListBuilder.create()
				.texOffs(139, 45).addBox(-1.4F, 0.2F, -2.2F, 3.0F, 2.0F, 4.0F)
				.texOffs(221, 45).addBox(-1.58F, 1.24F, -3.0F, 3.0F, 1.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 8.1F, -2.1F, 0.0F, 0.0F, 0.0F));

		// Pivot at (0, −6.2, 14.2) from the spine, inside the rear 14×15×11 box that spans z 6.7
		// to 17.7. Both tail boxes run toward +z from their starts (z 0 and 1.6), and xRot −0.5
		// rad tips that length toward +y by about 29°.
		spine.addOrReplaceChild("tail", CubeListBuilder.create()
				.texOffs(479, 1).addBox(-2.0F, -2.0F, 0.0F, 5.0F, 5.0F, 8.0F)
				.texOffs(73, 45).addBox(-1.48F, 0.36F, 1.6F, 3.0F, 3.0F, 7.0F),
				PartPose.offsetAndRotation(0.0F, -6.2F, 14.2F, -0.5F, 0.0F, 0.0F));

		// 512×64 fits the two texture rows used: row v 1 reaches v 43 for the spine box (28 + 14
		// rows), and in row v 45 the tallest regions need 11 rows (e.g. throatLight, 2 + 9),
		// ending by v 56. Across, the tail's (479,1) region is 2×(5+8) = 26 wide and ends at u
		// 505.
		return LayerDefinition.create(mesh, 512, 64);
	}

	/**
	 * Returns the ringed construct on a 512×256 texture. Under rig sits a single frame pivot whose
	 * five children are the base, the core, the two shell halves and the six-legged creature, so
	 * everything turns with frame. Left and right are written out part by part, and each ring's
	 * rods are split between the two shell halves instead of being duplicated on both.
	 */
	static LayerDefinition orbel() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		// Same empty rig at y 24 as the quadruped.
		PartDefinition rig = root.addOrReplaceChild("rig", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		// Pivot at model (0, −3, 4): the same 27-unit lift as the deer's spine plus 4 toward +z.
		// All offsets below are in this frame, so shifting it moves the base, shell and creature
		// together.
		PartDefinition frame = rig.addOrReplaceChild("frame", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -27.0F, 4.0F, 0.0F, 0.0F, 0.0F));

		// Three stacked slabs under the shell spanning frame y 17.3 to 24.4. Each z-origin is
		// roughly half the depth (e.g. −9.216 for 18), so the slabs sit near z 0; zero pose puts
		// them on frame's pivot.
		PartDefinition base = frame.addOrReplaceChild("base", CubeListBuilder.create()
				.texOffs(87, 32).addBox(-12.8F, 17.3F, -9.216F, 26.0F, 3.0F, 18.0F)
				.texOffs(211, 58).addBox(-10.4F, 19.6F, -7.488F, 21.0F, 2.0F, 15.0F)
				.texOffs(1, 58).addBox(-11.6F, 21.4F, -8.352F, 23.0F, 3.0F, 17.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		// All four plinths carry the same two boxes, a 3×7×4 post and a 5×2×5 pad from local y 4,
		// and differ only in pose. The sign of x flips zRot (±0.8354) and the sign of z flips xRot
		// (±0.5341), which makes the four mirror images across x = 0 and z = 0; L0 at (−9, 20.8,
		// −6.7) takes xRot −0.5341 and zRot +0.8354.
		base.addOrReplaceChild("plinthL0", CubeListBuilder.create().texOffs(251, 130).addBox(-1.65F, -0.2F, -2.0F, 3.0F, 7.0F, 4.0F)
				.texOffs(271, 169).addBox(-2.0F, 4.0F, -2.5F, 5.0F, 2.0F, 5.0F),
				PartPose.offsetAndRotation(-9.0F, 20.8F, -6.7F, -0.5341F, 0.0F, 0.8354F));
		base.addOrReplaceChild("plinthL1", CubeListBuilder.create().texOffs(251, 130).addBox(-1.65F, -0.2F, -2.0F, 3.0F, 7.0F, 4.0F)
				.texOffs(271, 169).addBox(-2.0F, 4.0F, -2.5F, 5.0F, 2.0F, 5.0F),
				PartPose.offsetAndRotation(-9.0F, 20.8F, 6.7F, 0.5341F, 0.0F, 0.8354F));
		base.addOrReplaceChild("plinthR0", CubeListBuilder.create().texOffs(251, 130).addBox(-1.65F, -0.2F, -2.0F, 3.0F, 7.0F, 4.0F)
				.texOffs(271, 169).addBox(-2.0F, 4.0F, -2.5F, 5.0F, 2.0F, 5.0F),
				PartPose.offsetAndRotation(9.0F, 20.8F, -6.7F, -0.5341F, 0.0F, -0.8354F));
		base.addOrReplaceChild("plinthR1", CubeListBuilder.create().texOffs(251, 130).addBox(-1.65F, -0.2F, -2.0F, 3.0F, 7.0F, 4.0F)
				.texOffs(271, 169).addBox(-2.0F, 4.0F, -2.5F, 5.0F, 2.0F, 5.0F),
				PartPose.offsetAndRotation(9.0F, 20.8F, 6.7F, 0.5341F, 0.0F, -0.8354F));

		// Caps above and below the heart: a 14×2×13 and 11×2×11 pair spanning y −11.4 to −8.8 and
		// a 14×3×13 and 11×2×11 pair spanning 8.6 to 12.2. Rotating core turns the heart and all
		// four guard rods with it, but not the shell.
		PartDefinition core = frame.addOrReplaceChild("core", CubeListBuilder.create()
				.texOffs(133, 80).addBox(-7.0F, -10.8F, -6.4F, 14.0F, 2.0F, 13.0F)
				.texOffs(459, 99).addBox(-5.4F, -11.4F, -5.2F, 11.0F, 2.0F, 11.0F)
				.texOffs(61, 80).addBox(-7.0F, 9.2F, -6.4F, 14.0F, 3.0F, 13.0F)
				.texOffs(459, 99).addBox(-5.4F, 8.6F, -5.4F, 11.0F, 2.0F, 11.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		// Five boxes stacked from y −10 to 9.9, widening to the 13×8×12 middle and narrowing again
		// (widths 4, 9, 13, 9, 5). yRot 0.26 rad, about 15°, turns the whole stack about the
		// vertical axis relative to the core's caps.
		core.addOrReplaceChild("heart", CubeListBuilder.create()
				.texOffs(293, 169).addBox(-2.2F, -10.0F, -2.024F, 4.0F, 3.0F, 4.0F)
				.texOffs(59, 115).addBox(-4.6F, -7.2F, -4.232F, 9.0F, 4.0F, 8.0F)
				.texOffs(83, 58).addBox(-6.5F, -4.4F, -5.98F, 13.0F, 8.0F, 12.0F)
				.texOffs(59, 115).addBox(-4.5F, 3.2F, -4.14F, 9.0F, 4.0F, 8.0F)
				.texOffs(337, 157).addBox(-2.5F, 6.9F, -2.3F, 5.0F, 3.0F, 5.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.26F, 0.0F));
		// zRot 0.7854 rad is 45°; guardR uses the negated x and zRot.
		core.addOrReplaceChild("guardL", CubeListBuilder.create().texOffs(53, 157).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 7.0F, 2.0F),
				PartPose.offsetAndRotation(-5.8F, -10.4F, -7.6F, -0.0589F, 0.0F, 0.7854F));
		// Lower rod at (−9.6, 7.6, −7.8); its zRot −0.8098 has the opposite sign to guardL's
		// +0.7854, so the upper and lower rods tilt in opposite senses about z.
		core.addOrReplaceChild("guardLowL", CubeListBuilder.create().texOffs(359, 157).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-9.6F, 7.6F, -7.8F, 0.0345F, 0.0F, -0.8098F));

		// Left half of the shell: nine horizontal bands of five slabs each, from y −22.8 to 22.8,
		// reaching z ±21 and x −24 in the middle three bands. Every slab's x-origin equals minus
		// its width, so all end exactly at x = 0, where shellR's slabs begin. The last eight boxes
		// are three 3×3×3 studs at y −1.68, a three-piece stack above the top band, and a two-box
		// knob spanning x −27.92 to −22.3. Zero pose puts the pivot at frame's origin on that
		// seam, so any rotation given to shellL turns this half and its rods about it.
		PartDefinition shellL = frame.addOrReplaceChild("shellL", CubeListBuilder.create()
				.texOffs(421, 169).addBox(-5.0F, -22.8F, -9.0F, 5.0F, 4.0F, 2.0F)
				.texOffs(311, 169).addBox(-9.0F, -22.8F, -7.0F, 9.0F, 4.0F, 3.0F)
				.texOffs(95, 115).addBox(-11.0F, -22.8F, -4.0F, 11.0F, 4.0F, 8.0F)
				.texOffs(337, 169).addBox(-9.0F, -22.8F, 4.0F, 9.0F, 4.0F, 3.0F)
				.texOffs(437, 169).addBox(-5.0F, -22.8F, 7.0F, 5.0F, 4.0F, 2.0F)
				.texOffs(369, 157).addBox(-8.0F, -19.0F, -15.0F, 8.0F, 5.0F, 3.0F)
				.texOffs(267, 130).addBox(-14.0F, -19.0F, -12.0F, 14.0F, 5.0F, 6.0F)
				.texOffs(285, 58).addBox(-17.0F, -19.0F, -6.0F, 17.0F, 5.0F, 12.0F)
				.texOffs(309, 130).addBox(-14.0F, -19.0F, 6.0F, 14.0F, 5.0F, 6.0F)
				.texOffs(393, 157).addBox(-8.0F, -19.0F, 12.0F, 8.0F, 5.0F, 3.0F)
				.texOffs(63, 157).addBox(-10.0F, -14.0F, -19.0F, 10.0F, 5.0F, 4.0F)
				.texOffs(135, 115).addBox(-17.0F, -14.0F, -15.0F, 17.0F, 5.0F, 7.0F)
				.texOffs(177, 32).addBox(-21.0F, -14.0F, -8.0F, 21.0F, 5.0F, 16.0F)
				.texOffs(185, 115).addBox(-17.0F, -14.0F, 8.0F, 17.0F, 5.0F, 7.0F)
				.texOffs(93, 157).addBox(-10.0F, -14.0F, 15.0F, 10.0F, 5.0F, 4.0F)
				.texOffs(137, 144).addBox(-11.0F, -8.6F, -21.0F, 11.0F, 6.0F, 4.0F)
				.texOffs(189, 80).addBox(-19.0F, -8.6F, -17.0F, 19.0F, 6.0F, 8.0F)
				.texOffs(83, 1).addBox(-24.0F, -8.6F, -9.0F, 24.0F, 6.0F, 18.0F)
				.texOffs(245, 80).addBox(-19.0F, -8.6F, 9.0F, 19.0F, 6.0F, 8.0F)
				.texOffs(169, 144).addBox(-11.0F, -8.6F, 17.0F, 11.0F, 6.0F, 4.0F)
				.texOffs(201, 144).addBox(-12.0F, -3.0F, -21.0F, 12.0F, 6.0F, 4.0F)
				.texOffs(301, 80).addBox(-20.0F, -3.0F, -17.0F, 20.0F, 6.0F, 8.0F)
				.texOffs(169, 1).addBox(-24.0F, -3.0F, -9.0F, 24.0F, 6.0F, 18.0F)
				.texOffs(359, 80).addBox(-20.0F, -3.0F, 9.0F, 20.0F, 6.0F, 8.0F)
				.texOffs(235, 144).addBox(-12.0F, -3.0F, 17.0F, 12.0F, 6.0F, 4.0F)
				.texOffs(269, 144).addBox(-11.0F, 3.0F, -21.0F, 11.0F, 6.0F, 4.0F)
				.texOffs(417, 80).addBox(-19.0F, 3.0F, -17.0F, 19.0F, 6.0F, 8.0F)
				.texOffs(255, 1).addBox(-24.0F, 3.0F, -9.0F, 24.0F, 6.0F, 18.0F)
				.texOffs(1, 99).addBox(-19.0F, 3.0F, 9.0F, 19.0F, 6.0F, 8.0F)
				.texOffs(301, 144).addBox(-11.0F, 3.0F, 17.0F, 11.0F, 6.0F, 4.0F)
				.texOffs(123, 157).addBox(-10.0F, 8.6F, -19.0F, 10.0F, 5.0F, 4.0F)
				.texOffs(235, 115).addBox(-17.0F, 8.6F, -15.0F, 17.0F, 5.0F, 7.0F)
				.texOffs(253, 32).addBox(-21.0F, 8.6F, -8.0F, 21.0F, 5.0F, 16.0F)
				.texOffs(285, 115).addBox(-17.0F, 8.6F, 8.0F, 17.0F, 5.0F, 7.0F)
				.texOffs(153, 157).addBox(-10.0F, 8.6F, 15.0F, 10.0F, 5.0F, 4.0F)
				.texOffs(417, 157).addBox(-8.0F, 14.0F, -15.0F, 8.0F, 5.0F, 3.0F)
				.texOffs(351, 130).addBox(-14.0F, 14.0F, -12.0F, 14.0F, 5.0F, 6.0F)
				.texOffs(345, 58).addBox(-17.0F, 14.0F, -6.0F, 17.0F, 5.0F, 12.0F)
				.texOffs(393, 130).addBox(-14.0F, 14.0F, 6.0F, 14.0F, 5.0F, 6.0F)
				.texOffs(441, 157).addBox(-8.0F, 14.0F, 12.0F, 8.0F, 5.0F, 3.0F)
				.texOffs(453, 169).addBox(-5.0F, 18.8F, -10.0F, 5.0F, 4.0F, 2.0F)
				.texOffs(465, 157).addBox(-9.0F, 18.8F, -8.0F, 9.0F, 4.0F, 4.0F)
				.texOffs(335, 115).addBox(-11.0F, 18.8F, -4.0F, 11.0F, 4.0F, 8.0F)
				.texOffs(1, 169).addBox(-9.0F, 18.8F, 4.0F, 9.0F, 4.0F, 4.0F)
				.texOffs(469, 169).addBox(-5.0F, 18.8F, 8.0F, 5.0F, 4.0F, 2.0F)
				.texOffs(485, 169).addBox(-14.7535F, -1.68F, -20.9063F, 3.0F, 3.0F, 3.0F)
				.texOffs(485, 169).addBox(-24.8565F, -1.68F, 6.2502F, 3.0F, 3.0F, 3.0F)
				.texOffs(485, 169).addBox(-17.1651F, -1.68F, 16.6582F, 3.0F, 3.0F, 3.0F)
				.texOffs(45, 169).addBox(-3.8F, -24.1F, -3.1F, 4.0F, 2.0F, 6.0F)
				.texOffs(499, 169).addBox(-1.4F, -26.3F, -1.6F, 1.0F, 3.0F, 3.0F)
				.texOffs(153, 179).addBox(-3.1F, -27.1F, -0.96F, 3.0F, 1.0F, 2.0F)
				.texOffs(435, 130).addBox(-27.3F, -2.52F, -3.2F, 5.0F, 5.0F, 6.0F)
				.texOffs(67, 169).addBox(-27.92F, -1.66F, -2.1F, 2.0F, 4.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		// Ecliptic rods 0–27 form a loop; shellL holds 6–19 and shellR 0–5 and 20–27. Rod i+14
		// sits at the exact negative of rod i's position, e.g. this rod at (0.5185, 9.5102,
		// 21.5342) and eclipticR20 at (−0.5185, −9.5102, −21.5342), so the loop is symmetric
		// through frame's origin, with y reaching ±9.7548 at rods 7 and 21. All rods share the
		// 2×6×2 box and region (29,169).
		shellL.addOrReplaceChild("eclipticL6", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(0.5185F, 9.5102F, 21.5342F, -0.1586F, 0.0F, 1.5285F));
		shellL.addOrReplaceChild("eclipticL7", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-5.2622F, 9.7548F, 20.6086F, -0.3409F, 0.0F, 1.6151F));
		shellL.addOrReplaceChild("eclipticL8", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-10.7791F, 9.5102F, 18.6495F, -0.5223F, 0.0F, 1.7148F));
		shellL.addOrReplaceChild("eclipticL9", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-15.7555F, 8.7888F, 15.7553F, -0.7033F, 0.0F, 1.8416F));
		shellL.addOrReplaceChild("eclipticL10", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-19.9418F, 7.6266F, 12.071F, -0.8807F, 0.0F, 2.0222F));
		shellL.addOrReplaceChild("eclipticL11", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-23.1281F, 6.082F, 7.7814F, -1.0405F, 0.0F, 2.3106F));
		shellL.addOrReplaceChild("eclipticL12", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-25.1547F, 4.2324F, 3.1017F, -1.1439F, 0.0F, 2.7862F));
		shellL.addOrReplaceChild("eclipticL13", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-25.92F, 2.1706F, -1.7336F, -1.1308F, 0.0F, -2.9002F));
		shellL.addOrReplaceChild("eclipticL14", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-25.3855F, 0.0F, -6.482F, -1.0025F, 0.0F, -2.4472F));
		shellL.addOrReplaceChild("eclipticL15", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-23.5781F, -2.1706F, -10.9053F, -0.818F, 0.0F, -2.1745F));
		shellL.addOrReplaceChild("eclipticL16", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-20.5884F, -4.2324F, -14.7818F, -0.6162F, 0.0F, -2.0018F));
		shellL.addOrReplaceChild("eclipticL17", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-16.5662F, -6.082F, -17.9171F, -0.4139F, 0.0F, -1.8789F));
		shellL.addOrReplaceChild("eclipticL18", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-11.7134F, -7.6266F, -20.1539F, -0.217F, 0.0F, -1.7813F));
		shellL.addOrReplaceChild("eclipticL19", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-6.2733F, -8.7888F, -21.3801F, -0.0266F, 0.0F, -1.6955F));
		// Equator rods 0–27 sit every 360/28 ≈ 12.857° on an ellipse: at θ = i·12.857°, x =
		// 26.2·cos θ, z = 23.3427·sin θ and y = −1.6367·sin θ, a slight tilt. This one, i = 7, is
		// θ = 90°, giving (0, −1.6367, 23.3427); i = 8 gives (−5.83, −1.5956, 22.7574). shellL
		// holds 7–20 (x ≤ 0) and shellR 0–6 and 21–27 (x ≥ 0).
		shellL.addOrReplaceChild("equatorL7", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(0.0F, -1.6367F, 23.3427F, -0.1F, 0.0F, 1.5638F));
		shellL.addOrReplaceChild("equatorL8", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-5.83F, -1.5956F, 22.7574F, -0.3021F, 0.0F, 1.5489F));
		shellL.addOrReplaceChild("equatorL9", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-11.3678F, -1.4746F, 21.031F, -0.51F, 0.0F, 1.5316F));
		shellL.addOrReplaceChild("equatorL10", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-16.3354F, -1.2796F, 18.2501F, -0.7268F, 0.0F, 1.5084F));
		shellL.addOrReplaceChild("equatorL11", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-20.484F, -1.0204F, 14.5539F, -0.9542F, 0.0F, 1.4717F));
		shellL.addOrReplaceChild("equatorL12", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-23.6054F, -0.7101F, 10.128F, -1.1912F, 0.0F, 1.3941F));
		shellL.addOrReplaceChild("equatorL13", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-25.5431F, -0.3642F, 5.1942F, -1.4272F, 0.0F, 1.0646F));
		// θ = 180°, the point farthest toward −x at (−26.2, 0, 0). It shares xRot −1.4272 with
		// equatorL13 and negates its zRot (−1.0646 against 1.0646); the same pairing runs outward
		// through L12/L15 to L7/L20.
		shellL.addOrReplaceChild("equatorL14", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-26.2F, -0.0F, 0.0F, -1.4272F, 0.0F, -1.0646F));
		shellL.addOrReplaceChild("equatorL15", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-25.5431F, 0.3642F, -5.1942F, -1.1912F, 0.0F, -1.3941F));
		shellL.addOrReplaceChild("equatorL16", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-23.6054F, 0.7101F, -10.128F, -0.9542F, 0.0F, -1.4717F));
		shellL.addOrReplaceChild("equatorL17", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-20.484F, 1.0204F, -14.5539F, -0.7268F, 0.0F, -1.5084F));
		shellL.addOrReplaceChild("equatorL18", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-16.3354F, 1.2796F, -18.2501F, -0.51F, 0.0F, -1.5316F));
		shellL.addOrReplaceChild("equatorL19", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-11.3678F, 1.4746F, -21.031F, -0.3021F, 0.0F, -1.5489F));
		shellL.addOrReplaceChild("equatorL20", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-5.83F, 1.5956F, -22.7574F, -0.1F, 0.0F, -1.5638F));
		// Meridian rods 0–23 lie every 15° on an ellipse in the y–z plane: y = 23.76·cos(15i°), z
		// = 22.4·sin(15i°), so i = 1 gives (22.9504, 5.7975). Rod 0 is at +y, rod 6 at +z, rod 12
		// at −y and rod 18 at −z, and rod i+12 is rod i's position negated. shellL's ring sits at
		// x −1.2 and shellR's at +1.2, each moving with its own half.
		shellL.addOrReplaceChild("meridianL0", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 23.76F, 0.0F, 1.432F, 0.0F, -3.1416F));
		shellL.addOrReplaceChild("meridianL1", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 22.9504F, 5.7975F, 1.1568F, 0.0F, -3.1416F));
		shellL.addOrReplaceChild("meridianL2", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 20.5768F, 11.2F, 0.8876F, 0.0F, -3.1416F));
		shellL.addOrReplaceChild("meridianL3", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 16.8009F, 15.8392F, 0.6263F, 0.0F, -3.1416F));
		// Rods 4–7 and 16–19 are 7 tall with region (39,169) instead of 6. These are where
		// neighbouring pivots are farthest apart, about 6.1–6.2 units against 5.9–6.0 near rods 0
		// and 12, because the y semi-axis 23.76 exceeds the z semi-axis 22.4.
		shellL.addOrReplaceChild("meridianL4", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 11.88F, 19.399F, 0.3723F, 0.0F, -3.1416F));
		shellL.addOrReplaceChild("meridianL5", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 6.1495F, 21.6367F, 0.1235F, 0.0F, -3.1416F));
		shellL.addOrReplaceChild("meridianL6", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 0.0F, 22.4F, -0.1235F, 0.0F, -3.1416F));
		shellL.addOrReplaceChild("meridianL7", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -6.1495F, 21.6367F, -0.3723F, 0.0F, -3.1416F));
		shellL.addOrReplaceChild("meridianL8", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -11.88F, 19.399F, -0.6263F, 0.0F, -3.1416F));
		shellL.addOrReplaceChild("meridianL9", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -16.8009F, 15.8392F, -0.8876F, 0.0F, -3.1416F));
		shellL.addOrReplaceChild("meridianL10", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -20.5768F, 11.2F, -1.1568F, 0.0F, -3.1416F));
		shellL.addOrReplaceChild("meridianL11", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -22.9504F, 5.7975F, -1.432F, 0.0F, -3.1416F));
		// From rod 12 on, zRot is 0 (written −0.0, which gives the same rotation) instead of the
		// half turn used for rods 0–11, and xRot runs from −1.432 back up to 1.432. Successive
		// xRot values differ by about 0.25–0.28 rad, near the 15° (0.2618 rad) pivot spacing.
		shellL.addOrReplaceChild("meridianL12", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -23.76F, 0.0F, -1.432F, 0.0F, -0.0F));
		shellL.addOrReplaceChild("meridianL13", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -22.9504F, -5.7975F, -1.1568F, 0.0F, -0.0F));
		shellL.addOrReplaceChild("meridianL14", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -20.5768F, -11.2F, -0.8876F, 0.0F, -0.0F));
		shellL.addOrReplaceChild("meridianL15", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -16.8009F, -15.8392F, -0.6263F, 0.0F, -0.0F));
		shellL.addOrReplaceChild("meridianL16", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -11.88F, -19.399F, -0.3723F, 0.0F, -0.0F));
		shellL.addOrReplaceChild("meridianL17", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -6.1495F, -21.6367F, -0.1235F, 0.0F, -0.0F));
		shellL.addOrReplaceChild("meridianL18", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, -0.0F, -22.4F, 0.1235F, 0.0F, -0.0F));
		shellL.addOrReplaceChild("meridianL19", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 6.1495F, -21.6367F, 0.3723F, 0.0F, -0.0F));
		shellL.addOrReplaceChild("meridianL20", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 11.88F, -19.399F, 0.6263F, 0.0F, -0.0F));
		shellL.addOrReplaceChild("meridianL21", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 16.8009F, -15.8392F, 0.8876F, 0.0F, -0.0F));
		shellL.addOrReplaceChild("meridianL22", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 20.5768F, -11.2F, 1.1568F, 0.0F, -0.0F));
		shellL.addOrReplaceChild("meridianL23", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-1.2F, 22.9504F, -5.7975F, 1.432F, 0.0F, -0.0F));
		// Added after shellL's rods but still a child of core; only the parent reference decides
		// placement. Mirrors guardL with x +5.8 and zRot −0.7854.
		core.addOrReplaceChild("guardR", CubeListBuilder.create().texOffs(53, 157).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 7.0F, 2.0F),
				PartPose.offsetAndRotation(5.8F, -10.4F, -7.6F, -0.0589F, 0.0F, -0.7854F));
		core.addOrReplaceChild("guardLowR", CubeListBuilder.create().texOffs(359, 157).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(9.6F, 7.6F, -7.8F, 0.0345F, 0.0F, 0.8098F));

		// Right half: the same nine bands and box sizes as shellL, each slab starting at x = 0 and
		// running toward +x, with its own texture regions. The studs sit at other angles than
		// shellL's, e.g. (15.1336, −1.68, −18.8048) against (−14.7535, −1.68, −20.9063); the top
		// stack reuses regions (45,169), (499,169) and (153,179) with x starting at 0, and the
		// knob spans x 22.1 to 28.08.
		PartDefinition shellR = frame.addOrReplaceChild("shellR", CubeListBuilder.create()
				.texOffs(1, 179).addBox(0.0F, -22.8F, -9.0F, 5.0F, 4.0F, 2.0F)
				.texOffs(369, 169).addBox(0.0F, -22.8F, -7.0F, 9.0F, 4.0F, 3.0F)
				.texOffs(375, 115).addBox(0.0F, -22.8F, -4.0F, 11.0F, 4.0F, 8.0F)
				.texOffs(395, 169).addBox(0.0F, -22.8F, 4.0F, 9.0F, 4.0F, 3.0F)
				.texOffs(17, 179).addBox(0.0F, -22.8F, 7.0F, 5.0F, 4.0F, 2.0F)
				.texOffs(81, 169).addBox(0.0F, -19.0F, -15.0F, 8.0F, 5.0F, 3.0F)
				.texOffs(459, 130).addBox(0.0F, -19.0F, -12.0F, 14.0F, 5.0F, 6.0F)
				.texOffs(405, 58).addBox(0.0F, -19.0F, -6.0F, 17.0F, 5.0F, 12.0F)
				.texOffs(1, 144).addBox(0.0F, -19.0F, 6.0F, 14.0F, 5.0F, 6.0F)
				.texOffs(105, 169).addBox(0.0F, -19.0F, 12.0F, 8.0F, 5.0F, 3.0F)
				.texOffs(183, 157).addBox(0.0F, -14.0F, -19.0F, 10.0F, 5.0F, 4.0F)
				.texOffs(415, 115).addBox(0.0F, -14.0F, -15.0F, 17.0F, 5.0F, 7.0F)
				.texOffs(329, 32).addBox(0.0F, -14.0F, -8.0F, 21.0F, 5.0F, 16.0F)
				.texOffs(1, 130).addBox(0.0F, -14.0F, 8.0F, 17.0F, 5.0F, 7.0F)
				.texOffs(213, 157).addBox(0.0F, -14.0F, 15.0F, 10.0F, 5.0F, 4.0F)
				.texOffs(333, 144).addBox(0.0F, -8.6F, -21.0F, 11.0F, 6.0F, 4.0F)
				.texOffs(57, 99).addBox(0.0F, -8.6F, -17.0F, 19.0F, 6.0F, 8.0F)
				.texOffs(341, 1).addBox(0.0F, -8.6F, -9.0F, 24.0F, 6.0F, 18.0F)
				.texOffs(113, 99).addBox(0.0F, -8.6F, 9.0F, 19.0F, 6.0F, 8.0F)
				.texOffs(365, 144).addBox(0.0F, -8.6F, 17.0F, 11.0F, 6.0F, 4.0F)
				.texOffs(397, 144).addBox(0.0F, -3.0F, -21.0F, 12.0F, 6.0F, 4.0F)
				.texOffs(169, 99).addBox(0.0F, -3.0F, -17.0F, 20.0F, 6.0F, 8.0F)
				.texOffs(427, 1).addBox(0.0F, -3.0F, -9.0F, 24.0F, 6.0F, 18.0F)
				.texOffs(227, 99).addBox(0.0F, -3.0F, 9.0F, 20.0F, 6.0F, 8.0F)
				.texOffs(431, 144).addBox(0.0F, -3.0F, 17.0F, 12.0F, 6.0F, 4.0F)
				.texOffs(465, 144).addBox(0.0F, 3.0F, -21.0F, 11.0F, 6.0F, 4.0F)
				.texOffs(285, 99).addBox(0.0F, 3.0F, -17.0F, 19.0F, 6.0F, 8.0F)
				.texOffs(1, 32).addBox(0.0F, 3.0F, -9.0F, 24.0F, 6.0F, 18.0F)
				.texOffs(341, 99).addBox(0.0F, 3.0F, 9.0F, 19.0F, 6.0F, 8.0F)
				.texOffs(1, 157).addBox(0.0F, 3.0F, 17.0F, 11.0F, 6.0F, 4.0F)
				.texOffs(243, 157).addBox(0.0F, 8.6F, -19.0F, 10.0F, 5.0F, 4.0F)
				.texOffs(51, 130).addBox(0.0F, 8.6F, -15.0F, 17.0F, 5.0F, 7.0F)
				.texOffs(405, 32).addBox(0.0F, 8.6F, -8.0F, 21.0F, 5.0F, 16.0F)
				.texOffs(101, 130).addBox(0.0F, 8.6F, 8.0F, 17.0F, 5.0F, 7.0F)
				.texOffs(273, 157).addBox(0.0F, 8.6F, 15.0F, 10.0F, 5.0F, 4.0F)
				.texOffs(129, 169).addBox(0.0F, 14.0F, -15.0F, 8.0F, 5.0F, 3.0F)
				.texOffs(43, 144).addBox(0.0F, 14.0F, -12.0F, 14.0F, 5.0F, 6.0F)
				.texOffs(1, 80).addBox(0.0F, 14.0F, -6.0F, 17.0F, 5.0F, 12.0F)
				.texOffs(85, 144).addBox(0.0F, 14.0F, 6.0F, 14.0F, 5.0F, 6.0F)
				.texOffs(153, 169).addBox(0.0F, 14.0F, 12.0F, 8.0F, 5.0F, 3.0F)
				.texOffs(33, 179).addBox(0.0F, 18.8F, -10.0F, 5.0F, 4.0F, 2.0F)
				.texOffs(177, 169).addBox(0.0F, 18.8F, -8.0F, 9.0F, 4.0F, 4.0F)
				.texOffs(151, 130).addBox(0.0F, 18.8F, -4.0F, 11.0F, 4.0F, 8.0F)
				.texOffs(205, 169).addBox(0.0F, 18.8F, 4.0F, 9.0F, 4.0F, 4.0F)
				.texOffs(49, 179).addBox(0.0F, 18.8F, 8.0F, 5.0F, 4.0F, 2.0F)
				.texOffs(485, 169).addBox(15.1336F, -1.68F, -18.8048F, 3.0F, 3.0F, 3.0F)
				.texOffs(485, 169).addBox(20.7862F, -1.68F, 9.4595F, 3.0F, 3.0F, 3.0F)
				.texOffs(485, 169).addBox(11.519F, -1.68F, 18.6751F, 3.0F, 3.0F, 3.0F)
				.texOffs(45, 169).addBox(0.0F, -24.1F, -3.1F, 4.0F, 2.0F, 6.0F)
				.texOffs(499, 169).addBox(0.0F, -26.3F, -1.6F, 1.0F, 3.0F, 3.0F)
				.texOffs(153, 179).addBox(0.0F, -27.1F, -0.96F, 3.0F, 1.0F, 2.0F)
				.texOffs(435, 130).addBox(22.1F, -2.52F, -3.2F, 5.0F, 5.0F, 6.0F)
				.texOffs(67, 169).addBox(26.08F, -1.66F, -2.1F, 2.0F, 4.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		// Rod 0 at (25.3855, 0, 6.482), the negative of eclipticL14's position; x falls to 6.2733
		// by rod 5, after which rods 6–19 belong to shellL.
		shellR.addOrReplaceChild("eclipticR0", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(25.3855F, 0.0F, 6.482F, 1.0025F, 0.0F, 0.6943F));
		shellR.addOrReplaceChild("eclipticR1", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(23.5781F, 2.1706F, 10.9053F, 0.818F, 0.0F, 0.9671F));
		shellR.addOrReplaceChild("eclipticR2", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(20.5884F, 4.2324F, 14.7818F, 0.6162F, 0.0F, 1.1398F));
		shellR.addOrReplaceChild("eclipticR3", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(16.5662F, 6.082F, 17.9171F, 0.4139F, 0.0F, 1.2626F));
		shellR.addOrReplaceChild("eclipticR4", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(11.7134F, 7.6266F, 20.1539F, 0.217F, 0.0F, 1.3603F));
		shellR.addOrReplaceChild("eclipticR5", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(6.2733F, 8.7888F, 21.3801F, 0.0266F, 0.0F, 1.4461F));
		// Opposite point of eclipticL6. Its xRot 0.1586 is L6's negated and its zRot differs from
		// L6's by a half turn (1.5285 − 3.1416 = −1.6131); every opposite ecliptic pair follows
		// this rule, up to rounding in the last digit.
		shellR.addOrReplaceChild("eclipticR20", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-0.5185F, -9.5102F, -21.5342F, 0.1586F, 0.0F, -1.6131F));
		shellR.addOrReplaceChild("eclipticR21", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(5.2622F, -9.7548F, -20.6086F, 0.3409F, 0.0F, -1.5265F));
		shellR.addOrReplaceChild("eclipticR22", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(10.7791F, -9.5102F, -18.6495F, 0.5223F, 0.0F, -1.4268F));
		shellR.addOrReplaceChild("eclipticR23", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(15.7555F, -8.7888F, -15.7553F, 0.7033F, 0.0F, -1.3F));
		shellR.addOrReplaceChild("eclipticR24", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(19.9418F, -7.6266F, -12.071F, 0.8807F, 0.0F, -1.1194F));
		shellR.addOrReplaceChild("eclipticR25", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(23.1281F, -6.082F, -7.7814F, 1.0405F, 0.0F, -0.831F));
		shellR.addOrReplaceChild("eclipticR26", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(25.1547F, -4.2324F, -3.1017F, 1.1439F, 0.0F, -0.3554F));
		shellR.addOrReplaceChild("eclipticR27", CubeListBuilder.create().texOffs(29, 169).addBox(-0.9F, -0.2F, -0.9F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(25.92F, -2.1706F, 1.7336F, 1.1308F, 0.0F, 0.2414F));
		// θ = 0, the point farthest toward +x at (26.2, 0, 0), opposite equatorL14. As on the
		// ecliptic, opposite rods negate xRot and differ in zRot by a half turn: −1.0646 + 3.1416
		// = 2.077.
		shellR.addOrReplaceChild("equatorR0", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(26.2F, -0.0F, 0.0F, 1.4272F, 0.0F, 2.077F));
		shellR.addOrReplaceChild("equatorR1", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(25.5431F, -0.3642F, 5.1942F, 1.1912F, 0.0F, 1.7475F));
		shellR.addOrReplaceChild("equatorR2", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(23.6054F, -0.7101F, 10.128F, 0.9542F, 0.0F, 1.6699F));
		shellR.addOrReplaceChild("equatorR3", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(20.484F, -1.0204F, 14.5539F, 0.7268F, 0.0F, 1.6332F));
		shellR.addOrReplaceChild("equatorR4", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(16.3354F, -1.2796F, 18.2501F, 0.51F, 0.0F, 1.61F));
		shellR.addOrReplaceChild("equatorR5", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(11.3678F, -1.4746F, 21.031F, 0.3021F, 0.0F, 1.5927F));
		shellR.addOrReplaceChild("equatorR6", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(5.83F, -1.5956F, 22.7574F, 0.1F, 0.0F, 1.5778F));
		// θ = 270°, at (0, 1.6367, −23.3427); −0.0 for x is the same position as 0. Rods 21–27
		// close the ring back toward rod 0.
		shellR.addOrReplaceChild("equatorR21", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-0.0F, 1.6367F, -23.3427F, 0.1F, 0.0F, -1.5778F));
		shellR.addOrReplaceChild("equatorR22", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(5.83F, 1.5956F, -22.7574F, 0.3021F, 0.0F, -1.5927F));
		shellR.addOrReplaceChild("equatorR23", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(11.3678F, 1.4746F, -21.031F, 0.51F, 0.0F, -1.61F));
		shellR.addOrReplaceChild("equatorR24", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(16.3354F, 1.2796F, -18.2501F, 0.7268F, 0.0F, -1.6332F));
		shellR.addOrReplaceChild("equatorR25", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(20.484F, 1.0204F, -14.5539F, 0.9542F, 0.0F, -1.6699F));
		shellR.addOrReplaceChild("equatorR26", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(23.6054F, 0.7101F, -10.128F, 1.1912F, 0.0F, -1.7475F));
		shellR.addOrReplaceChild("equatorR27", CubeListBuilder.create().texOffs(363, 169).addBox(-0.62F, -0.2F, -0.62F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(25.5431F, 0.3642F, -5.1942F, 1.4272F, 0.0F, -2.077F));
		// Every right meridian rod repeats the left ring's y, z and rotations, with x +1.2 instead
		// of −1.2. Because each meridian zRot is 0 or a half turn, negating it changes nothing, so
		// the unchanged copy also mirrors the left ring.
		shellR.addOrReplaceChild("meridianR0", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 23.76F, 0.0F, 1.432F, 0.0F, -3.1416F));
		shellR.addOrReplaceChild("meridianR1", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 22.9504F, 5.7975F, 1.1568F, 0.0F, -3.1416F));
		shellR.addOrReplaceChild("meridianR2", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 20.5768F, 11.2F, 0.8876F, 0.0F, -3.1416F));
		shellR.addOrReplaceChild("meridianR3", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 16.8009F, 15.8392F, 0.6263F, 0.0F, -3.1416F));
		shellR.addOrReplaceChild("meridianR4", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 11.88F, 19.399F, 0.3723F, 0.0F, -3.1416F));
		shellR.addOrReplaceChild("meridianR5", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 6.1495F, 21.6367F, 0.1235F, 0.0F, -3.1416F));
		shellR.addOrReplaceChild("meridianR6", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 0.0F, 22.4F, -0.1235F, 0.0F, -3.1416F));
		shellR.addOrReplaceChild("meridianR7", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -6.1495F, 21.6367F, -0.3723F, 0.0F, -3.1416F));
		shellR.addOrReplaceChild("meridianR8", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -11.88F, 19.399F, -0.6263F, 0.0F, -3.1416F));
		shellR.addOrReplaceChild("meridianR9", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -16.8009F, 15.8392F, -0.8876F, 0.0F, -3.1416F));
		shellR.addOrReplaceChild("meridianR10", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -20.5768F, 11.2F, -1.1568F, 0.0F, -3.1416F));
		shellR.addOrReplaceChild("meridianR11", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -22.9504F, 5.7975F, -1.432F, 0.0F, -3.1416F));
		// Same switch as on the left ring: rods 12–23 drop the half-turn zRot.
		shellR.addOrReplaceChild("meridianR12", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -23.76F, 0.0F, -1.432F, 0.0F, -0.0F));
		shellR.addOrReplaceChild("meridianR13", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -22.9504F, -5.7975F, -1.1568F, 0.0F, -0.0F));
		shellR.addOrReplaceChild("meridianR14", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -20.5768F, -11.2F, -0.8876F, 0.0F, -0.0F));
		shellR.addOrReplaceChild("meridianR15", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -16.8009F, -15.8392F, -0.6263F, 0.0F, -0.0F));
		shellR.addOrReplaceChild("meridianR16", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -11.88F, -19.399F, -0.3723F, 0.0F, -0.0F));
		shellR.addOrReplaceChild("meridianR17", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -6.1495F, -21.6367F, -0.1235F, 0.0F, -0.0F));
		shellR.addOrReplaceChild("meridianR18", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, -0.0F, -22.4F, 0.1235F, 0.0F, -0.0F));
		shellR.addOrReplaceChild("meridianR19", CubeListBuilder.create().texOffs(39, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 6.1495F, -21.6367F, 0.3723F, 0.0F, -0.0F));
		shellR.addOrReplaceChild("meridianR20", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 11.88F, -19.399F, 0.6263F, 0.0F, -0.0F));
		shellR.addOrReplaceChild("meridianR21", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 16.8009F, -15.8392F, 0.8876F, 0.0F, -0.0F));
		shellR.addOrReplaceChild("meridianR22", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 20.5768F, -11.2F, 1.1568F, 0.0F, -0.0F));
		shellR.addOrReplaceChild("meridianR23", CubeListBuilder.create().texOffs(363, 169).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 22.9504F, -5.7975F, 1.432F, 0.0F, -0.0F));

		// Pivot at frame (0, 12, −8.8), model (0, 9, −4.8). The boxes are a 20×9×20 body, a wider
		// 22×6×8 band across its −z end, and an 8×2×1 strip just beyond that face at z −13.5.
		// Legs, eyes and arms all hang from this pivot, so moving creature moves them while the
		// shell and base stay put.
		PartDefinition creature = frame.addOrReplaceChild("creature", CubeListBuilder.create()
				.texOffs(1, 1).addBox(-10.0F, -3.0F, -12.0F, 20.0F, 9.0F, 20.0F)
				.texOffs(397, 99).addBox(-10.8F, -3.4F, -12.9F, 22.0F, 6.0F, 8.0F)
				.texOffs(165, 179).addBox(-4.0F, -2.2F, -13.5F, 8.0F, 2.0F, 1.0F),
				PartPose.offsetAndRotation(0.0F, 12.0F, -8.8F, 0.0F, 0.0F, 0.0F));

		// Each leg is an empty hip pivot with two children: the Arm rod and the Joint, a 4×4×4
		// cube centred on its own pivot that carries Tibia and Tip. As with the deer's knees, the
		// joint's position is fixed in the hip's frame, not derived from the Arm's rotation. Left
		// hips sit at x −8.4, y 2.8 and z −7.6, 0 and 7.2 for legs 0, 1 and 2.
		PartDefinition legL0 = creature.addOrReplaceChild("legL0", CubeListBuilder.create(),
				PartPose.offsetAndRotation(-8.4F, 2.8F, -7.6F, 0.0F, 0.0F, 0.0F));
		// The three arms differ in length (12, 14, 15) and xRot (−0.3679, 0.1514, 0.5879); a zRot
		// near 2 rad turns each rod's local +y toward −x and −y.
		legL0.addOrReplaceChild("legL0Arm", CubeListBuilder.create().texOffs(117, 80).addBox(-1.6F, -0.2F, -1.9F, 3.0F, 12.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3679F, 0.0F, 2.0517F));
		// Joint pivots are (−9.2, −4.8, −4.0), (−12.2, −4.8, 2.0) and (−11.0, −4.8, 8.0) from
		// their hips, all at the same height; the cube reuses region (233,169) on all six legs.
		PartDefinition legL0Joint = legL0.addOrReplaceChild("legL0Joint", CubeListBuilder.create().texOffs(233, 169).addBox(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F),
				PartPose.offsetAndRotation(-9.2F, -4.8F, -4.0F, 0.0F, 0.0F, 0.0F));
		// Tibia and Tip poses are identical on all three left legs, so they bend the same way from
		// their joints; only the joint position differs.
		legL0Joint.addOrReplaceChild("legL0Tibia", CubeListBuilder.create().texOffs(1, 115).addBox(-1.4F, -0.2F, -1.5F, 3.0F, 10.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.2014F, 0.0F, 0.6987F));
		// Tip pivot (−6.3, 7.1, 1.8) lies near where the 10-long tibia ends after its xRot 0.2014
		// and zRot 0.6987; as a sibling it stays there when the tibia alone is rotated.
		legL0Joint.addOrReplaceChild("legL0Tip", CubeListBuilder.create().texOffs(127, 144).addBox(-0.85F, -0.2F, -1.0F, 2.0F, 9.0F, 2.0F),
				PartPose.offsetAndRotation(-6.3F, 7.1F, 1.8F, -0.1829F, 0.0F, 0.1861F));

		// Middle leg: hip at z 0, the 14-long arm from region (195,58).
		PartDefinition legL1 = creature.addOrReplaceChild("legL1", CubeListBuilder.create(),
				PartPose.offsetAndRotation(-8.4F, 2.8F, 0.0F, 0.0F, 0.0F, 0.0F));
		legL1.addOrReplaceChild("legL1Arm", CubeListBuilder.create().texOffs(195, 58).addBox(-1.6F, -0.2F, -1.9F, 3.0F, 14.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.1514F, 0.0F, 1.9456F));
		PartDefinition legL1Joint = legL1.addOrReplaceChild("legL1Joint", CubeListBuilder.create().texOffs(233, 169).addBox(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F),
				PartPose.offsetAndRotation(-12.2F, -4.8F, 2.0F, 0.0F, 0.0F, 0.0F));
		legL1Joint.addOrReplaceChild("legL1Tibia", CubeListBuilder.create().texOffs(1, 115).addBox(-1.4F, -0.2F, -1.5F, 3.0F, 10.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.2014F, 0.0F, 0.6987F));
		legL1Joint.addOrReplaceChild("legL1Tip", CubeListBuilder.create().texOffs(127, 144).addBox(-0.85F, -0.2F, -1.0F, 2.0F, 9.0F, 2.0F),
				PartPose.offsetAndRotation(-6.3F, 7.1F, 1.8F, -0.1829F, 0.0F, 0.1861F));

		// Rear leg: hip at z 7.2 and the longest arm, 15, with the largest xRot, 0.5879.
		PartDefinition legL2 = creature.addOrReplaceChild("legL2", CubeListBuilder.create(),
				PartPose.offsetAndRotation(-8.4F, 2.8F, 7.2F, 0.0F, 0.0F, 0.0F));
		legL2.addOrReplaceChild("legL2Arm", CubeListBuilder.create().texOffs(179, 58).addBox(-1.6F, -0.2F, -1.9F, 3.0F, 15.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.5879F, 0.0F, 1.9823F));
		PartDefinition legL2Joint = legL2.addOrReplaceChild("legL2Joint", CubeListBuilder.create().texOffs(233, 169).addBox(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F),
				PartPose.offsetAndRotation(-11.0F, -4.8F, 8.0F, 0.0F, 0.0F, 0.0F));
		legL2Joint.addOrReplaceChild("legL2Tibia", CubeListBuilder.create().texOffs(1, 115).addBox(-1.4F, -0.2F, -1.5F, 3.0F, 10.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.2014F, 0.0F, 0.6987F));
		legL2Joint.addOrReplaceChild("legL2Tip", CubeListBuilder.create().texOffs(127, 144).addBox(-0.85F, -0.2F, -1.0F, 2.0F, 9.0F, 2.0F),
				PartPose.offsetAndRotation(-6.3F, 7.1F, 1.8F, -0.1829F, 0.0F, 0.1861F));

		// addOrReplaceChild returns the new eye part, so chaining a second call hangs scopeL under
		// eyeL without a local variable. The 4×5×5 housing spans local y −11.9 to −6.9, above the
		// body's top face at y −3, and the 3×3×1 plate sits 0.6 further toward −z than the
		// housing's face.
		creature.addOrReplaceChild("eyeL", CubeListBuilder.create().texOffs(33, 157).addBox(-4.7F, -11.9F, -6.6F, 4.0F, 5.0F, 5.0F)
				.texOffs(119, 179).addBox(-4.2F, -11.3F, -7.2F, 3.0F, 3.0F, 1.0F),
				PartPose.offsetAndRotation(-5.5F, -1.88F, -10.2F, 0.0F, 0.0F, 0.0F))
				.addOrReplaceChild("scopeL", CubeListBuilder.create().texOffs(15, 115).addBox(-1.2F, -0.2F, -1.2F, 2.0F, 11.0F, 2.0F),
						PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3883F, 0.0F, 2.8763F));

		// Arm pivot at (−9.5, 1, −8.1) on the body. The upper rod and the wrist are siblings, so
		// the wrist and the whole claw keep their place if only upperL rotates.
		PartDefinition armL = creature.addOrReplaceChild("armL", CubeListBuilder.create(),
				PartPose.offsetAndRotation(-9.5F, 1.0F, -8.1F, 0.0F, 0.0F, 0.0F));
		armL.addOrReplaceChild("upperL", CubeListBuilder.create().texOffs(25, 115).addBox(-2.0F, -0.2F, -2.0F, 4.0F, 9.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.6053F, 0.0F, 1.3083F));
		// Wrist pivot (−6.3, 1.7, −4.5) from the arm pivot; the brace rod and the claw are
		// siblings here, so rotating braceL leaves the claw unmoved.
		PartDefinition wristL = armL.addOrReplaceChild("wristL", CubeListBuilder.create(),
				PartPose.offsetAndRotation(-6.3F, 1.7F, -4.5F, 0.0F, 0.0F, 0.0F));
		wristL.addOrReplaceChild("braceL", CubeListBuilder.create().texOffs(191, 130).addBox(-2.05F, -0.2F, -2.05F, 4.0F, 8.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.0612F, 0.0F, 2.21F));
		// The large claw: a 10×9×11 block with a top plate, two bars toward +z, and three 3×2×1
		// ridges at z −2.2, −4.36 and −6.52 (2.16 apart) sharing region (185,179). The lower rods
		// hang from the claw directly and the upper ones through fingerL, so rotating fingerL
		// moves only the upper pair.
		PartDefinition clawL = wristL.addOrReplaceChild("clawL", CubeListBuilder.create()
				.texOffs(135, 58).addBox(-5.0F, -3.7F, -8.4F, 10.0F, 9.0F, 11.0F)
				.texOffs(303, 157).addBox(-5.2F, -4.7F, -6.6F, 9.0F, 2.0F, 7.0F)
				.texOffs(129, 179).addBox(-5.0F, -0.5F, -1.2F, 9.0F, 2.0F, 2.0F)
				.texOffs(65, 179).addBox(-4.0F, -2.0F, 0.5F, 8.0F, 4.0F, 2.0F)
				.texOffs(185, 179).addBox(-4.0F, -4.2F, -2.2F, 3.0F, 2.0F, 1.0F)
				.texOffs(185, 179).addBox(-4.0F, -4.2F, -4.36F, 3.0F, 2.0F, 1.0F)
				.texOffs(185, 179).addBox(-4.0F, -4.2F, -6.52F, 3.0F, 2.0F, 1.0F),
				PartPose.offsetAndRotation(-2.5F, -2.0F, -6.1F, 0.0F, 0.0F, 0.0F));
		// 3×9×4 rod at (−1.1, 2.5, −7.0); lowerTipL is a separate 2×6×2 rod further out at z −15.4
		// rather than its child, so each is posed on its own.
		clawL.addOrReplaceChild("lowerL", CubeListBuilder.create().texOffs(43, 115).addBox(-1.7F, -0.2F, -2.0F, 3.0F, 9.0F, 4.0F),
				PartPose.offsetAndRotation(-1.1F, 2.5F, -7.0F, -1.2811F, 0.0F, 0.3588F));
		clawL.addOrReplaceChild("lowerTipL", CubeListBuilder.create().texOffs(251, 169).addBox(-1.0F, -0.2F, -1.0F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-2.0F, 4.8F, -15.4F, -1.0068F, 0.0F, -2.4038F));
		// Empty pivot at (1.2, −2.2, −6.7) on the claw, grouping topJawL at its origin and topTipL
		// at (−0.7, −2.7, −8.2).
		PartDefinition fingerL = clawL.addOrReplaceChild("fingerL", CubeListBuilder.create(),
				PartPose.offsetAndRotation(1.2F, -2.2F, -6.7F, 0.0F, 0.0F, 0.0F));
		fingerL.addOrReplaceChild("topJawL", CubeListBuilder.create().texOffs(209, 130).addBox(-1.45F, -0.2F, -1.65F, 3.0F, 9.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.2429F, 0.0F, 2.8879F));
		fingerL.addOrReplaceChild("topTipL", CubeListBuilder.create().texOffs(359, 157).addBox(-0.83F, -0.2F, -0.83F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(-0.7F, -2.7F, -8.2F, -1.0116F, 0.0F, 0.1067F));

		// Right legs negate the hip and joint x and the zRot of Arm, Tibia and Tip; xRot values
		// and box sizes stay as on the left.
		PartDefinition legR0 = creature.addOrReplaceChild("legR0", CubeListBuilder.create(),
				PartPose.offsetAndRotation(8.4F, 2.8F, -7.6F, 0.0F, 0.0F, 0.0F));
		legR0.addOrReplaceChild("legR0Arm", CubeListBuilder.create().texOffs(117, 80).addBox(-1.6F, -0.2F, -1.9F, 3.0F, 12.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3679F, 0.0F, -2.0517F));
		PartDefinition legR0Joint = legR0.addOrReplaceChild("legR0Joint", CubeListBuilder.create().texOffs(233, 169).addBox(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F),
				PartPose.offsetAndRotation(9.2F, -4.8F, -4.0F, 0.0F, 0.0F, 0.0F));
		legR0Joint.addOrReplaceChild("legR0Tibia", CubeListBuilder.create().texOffs(1, 115).addBox(-1.4F, -0.2F, -1.5F, 3.0F, 10.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.2014F, 0.0F, -0.6987F));
		legR0Joint.addOrReplaceChild("legR0Tip", CubeListBuilder.create().texOffs(127, 144).addBox(-0.85F, -0.2F, -1.0F, 2.0F, 9.0F, 2.0F),
				PartPose.offsetAndRotation(6.3F, 7.1F, 1.8F, -0.1829F, 0.0F, -0.1861F));

		// Same as legL1 with x and z rotations negated.
		PartDefinition legR1 = creature.addOrReplaceChild("legR1", CubeListBuilder.create(),
				PartPose.offsetAndRotation(8.4F, 2.8F, 0.0F, 0.0F, 0.0F, 0.0F));
		legR1.addOrReplaceChild("legR1Arm", CubeListBuilder.create().texOffs(195, 58).addBox(-1.6F, -0.2F, -1.9F, 3.0F, 14.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.1514F, 0.0F, -1.9456F));
		PartDefinition legR1Joint = legR1.addOrReplaceChild("legR1Joint", CubeListBuilder.create().texOffs(233, 169).addBox(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F),
				PartPose.offsetAndRotation(12.2F, -4.8F, 2.0F, 0.0F, 0.0F, 0.0F));
		legR1Joint.addOrReplaceChild("legR1Tibia", CubeListBuilder.create().texOffs(1, 115).addBox(-1.4F, -0.2F, -1.5F, 3.0F, 10.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.2014F, 0.0F, -0.6987F));
		legR1Joint.addOrReplaceChild("legR1Tip", CubeListBuilder.create().texOffs(127, 144).addBox(-0.85F, -0.2F, -1.0F, 2.0F, 9.0F, 2.0F),
				PartPose.offsetAndRotation(6.3F, 7.1F, 1.8F, -0.1829F, 0.0F, -0.1861F));

		// Same as legL2 with x and z rotations negated.
		PartDefinition legR2 = creature.addOrReplaceChild("legR2", CubeListBuilder.create(),
				PartPose.offsetAndRotation(8.4F, 2.8F, 7.2F, 0.0F, 0.0F, 0.0F));
		legR2.addOrReplaceChild("legR2Arm", CubeListBuilder.create().texOffs(179, 58).addBox(-1.6F, -0.2F, -1.9F, 3.0F, 15.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.5879F, 0.0F, -1.9823F));
		PartDefinition legR2Joint = legR2.addOrReplaceChild("legR2Joint", CubeListBuilder.create().texOffs(233, 169).addBox(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F),
				PartPose.offsetAndRotation(11.0F, -4.8F, 8.0F, 0.0F, 0.0F, 0.0F));
		legR2Joint.addOrReplaceChild("legR2Tibia", CubeListBuilder.create().texOffs(1, 115).addBox(-1.4F, -0.2F, -1.5F, 3.0F, 10.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.2014F, 0.0F, -0.6987F));
		legR2Joint.addOrReplaceChild("legR2Tip", CubeListBuilder.create().texOffs(127, 144).addBox(-0.85F, -0.2F, -1.0F, 2.0F, 9.0F, 2.0F),
				PartPose.offsetAndRotation(6.3F, 7.1F, 1.8F, -0.1829F, 0.0F, -0.1861F));

		// Same chained pattern as eyeL; the scope's zRot is negated (−2.8763), and the box
		// x-origins are 0.3 and 0.8 instead of −4.7 and −4.2.
		creature.addOrReplaceChild("eyeR", CubeListBuilder.create().texOffs(33, 157).addBox(0.3F, -11.9F, -6.6F, 4.0F, 5.0F, 5.0F)
				.texOffs(119, 179).addBox(0.8F, -11.3F, -7.2F, 3.0F, 3.0F, 1.0F),
				PartPose.offsetAndRotation(5.5F, -1.88F, -10.2F, 0.0F, 0.0F, 0.0F))
				.addOrReplaceChild("scopeR", CubeListBuilder.create().texOffs(15, 115).addBox(-1.2F, -0.2F, -1.2F, 2.0F, 11.0F, 2.0F),
						PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3883F, 0.0F, -2.8763F));

		// armR, wristR, upperR and braceR mirror the left arm with x offsets and zRot negated; the
		// claw beneath does not.
		PartDefinition armR = creature.addOrReplaceChild("armR", CubeListBuilder.create(),
				PartPose.offsetAndRotation(9.5F, 1.0F, -8.1F, 0.0F, 0.0F, 0.0F));
		armR.addOrReplaceChild("upperR", CubeListBuilder.create().texOffs(25, 115).addBox(-2.0F, -0.2F, -2.0F, 4.0F, 9.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.6053F, 0.0F, -1.3083F));
		PartDefinition wristR = armR.addOrReplaceChild("wristR", CubeListBuilder.create(),
				PartPose.offsetAndRotation(6.3F, 1.7F, -4.5F, 0.0F, 0.0F, 0.0F));
		wristR.addOrReplaceChild("braceR", CubeListBuilder.create().texOffs(191, 130).addBox(-2.05F, -0.2F, -2.05F, 4.0F, 8.0F, 4.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.0612F, 0.0F, -2.21F));
		// A smaller claw, not a mirror copy of clawL: a 6×5×7 block instead of 10×9×11, and its
		// child pivots are clawL's with x negated and every coordinate scaled by 0.6. For example,
		// lowerL (−1.1, 2.5, −7.0) becomes lowerR (0.66, 1.5, −4.2), and fingerL (1.2, −2.2, −6.7)
		// becomes (−0.72, −1.32, −4.02). The three ridges step 1.296 apart, 0.6 × 2.16.
		PartDefinition clawR = wristR.addOrReplaceChild("clawR", CubeListBuilder.create()
				.texOffs(223, 130).addBox(-2.76F, -2.22F, -5.04F, 6.0F, 5.0F, 7.0F)
				.texOffs(87, 179).addBox(-2.04F, -2.82F, -3.96F, 5.0F, 1.0F, 4.0F)
				.texOffs(209, 179).addBox(-2.4F, -0.3F, -0.72F, 5.0F, 1.0F, 1.0F)
				.texOffs(195, 179).addBox(-2.4F, -1.2F, 0.3F, 5.0F, 2.0F, 1.0F)
				.texOffs(223, 179).addBox(0.48F, -2.52F, -1.32F, 2.0F, 1.0F, 1.0F)
				.texOffs(223, 179).addBox(0.48F, -2.52F, -2.616F, 2.0F, 1.0F, 1.0F)
				.texOffs(223, 179).addBox(0.48F, -2.52F, -3.912F, 2.0F, 1.0F, 1.0F),
				PartPose.offsetAndRotation(2.5F, -2.0F, -6.1F, 0.0F, 0.0F, 0.0F));
		// The rods shrink too: 2×6×2 instead of 3×9×4, and lowerTipR 1×4×1 instead of 2×6×2;
		// rotations are clawL's with zRot negated.
		clawR.addOrReplaceChild("lowerR", CubeListBuilder.create().texOffs(261, 169).addBox(-1.02F, -0.2F, -1.2F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(0.66F, 1.5F, -4.2F, -1.2811F, 0.0F, -0.3588F));
		clawR.addOrReplaceChild("lowerTipR", CubeListBuilder.create().texOffs(107, 179).addBox(-0.6F, -0.2F, -0.6F, 1.0F, 4.0F, 1.0F),
				PartPose.offsetAndRotation(1.2F, 2.88F, -9.24F, -1.0068F, 0.0F, 2.4038F));
		// Pivot 0.6 times fingerL's with x negated; topJawR is a 2×6×2 rod instead of 3×9×3.
		PartDefinition fingerR = clawR.addOrReplaceChild("fingerR", CubeListBuilder.create(),
				PartPose.offsetAndRotation(-0.72F, -1.32F, -4.02F, 0.0F, 0.0F, 0.0F));
		fingerR.addOrReplaceChild("topJawR", CubeListBuilder.create().texOffs(251, 169).addBox(-0.87F, -0.2F, -0.99F, 2.0F, 6.0F, 2.0F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.2429F, 0.0F, -2.8879F));
		// (0.42, −1.62, −4.92) is topTipL's (−0.7, −2.7, −8.2) with x negated and scaled by 0.6;
		// its 1×4×1 rod uses region (113,179).
		fingerR.addOrReplaceChild("topTipR", CubeListBuilder.create().texOffs(113, 179).addBox(-0.498F, -0.2F, -0.498F, 1.0F, 4.0F, 1.0F),
				PartPose.offsetAndRotation(0.42F, -1.62F, -4.92F, -1.0116F, 0.0F, -0.1067F));

		// 512×256 fits the regions used. Along v 1 the creature body needs 2×(20+20) = 80 columns
		// (u 1–81) and each 24×6×18 slab 84, so the chain 83, 169, 255, 341, 427 ends exactly at u
		// 511. The lowest row starts at v 179, and its tallest regions, such as the 5×4×2 box at
		// (1,179), need 6 rows, ending at v 185.
		return LayerDefinition.create(mesh, 512, 256);
	}
}
