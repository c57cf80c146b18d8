/*
 * Client-only registration and rendering for the Eremia entity. Mod-bus events register the model
 * layer and the renderer. Each frame, the renderer samples a per-entity animation Clock and copies
 * the resulting Frame into a custom render state for the model. An eyes layer draws an emissive
 * texture on top.
 */
package org.welvenia.welvenia;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaEremiaClient {
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("welvenia", path); }
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(id("eremia"), "main");

    private WelveniaEremiaClient() {}

    /**
     * Extra animation fields read by the model. The phase defaults to 1 until it is extracted.
     */
    public static final class State extends LivingEntityRenderState {
        public int phase = 1;
        public int action;
        public int scene;
        public float elapsed;
        public float sceneElapsed;
        public float hurtTicks;
    }

    public static final class Renderer extends MobRenderer<WelveniaEremiaEntity, State, WelveniaEremiaModel> {
        /**
         * Keeping one Clock per entity preserves the Track history between frames. The weak keys
         * let entries disappear once an entity is no longer referenced.
         */
        private final Map<WelveniaEremiaEntity, WelveniaEremiaAnimation.Clock> clocks = new WeakHashMap<>();

        public Renderer(EntityRendererProvider.Context ctx) {
            super(ctx, new WelveniaEremiaModel(ctx.bakeLayer(LAYER)), 1.05F);
            addLayer(new Glow(this));
        }
        @Override public State createRenderState() { return new State(); }
        @Override public void extractRenderState(WelveniaEremiaEntity entity, State state, float partial) {
            super.extractRenderState(entity, state, partial);
            WelveniaEremiaAnimation.Clock clock = clocks.computeIfAbsent(entity, ignored -> new WelveniaEremiaAnimation.Clock());
            WelveniaEremiaAnimation.Frame frame = clock.sample(entity, partial);
            state.phase = frame.phase();
            state.action = frame.action();
            state.elapsed = frame.elapsed();
            state.scene = frame.scene();
            state.sceneElapsed = frame.sceneElapsed();
            // The age is replaced by the frame's tick count plus the clamped partial tick.
            state.ageInTicks = frame.age();
            // Hurt time counts down smoothly between ticks and never goes below zero.
            state.hurtTicks = Math.max(0.0F, entity.hurtTime - partial);
            // The red hurt tint is suppressed while a story scene plays.
            if (state.scene != 0) state.hasRedOverlay = false;
        }
        @Override public Identifier getTextureLocation(State state) { return id("textures/entity/eremia/eremia.png"); }
        /**
         * Block light is floored at 10, so the entity is never drawn darker than that.
         */
        @Override protected int getBlockLightLevel(WelveniaEremiaEntity entity, BlockPos pos) { return Math.max(10, super.getBlockLightLevel(entity, pos)); }
        /**
         * Zero flip degrees keep the body from tipping sideways in the death pose.
         */
        protected float getFlipDegrees() { return 0.0F; }
        /**
         * The culling box is enlarged by 5.5 blocks horizontally and 2 blocks vertically, so wide
         * animations are still drawn when the hitbox is off screen.
         */
        @Override protected AABB getBoundingBoxForCulling(WelveniaEremiaEntity entity) { return super.getBoundingBoxForCulling(entity).inflate(5.5, 2.0, 5.5); }
        /**
         * The tint is delegated to the soldier client's shared helper.
         */
        @Override protected int getModelTint(State state) { return WelveniaSoldierClient.tint(state, super.getModelTint(state)); }
    }

    private static final class Glow extends EyesLayer<State, WelveniaEremiaModel> {
        Glow(Renderer renderer) { super(renderer); }
        /**
         * The eyes render type draws the emissive texture at full brightness.
         */
        public RenderType renderType() { return RenderTypes.eyes(id("textures/entity/eremia/eremia_emissive.png")); }
    }

    @SubscribeEvent public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) { event.registerLayerDefinition(LAYER, WelveniaEremiaModel::createBodyLayer); }
    @SubscribeEvent public static void renderer(EntityRenderersEvent.RegisterRenderers event) { event.registerEntityRenderer(WelveniaEremiaContent.EREMIA.get(), Renderer::new); }
}
