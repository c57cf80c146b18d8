/*
 * Renders the boss. extractRenderState copies the action timers, phase, story scene and facing
 * into the render state, then runs one Memory per entity for pose blending. submit draws the model
 * and, during a non-illusion defeat scene, adds volume effects placed at model sockets. That scene
 * also shrinks the shadow, enlarges the culling box, clears the death tint and swaps the normal
 * emissive layer for a fading glow. Textures are chosen by illusion and phase.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaLucerinaRenderer
        extends MobRenderer<WelveniaLucerinaEntity, WelveniaLucerinaRenderState, WelveniaLucerinaModel> {
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "lucerina"), "main");


    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath(
                "welvenia", "textures/entity/lucerina/" + name + ".png");
    }

    private static final Identifier TEXTURE = texture("lucerina");
    private static final Identifier AWAKENED = texture("lucerina_awakened");
    private static final Identifier FEAR = texture("lucerina_fear");
    private static final Identifier ILLUSION = texture("lucerina_illusion");
    private static final RenderType GLOW =
            RenderTypes.eyes(texture("lucerina_emissive"));

    /**
     * The weak keys let an entity's memory go once the entity is no longer referenced elsewhere,
     * and each entity keeps its own blending history.
     */
    private final Map<WelveniaLucerinaEntity, WelveniaLucerinaMotion.Memory>
            motionMemory = new WeakHashMap<>();

    public WelveniaLucerinaRenderer(EntityRendererProvider.Context context) {
        super(context, new WelveniaLucerinaModel(context.bakeLayer(MODEL_LAYER)), 0.58F);
        addLayer(new GlowLayer(this));
    }

    @Override
    public WelveniaLucerinaRenderState createRenderState() {
        return new WelveniaLucerinaRenderState();
    }

    @Override
    public void extractRenderState(
            WelveniaLucerinaEntity lucerina, WelveniaLucerinaRenderState state, float partialTick) {
        super.extractRenderState(lucerina, state, partialTick);
        state.action = lucerina.getLucerinaAction();
        state.actionDuration = Math.max(1.0F, lucerina.getLucerinaActionDuration());
        // The action counter counts down, so it is interpolated by adding 1 and subtracting
        // partialTick. For example, 10 remaining at partialTick 0.25 gives 10.75; with a duration
        // of 20 the elapsed time is then 9.25.
        state.actionTicks = Math.min(
                state.actionDuration,
                Math.max(0.0F, lucerina.getLucerinaActionTicks() + 1.0F - partialTick));
        state.elapsedTicks = state.actionDuration - state.actionTicks;
        state.phase = lucerina.getLucerinaPhase();
        state.illusion = lucerina.isIllusion();
        state.hurt = lucerina.hurtTime > 0;
        state.hurtTicks = Math.max(0.0F, lucerina.hurtTime - partialTick);
        state.storyScene = lucerina.getStoryScene();
        state.storyTick = lucerina.getStoryTick() + partialTick;
        // Forward vector on the horizontal plane from body yaw: yaw 0 gives (0, 0, 1) and yaw 90°
        // gives (-1, 0, 0).
        final double yaw = Math.toRadians(lucerina.yBodyRot);
        state.defeatForward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // This has to happen before prepare, which reads deathTime; clearing it keeps the scripted
        // defeat free of the red overlay and of forced full blend weight.
        if (state.storyScene == WelveniaLucerinaStory.DEFEAT && !state.illusion) {
            state.deathTime = 0.0F;
            state.hasRedOverlay = false;
        }
        // prepare must run last because it reads the action, phase, scene, elapsed ticks and
        // deathTime set above.
        motionMemory.computeIfAbsent(lucerina, ignored -> new WelveniaLucerinaMotion.Memory())
                .prepare(state);
    }

    @Override
    public void submit(WelveniaLucerinaRenderState state,
                       PoseStack poseStack,
                       SubmitNodeCollector collector,
                       CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        if (state.isInvisible || state.illusion || state.storyScene != WelveniaLucerinaStory.DEFEAT) {
            return;
        }
        // The model is posed for this state first so that the defeat sockets read current part
        // positions.
        getModel().setupAnim(state);
        WelveniaVolumeMesh.submit(
                WelveniaLucerinaDefeat.effects(
                        state.storyTick,
                        Vec3.ZERO,
                        state.defeatForward,
                        getModel().defeatSockets(state.defeatForward)),
                poseStack,
                collector);
    }

    @Override
    protected float getShadowRadius(WelveniaLucerinaRenderState state) {
        if (state.storyScene != WelveniaLucerinaStory.DEFEAT || state.illusion) {
            return super.getShadowRadius(state);
        }
        // The shadow shrinks as the figure vanishes; for example, a vanish of 0.75 leaves a
        // quarter of the radius.
        return super.getShadowRadius(state)
                * (1.0F - WelveniaLucerinaDefeat.pose(state.storyTick).vanish());
    }

    @Override
    protected void scale(WelveniaLucerinaRenderState state, PoseStack poseStack) {
        poseStack.scale(1.25F, 1.25F, 1.25F);
    }

    @Override
    protected AABB getBoundingBoxForCulling(WelveniaLucerinaEntity lucerina) {
        // The larger box during defeat keeps the spreading effects from being culled when the body
        // box leaves the view.
        return lucerina.getStoryScene() == WelveniaLucerinaStory.DEFEAT
                ? lucerina.getBoundingBox().inflate(3.0, 2.5, 3.0)
                : lucerina.getBoundingBox().inflate(1.6, 0.75, 1.3);
    }

    @Override
    public Identifier getTextureLocation(WelveniaLucerinaRenderState state) {
        if (state.illusion) {
            return ILLUSION;
        }
        // Illusion takes precedence over phase; phase 3 and above uses the fear texture, and phase
        // 2 uses the awakened one.
        if (state.phase >= 3) {
            return FEAR;
        }
        if (state.phase >= 2) {
            return AWAKENED;
        }
        return TEXTURE;
    }

    public static LayerDefinition createBodyLayer() {
        return WelveniaLucerinaGeometry.createLayer();
    }

    private static final class GlowLayer
            extends EyesLayer<WelveniaLucerinaRenderState, WelveniaLucerinaModel> {
        private GlowLayer(WelveniaLucerinaRenderer renderer) {
            super(renderer);
        }

        public RenderType renderType() {
            return GLOW;
        }

        @Override
        public void submit(PoseStack poseStack,
                           SubmitNodeCollector collector,
                           int packedLight,
                           WelveniaLucerinaRenderState state,
                           float xRot,
                           float yRot) {
            // In a non-illusion defeat only the fading glow is drawn, skipped when invisible,
            // below 0.005 or from tick 136 on. The alpha is 255 * amount, so 0.5 gives 127, placed
            // in the top byte over white.
            if (state.storyScene == WelveniaLucerinaStory.DEFEAT && !state.illusion) {
                final float amount = WelveniaLucerinaDefeat.glow(state.storyTick);
                if (!state.isInvisible && !(amount < 0.005F)
                        && !(state.storyTick >= 136.0F)) {
                    final int alpha = (int) (255.0F * amount);
                    collector.submitModel(
                            getParentModel(), state, poseStack, GLOW,
                            15728880,
                            OverlayTexture.NO_OVERLAY,
                            (alpha << 24) | 0x00FFFFFF,
                            null, 0, null);
                }
                // Returning here keeps the ordinary emissive layer from also drawing during
                // defeat.
                return;
            }
            super.submit(poseStack, collector, packedLight, state, xRot, yRot);
        }
    }

    @Override
    protected int getModelTint(WelveniaLucerinaRenderState state) {
        // The tint computation is delegated, using the parent tint as its base.
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
