/*
 * Turns a mob's existing mesh into a remade layer, then animates the loose pieces that layer
 * added. layer() is the build step: it puts an empty remake_marker part on the root, swaps named
 * body parts for rounded three-box shapes that keep their old poses, hangs small species-specific
 * details prefixed rem_ on named parts, and sizes the texture. Rig works on the ModelPart baked
 * from that layer: the marker switches it on, a one-time visit collects the rem_ pieces whose
 * names mark them as loose cloth, fur or leaves, and per-species scales are applied. animate()
 * then runs per frame, restoring each collected piece to its stored rest pose before adding sway.
 * The marker name, the rem_ prefix and each species' part paths are what tie the two halves to the
 * meshes they receive.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

/**
 * Holds only static helpers and the nested Rig; the private constructor stops instances being
 * made.
 */
public final class WelveniaCommonMobRemake {
	private WelveniaCommonMobRemake() {}

	/**
	 * Walks a slash-separated path of child names down from root, so "torso/left_arm/left_forearm"
	 * yields the forearm definition; every segment must name an existing child.
	 */
	private static PartDefinition at(PartDefinition root, String path) {
		PartDefinition part = root;
		for (String name : path.split("/")) part = part.getChild(name);
		return part;
	}

	/**
	 * Adds a child named rem_ plus name with one box centred on the pivot in x and z, running from
	 * the pivot along +y (downward in model space) by height. Texture: kind picks one of two
	 * 32-wide columns and a 48-tall row inside the page, so kind 3 gives u = page + 33, v = 49 and
	 * kind 4 gives u = page + 1, v = 97. A repeated name under the same parent replaces the
	 * earlier piece. The new definition is returned so pieces can be nested under it.
	 */
	private static PartDefinition piece(PartDefinition parent, String name, int page, int kind,
			float x, float y, float z, float width, float height, float depth,
			float rotateX, float rotateY, float rotateZ) {
		int u = page + (kind % 2) * 32 + 1;
		int v = (kind / 2) * 48 + 1;
		return parent.addOrReplaceChild(
				"rem_" + name,
				CubeListBuilder.create()
						.texOffs(u, v)
						.addBox(-width / 2.0F, 0.0F, -depth / 2.0F, width, height, depth),
				PartPose.offsetAndRotation(x, y, z, rotateX, rotateY, rotateZ)
		);
	}

	private static void plate(PartDefinition parent, String name, int page, int kind,
			float x, float y, float z, float width, float height, float depth) {
		// The unrotated form of piece, for details that sit square to their parent.
		piece(parent, name, page, kind, x, y, z, width, height, depth, 0.0F, 0.0F, 0.0F);
	}

	/**
	 * Adds three 0.38 by 0.38 kind-1 rivets named prefix0 to prefix2 at centerX minus spacing,
	 * centerX and centerX plus spacing; for the bandit belt (1.65, spacing 0.70) that is x = 0.95,
	 * 1.65 and 2.35.
	 */
	private static void rivets(PartDefinition parent, String prefix, int page,
			float centerX, float y, float z, float spacing) {
		for (int index = 0; index < 3; index++) {
			plate(parent, prefix + index, page, 1,
					centerX + (index - 1) * spacing, y, z, 0.38F, 0.38F, 0.24F);
		}
	}

	/**
	 * Swaps the cubes of an existing part but keeps its pose. The parent is everything before the
	 * last slash, or root when there is none. addOrReplaceChild installs a new definition object,
	 * so a reference fetched with at() before the replace points at the old one; callers look
	 * parts up afterwards.
	 */
	private static void replace(PartDefinition root, String path, CubeListBuilder shape) {
		int separator = path.lastIndexOf('/');
		PartDefinition parent = separator < 0 ? root : at(root, path.substring(0, separator));
		String name = path.substring(separator + 1);
		// One-element array because the lambda may only capture effectively final locals;
		// transformed is called just to read the current pose, and the lambda returns it
		// unchanged.
		final PartPose[] remembered = new PartPose[1];
		parent.getChild(name).transformed(pose -> {
			remembered[0] = pose;
			return pose;
		});
		parent.addOrReplaceChild(name, shape, remembered[0]);
	}

	/**
	 * Builds a block with bevelled vertical edges from three overlapping boxes: a full-height core
	 * at 82% width and depth, plus two slabs reaching the full width or the full depth over only
	 * the middle 72% of the height, starting 14% below y. For the zombie torso (width 8.6) the
	 * core spans x ±3.526 and the wide slab ±4.3. index picks a 64-tall cell past the page's first
	 * 65 columns: index 3 gives u = page + 129, v = 65, shared by all three boxes.
	 */
	private static CubeListBuilder rounded(int page, int index, float x, float y, float z,
			float width, float height, float depth) {
		int u = page + 65 + (index % 2) * 64;
		int v = 1 + (index / 2) * 64;
		return CubeListBuilder.create()
				.texOffs(u, v).addBox(x - width * 0.41F, y, z - depth * 0.41F, width * 0.82F, height, depth * 0.82F)
				.texOffs(u, v).addBox(x - width * 0.5F, y + height * 0.14F, z - depth * 0.41F, width, height * 0.72F, depth * 0.82F)
				.texOffs(u, v).addBox(x - width * 0.41F, y + height * 0.14F, z - depth * 0.5F, width * 0.82F, height * 0.72F, depth);
	}

