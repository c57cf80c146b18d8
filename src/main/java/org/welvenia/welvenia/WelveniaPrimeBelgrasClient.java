/*
 * Sets up client-side drawing of the Prime Belgras entity. On registration events it supplies the
 * model layer from the geometry class and binds the entity type to a mob renderer. Each frame the
 * renderer copies the entity's phase, action and a smoothed action time into its own render state,
 * draws the skin scaled down, and adds a glow layer from a second texture.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaPrimeBelgrasClient {
    private WelveniaPrimeBelgrasClient() {}

    static Identifier id(String path) { return Identifier.fromNamespaceAndPath("welvenia", path); }

    static final ModelLayerLocation LAYER =
            new ModelLayerLocation(id("prime_belgras"), "main");

    /**
     * Per-frame snapshot filled by extractRenderState; elapsed is fractional so timing can advance
     * between game ticks.
     */
    public static final class State extends LivingEntityRenderState {
        int action;
        int phase;
        float elapsed;
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, WelveniaPrimeBelgrasGeometry::createLayer);
    }

    public static final class Renderer
            extends MobRenderer<WelveniaPrimeBelgrasEntity, State, WelveniaPrimeBelgrasModel> {
        private static final Identifier SKIN =
                id("textures/entity/prime_belgras/prime_belgras.png");

        Renderer(EntityRendererProvider.Context ctx) {
            // 0.55 is the shadow radius in blocks; baking needs the layer that layers registered.
            super(ctx, new WelveniaPrimeBelgrasModel(
                    ctx.bakeLayer(LAYER)), 0.55f);
            addLayer(new Glow(this));
        }

        @Override
        public State createRenderState() { return new State(); }

        @Override
        public void extractRenderState(WelveniaPrimeBelgrasEntity entity, State state,
                                       float partialTick) {
            // The super call fills position, rotation and the other shared living fields first.
            super.extractRenderState(entity, state, partialTick);
            state.phase = entity.phase();
            state.action = entity.action();
            // Adding the partial tick smooths time between ticks: actionTick 12 at partialTick
            // 0.25 gives 12.25.
            state.elapsed = entity.actionTick() + partialTick;
        }

        @Override
        public Identifier getTextureLocation(State state) { return SKIN; }

        @Override
        protected void scale(State state, PoseStack pose) {
            // Uniform shrink on every axis, so a part one block long draws 0.88 blocks long.
            pose.scale(0.88f, 0.88f, 0.88f);
        }

        @Override
        protected AABB getBoundingBoxForCulling(
                WelveniaPrimeBelgrasEntity entity) {
            // Grows the culling box 3.2 blocks on each horizontal side and 2 up and down, so a
            // 2-wide box becomes 8.4 wide and 4 blocks taller, keeping the entity drawn when only
            // the space near its hitbox is in view.
            return super.getBoundingBoxForCulling(entity).inflate(3.2, 2.0, 3.2);
        }
    }

    private static final class Glow
            extends EyesLayer<State, WelveniaPrimeBelgrasModel> {
        /**
         * The eyes render type draws this texture full-bright over the skin, so its lit areas glow
         * regardless of world light.
         */
        private static final RenderType EYES = RenderTypes.eyes(
                id("textures/entity/prime_belgras/prime_belgras_emissive.png"));

        Glow(Renderer renderer) { super(renderer); }

        @Override
        public RenderType renderType() { return EYES; }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @SubscribeEvent
    public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast skips the generic check between the registered type and the
        // renderer's entity parameter, hence the suppressed warnings.
        event.registerEntityRenderer((EntityType) Welvenia.PRIME_BELGRAS_ENTITY.get(), Renderer::new);
    }
}
