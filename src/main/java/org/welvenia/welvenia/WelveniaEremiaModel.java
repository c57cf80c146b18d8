/*
 * Poses a winged, robed humanoid model from a render state every frame. The constructor walks a
 * fixed part hierarchy under the root and stores each named child in a map, so all later code
 * finds parts by name. setupAnim first resets every part to its rest pose. It then adds idle sway,
 * walking and wing opening, and at most one of the scene, death, cast or hurt branches on top.
 * animateCast and fan only add offsets to that pose, so they depend on the reset done at the start
 * of setupAnim.
 */
package org.welvenia.welvenia;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.util.Mth;

public final class WelveniaEremiaModel extends EntityModel<WelveniaEremiaClient.State> {
    /**
     * Filled once by the constructor and keyed by bare child name, so two parts with the same name
     * would leave only the later one reachable.
     */
    private final Map<String, ModelPart> parts = new LinkedHashMap<>();
    /**
     * Holds every part the root reports through getAllParts, including parts never put in the name
     * map, so the reset loop reaches all of them.
     */
    private final ModelPart[] ordered;

    public WelveniaEremiaModel(ModelPart root) {
        super(root);
        // Captured from the whole tree before any lookups, because the reset in setupAnim must
        // cover every part and not just the named ones.
        this.ordered = root.getAllParts().toArray(ModelPart[]::new);
        ModelPart body = put(root, "body");
        // These parts hang directly off the body, so they follow the body's bob, tilt and fold.
        for (String name : new String[]{"torso", "collar", "tabard", "backRobe", "cradle"}) put(body, name);
        ModelPart head = put(body, "head");
        for (String name : new String[]{"hood", "leftVeil", "rightVeil"}) put(head, name);
        ModelPart halo = put(body, "halo");
        // The names run from haloSegment0 to haloSegment7, matching the 0–7 loops in the death and
        // command-cast code.
        for (int i = 0; i < 8; i++) put(halo, "haloSegment" + i);
        for (String side : new String[]{"left", "right"}) {
            ModelPart arm = put(body, side + "Arm");
            put(arm, side + "Shoulder");
            // put returns the child, so nested calls register whole chains: arm, forearm, hand and
            // leg, shin, foot. Turning a parent carries its descendants with it.
            put(put(arm, side + "Forearm"), side + "Hand");
            put(put(put(body, side + "Leg"), side + "Shin"), side + "Foot");
            put(body, side + "Robe");
            put(body, side + "RobeSide");
            // PAIRS is declared lower in the class, but as a static field it is set when the class
            // initialises, which happens before any constructor runs.
            for (String row : PAIRS) {
                String wing = side + "Wing" + row;
                // For example, left and Upper register leftWingUpper, then leftWingUpperElbow
                // under it, then leftWingUpperTip under the elbow.
                put(put(put(body, wing), wing + "Elbow"), wing + "Tip");
            }
        }
    }

    private static final String[] PAIRS = {"Upper", "Middle", "Lower"};

    private ModelPart put(ModelPart parent, String name) {
        ModelPart part = parent.getChild(name);
        this.parts.put(name, part);
        return part;
    }

    private ModelPart get(String name) {
        return this.parts.get(name);
    }

    /**
     * Public name lookup; an unregistered name yields null, as Map.get does.
     */
    public ModelPart part(String name) {
        return this.parts.get(name);
    }

    /**
     * Set.copyOf returns an unmodifiable snapshot, so callers cannot change the map, and the
     * insertion order is not kept.
     */
    public Set<String> partNames() {
        return Set.copyOf(this.parts.keySet());
    }

    /**
     * The layer built here must contain every child name the constructor asks for, because the
     * constructor looks each one up by name.
     */
    public static LayerDefinition createBodyLayer() {
        return WelveniaEremiaGeometry.createBodyLayer();
    }

    private static float sin(float value) {
        return (float) Math.sin(value);
    }

