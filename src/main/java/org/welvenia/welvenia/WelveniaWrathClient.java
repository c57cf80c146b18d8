/*
 * Client-side rendering for the wrath entity, built from generated geometry rather than a baked
 * model. extractRenderState samples the entity's animation frame at the render partial and builds
 * textured body faces plus effect volumes, choosing story effects during a scene, cast effects
 * while alive, and nothing otherwise. submit then draws both face lists, and the renderer is
 * registered for the warlord entity type when renderers are registered.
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
public final class WelveniaWrathClient {
    /**
     * Holds the face lists and the overlay value built during extraction, so submit reads only
     * this state and never the entity.
     */
    public static final class State extends EntityRenderState {
        public List<WelveniaBlockModelMesh.Face> body = List.of();
        public List<WelveniaVolumeMesh.Face> effects = List.of();
        public int overlay;
    }

    public static final class Renderer extends EntityRenderer<WelveniaWrathEntity, State> {
        public Renderer(EntityRendererProvider.Context context) {
            super(context);
            shadowRadius = 1.4F;
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(WelveniaWrathEntity entity, State state, float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            // The red hurt tint is shown while the entity is hurt or dying.
            boolean hurt = entity.hurtTime > 0 || entity.deathTime > 0;
            state.overlay = OverlayTexture.pack(0F, hurt);
            // An invisible entity gets empty lists, so only the base renderer's output is drawn.
            if (entity.isInvisible()) {
                state.body = List.of();
                state.effects = List.of();
                return;
            }

            // The body yaw is interpolated with wrap-around and turned into a horizontal facing
            // vector; a yaw of 0 gives (0, 0, 1).
            double yaw = Math.toRadians(Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot));
            Vec3 forward = new Vec3(-Math.sin(yaw), 0D, Math.cos(yaw));
            Vec3 actor = entity.getPosition(partialTick);
            // The frame comes from the entity's animation clock, so the body and effects share the
            // same interpolated action and scene times.
            WelveniaWrathAnimation.Frame frame = entity.animationFrame(partialTick);
            state.body = WelveniaWrathGeometry.texturedBody(
                    frame.phase(), frame.action(), frame.actionTick(),
                    frame.scene(), frame.sceneTick(), frame.age(), forward,
                    entity.walkAnimation.position(partialTick),
                    entity.walkAnimation.speed(partialTick)
            );
            if (frame.scene() != 0) {
                state.effects = WelveniaWrathEffects.story(frame.scene(), frame.sceneTick(), forward);
            } else if (entity.isAlive()) {
                // Cast points are made relative to the interpolated position, because the geometry
                // is drawn in entity-local space.
                state.effects = WelveniaWrathEffects.scene(
                        frame.phase(), frame.action(), frame.actionTick(),
                        entity.getCastOrigin().subtract(actor),
                        entity.getCastCenter().subtract(actor),
                        entity.getCastDirection()
                );
            } else {
                state.effects = List.of();
            }
        }

        @Override
        public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
            super.submit(state, poseStack, collector, camera);
            WelveniaBlockModelMesh.submit(state.body, poseStack, collector, state.lightCoords, state.overlay);
            WelveniaVolumeMesh.submit(state.effects, poseStack, collector);
        }

        @Override
        protected AABB getBoundingBoxForCulling(WelveniaWrathEntity entity) {
            // The culling box is widened by 23 blocks on each horizontal side and 10 blocks
            // vertically, so large effects stay drawn when the body itself is off screen.
            return super.getBoundingBoxForCulling(entity).inflate(23.0D, 10.0D, 23.0D);
        }
    }

    @SubscribeEvent
    public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(WelveniaWrathContent.WARLORD.get(), Renderer::new);
    }

    private WelveniaWrathClient() {
    }
}