	/**
	 * Reshapes core parts and adds the larger details; species without a case here, such as slime,
	 * pass through untouched. Paths are fixed per species and must exist in the mesh passed in.
	 */
	private static void reshape(PartDefinition root, String species, int page) {
		switch (species) {
			case "skeleton" -> {
				piece(at(root, "head"), "helmet_fragment", page, 1, 1.15F, -8.15F, 0.65F,
						3.5F, 1.6F, 4.8F, 0.0F, 0.0F, -0.08F);
				piece(at(root, "torso"), "shoulder_drape", page, 0, -3.0F, -4.8F, 1.4F,
						2.0F, 7.3F, 0.4F, 0.12F, 0.0F, -0.12F);
			}
			case "zombie" -> {
				replace(root, "torso", rounded(page, 0, 0.0F, -5.4F, 0.0F, 8.6F, 10.8F, 5.0F));
				replace(root, "pelvis", rounded(page, 0, 0.0F, -2.5F, 0.2F, 6.8F, 5.0F, 4.6F));
				// Fetched after torso was replaced, so fold_l lands on the new torso definition.
				PartDefinition torso = at(root, "torso");
				// chest_rag is resolved through the replaced torso, so it must still be present
				// under it at this point.
				replace(root, "torso/chest_rag", CubeListBuilder.create()
						.texOffs(page + 1, 1).addBox(-3.9F, 0.0F, -0.2F, 2.7F, 5.6F, 0.6F)
						.addBox(0.8F, 0.25F, -0.2F, 2.1F, 4.1F, 0.6F));
				piece(torso, "fold_l", page, 0, -3.0F, -3.0F, -2.7F,
						1.0F, 5.0F, 0.55F, 0.0F, 0.0F, 0.10F);
			}
			case "bandit" -> {
				replace(root, "body", rounded(page, 0, 0.0F, -5.5F, 0.25F, 7.0F, 10.1F, 4.4F));
				PartDefinition head = at(root, "head");
				piece(head, "cowl_crown", page, 0, 0.0F, -7.8F, 0.35F,
						6.7F, 1.5F, 6.3F, -0.06F, 0.0F, 0.0F);
				piece(head, "cowl_back", page, 0, 0.0F, -6.6F, 3.0F,
						5.7F, 7.9F, 0.7F, 0.12F, 0.0F, 0.0F);
			}
			case "goblin" -> {
				replace(root, "body", rounded(page, 0, 0.0F, 0.0F, 0.2F, 7.7F, 11.6F, 4.6F));
				piece(at(root, "body"), "vest_l", page, 0, -2.8F, 1.0F, -2.3F,
						1.6F, 7.2F, 0.55F, 0.0F, 0.0F, -0.08F);
				piece(at(root, "body"), "vest_r", page, 0, 2.7F, 1.0F, -2.3F,
						1.6F, 5.7F, 0.55F, 0.0F, 0.0F, 0.10F);
			}
			case "orc" -> {
				replace(root, "torso", rounded(page, 0, 0.0F, -3.8F, 0.35F, 10.1F, 7.6F, 6.1F));
				replace(root, "torso/left_pec", rounded(page, 0, 0.0F, -0.4F, -0.45F, 4.5F, 3.4F, 2.0F));
				replace(root, "torso/right_pec", rounded(page, 0, 0.0F, -0.4F, -0.45F, 4.5F, 3.4F, 2.0F));
			}
			case "ancient_armor" -> {
				replace(root, "body", rounded(page, 2, 0.0F, -4.4F, 0.0F, 8.3F, 8.4F, 4.5F));
				PartDefinition body = at(root, "body");
				piece(body, "gorget_l", page, 1, -2.0F, -5.4F, -0.1F,
						2.5F, 1.3F, 3.1F, 0.0F, 0.0F, -0.18F);
				piece(body, "gorget_r", page, 1, 2.0F, -5.4F, -0.1F,
						2.5F, 1.3F, 3.1F, 0.0F, 0.0F, 0.18F);
			}
			case "demon" -> {
				replace(root, "body", rounded(page, 0, 0.0F, -4.7F, 0.2F, 6.5F, 7.5F, 4.8F));
				replace(root, "body/head/hat_brim", CubeListBuilder.create()
						.texOffs(page + 1, 1).addBox(-3.4F, -0.2F, -3.2F, 6.8F, 0.75F, 6.1F));
				replace(root, "body/head/hat_base", rounded(page, 3, 0.0F, -2.8F, 0.0F, 3.6F, 3.1F, 3.8F));
				replace(root, "body/head/hat_tip", rounded(page, 3, 0.0F, -3.4F, 0.0F, 1.5F, 3.7F, 1.9F));
				piece(at(root, "body/head"), "cowl_back", page, 0, 0.0F, -3.9F, 1.65F,
						5.2F, 6.7F, 0.6F, 0.12F, 0.0F, 0.0F);
			}
			case "village_wraith" -> {
				replace(root, "body", rounded(page, 0, 0.0F, -1.25F, 0.1F, 4.5F, 7.2F, 3.3F));
				piece(at(root, "body/head"), "veil_crown", page, 0, 0.0F, -6.95F, 0.2F,
						5.0F, 0.9F, 5.3F, 0.0F, 0.0F, 0.0F);
			}
			case "wolf" -> {
				replace(root, "body", rounded(page, 0, 0.0F, -3.0F, 2.3F, 6.7F, 6.2F, 14.8F));
				replace(root, "chest", rounded(page, 0, 0.0F, -3.7F, 0.0F, 7.6F, 7.4F, 7.2F));
				replace(root, "head", rounded(page, 1, 0.0F, -2.7F, -0.3F, 5.8F, 5.7F, 6.0F));
				// side is -1 or 1, mirroring x and giving distinct names eye-1 and eye1, so the
				// pair don't replace each other.
				for (int side : new int[] { -1, 1 })
					plate(at(root, "head"), "eye" + side, page, 3,
							side * 2.0F, -0.25F, -3.36F, 0.64F, 0.48F, 0.20F);
			}
			case "boar" -> {
				replace(root, "body", rounded(page, 0, 0.0F, -3.5F, 0.0F, 9.3F, 7.1F, 14.7F));
				replace(root, "shoulder", rounded(page, 0, 0.0F, -4.9F, -0.25F, 10.1F, 9.3F, 7.5F));
				replace(root, "rump", rounded(page, 0, 0.0F, -3.25F, 0.0F, 8.4F, 6.7F, 7.3F));
				replace(root, "head", rounded(page, 1, 0.0F, -3.05F, -1.0F, 6.8F, 6.1F, 7.8F));
				for (int side : new int[] { -1, 1 })
					plate(at(root, "head"), "eye" + side, page, 3,
							side * 2.2F, -0.7F, -4.99F, 0.59F, 0.43F, 0.20F);
			}
			case "bear" -> {
				replace(root, "body", rounded(page, 0, 0.0F, -4.7F, 2.0F, 11.7F, 10.0F, 18.0F));
				replace(root, "body/hump", rounded(page, 0, 0.0F, -6.7F, -4.2F, 12.2F, 6.2F, 9.0F));
				// The muzzle box uses u = page + 129, v = 1, the same cell rounded picks for index
				// 1, so it shares the head's texture.
				replace(root, "head", rounded(page, 1, 0.0F, -3.2F, -0.35F, 8.0F, 7.2F, 7.8F)
						.texOffs(page + 129, 1).addBox(-2.6F, 0.35F, -8.6F, 5.2F, 3.0F, 6.4F));
				// The socket is larger and the eye sits 0.17 further along -z (-4.55 against
				// -4.38), which puts the eye in front of the socket.
				for (int side : new int[] { -1, 1 }) {
					plate(at(root, "head"), "eye_socket" + side, page, 5,
							side * 2.6F, -1.3F, -4.38F, 0.90F, 0.68F, 0.24F);
					plate(at(root, "head"), "eye" + side, page, 3,
							side * 2.6F, -1.22F, -4.55F, 0.42F, 0.40F, 0.18F);
				}
			}
		}
	}

