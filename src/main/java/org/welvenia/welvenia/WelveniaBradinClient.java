/*
 * Client-side setup and rendering for the warden mob. NeoForge events register its model layer and
 * renderer. Each frame the renderer copies the entity's action, timing, rage, hurt countdown and
 * cast vectors into State, runs a per-entity motion memory over that state, draws the model at
 * 1.3× with an emissive layer, and adds volumetric attack geometry while an action is running.
 * Cast positions are stored relative to the interpolated entity position, so they line up with a
 * pose stack already placed at the entity.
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
public final class WelveniaBradinClient
{
    /**
     * The same location is used to register the layer definition and to bake the model in
     * Renderer, so the two must stay matched.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(id("clockwork_warden"), "main");

    private WelveniaBradinClient()
    {
    }

    private static Identifier id(String path)
    {
        return Identifier.fromNamespaceAndPath("welvenia", path);
    }

    private static Identifier texture(String name)
    {
        return id("textures/entity/bradin/" + name + ".png");
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event)
    {
        event.registerLayerDefinition(LAYER, WelveniaBradinGeometry::layer);
    }

    @SubscribeEvent
    public static void renderer(EntityRenderersEvent.RegisterRenderers event)
    {
        event.registerEntityRenderer(WelveniaClockContent.type(WelveniaClockRoster.WARDEN), Renderer::new);
    }

    public static final class Renderer
            extends MobRenderer<WelveniaClockEntity, State, WelveniaBradinModel>
    {
        /**
         * Weak keys let an entity's motion memory be dropped once nothing else refers to the
         * entity.
         */
        private final Map<WelveniaClockEntity, WelveniaBradinMotion.Memory> memories = new WeakHashMap<>();

        public Renderer(EntityRendererProvider.Context context)
        {
            super(context, new WelveniaBradinModel(context.bakeLayer(LAYER)), 0.62F);
            this.addLayer(new Glow(this));
        }

        @Override
        public State createRenderState()
        {
            return new State();
        }

        @Override
        public void extractRenderState(WelveniaClockEntity entity, State state, float partialTick)
        {
            super.extractRenderState(entity, state, partialTick);
            state.action = entity.action();
            // Adding partialTick makes the action timer advance smoothly between ticks.
            state.elapsed = entity.elapsed() + partialTick;
            state.enraged = entity.enraged();
            // hurtTime counts down in ticks. Subtracting partialTick interpolates that countdown,
            // and the clamp keeps it at or above 0.
            state.hurtTicks = Math.max(0, entity.hurtTime - partialTick);
            Vec3 anchor = entity.getPosition(partialTick);
            // Made relative to the interpolated entity position, because the effect geometry is
            // drawn in the entity's local pose space.
            state.origin = entity.castOrigin().subtract(anchor);
            state.aim = entity.castAim().subtract(anchor);
            state.forward = entity.castDirection();
            // Called after every field above is set, so whatever prepare reads from the state is
            // current for this frame.
            this.memories.computeIfAbsent(entity, ignored -> new WelveniaBradinMotion.Memory()).prepare(state);
        }

        @Override
        public Identifier getTextureLocation(State state)
        {
            return WelveniaBradinClient.texture("bradin");
        }

        /**
         * A flip of zero keeps the body upright during the death animation instead of tipping it
         * over.
         */
        protected float getFlipDegrees()
        {
            return 0F;
        }

        @Override
        protected void scale(State state, PoseStack poseStack)
        {
            poseStack.scale(1.3F, 1.3F, 1.3F);
        }

        @Override
        protected int getModelTint(State state)
        {
            return WelveniaSoldierClient.tint(state, super.getModelTint(state));
        }

        @Override
        public void submit(
                State state,
                PoseStack poseStack,
                SubmitNodeCollector nodeCollector,
                CameraRenderState cameraState
        )
        {
            super.submit(state, poseStack, nodeCollector, cameraState);
            // Effects appear only while the mob is visible and not dying, and only when an action
            // is active (non-zero).
            if (!state.isInvisible && state.deathTime == 0 && state.action != 0)
            {
                WelveniaVolumeMesh.submit(
                        WelveniaClockGeometry.scene(
                                true,
                                state.action,
                                state.elapsed,
                                state.origin,
                                state.aim,
                                state.forward
                        ),
                        poseStack,
                        nodeCollector
                );
            }
        }

        @Override
        protected AABB getBoundingBoxForCulling(WelveniaClockEntity entity)
        {
            AABB base = super.getBoundingBoxForCulling(entity);
            // The culling box grows to 15 blocks during an action, so long-reaching effects keep
            // drawing when the body itself is off screen. When idle it grows by only 2.2.
            return base.inflate(entity.action() == 0 ? 2.2 : 15);
        }
    }

    public static final class State extends LivingEntityRenderState
    {
        public int action;
        public float elapsed;
        public float hurtTicks;
        public boolean enraged;
        public Vec3 origin = Vec3.ZERO;
        public Vec3 aim = Vec3.ZERO;
        /**
         * Defaults to +Z until extractRenderState fills in the entity's cast direction.
         */
        public Vec3 forward = new Vec3(0, 0, 1);
        public float[] blendFrom;
        public float blendWeight = 1;
        public WelveniaBradinMotion.Memory memory;
    }

    private static final class Glow
            extends EyesLayer<State, WelveniaBradinModel>
    {
        Glow(Renderer renderer)
        {
            super(renderer);
        }

        public RenderType renderType()
        {
            // The eyes render type draws the emissive texture without world lighting, so it stays
            // bright in the dark.
            return RenderTypes.eyes(WelveniaBradinClient.texture("bradin_emissive"));
        }
    }
}
