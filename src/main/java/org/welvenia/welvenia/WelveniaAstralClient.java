/*
 * Renders the astral sentinel entity on the client. Each frame, extractRenderState copies
 * interpolated entity data into a State of pre-built body and effect faces. submit then hands
 * those face lists to the block-model and volume mesh submitters. The renderer is registered for
 * WelveniaAstralContent.SENTINEL on the client event bus.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaAstralClient {
	/**
	 * Both lists default to empty, so a state submitted before any extraction draws nothing.
	 */
	public static final class State extends EntityRenderState {
		public List<WelveniaBlockModelMesh.Face> body = List.of();
		public List<WelveniaVolumeMesh.Face> effects = List.of();
		public int overlay;
	}

	public static final class Renderer extends EntityRenderer<WelveniaAstralEntity, State> {
		public Renderer(EntityRendererProvider.Context context) {
			super(context);
			this.shadowRadius = 1.8F;
		}

		@Override
		public State createRenderState() {
			return new State();
		}

		@Override
		public void extractRenderState(WelveniaAstralEntity entity, State state, float partialTick) {
			super.extractRenderState(entity, state, partialTick);
			// The second pack argument turns on the red hurt tint, which stays on while the entity
			// is hurt or dying.
			state.overlay = OverlayTexture.pack(0.0F, entity.hurtTime > 0 || entity.deathTime > 0);
			// Both lists are cleared rather than left as they were, so nothing from an earlier
			// extraction is drawn.
			if (entity.isInvisible()) {
				state.body = List.of();
				state.effects = List.of();
				return;
			}
			double yaw = Math.toRadians(Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot));
			// Follows the interpolated body yaw; a yaw of 0 gives forward (0, 0, 1).
			Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
			Vec3 origin = entity.getPosition(partialTick);
			state.body = WelveniaAstralGeometry.texturedBody(entity.getAstralPhase(), entity.getMotion(), entity.getMotionElapsed() + partialTick, entity.getStoryScene(), entity.getStoryTick() + partialTick, entity.tickCount + partialTick, forward);
			// Story scenes take priority over combat effects. Cast origin and center are made
			// relative to the entity because submit draws in the entity's local pose space. Dead
			// entities outside a story get no effects.
			if (entity.getStoryScene() != 0) state.effects = WelveniaAstralEffects.story(entity.getStoryScene(), entity.getStoryTick() + partialTick, forward);
			else if (entity.isAlive()) state.effects = WelveniaAstralEffects.scene(entity.getAstralPhase(), entity.getMotion(), entity.getMotionElapsed() + partialTick, entity.getCastOrigin().subtract(origin), entity.getCastCenter().subtract(origin), entity.getCastDirection());
			else state.effects = List.of();
		}

		@Override
		public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
			super.submit(state, poseStack, collector, camera);
			WelveniaBlockModelMesh.submit(state.body, poseStack, collector, state.lightCoords, state.overlay);
			WelveniaVolumeMesh.submit(state.effects, poseStack, collector);
		}

		@Override
		protected AABB getBoundingBoxForCulling(WelveniaAstralEntity entity) {
			// Widened 28 blocks sideways and 9 up and down so effects reaching far from the body
			// are not culled when the entity's own box is off screen.
			return super.getBoundingBoxForCulling(entity).inflate(28.0, 9.0, 28.0);
		}
	}

	private WelveniaAstralClient() {
	}

	@SubscribeEvent
	public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(WelveniaAstralContent.SENTINEL.get(), Renderer::new);
	}

}