    /**
     * Linear blend that is not clamped: t = 0 gives a and t = 1 gives b. For example, mix(1.50,
     * -0.49, 0.5) = 0.505.
     */
    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    @Override
    public void setupAnim(WelveniaEremiaClient.State state) {
        super.setupAnim(state);
        // Without this reset, the += offsets below would pile up from frame to frame. Forcing
        // visible back to true also undoes last frame's hidden cradle or halo segments.
        for (ModelPart part : this.ordered) {
            part.resetPose();
            part.visible = true;
        }

        float tick = state.ageInTicks;
        float animationTick = state.elapsed;
        float sceneTick = state.sceneElapsed;
        // Scales all idle sway. In scene 4 it is 1 minus the rise value over ticks 18–64.
        // Otherwise it is 0 while deathTime is positive and 1 the rest of the time.
        float aliveFactor = state.scene == 4 ? 1.0F - WelveniaEremiaAnimation.rise(sceneTick, 18.0F, 64.0F)
                : state.deathTime > 0.0F ? 0.0F : 1.0F;
        // The order of these checks matters. Phase 2 or above sets 1, scene 1 forces 0, scene 2
        // replaces the value with a rise over ticks 32–88 whatever the phase, and scene 4 cuts it
        // by up to 0.79 times its rise value.
        float wingOpen = state.phase >= 2 ? 1.0F : 0.0F;
        if (state.scene == 1) wingOpen = 0.0F;
        if (state.scene == 2) wingOpen = WelveniaEremiaAnimation.rise(sceneTick, 32.0F, 88.0F);
        if (state.scene == 4) wingOpen *= 1.0F - WelveniaEremiaAnimation.rise(sceneTick, 22.0F, 84.0F) * 0.79F;
        // Walking motion applies only in scene 0 with no action. For example, a speed of 0.3 gives
        // a gait of 0.63, and any speed of about 0.48 or more clamps to 1.
        float gait = state.scene == 0 && state.action == 0
                ? Math.clamp(state.walkAnimationSpeed * 2.1F, 0.0F, 1.0F) : 0.0F;
        float phase = state.walkAnimationPos * 0.57F;
        // Signed swing in the range ±gait; the sides use it with opposite signs so the legs
        // alternate.
        float stride = sin(phase) * gait;

        ModelPart body = get("body");
        ModelPart head = get("head");
        ModelPart cradle = get("cradle");

        // Adds a slow bob, then a dip of up to 0.5 at full gait, taken from |sin| so it happens
        // twice per stride cycle.
        body.y += sin(tick * 0.042F) * 0.25F * aliveFactor - Math.abs(sin(phase)) * gait * 0.5F;
        body.zRot += stride * 0.025F;
        head.xRot += sin(tick * 0.035F) * 0.018F * aliveFactor;
        // Head yaw is clamped to ±40 and then scaled by 0.004, so the head turns by at most ±0.16.
        head.yRot += Math.clamp(state.yRot, -40.0F, 40.0F) * 0.004F * aliveFactor;
        head.zRot += sin(tick * 0.024F) * 0.025F * aliveFactor;
        get("halo").y += sin(tick * 0.031F) * 0.42F * aliveFactor;
        get("halo").yRot += sin(tick * 0.020F) * 0.045F * aliveFactor;

        for (String side : new String[]{"left", "right"}) {
            // mirror is -1 for left and +1 for right. The same constants then give mirrored poses,
            // and legSwing has the opposite sign on each side.
            float mirror = side.equals("left") ? -1.0F : 1.0F;
            float legSwing = stride * mirror;
            ModelPart arm = get(side + "Arm");
            ModelPart forearm = get(side + "Forearm");
            // These are assignments, not additions, so the rest-pose values of these three
            // rotations are replaced before the offsets below are added.
            arm.xRot = -0.20F;
            arm.zRot = -mirror * 0.085F;
            forearm.xRot = -0.91F;
            if (wingOpen > 0.0F) {
                arm.xRot += wingOpen * 0.13F;
                arm.zRot += -mirror * wingOpen * 0.15F;
                forearm.xRot += wingOpen * 0.75F;
            }
            // Multiplied by wingOpen, so the arms swing with the stride only when the wings are at
            // least partly open.
            arm.xRot += legSwing * 0.13F * wingOpen;
            forearm.zRot += sin(tick * 0.040F + mirror) * 0.025F * aliveFactor;
            get(side + "Leg").xRot += legSwing * 0.43F;
            get(side + "Leg").y -= Math.max(0.0F, legSwing) * 1.4F;
            get(side + "Shin").xRot += Math.max(0.0F, -legSwing) * 0.44F;
            get(side + "Foot").xRot -= legSwing * 0.20F;
            get(side + "Robe").xRot += legSwing * 0.15F;
            get(side + "RobeSide").zRot += mirror * Math.abs(legSwing) * 0.045F;
            get(side + "Robe").zRot += sin(tick * 0.032F + mirror) * 0.016F * aliveFactor;

            // Per-row tables indexed 0 Upper, 1 Middle, 2 Lower, in the same order as PAIRS.
            float[] openZ = {1.50F, 1.50F, 1.50F};
            float[] closedZ = {-0.49F, -0.025F, 0.25F};
            float[] yLift = {10.0F, 10.0F, 12.0F};
            float[] forward = {0.0F, 1.5F, 8.0F};
            for (int i = 0; i < 3; i++) {
                String row = PAIRS[i];
                ModelPart wing = get(side + "Wing" + row);
                ModelPart elbow = get(side + "Wing" + row + "Elbow");
                ModelPart tip = get(side + "Wing" + row + "Tip");
                // When wingOpen is 0 the roll is ±1.50, and when it is 1 the roll is closedZ. For
                // example, the right upper wing at wingOpen 0.5 gets 1.50 + (-0.49 - 1.50) × 0.5 =
                // 0.505.
                wing.zRot = mirror * mix(openZ[i], closedZ[i], wingOpen);
                // When wingOpen is 0 the lower row is raised by 8 and the upper row not at all;
                // the offset shrinks linearly as wingOpen rises.
                wing.y -= (1.0F - wingOpen) * forward[i];
                // sin(wingOpen·π) is 0 at both ends and peaks at 0.5. The lift therefore appears
                // only partway through a transition, for example 10 for the upper row at wingOpen
                // 0.5.
                wing.y -= sin(wingOpen * Mth.PI) * yLift[i];
                // When wingOpen is 1 the yaw targets step by row: 0.04, 0.065, 0.09.
                wing.yRot = mirror * mix(0.15F, 0.04F + i * 0.025F, wingOpen);
                wing.xRot = mix(0.40F, 0.02F, wingOpen);
                elbow.zRot = mirror * mix(0.80F, -0.12F, wingOpen);
                elbow.yRot = mirror * mix(0.0F, 0.03F, wingOpen);
                tip.zRot = mirror * mix(1.60F, 0.065F, wingOpen);
                tip.yRot = 0.0F;
                // Each row's phase lags the one above by 0.65, so the flutter ripples down the
                // wing. The aliveFactor term stops it during death.
                float flutter = sin(tick * 0.034F - i * 0.65F) * 0.018F * aliveFactor;
                wing.zRot += mirror * flutter * (0.5F + wingOpen);
                elbow.zRot += mirror * flutter * 0.8F;
                wing.xRot += stride * 0.018F;
                tip.xRot += sin(tick * 0.034F - i * 0.65F - 0.7F) * 0.035F * aliveFactor;
            }
        }

        // Default cradle visibility; the scene branches below may override it.
        cradle.visible = state.phase < 2 && state.scene != 2;
        if (state.scene == 1) {
            cradle.visible = true;
            // At the deliver peak the cradle drops by 3 and moves forward by 1.2, and both arm
            // joints lower by 0.12.
            float deliver = WelveniaEremiaAnimation.pulse(sceneTick, 38.0F, 70.0F, 108.0F);
            float reveal = WelveniaEremiaAnimation.pulse(sceneTick, 83.0F, 113.0F, 148.0F);
            cradle.y -= deliver * 3.0F;
            cradle.z -= deliver * 1.2F;
            head.zRot -= reveal * 0.14F;
            head.xRot += reveal * 0.10F;
            for (String side : new String[]{"left", "right"}) {
                get(side + "Arm").xRot -= deliver * 0.12F;
                get(side + "Forearm").xRot -= deliver * 0.12F;
            }
        } else if (state.scene == 2) {
            // depart rises over ticks 0–36, and folded is depart × (1 − rise over 36–72). The body
            // therefore folds down and then straightens again.
            float depart = WelveniaEremiaAnimation.rise(sceneTick, 0.0F, 36.0F);
            float folded = depart * (1.0F - WelveniaEremiaAnimation.rise(sceneTick, 36.0F, 72.0F));
            // The cradle disappears from tick 36 onward.
            cradle.visible = sceneTick < 36.0F;
            body.y += folded * 12.2F;
            body.xRot += folded * 0.65F;
            head.xRot += folded * 0.20F;
            // The cradle's target position is given in the body's parent space, so body.y,
            // including the bob, is taken away first. The lines below rotate the offset by
            // -body.xRot into the body's pitched frame, and cradle.xRot = -body.xRot cancels the
            // tilt. The cradle stays level and in place while the body folds; at xRot 0 it simply
            // takes restLocalY and restLocalZ.
            float restLocalY = -2.0F + depart * 23.0F - body.y;
            float restLocalZ = -13.0F - depart * 7.0F;
            float cosX = (float) Math.cos(body.xRot);
            float sinX = (float) Math.sin(body.xRot);
            cradle.y = cosX * restLocalY + sinX * restLocalZ;
            cradle.z = -sinX * restLocalY + cosX * restLocalZ;
            cradle.xRot = -body.xRot;
            for (String side : new String[]{"left", "right"}) {
                get(side + "Arm").xRot -= folded * 0.60F;
                get(side + "Forearm").xRot += folded * 0.76F;
                get(side + "Hand").xRot += folded * 0.12F;
                get(side + "Leg").xRot -= folded * 1.55F;
                get(side + "Shin").xRot += folded * 2.47F;
                get(side + "Foot").xRot -= folded * 1.57F;
                get(side + "Robe").y -= folded * 14.0F;
                get(side + "RobeSide").y -= folded * 12.0F;
                get(side + "Leg").y -= folded * 2.7F + sin(folded * Mth.PI) * 4.0F;
                // Each wing sinks by 12 and pitches back with the fold, keeping its place on the
                // lowered body.
                for (String row : PAIRS) {
                    get(side + "Wing" + row).y -= folded * 12.0F;
                    get(side + "Wing" + row).xRot -= folded * 0.45F;
                }
            }
            get("tabard").y -= folded * 12.0F;
            get("backRobe").y -= folded * 12.0F;
            get("halo").zRot += WelveniaEremiaAnimation.pulse(sceneTick, 40.0F, 65.0F, 110.0F) * 0.10F;
            // A brief head nod late in the scene, on top of the fold.
            head.xRot -= WelveniaEremiaAnimation.pulse(sceneTick, 55.0F, 82.0F, 113.0F) * 0.20F;
        } else if (state.scene == 4 || state.deathTime > 0.0F) {
            // Both paths share one timeline. Scene 4 uses scene ticks, and a plain death scales
            // deathTime by 4, so deathTime 10 lands at 40. This branch is reached only when scenes
            // 1 and 2 did not match.
            float dying = state.scene == 4 ? sceneTick : state.deathTime * 4.0F;
            float collapse = WelveniaEremiaAnimation.rise(dying, 18.0F, 64.0F);
            float headFold = WelveniaEremiaAnimation.rise(dying, 39.0F, 91.0F);
            // This third curve starts late (70–106) so the halo breaks apart after the body and
            // head have settled.
            float halo = WelveniaEremiaAnimation.rise(dying, 70.0F, 106.0F);
            body.y += collapse * 8.6F;
            body.xRot += collapse * 0.12F;
            head.xRot += headFold * 0.45F;
            head.zRot -= collapse * 0.08F;
            for (String side : new String[]{"left", "right"}) {
                float mirror = side.equals("left") ? -1.0F : 1.0F;
                get(side + "Leg").y -= collapse * 5.2F;
                get(side + "Leg").xRot -= collapse * 1.02F;
                get(side + "Shin").xRot += collapse * 1.55F;
                get(side + "Foot").xRot -= collapse * 0.48F;
                get(side + "Arm").xRot += collapse * 0.08F;
                get(side + "Arm").zRot -= mirror * collapse * 0.10F;
                get(side + "Forearm").xRot += collapse * 0.55F;
                get(side + "Robe").xRot -= collapse * 0.12F;
                get(side + "Robe").y -= collapse * 7.2F;
                get(side + "RobeSide").y -= collapse * 7.0F;
                get(side + "RobeSide").zRot -= mirror * collapse * 0.12F;
                for (String row : PAIRS) get(side + "Wing" + row).y -= collapse * 9.0F;
            }
            get("tabard").y -= collapse * 6.0F;
            get("backRobe").y -= collapse * 7.0F;
            for (int i = 0; i < 8; i++) {
                ModelPart segment = get("haloSegment" + i);
                // Segments fall by increasing amounts: at full halo, segment 0 drops 11 and
                // segment 7 drops 15.9.
                segment.y += halo * (11.0F + i * 0.7F);
                // Even and odd segments spread in opposite directions: even ones shift +2 and roll
                // 0.7, odd ones shift −2 and roll −0.5.
                segment.x += halo * (i % 2 == 0 ? 2 : -2);
                segment.zRot += halo * (i % 2 == 0 ? 0.7F : -0.5F);
                // Every halo segment is hidden from dying tick 114 onward.
                segment.visible = dying < 114.0F;
            }
        } else if (state.action != 0) {
            // Casts use elapsed, not sceneElapsed, and run only outside scenes 1, 2 and 4 and
            // while not dying.
            animateCast(state.action, animationTick, wingOpen);
        } else if (state.hurtTicks > 0.0F) {
            // The hurt wobble applies only when none of the branches above matched.
            head.zRot += sin(state.hurtTicks * 0.31F) * 0.055F;
            body.xRot += sin(state.hurtTicks * 0.31F) * 0.015F;
        }
    }