	/**
	 * Builds the remade layer for one species from a mesh already shaped for it. page is the x
	 * offset of this species' texture cells, and for slime also the whole texture width.
	 */
	public static LayerDefinition layer(MeshDefinition mesh, String species, int page, int regionHeight) {
		PartDefinition root = mesh.getRoot();
		// Has no cubes; Rig checks for this name to tell a remade model from any other.
		root.addOrReplaceChild("remake_marker", CubeListBuilder.create(), PartPose.ZERO);
		reshape(root, species, page);
		switch (species) {
			case "skeleton" -> skeleton(root, page);
			case "zombie" -> zombie(root, page);
			case "bandit" -> bandit(root, page);
			case "goblin" -> goblin(root, page);
			case "orc" -> orc(root, page);
			case "ancient_armor" -> armor(root, page);
			case "demon" -> demon(root, page);
			case "village_wraith" -> wraith(root, page);
			case "wolf" -> wolf(root, page);
			case "boar" -> boar(root, page);
			case "bear" -> bear(root, page);
			case "slime" -> slime(root);
			// Reached only after the marker has been added and reshape has run.
			default -> throw new IllegalArgumentException(species);
		}
		// Non-slime textures reach 192 past page and are at least 192 tall, so page 64 with a
		// 64-tall region gives 256 by 192; slime keeps page by regionHeight.
		int texture = species.equals("slime") ? page : page + 192;
		int height = species.equals("slime") ? regionHeight : Math.max(192, regionHeight);
		return LayerDefinition.create(mesh, texture, height);
	}

