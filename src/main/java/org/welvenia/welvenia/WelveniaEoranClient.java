/*
 * Client-side renderer for the Eoran clock boss, wired up through two mod bus events: one
 * registers the layer built by WelveniaEoranGeometry, and one binds the renderer to the EORAN
 * clock type. Each frame, extractRenderState copies the action, timing, enrage flag and cast
 * vectors into State, then lets a per-entity motion Memory prepare it. submit draws the model and,
 * while an action runs, a volume mesh for the cast. Enrage swaps the base texture, and the Glow
 * layer adds an emissive texture on top.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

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
public final class WelveniaEoranClient {
    /**
     * origin and aim hold offsets from the entity's interpolated position, not world coordinates.
     */
    public static final class State extends LivingEntityRenderState {
        public int action;
        public float elapsed;
        public float hurtTicks;
        public boolean enraged;
        public Vec3 origin = Vec3.ZERO;
        public Vec3 aim = Vec3.ZERO;
        public Vec3 forward = new Vec3(0, 0, 1);
        public float[] blendFrom;
        public float blendWeight = 1f;
        public WelveniaEoranMotion.Memory memory;
    }

    public static final class Renderer
            extends MobRenderer<WelveniaClockEntity, State, WelveniaEoranModel> {
        /**
         * Keyed weakly by entity, so a memory can be dropped once its clock entity is no longer
         * strongly reachable; one Memory per clock carries motion state across frames.
         */
        private final Map<WelveniaClockEntity, WelveniaEoranMotion.Memory> memories =
                new WeakHashMap<>();

        public Renderer(EntityRendererProvider.Context context) {
            // The last argument is the shadow radius.
            super(context, new WelveniaEoranModel(context.bakeLayer(LAYER)), 0.62f);
            addLayer(new Glow(this));
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(WelveniaClockEntity clock, State state, float partial) {
            super.extractRenderState(clock, state, partial);
            state.action = clock.action();
            // Adding the partial tick lets animation time advance smoothly between game ticks.
            state.elapsed = clock.elapsed() + partial;
            state.enraged = clock.enraged();
            // Interpolated hurt time, clamped so it never goes negative.
            state.hurtTicks = Math.max(0f, clock.hurtTime - partial);
            Vec3 position = clock.getPosition(partial);
            // Subtracting the interpolated position makes cast points relative to where the model
            // is drawn, matching the pose that submit uses for the mesh.
            state.origin = clock.castOrigin().subtract(position);
            state.aim = clock.castAim().subtract(position);
            state.forward = clock.castDirection();
            // prepare runs last so that it sees every field filled in above.
            memories.computeIfAbsent(clock, ignored -> new WelveniaEoranMotion.Memory())
                    .prepare(state);
        }

        @Override
        public Identifier getTextureLocation(State state) {
            return texture(state.enraged ? "eoran_awakened" : "eoran");
        }

        @Override
        protected void scale(State state, PoseStack pose) {
            pose.scale(WelveniaEoranGeometry.SCALE, WelveniaEoranGeometry.SCALE, WelveniaEoranGeometry.SCALE);
        }

        @Override
        public void submit(State state, PoseStack pose, SubmitNodeCollector collector,
                CameraRenderState camera) {
            super.submit(state, pose, collector, camera);
            // The cast mesh is skipped while invisible, while dying, and when the action is 0.
            if (!state.isInvisible && state.deathTime == 0f && state.action != 0) {
                WelveniaVolumeMesh.submit(WelveniaClockGeometry.scene(true, state.action,
                        state.elapsed, state.origin, state.aim, state.forward), pose, collector);
            }
        }

        @Override
        protected AABB getBoundingBoxForCulling(WelveniaClockEntity clock) {
            // While an action runs, the box is inflated by 15 instead of 2.2, so long cast effects
            // stay visible when the body itself is off screen.
            return super.getBoundingBoxForCulling(clock)
                    .inflate(clock.action() == 0 ? 2.2D : 15.0D);
        }

        @Override
        protected int getModelTint(State state) {
            return WelveniaSoldierClient.tint(state, super.getModelTint(state));
        }

        protected float getFlipDegrees() {
            // Returning 0 keeps the body from tipping sideways during its death animation.
            return 0f;
        }
    }

    private static final class Glow extends EyesLayer<State, WelveniaEoranModel> {
        Glow(Renderer renderer) {
            super(renderer);
        }

        /**
         * The eyes render type draws the emissive texture at full brightness, unaffected by world
         * light.
         */
        public RenderType renderType() {
            return RenderTypes.eyes(texture("eoran_emissive"));
        }
    }

    private WelveniaEoranClient() {
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, WelveniaEoranGeometry::layer);
    }

    @SubscribeEvent
    public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(WelveniaClockContent.type(WelveniaClockRoster.EORAN),
                Renderer::new);
    }

    /**
     * Shared by layer registration and the renderer's bakeLayer call, so both must refer to the
     * same location.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(id("eoran"), "main");

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    /**
     * For example, eoran_awakened resolves to welvenia:textures/entity/eoran/eoran_awakened.png.
     */
    private static Identifier texture(String name) {
        return id("textures/entity/eoran/" + name + ".png");
    }
}