    /**
     * Adds to the pose already built by setupAnim and never resets anything. Any action number
     * other than 1, 2, 3, 4 or 6 adds nothing.
     */
    private void animateCast(int action, float tick, float openFactor) {
        ModelPart body = get("body");
        ModelPart head = get("head");
        switch (action) {
            case 1 -> {
                float spin = WelveniaEremiaAnimation.pulse(tick, 0.0F, 26.0F, 46.0F);
                float strike = WelveniaEremiaAnimation.pulse(tick, 25.0F, 34.0F, 69.0F);
                head.xRot += spin * 0.18F - strike * 0.17F;
                get("cradle").y -= spin * 2.0F;
                for (String side : new String[]{"left", "right"}) {
                    float mirror = side.equals("left") ? -1.0F : 1.0F;
                    get(side + "Arm").zRot -= mirror * strike * 0.42F;
                    get(side + "Arm").xRot -= spin * 0.22F;
                    get(side + "Forearm").xRot -= strike * 0.40F;
                }
                // Spreads all six wings a little more at the strike than during the spin.
                fan(spin * 0.06F + strike * 0.09F);
            }
            case 2 -> {
                float recede = WelveniaEremiaAnimation.pulse(tick, 0.0F, 26.0F, 32.0F);
                float execute = WelveniaEremiaAnimation.pulse(tick, 27.0F, 32.0F, 49.0F);
                WelveniaEremiaAnimation.rise(tick, 32.0F, 62.0F);
                // The body twists one way during the recede and back past centre during the
                // execute. Only the right arm moves.
                body.yRot -= recede * 0.30F;
                body.yRot += execute * 0.38F;
                head.yRot += recede * 0.18F;
                get("rightArm").xRot -= recede * 0.65F;
                get("rightArm").zRot -= recede * 0.65F;
                get("rightArm").yRot -= execute * 0.95F;
                get("rightArm").zRot -= execute * 0.70F;
                get("rightForearm").xRot += execute * 0.60F;
                get("halo").zRot += recede * 0.22F - execute * 0.52F;
                get("halo").yRot -= execute * 0.28F;
                get("leftWingUpper").zRot -= recede * 0.12F;
                get("rightWingUpper").zRot -= execute * 0.20F;
            }
            case 3 -> {
                for (int i = 0; i < 3; i++) {
                    // The timing is tied to each row's feather release tick from the combat code.
                    // Lift peaks 4 ticks before release, and the throw peaks 2 after it.
                    float release = WelveniaEremiaCombat.featherReleaseTick(i);
                    float lift = WelveniaEremiaAnimation.pulse(tick, release - 23.0F, release - 4.0F, release + 3.0F);
                    float throwFactor = WelveniaEremiaAnimation.pulse(tick, release - 2.0F, release + 2.0F, release + 17.0F);
                    String row = PAIRS[i];
                    for (String side : new String[]{"left", "right"}) {
                        float mirror = side.equals("left") ? -1.0F : 1.0F;
                        ModelPart wing = get(side + "Wing" + row);
                        wing.yRot += mirror * (lift * 0.27F - throwFactor * 0.45F);
                        wing.zRot -= mirror * lift * 0.12F;
                        get(side + "Wing" + row + "Elbow").zRot += mirror * (lift * 0.18F - throwFactor * 0.25F);
                    }
                    head.xRot -= lift * 0.08F;
                    // This adds up over the three rows, so overlapping row windows push the body's
                    // z further.
                    body.z += lift * 0.60F - throwFactor * 1.50F;
                }
            }
            case 4 -> {
                float dip = WelveniaEremiaAnimation.pulse(tick, 0.0F, 32.0F, 132.0F);
                get("leftArm").zRot += dip * 0.75F;
                get("rightArm").zRot -= dip * 0.75F;
                for (int i = 0; i < 3; i++) {
                    // Uses the same per-row timing pattern as the feather cast, keyed on each
                    // partition release tick.
                    float release = WelveniaEremiaCombat.partitionReleaseTick(i);
                    float rupture = WelveniaEremiaAnimation.pulse(tick, release - 27.0F, release - 3.0F, release + 1.0F);
                    float recoil = WelveniaEremiaAnimation.pulse(tick, release - 1.0F, release + 3.0F, release + 21.0F);
                    for (String side : new String[]{"left", "right"}) {
                        float mirror = side.equals("left") ? -1.0F : 1.0F;
                        ModelPart wing = get(side + "Wing" + PAIRS[i]);
                        wing.yRot -= mirror * rupture * 0.58F;
                        wing.yRot += mirror * recoil * 0.27F;
                        get(side + "Wing" + PAIRS[i] + "Tip").zRot += mirror * (rupture * 0.25F - recoil * 0.12F);
                    }
                    body.y += recoil * 0.55F;
                }
                head.xRot += dip * 0.12F;
            }
            case 6 -> {
                // The command window ends 10 ticks before the action's duration, so longer actions
                // hold the pose longer.
                float command = WelveniaEremiaAnimation.pulse(tick, 0.0F, 43.0F, WelveniaEremiaCombat.duration(action) - 10);
                head.xRot -= command * 0.28F;
                get("halo").y -= command * 1.2F;
                get("leftArm").zRot += command * 1.0F;
                get("rightArm").zRot -= command * 1.0F;
                get("leftForearm").xRot -= command * 0.35F;
                get("rightForearm").xRot -= command * 0.35F;
                fan(command * 0.16F);
                for (int i = 0; i < 2; i++) {
                    // Each of the two release ticks gives a short beat that bounces the body and
                    // head. The halo segments twist in alternate directions on each beat.
                    float circuit = WelveniaEremiaCombat.absolutionReleaseTick(i);
                    float decree = WelveniaEremiaAnimation.pulse(tick, circuit - 2.0F, circuit + 2.0F, circuit + 19.0F);
                    body.y += decree * 0.85F;
                    head.xRot += decree * 0.23F;
                    for (int segment = 0; segment < 8; segment++) get("haloSegment" + segment).zRot += decree * (segment % 2 == 0 ? 0.17F : -0.17F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * For all six wings, adds mirrored yaw to the wing root and 0.7 times that amount as roll to
     * its tip.
     */
    private void fan(float amount) {
        for (String side : new String[]{"left", "right"}) {
            float mirror = side.equals("left") ? -1.0F : 1.0F;
            for (int row = 0; row < 3; row++) {
                get(side + "Wing" + PAIRS[row]).yRot += mirror * amount;
                get(side + "Wing" + PAIRS[row] + "Tip").zRot += mirror * amount * 0.7F;
            }
        }
    }
}