	// Skeleton: collar and brow pairs, arm plate with rivets, burial strips and clasp.
	private static void skeleton(PartDefinition root, int page) {
		PartDefinition torso = at(root, "torso");
		PartDefinition head = at(root, "head");
		// side mirrors both x and the z-rotation, so collar-1 and collar1 tilt away from each
		// other.
		for (int side : new int[] { -1, 1 }) {
			piece(torso, "collar" + side, page, 1, side * 1.6F, -5.1F, 0.15F,
					2.4F, 1.25F, 2.5F, 0.0F, 0.0F, side * 0.16F);
			plate(head, "brow" + side, page, 2, side * 1.6F, -6.45F, -2.36F,
					1.6F, 0.48F, 0.38F);
		}
		piece(at(root, "left_arm"), "sentinel_plate", page, 1, 0.7F, -1.15F, 0.3F,
				3.2F, 1.6F, 3.25F, 0.0F, 0.0F, -0.12F);
		// Rivets sit at z -1.38, in front of the plate, at x -0.1, 0.6 and 1.3.
		rivets(at(root, "left_arm"), "sentinel_rivet", page, 0.6F, -0.8F, -1.38F, 0.7F);
		piece(at(root, "pelvis"), "burial_strip_l", page, 0, -1.4F, 0.6F, -1.75F,
				1.25F, 5.1F, 0.35F, 0.10F, 0.0F, -0.06F);
		piece(at(root, "pelvis"), "burial_strip_r", page, 0, 1.45F, 0.6F, -1.75F,
				1.15F, 3.7F, 0.35F, 0.09F, 0.0F, 0.08F);
		plate(torso, "clasp", page, 3, 0.0F, -3.65F, -2.05F, 0.58F, 1.10F, 0.35F);
	}

	// Zombie: split coat with tails, wrist wraps, broken brow and a button.
	private static void zombie(PartDefinition root, int page) {
		PartDefinition torso = at(root, "torso");
		PartDefinition head = at(root, "head");
		piece(torso, "coat_l", page, 0, -3.15F, -4.75F, -2.96F,
				2.60F, 7.00F, 0.55F, 0.0F, 0.0F, -0.06F);
		piece(torso, "coat_r", page, 0, 3.05F, -3.90F, -2.94F,
				2.30F, 5.30F, 0.55F, 0.0F, 0.0F, 0.09F);
		piece(at(root, "pelvis"), "coat_tail_l", page, 0, -2.75F, 0.7F, 2.75F,
				2.15F, 4.50F, 0.48F, 0.14F, 0.0F, -0.08F);
		piece(at(root, "pelvis"), "coat_tail_r", page, 0, 2.60F, 0.7F, 2.75F,
				1.60F, 3.10F, 0.48F, 0.13F, 0.0F, 0.10F);
		// Three bands 0.90 apart starting at y 1.00 (1.00, 1.90, 2.80), each 0.55 tall, leaving
		// 0.35 gaps.
		for (int index = 0; index < 3; index++)
			plate(at(root, "left_arm/left_forearm"), "wrist_wrap" + index, page, 2,
					0.0F, 1.00F + index * 0.90F, -0.05F, 3.70F, 0.55F, 3.55F);
		piece(head, "broken_brow", page, 4, -1.8F, -3.9F, -3.2F,
				2.8F, 0.6F, 0.45F, 0.0F, 0.0F, -0.18F);
		plate(torso, "coat_button", page, 1, -1.85F, -1.4F, -3.35F,
				0.45F, 0.55F, 0.30F);
	}

	// Bandit: cowl sides, leather lapel, riveted belt, cloak tails and bracer.
	private static void bandit(PartDefinition root, int page) {
		PartDefinition body = at(root, "body");
		PartDefinition head = at(root, "head");
		piece(head, "cowl_l", page, 0, -3.25F, -5.1F, 0.15F,
				1.25F, 5.60F, 5.70F, 0.0F, 0.0F, 0.07F);
		piece(head, "cowl_r", page, 0, 3.20F, -5.1F, 0.15F,
				1.25F, 4.60F, 5.70F, 0.0F, 0.0F, -0.07F);
		piece(body, "leather_lapel", page, 4, -2.25F, -5.0F, -2.72F,
				1.60F, 7.10F, 0.45F, 0.0F, 0.0F, -0.14F);
		plate(body, "belt_panel", page, 4, 1.65F, 2.95F, -2.84F,
				2.35F, 1.10F, 0.50F);
		rivets(body, "belt_rivet", page, 1.65F, 3.20F, -3.18F, 0.70F);
		// Hung on the cape at y 6.2 so they follow its pose; their names contain tail, so Rig also
		// sways them.
		piece(at(root, "body/cape"), "cloak_tail_l", page, 0, -2.4F, 6.2F, 0.32F,
				1.80F, 5.00F, 0.45F, 0.10F, 0.0F, -0.10F);
		piece(at(root, "body/cape"), "cloak_tail_r", page, 0, 2.15F, 6.2F, 0.32F,
				1.50F, 3.60F, 0.45F, 0.12F, 0.0F, 0.09F);
		plate(at(root, "right_arm/right_forearm"), "dagger_bracer", page, 1,
				-0.15F, 0.70F, -1.70F, 2.50F, 3.20F, 0.45F);
	}

