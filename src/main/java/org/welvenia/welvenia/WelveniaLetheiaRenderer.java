/*
 * Draws the Letheia mob. Each frame, extractRenderState copies the entity's scene, motion and cast
 * data into a WelveniaLetheiaRenderState, and submit then draws the baked model, an emissive glow
 * layer and volume-mesh effects from that state. A blocking story scene overrides the combat
 * motion fields. The DEFEAT scene swaps the cast effects for defeat effects, fades the glow and
 * shrinks the shadow. Each entity has a motion memory, kept in a weak map, which is prepared with
 * the state after every other field has been set.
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

public final class WelveniaLetheiaRenderer extends MobRenderer<WelveniaLetheiaEntity, WelveniaLetheiaRenderState, WelveniaLetheiaModel> {
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "letheia"), "main");
    private static final Identifier TEXTURE = texture("letheia");
    private static final RenderType GLOW = RenderTypes.eyes(texture("letheia_emissive"));
    /**
     * The weak keys let an entity's memory be collected once nothing else references the entity,
     * and computeIfAbsent creates the memory on the entity's first render.
     */
    private final Map<WelveniaLetheiaEntity, WelveniaLetheiaMotionMemory> memories = new WeakHashMap<>();

    private static Identifier texture(String name) { return Identifier.fromNamespaceAndPath("welvenia", "textures/entity/letheia/" + name + ".png"); }

    public WelveniaLetheiaRenderer(EntityRendererProvider.Context context) {
        super(context, new WelveniaLetheiaModel(context.bakeLayer(MODEL_LAYER)), .36F);
        addLayer(new GlowLayer(this));
    }

    @Override public WelveniaLetheiaRenderState createRenderState() { return new WelveniaLetheiaRenderState(); }

    @Override public void extractRenderState(WelveniaLetheiaEntity entity, WelveniaLetheiaRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.storyScene = entity.getStoryScene();
        state.storyTick = entity.getStoryTick() + partialTick;
        // Cast points are stored as offsets from the entity's position, the same frame as the
        // Vec3.ZERO origin used for the defeat effects.
        state.castOrigin = entity.getCastOrigin().subtract(entity.position());
        state.castCenter = entity.getCastCenter().subtract(entity.position());
        state.castDirection = entity.getCastDirection();
        double radians = Math.toRadians(entity.yBodyRot);
        // This is a horizontal unit vector for the body yaw: 0 degrees gives (0, 0, 1) and 90
        // degrees gives (-1, 0, 0).
        state.forward = new Vec3(-Math.sin(radians), 0, Math.cos(radians));
        state.action = entity.getMotion();
        state.serial = entity.getMotionSerial();
        state.duration = WelveniaLetheiaMotion.duration(state.action);
        // The partial tick smooths progress between ticks, and the clamp keeps the value in
        // 0..duration so effects never sample past the motion's end.
        state.elapsedTicks = Math.min(state.duration, Math.max(0, entity.getMotionElapsed() + partialTick));
        // Every scene from INTRO through DEFEAT takes over the motion fields, and for DEFEAT the
        // story motion code is 0.
        if (WelveniaLetheiaStory.blocking(entity.getStoryScene())) {
            state.action = WelveniaLetheiaStory.motion(entity.getStoryScene());
            // Story serials are offset away from ordinary combat motion serials.
            state.serial = Integer.MIN_VALUE + entity.getStorySerial();
            state.duration = WelveniaLetheiaStory.duration(entity.getStoryScene());
            state.elapsedTicks = Math.min(state.duration, entity.getStoryTick() + partialTick);
        }
        if (state.storyScene == WelveniaLetheiaStory.DEFEAT) {
            // The defeat scene replaces the regular mob death animation and red overlay.
            state.deathTime = 0;
            state.hasRedOverlay = false;
        }
        state.hurtTicks = Math.max(0, entity.hurtTime - partialTick);
        // This runs last so the memory sees the final action, serial and timing, including any
        // story overrides.
        memories.computeIfAbsent(entity, ignored -> new WelveniaLetheiaMotionMemory()).prepare(state);
    }

    @Override public void submit(WelveniaLetheiaRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        // An invisible mob still gets the base pass from super but no effect meshes.
        if (state.isInvisible) return;
        if (state.storyScene == WelveniaLetheiaStory.DEFEAT) {
            // The model is posed for this state before defeatHalo is asked for the halo, and the
            // early return skips the cast effects during defeat.
            model.setupAnim(state);
            WelveniaVolumeMesh.submit(WelveniaLetheiaDefeat.effects(state.storyTick,
                Vec3.ZERO, state.forward, model.defeatHalo(state.forward)), pose, collector);
            return;
        }
        WelveniaVolumeMesh.submit(WelveniaLetheiaEffects.cast(state.action, state.elapsedTicks,
            state.castOrigin, state.castCenter, state.castDirection), pose, collector);
    }

    @Override protected float getShadowRadius(WelveniaLetheiaRenderState state) {
        // During DEFEAT the shadow shrinks by the vanish fraction and disappears entirely when
        // vanish reaches 1.
        return super.getShadowRadius(state) * (state.storyScene == WelveniaLetheiaStory.DEFEAT
            ? 1F - WelveniaLetheiaDefeat.vanish(state.storyTick) : 1F);
    }

    /**
     * A zero flip angle means no death tilt is applied.
     */
    protected float getFlipDegrees() { return 0; }
    @Override protected void scale(WelveniaLetheiaRenderState state, PoseStack pose) { pose.scale(.96F, .96F, .96F); }
    @Override protected AABB getBoundingBoxForCulling(WelveniaLetheiaEntity entity) {
        // Motion codes 10 and up widen the culling box by 25 blocks on each horizontal side and 8
        // blocks vertically, so the mob is still rendered when only a point that far away is in
        // view.
        if (entity.getMotion() >= 10) return entity.getBoundingBox().inflate(25, 8, 25);
        return entity.getStoryScene() == WelveniaLetheiaStory.DEFEAT
            ? entity.getBoundingBox().inflate(4, 3, 4)
            : entity.getBoundingBox().inflate(.8, 1, .65);
    }
    @Override public Identifier getTextureLocation(WelveniaLetheiaRenderState state) { return TEXTURE; }

    public static LayerDefinition createBodyLayer() { return WelveniaLetheiaGeometry.createLayer(); }

    private static final class GlowLayer extends EyesLayer<WelveniaLetheiaRenderState, WelveniaLetheiaModel> {
        private GlowLayer(WelveniaLetheiaRenderer renderer) { super(renderer); }
        public RenderType renderType() { return GLOW; }
        /**
         * Outside DEFEAT this is the plain EyesLayer pass.
         */
        @Override public void submit(PoseStack pose, SubmitNodeCollector collector, int light, WelveniaLetheiaRenderState state, float bodyYaw, float bodyPitch) {
            if (state.storyScene != WelveniaLetheiaStory.DEFEAT) {
                super.submit(pose, collector, light, state, bodyYaw, bodyPitch);
                return;
            }
            float alpha = WelveniaLetheiaDefeat.glow(state.storyTick);
            // Near-zero alpha is skipped, and nothing is drawn from tick 138 on.
            if (state.isInvisible || alpha < .005F || state.storyTick >= 138F) return;
            // The light value 0x00F000F0 is full-bright, and the tint is white with alpha in its
            // top byte: alpha 0.5 gives (int) 127.5 = 127, so the tint is 0x7FFFFFFF.
            collector.submitModel(getParentModel(), state, pose, GLOW, 0x00F000F0,
                OverlayTexture.NO_OVERLAY, ((int) (255F * alpha) << 24) | 0x00FFFFFF, null,
                0, null);
        }
    }
    @Override protected int getModelTint(WelveniaLetheiaRenderState state) { return WelveniaSoldierClient.tint(state, super.getModelTint(state)); }
}
