/*
 * Renders the eclipse Letheia entity on the client. Each frame, extractRenderState copies entity
 * data into the render state, with entity-relative cast positions. It then picks either the
 * entity's own motion or the motion of a blocking story scene, clamps the elapsed ticks, and
 * passes the state through a per-entity motion memory and the portrait capture. submit draws the
 * model, then either the cast effects or, in story scene 4, the defeat effects. Scene 4 also fades
 * the shadow, changes the culling box and replaces the emissive layer with a fading full-bright
 * pass.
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

public final class WelveniaEclipseLetheiaRenderer extends MobRenderer<
        WelveniaEclipseLetheiaEntity, WelveniaLetheiaRenderState, WelveniaEclipsePortraitModel> {
    /**
     * Baked in the constructor; createBodyLayer builds the definition for this location from the
     * JSON geometry.
     */
    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "letheia"), "v286_aspect");

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("welvenia", "textures/entity/eclipse_letheia/" + name + ".png");
    }

    private static final Identifier TEXTURE = texture("letheia");
    /**
     * The eyes render type over the emissive texture, used by GlowLayer for both its normal and
     * its defeat pass.
     */
    private static final RenderType GLOW = RenderTypes.eyes(texture("letheia_emissive"));

    /**
     * Keeps one motion memory per entity across frames; weak keys let an entry go once the entity
     * is no longer referenced elsewhere.
     */
    private final Map<WelveniaEclipseLetheiaEntity, WelveniaLetheiaMotionMemory> memories =
            new WeakHashMap<>();

    public WelveniaEclipseLetheiaRenderer(EntityRendererProvider.Context context) {
        // 0.36 is the base shadow radius, which getShadowRadius scales down during the defeat
        // scene.
        super(context, new WelveniaEclipsePortraitModel(context.bakeLayer(MODEL_LAYER)), 0.36F);
        addLayer(new GlowLayer(this));
    }

    @Override
    public WelveniaLetheiaRenderState createRenderState() {
        return new WelveniaLetheiaRenderState();
    }

    @Override
    public void extractRenderState(
            WelveniaEclipseLetheiaEntity entity,
            WelveniaLetheiaRenderState state,
            float partialTick
    ) {
        super.extractRenderState(entity, state, partialTick);
        state.storyScene = entity.getStoryScene();
        state.storyTick = entity.getStoryTick() + partialTick;
        // Cast points are stored relative to the entity's position because the pose stack in
        // submit is already at the entity.
        state.castOrigin = entity.getCastOrigin().subtract(entity.position());
        state.castCenter = entity.getCastCenter().subtract(entity.position());
        state.castDirection = entity.getCastDirection();
        double yaw = Math.toRadians(entity.yBodyRot);
        // Unit forward vector from the body yaw: 0 degrees gives (0, 0, 1) and 90 degrees gives
        // (-1, 0, 0).
        state.forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        state.action = entity.getMotion();
        state.serial = entity.getMotionSerial();
        state.duration = WelveniaLetheiaMotion.duration(state.action);
        // Clamped to the range 0 to duration: with a duration of 20, elapsed 19 plus 0.5 gives
        // 19.5, and elapsed 20 plus 0.7 gives 20.
        state.elapsedTicks = Math.min(state.duration,
                Math.max(0.0F, entity.getMotionElapsed() + partialTick));
        // A blocking story scene overrides the motion fields; here the elapsed value has an upper
        // clamp but no lower one.
        if (WelveniaLetheiaStory.blocking(entity.getStoryScene())) {
            state.action = WelveniaLetheiaStory.motion(entity.getStoryScene());
            // Offsetting by Integer.MIN_VALUE gives the story clip a serial of its own, distinct
            // from the entity's motion serial.
            state.serial = Integer.MIN_VALUE + entity.getStorySerial();
            state.duration = WelveniaLetheiaStory.duration(entity.getStoryScene());
            state.elapsedTicks = Math.min(state.duration,
                    entity.getStoryTick() + partialTick);
        }
        // In the defeat scene, zeroing deathTime and the red overlay turns off the base renderer's
        // death rotation and red damage tint, so the defeat effects control the look.
        if (state.storyScene == 4) {
            state.deathTime = 0.0F;
            state.hasRedOverlay = false;
        }
        // Hurt time counts down smoothly between ticks and never goes below zero.
        state.hurtTicks = Math.max(0.0F, entity.hurtTime - partialTick);
        // prepare runs only after every motion field above has its final value for this frame.
        memories.computeIfAbsent(entity, ignored -> new WelveniaLetheiaMotionMemory())
                .prepare(state);
        WelveniaAspectPortrait.capture(
                state, entity, entity.beat(), entity.age(), entity.serial(), entity.returnWindup(),
                entity.isAlive(), entity.tickCount, partialTick);
    }

    @Override
    public void submit(
            WelveniaLetheiaRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            CameraRenderState camera
    ) {
        // The model and its layers are drawn first; the volume effects below are added after them,
        // and only when the entity is visible.
        super.submit(state, poseStack, collector, camera);
        if (state.isInvisible) {
            return;
        }
        if (state.storyScene == 4) {
            // Animating here first means defeatHalo reads a pose that matches this state.
            getModel().setupAnim(state);
            WelveniaVolumeMesh.submit(WelveniaLetheiaDefeat.effects(
                    state.storyTick, Vec3.ZERO, state.forward,
                    getModel().defeatHalo(state.forward)), poseStack, collector);
            return;
        }
        // Outside the defeat scene, the cast effects follow the current action and elapsed ticks,
        // in entity-relative coordinates.
        WelveniaVolumeMesh.submit(WelveniaLetheiaEffects.cast(
                state.action, state.elapsedTicks, state.castOrigin, state.castCenter,
                state.castDirection), poseStack, collector);
    }
    @Override
    protected float getShadowRadius(WelveniaLetheiaRenderState state) {
        // In scene 4 the shadow shrinks as the vanish value rises: a vanish of 0.25 leaves 75
        // percent of the radius.
        return super.getShadowRadius(state)
                * (state.storyScene == 4 ? 1.0F - WelveniaLetheiaDefeat.vanish(state.storyTick) : 1.0F);
    }



    protected float getFlipDegrees() {
        return 0.0F;
    }

    @Override
    protected void scale(WelveniaLetheiaRenderState state, PoseStack poseStack) {
        // Uniform 0.96 scale on all three axes.
        poseStack.scale(0.96F, 0.96F, 0.96F);
    }

    @Override
    protected AABB getBoundingBoxForCulling(WelveniaEclipseLetheiaEntity entity) {
        // Motions 10 and above widen the box by 25 blocks horizontally and 8 vertically so that
        // far-reaching casts are not culled. This check comes before the scene 4 check, which adds
        // 4 and 3; otherwise a small margin is used.
        return entity.getMotion() >= 10
                ? entity.getBoundingBox().inflate(25.0D, 8.0D, 25.0D)
                : entity.getStoryScene() == 4
                ? entity.getBoundingBox().inflate(4.0D, 3.0D, 4.0D)
                : entity.getBoundingBox().inflate(0.8D, 1.0D, 0.65D);
    }

    @Override
    public Identifier getTextureLocation(WelveniaLetheiaRenderState state) {
        return TEXTURE;
    }

    public static LayerDefinition createBodyLayer() {
        return WelveniaEclipseLetheiaGeometry.createLayer();
    }

    /**
     * Emissive layer: it uses the normal eyes pass, except in the defeat scene, where the glow
     * fades out.
     */
    private static final class GlowLayer
            extends EyesLayer<WelveniaLetheiaRenderState, WelveniaEclipsePortraitModel> {
        private GlowLayer(WelveniaEclipseLetheiaRenderer parent) {
            super(parent);
        }

        public RenderType renderType() {
            return GLOW;
        }

        @Override
        public void submit(
                PoseStack poseStack,
                SubmitNodeCollector collector,
                int packedLight,
                WelveniaLetheiaRenderState state,
                float limbAngle,
                float limbDistance
        ) {
            if (state.storyScene != 4) {
                super.submit(poseStack, collector, packedLight, state, limbAngle, limbDistance);
                return;
            }
            float visibility = WelveniaLetheiaDefeat.glow(state.storyTick);
            // The glow stops drawing once the visibility falls below 0.005, or from story tick 138
            // onward.
            if (state.isInvisible || visibility < 0.005F || state.storyTick >= 138.0F) {
                return;
            }
            // Alpha scales with visibility: 0.5 gives 127, so the packed color is 0x7FFFFFFF.
            int alpha = (int) (255.0F * visibility);
            // Full-bright light, white tint faded by the defeat glow
            collector.submitModel(
                    getParentModel(), state, poseStack, GLOW,
                    15728880, OverlayTexture.NO_OVERLAY,
                    alpha << 24 | 0x00FFFFFF, null, 0, null
            );
        }
    }

    @Override
    protected int getModelTint(WelveniaLetheiaRenderState state) {
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }

}