	// Goblin: ear tips, nose ring, salvage pauldron, patched flap and strap.
	private static void goblin(PartDefinition root, int page) {
		PartDefinition head = at(root, "head");
		PartDefinition body = at(root, "body");
		// The two tips are mirrored by hand: +6.5 with z-rotation -0.50, and -6.5 with +0.50.
		piece(head, "ear_l_tip", page, 4, 6.5F, -5.1F, 0.0F,
				1.45F, 2.70F, 0.70F, 0.0F, 0.0F, -0.50F);
		piece(head, "ear_r_tip", page, 4, -6.5F, -5.1F, 0.0F,
				1.45F, 2.70F, 0.70F, 0.0F, 0.0F, 0.50F);
		plate(head, "nose_ring_l", page, 1, -0.65F, -2.2F, -7.12F,
				0.30F, 0.90F, 0.24F);
		plate(head, "nose_ring_r", page, 1, 0.65F, -2.2F, -7.12F,
				0.30F, 0.90F, 0.24F);
		plate(head, "nose_ring_base", page, 1, 0.0F, -1.42F, -7.12F,
				1.40F, 0.27F, 0.24F);
		piece(at(root, "right_arm"), "salvage_shoulder", page, 1, -1.1F, -2.0F, 0.0F,
				3.2F, 1.0F, 4.35F, 0.0F, 0.0F, 0.15F);
		rivets(at(root, "right_arm"), "salvage_rivet", page, -1.1F, -1.8F, -2.30F, 0.85F);
		// Its name contains flap, so Rig sways it; the strap below matches no sway word and stays
		// still.
		piece(body, "patched_flap", page, 0, 2.2F, 8.2F, -2.4F,
				2.0F, 6.7F, 0.4F, 0.10F, 0.0F, 0.12F);
		piece(body, "stolen_strap", page, 4, -2.3F, 1.0F, -2.42F,
				1.0F, 8.3F, 0.42F, 0.0F, 0.0F, -0.45F);
	}

	// Orc: hide mantle, knuckle guards, chest harness, hide apron and brow scar.
	private static void orc(PartDefinition root, int page) {
		PartDefinition torso = at(root, "torso");
		PartDefinition head = at(root, "torso/head");
		for (int side : new int[] { -1, 1 }) {
			piece(torso, "hide_mantle" + side, page, 4, side * 4.5F, -3.7F, 0.5F,
					3.1F, 3.2F, 5.0F, 0.08F, 0.0F, side * 0.20F);
			// side 1 picks the left hand and -1 the right; knuckle_guard and knuckle_stud0 to 2
			// can repeat because each hand is a different parent.
			PartDefinition hand = at(root,
					side > 0 ? "torso/left_arm/left_forearm/left_hand" : "torso/right_arm/right_forearm/right_hand");
			plate(hand, "knuckle_guard", page, 1, 0.0F, 0.1F, -2.25F,
					3.8F, 1.5F, 0.6F);
			rivets(hand, "knuckle_stud", page, 0.0F, 0.5F, -2.68F, 1.0F);
		}
		piece(torso, "chest_harness", page, 0, -2.2F, -3.4F, -3.5F,
				1.15F, 6.8F, 0.55F, 0.0F, 0.0F, -0.32F);
		plate(torso, "harness_ring", page, 1, 0.9F, 0.3F, -3.9F,
				1.15F, 1.0F, 0.4F);
		piece(at(root, "pelvis"), "hide_apron", page, 4, 0.0F, 1.0F, -3.2F,
				4.8F, 4.8F, 0.6F, 0.08F, 0.0F, 0.0F);
		plate(head, "brow_scar", page, 3, -1.55F, -3.05F, -4.1F,
				0.4F, 1.5F, 0.2F);
	}

	// Ancient armor: fluted breastplate, visor lip, waist lames, ribbons and crest.
	private static void armor(PartDefinition root, int page) {
		PartDefinition body = at(root, "body");
		PartDefinition head = at(root, "body/head");
		for (int side : new int[] { -1, 1 }) {
			piece(body, "chest_flute" + side, page, 1, side * 2.1F, -3.7F, -2.8F,
					2.0F, 4.6F, 0.65F, 0.0F, 0.0F, side * 0.12F);
			plate(head, "visor_lip" + side, page, 1, side * 1.65F, -3.48F, -3.95F,
					2.4F, 0.42F, 0.45F);
			// Prefixes include side, giving breast_rivet-10 to -12 and breast_rivet10 to 12, so
			// the two sets stay distinct.
			rivets(body, "breast_rivet" + side, page, side * 2.8F, -3.4F, -3.21F, 0.60F);
		}
		// Each lame is 0.9 lower and 0.65 narrower: widths 7.1, 6.45 and 5.8 at y 2.0, 2.9 and
		// 3.8.
		for (int index = 0; index < 3; index++)
			plate(body, "waist_lame" + index, page, 1, 0.0F, 2.0F + index * 0.9F,
					-2.6F, 7.1F - index * 0.65F, 0.7F, 0.6F);
		piece(body, "oath_ribbon_l", page, 0, -2.25F, 4.4F, -2.8F,
				1.25F, 7.0F, 0.38F, 0.12F, 0.0F, -0.08F);
		piece(body, "oath_ribbon_r", page, 0, 2.1F, 4.4F, -2.8F,
				1.0F, 5.7F, 0.38F, 0.12F, 0.0F, 0.09F);
		plate(head, "crest_ridge", page, 3, 0.0F, -5.8F, -2, 0.65F, 1.2F, 3.4F);
	}

