/*
 * Client renderer shared by both boss profiles, with the profile choosing the model layer,
 * textures, shadow size and scale. Each frame extractRenderState copies the current motion into
 * the render state, or the scene's motion and timing while a blocking story scene runs. It also
 * turns cast points into offsets from the entity and lets a per-entity motion memory prepare
 * blending. submit draws the model, and during the defeat scene or actions 13 and 14 it adds
 * volume meshes. The Glow layer draws the emissive texture and fades it by alpha during defeat.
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
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaDemonBossRenderer<E extends WelveniaDemonBossEntity>
        extends MobRenderer<E, WelveniaDemonBossRenderState, WelveniaDemonBossModel> {
    private final int profile;
    private final float scale;
    private final Identifier texture;
    private final RenderType glow;
    /**
     * Keyed weakly by entity, so each boss instance keeps one memory that is dropped once nothing
     * else references the entity.
     */
    private final Map<E, WelveniaDemonBossMotionMemory> memories = new WeakHashMap<>();

    public static ModelLayerLocation layer(int profile) {
        return new ModelLayerLocation(
                Identifier.fromNamespaceAndPath("welvenia", WelveniaDemonBossProfile.id(profile)), "main");
    }

    /**
     * For Grimos with emissive set this gives "textures/entity/grimos/grimos_emissive.png".
     */
    private static Identifier texture(int profile, boolean emissive) {
        String id = WelveniaDemonBossProfile.id(profile);
        return Identifier.fromNamespaceAndPath("welvenia",
                "textures/entity/" + id + "/" + id + (emissive ? "_emissive" : "") + ".png");
    }

    public WelveniaDemonBossRenderer(EntityRendererProvider.Context context, int profile) {
        // The shadow radius is 3.1 for Grimos and 0.65 for the other profile.
        super(context, new WelveniaDemonBossModel(context.bakeLayer(layer(profile)), profile),
                profile == WelveniaDemonBossProfile.GRIMOS ? 3.1f : 0.65f);
        this.profile = profile;
        this.scale = WelveniaDemonBossGeometry.scale(profile);
        this.texture = texture(profile, false);
        this.glow = RenderTypes.eyes(texture(profile, true));
        addLayer(new Glow(this));
    }

    @Override
    public WelveniaDemonBossRenderState createRenderState() {
        return new WelveniaDemonBossRenderState();
    }

    @Override
    public void extractRenderState(E entity, WelveniaDemonBossRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.profile = profile;
        state.phase = entity.getBossPhase();
        state.action = entity.getMotion();
        state.serial = entity.getMotionSerial();
        state.duration = WelveniaDemonBossMotion.duration(profile, state.action);
        // Clamping to the duration keeps partial-tick interpolation from running past the end of
        // the motion.
        state.elapsedTicks = Math.min(state.duration, entity.getMotionElapsed() + partialTick);
        if (WelveniaDemonBossStory.blocking(entity.getStoryScene())) {
            // Story scenes take over the motion; their serials are offset so they never match a motion serial.
            state.action = WelveniaDemonBossStory.motion(entity.getStoryScene());
            state.serial = Integer.MIN_VALUE + entity.getStorySerial();
            state.duration = WelveniaDemonBossStory.duration(entity.getStoryScene());
            state.elapsedTicks = Math.min(state.duration, entity.getStoryTick() + partialTick);
        }
        state.storyScene = entity.getStoryScene();
        // Unlike elapsedTicks, the story time is not clamped, so defeat effects can read times
        // past the scene length.
        state.storyTick = entity.getStoryTick() + partialTick;
        double yaw = Math.toRadians(entity.yBodyRot);
        // Turns body yaw into a horizontal unit vector: yaw 0 gives (0,0,1) and yaw 90 gives
        // (-1,0,0).
        state.forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Subtracting the interpolated render position makes the cast points relative to the
        // entity origin of the pose stack.
        state.castOrigin = entity.castOrigin().subtract(state.x, state.y, state.z);
        state.castCenter = entity.castCenter().subtract(state.x, state.y, state.z);
        state.castDirection = entity.castDirection();
        // Clearing the death timer and red overlay keeps the standard dying tint and timing out of
        // the defeat scene, which animates the death itself.
        if (state.storyScene == WelveniaDemonBossStory.DEFEAT) {
            state.deathTime = 0f;
            state.hasRedOverlay = false;
        }
        state.hurtTicks = Math.max(0f, entity.hurtTime - partialTick);
        // A memory is created the first time an entity is seen, then prepares blending for the
        // filled-in state.
        memories.computeIfAbsent(entity, ignored -> new WelveniaDemonBossMotionMemory()).prepare(state);
    }

    @Override
    public void submit(WelveniaDemonBossRenderState state, PoseStack stack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        // The base renderer draws the body and layers first, and the effects below are added on
        // top.
        super.submit(state, stack, collector, camera);
        if (state.isInvisible) return;
        if (state.storyScene == WelveniaDemonBossStory.DEFEAT) {
            // Poses the model for this state before it is asked for defeat sockets.
            model.setupAnim(state);
            WelveniaVolumeMesh.submit(WelveniaDemonBossDefeat.effects(profile, state.storyTick, Vec3.ZERO,
                    state.forward, model.defeatSockets(state.forward)), stack, collector);
        } else if (state.action == 13 || state.action == 14) {
            WelveniaVolumeMesh.submit(WelveniaDemonBossEffects.effects(profile, state.action, state.elapsedTicks,
                    state.castOrigin, state.castCenter, state.castDirection), stack, collector);
        }
    }

    @Override
    protected float getShadowRadius(WelveniaDemonBossRenderState state) {
        // The shadow shrinks as the defeat pose's vanish value rises, and disappears at vanish 1.
        return super.getShadowRadius(state) * (state.storyScene == WelveniaDemonBossStory.DEFEAT
                ? 1f - WelveniaDemonBossDefeat.pose(state.storyTick).vanish() : 1f);
    }

    @Override
    protected void scale(WelveniaDemonBossRenderState state, PoseStack stack) {
        // Grimos grows 3.5 percent per phase above 1, so phase 3 renders at 1.07 times the
        // geometry scale.
        float phase = profile == WelveniaDemonBossProfile.GRIMOS ? 1f + (state.phase - 1) * 0.035f : 1f;
        stack.scale(scale * phase, scale * phase, scale * phase);
    }

    protected float getFlipDegrees() {
        return 0f;
    }

    @Override
    protected net.minecraft.world.phys.AABB getBoundingBoxForCulling(E entity) {
        // Motions 13 and up get a box inflated by 26, 12 and 26, so wide effects stay drawn while
        // the body is off screen.
        return entity.getMotion() >= 13
                ? entity.getBoundingBox().inflate(26, 12, 26)
                : entity.getBoundingBox().inflate(profile == WelveniaDemonBossProfile.GRIMOS ? 6 : 2.2,
                profile == WelveniaDemonBossProfile.GRIMOS ? 8 : 2.4,
                profile == WelveniaDemonBossProfile.GRIMOS ? 12 : 3);
    }

    @Override
    public Identifier getTextureLocation(WelveniaDemonBossRenderState state) {
        return texture;
    }

    /**
     * Emissive overlay that uses the profile's glow render type instead of the base texture.
     */
    private final class Glow extends EyesLayer<WelveniaDemonBossRenderState, WelveniaDemonBossModel> {
        Glow(WelveniaDemonBossRenderer<E> renderer) {
            super(renderer);
        }

        public RenderType renderType() {
            return glow;
        }

        @Override
        public void submit(PoseStack stack, SubmitNodeCollector collector, int light,
                           WelveniaDemonBossRenderState state, float yaw, float pitch) {
            // Outside the defeat scene the standard eyes-layer drawing is used unchanged.
            if (state.storyScene != WelveniaDemonBossStory.DEFEAT) {
                super.submit(stack, collector, light, state, yaw, pitch);
                return;
            }
            // During the defeat scene the glow fades out through its alpha.
            float gleam = WelveniaDemonBossDefeat.glow(state.storyTick);
            // The fade-out ends when the glow drops below 0.005 or the story time reaches 156
            // ticks, whichever comes first.
            if (state.isInvisible || gleam < 0.005f || state.storyTick >= 156f) return;
            collector.submitModel(getParentModel(), state, stack, glow, 15_728_880,
                    OverlayTexture.NO_OVERLAY, ((int) (255 * gleam) << 24) | 0xffffff, null, 0, null);
        }
    }

    @Override
    protected int getModelTint(WelveniaDemonBossRenderState state) {return WelveniaSoldierClient.tint(state, super.getModelTint(state));}
}
