/*
 * Sets up client-side drawing of the Nerakh boss: a model layer registered under LAYER, a mob
 * renderer, and an emissive glow layer on top. On each frame the renderer copies the entity's base
 * state into a State, then overlays the current frame from an animation clock kept per entity.
 * Both subscribers run on client render-registration events, and the layer definition must be
 * registered before the renderer constructor bakes LAYER.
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
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaNerakhClient {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(id("nerakh"), "main");

    /**
     * Holds the animation frame sampled for one draw; phase starts at 1 and is replaced on the
     * first extraction.
     */
    public static final class State extends LivingEntityRenderState {
        public int phase = 1;
        public int action;
        public int scene;
        public float elapsed;
        public float sceneElapsed;
        public float hurtTicks;
    }

    public static final class Renderer extends MobRenderer<WelveniaNerakhEntity, State, WelveniaNerakhModel> {
        /**
         * The weak keys let a clock be dropped once its entity is no longer referenced, while one
         * clock per entity keeps its timing continuous across frames.
         */
        private final Map<WelveniaNerakhEntity, WelveniaNerakhAnimation.Clock> clocks = new WeakHashMap<>();

        public Renderer(EntityRendererProvider.Context context) {
            // The third argument is the shadow radius.
            super(context, new WelveniaNerakhModel(context.bakeLayer(LAYER)), 2.35F);
            addLayer(new Glow(this));
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(WelveniaNerakhEntity entity, State state, float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            // A clock is created the first time an entity is drawn and is sampled with the partial
            // tick for smooth motion between ticks.
            WelveniaNerakhAnimation.Frame frame = clocks.computeIfAbsent(entity, $ -> new WelveniaNerakhAnimation.Clock()).sample(entity, partialTick);
            state.phase = frame.phase();
            state.action = frame.action();
            state.elapsed = frame.elapsed();
            state.scene = frame.scene();
            state.sceneElapsed = frame.sceneElapsed();
            // Replaces the age set by the base extraction, so model animation follows the clock's
            // time rather than the entity's raw tick count.
            state.ageInTicks = frame.age();
            // Interpolates the hurt countdown and clamps it at zero; for example, hurtTime 3 at
            // partialTick 0.4 gives 2.6.
            state.hurtTicks = Math.max(0.0F, entity.hurtTime - partialTick);
            // While any nonzero scene is playing, the red damage flash is turned off.
            if (state.scene != 0) state.hasRedOverlay = false;
        }

        @Override
        public Identifier getTextureLocation(State state) {
            return id("textures/entity/nerakh/nerakh.png");
        }

        /**
         * A zero angle keeps the body from tipping sideways while the death animation plays.
         */
        protected float getFlipDegrees() {
            return 0;
        }

        @Override
        protected AABB getBoundingBoxForCulling(WelveniaNerakhEntity entity) {
            // Grows the culling box by 4 blocks on each horizontal side and by 3 vertically, so
            // the model is still drawn when parts reach past the hitbox.
            return super.getBoundingBoxForCulling(entity).inflate(4, 3, 4);
        }

        @Override
        protected int getModelTint(State state) {
            return WelveniaSoldierClient.tint(state, super.getModelTint(state));
        }
    }

    /**
     * The eyes layer draws the emissive texture at full brightness over the base model.
     */
    private static final class Glow extends EyesLayer<State, WelveniaNerakhModel> {
        Glow(Renderer renderer) {
            super(renderer);
        }

        public RenderType renderType() {
            return RenderTypes.eyes(id("textures/entity/nerakh/nerakh_emissive.png"));
        }
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, WelveniaNerakhModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(WelveniaNerakhContent.NERAKH.get(), Renderer::new);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    private WelveniaNerakhClient() {
    }
}
