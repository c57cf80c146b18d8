/*
 * Client-side wiring for two entity renderers. It registers their baked model layers and renderer
 * factories through event subscribers, and it defines the render-state classes that carry entity
 * values to the models. Each frame, a renderer copies entity fields into its state in
 * extractRenderState; texture choice and posing then read only that state. The vanguard renderer
 * adds a glowing overlay layer, picks its texture by whether the entity is dueling, and widens its
 * culling box. The child renderer passes on only the walking flag.
 */
package org.welvenia.welvenia;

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
public final class WelveniaDawnClient {
    /**
     * Every asset and layer identifier here is namespaced under the mod id welvenia.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    /**
     * These layer keys must match the ones registered in layers; otherwise bakeLayer in the
     * renderer constructors has no definition to bake.
     */
    static final ModelLayerLocation LAYER = new ModelLayerLocation(id("dawn_vanguard"), "main");
    static final ModelLayerLocation CHILD_LAYER = new ModelLayerLocation(id("dawn_bridge_child"), "main");
    private static final Identifier SKIN = id("textures/entity/dawn_vanguard/knight.png");
    private static final Identifier DUEL_SKIN = id("textures/entity/dawn_vanguard/knight_duel.png");
    private static final Identifier GLOW = id("textures/entity/dawn_vanguard/knight_glow.png");
    private static final Identifier CHILD = id("textures/entity/dawn_vanguard/scarlet_child.png");

    /**
     * Per-frame snapshot of vanguard fields, filled in by extractRenderState. tick is the action
     * tick plus partial ticks.
     */
    public static final class State extends LivingEntityRenderState {
        public int action;
        public int phase;
        public boolean fighting;
        public boolean wing;
        public boolean rest;
        public boolean reveal;
        public float tick;
    }

    public static final class Renderer extends MobRenderer<WelveniaDawnEntity, State, WelveniaDawnModel> {
        public Renderer(EntityRendererProvider.Context context) {
            // The third argument, 0.81, is the shadow radius.
            super(context, new WelveniaDawnModel(context.bakeLayer(LAYER)), 0.81F);
            addLayer(new Glow(this));
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public Identifier getTextureLocation(State state) {
            return state.fighting ? DUEL_SKIN : SKIN;
        }

        @Override
        public void extractRenderState(WelveniaDawnEntity entity, State state, float partialTicks) {
            super.extractRenderState(entity, state, partialTicks);
            state.action = entity.action();
            state.phase = entity.phase();
            state.wing = entity.wingShown();
            state.fighting = entity.isDueling();
            state.rest = entity.isStandingDown();
            state.reveal = entity.firstReveal();
            // Adding partialTicks makes tick fractional, so action tick 12 at partial 0.5 gives
            // 12.5 and animations move smoothly between game ticks.
            state.tick = entity.actionTick() + partialTicks;
        }

        @Override
        protected AABB getBoundingBoxForCulling(WelveniaDawnEntity entity) {
            // The culling box is grown by 3.4 horizontally and 1.3 vertically, and by a further
            // 0.75 upward when the wing is shown. This keeps parts drawn outside the hitbox from
            // being culled when the hitbox itself is off screen.
            AABB box = super.getBoundingBoxForCulling(entity).inflate(3.4D, 1.3D, 3.4D);
            return entity.wingShown() ? box.expandTowards(0.0D, 0.75D, 0.0D) : box;
        }

        @Override
        protected int getBlockLightLevel(WelveniaDawnEntity entity, BlockPos pos) {
            // Block light never drops below 6, so the model stays partly lit even in darkness.
            return Math.max(6, super.getBlockLightLevel(entity, pos));
        }

        @Override
        protected float getFlipDegrees() {
            // With zero flip degrees, the death animation does not tip the model over sideways.
            return 0.0F;
        }
    }

    private static final class Glow extends EyesLayer<State, WelveniaDawnModel> {
        Glow(Renderer renderer) {
            super(renderer);
        }

        @Override
        public RenderType renderType() {
            // The eyes render type draws the glow texture at full brightness over the base model.
            return RenderTypes.eyes(GLOW);
        }
    }

    public static final class ChildState extends LivingEntityRenderState {
        public boolean walking;
        public boolean still;
    }

    public static final class ChildRenderer extends MobRenderer<WelveniaDawnChildEntity, ChildState, WelveniaDawnChildModel> {
        public ChildRenderer(EntityRendererProvider.Context context) {
            super(context, new WelveniaDawnChildModel(context.bakeLayer(CHILD_LAYER)), 0.23F);
        }

        @Override
        public ChildState createRenderState() {
            return new ChildState();
        }

        @Override
        public Identifier getTextureLocation(ChildState state) {
            return CHILD;
        }

        @Override
        public void extractRenderState(WelveniaDawnChildEntity entity, ChildState state, float partialTicks) {
            super.extractRenderState(entity, state, partialTicks);
            // Only the synced walking flag is copied here; WelveniaDawnChildModel combines it with
            // the inherited ageInTicks.
            state.walking = entity.walking();
        }
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, WelveniaDawnGeometry::bake);
        event.registerLayerDefinition(CHILD_LAYER, WelveniaDawnChildModel::bake);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(WelveniaDawnContent.VANGUARD.get(), Renderer::new);
        event.registerEntityRenderer(WelveniaDawnContent.CHILD.get(), ChildRenderer::new);
    }

    private WelveniaDawnClient() {
    }
}