	// Demon: hooked horns, claw tips, cinder mantle, ritual buckle and tassel.
	private static void demon(PartDefinition root, int page) {
		PartDefinition body = at(root, "body");
		PartDefinition head = at(root, "body/head");
		for (int side : new int[] { -1, 1 }) {
			// A z-rotation of ±2.3 rad turns the box that hangs down along +y past horizontal, so
			// the horn rises from the head.
			PartDefinition horn = piece(head, "hooked_horn" + side, page, 2,
					side * 2.65F, -3.1F, -1.6F, 0.95F, 2.9F, 1.05F,
					0.0F, 0.0F, side * 2.3F);
			// Nested in the horn at y 2.5, inside its 2.9 length, so the tip inherits the horn's
			// rotation.
			piece(horn, "tip", page, 2, 0.0F, 2.5F, 0.0F,
					0.55F, 1.9F, 0.60F, -0.32F, 0.0F, side * 0.2F);
			piece(body, "cinder_mantle" + side, page, 0, side * 2.6F, -4.6F, 0.8F,
					2.5F, 5.3F, 0.55F, 0.17F, 0.0F, side * 0.24F);
			PartDefinition hand = at(root,
					side > 0 ? "body/left_arm/left_forearm/left_hand" : "body/right_arm/right_forearm/right_hand");
			// Three claws per hand at x -0.65, 0 and 0.65.
			for (int claw = 0; claw < 3; claw++) {
				piece(hand, "claw_tip" + claw, page, 2, (claw - 1) * 0.65F,
						1.65F, -1.55F, 0.28F, 0.80F, 0.35F, 0.35F, 0.0F, 0.0F);
			}
		}
		plate(body, "ritual_buckle", page, 1, 0.0F, 1.10F, -2.40F,
				1.30F, 0.95F, 0.60F);
		piece(body, "ritual_tassel", page, 3, 0.0F, 2.0F, -2.35F,
				0.60F, 3.5F, 0.40F, 0.12F, 0.0F, 0.1F);
	}

	// Wraith: mourning veils, shroud tails, soul seal and broken chains.
	private static void wraith(PartDefinition root, int page) {
		PartDefinition body = at(root, "body");
		PartDefinition head = at(root, "body/head");
		// Both veils and shroud tails match Rig's sway words, and the wraith has the largest biped
		// sway amplitude.
		for (int side : new int[] { -1, 1 }) {
			piece(head, "mourning_veil" + side, page, 0,
					side * 2.5F, -3.7F, 0.45F, 1.25F, 8.8F, 0.40F,
					0.10F, 0.0F, side * 0.11F);
			piece(body, "shroud_tail" + side, page, 0,
					side * 2.15F, 3.8F, 1.95F, 1.35F, 8.7F, 0.40F,
					-0.16F, 0.0F, side * 0.08F);
		}
		plate(body, "soul_seal", page, 3, 0.0F, 0.75F, -1.85F,
				0.75F, 1.50F, 0.32F);
		piece(body, "broken_chain_l", page, 1, -1.7F, -0.30F, -2.0F,
				0.28F, 3.0F, 0.32F, 0.0F, 0.0F, -0.22F);
		piece(body, "broken_chain_r", page, 1, 1.65F, -0.30F, -2.0F,
				0.28F, 2.3F, 0.32F, 0.0F, 0.0F, 0.25F);
	}

	private static void wolf(PartDefinition root, int page) {
		PartDefinition head = at(root, "head");
		PartDefinition chest = at(root, "chest");
		for (int side : new int[] { -1, 1 }) {
			piece(head, "cheek_fur" + side, page, 4, side * 3.1F, 0.1F, 0.1F,
					1.7F, 3.3F, 3.7F, -0.1F, side * 0.16F, side * 0.20F);
			piece(chest, "ruff" + side, page, 4, side * 3.8F, -2.9F, -2.8F,
					1.7F, 4.3F, 3.5F, 0.08F, side * 0.16F, side * 0.23F);
		}
		// Hangs on the tail's middle segment, so it follows that segment's motion; its name
		// contains tail, so it also sways.
		piece(at(root, "tail_base/tail_mid"), "tail_feather", page, 4,
				0.0F, 2.0F, 0.10F, 2.9F, 4.2F, 2.7F, 0.10F, 0.0F, 0.0F);
		plate(head, "nose_ridge", page, 5, 0.0F, 0.6F, -6.0F,
				1.9F, 0.75F, 0.5F);
	}

