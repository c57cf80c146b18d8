/*
 * Registers the client models and renderers for the Ivelia entity and its effigy through NeoForge
 * client events, and animates both each frame. The main mesh is read from JSON by
 * WelveniaIveliaGeometry, while the effigy mesh is built in code here. Both layers are registered
 * first and then baked when each renderer is constructed. Each frame the renderer copies action,
 * phase, talent and a tick-smoothed elapsed time from the entity into State. Model.setupAnim then
 * turns those values into part rotations, using smoothstep ramps keyed to elapsed, and both models
 * draw from one shared texture.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaIveliaClient {
	/**
	 * These keys must match between registration in layers and the bakeLayer calls in the renderer
	 * constructors.
	 */
	private static final ModelLayerLocation LAYER = new ModelLayerLocation(id("ivelia"), "main");
	private static final ModelLayerLocation EFFIGY = new ModelLayerLocation(id("ivelia_effigy"), "main");
	private static final Identifier TEXTURE = id("textures/entity/ivelia.png");

	private WelveniaIveliaClient() {
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("welvenia", path);
	}

	@SubscribeEvent
	public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
		// The geometry supplier reads the bundled JSON, so a missing or unreadable file throws
		// IllegalStateException from this layer.
		event.registerLayerDefinition(LAYER, WelveniaIveliaGeometry::layer);
		event.registerLayerDefinition(EFFIGY, WelveniaIveliaClient::effigyLayer);
	}

	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer((EntityType) Welvenia.IVELIA_ENTITY.get(), Renderer::new);
		event.registerEntityRenderer((EntityType) Welvenia.IVELIA_EFFIGY_ENTITY.get(), EffigyRenderer::new);
	}

	/**
	 * Per-frame copy of the entity values the model needs. action selects a pose branch in
	 * setupAnim, phase 2 widens the thorns and finger spread, talent 2 adds a left-arm raise
	 * during action 1, and elapsed times the ramps.
	 */
	public static final class State extends LivingEntityRenderState {
		int action;
		int phase;
		int talent;
		float elapsed;
	}

	private static final class Renderer extends MobRenderer<WelveniaIveliaEntity, State, Model> {
		Renderer(EntityRendererProvider.Context context) {
			// Shadow radius is 0.67, and LAYER must already be registered when this bakes.
			super(context, new Model(context.bakeLayer(LAYER)), 0.67F);
		}

		@Override
		public State createRenderState() {
			return new State();
		}

		@Override
		public void extractRenderState(WelveniaIveliaEntity entity, State state, float partialTick) {
			super.extractRenderState(entity, state, partialTick);
			state.action = entity.action();
			state.phase = entity.phase();
			// Adding partialTick lets elapsed advance smoothly between ticks: tick 42 renders as
			// 42.5 at the halfway point, so ramps don't step once per tick.
			state.elapsed = entity.elapsed() + partialTick;
			state.talent = entity.talent();
			// For action 7 the red overlay flag is cleared, so that pose is drawn without the red
			// tint.
			if (state.action == 7) {
				state.hasRedOverlay = false;
			}
		}

		@Override
		public Identifier getTextureLocation(State state) {
			return TEXTURE;
		}

		@Override
		protected void scale(State state, PoseStack pose) {
			pose.scale(1.025F, 1.025F, 1.025F);
		}

		/**
		 * Zero flip degrees keeps the model upright instead of tipping it over while dying.
		 */
		protected float getFlipDegrees() {
			return 0.0F;
		}

		@Override
		protected AABB getBoundingBoxForCulling(WelveniaIveliaEntity entity) {
			// The box is widened by 2.1 sideways and 0.7 vertically, so arms and thorns posed past
			// the hitbox are not culled early.
			return entity.getBoundingBox().inflate(2.1, 0.7, 2.1);
		}
	}

	static final class Model extends EntityModel<State> {
		final ModelPart root;
		final ModelPart body;
		final ModelPart head;
		final ModelPart skirt;
		final ModelPart left;
		final ModelPart right;
		final ModelPart thornL;
		final ModelPart thornR;

		/**
		 * Parts are looked up by the names in the JSON geometry: head, arms and thorns under body,
		 * and skirt beside body under root. A missing name fails here when the renderer is built.
		 */
		Model(ModelPart root) {
			super(root);
			this.root = root;
			body = root.getChild("body");
			head = body.getChild("head");
			skirt = root.getChild("skirt");
			left = body.getChild("left_arm");
			right = body.getChild("right_arm");
			thornL = body.getChild("thorns_1");
			thornR = body.getChild("thorns_-1");
		}

		/**
		 * Float wrapper over the shared smoothstep. A ramp such as ease((elapsed - 42) / 45) is 0
		 * up to 42, 0.5 at 64.5 and 1 from 87 on.
		 */
		private static float ease(float value) {
			return (float) WelveniaIveliaPatterns.ease(value);
		}

		@Override
		public void setupAnim(State state) {
			// Resetting every part first makes the += and -= changes below relative to the baked
			// pose; without it, offsets would pile up from frame to frame.
			root.getAllParts().forEach(ModelPart::resetPose);
			float time = state.ageInTicks;
			float breathe = Mth.sin(time * 0.04F);
			// Sway amplitude grows with walk speed but caps at 0.12 once walkAnimationSpeed
			// reaches 0.6.
			float move = Mth.sin(state.walkAnimationPos * 0.55F) * Math.min(0.12F, state.walkAnimationSpeed * 0.2F);
			// thorn, arm, bow and split are filled by the action branch and applied together after
			// it. In phase 2 they start with wider thorns and spread fingers.
			float thorn = state.phase == 2 ? 0.36F : 0.08F;
			float arm = 0.0F;
			float bow = 0.0F;
			float split = state.phase == 2 ? 0.25F : 0.0F;
			body.y += breathe * 0.12F;
			skirt.y += breathe * 0.12F;
			body.zRot = move * 0.08F;
			skirt.xRot = Math.abs(move) * 0.15F;
			head.xRot = 0.08F + breathe * 0.012F;
			// Head yaw in degrees is clamped to plus or minus 45 and scaled by 0.55, so the head
			// turns at most about 0.43 radians.
			head.yRot = Mth.clamp(state.yRot, -45.0F, 45.0F) * Mth.DEG_TO_RAD * 0.55F;
			left.zRot = -0.22F;
			right.zRot = 0.22F;

			// Only actions 1 to 7 have a branch; any other value keeps the idle pose set above.
			if (state.action == 4) {
				thorn = 0.02F + ease((state.elapsed - 92.0F) / 52.0F) * 0.13F;
				arm = ease((state.elapsed - 65.0F) / 55.0F) * 0.4F;
				// Bow starts at 0.2 and eases down to 0 between elapsed 42 and 87.
				bow = 0.2F * (1.0F - ease((state.elapsed - 42.0F) / 45.0F));
				head.xRot = 0.32F - 0.36F * ease((state.elapsed - 42.0F) / 43.0F);
				head.yRot = 0.0F;
			} else if (state.action == 5) {
				// The product rises over the first 34 ticks and falls between 43 and 81, so pose
				// goes from 0 to 1 and back to 0.
				float pose = ease(state.elapsed / 34.0F) * (1.0F - ease((state.elapsed - 43.0F) / 38.0F));
				bow = pose * 0.85F;
				thorn = 0.08F + 0.44F * ease((state.elapsed - 39.0F) / 40.0F);
				arm = 0.8F * ease((state.elapsed - 50.0F) / 32.0F);
				split = 0.8F * pose;
				head.xRot = 0.35F * pose;
				body.zRot = Mth.sin(state.elapsed * 1.7F) * 0.025F * pose;
			} else if (state.action == 1) {
				float raise = ease(state.elapsed / 35.0F);
				float strike = ease((state.elapsed - 42.0F) / 16.0F);
				// dance fades every term from elapsed 65 to 94, the value of TALENT_END, so arm,
				// split and body turn are back at rest by then.
				float dance = 1.0F - ease((state.elapsed - 65.0F) / 29.0F);
				arm = (raise * 0.85F - strike * 0.5F) * dance;
				right.xRot = -raise * 0.8F * dance;
				right.zRot += strike * 0.55F * dance;
				body.yRot = -0.17F * raise * dance + 0.35F * strike * dance;
				split = 0.55F * raise * dance;
				if (state.talent == 2) {
					left.xRot = -0.9F * raise * dance;
				}
			} else if (state.action == 2) {
				// The arm holds until 95 and is back to zero at 128, the value of SANCTUARY_END.
				arm = 0.95F * ease(state.elapsed / 34.0F) * (1.0F - ease((state.elapsed - 95.0F) / 33.0F));
				bow = -0.06F * arm;
			} else if (state.action == 3) {
				// The raised arms fade from 170 to 210, which is before PRAYER_END at 216.
				arm = 0.72F * ease(state.elapsed / 32.0F) * (1.0F - ease((state.elapsed - 170.0F) / 40.0F));
				head.xRot = -0.2F * arm;
				left.xRot = -0.65F * arm;
				right.xRot = -0.65F * arm;
			} else if (state.action == 6) {
				bow = 0.48F;
				head.xRot = 0.4F;
				thorn = 0.24F;
				split = 0.6F;
			} else if (state.action == 7) {
				float rise = ease(state.elapsed / 58.0F);
				float call = ease((state.elapsed - 24.0F) / 28.0F)
					* (1.0F - ease((state.elapsed - 93.0F) / 40.0F));
				// Body and skirt lift together, and the skirt is squashed by up to 18% as it
				// rises.
				body.y += rise * 4.5F;
				skirt.y += rise * 4.2F;
				skirt.yScale = 1.0F - rise * 0.18F;
				bow = 0.55F * rise;
				head.xRot = 0.25F + 0.3F * ease((state.elapsed - 70.0F) / 45.0F);
				head.yRot = 0.0F;
				// thorn moves from 0.15 to -0.14, so the thorns fold past rest the other way.
				thorn = 0.15F - 0.29F * ease((state.elapsed - 78.0F) / 50.0F);
				right.xRot = -1.05F * call;
				left.xRot = -0.45F * call;
				arm = 0.16F * call;
				split = 0.6F * (1.0F - ease((state.elapsed - 90.0F) / 40.0F));
			}

			// body.xRot is assigned rather than added, which overrides any earlier tilt. The head
			// then tilts back by 35% of bow so it stays nearer level.
			body.xRot = bow;
			head.xRot -= bow * 0.35F;
			// Arm and thorn offsets use opposite signs on each side, so both sides open as mirror
			// images.
			left.zRot -= arm;
			right.zRot += arm;
			left.getChild("forearm").xRot -= arm * 0.25F;
			right.getChild("forearm").xRot -= arm * 0.25F;
			thornL.zRot -= thorn;
			thornR.zRot += thorn;
			thornL.yRot += thorn * 0.7F;
			thornR.yRot -= thorn * 0.7F;
			thornL.xRot += breathe * 0.025F;
			thornR.xRot -= breathe * 0.025F;

			// side 1 selects the left arm and -1 the right. The same number appears in the drape
			// and panel child names, such as drape_-1_0 or panel_1_3.
			for (int side : new int[] { -1, 1 }) {
				ModelPart armPart = side == 1 ? left : right;
				ModelPart forearm = armPart.getChild("forearm");
				ModelPart sleeve = forearm.getChild("sleeve_tail");
				sleeve.xRot += 0.10F + arm * 0.22F + breathe * 0.035F;
				// Keep the sleeve tail hanging straight regardless of the arm's roll
				sleeve.zRot = -armPart.zRot - forearm.zRot - body.zRot;
				ModelPart hand = forearm.getChild("hand");
				for (int finger = 0; finger < 4; finger++) {
					// Adding the finger index as a phase offset makes the four fingers sway out of
					// step.
					hand.getChild("finger_" + finger).xRot += split + Mth.sin(time * 0.037F + finger) * 0.035F;
				}
				for (int row = 0; row < 5; row++) {
					head.getChild("drape_" + side + "_" + row).xRot += breathe * 0.018F + Math.abs(move) * 0.14F;
				}
				for (int panel = 0; panel < 4; panel++) {
					skirt.getChild("panel_" + side + "_" + panel).xRot += Mth.sin(time * 0.035F + panel) * 0.018F
						+ Math.abs(move) * 0.09F;
				}
			}
		}
	}

	/**
	 * kind is STATUE or THORN and decides which part group is shown.
	 */
	public static final class EffigyState extends LivingEntityRenderState {
		int kind;
	}

	static final class EffigyModel extends EntityModel<EffigyState> {
		final ModelPart root;
		final ModelPart statue;
		final ModelPart thorn;

		EffigyModel(ModelPart root) {
			super(root);
			this.root = root;
			statue = root.getChild("statue");
			thorn = root.getChild("thorn");
		}

		@Override
		public void setupAnim(EffigyState state) {
			root.getAllParts().forEach(ModelPart::resetPose);
			// Both groups live in one mesh and only their visibility changes; any other kind value
			// hides both.
			statue.visible = state.kind == WelveniaIveliaEffigyEntity.STATUE;
			thorn.visible = state.kind == WelveniaIveliaEffigyEntity.THORN;
			if (thorn.visible) {
				// The thorn grows from 2.5% height to full size over its first four ticks,
				// reaching half height at age 2. The floor stops it collapsing to zero at spawn.
				thorn.yScale = Math.max(0.025F, (float) WelveniaIveliaPatterns.ease(state.ageInTicks / 4.0F));
				thorn.yRot = Mth.sin(state.ageInTicks * 0.1F) * 0.03F;
			}
		}
	}

	private static final class EffigyRenderer
		extends MobRenderer<WelveniaIveliaEffigyEntity, EffigyState, EffigyModel> {
		EffigyRenderer(EntityRendererProvider.Context context) {
			// Shadow radius is 0.4.
			super(context, new EffigyModel(context.bakeLayer(EFFIGY)), 0.4F);
		}

		@Override
		public EffigyState createRenderState() {
			return new EffigyState();
		}

		@Override
		public void extractRenderState(
			WelveniaIveliaEffigyEntity entity,
			EffigyState state,
			float partialTick
		) {
			super.extractRenderState(entity, state, partialTick);
			state.kind = entity.kind();
			// Always render at full brightness
			state.lightCoords = 0xF000F0;
		}

		@Override
		public Identifier getTextureLocation(EffigyState state) {
			return TEXTURE;
		}

		@Override
		protected AABB getBoundingBoxForCulling(WelveniaIveliaEffigyEntity entity) {
			return entity.getBoundingBox().inflate(1.0, 1.0, 1.0);
		}
	}

	// The texture is a 4-column grid of 64x64 material tiles
	private static CubeListBuilder cube(
		int material,
		float x,
		float y,
		float z,
		float width,
		float height,
		float depth
	) {
		// Example: material 6 maps to column 2, row 1, at offset (128, 64). On the 256x256 effigy
		// texture this allows materials 0 to 15.
		return CubeListBuilder.create()
			.texOffs(material % 4 * 64, material / 4 * 64)
			.addBox(x, y, z, width, height, depth);
	}

	/**
	 * The statue and thorn groups share one mesh, and both sit at y 24, the model's ground line;
	 * EffigyModel shows one of them at a time.
	 */
	static LayerDefinition effigyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		PartDefinition statue = root.addOrReplaceChild(
			"statue",
			cube(2, -5.0F, -2.0F, -5.0F, 10.0F, 2.0F, 10.0F),
			PartPose.offset(0.0F, 24.0F, 0.0F)
		);
		statue.addOrReplaceChild("robe", cube(1, -3.0F, -14.0F, -2.5F, 6.0F, 12.0F, 5.0F), PartPose.ZERO);
		statue.addOrReplaceChild(
			"hood",
			cube(0, -2.8F, -23.0F, -2.5F, 5.6F, 8.0F, 5.0F),
			PartPose.rotation(0.14F, 0.0F, 0.0F)
		);
		statue.addOrReplaceChild("glow", cube(6, -2.0F, -19.2F, -2.9F, 4.0F, 0.7F, 0.6F), PartPose.ZERO);
		statue.addOrReplaceChild(
			"left_prayer",
			cube(2, -1.0F, 0.0F, -1.0F, 2.0F, 7.0F, 2.0F),
			PartPose.offsetAndRotation(3.0F, -14.0F, -1.0F, -0.9F, 0.0F, 0.5F)
		);
		statue.addOrReplaceChild(
			"right_prayer",
			cube(2, -1.0F, 0.0F, -1.0F, 2.0F, 7.0F, 2.0F),
			PartPose.offsetAndRotation(-3.0F, -14.0F, -1.0F, -0.9F, 0.0F, -0.5F)
		);
		// This is an empty pivot part, so its yScale and yRot from setupAnim move all five stems
		// together.
		PartDefinition thornRoot = root.addOrReplaceChild(
			"thorn",
			CubeListBuilder.create(),
			PartPose.offset(0.0F, 24.0F, 0.0F)
		);
		for (int branch = 0; branch < 5; branch++) {
			// 1.2566 is roughly two pi over five, which spaces the five stems evenly on a circle
			// of radius 2. Each stem is tilted 0.28 radians in a direction set by its angle.
			float angle = branch * 1.2566F;
			PartDefinition thorn = thornRoot.addOrReplaceChild(
				"stem_" + branch,
				cube(5, -0.9F, -14.0F, -0.9F, 1.8F, 14.0F, 1.8F),
				PartPose.offsetAndRotation(Mth.cos(angle) * 2.0F, 0.0F, Mth.sin(angle) * 2.0F,
					-0.28F * Mth.sin(angle), 0.0F, 0.28F * Mth.cos(angle))
			);
			// The tip starts near the stem top at y -12 and bends further.
			thorn.addOrReplaceChild(
				"tip",
				cube(5, -0.35F, -8.0F, -0.35F, 0.7F, 8.0F, 0.7F),
				PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.22F, 0.0F, 0.18F)
			);
			thorn.addOrReplaceChild("seam", cube(6, -0.32F, -11.0F, -1.0F, 0.65F, 7.0F, 0.25F), PartPose.ZERO);
		}
		return LayerDefinition.create(mesh, 256, 256);
	}
}
