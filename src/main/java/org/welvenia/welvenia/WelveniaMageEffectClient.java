/*
 * Renders mage effect entities on the client. extractRenderState copies timing, radius and
 * endpoint into State and, for kinds that follow their owner, works out an offset to the owner. It
 * then builds faces only when the effect is live, not blocked and within 40 blocks of the camera.
 * Those faces come from WelveniaMageHybridGeometry.scene, filtered through visibleFaces. submit
 * draws the faces shifted by that offset, and renderers registers the renderer for the effect
 * entity type.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT) public final class WelveniaMageEffectClient {
	public static final class State extends EntityRenderState {
		public WelveniaMageVfx.Kind kind;
		/**
		 * age counts ticks since the start, including the partial tick.
		 */
		public float age, duration, radius;
		public Vec3 end = Vec3.ZERO, ownerOffset = Vec3.ZERO;
		/**
		 * An empty faces list means nothing is drawn this frame.
		 */
		public List<WelveniaVolumeMesh.Face> faces = List.of();
	}

	public static final class Renderer extends EntityRenderer<WelveniaMageEffectEntity, State> {
		public Renderer(EntityRendererProvider.Context context) { super(context); shadowRadius = 0; }
		@Override public State createRenderState() { return new State(); }
		@Override protected AABB getBoundingBoxForCulling(WelveniaMageEffectEntity entity) {
			// The culling box is widened by radius plus endpoint length plus 4, so geometry
			// reaching beyond the entity is not culled early.
			return entity.getBoundingBox().inflate(entity.radius() + entity.endpoint().length() + 4.0);
		}

		@Override public void extractRenderState(WelveniaMageEffectEntity entity, State state, float partialTick) {
			super.extractRenderState(entity, state, partialTick);
			// Clamped at 0 for the case where the client's game time is still behind the start
			// time.
			state.kind = entity.kind(); state.age = Math.max(
				0,
				entity.level().getGameTime() - entity.started() + partialTick
			);
			state.duration = entity.duration(); state.radius = entity.radius();
			// Reset on every extraction, so an early return below leaves no faces or offset from
			// the last frame.
			state.end = entity.endpoint(); state.ownerOffset = Vec3.ZERO; state.faces = List.of();
			// MANA_AURA and the first four enum constants follow their owner. This relies on the
			// declaration order of WelveniaMageVfx.Kind.
			if (state.kind == WelveniaMageVfx.Kind.MANA_AURA || state.kind.ordinal() <= 3) {
				Entity owner = entity.level().getEntity(entity.ownerId());
				// The offset is the owner's interpolated position, raised 0.04, minus the entity's
				// render position. If the owner is not loaded, the effect stays where it is.
				if (owner != null) state.ownerOffset = owner.getPosition(partialTick).add(0.0, 0.04, 0.0).subtract(
					state.x,
					state.y,
					state.z
				);
			}
			Minecraft minecraft = Minecraft.getInstance();
			// Faces are skipped when the effect has expired or is blocked, and for follow kinds
			// when particles are set to minimal.
			if (state.age >= state.duration || WelveniaMageHybridParticles.blocked() ||
				minecraft.options.particles().get() == ParticleStatus.MINIMAL &&
					state.kind.ordinal() <= 3) return;
			Vec3 center = new Vec3(state.x, state.y, state.z).add(state.ownerOffset), camera = minecraft.gameRenderer.mainCamera().position();
			// Beyond 40 blocks from the camera, faces stay empty.
			if (center.distanceToSqr(camera) > 40 * 40) return;
			state.faces = WelveniaAscensionClient.visibleFaces(
				WelveniaMageHybridGeometry.scene(
					state.kind,
					state.age,
					state.duration,
					state.radius,
					state.end
				),
				center,
				camera,
				minecraft.options.getCameraType().isFirstPerson()
			);
		}

		@Override public void submit(
			State state,
			PoseStack stack,
			SubmitNodeCollector collector,
			CameraRenderState camera
		) {
			// Draws only when reserveFaces accepts this many faces.
			if (!WelveniaMageHybridParticles.reserveFaces(state.faces.size())) return;
			stack.pushPose();
			// Faces are built around the effect's centre, so this translation moves them onto the
			// owner.
			stack.translate(state.ownerOffset.x, state.ownerOffset.y, state.ownerOffset.z);
			WelveniaAscensionAccentRender.submit(state.faces, stack, collector);
			stack.popPose();
		}
	}

	@SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(WelveniaMageVfx.EFFECT.get(), Renderer::new);
	}

	private WelveniaMageEffectClient() {}
}
