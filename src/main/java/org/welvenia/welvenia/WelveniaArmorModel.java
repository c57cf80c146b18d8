/*
 * Builds the 3D mesh for one custom armor piece, which is baked into a humanoid model. The
 * constructor calls layer, which hands demon-family pieces to WelveniaDemonArmorModel. For every
 * other piece it creates the standard humanoid parts with no cubes, then adds boxes for the
 * piece's armor type only. A tier taken from the piece's level, plus three family flags, decides
 * which extra boxes are added. Each box reads its texture from one 32x32 tile of a 128x128 sheet.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.item.equipment.ArmorType;

final class WelveniaArmorModel extends HumanoidModel<HumanoidRenderState> {
	/**
	 * Tile indices into the texture grid. With four tiles per row, 0–3 fill the top row and 4–7
	 * the second row; for example, DARK (6) maps to texture offset (64, 32).
	 */
	private static final int STEEL = 0, CLOTH = 1, TRIM = 2, SOUL = 3, LEATHER = 4, BONE = 5, DARK = 6, LIGHT = 7;

	/**
	 * Each model instance bakes its own copy of the layer built for its piece.
	 */
	WelveniaArmorModel(WelveniaArmorContent.Piece piece) { super(layer(piece).bakeRoot()); }

	// Each tile is a 32x32 region of the texture, laid out four per row.
	private static void box(PartDefinition part, String name, int tile, float x, float y, float z, float sx, float sy, float sz) {
		// The tile's position in the grid gives the UV origin, for example tile 5 gives u = 5 % 4
		// * 32 = 32 and v = 5 / 4 * 32 = 32. addOrReplaceChild replaces an existing child with the
		// same name, so callers add side or index suffixes to keep the boxes on one part distinct.
		part.addOrReplaceChild(name, CubeListBuilder.create().texOffs(tile % 4 * 32, tile / 4 * 32).addBox(x, y, z, sx, sy, sz), PartPose.ZERO);
	}

	/**
	 * Builds a tapering spike from stacked boxes named name0, name1, and so on, all on the same
	 * part.
	 */
	private static void horn(PartDefinition part, String name, int tile, float x, float y, float z, float outward, int segments) {
		for (int i = 0; i < segments; i++) {
			// Each segment moves outward by 0.75 per step, up by 1.1 and back by 0.15, while its
			// width shrinks by 0.2 and its depth by 0.18. With outward = -1 and segments = 3, the
			// last box sits at x - 1.5, y - 2.2 and measures 0.8 × 1.5 × 0.89.
			box(part, name + i, tile, x + outward * i * 0.75F, y - i * 1.1F, z + i * 0.15F, 1.2F - i * 0.2F, 1.5F, 1.25F - i * 0.18F);
		}
	}

	static LayerDefinition layer(WelveniaArmorContent.Piece piece) {
		WelveniaDemonArmorSet demonSet = WelveniaDemonArmorSet.forFamily(piece.family());
		// Demon families return their own layer, and none of the geometry below is built for them.
		if (demonSet != null) return WelveniaDemonArmorModel.layer(demonSet, piece.type(), WelveniaArmorContent.awakenedVeil(piece.id()));
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		// All seven standard parts are created even when they stay empty, because the
		// HumanoidModel constructor looks these children up by name. The hat is nested under the
		// head.
		PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
		head.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
		// The arm and leg pivots sit at fixed offsets from the root, and every box added to a limb
		// is positioned relative to that pivot.
		PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5, 2, 0));
		PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5, 2, 0));
		PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-1.9F, 12, 0));
		PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(1.9F, 12, 0));
		// The tier is level / 10 - 1, floored at 0. Levels 0–19 give tier 0, level 25 gives 1,
		// level 80 gives 7, and level 95 gives 8, which matches only the tier >= 6 crown branch
		// below.
		int tier = Math.max(0, piece.level() / 10 - 1);
		String family = piece.family();
		// The family flags add geometry on top of the tier-based boxes rather than replacing it.
		boolean iron = family.equals("bulga_iron"), bone = family.equals("boneweaver"), ward = family.equals("armory_ward");

		if (piece.type() == ArmorType.HELMET) {
			// Tier 0 uses the leather tile for its base plates, and every higher tier uses steel.
			int baseTile = tier == 0 ? LEATHER : STEEL; box(head, "cap", baseTile, -4.35F, -8.65F, -4.35F, 8.7F, 1.4F, 8.7F); box(head, "nape", baseTile, -4.35F, -7.25F, 3.15F, 8.7F, 6.8F, 1.2F); box(head, "brow", TRIM, -3.55F, -7.25F, -4.65F, 7.1F, 1.15F, 1.15F);
			// side is -1 for the right side and 1 for the left. It picks the mirrored x position
			// and makes each name unique, for example "side-1" and "side1".
			for (int side : new int[]{-1,1}) { box(head, "side" + side, baseTile, side < 0 ? -4.5F : 3.4F, -7.25F, -3.5F, 1.1F, 4.9F, 6.7F); box(head, "cheek" + side, baseTile, side < 0 ? -4.5F : 3.25F, -2.6F, -4.2F, 1.25F, 2.5F, 3.6F); box(head, "stud" + side, TRIM, side < 0 ? -4.6F : 4.45F, -5.7F, -2.8F, .15F, .7F, .7F); }
			if (tier == 0) box(head, "stitched_ridge", CLOTH, -.8F, -8.9F, -3.4F, 1.6F, .3F, 6.8F);
			// The iron family skips the tier-1 ridge and adds its own brow and tusks further down.
			if (tier == 1 && !iron) box(head, "ridge", TRIM, -.7F, -9.5F, -3.8F, 1.4F, 1.1F, 7.6F);
			if (tier == 2) { box(head, "rune_brow", SOUL, -.65F, -7.2F, -4.85F, 1.3F, 1.3F, .4F); for (int side : new int[]{-1, 1}) horn(head, "rune_fin" + side, TRIM, side < 0 ? -4.8F : 3.6F, -8.5F, 1, side, 2); }
			if (tier == 3) { for (int i = 0; i < 3; i++) box(head, "back_sail" + i, DARK, -.7F, -10.6F + i * .6F, -2 + i * 2.1F, 1.4F, 2.5F, 2.6F); box(head, "ember_stitch", SOUL, -.3F, -10.7F, -1.6F, .6F, .4F, 6.1F); }
			if (tier == 4) { box(head, "fur_liner", BONE, -4.7F, -7.7F, -4.6F, 9.4F, .65F, 1.3F); for (int side : new int[]{-1, 1}) horn(head, "frost" + side, SOUL, side < 0 ? -4.8F : 3.5F, -8.8F, .9F, side, 3); }
			if (tier == 5) { for (int side : new int[]{-1, 1}) { horn(head, "dawn_wing" + side, BONE, side < 0 ? -4.9F : 3.7F, -8.7F, .6F, side, 2); box(head, "gilded_cheek" + side, TRIM, side < 0 ? -4.55F : 3.3F, -3, -4.35F, 1.25F, 2.8F, .4F); } box(head, "sun", SOUL, -.7F, -7.8F, -4.9F, 1.4F, 1.4F, .4F); }
			if (tier >= 6) { for (int i = -1; i <= 1; i++) { box(head, "crown" + i, TRIM, i * 2.4F - .45F, -9.7F - (i == 0 ? .8F : 0), -4.5F, .9F, 2.2F, 1.2F); box(head, "inlay" + i, SOUL, i * 2.4F - .22F, -9.4F - (i == 0 ? .8F : 0), -4.65F, .44F, 1.2F, .25F); } if (tier == 7) for (int side : new int[]{-1, 1}) horn(head, "astral_horn" + side, SOUL, side < 0 ? -4.8F : 3.6F, -9.1F, 1.3F, side, 3); }
			// Iron extras stack on whatever boxes the helmet's tier already added.
			if (iron) { box(head, "iron_brow", DARK, -4.3F, -6.8F, -4.95F, 8.6F, 1.5F, 1.2F); for (int side : new int[]{-1, 1}) { horn(head, "ivory_tusk" + side, BONE, side < 0 ? -4.8F : 3.6F, -7.8F, -.5F, side, 3); box(head, "tusk_root" + side, TRIM, side < 0 ? -4.9F : 4.5F, -7.1F, -.7F, .4F, 1.6F, 1.8F); } box(head, "champion_seal", SOUL, -.65F, -7.25F, -5.1F, 1.3F, 1.3F, .3F); }
		} else if (piece.type() == ArmorType.CHESTPLATE) {
			int baseTile = tier == 0 ? LEATHER : STEEL; box(body, "cuirass", baseTile, -4.5F, .15F, -2.55F, 9, 9.8F, 5.1F); box(body, "collar", CLOTH, -3.4F, -.55F, -2.8F, 6.8F, 1.2F, 5.6F);
			for (int i = 0; i < 3; i++) { box(body, "plate" + i, baseTile, -4.65F, 2 + i * 2.6F, -2.9F, 9.3F, 2.2F, .65F); box(body, "plate_edge" + i, TRIM, -4.65F, 3.8F + i * 2.6F, -3.05F, 9.3F, .35F, .45F); }
			box(body, "belt", LEATHER, -4.55F, 9.4F, -2.65F, 9.1F, 1.5F, 5.3F); box(body, "buckle", TRIM, -.85F, 9.55F, -3.1F, 1.7F, 1.1F, .7F); box(body, "breast_seal", TRIM, -1.4F, 2.25F, -3.2F, 2.8F, 2.6F, .75F); box(body, "breast_core", SOUL, -.7F, 2.8F, -3.65F, 1.4F, 1.4F, .6F);
			// Each arm has its own parent part, so names such as "pauldron" repeat safely. Setting
			// x = side shifts every box one unit outward from the arm pivot. Mantle horns appear
			// from tier 5 and become three soul-tile segments at tier 7.
			for (int side : new int[]{-1, 1}) { PartDefinition arm = side < 0 ? rightArm : leftArm; float x = side; box(arm, "pauldron", baseTile, x - 3.05F, -2.7F, -3.05F, 6.1F, 3.6F, 6.1F); box(arm, "rim", TRIM, x - 3.15F, .5F, -3.15F, 6.3F, .55F, 6.3F); box(arm, "vambrace", baseTile, x - 2.35F, 6.1F, -2.35F, 4.7F, 3.5F, 4.7F); box(arm, "wrist_edge", TRIM, x - 2.4F, 9.2F, -2.4F, 4.8F, .5F, 4.8F); if (tier >= 2 || ward) box(arm, "raised_plate", TRIM, x - 2.7F, -3.6F, -2.4F, 5.4F, .9F, 4.8F); if (tier == 4) box(arm, "fur", BONE, x - 2.8F, -3.8F, -2.55F, 5.6F, .6F, 5.1F); if (tier >= 5) horn(arm, "mantle", tier == 7 ? SOUL : TRIM, x + side * 1.9F, -3.7F, .8F, side, tier == 7 ? 3 : 2); if (ward) { box(arm, "ward_scale", DARK, x - 3.5F, -2.6F, -3.35F, 7, 2.4F, 6.7F); box(arm, "ward_soul", SOUL, x + side * 3.2F, -2.1F, -1.1F, .35F, 1, 2.2F); } }
			// The ward family adds a front ridge, three studs spaced 2 units apart and a back
			// plate to the torso.
			if (ward) {
				box(body, "armory_ridge", TRIM, -.55F, 1.7F, -3.9F, 1.1F, 7.1F, .55F);
				for (int i = 0; i < 3; i++) box(body, "ward_stud" + i, SOUL, -.35F, 2.1F + i * 2, -4.1F, .7F, .8F, .3F);
				box(body, "ward_nape", DARK, -3.65F, -1.1F, 2.1F, 7.3F, 3.6F, 1.4F);
			}
		} else if (piece.type() == ArmorType.LEGGINGS) {
			// The waist band is attached to the body, not to the legs, so it follows the torso.
			box(body, "waist", CLOTH, -4.2F, 10, -2.3F, 8.4F, 2.5F, 4.6F);
			for (int side : new int[]{-1, 1}) { PartDefinition leg = side < 0 ? rightLeg : leftLeg;
				// The trousers and thigh use leather at tier 0 and cloth or steel above it. The
				// knee stays steel at every tier, and a soul rune is added from tier 3.
				box(leg, "trousers", tier == 0 ? LEATHER : CLOTH, -2.18F, .2F, -2.18F, 4.36F, 8.2F, 4.36F); box(leg, "thigh", tier == 0 ? LEATHER : STEEL, -2.4F, .35F, -2.6F, 4.8F, 4.2F, 1.15F); box(leg, "knee", STEEL, -2.5F, 5.1F, -2.75F, 5, 2.65F, 1.2F); box(leg, "knee_rim", TRIM, -2.5F, 5.2F, -2.95F, 5, .4F, .35F); box(leg, "side_strap", LEATHER, side < 0 ? -2.6F : 2.2F, .6F, -1.45F, .4F, 6.4F, 2.9F); if (tier >= 3) box(leg, "rune", SOUL, -.3F, 5.8F, -3.05F, .6F, 1.3F, .3F); }
		} else if (piece.type() == ArmorType.BOOTS) {
			// The bone family forces the bone tile, swaps the cuff and shin tiles, and always gets
			// the inlay, plus three claws and two bindings per foot.
			for (int side : new int[]{-1, 1}) { PartDefinition leg = side < 0 ? rightLeg : leftLeg; int tile = bone ? BONE : (tier == 0 ? LEATHER : STEEL); box(leg, "greave", tile, -2.3F, 7.3F, -2.35F, 4.6F, 4.8F, 4.7F); box(leg, "toe", tile, -2.4F, 10.2F, -3.5F, 4.8F, 2.1F, 3.4F); box(leg, "sole", DARK, -2.5F, 11.75F, -3.55F, 5, .65F, 6.15F); box(leg, "cuff", bone ? DARK : TRIM, -2.45F, 7.15F, -2.5F, 4.9F, .7F, 5); box(leg, "shin", bone ? STEEL : TRIM, -1.55F, 8.1F, -2.65F, 3.1F, 2.9F, .5F); if (tier >= 2 || bone) box(leg, "stride_inlay", SOUL, -.4F, 8.4F, -2.95F, .8F, 1.8F, .35F); if (bone) { for (int i = 0; i < 3; i++) box(leg, "claw" + i, BONE, -1.65F + i * 1.25F, 10.75F, -4.5F, .8F, .8F, 1.7F); for (int i = 0; i < 2; i++) box(leg, "web_binding" + i, DARK, -2.42F, 8.4F + i * 1.6F, -2.5F, 4.84F, .4F, 5); } }
		}
		// The 128x128 size fits the 4x4 grid of 32-pixel tiles that box assumes.
		return LayerDefinition.create(mesh, 128, 128);
	}
}
