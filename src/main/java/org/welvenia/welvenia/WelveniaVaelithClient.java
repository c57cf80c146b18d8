/*
 * Registers the Vaelith model layer and renderer on the client, then draws the boss from a
 * per-frame render state. `extractRenderState` copies action, phase and elapsed time from the
 * entity. During action 6 it also stores frozen snapshots in a per-entity trail, one at most every
 * 3 ticks, keeping up to 6 that each live 16 ticks. `submit` draws each stored snapshot as a
 * fading translucent copy, offset from the live position, and then draws the live body.
 * `Model.setupAnim` poses the parts from `WelveniaVaelithPose`, then adds head tracking,
 * action-specific overrides and idle sway on top.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaVaelithClient {
    /**
     * The same location both registers the layer definition and bakes the model in the renderer,
     * so the two must stay identical.
     */
    private static final ModelLayerLocation LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "vaelith"), "main");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/shattered_master.png");
    static final float SCALE = 1.25F;
    private WelveniaVaelithClient() {}

    @SubscribeEvent public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) { event.registerLayerDefinition(LAYER, WelveniaVaelithClient::layer); }
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event) { event.registerEntityRenderer(Welvenia.VAELITH_ENTITY.get(), Renderer::new); }

    /**
     * Carries entity data from extraction to drawing and posing; `ghosts` starts as an empty list
     * so `submit` has nothing to loop over before the first extraction, and a `ghostAlpha` above
     * zero marks a state as a trail snapshot.
     */
    public static final class State extends LivingEntityRenderState { int action; int phase; float elapsed; float ghostAlpha; double anchorX, anchorY, anchorZ; List<Ghost> ghosts = List.of(); }
    private record Ghost(State state, double x, double y, double z, float born) {}
    /**
     * `sample` starts at -100 so the first check passes at once, e.g. tickCount 0 gives 0 - (-100)
     * = 100 >= 3.
     */
    private static final class Trail { int sample = -100; final Deque<Ghost> ghosts = new ArrayDeque<>(); }

    private static final class Renderer extends MobRenderer<WelveniaVaelithEntity, State, Model> {
        /**
         * Weak keys let an entity's trail disappear once nothing else references the entity.
         */
        private final Map<WelveniaVaelithEntity, Trail> trails = new WeakHashMap<>();
        Renderer(EntityRendererProvider.Context context) { super(context, new Model(context.bakeLayer(LAYER)), 0.6F); }
        public State createRenderState() { return new State(); }
        public void extractRenderState(WelveniaVaelithEntity entity, State state, float partial) {
            super.extractRenderState(entity, state, partial);
            state.action = entity.action();
            state.phase = entity.phase();
            // Adding the partial tick keeps animation smooth between ticks, e.g. elapsed 40 at
            // partial 0.5 becomes 40.5.
            state.elapsed = entity.elapsed() + partial;
            state.ghostAlpha = 0F;
            // The live position is kept so `submit` can offset each ghost by its own stored
            // position minus this anchor.
            state.anchorX = state.x; state.anchorY = state.y; state.anchorZ = state.z;
            Trail trail = trails.computeIfAbsent(entity, ignored -> new Trail());
            // Drops ghosts older than 16 ticks (born 100, now 117 gives 17 > 16) and ghosts born
            // after the current age, which happens if the age value restarts.
            trail.ghosts.removeIf(ghost -> state.ageInTicks - ghost.born() > 16.0F || state.ageInTicks < ghost.born());
            // A snapshot is taken only while alive, in action 6, inside the spiral's trailing
            // window, and at least 3 ticks after the last sample.
            if (entity.isAlive() && state.action == 6 && WelveniaVaelithSpiral.trailing(entity.elapsed()) && entity.tickCount - trail.sample >= 3) {
                // A second extraction into a new State gives an independent snapshot; the fields
                // below strip the name, score, outline, overlays, shadow and leashes so only the
                // body is drawn.
                State frozen = new State();
                super.extractRenderState(entity, frozen, partial);
                frozen.action = state.action;
                frozen.phase = state.phase;
                frozen.elapsed = state.elapsed;
                frozen.ghostAlpha = 1.0F;
                frozen.nameTag = null;
                frozen.scoreText = null;
                frozen.outlineColor = 0;
                frozen.lightCoords = 15728880;
                frozen.hasRedOverlay = false;
                frozen.displayFireAnimation = false;
                frozen.shadowRadius = 0.0F;
                frozen.shadowPieces.clear();
                frozen.leashStates = List.of();
                // The birth time is the current age, which later drives both expiry and the fade.
                trail.ghosts.addLast(new Ghost(frozen, state.x, state.y, state.z, state.ageInTicks));
                trail.sample = entity.tickCount;
                while (trail.ghosts.size() > 6) trail.ghosts.removeFirst();
            }
            // A dead entity leaves no ghosts behind.
            if (!entity.isAlive()) trail.ghosts.clear();
            // Copying decouples the render state from later changes to the deque.
            state.ghosts = List.copyOf(trail.ghosts);
        }
        public Identifier getTextureLocation(State state) { return TEXTURE; }
        protected AABB getBoundingBoxForCulling(WelveniaVaelithEntity entity) {
            // The culling box is widened by 10 blocks horizontally during action 6 so that the
            // trail stays drawn; ghosts are only submitted through the live entity.
            return entity.getBoundingBox().inflate(entity.action() == 6 ? 10 : 1.8, 1.5, entity.action() == 6 ? 10 : 1.8);
        }
        protected void scale(State state, PoseStack pose) { pose.scale(SCALE, SCALE, SCALE); }
        protected int getModelTint(State state) {
            // Ghost alpha scales into the top byte over a fixed colour: alpha 1 gives 112, alpha
            // 0.5 gives 56.
            if (state.ghostAlpha > 0.0F) return ((int) (state.ghostAlpha * 112.0F) << 24) | 0xA9D9F5;
            // Outside ghosts the tint is opaque and changes colour only in phase 3.
            return state.phase == 3 ? 0xFFF3EAFF : 0xFFFFFFFF;
        }
        protected RenderType getRenderType(State state, boolean body, boolean translucent, boolean outline) {
            // A translucent type is needed for the alpha in `getModelTint` to show.
            if (state.ghostAlpha > 0.0F) return RenderTypes.entityTranslucent(TEXTURE);
            return super.getRenderType(state, body, translucent, outline);
        }
        public void submit(State state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
            for (Ghost ghost : state.ghosts) {
                // Ghosts younger than 0.75 ticks are skipped so a new snapshot does not overlap
                // the live body.
                if (state.ageInTicks - ghost.born() < 0.75F) continue;
                // The fade is linear over 16 ticks, so age 8 gives 0.5; the 0.01 floor keeps alpha
                // positive, which keeps the ghost branch in the tint and the render type.
                ghost.state().ghostAlpha = Math.max(0.01F, 1.0F - (state.ageInTicks - ghost.born()) / 16.0F);
                pose.pushPose();
                // The pose is already at the live entity, so only the world offset from the anchor
                // is applied.
                pose.translate(ghost.x() - state.anchorX, ghost.y() - state.anchorY, ghost.z() - state.anchorZ);
                super.submit(ghost.state(), pose, nodes, camera);
                pose.popPose();
            }
            // The live body is submitted after every ghost.
            super.submit(state, pose, nodes, camera);
        }
    }

    static final class Model extends EntityModel<State> {
        final ModelPart root, body, head, left, right, forearm, wrist, rapier, capeL, capeR, legL, legR, faceShard, beltMask;
        final ModelPart[] mirrors = new ModelPart[3];
        Model(ModelPart root) {
            super(root);
            this.root = root;
            body = root.getChild("body"); head = body.getChild("head"); faceShard = head.getChild("face_fragment");
            beltMask = body.getChild("belt_mask"); left = body.getChild("left_arm"); right = body.getChild("right_arm");
            forearm = right.getChild("forearm"); wrist = forearm.getChild("wrist"); rapier = wrist.getChild("rapier");
            capeL = body.getChild("cape_left"); capeR = body.getChild("cape_right");
            legL = root.getChild("left_leg"); legR = root.getChild("right_leg");
            for (int i = 0; i < 3; i++) mirrors[i] = root.getChild("mirror_" + i);
        }
        private void angles(ModelPart part, WelveniaVaelithPose.Angles angles) { part.xRot = angles.x(); part.yRot = angles.y(); part.zRot = angles.z(); }
        public void setupAnim(State state) {
            // Resetting first is required because several lines below add to the part offsets and
            // rotations, which would otherwise build up over frames.
            root.getAllParts().forEach(ModelPart::resetPose);
            // Leg swing follows the walk cycle with its amplitude capped at 0.48, and it drops to
            // 18% while any action runs.
            float movement = Mth.cos(state.walkAnimationPos * 0.7F) * Math.min(0.48F, state.walkAnimationSpeed * 0.7F);
            if (state.action != 0) movement *= 0.18F;
            WelveniaVaelithPose.Pose pose = WelveniaVaelithPose.at(state.action, state.elapsed, state.ageInTicks, movement);
            angles(body, pose.body()); angles(right, pose.upper()); angles(forearm, pose.elbow()); angles(wrist, pose.wrist()); angles(left, pose.left());
            // Head yaw is clamped to ±55°, scaled to 60% and offset against the body twist; e.g.
            // 30° gives about 0.314 rad minus body y.
            head.yRot = Mth.clamp(state.yRot, -55.0F, 55.0F) * Mth.DEG_TO_RAD * 0.6F - pose.body().y();
            head.xRot = Mth.clamp(state.xRot, -28.0F, 28.0F) * Mth.DEG_TO_RAD * 0.3F - pose.body().x();
            head.zRot = 0.1F + Mth.sin(state.ageInTicks * 0.018F) * 0.025F;
            if (state.action == 5) {
                // Action 5 overrides the head: it tilts over elapsed 36–70 and straightens its
                // roll over 78–104.
                head.xRot = 0.26F - 0.31F * WelveniaVaelithStory.ease((state.elapsed - 36F) / 34F);
                head.yRot = -pose.body().y() * 0.7F;
                head.zRot = 0.09F * (1F - WelveniaVaelithStory.ease((state.elapsed - 78F) / 26F));
            }
            // The face fragment shifts further as the phase rises, e.g. phase 3 moves it 0.2 in x
            // and -0.16 in z, plus a small drift.
            faceShard.x += (state.phase - 1) * 0.1F + Mth.sin(state.ageInTicks * 0.035F) * 0.035F;
            faceShard.z -= Math.max(0, state.phase - 1) * 0.08F;
            beltMask.zRot += Mth.sin(state.ageInTicks * 0.028F) * 0.025F;
            ModelPart leftForearm = left.getChild("forearm");
            // The left forearm bends an extra 0.42 during action 3; action 5 adds a raise that
            // eases in from 36 and out from 78.
            leftForearm.xRot = -0.28F - (state.action == 3 ? 0.42F : 0.0F);
            if (state.action == 5) {
                leftForearm.xRot -= 0.52F * WelveniaVaelithStory.ease((state.elapsed - 36F) / 24F) * (1F - WelveniaVaelithStory.ease((state.elapsed - 78F) / 24F));
            }
            ModelPart hand = leftForearm.getChild("hand");
            for (int i = 0; i < 4; i++) hand.getChild("finger_" + i).xRot = 0.14F + Mth.sin(state.ageInTicks * 0.022F + i * 0.8F) * 0.025F;
            // `&&` binds before `||`, so the mask shows in action 3, or in action 5 before elapsed
            // 102.
            hand.getChild("memory_mask").visible = state.action == 3
                    || state.action == 5 && state.elapsed < 102F;
            hand.getChild("memory_mask").y += Mth.sin(state.ageInTicks * 0.045F) * 0.15F;
            legL.xRot = pose.legL(); legR.xRot = pose.legR(); legL.zRot = 0.04F; legR.zRot = -0.04F;
            capeL.xRot = pose.cape(); capeR.xRot = pose.cape() + Mth.sin(state.ageInTicks * 0.045F) * 0.035F;
            capeL.zRot = -0.05F - Math.abs(movement) * 0.08F; capeR.zRot = 0.05F + Math.abs(movement) * 0.08F;
            body.getChild("coat_tail_-1").xRot = 0.09F + Math.abs(movement) * 0.19F; body.getChild("coat_tail_1").xRot = 0.09F + Math.abs(movement) * 0.19F;
            for (int i = 0; i < 3; i++) {
                ModelPart mirror = mirrors[i];
                mirror.visible = true;
                // Each mirror bobs on its own phase offset, and the bobbing runs faster in phase
                // 3.
                float phase = state.ageInTicks * (state.phase == 3 ? 0.055F : 0.025F) + i * 2.0F;
                mirror.y += Mth.sin(phase) * 0.35F;
                // Mirror 0 spreads toward -x and the others toward +x, 0.45 per phase above 1.
                mirror.x += (i == 0 ? -1 : 1) * Math.max(0, state.phase - 1) * 0.45F;
                mirror.zRot += Mth.sin(phase * 0.7F) * 0.12F;
                mirror.yRot += Mth.sin(phase * 0.5F) * 0.15F;
                if (state.action == 3) mirror.x += Mth.sin(phase) * 0.6F;
                if (state.action == 5) {
                    // In action 5 mirrors stay hidden until elapsed 78; over the next 25 ticks the
                    // x spread grows from 0.45 to 1.2 times, while the lift and twist settle to
                    // zero.
                    float gather = WelveniaVaelithStory.ease((state.elapsed - 78F) / 25F);
                    mirror.visible = state.elapsed >= 78F;
                    mirror.x *= 0.45F + 0.75F * gather;
                    mirror.y += 1.1F * (1F - gather);
                    mirror.yRot += 0.9F * (1F - gather);
                    mirror.zRot += (1F - gather) * (i == 0 ? -0.45F : 0.45F);
                }
            }
        }
    }

    /**
     * Geometry comes from the shared `WelveniaShatteredMasterGeometry` layer, and the child names
     * looked up in `Model` must exist in it.
     */
    static LayerDefinition layer() {
        return WelveniaShatteredMasterGeometry.layer();
    }
}
