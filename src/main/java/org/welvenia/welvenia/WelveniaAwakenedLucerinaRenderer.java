/*
 * Draws the awakened Lucerina boss. Each frame, extractRenderState copies action timing, phase,
 * illusion, hurt and story-scene data from the entity into a WelveniaLucerinaRenderState, and
 * submit draws the portrait model from it. In story scene 4, for a non-illusion, submit also adds
 * volumetric defeat effects anchored to the model's sockets. The shadow radius, culling box,
 * texture choice and the GlowLayer emissive pass all branch on the same scene-4 and illusion
 * flags. Motion memory is held per entity in a WeakHashMap, so an entry lapses once nothing else
 * references that entity.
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

public final class WelveniaAwakenedLucerinaRenderer
        extends MobRenderer<WelveniaAwakenedLucerinaEntity, WelveniaLucerinaRenderState, WelveniaAwakenedPortraitModel> {

    /**
     * The constructor bakes the model from this layer, and createBodyLayer supplies the geometry
     * for it.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "lucerina"),
            "v286_aspect");

    private static final Identifier TEXTURE = texture("lucerina");
    private static final Identifier AWAKENED = texture("lucerina_awakened");
    private static final Identifier FEAR = texture("lucerina_fear");
    private static final Identifier ILLUSION = texture("lucerina_illusion");
    /**
     * Both branches of GlowLayer use this eyes render type: the normal pass and the faded defeat
     * pass.
     */
    private static final RenderType GLOW = RenderTypes.eyes(texture("lucerina_emissive"));

    /**
     * Weak keys keep this map from holding entities alive. Each entity gets its own Memory,
     * created on its first extraction and reused on later frames.
     */
    private final Map<WelveniaAwakenedLucerinaEntity, WelveniaLucerinaMotion.Memory> motionMemory =
            new WeakHashMap<>();

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath(
                "welvenia", "textures/entity/awakened_lucerina/" + name + ".png");
    }

    public WelveniaAwakenedLucerinaRenderer(EntityRendererProvider.Context context) {
        // 0.58 is the base shadow radius; getShadowRadius shrinks it during the defeat sequence.
        super(context, new WelveniaAwakenedPortraitModel(context.bakeLayer(MODEL_LAYER)), 0.58F);
        addLayer(new GlowLayer(this));
    }

    @Override
    public WelveniaLucerinaRenderState createRenderState() {
        return new WelveniaLucerinaRenderState();
    }

    @Override
    public void extractRenderState(WelveniaAwakenedLucerinaEntity entity, WelveniaLucerinaRenderState state,
            float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.action = entity.getLucerinaAction();
        // The duration is clamped to at least 1, so a zero or negative duration never reaches the
        // timing fields below.
        state.actionDuration = Math.max(1.0F, entity.getLucerinaActionDuration());
        // Remaining ticks are interpolated as ticks + 1 - partialTick and kept within 0..duration.
        // With ticks 10, partialTick 0.25 and duration 20, actionTicks is 10.75 and elapsedTicks
        // is 9.25.
        state.actionTicks = Math.min(state.actionDuration,
                Math.max(0.0F, entity.getLucerinaActionTicks() + 1.0F - partialTick));
        state.elapsedTicks = state.actionDuration - state.actionTicks;
        state.phase = entity.getLucerinaPhase();
        state.illusion = entity.isIllusion();
        state.hurt = entity.hurtTime > 0;
        // Counts hurt time down smoothly between ticks and never goes below zero.
        state.hurtTicks = Math.max(0.0F, entity.hurtTime - partialTick);
        state.storyScene = entity.getStoryScene();
        state.storyTick = entity.getStoryTick() + partialTick;
        double yaw = Math.toRadians(entity.yBodyRot);
        // Builds a horizontal unit vector from the body yaw: yaw 0 gives (0, 0, 1) and yaw 90
        // degrees gives (-1, 0, 0). The defeat effects and sockets are aimed along it.
        state.defeatForward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        // Story scene 4 is the defeat sequence.
        if (state.storyScene == 4 && !state.illusion) {
            // The defeat sequence draws its own fade, so skip the vanilla death tilt and red flash.
            state.deathTime = 0.0F;
            state.hasRedOverlay = false;
        }
        // Runs after the state fields above are filled, so the motion memory sees this frame's
        // action and story values.
        motionMemory.computeIfAbsent(entity, ignored -> new WelveniaLucerinaMotion.Memory()).prepare(state);
        // The portrait data captured here is what the model's setupAnim later reads through
        // WelveniaAspectPortrait.frame to choose between the smile and the diamonds.
        WelveniaAspectPortrait.capture(state, entity, entity.beat(), entity.age(), entity.serial(),
                entity.returnWindup(), entity.isAlive(), entity.tickCount, partialTick);
    }

    @Override
    public void submit(WelveniaLucerinaRenderState state, PoseStack pose, SubmitNodeCollector collector,
            CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        // Defeat effects are added only for a visible, non-illusion boss in story scene 4.
        if (state.isInvisible || state.illusion || state.storyScene != 4) {
            return;
        }
        // Poses the model from this state before reading the sockets, so the effects attach to the
        // current pose.
        model.setupAnim(state);
        WelveniaLucerinaDefeat.Sockets sockets = model.defeatSockets(state.defeatForward);
        // The effects are placed relative to Vec3.ZERO, which is the entity origin in the current
        // pose space.
        WelveniaVolumeMesh.submit(WelveniaLucerinaDefeat.effects(state.storyTick,
                Vec3.ZERO, state.defeatForward, sockets), pose, collector);
    }

    @Override
    protected float getShadowRadius(WelveniaLucerinaRenderState state) {
        if (state.storyScene != 4 || state.illusion) {
            return super.getShadowRadius(state);
        }
        // The shadow shrinks as the defeat pose vanishes: vanish 0.5 halves it, and vanish 1
        // removes it.
        return super.getShadowRadius(state)
                * (1.0F - WelveniaLucerinaDefeat.pose(state.storyTick).vanish());
    }

    @Override
    protected void scale(WelveniaLucerinaRenderState state, PoseStack pose) {
        // Uniform 1.25 scale. The culling boxes below are inflated well beyond the raw bounding
        // box.
        pose.scale(1.25F, 1.25F, 1.25F);
    }

    @Override
    protected AABB getBoundingBoxForCulling(WelveniaAwakenedLucerinaEntity entity) {
        // Scene 4 gets a larger box, so the defeat effects around the body are not culled early.
        if (entity.getStoryScene() == 4) {
            return entity.getBoundingBox().inflate(3.0D, 2.5D, 3.0D);
        }
        return entity.getBoundingBox().inflate(1.6D, 0.75D, 1.3D);
    }

    @Override
    public Identifier getTextureLocation(WelveniaLucerinaRenderState state) {
        // Order matters: an illusion always uses its own texture whatever the phase, then phase 3
        // or higher shows fear and phase 2 shows awakened.
        if (state.illusion) return ILLUSION;
        if (state.phase >= 3) return FEAR;
        if (state.phase >= 2) return AWAKENED;
        return TEXTURE;
    }

    public static LayerDefinition createBodyLayer() {
        return WelveniaAwakenedLucerinaGeometry.createLayer();
    }

    private static final class GlowLayer
            extends EyesLayer<WelveniaLucerinaRenderState, WelveniaAwakenedPortraitModel> {

        private GlowLayer(WelveniaAwakenedLucerinaRenderer renderer) {
            super(renderer);
        }

        @Override
        public RenderType renderType() {
            return GLOW;
        }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector, int packedLight,
                WelveniaLucerinaRenderState state, float yaw, float pitch) {
            if (state.storyScene != 4 || state.illusion) {
                super.submit(pose, collector, packedLight, state, yaw, pitch);
                return;
            }
            // During the defeat sequence the emissive layer fades with the scene's glow curve.
            float glow = WelveniaLucerinaDefeat.glow(state.storyTick);
            // Glow below 0.005, or at story tick 136 or later, draws nothing. Otherwise it draws
            // at full-bright packed light with alpha scaled by glow: glow 0.5 gives alpha 127, so
            // the colour is 0x7FFFFFFF.
            if (!state.isInvisible && glow >= 0.005F && state.storyTick < 136.0F) {
                collector.submitModel(this.getParentModel(), state, pose, GLOW, 15728880,
                        OverlayTexture.NO_OVERLAY, (int) (255.0F * glow) << 24 | 0xFFFFFF,
                        null, 0, null);
            }
        }
    }

    @Override
    protected int getModelTint(WelveniaLucerinaRenderState state) {
        // The default tint is passed to WelveniaSoldierClient, which returns the final tint.
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