	private static void boar(PartDefinition root, int page) {
		PartDefinition head = at(root, "head");
		PartDefinition shoulder = at(root, "shoulder");
		for (int side : new int[] { -1, 1 }) {
			piece(head, "cheek_bristle" + side, page, 4, side * 3.35F, 0.7F, -0.3F,
					1.35F, 3.2F, 3.5F, -0.12F, side * 0.16F, side * 0.26F);
			piece(shoulder, "shoulder_bristle" + side, page, 4,
					side * 4.0F, -3.1F, 0.6F, 1.6F, 3.0F, 4.5F,
					0.12F, 0.0F, side * 0.28F);
			// side 1 picks the left tusk; the tip sits 1.0 above the tusk pivot, tilted -0.4 rad
			// about x.
			piece(at(root, side > 0 ? "head/left_tusk" : "head/right_tusk"), "ivory_tip", page, 2,
					0.0F, -1.0F, -0.1F, 0.65F, 1.55F, 0.75F, -0.4F, 0.0F, side * 0.2F);
		}
		plate(head, "snout_ridge", page, 5, 0.0F, 0.55F, -5.4F,
				2.2F, 0.7F, 0.45F);
	}

	private static void bear(PartDefinition root, int page) {
		PartDefinition head = at(root, "head");
		PartDefinition body = at(root, "body");
		for (int side : new int[] { -1, 1 }) {
			piece(head, "cheek_fur" + side, page, 4, side * 4.1F, 0.2F, -0.7F,
					1.6F, 3.8F, 4.5F, -0.08F, side * 0.14F, side * 0.21F);
			piece(body, "shoulder_fur" + side, page, 4, side * 6.0F, -3.8F, -4.4F,
					1.7F, 4.5F, 4.3F, 0.10F, 0.0F, side * 0.16F);
		}
		plate(head, "nose_plane", page, 5, 0.0F, 1.0F, -9.32F,
				3.5F, 1.1F, 0.45F);
		// chest_tuft matches none of Rig's sway words and stays still, while both fur pieces sway.
		piece(body, "chest_tuft", page, 4, 0.0F, 0.25F, -8.45F,
				5.5F, 3.7F, 1.25F, 0.12F, 0.0F, 0.0F);
	}

	// Slime: leaf blades on the existing jelly core.
	private static void slime(PartDefinition root) {
		// Attached straight to root with a fixed texture offset of 48,16 that ignores page; the
		// names contain leaf, so all three sway.
		for (int side : new int[] { -1, 1 })
			root.addOrReplaceChild("rem_leaf" + side,
					CubeListBuilder.create().texOffs(48, 16)
							.addBox(-1.7F, 0.0F, -0.55F, 3.4F, 0.6F, 1.1F),
					PartPose.offsetAndRotation(side * 1.2F, 15.0F, 0.2F, 0.0F, side * 0.32F, side * 0.28F));
		root.addOrReplaceChild("rem_leaf_tip",
				CubeListBuilder.create().texOffs(48, 16)
						.addBox(-0.6F, 0.0F, -0.45F, 1.2F, 2.0F, 0.9F),
				PartPose.offsetAndRotation(0.25F, 12.7F, 0.15F, -0.22F, 0.0F, 0.18F));
	}

	/**
	 * Runtime half: collects the sway pieces once, then re-poses them every frame. On a model
	 * without the marker it does nothing.
	 */
	public static final class Rig {
		/**
		 * index is the order the piece was found in and offsets its sway phase.
		 */
		private record Joint(ModelPart part, PartPose rest, int index) {}

		private final ModelPart root;
		private final String species;
		private final List<Joint> joints = new ArrayList<>();
		private final boolean enabled;

		public Rig(ModelPart root, String species) {
			this.root = root;
			this.species = species;
			// False for any model not built by layer(); then joints stays empty and animate
			// returns at once.
			this.enabled = root.hasChild("remake_marker");
			if (!enabled) return;
			// visit calls back once per cube with a path such as /head/rem_cheek_fur1, with a
			// leading slash and an empty root name.
			root.visit(new PoseStack(), (pose, path, index, cube) -> {
				// Anything nested under a rem_ part also passes, since the check looks at the
				// whole path.
				if (!path.contains("/rem_")) return;
				String name = path.substring(path.lastIndexOf('/') + 1);
				// Only loose cloth, fur and foliage pieces sway.
				if (!Arrays.stream(new String[] {
						"tail", "leaf", "veil", "drape", "tassel", "strip",
						"mantle", "fur", "bristle", "apron", "flap", "ribbon"
				}).anyMatch(name::contains)) return;
				// The empty first segment from the leading slash is skipped.
				ModelPart part = root;
				for (String node : path.split("/")) {
					if (!node.isEmpty()) part = part.getChild(node);
				}
				// Parts are compared by identity, so a part with several cubes yields only one
				// joint.
				boolean duplicate = false;
				for (Joint joint : joints) {
					if (joint.part == part) {
						duplicate = true;
						break;
					}
				}
				// index is the count before adding, so indexes run 0, 1, 2 in visit order;
				// storePose records the rest pose before any sway is applied.
				if (!duplicate) joints.add(new Joint(part, part.storePose(), joints.size()));
			});
			// Applied after the joints are collected; it only touches named body parts.
			proportions();
		}

