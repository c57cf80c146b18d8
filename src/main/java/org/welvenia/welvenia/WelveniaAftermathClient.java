/*
 * Client rendering for every aftermath roster entity and its bolt. Event handlers register one
 * shared layer definition, one renderer per roster type and the bolt renderer. Each frame the
 * renderer copies kind, action, attack, remaining action ticks, enrage and the locked origin and
 * aim into a State. The Model passes that State to WelveniaAftermathAnimation.apply, and submit
 * draws the model and then the effects from WelveniaAftermathEffects. MORVAIN uses its own texture
 * and glow texture.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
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
public final class WelveniaAftermathClient {
    /**
     * One layer serves all roster types: layers registers it, and each Renderer bakes it for its
     * Model.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(id("aftermath"), "main");

    public static final class State extends LivingEntityRenderState {
        public int kind;
        public int action;
        public int attack;
        /**
         * Remaining action ticks minus the partial tick, floored at 0. The animation divides this
         * by the phase lengths.
         */
        public float ticks;
        public boolean enraged;
        /**
         * origin and aim are offsets from the entity's interpolated position.
         */
        public Vec3 origin = Vec3.ZERO;
        public Vec3 aim = Vec3.ZERO;
    }

    public static final class Model extends EntityModel<State> {
        /**
         * Indexed by roster ordinal. The size 8 must match the clamp in
         * WelveniaAftermathAnimation.apply.
         */
        private final ModelPart[] bodies = new ModelPart[8];

        public Model(ModelPart root) {
            super(root);
            // sculpt runs before the bodies are collected, then the morvain child is painted. Each
            // bodies slot holds the child named by that roster's id, so ordinal order is the index
            // the animation uses.
            WelveniaAftermathModels.sculpt(root);
            WelveniaMorvainClassicModel.paint(root.getChild("morvain"));
            for (WelveniaAftermathRoster roster : WelveniaAftermathRoster.values()) {
                bodies[roster.ordinal()] = root.getChild(roster.id);
            }
        }

        @Override
        public void setupAnim(State state) {
            WelveniaAftermathAnimation.apply(root, bodies, state);
        }
    }

    public static final class Renderer
            extends MobRenderer<WelveniaAftermathEntity, State, Model> {
        public Renderer(EntityRendererProvider.Context context) {
            this(context, false);
        }

        public Renderer(EntityRendererProvider.Context context, boolean classicMorvain) {
            // classicMorvain only selects the glow texture; the main texture is chosen each frame
            // from state.kind.
            super(context, new Model(context.bakeLayer(LAYER)), 0.55f);
            addLayer(new EyesLayer<>(this) {
                @Override
                public RenderType renderType() {
                    return RenderTypes.eyes(id(classicMorvain
                            ? "textures/entity/morvain_classic_v210_glow.png"
                            : "textures/entity/aftermath_classic_v212_glow.png"));
                }
            });
        }

        @Override
        protected AABB getBoundingBoxForCulling(WelveniaAftermathEntity entity) {
            // The culling box grows by 2 on every side, so the entity is still drawn when only
            // geometry outside its hitbox is on screen.
            return super.getBoundingBoxForCulling(entity).inflate(2.0);
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(WelveniaAftermathEntity entity, State state, float partial) {
            super.extractRenderState(entity, state, partial);
            state.kind = entity.kind().ordinal();
            state.action = entity.action();
            state.attack = entity.attack().ordinal();
            // With 10 action ticks left and partial at 0.25, ticks becomes 9.75.
            state.ticks = Math.max(0f, entity.actionTicks() - partial);
            state.enraged = entity.enraged();
            // Locked points are stored as offsets from the interpolated position, and the effects
            // are drawn from those offsets.
            state.origin = entity.lockedOrigin().subtract(entity.getPosition(partial));
            state.aim = entity.lockedAim().subtract(entity.getPosition(partial));
        }

        @Override
        public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState cameraState) {
            super.submit(state, pose, collector, cameraState);
            // Effects are drawn after the model and use the camera orientation.
            WelveniaSpellGeometry.submit(WelveniaAftermathEffects.draw(state, cameraState.orientation), pose, collector);
        }

        @Override
        public Identifier getTextureLocation(State state) {
            return id(state.kind == WelveniaAftermathRoster.MORVAIN.ordinal()
                    ? "textures/entity/morvain_classic_v210.png"
                    : "textures/entity/aftermath_classic_v212.png");
        }

        @Override
        protected int getModelTint(State state) {
            // Passes the default model tint to the soldier client helper, which returns the final
            // tint.
            return WelveniaSoldierClient.tint(state, super.getModelTint(state));
        }
    }

    public static LayerDefinition layer() {
        return WelveniaAftermathModels.layer();
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, WelveniaAftermathClient::layer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        for (WelveniaAftermathRoster roster : WelveniaAftermathRoster.values()) {
            // Each roster type gets its own renderer. classicMorvain is true only for MORVAIN, so
            // its glow texture matches the main texture that getTextureLocation picks.
            event.registerEntityRenderer(WelveniaAftermathContent.type(roster),
                    context -> new Renderer(context, roster == WelveniaAftermathRoster.MORVAIN));
        }
        event.registerEntityRenderer(WelveniaAftermathContent.BOLT.get(),
                WelveniaAftermathBoltRenderer::new);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    private WelveniaAftermathClient() {
    }
}
