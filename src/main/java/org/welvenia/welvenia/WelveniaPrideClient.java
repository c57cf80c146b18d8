/*
 * Client-side registration and rendering for the pride idol entity. Two handlers register the
 * baked model layer and the renderer. Each frame the renderer copies the entity's phase, action,
 * timing and cast vectors into a State, and a per-entity Memory tracks changes of action or phase
 * so the pose can blend from the previous one over 6 ticks. submit draws the model and then either
 * the defeat effects or the action effects, while two added layers draw an emissive texture and
 * the membrane meshes.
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
import net.minecraft.client.renderer.entity.layers.RenderLayer;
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
public final class WelveniaPrideClient {
    /**
     * The same location is registered in layers and baked in the Renderer constructor, so the two
     * must stay identical.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(id("pride_idol"), "main");

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, WelveniaPrideGeometry::layer);
    }

    @SubscribeEvent
    public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(WelveniaPrideContent.IDOL.get(), Renderer::new);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    public static final class State extends LivingEntityRenderState {
        public int phase = 1;
        public int action;
        public float elapsed;
        public float hurtTicks;
        public Vec3 origin = Vec3.ZERO;
        public Vec3 aim = Vec3.ZERO;
        /**
         * Defaults to +Z until the first extracted frame supplies the cast direction.
         */
        public Vec3 forward = new Vec3(0, 0, 1);
        /**
         * Null means there is no earlier pose to blend from.
         */
        public float[] blendFrom;
        public float blendWeight = 1.0F;
        public Memory memory;
    }

    public static final class Memory {
        private float[] last;
        private float[] from;
        private int action = -1;
        private int phase = -1;
        private float start;
        private float lastAge = -1.0F;

        public void prepare(State state) {
            // If the age goes backwards, stored poses are dropped and action is set to -1, which
            // forces the change branch below with no blend source.
            if (state.ageInTicks < lastAge) {
                last = null;
                from = null;
                action = -1;
            }
            if (state.action != action || state.phase != phase) {
                // Stores a copy rather than the remembered array itself, so later writes into that
                // array cannot change the blend source.
                from = last == null ? null : last.clone();
                start = state.ageInTicks;
                action = state.action;
                phase = state.phase;
            }
            state.blendFrom = from;
            // The weight runs over 6 ticks from the change: 3 ticks after a switch, the value
            // passed to ease is 0.5.
            state.blendWeight = WelveniaPrideStory.ease((state.ageInTicks - start) / 6.0F);
            // Links the state back to this Memory so the pose built from it can be passed to
            // remember.
            state.memory = this;
            lastAge = state.ageInTicks;
        }

        public void remember(float[] values) {
            last = values;
        }
    }

    public static final class Renderer extends MobRenderer<WelveniaPrideEntity, State, WelveniaPrideModel> {
        /**
         * Weak keys let an entity's Memory go away once nothing else holds that entity.
         */
        private final Map<WelveniaPrideEntity, Memory> memories = new WeakHashMap<>();

        public Renderer(EntityRendererProvider.Context context) {
            super(context, new WelveniaPrideModel(context.bakeLayer(LAYER)), 0.7F);
            addLayer(new Glow(this));
            addLayer(new Membranes(this));
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(WelveniaPrideEntity entity, State state, float partialTicks) {
            super.extractRenderState(entity, state, partialTicks);
            state.phase = entity.phase();
            state.action = entity.action();
            // Adding the partial tick keeps effect timing smooth between server ticks.
            state.elapsed = entity.elapsed() + partialTicks;
            state.hurtTicks = Math.max(0.0F, entity.hurtTime - partialTicks);
            // action 9 is the defeat sequence
            if (state.action == 9) state.hasRedOverlay = false;
            // Cast origin and aim are made relative to the interpolated position, since drawing
            // happens in entity-local space.
            Vec3 base = entity.getPosition(partialTicks);
            state.origin = entity.castOrigin().subtract(base);
            state.aim = entity.castAim().subtract(base);
            state.forward = entity.castDirection();
            // Must follow the phase and action assignments, because prepare compares them with the
            // stored values.
            memories.computeIfAbsent(entity, ignored -> new Memory()).prepare(state);
        }

        @Override
        public Identifier getTextureLocation(State state) {
            return id("textures/entity/pride/pride.png");
        }

        @Override
        public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
            super.submit(state, pose, collector, camera);
            if (state.isInvisible) return;
            if (state.action == 9) {
                WelveniaVolumeMesh.submit(WelveniaPrideDefeat.effects(state.elapsed, state.origin, state.forward, getModel().defeatCore(state.forward)), pose, collector);
            } else if (state.deathTime == 0.0F && state.action != 0) {
                WelveniaVolumeMesh.submit(WelveniaPrideEffects.scene(state.phase, state.action, state.elapsed, state.origin, state.aim, state.forward, getModel().sockets(state.forward)), pose, collector);
            }
        }

        @Override
        protected AABB getBoundingBoxForCulling(WelveniaPrideEntity entity) {
            // Widens the culling box by 14 blocks when idle and 28 when acting, so effects that
            // reach far past the body are not culled.
            return super.getBoundingBoxForCulling(entity).inflate(entity.action() == 0 ? 14.0D : 28.0D);
        }

        @Override
        protected float getShadowRadius(State state) {
            // During defeat the shadow shrinks as vanish grows: a vanish of 0.5 gives 0.8 times
            // scale. Phase 2 uses 1.6 times scale, and anything else uses the 0.7 radius given to
            // the constructor.
            return state.action == 9
                ? 1.6F * state.scale * (1.0F - WelveniaPrideDefeat.pose(state.elapsed).vanish())
                : state.phase == 2 ? 1.6F * state.scale : super.getShadowRadius(state);
        }

        protected float getFlipDegrees() {
            return 0.0F;
        }

        @Override
        protected int getModelTint(State state) {
            return WelveniaSoldierClient.tint(state, super.getModelTint(state));
        }
    }

    private static final class Membranes extends RenderLayer<State, WelveniaPrideModel> {
        Membranes(Renderer parent) {
            super(parent);
        }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector, int light, State state, float limbSwing, float limbSwingAmount) {
            if (state.isInvisible) return;
            WelveniaPrideModel model = getParentModel();
            // Runs the animation again before building the faces, so the membranes follow the
            // current pose.
            model.setupAnim(state);
            WelveniaVolumeMesh.submit(WelveniaPrideMembranes.faces(model), pose, collector);
        }
    }

    /**
     * Draws the emissive texture through the eyes render type, so it ignores scene lighting.
     */
    private static final class Glow extends EyesLayer<State, WelveniaPrideModel> {
        Glow(Renderer parent) {
            super(parent);
        }

        public RenderType renderType() {
            return RenderTypes.eyes(id("textures/entity/pride/pride_emissive.png"));
        }
    }

    private WelveniaPrideClient() {
    }
}
