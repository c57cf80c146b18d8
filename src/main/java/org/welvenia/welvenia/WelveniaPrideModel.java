/*
 * Poses a two-form boss model each frame from its render state. Every part is reset first, then
 * the idol form is shown in phase 1 and the winged form in phase 2, with both shown during the
 * intro action. Idle sway, walking, per-action wind-ups and the intro and defeat motion are added
 * on top. The finished pose is blended toward a previous snapshot and stored. socket walks a chain
 * of already-posed parts to turn a local point into a world offset, used for effect anchors and
 * for keeping paws above ground during the collapse.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WelveniaPrideModel extends EntityModel<WelveniaPrideClient.State> {
    /**
     * Built once from the root; the posing code dereferences lookups directly, so every name it
     * uses must exist in the baked geometry.
     */
    private final Map<String, ModelPart> parts;
    /**
     * Fixed part order: part i owns snapshot slots i*9 to i*9+8, so this order must stay the same
     * between frames for blendFrom to line up.
     */
    private final ModelPart[] ordered;

    public WelveniaPrideModel(ModelPart root) {
        super(root);
        parts = WelveniaPrideGeometry.index(root);
        ordered = root.getAllParts().toArray(ModelPart[]::new);
    }

    public ModelPart part(String name) {
        return parts.get(name);
    }

    private ModelPart p(String name) {
        return parts.get(name);
    }

    /** Transforms a point along a part chain into an offset in world space, facing along {@code horizon}. */
    private Vec3 socket(Vec3 horizon, float x, float y, float z, String... path) {
        // A fresh stack per call keeps transforms from piling up across calls; it reads the parts'
        // current pose, so the result reflects whatever setupAnim has applied so far.
        PoseStack pose = new PoseStack();
        // Root goes first and the path is walked parent to child, matching the hierarchy.
        p("root").translateAndRotate(pose);
        for (String name : path) {
            p(name).translateAndRotate(pose);
        }
        // Model units are sixteenths of a block, so z = -11.8 becomes -0.7375 blocks.
        Vector3f local = pose.last().pose().transformPosition(x / 16.0F, y / 16.0F, z / 16.0F, new Vector3f());
        Vec3 forward = WelveniaBossVfxMesh.horizontal(horizon);
        Vec3 right = WelveniaBossVfxMesh.side(forward);
        // Negating x and z and taking 1.5 minus y undoes the flipped, raised model space. The
        // local offset is then laid onto the horizontal frame of horizon.
        return right.scale(-local.x).add(forward.scale(-local.z)).add(0.0, 1.5 - local.y, 0.0);
    }

    /**
     * Three anchors in constructor order: a point ahead of the jaw, then the right and left front
     * feet, each reached through its full bone chain.
     */
    public WelveniaPrideEffects.Sockets sockets(Vec3 horizon) {
        return new WelveniaPrideEffects.Sockets(
                socket(horizon, 0.0F, -0.4F, -11.8F, "wyrm", "neck_0", "neck_1", "neck_2", "neck_3", "dragon_head", "jaw"),
                socket(horizon, 0.0F, 1.5F, -4.0F, "wyrm", "right_front", "right_front_shin", "right_front_foot"),
                socket(horizon, 0.0F, 1.5F, -4.0F, "wyrm", "left_front", "left_front_shin", "left_front_foot")
        );
    }

    public Vec3 defeatCore(Vec3 horizon) {
        return socket(horizon, 0.0F, 0.0F, -0.8F, "wyrm", "dragon_core");
    }

    private static float ease(float progress) {
        return WelveniaPrideStory.ease(progress);
    }

    /**
     * Product of an ease-in over rise..peak and an ease-out over peak..fall. For example,
     * envelope(e, 3, 30, 64) ramps in over ticks 3–30 and out over 30–64. peak must differ from
     * rise, and fall must differ from peak.
     */
    private static float envelope(float elapsed, float rise, float peak, float fall) {
        float in = ease((elapsed - rise) / (peak - rise));
        float out = 1.0F - ease((elapsed - peak) / (fall - peak));
        return in * out;
    }

    @Override
    public void setupAnim(WelveniaPrideClient.State state) {
        // ModelPart fields persist between frames, and later steps add with +=, so each pose and
        // visibility flag is reset before anything is applied.
        super.setupAnim(state);
        for (ModelPart part : ordered) {
            part.resetPose();
            part.visible = true;
        }

        float t = state.ageInTicks;
        float elapsed = state.elapsed;
        // During action 9 the sway fades over the first 27 ticks of elapsed time; otherwise it
        // fades over 28 ticks of deathTime, staying at 1 - ease(0) while deathTime is 0.
        float attackFade = state.action == 9
                ? 1.0F - ease(elapsed / 27.0F) : 1.0F - ease(state.deathTime / 28.0F);
        // Walk speed is capped at 1 so fast movement cannot overdrive the swings.
        float locomotion = Math.min(1.0F, state.walkAnimationSpeed) * attackFade;
        float stride = state.walkAnimationPos * 0.65F;
        boolean intro = state.action == 8;

        // The intro keeps the idol until tick 70 and reveals the wyrm from tick 32 in phase 2, so
        // both show between ticks 32 and 70.
        p("idol").visible = state.phase == 1
                || intro && elapsed < 70.0F;
        p("wyrm").visible = state.phase == 2
                && (!intro || elapsed >= 32.0F);

        // Only actions with a positive warning get a wind-up; the guard also keeps envelope from
        // dividing by peak - rise = 0.
        float warn = WelveniaPridePatterns.warning(state.action) > 0
                ? envelope(elapsed, 0, WelveniaPridePatterns.warning(state.action), WelveniaPridePatterns.duration(state.action)) : 0.0F;
        // sin(hurtTicks/10·π) rises to 1 at 5 ticks and returns to 0 at 10, giving one flinch
        // bump.
        float hurt = state.hurtTicks > 0 ? (float) Math.sin(state.hurtTicks / 10.0F * Math.PI) * attackFade : 0.0F;

        if (p("idol").visible) {
            ModelPart idol = p("idol");
            // Assigned rather than added, so the intro code below can rescale from a known 1.25.
            idol.xScale = idol.yScale = idol.zScale = 1.25F;
            idol.y += (float) Math.sin(t * 0.045) * 0.22F * attackFade;
            idol.yRot += (float) Math.sin(t * 0.021) * 0.025F * attackFade;
            p("torso").xRot += (float) Math.sin(t * 0.045) * 0.014F - hurt * 0.035F;
            // Clamped angle scaled down: 45 gives 0.18 radians of head turn, and 25 gives 0.05 of
            // pitch.
            p("head").yRot += Math.clamp(state.yRot, -45, 45) * 0.004F;
            p("head").xRot += Math.clamp(state.xRot, -25, 25) * 0.002F;
            float walk = (float) Math.sin(stride) * locomotion;
            // side -1 is right and +1 is left; multiplying walk by side puts the legs in opposite
            // phase.
            for (int side : new int[]{-1, 1}) {
                String slot = side < 0 ? "right" : "left";
                p(slot + "_leg").xRot += walk * side * 0.36F;
                // The shin bends only on the backward half of each leg swing, because of max(0,
                // ...).
                p(slot + "_shin").xRot += Math.max(0, -walk * side) * 0.30F;
                p(slot + "_arm").zRot -= side * 0.12F * attackFade;
                p(slot + "_forearm").xRot -= 0.18F * attackFade;
                // Five strands of three layers each, named with no suffix for layer 0 and "_1",
                // "_2" after. The index offsets make the sway travel along each strand, and
                // locomotion adds a steady trailing lean.
                for (int hair = 0; hair < 5; hair++) {
                    for (int layer = 0; layer < 3; layer++) {
                        String suffix = layer == 0 ? "" : "_" + layer;
                        p(slot + "_hair_" + hair + suffix).xRot += (float) Math.sin(t * 0.055 + hair * 0.48 + layer * 0.38)
                                * 0.025F * attackFade + locomotion * 0.08F;
                    }
                }
            }
            for (int hem = 0; hem < 12; hem++) {
                for (int layer = 0; layer < 3; layer++) {
                    String suffix = layer == 0 ? "" : "_" + layer;
                    p("skirt_" + hem + suffix).xRot += (float) Math.sin(t * 0.035 + hem * 0.62 - layer * 0.45)
                            * 0.035F * attackFade + locomotion * 0.08F;
                }
            }
            for (int drape = 0; drape < 6; drape++) {
                for (int layer = 0; layer < 3; layer++) {
                    String suffix = layer == 0 ? "" : "_" + layer;
                    p("drape_" + drape + suffix).xRot += (float) Math.sin(t * 0.035 + drape * 0.4 - layer * 0.3)
                            * 0.035F * attackFade + locomotion * 0.07F;
                }
            }
            p("halo").zRot += (float) Math.sin(t * 0.012) * 0.06F;

            for (int i = 0; i < 5; i++) {
                ModelPart blade = p("blade_" + i);
                blade.y += (float) Math.sin(t * 0.037 + i * 0.9) * 0.75F;
                blade.zRot += (float) Math.sin(t * 0.026 + i) * 0.045F;
                // Action 1 fires blades 1–3 in turn, peaking at warning + 1, + 19 and + 37. At
                // full launch blade 1 moves x by -31.8, blade 2 by 0 and blade 3 by +31.8.
                if (state.action == 1 && i >= 1 && i <= 3) {
                    float peak = WelveniaPridePatterns.warning(1) + 1 + (i - 1) * 18;
                    float launch = envelope(elapsed, peak - 9.0F, peak, peak + 21.0F);
                    blade.x += (i - 2) * 31.8F * launch;
                    blade.z -= launch * 38.0F;
                    blade.xRot += launch * 0.55F;
                }
                if (state.action == 3) {
                    // Action 3 draws the blades up to 36% toward the centre line as the warning
                    // builds.
                    blade.x *= 1.0F - warn * 0.36F;
                    blade.z -= warn * 6.0F;
                    blade.xRot -= warn * 0.35F;
                }
            }
            if (state.action == 1) {
                p("right_arm").zRot -= warn * 0.65F;
                p("right_forearm").xRot -= warn * 0.55F;
                p("torso").yRot -= warn * 0.13F;
            }
            if (state.action == 2) {
                p("right_arm").zRot -= warn * 0.83F;
                p("left_arm").zRot += warn * 0.83F;
                p("head").xRot -= warn * 0.10F;
            }
            if (state.action == 3) {
                p("torso").xRot += warn * 0.18F;
                p("right_arm").xRot -= warn * 0.55F;
                p("left_arm").xRot -= warn * 0.55F;
            }
            if (state.action == 7) {
                // Ramps from tick 20 over 70 ticks, lifting the head and closing the blades back
                // to full spread.
                float p7 = ease((elapsed - 20.0F) / 70.0F);
                p("head").xRot += 0.18F * (1.0F - p7);
                p("right_arm").zRot -= p7 * 0.42F;
                p("left_arm").zRot += p7 * 0.42F;
                for (int i = 0; i < 5; i++) {
                    ModelPart blade = p("blade_" + i);
                    blade.x *= 0.65F + 0.35F * p7;
                    blade.y -= 3.0F * (1.0F - p7);
                }
            }
            if (intro) {
                // gather covers ticks 0–40 and transform covers ticks 42–70, which matches the
                // idol hiding at tick 70.
                float gather = ease(elapsed / 40.0F);
                float transform = ease((elapsed - 42.0F) / 28.0F);
                p("torso").xRot -= gather * 0.27F;
                p("head").xRot -= gather * 0.42F;
                p("right_arm").zRot -= gather * 0.90F;
                p("left_arm").zRot += gather * 0.90F;
                idol.y -= gather * 4.0F;
                idol.xScale = idol.yScale = idol.zScale = 1.25F * (1.0F - transform);
                // Ground target shrinks with the idol: at yScale 1.25 it is 12.19, and at 0 it is
                // 2, so the vanishing idol sinks toward it.
                float groundY = 2.0F + 8.15F * idol.yScale;
                idol.y += (groundY - idol.y) * transform;
                idol.z -= 15.6F * transform;
                for (int i = 0; i < 5; i++) {
                    ModelPart blade = p("blade_" + i);
                    blade.x *= 1.0F + gather * 0.35F;
                    blade.y -= gather * 5.0F;
                    blade.xRot += gather * 1.4F;
                }
            }
        }

        if (p("wyrm").visible) {
            ModelPart wyrm = p("wyrm");
            wyrm.y += (float) Math.sin(t * 0.040) * 0.21F * attackFade;
            wyrm.xRot += hurt * 0.035F;
            // Legs stride only during action 0; other actions keep a faint 0.02 motion.
            float fly = state.action == 0 ? locomotion : 0.02F;
            float leg = (float) Math.sin(stride * 0.85) * fly;
            for (int side : new int[]{-1, 1}) {
                String slot = side < 0 ? "right" : "left";
                for (boolean hind : new boolean[]{false, true}) {
                    String legName = slot + (hind ? "_hind" : "_front");
                    // The hind leg runs opposite the front leg on its side, and the sides run
                    // opposite each other, giving a diagonal gait.
                    float phase = leg * side * (hind ? -1 : 1);
                    p(legName).xRot += phase * 0.25F;
                    p(legName + "_shin").xRot += Math.max(0, -phase) * 0.32F;
                    p(legName + "_foot").xRot -= phase * 0.12F;
                }
                ModelPart wing = p(slot + "_wing");
                wing.zRot += side * (0.12F + (float) Math.sin(t * 0.033) * 0.045F) * attackFade;
                p(slot + "_wing_fore").yRot += side * (float) Math.sin(t * 0.028) * 0.035F * attackFade;
                if (state.action == 4) {
                    float c = envelope(elapsed, 3.0F, 30.0F, 64.0F);
                    // The right front leg (side < 0) lifts twice as far as the left, 0.70 against
                    // 0.35.
                    p(slot + "_front").xRot -= c * (side < 0 ? 0.70F : 0.35F);
                    p(slot + "_front_shin").xRot += c * 0.80F;
                    float blend = envelope(elapsed, 30.0F, 42.0F, 73.0F);
                    wyrm.yRot += blend * side * 0.10F;
                    wing.zRot += side * blend * 0.18F;
                }
                if (state.action == 6) {
                    // Flapping eases in over 25 ticks and out between ticks 67 and 85.
                    float flap = ease(elapsed / 25.0F) * (1.0F - ease((elapsed - 67.0F) / 18.0F));
                    wing.zRot += side * (float) Math.sin(elapsed * 0.26) * 0.40F * flap;
                    p(slot + "_wing_fore").zRot += side * (float) Math.sin(elapsed * 0.26 - 0.6) * 0.20F * flap;
                    p(slot + "_front").xRot -= flap * 0.70F;
                    p(slot + "_hind").xRot += flap * 0.50F;
                    p(slot + "_front_shin").xRot += flap * 0.90F;
                    p(slot + "_hind_shin").xRot += flap * 0.60F;
                }
            }
            for (int i = 0; i < 4; i++) {
                p("neck_" + i).yRot += (float) Math.sin(t * 0.025 - i * 0.3) * 0.025F * attackFade;
                p("neck_" + i).xRot += (float) Math.sin(t * 0.040 - i * 0.36) * 0.014F * attackFade;
            }
            p("dragon_head").yRot += Math.clamp(state.yRot, -40, 40) * 0.003F;
            for (int i = 0; i < 6; i++) {
                p("tail_" + i).yRot += (float) Math.sin(t * 0.035 - i * 0.55) * 0.085F * attackFade;
                p("tail_" + i).xRot += (float) Math.sin(t * 0.025 - i * 0.45) * 0.025F * attackFade;
            }
            p("jaw").xRot += 0.06F * attackFade;
            if (state.action == 5) {
                // inhale builds over 45 ticks. draw peaks at tick 60, opening the jaw 0.66, and
                // turns the neck term from lifting to dipping.
                float inhale = ease(elapsed / 45.0F);
                float draw = envelope(elapsed, 48.0F, 60.0F, 106.0F);
                for (int neck = 0; neck < 4; neck++) {
                    p("neck_" + neck).xRot -= inhale * 0.025F - draw * 0.040F;
                }
                p("jaw").xRot += draw * 0.66F;
                p("dragon_head").xRot += draw * 0.10F;
                wyrm.xScale += inhale * 0.025F * (1.0F - draw);
            }
            if (state.action == 2) {
                p("jaw").xRot += warn * 0.32F;
                for (int i = 0; i < 4; i++) {
                    p("neck_" + i).xRot -= warn * 0.06F;
                }
            }
            if (intro) {
                // hatch spans ticks 32–101, growing the wyrm from 0.04 scale and removing a
                // 16-unit offset. mouth then unfolds the neck, tail, wings and legs from their
                // tucked angles.
                float hatch = ease((elapsed - 32.0F) / 69.0F);
                float mouth = ease((elapsed - 58.0F) / 54.0F);
                float release = envelope(elapsed, 98.0F, 126.0F, 164.0F);
                wyrm.xScale = wyrm.yScale = wyrm.zScale = 0.04F + 0.96F * hatch;
                wyrm.y += (1.0F - hatch) * 16.0F;
                for (int i = 0; i < 4; i++) {
                    p("neck_" + i).xRot += (1.0F - mouth) * 0.32F;
                }
                for (int tail = 0; tail < 6; tail++) {
                    p("tail_" + tail).yRot += (1.0F - mouth) * 0.35F;
                }
                for (int side : new int[]{-1, 1}) {
                    String slot = side < 0 ? "right" : "left";
                    p(slot + "_wing").yRot += side * (1.0F - mouth) * 1.02F;
                    p(slot + "_wing").zRot += side * (1.0F - mouth) * 0.70F;
                    p(slot + "_wing_fore").yRot += side * (1.0F - mouth) * 1.10F;
                    p(slot + "_front").xRot -= (1.0F - mouth) * 0.80F;
                    p(slot + "_front_shin").xRot += (1.0F - mouth) * 1.10F;
                }
                p("jaw").xRot += release * 0.65F;
                wyrm.xRot -= release * 0.035F;
            }
            if (state.action == 9) {
                // The collapse curves come from the defeat pose. Fracture shake lasts until burst
                // reaches 1.
                WelveniaPrideDefeat.Pose collapse = WelveniaPrideDefeat.pose(elapsed);
                float fall = collapse.fall();
                float opening = ease(elapsed / 24.0F);
                float fracture = collapse.fracture() * (1.0F - collapse.burst());
                float shake = (float) Math.sin(elapsed * 1.1) * fracture * 0.012F;
                wyrm.y += fall * 7.0F;
                wyrm.zRot += fall * 0.55F + shake;
                wyrm.xRot += fall * 0.10F;
                for (int i = 0; i < 4; i++) {
                    p("neck_" + i).xRot += fall * (i < 2 ? 0.11F : 0.16F);
                    p("neck_" + i).zRot += shake * (i + 1);
                }
                p("dragon_head").xRot += fall * 0.20F;
                p("jaw").xRot += opening * 0.30F * (1.0F - collapse.rest());
                for (String slot : new String[]{"right", "left"}) {
                    int side = slot.equals("right") ? -1 : 1;
                    p(slot + "_front").xRot -= fall * 0.90F;
                    p(slot + "_front_shin").xRot += fall * 1.50F;
                    p(slot + "_hind").xRot += fall * 0.72F;
                    p(slot + "_hind_shin").xRot += fall * 0.48F;
                    p(slot + "_wing").zRot += side * ease((elapsed - 15.0F) / 39.0F) * 0.62F;
                    p(slot + "_wing_fore").yRot -= side * ease((elapsed - 23.0F) / 40.0F) * 0.48F;
                    ModelPart wingFore = p(slot + "_wing_fore");
                    // Forewings shrink from tick 89 over 28 ticks, floored at 0.03.
                    float shrink = Math.max(0.03F, 1.0F - ease((elapsed - 89.0F) / 28.0F));
                    wingFore.xScale = wingFore.yScale = wingFore.zScale = shrink;
                }
                for (int i = 0; i < 6; i++) {
                    p("tail_" + i).xRot += fall * 0.07F;
                    p("tail_" + i).yRot += fall * (i % 2 == 0 ? 0.07F : -0.05F);
                }
                // Scale is floored at 0.015, and the wyrm hides once vanish reaches 0.999.
                float vanish = Math.max(0.015F, 1.0F - collapse.vanish());
                wyrm.xScale *= vanish;
                wyrm.yScale *= vanish;
                wyrm.zScale *= vanish;
                wyrm.visible = collapse.vanish() < 0.999F;
            } else if (state.deathTime > 0) {
                // Ordinary death reuses attackFade, so the slump completes over 28 ticks of
                // deathTime.
                float fall = 1.0F - attackFade;
                wyrm.y += fall * 14.0F;
                wyrm.zRot += fall * 0.18F;
                for (int i = 0; i < 4; i++) {
                    p("neck_" + i).xRot += fall * 0.18F;
                }
                for (String slot : new String[]{"right", "left"}) {
                    p(slot + "_front").xRot -= fall * 0.50F;
                    p(slot + "_front_shin").xRot += fall * 0.90F;
                    p(slot + "_hind").xRot += fall * 0.40F;
                }
            }
            // The 1.8 size is applied after all posing, so the offsets above are in unscaled
            // units.
            wyrm.xScale *= 1.8F;
            wyrm.yScale *= 1.8F;
            wyrm.zScale *= 1.8F;
            // Scales y about 24 so that pivot stays put: a y of 30 becomes 24 + 6·1.8 = 34.8.
            wyrm.y = 24.0F + (wyrm.y - 24.0F) * 1.8F;
            // Keep the lowest paw from sinking below the ground while collapsing.
            if (state.action == 9 && wyrm.visible) {
                // socket with a +z horizon gives each paw's height above the feet in blocks, taken
                // from the fully posed and scaled wyrm.
                double lowestPaw = Double.POSITIVE_INFINITY;
                Vec3 unitHorizon = new Vec3(0.0, 0.0, 1.0);
                for (String slot : new String[]{"right", "left"}) {
                    for (String suffix : new String[]{"front", "hind"}) {
                        String prefix = slot + "_" + suffix;
                        lowestPaw = Math.min(lowestPaw, socket(unitHorizon, 0.0F, 1.5F, -4.0F,
                                "wyrm", prefix, prefix + "_shin", prefix + "_foot").y);
                    }
                }
                // Lifts by any shortfall below 0.08 blocks, converted to model units. A paw at
                // -0.02 gives y -= 1.6, and lowering y raises the model.
                wyrm.y -= (float) Math.max(0.0, 0.08 - lowestPaw) * 16.0F;
            }
        }

        // Blend from the previous pose and record the result.
        float[] previous = state.blendFrom;
        // A snapshot is only built when a memory is attached.
        float[] store = state.memory == null ? null : new float[ordered.length * 9];
        for (int i = 0; i < ordered.length; i++) {
            ModelPart part = ordered[i];
            int base = i * 9;
            float[] values = {
                    part.x, part.y, part.z, part.xRot, part.yRot, part.zRot,
                    part.xScale, part.yScale, part.zScale
            };
            // Blending needs a snapshot with the same part count and a weight below 1. For
            // example, a weight of 0.25 moves a value from 0 toward 8 only as far as 2.
            if (previous != null && previous.length == ordered.length * 9 && state.blendWeight < 1.0F) {
                for (int j = 0; j < 9; j++) {
                    values[j] = previous[base + j] + (values[j] - previous[base + j]) * state.blendWeight;
                }
            }
            // The blended values are written back, so the rendered pose and the stored snapshot
            // match.
            part.x = values[0];
            part.y = values[1];
            part.z = values[2];
            part.xRot = values[3];
            part.yRot = values[4];
            part.zRot = values[5];
            part.xScale = values[6];
            part.yScale = values[7];
            part.zScale = values[8];
            if (store != null) {
                System.arraycopy(values, 0, store, base, 9);
            }
        }
        if (store != null) {
            state.memory.remember(store);
        }
    }
}
