/*
 * Poses the shared aftermath model each frame from a render state. It resets every part, shows
 * only the body matching the clamped kind, then turns action and ticks into windup, impact and
 * recovery progress. These merge into one attackAmount that drives a walk gait, an attack-specific
 * arm and body pose for each side, and then roster touches such as jaws, tails, capes, hems,
 * relics and wings. Writes build on the reset pose in order, so the roster block runs last and may
 * overwrite or scale what the attack block set.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

final class WelveniaAftermathAnimation {
    /**
     * Smoothstep: clamps to 0..1, then applies 3t²−2t³ so progress eases in and out. 0.25 gives
     * 0.15625, 0.5 gives 0.5, and inputs past either end stick at 0 or 1.
     */
    private static float smooth(float value) {
        float t = Mth.clamp(value, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    static void apply(ModelPart root, ModelPart[] bodies, WelveniaAftermathClient.State state) {
        // Resetting every part first makes each later += or *= start from the baked pose rather
        // than from last frame's values.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Exactly one of the eight bodies is visible. An out-of-range kind is clamped, and that
        // same index picks both the roster entry and the animated body.
        int kind = Math.clamp(state.kind, 0, 7);
        for (int i = 0; i < 8; i++) bodies[i].visible = i == kind;
        WelveniaAftermathRoster roster = WelveniaAftermathRoster.values()[kind];
        ModelPart body = bodies[kind];
        ModelPart head = body.getChild("head");
        ModelPart torso = body.getChild("torso");
        float t = state.ageInTicks;
        // The attack index is clamped, so an unknown ordinal falls back to the first or last
        // attack instead of throwing.
        WelveniaAftermathEntity.Attack attack = WelveniaAftermathEntity.Attack.values()[
                Math.clamp(state.attack, 0, WelveniaAftermathEntity.Attack.values().length - 1)];
        int active = attack.activeTicks();
        // Windup length is the roster's warning plus 10 for FISSURE and SOUL_PRISON, or plus 6 for
        // CROSSCUT. With a warning of 20, FISSURE uses 30, and windup reaches 0.5 when ticks is
        // 15.
        int warm = roster.warning
                + (attack == WelveniaAftermathEntity.Attack.FISSURE || attack
                        == WelveniaAftermathEntity.Attack.SOUL_PRISON ? 10
                : attack == WelveniaAftermathEntity.Attack.CROSSCUT ? 6 : 0);
        // Each phase value is 0 outside its own action. windup and impact rise from 0 to 1 as
        // ticks falls to 0. recover is 1 when ticks equals the recovery length (14 for HOWL) and
        // falls to 0 with ticks.
        float windup = state.action == 1 ? smooth(1f - state.ticks / warm) : 0f;
        float impact = state.action == 2 ? smooth(1f - state.ticks / active) : 0f;
        float recover = state.action == 3
                ? smooth(state.ticks
                        / (attack == WelveniaAftermathEntity.Attack.HOWL ? 14 : roster.recovery))
                : 0f;
        // attackAmount equals windup during windup, is fixed at 1 during impact and equals recover
        // during recovery. It is 0 when action is 0, because recover is then 0.
        float attackAmount = state.action == 1 ? windup : state.action == 2 ? 1f : recover;
        // A walk speed of 0.25 gives a gait amplitude of 0.5. The amplitude reaches its cap of 1
        // at a speed of 0.5.
        float gait = Mth.sin(state.walkAnimationPos * 0.7f)
                * Math.min(1f, state.walkAnimationSpeed * 2f);

        // Look angles arrive in degrees and are limited to ±42° yaw and ±28° pitch, with pitch
        // further scaled by 0.65.
        head.yRot = Mth.clamp(state.yRot, -42f, 42f) * Mth.DEG_TO_RAD;
        head.xRot = Mth.clamp(state.xRot, -28f, 28f) * Mth.DEG_TO_RAD * 0.65f;
        torso.xRot = Mth.sin(t * 0.07f) * 0.012f;
        torso.yScale = 1f + Mth.sin(t * 0.07f) * 0.008f;
        // Runs for side −1, then side 1. Child names are built from the sign, such as "leg-1" and
        // "arm1", so the baked model must use those names.
        for (int side : new int[]{-1, 1}) {
            float leg = gait * side;
            ModelPart legPart = body.getChild("leg" + side);
            legPart.xRot = leg * (roster == WelveniaAftermathRoster.TROLL ? 0.35f : 0.48f);
            // The knee bends only on the half of the swing where leg is negative; otherwise it
            // stays at 0.
            legPart.getChild("knee").xRot = Math.max(0f, -leg) * 0.48f;
            ModelPart arm = body.getChild("arm" + side);
            ModelPart elbow = arm.getChild("elbow");
            // Each arm swings against its own leg. The elbow keeps a 0.12 rest bend and bends
            // further while leg is positive.
            arm.xRot = -leg * 0.30f;
            arm.zRot = side * 0.07f;
            elbow.xRot = 0.12f + Math.max(0f, leg) * 0.18f;
            switch (attack) {
                case CROSSCUT -> {
                    // CROSSCUT makes two sweeps in one impact: phase runs from 0 to 2, sweep
                    // restarts at phase 1, and direction flips there from 1 to −1. At ticks =
                    // active/4, phase is 1.5, sweep is 0.5 and direction is −1, so arm.yRot is
                    // side × 0.05.
                    float phase = state.action == 2 ? (1f - state.ticks / active) * 2f : 0f;
                    float sweep = state.action == 2 ? smooth(phase % 1f) : 0f;
                    float direction = phase >= 1f ? -1f : 1f;
                    arm.xRot -= attackAmount * (0.8f + side * direction * 0.3f);
                    arm.yRot = side * (state.action == 1 ? 0.8f * windup : state.action == 2
                            ? direction * (0.8f - 1.7f * sweep) : -0.6f * recover);
                    elbow.xRot += attackAmount * 0.6f;
                    body.yRot = state.action == 2 ? direction * (-0.4f + 0.8f * sweep) : -0.4f * windup;
                }
                case CLEAVE, CLAW -> {
                    // The arm lifts to −1.35 in windup, reaches 0.65 by the end of impact and
                    // eases down from 0.65 in recovery, so the phases join without a jump.
                    // arm.yRot joins at −0.7 and body.yRot at 0.32 in the same way. The side 1 arm
                    // gets the full lift; the other arm gets 0.65 of it.
                    float lift = state.action == 1 ? -1.35f * windup
                            : state.action == 2 ? -1.35f + 2.0f * impact : 0.65f * recover;
                    arm.xRot += lift * (side == 1 ? 1.0f : 0.65f);
                    arm.yRot = side * (state.action == 1 ? 0.55f * windup
                            : state.action == 2 ? 0.55f - 1.25f * impact : -0.7f * recover);
                    elbow.xRot += attackAmount * 0.38f;
                    body.yRot = state.action == 1 ? -0.18f * windup
                            : state.action == 2 ? -0.18f + 0.5f * impact : 0.32f * recover;
                }
                case LUNGE, CHARGE -> {
                    // This branch runs once per side, so the body and head changes apply twice: at
                    // full attack body.xRot gains 0.46 and head.xRot loses 0.24.
                    arm.xRot -= attackAmount * 0.95f;
                    arm.zRot = side * (0.10f + attackAmount * 0.30f);
                    elbow.xRot -= attackAmount * 0.55f;
                    body.xRot += attackAmount * 0.23f;
                    head.xRot -= attackAmount * 0.12f;
                }
                case SLAM -> {
                    // The slam raises the arm to −2.6, drives it through to 1.0 by the end of
                    // impact, then follows recover, which starts near 1.0, so the swing does not
                    // jump.
                    arm.xRot = state.action == 1 ? -2.6f * windup
                            : state.action == 2 ? -2.6f + 3.6f * impact : recover;
                    elbow.xRot = 0.18f + attackAmount * 0.20f;
                    // The body dips by sin(impact·π), peaking at 0.17 halfway through impact and
                    // returning to 0 at its end.
                    body.xRot = state.action == 2 ? Mth.sin(impact * Mth.PI) * 0.17f : windup * -0.08f;
                }
                case FISSURE -> {
                    arm.xRot = state.action == 1 ? -2.5f * windup
                            : state.action == 2 ? -0.25f : 0.2f * recover;
                    elbow.xRot = 0.4f;
                    body.xRot += attackAmount * 0.16f;
                }
                case SOUL_PRISON, BLOOD_FAN -> {
                    arm.xRot -= attackAmount * 1.3f;
                    // impact is nonzero only during action 2, so the arms spread wider only while
                    // the attack is live.
                    arm.yRot = side * attackAmount * (0.4f + impact * 0.8f);
                    elbow.xRot -= attackAmount * 0.45f;
                }
                case HOWL -> {
                    arm.xRot = -0.6f * attackAmount;
                    arm.zRot = side * (0.12f + attackAmount * 0.55f);
                    head.xRot -= attackAmount * 0.65f;
                    body.xRot -= attackAmount * 0.08f;
                }
                default -> {
                    arm.xRot -= attackAmount * 1.28f;
                    arm.zRot += side * attackAmount * 0.42f;
                    elbow.xRot -= attackAmount * 0.50f;
                }
            }
            ModelPart hand = elbow.getChild("hand");
            // Each hand has three fingers, finger-1 to finger1. Each curls with attackAmount on
            // its own sine phase offset by i, so with attackAmount at 0 every finger lies flat.
            for (int i = -1; i <= 1; i++) {
                ModelPart finger = hand.getChild("finger" + i);
                finger.xRot = attackAmount * (0.16f + Mth.sin(t * 0.15f + i) * 0.10f);
            }
        }
        // Walking rocks the whole body sideways, more strongly for TROLL.
        body.zRot += gait * (roster == WelveniaAftermathRoster.TROLL ? 0.035f : 0.015f);
        switch (roster) {
            case TROLL -> {
                head.getChild("jaw").xRot = 0.02f + Mth.sin(t * 0.06f) * 0.015f + attackAmount * 0.12f;
                body.y -= Math.abs(gait) * 0.30f;
                ModelPart leftArm = body.getChild("arm1");
                // While idle, TROLL replaces arm1's walk swing with a smaller one. During any
                // action, arm1 keeps its attack pose.
                if (state.action == 0) {
                    leftArm.xRot = -gait * 0.13f;
                    leftArm.zRot = 0.035f;
                    leftArm.getChild("elbow").xRot = 0.025f;
                }
                torso.zRot = Mth.sin(t * 0.04f) * 0.012f;
            }
            case GHOUL -> {
                // GHOUL cuts the body tilt to 28 percent and rebuilds both arms from the values
                // already set. Arm xRot is scaled to 0.42 with a counter-swing, zRot is scaled to
                // 0.35, and the elbow's 0.12 rest bend is removed before scaling. Legs are then
                // overwritten with smaller swings.
                body.xRot *= 0.28f;
                body.y -= Math.abs(gait) * 0.25f;
                head.xRot -= attackAmount * 0.12f;
                head.getChild("jaw").xRot = 0.13f + attackAmount * 0.48f;
                torso.yRot += Mth.sin(t * 0.06f) * 0.035f;
                for (int side : new int[]{-1, 1}) {
                    float leg = gait * side;
                    ModelPart arm = body.getChild("arm" + side);
                    ModelPart elbow = arm.getChild("elbow");
                    arm.xRot = arm.xRot * 0.42f - leg * 0.10f;
                    arm.zRot *= 0.35f;
                    elbow.xRot = (elbow.xRot - 0.12f) * 0.45f;
                    arm.y -= Math.max(0f, leg) * 1.0f;
                    arm.z -= leg * 0.65f;
                    ModelPart legPart = body.getChild("leg" + side);
                    legPart.xRot = leg * 0.18f;
                    legPart.getChild("knee").xRot = Math.max(0f, -leg) * 0.24f;
                }
            }
            case WEREWOLF -> {
                body.xRot += attackAmount * 0.035f;
                body.y -= Math.abs(gait) * 0.30f;
                body.getChild("tail").yRot = Mth.sin(t * 0.09f) * 0.30f + gait * 0.23f;
                body.getChild("tail").xRot = Mth.sin(t * 0.07f) * 0.055f;
                head.getChild("jaw").xRot = 0.09f + attackAmount * 0.45f;
                for (int side : new int[]{-1, 1}) {
                    // Overwrites the leg swing set earlier with a 0.32 factor and its own knee
                    // bend.
                    ModelPart leg = body.getChild("leg" + side);
                    leg.xRot = gait * side * 0.32f;
                    leg.getChild("knee").xRot = Math.max(0f, -gait * side) * 0.30f;
                }
            }
            case VAMPIRE -> {
                for (int side : new int[]{-1, 1}) {
                    ModelPart leaf = body.getChild("cape" + side);
                    leaf.yRot = side * (0.12f + attackAmount * 0.34f + Math.abs(gait) * 0.13f);
                    leaf.xRot = -0.06f - Mth.sin(t * 0.06f) * 0.03f;
                }
            }
            case ARCANIST, NEREZ -> {
                // Both casters bob body.y by 0.6 ± 0.35 and sway hem0 to hem5 on phases offset by
                // index.
                body.y -= 0.6f + Mth.sin(t * 0.06f) * 0.35f;
                head.getChild("jaw").xRot = attackAmount * 0.22f;
                for (int i = 0; i < 6; i++) {
                    ModelPart hem = body.getChild("hem" + i);
                    hem.xRot = Mth.sin(t * 0.065f + i) * 0.055f;
                    hem.zRot = Mth.cos(t * 0.05f + i) * 0.035f;
                }
                if (roster == WelveniaAftermathRoster.NEREZ) {
                    float ward = Mth.sin(t * 0.025f) * 0.035f;
                    // widen grows with attackAmount and enrage. At full attack while enraged it is
                    // 1 + 0.07 + 0.025 = 1.095, which stretches the halo and pushes the relics
                    // outward.
                    float widen = 1f + attackAmount * 0.07f + (state.enraged ? 0.025f : 0f);
                    ModelPart halo = body.getChild("halo");
                    halo.zRot = ward;
                    halo.xScale = widen;
                    for (int i = 0; i < 6; i++) {
                        ModelPart shard = body.getChild("relic" + i);
                        // Relics 0–2 sit on side −1 and relics 3–5 on side 1, each row 7 units
                        // further along y. For i = 4, side is 1 and row is 1, so x = 12.3 × widen
                        // and y bobs around 0.
                        int side = i < 3 ? -1 : 1;
                        int row = i % 3;
                        shard.x = side * (11.5f + row * 0.8f) * widen;
                        shard.y = -7 + row * 7 + Mth.sin(t * 0.055f + i) * 0.55f;
                        shard.z = 4.4f + Mth.cos(t * 0.04f + i) * 0.35f;
                        shard.zRot = side * 0.06f + Mth.sin(t * 0.05f + i) * 0.035f;
                        shard.yRot = Mth.sin(t * 0.035f + i) * 0.12f;
                    }
                }
            }
            case MORVAIN -> {
                for (int side : new int[]{-1, 1}) {
                    ModelPart banner = body.getChild("banner" + side);
                    banner.xRot = 0.08f + Math.abs(gait) * 0.18f + Mth.sin(t * 0.055f + side) * 0.035f;
                }
                // When idle, Morvain holds arm-1 and arm1 at fixed angles with a slight gait sway
                // and tilts the torso and head. During any action the attack poses remain.
                if (state.action == 0) {
                    ModelPart shield = body.getChild("arm-1");
                    shield.xRot = -0.24f - gait * 0.10f;
                    shield.yRot = -0.08f;
                    shield.getChild("elbow").xRot = -0.05f;
                    ModelPart blade = body.getChild("arm1");
                    blade.xRot = -0.12f - gait * 0.18f;
                    blade.yRot = 0.08f;
                    blade.getChild("elbow").xRot = 0.08f;
                    torso.zRot = -0.018f;
                    head.zRot = 0.025f;
                    head.xRot += 0.035f;
                }
            }
            case SERAVELLE -> {
                // SERAVELLE bobs like the casters and spreads its wings and skirts wider as
                // attackAmount rises.
                body.y -= 0.4f + Mth.sin(t * 0.055f) * 0.25f;
                for (int side : new int[]{-1, 1}) {
                    ModelPart wing = body.getChild("wing" + side);
                    wing.yRot = side * (0.12f + attackAmount * 0.32f + Mth.sin(t * 0.05f) * 0.055f);
                    wing.zRot = side * (0.025f + Mth.sin(t * 0.06f) * 0.025f);
                    body.getChild("skirt" + side).zRot = side
                            * (0.025f + attackAmount * 0.065f + Math.abs(gait) * 0.025f);
                }
            }
        }
    }

    private WelveniaAftermathAnimation() {
    }
}