		private ModelPart part(String path) {
			ModelPart part = root;
			for (String name : path.split("/")) part = part.getChild(name);
			return part;
		}

		/**
		 * Sets absolute scale values rather than multiplying, so repeated calls give the same
		 * result.
		 */
		private void scale(String path, float x, float y, float z) {
			ModelPart part = part(path);
			part.xScale = x;
			part.yScale = y;
			part.zScale = z;
		}

		/**
		 * Species without a case, including slime, keep their existing scales.
		 */
		private void proportions() {
			switch (species) {
				case "skeleton" -> {
					scale("head", 0.91F, 0.96F, 0.96F);
					scale("torso/ribs", 0.94F, 1.0F, 0.97F);
				}
				case "zombie" -> {
					scale("torso", 0.94F, 1.0F, 0.96F);
					scale("head", 0.95F, 1.0F, 0.98F);
				}
				case "bandit" -> {
					scale("head", 0.92F, 0.96F, 0.96F);
					scale("body", 0.95F, 1.0F, 0.97F);
				}
				case "goblin" -> {
					scale("head", 0.91F, 0.94F, 0.96F);
					scale("body", 0.94F, 1.0F, 1.0F);
				}
				case "orc" -> {
					scale("torso", 0.94F, 1.0F, 1.0F);
					scale("torso/head", 0.94F, 0.96F, 0.98F);
				}
				case "ancient_armor" -> {
					scale("body", 0.96F, 1.0F, 1.0F);
					scale("body/head", 0.93F, 1.0F, 0.96F);
				}
				case "demon" -> {
					scale("body/head", 0.96F, 0.97F, 0.98F);
					scale("body/head/hat_tip", 0.85F, 0.72F, 0.85F);
				}
				case "village_wraith" -> {
					scale("body/head", 0.94F, 1.0F, 1.0F);
					scale("body/skirt", 0.94F, 1.0F, 1.0F);
				}
				case "wolf" -> {
					scale("body", 0.94F, 0.95F, 1.0F);
					scale("head", 0.92F, 0.96F, 1.03F);
					scale("chest", 0.98F, 1.04F, 1.0F);
				}
				case "boar" -> {
					scale("shoulder", 1.04F, 1.06F, 1.0F);
					scale("rump", 0.93F, 0.94F, 1.0F);
					scale("head", 0.96F, 0.98F, 1.02F);
				}
				case "bear" -> {
					scale("head", 0.93F, 0.97F, 1.0F);
					scale("body/hump", 0.98F, 1.04F, 1.0F);
				}
				default -> {}
			}
		}

		public void animate(EntityRenderState state) {
			if (!enabled) return;
			// Scales are set again on every call, so they hold even if part poses were reset since
			// the last frame.
			proportions();
			// Non-living states get 0, so their walk term is always zero.
			float movement = state instanceof LivingEntityRenderState living
					? Mth.clamp(living.walkAnimationSpeed, 0.0F, 1.0F)
					: 0.0F;
			float gait = state instanceof LivingEntityRenderState living
					? living.walkAnimationPos
					: state.ageInTicks * 0.08F;
			// Sway amplitude in radians; the large animals and armor move least, and the slime and
			// wraith move most.
			float idle = switch (species) {
				case "village_wraith" -> 0.070F;
				case "slime" -> 0.080F;
				case "ancient_armor" -> 0.016F;
				case "wolf", "boar", "bear" -> 0.012F;
				default -> 0.025F;
			};
			for (Joint joint : joints) {
				// Restoring the rest pose first keeps the added rotation from piling up frame
				// after frame.
				joint.part.loadPose(joint.rest);
				// Each joint is 0.83 rad ahead of the previous one, so joint 2 starts 1.66 rad
				// ahead of joint 0 and pieces don't swing in step.
				float phase = state.ageInTicks * 0.075F + joint.index * 0.83F;
				float walk = Mth.sin(gait * 0.72F + joint.index * 0.61F) * movement;
				// At the default 0.025 and full walk speed, xRot moves at most 0.025 + 0.025 ×
				// 0.80 = 0.045 rad from rest.
				joint.part.xRot += Mth.sin(phase) * idle + walk * idle * 0.80F;
				// A slower side-to-side sway at 40% of the amplitude, 0.01 rad at the default.
				joint.part.zRot += Mth.sin(state.ageInTicks * 0.055F + joint.index) * idle * 0.40F;
			}
		}
	}
}
