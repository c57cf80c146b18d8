/*
 * Renders the astral mob entity types on the client, including their attack effects. A
 * layer-definition event binds the baked model geometry to LAYER, and a renderer event gives each
 * of the four profile types the same Renderer. Each frame, extractRenderState copies into State
 * the entity's profile, current action, interpolated elapsed time and cast points, with the cast
 * points made relative to the interpolated body position. submit then draws the model and, while
 * an attack runs, the volume-mesh scene built from those fields. Glow adds an emissive texture
 * pass, and the culling box widens while an action is active.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaAstralMobClient {
    /**
     * Layer key shared by the layer-definition registration and the renderer's bakeLayer call;
     * both must use the same key.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(id("astral_mobs"), "main");

    /**
     * origin and aim hold offsets from the interpolated body position rather than world positions;
     * forward starts as +Z until the first extraction fills it.
     */
    public static final class State extends LivingEntityRenderState {
        public int profile;
        public int action;
        public float elapsed;
        public Vec3 origin = Vec3.ZERO;
        public Vec3 aim = Vec3.ZERO;
        public Vec3 forward = new Vec3(0.0, 0.0, 1.0);
    }

    public static final class Renderer extends MobRenderer<WelveniaAstralMobEntity, State, WelveniaAstralMobModel> {
        public Renderer(EntityRendererProvider.Context context) {
            // 0.7F is the base shadow radius handed to MobRenderer; getShadowRadius below replaces
            // it per profile.
            super(context, new WelveniaAstralMobModel(context.bakeLayer(LAYER)), 0.7F);
            addLayer(new Glow(this));
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(WelveniaAstralMobEntity entity, State render, float partialTick) {
            super.extractRenderState(entity, render, partialTick);
            render.profile = entity.getProfile();
            render.action = entity.action();
            // Adding partialTick makes elapsed a fractional tick count, so tick 10 at partialTick
            // 0.25 becomes 10.25; the action timings in WelveniaAstralMobCombat use the same tick
            // units.
            render.elapsed = entity.elapsed() + partialTick;
            Vec3 body = entity.getPosition(partialTick);
            // Subtracting the interpolated body turns world-space cast points into offsets that
            // match the entity's pose; origin (10, 64, 5) with the body at (9, 64, 5) becomes (1,
            // 0, 0).
            render.origin = entity.castOrigin().subtract(body);
            render.aim = entity.castAim().subtract(body);
            render.forward = entity.castDirection();
        }

        @Override
        public Identifier getTextureLocation(State state) {
            return id("textures/entity/astral_mobs/astral_mobs.png");
        }

        @Override
        public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
            super.submit(state, pose, collector, camera);
            // Effects are skipped while invisible, during the death animation and when idle; scene
            // also yields no faces for out-of-range actions or times.
            if (!state.isInvisible && state.deathTime == 0.0F && state.action != WelveniaAstralMobCombat.IDLE) {
                WelveniaVolumeMesh.submit(WelveniaAstralMobEffects.scene(
                        state.action, state.elapsed, state.origin, state.aim, state.forward), pose, collector);
            }
        }

        @Override
        protected AABB getBoundingBoxForCulling(WelveniaAstralMobEntity entity) {
            // Effects are authored in local world space. Widen culling enough for the
            // previewed attack volume without paying to render it while idle.
            return super.getBoundingBoxForCulling(entity).inflate(
                    entity.action() == WelveniaAstralMobCombat.IDLE ? 2.0 : 16.0);
        }

        @Override
        protected float getShadowRadius(State state) {
            // Profile 3 gives 1.3, profile 1 gives 0.75, profile 0 gives 0.3 and any other value
            // gives 0.55, each multiplied by the render scale.
            return (state.profile == 3
                    ? 1.3F : state.profile == 1
                    ? 0.75F : state.profile == 0 ? 0.3F : 0.55F) * state.scale;
        }

        @Override
        protected int getModelTint(State state) {
            // Passes the default MobRenderer tint through WelveniaSoldierClient.tint together with
            // the state.
            return WelveniaSoldierClient.tint(state, super.getModelTint(state));
        }
    }

    /**
     * EyesLayer draws the model a second time with the emissive texture in the eyes render type,
     * so the glowing texels show regardless of lighting.
     */
    private static final class Glow extends EyesLayer<State, WelveniaAstralMobModel> {
        Glow(Renderer parent) { super(parent); }

        @Override
        public RenderType renderType() {
            return RenderTypes.eyes(id("textures/entity/astral_mobs/astral_mobs_emissive.png"));
        }
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Binds LAYER to the mesh produced by WelveniaAstralMobGeometry.layer.
        event.registerLayerDefinition(LAYER, WelveniaAstralMobGeometry::layer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Profiles 0 to 3 each have their own entity type but share one Renderer class; per-type
        // differences such as shadow size come from the profile read in extractRenderState.
        for (int profile = 0; profile < 4; profile++) {
            event.registerEntityRenderer(WelveniaAstralMobsContent.type(profile), Renderer::new);
        }
    }

    private static Identifier id(String path) {
        // Every resource sits in the welvenia namespace, matching the modid in the subscriber
        // annotation.
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    private WelveniaAstralMobClient() {}
}
