/*
 * Renders boss entities, with a profile number choosing the model layer, base and emissive
 * textures, scale, and motion durations. Each frame extractRenderState copies phase, motion,
 * serial and elapsed time into the render state; while a story scene runs, the scene's motion,
 * serial, duration and tick replace those values. A per-entity WelveniaArteonMotionMemory, kept in
 * a WeakHashMap so an entry can go once its entity is no longer referenced, then prepares the
 * state. A Glow eyes layer draws the emissive texture over the base model.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

public final class WelveniaArteonRenderer<E extends WelveniaArteonEntity>
        extends MobRenderer<E, WelveniaArteonRenderState, WelveniaArteonModel> {
    private final int profile;
    private final float scale;
    private final Identifier texture;
    private final RenderType glow;
    private final Map<E, WelveniaArteonMotionMemory> memories = new WeakHashMap<>();

    /**
     * Layer id is the profile's id under the welvenia namespace; the model must be registered
     * under the same location.
     */
    public static ModelLayerLocation layer(int profile) {
        return new ModelLayerLocation(Identifier.fromNamespaceAndPath(
                "welvenia",
                WelveniaArteonProfile.id(profile)
        ), "main");
    }

    /**
     * Gives textures/entity/<id>/<id>.png, or <id>_emissive.png for the glow texture.
     */
    private static Identifier texture(int profile, boolean emissive) {
        String id = WelveniaArteonProfile.id(profile);
        return Identifier.fromNamespaceAndPath(
                "welvenia",
                "textures/entity/" + id + "/" + id + (emissive ? "_emissive" : "") + ".png"
        );
    }

    public WelveniaArteonRenderer(EntityRendererProvider.Context context, int profile) {
        super(context, new WelveniaArteonModel(
                context.bakeLayer(layer(profile)),
                profile
        ), 0.6F);
        this.profile = profile;
        this.scale = WelveniaArteonGeometry.scale(profile);
        this.texture = texture(profile, false);
        // The eyes render type draws the emissive texture unaffected by world light.
        this.glow = RenderTypes.eyes(texture(profile, true));
        addLayer(new Glow(this));
    }

    @Override
    public WelveniaArteonRenderState createRenderState() {
        return new WelveniaArteonRenderState();
    }

    @Override
    public void extractRenderState(
            E entity,
            WelveniaArteonRenderState state,
            float partialTick
    ) {
        super.extractRenderState(entity, state, partialTick);
        state.profile = profile;
        state.phase = entity.getBossPhase();
        state.action = entity.getMotion();
        state.serial = entity.getMotionSerial();
        state.duration = WelveniaArteonMotion.duration(profile, state.action);
        // Clamped so interpolation never runs past the motion's end: duration 20, elapsed 20 and
        // partialTick 0.5 gives 20.
        state.elapsedTicks = Math.min(
                (float) state.duration,
                (float) entity.getMotionElapsed() + partialTick
        );
        // A running story scene overrides the ordinary motion entirely.
        if (entity.getStoryScene() != WelveniaArteonStory.NONE) {
            state.action = WelveniaArteonStory.motion(entity.getStoryScene());
            // Encounter serials count from 1 upward, so adding Integer.MIN_VALUE keeps story
            // serials negative and apart from any non-negative motion serial.
            state.serial = Integer.MIN_VALUE + entity.getStorySerial();
            state.duration = WelveniaArteonStory.duration(entity.getStoryScene());
            state.elapsedTicks = Math.min(
                    (float) state.duration,
                    (float) entity.getStoryTick() + partialTick
            );
        }
        // Smooth countdown of the hurt flash between ticks, floored at zero.
        state.hurtTicks = Math.max(0.0F, (float) entity.hurtTime - partialTick);
        // Runs last so the memory sees the final action, serial and elapsed values, story
        // overrides included.
        memories.computeIfAbsent(entity, ignored ->
                new WelveniaArteonMotionMemory()
        ).prepare(state);
    }

    @Override
    protected void scale(WelveniaArteonRenderState state, PoseStack stack) {
        // Per-profile scale from WelveniaArteonGeometry.
        float value = scale * 1.0F;
        stack.scale(
                value,
                value,
                value
        );
    }

    @Override
    protected float getFlipDegrees() {
        // Zero flip degrees keeps the dying model upright instead of tipping it over.
        return 0.0F;
    }

    @Override
    protected AABB getBoundingBoxForCulling(E entity) {
        // Culling box padded by 4.5 horizontally and 2.6 vertically so parts reaching past the
        // hitbox do not vanish at screen edges.
        return entity.getBoundingBox().inflate(
                4.5,
                2.6,
                4.5
        );
    }

    @Override
    public Identifier getTextureLocation(WelveniaArteonRenderState state) {
        return texture;
    }

    /**
     * Inner class so renderType can return the outer renderer's glow type.
     */
    private final class Glow
            extends EyesLayer<WelveniaArteonRenderState, WelveniaArteonModel> {
        Glow(WelveniaArteonRenderer<E> renderer) {
            super(renderer);
        }

        @Override
        public RenderType renderType() {
            return glow;
        }
    }

    @Override
    protected int getModelTint(WelveniaArteonRenderState state) {
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
