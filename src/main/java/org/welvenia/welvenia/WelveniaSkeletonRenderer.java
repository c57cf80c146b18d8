/*
 * Draws the skeleton mob on the client by pairing a baked part tree with a per-frame snapshot of
 * entity data. For each frame the renderer framework first calls extractRenderState, which copies
 * entity fields into a WelveniaSkeletonRenderState. getTextureLocation and getModelTint then read
 * only that state, never the entity. The geometry comes from createBodyLayer, a static builder
 * that the constructor reaches indirectly: it bakes whatever definition is registered under
 * MODEL_LAYER, so that registration has to exist before any renderer instance is made. Posing of
 * the parts is left to WelveniaSkeletonModel, which receives the baked root.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

/**
 * Renders WelveniaSkeletonEntity. Picks one of three textures by visual variant and copies the
 * entity's combat and bow state into the render state each frame.
 */
public final class WelveniaSkeletonRenderer extends MobRenderer<WelveniaSkeletonEntity, WelveniaSkeletonRenderState, WelveniaSkeletonModel> {
	/**
	 * Key for the baked geometry: the namespace and path name the entity, and "main" names the
	 * layer. The constructor looks the model up by this exact key, so the createBodyLayer
	 * definition reaches this renderer only if it is registered under the same three values.
	 */
	public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "welvenia_skeleton"), "main");
	/**
	 * Built once when the class loads and shared by every renderer instance, so getTextureLocation
	 * returns one of these three instead of building an identifier each frame.
	 */
	private static final Identifier BASE = tex("skeleton_base");
	private static final Identifier CRACKED = tex("skeleton_cracked");
	private static final Identifier RUSTGUARD = tex("skeleton_rustguard");

	/**
	 * Builds a path in the welvenia namespace. For example, "skeleton_base" gives
	 * welvenia:textures/entity/skeleton/skeleton_base.png.
	 */
	private static Identifier tex(String path) {
		// The bare name is placed between a fixed folder and a fixed ".png" suffix, so callers
		// pass only the file name, without folder or extension.
		return Identifier.fromNamespaceAndPath("welvenia", "textures/entity/skeleton/" + path + ".png");
	}

	public WelveniaSkeletonRenderer(EntityRendererProvider.Context context) {
		// The model is built from the baked layer, so its part tree is exactly what
		// createBodyLayer describes; 0.50f is the shadow radius handed to MobRenderer.
		super(context, new WelveniaSkeletonModel(context.bakeLayer(MODEL_LAYER)), 0.50f);
	}

	@Override
	public WelveniaSkeletonRenderState createRenderState() {
		// Must return the skeleton-specific state type, because extractRenderState writes fields
		// such as variant and drawProgress that the base state type does not have.
		return new WelveniaSkeletonRenderState();
	}

	/**
	 * partialTick is the fraction of the way between two game ticks. It is passed on to super for
	 * the inherited fields but is not used for any of the skeleton-only fields below.
	 */
	@Override
	public void extractRenderState(WelveniaSkeletonEntity entity, WelveniaSkeletonRenderState state, float partialTick) {
		// Runs first so the inherited state fields (position, rotations and other base data) are
		// filled before the skeleton-only ones; leaving it out would leave those inherited fields
		// unset for this frame.
		super.extractRenderState(entity, state, partialTick);
		state.aggressive = entity.isAggressive();
		// hurtTime is positive for a short window after the entity takes damage and zero
		// otherwise, so this flag is true only during that window.
		state.hurt = entity.hurtTime > 0;
		// Stored unchanged; the number is interpreted only in getTextureLocation.
		state.variant = entity.getVisualVariant();
		// Bow draw as a fraction from 0 to 1: ticks spent using the held item divided by 19,
		// capped at 1. For example, 10 ticks gives 10 / 19 ≈ 0.53, and 25 ticks gives 1.0. When no
		// item is in use the value is forced to 0 whatever the tick count. Because the tick count
		// is whole and partialTick is not applied, the value changes in steps once per tick rather
		// than smoothly between frames.
		state.drawProgress = entity.isUsingItem() ? Math.min(1.0f, entity.getTicksUsingItem() / 19.0f) : 0.0f;
		// shotTicks and alertTicks are copied as-is; any decay or scaling happens where the state
		// is read, not here.
		state.shotTicks = entity.getShotTicks();
		state.alertTicks = entity.getAlertTicks();
	}

	@Override
	public Identifier getTextureLocation(WelveniaSkeletonRenderState state) {
		// Any variant other than 1 or 2, including 0, negative values or larger numbers, falls
		// through to BASE, so an unexpected variant still gets a valid texture.
		return switch (state.variant) {
			case 1 -> CRACKED;
			case 2 -> RUSTGUARD;
			default -> BASE;
		};
	}

	/**
	 * Builds the whole part hierarchy. It takes no per-entity input and is used to register the
	 * layer. Each child's offset and rotation are relative to its parent's pivot, rotations are in
	 * radians, and model Y grows downward, so smaller Y values sit higher. Seven parts hang
	 * directly off the root: pelvis, torso, head, both arms and both legs, so the head and limbs
	 * do not inherit the torso's tilt. The baked tree is addressed by these names through
	 * getChild, so renaming a part breaks lookups by its old name, and reusing a name under the
	 * same parent replaces the earlier part.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		// The pelvis pivot is at Y 12.95 and its box spans from 1.2 above to 1.1 below it, roughly
		// Y 11.75 to 14.05 in root space.
		PartDefinition pelvis = root.addOrReplaceChild("pelvis", CubeListBuilder.create()
				.texOffs(5, 5).addBox(-1.95f, -1.2f, -1.15f, 3.9f, 2.3f, 2.3f),
				PartPose.offset(0.0f, 12.95f, 0.25f));
		// Z 1.15 matches the pelvis box's back face, which runs from -1.15 to 1.15.
		pelvis.addOrReplaceChild("sacrum", CubeListBuilder.create()
				.texOffs(23, 5).addBox(-0.58f, -1.6f, -0.7f, 1.16f, 3.6f, 1.4f),
				PartPose.offset(0.0f, -0.3f, 1.15f));
		// The two hips mirror each other: the X offset is ±1.72 and the Y and Z rotations change
		// sign, while the box and the Y and Z offsets stay the same. Keep this mirroring when
		// tuning one side.
		pelvis.addOrReplaceChild("left_hip", CubeListBuilder.create()
				.texOffs(35, 5).addBox(-0.72f, -0.65f, -1.25f, 1.44f, 1.3f, 2.5f),
				PartPose.offsetAndRotation(1.72f, -0.5f, 0.0f, 0.0f, 0.2f, -0.15f));
		pelvis.addOrReplaceChild("right_hip", CubeListBuilder.create()
				.texOffs(49, 5).addBox(-0.72f, -0.65f, -1.25f, 1.44f, 1.3f, 2.5f),
				PartPose.offsetAndRotation(-1.72f, -0.5f, 0.0f, 0.0f, -0.2f, 0.15f));
		// Four boxes share one pose, so the whole cloth piece tilts together by the small X and Z
		// rotations. The strips below the band are separate boxes so each can have its own size
		// and texture area.
		pelvis.addOrReplaceChild("hip_rag", CubeListBuilder.create()
				.texOffs(63, 5).addBox(-2.05f, -0.25f, -0.28f, 4.2f, 1.15f, 0.52f)
				.texOffs(79, 5).addBox(-1.85f, 0.75f, -0.23f, 2.0f, 3.4f, 0.28f)
				.texOffs(89, 5).addBox(0.45f, 0.65f, -0.26f, 1.2f, 4.6f, 0.29f)
				.texOffs(99, 5).addBox(-1.85f, 3.1f, -0.23f, 0.7f, 1.25f, 0.31f),
				PartPose.offsetAndRotation(-0.1f, -0.12f, -1.55f, 0.03f, 0.0f, 0.02f));
		// Z -1.86 puts the buckle ahead of the pelvis box, whose front face is at -1.15.
		pelvis.addOrReplaceChild("belt_buckle", CubeListBuilder.create()
				.texOffs(107, 5).addBox(-0.55f, -0.48f, -0.18f, 1.1f, 0.96f, 0.35f),
				PartPose.offset(0.25f, 0.0f, -1.86f));

		// Torso pivot at Y 6.25 with a 0.035 rad tilt about X that every torso child inherits. The
		// box runs from -5.65 to 6.05 around the pivot, so about Y 0.6 to 12.3 in root space,
		// overlapping the top of the pelvis box (Y 11.75) by about 0.55.
		PartDefinition torso = root.addOrReplaceChild("torso", CubeListBuilder.create()
				.texOffs(117, 5).addBox(-0.53f, -5.65f, -0.15f, 1.06f, 11.7f, 1.12f),
				PartPose.offsetAndRotation(0.0f, 6.25f, 0.0f, 0.035f, 0.0f, 0.0f));
		// Six identical vertebra boxes spaced 1.7 apart down the spine (Y -4.45, -2.75, -1.05,
		// 0.65, 2.35, 4.05), all 0.66 behind the torso pivot. Each uses its own texOffs, 12 apart
		// in U, so each can be painted differently.
		torso.addOrReplaceChild("vertebra_0", CubeListBuilder.create()
				.texOffs(129, 5).addBox(-0.76f, -0.47f, -0.52f, 1.52f, 0.94f, 1.06f),
				PartPose.offset(0.0f, -4.45f, 0.66f));
		torso.addOrReplaceChild("vertebra_1", CubeListBuilder.create()
				.texOffs(141, 5).addBox(-0.76f, -0.47f, -0.52f, 1.52f, 0.94f, 1.06f),
				PartPose.offset(0.0f, -2.75f, 0.66f));
		torso.addOrReplaceChild("vertebra_2", CubeListBuilder.create()
				.texOffs(153, 5).addBox(-0.76f, -0.47f, -0.52f, 1.52f, 0.94f, 1.06f),
				PartPose.offset(0.0f, -1.05f, 0.66f));
		torso.addOrReplaceChild("vertebra_3", CubeListBuilder.create()
				.texOffs(165, 5).addBox(-0.76f, -0.47f, -0.52f, 1.52f, 0.94f, 1.06f),
				PartPose.offset(0.0f, 0.65f, 0.66f));
		torso.addOrReplaceChild("vertebra_4", CubeListBuilder.create()
				.texOffs(177, 5).addBox(-0.76f, -0.47f, -0.52f, 1.52f, 0.94f, 1.06f),
				PartPose.offset(0.0f, 2.35f, 0.66f));
		torso.addOrReplaceChild("vertebra_5", CubeListBuilder.create()
				.texOffs(189, 5).addBox(-0.76f, -0.47f, -0.52f, 1.52f, 0.94f, 1.06f),
				PartPose.offset(0.0f, 4.05f, 0.66f));

		// An empty group at PartPose.ZERO: it draws nothing and adds no offset, so the rib pieces
		// keep torso coordinates while still being movable or hideable as one unit through this
		// single part.
		PartDefinition ribs = torso.addOrReplaceChild("ribs", CubeListBuilder.create(), PartPose.ZERO);
		// Rib rows repeat as front, side and back pieces plus a sternum at four heights (Y -3.55,
		// -1.83, -0.10, 1.56). Going down, the front piece shortens (2.95, 2.7, 2.3, 1.85) and the
		// side piece moves inward (X 3.65, 3.4, 3.0, 2.55), which narrows the cage. Each right
		// piece uses the negated X offset and the negated Y and Z rotations of its left partner.
		ribs.addOrReplaceChild("rib_l_0_front", CubeListBuilder.create()
				.texOffs(201, 5).addBox(-0.1f, -0.31f, -0.39f, 2.95f, 0.62f, 0.78f),
				PartPose.offsetAndRotation(0.5f, -3.55f, -1.48f, 0.0f, -0.22f, -0.12f));
		// The side piece's box is long in Z (2.56), so it bridges the front piece at Z -1.48 and
		// the back piece at Z 1.14.
		ribs.addOrReplaceChild("rib_l_0_side", CubeListBuilder.create()
				.texOffs(213, 5).addBox(-0.39f, -0.31f, -1.28f, 0.78f, 0.62f, 2.56f),
				PartPose.offsetAndRotation(3.65f, -3.47f, -0.3f, 0.0f, 0.08f, 0.1f));
		ribs.addOrReplaceChild("rib_l_0_back", CubeListBuilder.create()
				.texOffs(225, 5).addBox(-0.1f, -0.29f, -0.37f, 1.4f, 0.58f, 0.74f),
				PartPose.offsetAndRotation(2.14f, -3.5f, 1.14f, 0.0f, 0.12f, 0.12f));
		ribs.addOrReplaceChild("rib_r_0_front", CubeListBuilder.create()
				.texOffs(235, 5).addBox(-0.1f, -0.31f, -0.39f, 2.95f, 0.62f, 0.78f),
				PartPose.offsetAndRotation(-0.5f, -3.55f, -1.48f, 0.0f, 0.22f, 0.12f));
		ribs.addOrReplaceChild("rib_r_0_side", CubeListBuilder.create()
				.texOffs(247, 5).addBox(-0.39f, -0.31f, -1.28f, 0.78f, 0.62f, 2.56f),
				PartPose.offsetAndRotation(-3.65f, -3.47f, -0.3f, 0.0f, -0.08f, -0.1f));
		ribs.addOrReplaceChild("rib_r_0_back", CubeListBuilder.create()
				.texOffs(259, 5).addBox(-0.1f, -0.29f, -0.37f, 1.4f, 0.58f, 0.74f),
				PartPose.offsetAndRotation(-2.14f, -3.5f, 1.14f, 0.0f, -0.12f, -0.12f));
		// Each sternum sits on the centre line at the height of its row's front ribs and 0.32
		// further forward (Z -1.80 against -1.48).
		ribs.addOrReplaceChild("sternum_0", CubeListBuilder.create()
				.texOffs(269, 5).addBox(-0.41f, -0.39f, -0.29f, 0.82f, 0.78f, 0.58f),
				PartPose.offset(0.0f, -3.55f, -1.80f));
		ribs.addOrReplaceChild("rib_l_1_front", CubeListBuilder.create()
				.texOffs(277, 5).addBox(-0.1f, -0.31f, -0.39f, 2.7f, 0.62f, 0.78f),
				PartPose.offsetAndRotation(0.5f, -1.83f, -1.48f, 0.0f, -0.22f, -0.12f));
		ribs.addOrReplaceChild("rib_l_1_side", CubeListBuilder.create()
				.texOffs(289, 5).addBox(-0.39f, -0.31f, -1.28f, 0.78f, 0.62f, 2.56f),
				PartPose.offsetAndRotation(3.4f, -1.75f, -0.3f, 0.0f, 0.08f, 0.1f));
		ribs.addOrReplaceChild("rib_l_1_back", CubeListBuilder.create()
				.texOffs(301, 5).addBox(-0.1f, -0.29f, -0.37f, 1.4f, 0.58f, 0.74f),
				PartPose.offsetAndRotation(2.14f, -1.78f, 1.14f, 0.0f, 0.12f, 0.12f));
		ribs.addOrReplaceChild("rib_r_1_front", CubeListBuilder.create()
				.texOffs(311, 5).addBox(-0.1f, -0.31f, -0.39f, 2.7f, 0.62f, 0.78f),
				PartPose.offsetAndRotation(-0.5f, -1.83f, -1.48f, 0.0f, 0.22f, 0.12f));
		ribs.addOrReplaceChild("rib_r_1_side", CubeListBuilder.create()
				.texOffs(323, 5).addBox(-0.39f, -0.31f, -1.28f, 0.78f, 0.62f, 2.56f),
				PartPose.offsetAndRotation(-3.4f, -1.75f, -0.3f, 0.0f, -0.08f, -0.1f));
		ribs.addOrReplaceChild("rib_r_1_back", CubeListBuilder.create()
				.texOffs(335, 5).addBox(-0.1f, -0.29f, -0.37f, 1.4f, 0.58f, 0.74f),
				PartPose.offsetAndRotation(-2.14f, -1.78f, 1.14f, 0.0f, -0.12f, -0.12f));
		ribs.addOrReplaceChild("sternum_1", CubeListBuilder.create()
				.texOffs(345, 5).addBox(-0.41f, -0.39f, -0.29f, 0.82f, 0.78f, 0.58f),
				PartPose.offset(0.0f, -1.83f, -1.80f));
		ribs.addOrReplaceChild("rib_l_2_front", CubeListBuilder.create()
				.texOffs(353, 5).addBox(-0.1f, -0.31f, -0.39f, 2.3f, 0.62f, 0.78f),
				PartPose.offsetAndRotation(0.5f, -0.1f, -1.48f, 0.0f, -0.22f, -0.12f));
		ribs.addOrReplaceChild("rib_l_2_side", CubeListBuilder.create()
				.texOffs(365, 5).addBox(-0.39f, -0.31f, -1.28f, 0.78f, 0.62f, 2.56f),
				PartPose.offsetAndRotation(3.0f, -0.02f, -0.3f, 0.0f, 0.08f, 0.1f));
		ribs.addOrReplaceChild("rib_l_2_back", CubeListBuilder.create()
				.texOffs(377, 5).addBox(-0.1f, -0.29f, -0.37f, 1.4f, 0.58f, 0.74f),
				PartPose.offsetAndRotation(2.14f, -0.05f, 1.14f, 0.0f, 0.12f, 0.12f));
		ribs.addOrReplaceChild("rib_r_2_front", CubeListBuilder.create()
				.texOffs(387, 5).addBox(-0.1f, -0.31f, -0.39f, 2.3f, 0.62f, 0.78f),
				PartPose.offsetAndRotation(-0.5f, -0.1f, -1.48f, 0.0f, 0.22f, 0.12f));
		ribs.addOrReplaceChild("rib_r_2_side", CubeListBuilder.create()
				.texOffs(399, 5).addBox(-0.39f, -0.31f, -1.28f, 0.78f, 0.62f, 2.56f),
				PartPose.offsetAndRotation(-3.0f, -0.02f, -0.3f, 0.0f, -0.08f, -0.1f));
		ribs.addOrReplaceChild("rib_r_2_back", CubeListBuilder.create()
				.texOffs(411, 5).addBox(-0.1f, -0.29f, -0.37f, 1.4f, 0.58f, 0.74f),
				PartPose.offsetAndRotation(-2.14f, -0.05f, 1.14f, 0.0f, -0.12f, -0.12f));
		ribs.addOrReplaceChild("sternum_2", CubeListBuilder.create()
				.texOffs(421, 5).addBox(-0.41f, -0.39f, -0.29f, 0.82f, 0.78f, 0.58f),
				PartPose.offset(0.0f, -0.10f, -1.80f));
		ribs.addOrReplaceChild("rib_l_3_front", CubeListBuilder.create()
				.texOffs(429, 5).addBox(-0.1f, -0.31f, -0.39f, 1.85f, 0.62f, 0.78f),
				PartPose.offsetAndRotation(0.5f, 1.56f, -1.48f, 0.0f, -0.22f, -0.12f));
		ribs.addOrReplaceChild("rib_l_3_side", CubeListBuilder.create()
				.texOffs(439, 5).addBox(-0.39f, -0.31f, -1.28f, 0.78f, 0.62f, 2.56f),
				PartPose.offsetAndRotation(2.55f, 1.64f, -0.3f, 0.0f, 0.08f, 0.1f));
		ribs.addOrReplaceChild("rib_l_3_back", CubeListBuilder.create()
				.texOffs(451, 5).addBox(-0.1f, -0.29f, -0.37f, 1.4f, 0.58f, 0.74f),
				PartPose.offsetAndRotation(2.14f, 1.61f, 1.14f, 0.0f, 0.12f, 0.12f));
		ribs.addOrReplaceChild("rib_r_3_front", CubeListBuilder.create()
				.texOffs(461, 5).addBox(-0.1f, -0.31f, -0.39f, 1.85f, 0.62f, 0.78f),
				PartPose.offsetAndRotation(-0.5f, 1.56f, -1.48f, 0.0f, 0.22f, 0.12f));
		ribs.addOrReplaceChild("rib_r_3_side", CubeListBuilder.create()
				.texOffs(471, 5).addBox(-0.39f, -0.31f, -1.28f, 0.78f, 0.62f, 2.56f),
				PartPose.offsetAndRotation(-2.55f, 1.64f, -0.3f, 0.0f, -0.08f, -0.1f));
		ribs.addOrReplaceChild("rib_r_3_back", CubeListBuilder.create()
				.texOffs(483, 5).addBox(-0.1f, -0.29f, -0.37f, 1.4f, 0.58f, 0.74f),
				PartPose.offsetAndRotation(-2.14f, 1.61f, 1.14f, 0.0f, -0.12f, -0.12f));
		ribs.addOrReplaceChild("sternum_3", CubeListBuilder.create()
				.texOffs(493, 5).addBox(-0.41f, -0.39f, -0.29f, 0.82f, 0.78f, 0.58f),
				PartPose.offset(0.0f, 1.56f, -1.80f));

		// The left box starts at X 0 and the right box ends at X 0, so both clavicles grow outward
		// from pivots placed 0.22 either side of the centre line.
		torso.addOrReplaceChild("left_clavicle", CubeListBuilder.create()
				.texOffs(5, 23).addBox(0.0f, -0.36f, -0.4f, 3.75f, 0.72f, 0.8f),
				PartPose.offsetAndRotation(0.22f, -5.0f, -0.45f, 0.0f, 0.08f, -0.10f));
		torso.addOrReplaceChild("right_clavicle", CubeListBuilder.create()
				.texOffs(19, 23).addBox(-3.75f, -0.36f, -0.4f, 3.75f, 0.72f, 0.8f),
				PartPose.offsetAndRotation(-0.22f, -5.0f, -0.45f, 0.0f, -0.08f, 0.10f));

		// The neck pivot at Y -5.65 matches the top of the torso box, so the neck rises from
		// there. Its three rings are its children and follow any neck rotation.
		PartDefinition neck = torso.addOrReplaceChild("neck", CubeListBuilder.create()
				.texOffs(33, 23).addBox(-0.55f, -3.48f, -0.45f, 1.1f, 4.25f, 1.08f),
				PartPose.offset(0.0f, -5.65f, 0.1f));
		neck.addOrReplaceChild("neck_ring_0", CubeListBuilder.create()
				.texOffs(45, 23).addBox(-0.75f, -0.23f, -0.53f, 1.5f, 0.46f, 1.06f),
				PartPose.offset(0.0f, -2.20f, 0.12f));
		neck.addOrReplaceChild("neck_ring_1", CubeListBuilder.create()
				.texOffs(57, 23).addBox(-0.75f, -0.23f, -0.53f, 1.5f, 0.46f, 1.06f),
				PartPose.offset(0.0f, -1.35f, 0.12f));
		neck.addOrReplaceChild("neck_ring_2", CubeListBuilder.create()
				.texOffs(69, 23).addBox(-0.75f, -0.23f, -0.53f, 1.5f, 0.46f, 1.06f),
				PartPose.offset(0.0f, -0.50f, 0.12f));

		// Another empty ZERO-pose group. It holds five spikes 1.06 behind the spine, each tilted
		// 0.10 rad about X and spaced 1.8 apart, close to but not the same as the 1.7 vertebra
		// spacing.
		PartDefinition spineSpikes = torso.addOrReplaceChild("spine_spikes", CubeListBuilder.create(), PartPose.ZERO);
		spineSpikes.addOrReplaceChild("spike_0", CubeListBuilder.create()
				.texOffs(81, 23).addBox(-0.29f, -0.28f, -0.08f, 0.58f, 0.56f, 1.15f),
				PartPose.offsetAndRotation(0.0f, -4.55f, 1.06f, 0.10f, 0.0f, 0.0f));
		spineSpikes.addOrReplaceChild("spike_1", CubeListBuilder.create()
				.texOffs(91, 23).addBox(-0.29f, -0.28f, -0.08f, 0.58f, 0.56f, 1.15f),
				PartPose.offsetAndRotation(0.0f, -2.75f, 1.06f, 0.10f, 0.0f, 0.0f));
		spineSpikes.addOrReplaceChild("spike_2", CubeListBuilder.create()
				.texOffs(101, 23).addBox(-0.29f, -0.28f, -0.08f, 0.58f, 0.56f, 1.15f),
				PartPose.offsetAndRotation(0.0f, -0.95f, 1.06f, 0.10f, 0.0f, 0.0f));
		spineSpikes.addOrReplaceChild("spike_3", CubeListBuilder.create()
				.texOffs(111, 23).addBox(-0.29f, -0.28f, -0.08f, 0.58f, 0.56f, 1.15f),
				PartPose.offsetAndRotation(0.0f, 0.85f, 1.06f, 0.10f, 0.0f, 0.0f));
		spineSpikes.addOrReplaceChild("spike_4", CubeListBuilder.create()
				.texOffs(121, 23).addBox(-0.29f, -0.28f, -0.08f, 0.58f, 0.56f, 1.15f),
				PartPose.offsetAndRotation(0.0f, 2.65f, 1.06f, 0.10f, 0.0f, 0.0f));

		// The front and back straps share the -0.32 Z tilt and nearly the same X and Y, one at Z
		// -2.28 in front of the torso and one at Z 1.78 behind it. The rivet sits on the front
		// side.
		torso.addOrReplaceChild("rag_strap", CubeListBuilder.create()
				.texOffs(131, 23).addBox(-0.52f, -0.40f, -0.22f, 1.04f, 9.0f, 0.44f),
				PartPose.offsetAndRotation(-2.80f, -4.85f, -2.28f, 0.0f, 0.0f, -0.32f));
		torso.addOrReplaceChild("strap_back", CubeListBuilder.create()
				.texOffs(141, 23).addBox(-0.52f, -0.40f, -0.20f, 1.04f, 9.0f, 0.42f),
				PartPose.offsetAndRotation(-2.75f, -4.80f, 1.78f, 0.0f, 0.0f, -0.32f));
		torso.addOrReplaceChild("strap_rivet", CubeListBuilder.create()
				.texOffs(151, 23).addBox(-0.32f, -0.33f, -0.15f, 0.64f, 0.66f, 0.30f),
				PartPose.offset(0.10f, -2.20f, -2.30f));

		// Three boxes (body, top rim, bottom rim) share one tilted pose. The arrows and fletchings
		// are children, so they tilt with the quiver. Each fletching sits 1.08 above its arrow
		// (for example -5.10 and -6.18), and the arrows alternate between two heights, -5.10 and
		// -4.68.
		PartDefinition quiver = torso.addOrReplaceChild("quiver", CubeListBuilder.create()
				.texOffs(159, 23).addBox(-1.12f, -3.55f, -0.83f, 2.24f, 6.5f, 1.66f)
				.texOffs(173, 23).addBox(-1.27f, -3.55f, -0.94f, 2.54f, 0.55f, 1.9f)
				.texOffs(187, 23).addBox(-1.2f, 2.5f, -0.9f, 2.4f, 0.68f, 1.8f),
				PartPose.offsetAndRotation(-2.20f, -1.25f, 2.42f, 0.16f, 0.0f, -0.23f));
		quiver.addOrReplaceChild("quiver_arrow_0", CubeListBuilder.create()
				.texOffs(201, 23).addBox(-0.18f, -1.1f, -0.19f, 0.36f, 4.0f, 0.38f),
				PartPose.offset(-0.75f, -5.10f, 0.25f));
		quiver.addOrReplaceChild("quiver_fletch_0", CubeListBuilder.create()
				.texOffs(209, 23).addBox(-0.37f, -0.5f, -0.26f, 0.74f, 1.12f, 0.5f),
				PartPose.offset(-0.75f, -6.18f, 0.25f));
		quiver.addOrReplaceChild("quiver_arrow_1", CubeListBuilder.create()
				.texOffs(217, 23).addBox(-0.18f, -1.1f, -0.19f, 0.36f, 4.0f, 0.38f),
				PartPose.offset(-0.15f, -4.68f, 0.25f));
		quiver.addOrReplaceChild("quiver_fletch_1", CubeListBuilder.create()
				.texOffs(225, 23).addBox(-0.37f, -0.5f, -0.26f, 0.74f, 1.12f, 0.5f),
				PartPose.offset(-0.15f, -5.76f, 0.25f));
		quiver.addOrReplaceChild("quiver_arrow_2", CubeListBuilder.create()
				.texOffs(233, 23).addBox(-0.18f, -1.1f, -0.19f, 0.36f, 4.0f, 0.38f),
				PartPose.offset(0.48f, -5.10f, 0.25f));
		quiver.addOrReplaceChild("quiver_fletch_2", CubeListBuilder.create()
				.texOffs(241, 23).addBox(-0.37f, -0.5f, -0.26f, 0.74f, 1.12f, 0.5f),
				PartPose.offset(0.48f, -6.18f, 0.25f));
		quiver.addOrReplaceChild("quiver_arrow_3", CubeListBuilder.create()
				.texOffs(249, 23).addBox(-0.18f, -1.1f, -0.19f, 0.36f, 4.0f, 0.38f),
				PartPose.offset(0.89f, -4.68f, 0.25f));
		quiver.addOrReplaceChild("quiver_fletch_3", CubeListBuilder.create()
				.texOffs(257, 23).addBox(-0.37f, -0.5f, -0.26f, 0.74f, 1.12f, 0.5f),
				PartPose.offset(0.89f, -5.76f, 0.25f));

		// base_pauldron and its spike sit on the positive-X shoulder. rust_shoulder below is
		// placed almost at the same spot (X 4.05 against 3.90), so the two overlap whenever both
		// are drawn.
		PartDefinition basePauldron = torso.addOrReplaceChild("base_pauldron", CubeListBuilder.create()
				.texOffs(265, 23).addBox(-1.3f, -1.0f, -1.48f, 2.8f, 1.15f, 3.0f)
				.texOffs(281, 23).addBox(-1.62f, -0.12f, -1.55f, 3.15f, 0.55f, 3.08f),
				PartPose.offsetAndRotation(3.90f, -4.55f, 0.0f, 0.0f, 0.0f, -0.12f));
		basePauldron.addOrReplaceChild("shoulder_spike", CubeListBuilder.create()
				.texOffs(301, 23).addBox(-0.33f, -1.75f, -0.31f, 0.66f, 2.15f, 0.62f),
				PartPose.offsetAndRotation(0.88f, -0.45f, 0.25f, 0.0f, 0.0f, 0.27f));

		torso.addOrReplaceChild("rust_shoulder", CubeListBuilder.create()
				.texOffs(309, 23).addBox(-1.74f, -1.68f, -1.86f, 3.54f, 2.28f, 3.86f)
				.texOffs(329, 23).addBox(-1.6f, -1.78f, -1.98f, 3.28f, 0.55f, 4.16f),
				PartPose.offsetAndRotation(4.05f, -4.85f, -0.05f, 0.0f, 0.0f, -0.10f));

		// Empty ZERO-pose group holding the two breastplates so they can be handled as one part.
		PartDefinition rustChest = torso.addOrReplaceChild("rust_chest", CubeListBuilder.create(), PartPose.ZERO);
		rustChest.addOrReplaceChild("breastplate_0", CubeListBuilder.create()
				.texOffs(351, 23).addBox(-1.05f, -0.55f, -0.20f, 2.1f, 2.1f, 0.45f),
				PartPose.offsetAndRotation(-2.0f, -2.90f, -2.25f, 0.0f, 0.0f, -0.14f));
		rustChest.addOrReplaceChild("breastplate_1", CubeListBuilder.create()
				.texOffs(363, 23).addBox(-1.05f, -0.55f, -0.20f, 2.1f, 2.1f, 0.45f),
				PartPose.offsetAndRotation(1.0f, -3.20f, -2.25f, 0.0f, 0.0f, 0.12f));
		// The chained call attaches shield_boss to rust_shield, not to torso, because
		// addOrReplaceChild returns the child it created. The result is discarded because nothing
		// else hangs off the boss. Z -0.61 puts the boss ahead of the shield's front face at
		// -0.52.
		torso.addOrReplaceChild("rust_shield", CubeListBuilder.create()
				.texOffs(375, 23).addBox(-1.75f, -3.0f, -0.44f, 3.5f, 6.0f, 0.88f)
				.texOffs(389, 23).addBox(-1.45f, -2.6f, -0.52f, 2.9f, 5.2f, 0.34f),
				PartPose.offsetAndRotation(2.0f, -0.15f, 2.52f, 0.0f, 0.0f, 0.22f))
				.addOrReplaceChild("shield_boss", CubeListBuilder.create()
						.texOffs(401, 23).addBox(-0.60f, -0.68f, -0.20f, 1.2f, 1.36f, 0.42f),
						PartPose.offset(0.0f, 0.0f, -0.61f));

		// The head group has no cubes of its own. Its pivot at Y -3.17 is the point every skull
		// piece turns around, and because it hangs from the root it does not follow the torso's
		// rotation. The cranium at relative Y -5.30 therefore sits at about Y -8.47 in root space.
		PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0f, -3.17f, -0.20f, 0.015f, 0.0f, -0.025f));
		head.addOrReplaceChild("cranium", CubeListBuilder.create()
				.texOffs(411, 23).addBox(-2.49f, -2.55f, -2.15f, 4.98f, 3.55f, 5.25f),
				PartPose.offset(0.0f, -5.30f, 0.30f));
		// These back-of-skull pieces take their texture from row V 140, apart from the rows at V
		// 5, 23, 37 and 49 used elsewhere.
		head.addOrReplaceChild("occipital_shelf", CubeListBuilder.create()
				.texOffs(8, 140).addBox(-1.95f, -1.2f, -0.55f, 3.9f, 2.4f, 1.10f),
				PartPose.offsetAndRotation(0.0f, -3.95f, 3.06f, 0.0f, 0.0f, 0.0f));
		head.addOrReplaceChild("occipital_taper", CubeListBuilder.create()
				.texOffs(34, 140).addBox(-1.32f, -1.15f, -0.48f, 2.64f, 2.3f, 0.96f),
				PartPose.offsetAndRotation(0.0f, -2.10f, 2.61f, -0.08f, 0.0f, 0.0f));
		head.addOrReplaceChild("left_mastoid", CubeListBuilder.create()
				.texOffs(54, 140).addBox(-0.42f, -1.07f, -0.52f, 0.84f, 2.14f, 1.04f),
				PartPose.offsetAndRotation(1.18f, -1.18f, 1.95f, -0.12f, 0.0f, 0.16f));
		head.addOrReplaceChild("right_mastoid", CubeListBuilder.create()
				.texOffs(69, 140).addBox(-0.42f, -1.07f, -0.52f, 0.84f, 2.14f, 1.04f),
				PartPose.offsetAndRotation(-1.18f, -1.18f, 1.95f, -0.12f, 0.0f, -0.16f));
		head.addOrReplaceChild("neck_socket", CubeListBuilder.create()
				.texOffs(84, 140).addBox(-0.70f, -1.03f, -0.70f, 1.40f, 2.06f, 1.40f),
				PartPose.offsetAndRotation(0.0f, -0.15f, 1.00f, -0.15f, 0.0f, 0.0f));
		head.addOrReplaceChild("crown", CubeListBuilder.create()
				.texOffs(437, 23).addBox(-2.03f, -0.10f, -2.01f, 4.06f, 0.78f, 4.6f),
				PartPose.offset(0.0f, -7.52f, 0.38f));
		head.addOrReplaceChild("forehead", CubeListBuilder.create()
				.texOffs(461, 23).addBox(-2.22f, -1.45f, -0.60f, 4.44f, 2.85f, 1.0f),
				PartPose.offset(0.0f, -5.60f, -2.75f));
		head.addOrReplaceChild("left_temple", CubeListBuilder.create()
				.texOffs(477, 23).addBox(-0.46f, -1.68f, -0.75f, 0.92f, 3.5f, 1.65f),
				PartPose.offsetAndRotation(2.42f, -3.58f, -1.72f, 0.0f, 0.06f, 0.05f));
		head.addOrReplaceChild("left_brow", CubeListBuilder.create()
				.texOffs(487, 23).addBox(-1.05f, -0.35f, -0.45f, 2.1f, 0.72f, 0.9f),
				PartPose.offsetAndRotation(1.22f, -4.62f, -3.33f, 0.0f, 0.0f, 0.09f));
		head.addOrReplaceChild("left_cheekbone", CubeListBuilder.create()
				.texOffs(499, 23).addBox(-0.96f, -0.35f, -0.45f, 1.92f, 0.72f, 0.9f),
				PartPose.offsetAndRotation(1.62f, -2.42f, -3.08f, 0.0f, 0.10f, -0.18f));
		head.addOrReplaceChild("left_cheek_return", CubeListBuilder.create()
				.texOffs(5, 37).addBox(-0.35f, -0.22f, -0.40f, 0.7f, 0.47f, 1.55f),
				PartPose.offsetAndRotation(2.35f, -1.86f, -2.26f, 0.0f, 0.23f, -0.24f));
		head.addOrReplaceChild("left_socket", CubeListBuilder.create()
				.texOffs(15, 37).addBox(-0.86f, -0.75f, -0.10f, 1.72f, 1.5f, 0.22f),
				PartPose.offset(1.20f, -3.68f, -2.89f));
		// The eye is 0.20 further forward than its socket (Z -3.09 against -2.89) and much
		// smaller, so it sits in front of the socket plate.
		head.addOrReplaceChild("left_eye", CubeListBuilder.create()
				.texOffs(25, 37).addBox(-0.22f, -0.20f, -0.12f, 0.44f, 0.40f, 0.24f),
				PartPose.offset(1.25f, -3.62f, -3.09f));
		head.addOrReplaceChild("right_temple", CubeListBuilder.create()
				.texOffs(33, 37).addBox(-0.46f, -1.68f, -0.75f, 0.92f, 3.5f, 1.65f),
				PartPose.offsetAndRotation(-2.42f, -3.58f, -1.72f, 0.0f, -0.06f, -0.05f));
		head.addOrReplaceChild("right_brow", CubeListBuilder.create()
				.texOffs(43, 37).addBox(-1.05f, -0.35f, -0.45f, 2.1f, 0.72f, 0.9f),
				PartPose.offsetAndRotation(-1.22f, -4.62f, -3.33f, 0.0f, 0.0f, -0.09f));
		head.addOrReplaceChild("right_cheekbone", CubeListBuilder.create()
				.texOffs(55, 37).addBox(-0.96f, -0.35f, -0.45f, 1.92f, 0.72f, 0.9f),
				PartPose.offsetAndRotation(-1.62f, -2.42f, -3.08f, 0.0f, -0.10f, 0.18f));
		head.addOrReplaceChild("right_cheek_return", CubeListBuilder.create()
				.texOffs(65, 37).addBox(-0.35f, -0.22f, -0.40f, 0.7f, 0.47f, 1.55f),
				PartPose.offsetAndRotation(-2.35f, -1.86f, -2.26f, 0.0f, -0.23f, 0.24f));
		head.addOrReplaceChild("right_socket", CubeListBuilder.create()
				.texOffs(75, 37).addBox(-0.86f, -0.75f, -0.10f, 1.72f, 1.5f, 0.22f),
				PartPose.offset(-1.20f, -3.68f, -2.89f));
		head.addOrReplaceChild("right_eye", CubeListBuilder.create()
				.texOffs(85, 37).addBox(-0.22f, -0.20f, -0.12f, 0.44f, 0.40f, 0.24f),
				PartPose.offset(-1.25f, -3.62f, -3.09f));
		head.addOrReplaceChild("nose_bridge", CubeListBuilder.create()
				.texOffs(93, 37).addBox(-0.32f, -0.95f, -0.39f, 0.64f, 1.7f, 0.78f),
				PartPose.offset(0.0f, -2.95f, -3.10f));
		head.addOrReplaceChild("nasal_cavity", CubeListBuilder.create()
				.texOffs(101, 37).addBox(-0.45f, -0.48f, -0.11f, 0.9f, 0.96f, 0.22f),
				PartPose.offset(0.0f, -1.92f, -3.34f));
		// The upper jaw and upper teeth are direct children of the head, so they stay fixed to the
		// skull when the jaw part below rotates.
		head.addOrReplaceChild("upper_jaw", CubeListBuilder.create()
				.texOffs(109, 37).addBox(-1.82f, -0.36f, -0.50f, 3.64f, 0.72f, 1.05f),
				PartPose.offset(0.0f, -1.18f, -2.98f));
		head.addOrReplaceChild("upper_tooth_0", CubeListBuilder.create()
				.texOffs(125, 37).addBox(-0.28f, -0.07f, -0.16f, 0.56f, 0.56f, 0.32f),
				PartPose.offset(-1.35f, -0.74f, -3.46f));
		head.addOrReplaceChild("upper_tooth_1", CubeListBuilder.create()
				.texOffs(133, 37).addBox(-0.28f, -0.07f, -0.16f, 0.56f, 0.56f, 0.32f),
				PartPose.offset(-0.45f, -0.74f, -3.46f));
		head.addOrReplaceChild("upper_tooth_2", CubeListBuilder.create()
				.texOffs(141, 37).addBox(-0.28f, -0.07f, -0.16f, 0.56f, 0.56f, 0.32f),
				PartPose.offset(0.45f, -0.74f, -3.46f));
		head.addOrReplaceChild("upper_tooth_3", CubeListBuilder.create()
				.texOffs(149, 37).addBox(-0.28f, -0.07f, -0.16f, 0.56f, 0.56f, 0.32f),
				PartPose.offset(1.35f, -0.74f, -3.46f));
		// The jaw is its own parent: its sides, joints and lower teeth are its children, so
		// rotating it about its pivot (Y -0.68, Z -0.80) moves them all together. It starts
		// rotated 0.12 rad about X.
		PartDefinition jaw = head.addOrReplaceChild("jaw", CubeListBuilder.create()
				.texOffs(157, 37).addBox(-2.0f, 0.76f, -2.62f, 4.0f, 0.62f, 0.86f),
				PartPose.offsetAndRotation(0.0f, -0.68f, -0.80f, 0.12f, 0.0f, 0.025f));
		jaw.addOrReplaceChild("jaw_side_left", CubeListBuilder.create()
				.texOffs(171, 37).addBox(-0.32f, -0.32f, -1.05f, 0.64f, 0.65f, 2.1f),
				PartPose.offset(1.82f, 0.62f, -1.45f));
		jaw.addOrReplaceChild("jaw_joint_left", CubeListBuilder.create()
				.texOffs(183, 37).addBox(-0.48f, -0.55f, -0.52f, 0.96f, 1.1f, 1.05f),
				PartPose.offset(1.95f, -0.05f, 0.48f));
		jaw.addOrReplaceChild("jaw_side_right", CubeListBuilder.create()
				.texOffs(193, 37).addBox(-0.32f, -0.32f, -1.05f, 0.64f, 0.65f, 2.1f),
				PartPose.offset(-1.82f, 0.62f, -1.45f));
		jaw.addOrReplaceChild("jaw_joint_right", CubeListBuilder.create()
				.texOffs(205, 37).addBox(-0.48f, -0.55f, -0.52f, 0.96f, 1.1f, 1.05f),
				PartPose.offset(-1.95f, -0.05f, 0.48f));
		// The lower teeth sit at X ±1.22 and ±0.43, slightly narrower than the upper row at ±1.35
		// and ±0.45.
		jaw.addOrReplaceChild("lower_tooth_0", CubeListBuilder.create()
				.texOffs(215, 37).addBox(-0.23f, -0.37f, -0.16f, 0.46f, 0.65f, 0.32f),
				PartPose.offset(-1.22f, 0.36f, -2.80f));
		jaw.addOrReplaceChild("lower_tooth_1", CubeListBuilder.create()
				.texOffs(223, 37).addBox(-0.23f, -0.37f, -0.16f, 0.46f, 0.65f, 0.32f),
				PartPose.offset(-0.43f, 0.36f, -2.80f));
		jaw.addOrReplaceChild("lower_tooth_2", CubeListBuilder.create()
				.texOffs(231, 37).addBox(-0.23f, -0.37f, -0.16f, 0.46f, 0.65f, 0.32f),
				PartPose.offset(0.43f, 0.36f, -2.80f));
		jaw.addOrReplaceChild("lower_tooth_3", CubeListBuilder.create()
				.texOffs(239, 37).addBox(-0.23f, -0.37f, -0.16f, 0.46f, 0.65f, 0.32f),
				PartPose.offset(1.22f, 0.36f, -2.80f));
		// Two boxes, a vertical bar and a short crossbar, share one pose rotated -0.38 rad about
		// Z.
		head.addOrReplaceChild("crack_plate", CubeListBuilder.create()
				.texOffs(247, 37).addBox(-0.12f, -0.80f, -0.12f, 0.24f, 2.8f, 0.24f)
				.texOffs(255, 37).addBox(-0.92f, 0.55f, -0.12f, 1.35f, 0.22f, 0.24f),
				PartPose.offsetAndRotation(1.03f, -6.10f, -3.25f, 0.0f, 0.0f, -0.38f));

		// Empty ZERO-pose group at the head origin holding the band, the top and a side plate;
		// only a positive-X side plate is defined.
		PartDefinition rustHelmet = head.addOrReplaceChild("rust_helmet", CubeListBuilder.create(), PartPose.ZERO);
		rustHelmet.addOrReplaceChild("helm_band", CubeListBuilder.create()
				.texOffs(265, 37).addBox(-2.65f, -0.34f, -0.35f, 5.3f, 0.68f, 0.72f),
				PartPose.offset(0.0f, -6.05f, -2.90f));
		rustHelmet.addOrReplaceChild("helm_left", CubeListBuilder.create()
				.texOffs(283, 37).addBox(-0.38f, -1.10f, -2.42f, 0.76f, 2.2f, 4.85f),
				PartPose.offset(2.43f, -5.50f, -0.40f));
		rustHelmet.addOrReplaceChild("helm_top", CubeListBuilder.create()
				.texOffs(299, 37).addBox(-2.50f, -0.35f, -2.70f, 5.0f, 0.70f, 5.4f),
				PartPose.offset(0.0f, -7.46f, 0.10f));

		// Both arms hang from the root at X ±4.05, Y 3.05. The upper-arm box runs from 0.55 to 6.0
		// below the pivot (0.55 + 5.45), ending exactly at the forearm pivot 6.0 below, so there
		// is no gap at the elbow. The shoulder ball uses PartPose.ZERO and sits right on the arm
		// pivot.
		PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create()
				.texOffs(325, 37).addBox(-0.45f, 0.55f, -0.46f, 0.9f, 5.45f, 0.92f),
				PartPose.offsetAndRotation(4.05f, 3.05f, -0.03f, -0.08f, 0.0f, -0.06f));
		leftArm.addOrReplaceChild("left_shoulder", CubeListBuilder.create()
				.texOffs(333, 37).addBox(-0.85f, -0.85f, -0.95f, 1.7f, 1.7f, 1.9f),
				PartPose.ZERO);
		leftArm.addOrReplaceChild("left_humerus_ridge", CubeListBuilder.create()
				.texOffs(345, 37).addBox(-0.55f, -1.15f, -0.26f, 1.1f, 2.3f, 0.52f),
				PartPose.offsetAndRotation(0.0f, 2.15f, -0.35f, 0.0f, 0.0f, 0.07f));
		// Three boxes: an elbow block and two thin bones with slightly different offsets. Its
		// children (wrist at 5.78, fingers at 6.28 and the bow parts added further down) follow
		// whenever the forearm bends.
		PartDefinition leftForearm = leftArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
				.texOffs(355, 37).addBox(-0.68f, -0.58f, -0.65f, 1.36f, 1.38f, 1.3f)
				.texOffs(367, 37).addBox(-0.41f, 0.55f, -0.44f, 0.42f, 5.35f, 0.45f)
				.texOffs(375, 37).addBox(0.16f, 0.55f, 0.12f, 0.38f, 5.35f, 0.42f),
				PartPose.offsetAndRotation(0.0f, 6.0f, 0.0f, -0.08f, 0.0f, 0.0f));
		leftForearm.addOrReplaceChild("left_wrist", CubeListBuilder.create()
				.texOffs(383, 37).addBox(-0.63f, -0.48f, -0.57f, 1.26f, 0.95f, 1.14f),
				PartPose.offset(0.0f, 5.78f, 0.0f));
		// The outer fingers are tilted ±0.16 rad about Z, away from the middle finger.
		leftForearm.addOrReplaceChild("left_finger_0", CubeListBuilder.create()
				.texOffs(395, 37).addBox(-0.13f, -0.13f, -0.72f, 0.26f, 0.30f, 1.2f),
				PartPose.offsetAndRotation(-0.34f, 6.28f, -0.42f, 0.0f, 0.0f, -0.16f));
		leftForearm.addOrReplaceChild("left_finger_1", CubeListBuilder.create()
				.texOffs(405, 37).addBox(-0.13f, -0.13f, -0.72f, 0.26f, 0.30f, 1.2f),
				PartPose.offset(0.0f, 6.28f, -0.42f));
		leftForearm.addOrReplaceChild("left_finger_2", CubeListBuilder.create()
				.texOffs(415, 37).addBox(-0.13f, -0.13f, -0.72f, 0.26f, 0.30f, 1.2f),
				PartPose.offsetAndRotation(0.34f, 6.28f, -0.42f, 0.0f, 0.0f, 0.16f));

		// Mirrors the left arm: the X offsets and Z rotations are negated, and the texture offsets
		// differ.
		PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create()
				.texOffs(425, 37).addBox(-0.45f, 0.55f, -0.46f, 0.9f, 5.45f, 0.92f),
				PartPose.offsetAndRotation(-4.05f, 3.05f, -0.03f, -0.08f, 0.0f, 0.06f));
		rightArm.addOrReplaceChild("right_shoulder", CubeListBuilder.create()
				.texOffs(433, 37).addBox(-0.85f, -0.85f, -0.95f, 1.7f, 1.7f, 1.9f),
				PartPose.ZERO);
		rightArm.addOrReplaceChild("right_humerus_ridge", CubeListBuilder.create()
				.texOffs(445, 37).addBox(-0.55f, -1.15f, -0.26f, 1.1f, 2.3f, 0.52f),
				PartPose.offsetAndRotation(0.0f, 2.15f, -0.35f, 0.0f, 0.0f, -0.07f));
		PartDefinition rightForearm = rightArm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
				.texOffs(455, 37).addBox(-0.68f, -0.58f, -0.65f, 1.36f, 1.38f, 1.3f)
				.texOffs(467, 37).addBox(-0.41f, 0.55f, -0.44f, 0.42f, 5.35f, 0.45f)
				.texOffs(475, 37).addBox(0.16f, 0.55f, 0.12f, 0.38f, 5.35f, 0.42f),
				PartPose.offsetAndRotation(0.0f, 6.0f, 0.0f, -0.08f, 0.0f, 0.0f));
		rightForearm.addOrReplaceChild("right_wrist", CubeListBuilder.create()
				.texOffs(483, 37).addBox(-0.63f, -0.48f, -0.57f, 1.26f, 0.95f, 1.14f),
				PartPose.offset(0.0f, 5.78f, 0.0f));
		rightForearm.addOrReplaceChild("right_finger_0", CubeListBuilder.create()
				.texOffs(495, 37).addBox(-0.13f, -0.13f, -0.72f, 0.26f, 0.30f, 1.2f),
				PartPose.offsetAndRotation(-0.34f, 6.28f, -0.42f, 0.0f, 0.0f, -0.16f));
		rightForearm.addOrReplaceChild("right_finger_1", CubeListBuilder.create()
				.texOffs(5, 49).addBox(-0.13f, -0.13f, -0.72f, 0.26f, 0.30f, 1.2f),
				PartPose.offset(0.0f, 6.28f, -0.42f));
		rightForearm.addOrReplaceChild("right_finger_2", CubeListBuilder.create()
				.texOffs(15, 49).addBox(-0.13f, -0.13f, -0.72f, 0.26f, 0.30f, 1.2f),
				PartPose.offsetAndRotation(0.34f, 6.28f, -0.42f, 0.0f, 0.0f, 0.16f));
				// Although written after the right-arm parts, grip_palm and the whole bow are
				// attached to leftForearm, so they move with the left arm.
				leftForearm.addOrReplaceChild("grip_palm", CubeListBuilder.create()
						.texOffs(104, 140).addBox(-0.48f, -0.28f, -0.36f, 0.96f, 0.56f, 0.72f),
						PartPose.offset(0.0f, 5.97f, -0.74f));
				// The bow pivot is 5.85 below the forearm pivot and 0.76 forward. Every bow part
				// is placed relative to it: upper pieces at negative Y, and lower pieces at the
				// same distances at positive Y with the opposite Z rotation.
				PartDefinition bow = leftForearm.addOrReplaceChild("bow", CubeListBuilder.create()
						.texOffs(25, 49).addBox(-0.30f, -1.50f, -0.34f, 0.60f, 3.0f, 0.68f),
						PartPose.offsetAndRotation(0.0f, 5.85f, -0.76f, 0.0f, 0.0f, 0.0f));
				bow.addOrReplaceChild("grip_wrap", CubeListBuilder.create()
						.texOffs(33, 49).addBox(-0.51f, -1.18f, -0.38f, 1.02f, 2.36f, 0.76f),
						PartPose.offset(0.0f, 0.0f, -0.10f));
				// Each limb is built from three segments stepping outward in X: inner at Y ∓1.48
				// (X 0.36), mid at ∓4.95 (X 1.13) and tip at ∓7.38 (X 2.42), with the nock at
				// ∓8.99. Upper boxes extend up from their pivot and lower boxes extend down, so
				// each segment grows away from the grip.
				bow.addOrReplaceChild("upper_limb_inner", CubeListBuilder.create()
						.texOffs(43, 49).addBox(-0.30f, -3.70f, -0.30f, 0.60f, 3.70f, 0.60f),
						PartPose.offsetAndRotation(0.36f, -1.48f, 0.0f, 0.0f, 0.0f, 0.22f));
				bow.addOrReplaceChild("upper_limb_mid", CubeListBuilder.create()
						.texOffs(51, 49).addBox(-0.25f, -2.80f, -0.25f, 0.50f, 2.80f, 0.50f),
						PartPose.offsetAndRotation(1.13f, -4.95f, 0.0f, 0.0f, 0.0f, 0.43f));
				bow.addOrReplaceChild("upper_limb_tip", CubeListBuilder.create()
						.texOffs(59, 49).addBox(-0.20f, -1.70f, -0.21f, 0.40f, 1.70f, 0.42f),
						PartPose.offsetAndRotation(2.42f, -7.38f, 0.0f, 0.0f, 0.0f, -0.34f));
				bow.addOrReplaceChild("upper_tip_nock", CubeListBuilder.create()
						.texOffs(67, 49).addBox(-0.43f, -0.36f, -0.45f, 0.86f, 0.72f, 0.90f),
						PartPose.offset(2.19f, -8.99f, 0.0f));
				bow.addOrReplaceChild("lower_limb_inner", CubeListBuilder.create()
						.texOffs(75, 49).addBox(-0.30f, 0.0f, -0.30f, 0.60f, 3.70f, 0.60f),
						PartPose.offsetAndRotation(0.36f, 1.48f, 0.0f, 0.0f, 0.0f, -0.22f));
				bow.addOrReplaceChild("lower_limb_mid", CubeListBuilder.create()
						.texOffs(83, 49).addBox(-0.25f, 0.0f, -0.25f, 0.50f, 2.80f, 0.50f),
						PartPose.offsetAndRotation(1.13f, 4.95f, 0.0f, 0.0f, 0.0f, -0.43f));
				bow.addOrReplaceChild("lower_limb_tip", CubeListBuilder.create()
						.texOffs(91, 49).addBox(-0.20f, 0.0f, -0.21f, 0.40f, 1.70f, 0.42f),
						PartPose.offsetAndRotation(2.42f, 7.38f, 0.0f, 0.0f, 0.0f, 0.34f));
				bow.addOrReplaceChild("lower_tip_nock", CubeListBuilder.create()
						.texOffs(99, 49).addBox(-0.43f, -0.36f, -0.45f, 0.86f, 0.72f, 0.90f),
						PartPose.offset(2.19f, 8.99f, 0.0f));
				// Each string pivots at X 2.07 next to a nock and is 9.02 long, pointing back
				// toward the grip. The Z rotations of opposite sign mirror the two strings. After
				// the 0.20 rad turn, each string covers 9.02 × cos 0.20 ≈ 8.84 in Y, so the free
				// ends stop at Y about ∓0.07 and meet near grip height.
				bow.addOrReplaceChild("upper_string", CubeListBuilder.create()
						.texOffs(107, 49).addBox(-0.08f, 0.0f, -0.08f, 0.16f, 9.02f, 0.16f),
						PartPose.offsetAndRotation(2.07f, -8.91f, 0.0f, 0.0f, 0.0f, -0.20f));
				bow.addOrReplaceChild("lower_string", CubeListBuilder.create()
						.texOffs(115, 49).addBox(-0.08f, -9.02f, -0.08f, 0.16f, 9.02f, 0.16f),
						PartPose.offsetAndRotation(2.07f, 8.91f, 0.0f, 0.0f, 0.0f, 0.20f));
				// Three boxes: a shaft from X -9.10 to 0, a head block further out at -9.55 to
				// -8.85, and a fletch block straddling 0. The pivot is at X 2.43 near the nocks,
				// so the arrow points toward negative X across the grip.
				bow.addOrReplaceChild("nocked_arrow", CubeListBuilder.create()
						.texOffs(123, 49).addBox(-9.10f, -0.17f, -0.17f, 9.10f, 0.34f, 0.34f)
						.texOffs(149, 49).addBox(-9.55f, -0.36f, -0.38f, 0.70f, 0.72f, 0.76f)
						.texOffs(157, 49).addBox(-0.18f, -0.60f, -0.49f, 0.46f, 1.20f, 0.98f),
						PartPose.offset(2.43f, 0.0f, 0.0f));
		// The leg pivots are at X ±1.68, Y 13.50. Tracing the left foot down and ignoring the
		// small tilt: 13.50 + 5.45 (shin) + 5.50 (foot) = 24.45, and the foot box reaches 0.39
		// below that, to about Y 24.84 in root space.
		PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
				.texOffs(167, 49).addBox(-0.76f, -0.55f, -0.76f, 1.52f, 1.52f, 1.52f)
				.texOffs(179, 49).addBox(-0.43f, 0.42f, -0.40f, 0.86f, 4.95f, 0.80f),
				PartPose.offsetAndRotation(1.68f, 13.50f, 0.23f, 0.0f, 0.0f, -0.035f));
		leftLeg.addOrReplaceChild("left_femur_ridge", CubeListBuilder.create()
				.texOffs(187, 49).addBox(-0.52f, -1.15f, -0.25f, 1.04f, 2.3f, 0.50f),
				PartPose.offset(0.0f, 3.0f, -0.25f));
		// Four boxes: a knee block, two bones of slightly different lengths, and an ankle block
		// spanning 4.70 to 5.74 below the shin pivot.
		PartDefinition leftShin = leftLeg.addOrReplaceChild("left_shin", CubeListBuilder.create()
				.texOffs(197, 49).addBox(-0.70f, -0.54f, -0.70f, 1.40f, 1.34f, 1.40f)
				.texOffs(209, 49).addBox(-0.39f, 0.53f, -0.41f, 0.40f, 4.45f, 0.48f)
				.texOffs(217, 49).addBox(0.12f, 0.53f, 0.12f, 0.38f, 4.35f, 0.44f)
				.texOffs(225, 49).addBox(-0.71f, 4.70f, -0.82f, 1.42f, 1.04f, 1.64f),
				PartPose.offset(0.0f, 5.45f, 0.0f));
		leftShin.addOrReplaceChild("left_foot", CubeListBuilder.create()
				.texOffs(237, 49).addBox(-0.86f, -0.33f, -1.22f, 1.72f, 0.72f, 2.60f),
				PartPose.offset(0.0f, 5.50f, -0.42f));
		// The toes sit at Z -2.60, well ahead of the foot pivot at -0.42, and are spaced 0.48
		// apart in X.
		leftShin.addOrReplaceChild("left_toe_0", CubeListBuilder.create()
				.texOffs(251, 49).addBox(-0.20f, -0.26f, -0.70f, 0.40f, 0.55f, 1.18f),
				PartPose.offset(-0.48f, 5.68f, -2.60f));
		leftShin.addOrReplaceChild("left_toe_1", CubeListBuilder.create()
				.texOffs(261, 49).addBox(-0.20f, -0.26f, -0.70f, 0.40f, 0.55f, 1.18f),
				PartPose.offset(0.0f, 5.68f, -2.60f));
		leftShin.addOrReplaceChild("left_toe_2", CubeListBuilder.create()
				.texOffs(271, 49).addBox(-0.20f, -0.26f, -0.70f, 0.40f, 0.55f, 1.18f),
				PartPose.offset(0.48f, 5.68f, -2.60f));
		// Mirrors the left leg with a negated X offset and Z rotation.
		PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
				.texOffs(281, 49).addBox(-0.76f, -0.55f, -0.76f, 1.52f, 1.52f, 1.52f)
				.texOffs(293, 49).addBox(-0.43f, 0.42f, -0.40f, 0.86f, 4.95f, 0.80f),
				PartPose.offsetAndRotation(-1.68f, 13.50f, 0.23f, 0.0f, 0.0f, 0.035f));
		rightLeg.addOrReplaceChild("right_femur_ridge", CubeListBuilder.create()
				.texOffs(301, 49).addBox(-0.52f, -1.15f, -0.25f, 1.04f, 2.3f, 0.50f),
				PartPose.offset(0.0f, 3.0f, -0.25f));
		PartDefinition rightShin = rightLeg.addOrReplaceChild("right_shin", CubeListBuilder.create()
				.texOffs(311, 49).addBox(-0.70f, -0.54f, -0.70f, 1.40f, 1.34f, 1.40f)
				.texOffs(323, 49).addBox(-0.39f, 0.53f, -0.41f, 0.40f, 4.45f, 0.48f)
				.texOffs(331, 49).addBox(0.12f, 0.53f, 0.12f, 0.38f, 4.35f, 0.44f)
				.texOffs(339, 49).addBox(-0.71f, 4.70f, -0.82f, 1.42f, 1.04f, 1.64f),
				PartPose.offset(0.0f, 5.45f, 0.0f));
		rightShin.addOrReplaceChild("right_foot", CubeListBuilder.create()
				.texOffs(351, 49).addBox(-0.86f, -0.33f, -1.22f, 1.72f, 0.72f, 2.60f),
				PartPose.offset(0.0f, 5.50f, -0.42f));
		rightShin.addOrReplaceChild("right_toe_0", CubeListBuilder.create()
				.texOffs(365, 49).addBox(-0.20f, -0.26f, -0.70f, 0.40f, 0.55f, 1.18f),
				PartPose.offset(-0.48f, 5.68f, -2.60f));
		rightShin.addOrReplaceChild("right_toe_1", CubeListBuilder.create()
				.texOffs(375, 49).addBox(-0.20f, -0.26f, -0.70f, 0.40f, 0.55f, 1.18f),
				PartPose.offset(0.0f, 5.68f, -2.60f));
		rightShin.addOrReplaceChild("right_toe_2", CubeListBuilder.create()
				.texOffs(385, 49).addBox(-0.20f, -0.26f, -0.70f, 0.40f, 0.55f, 1.18f),
				PartPose.offset(0.48f, 5.68f, -2.60f));
		// The mesh, the name "skeleton" and two 512 values go to WelveniaCommonMobRemake.layer.
		// The texOffs values above reach U 499 and V 140, so changing those numbers means checking
		// those offsets.
		return WelveniaCommonMobRemake.layer(mesh, "skeleton", 512, 512);
	}

	@Override
	protected int getModelTint(WelveniaSkeletonRenderState state) {
		// The tint comes from WelveniaSoldierClient.tint, which is given both this state and the
		// tint MobRenderer would otherwise use.
		return WelveniaSoldierClient.tint(state, super.getModelTint(state));
	}
}
