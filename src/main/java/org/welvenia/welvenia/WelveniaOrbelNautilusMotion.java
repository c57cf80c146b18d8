/*
 * Adds pose offsets to the nautilus model's named parts every frame. pose turns the elapsed ticks
 * of each action into eased 0-to-1 weights (guard, recoil, strike, revive, death and others) and
 * mixes them into the frame, head, shell, eye stalks, six legs, two arms and spool. The
 * constructor stops with an exception if any named part or either eyelet chain is missing. A silk
 * line is stretched between the two eyelets, whose positions are measured through a reused
 * PoseStack, and it shows only during the thread wind-up.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

/**
 * Poses the nautilus model from client State. The timings follow the WelveniaOrbelEntity action
 * counts, with the strike peaking near SNAP = 40.
 */
final class WelveniaOrbelNautilusMotion {
    private final ModelPart frame;
    private final ModelPart head;
    private final ModelPart shell;
    private final ModelPart core;
    private final ModelPart spool;
    private final ModelPart shuttle;
    private final ModelPart silk;
    private final ModelPart[] arm = new ModelPart[2];
    private final ModelPart[] wrist = new ModelPart[2];
    private final ModelPart[] claw = new ModelPart[2];
    private final ModelPart[] finger = new ModelPart[2];
    private final ModelPart[] eye = new ModelPart[2];
    private final ModelPart[] hip = new ModelPart[6];
    private final ModelPart[] knee = new ModelPart[6];
    /**
     * Chains of parts from below the "rig" node down to each silk eyelet, used to measure where
     * the eyelets sit.
     */
    private final ModelPart[] leftOutlet;
    private final ModelPart[] rightEye;
    /**
     * Scratch stack and vectors reused on every call; they hold the outlet and needle positions
     * between the steps of placeSilk.
     */
    private final PoseStack measure = new PoseStack();
    private final Vector3f outlet = new Vector3f();
    private final Vector3f needle = new Vector3f();

    WelveniaOrbelNautilusMotion(final ModelPart model, final Map<String, ModelPart> parts) {
        this.frame = need(parts, "frame");
        this.head = need(parts, "head");
        this.shell = need(parts, "shell");
        this.core = need(parts, "core");
        this.spool = need(parts, "spool");
        this.shuttle = need(parts, "shuttle");
        this.silk = need(parts, "silkLine");
        for (var i = 0; i < 2; i++) {
            final var side = i == 0 ? "L" : "R";
            this.arm[i] = need(parts, "arm" + side);
            this.wrist[i] = need(parts, "wrist" + side);
            this.claw[i] = need(parts, "claw" + side);
            this.finger[i] = need(parts, "finger" + side);
            this.eye[i] = need(parts, "eye" + side);
            for (var j = 0; j < 3; j++) {
                final var name = "leg" + side + j;
                this.hip[3 * i + j] = need(parts, name);
                this.knee[3 * i + j] = need(parts, name + "Joint");
            }
        }
        this.leftOutlet = rigSpacePath(model, "silkOut");
        this.rightEye = rigSpacePath(model, "silkEye");
    }

    /**
     * Throws NullPointerException with the part's name when the map lacks that part.
     */
    private static ModelPart need(final Map<String, ModelPart> parts, final String name) {
        return Objects.requireNonNull(parts.get(name), "Incomplete nautilus rig: " + name);
    }

    /**
     * Searches the model tree for the first part whose path ends in "/" + tail, then replays that
     * path from the root and collects the parts after the "rig" segment, leaving out rig itself.
     * Example: the path "/rig/body/silkOut" gives [body, silkOut].
     */
    private static ModelPart[] rigSpacePath(final ModelPart root, final String tail) {
        final var result = new ArrayList<ModelPart>();
        root.visit(new PoseStack(), (pose, path, depth, part) -> {
            if (!result.isEmpty() || !path.endsWith("/" + tail)) return;
            var branch = root;
            var inside = false;
            for (final var next : path.split("/")) {
                if (next.isEmpty()) continue;
                branch = branch.getChild(next);
                if (inside) result.add(branch);
                if (next.equals("rig")) inside = true;
            }
        });
        if (result.isEmpty()) throw new IllegalStateException("Missing nautilus thread eyelet: " + tail);
        return result.toArray(ModelPart[]::new);
    }

    private static float sin(final double value) {
        return (float) Math.sin(value);
    }

    /**
     * Smoothstep: clamps the progress from start to end into 0..1 and shapes it as f²(3 - 2f),
     * which eases both ends. Example: ease(0, 8, 4) gives f = 0.5 and a result of 0.5.
     */
    private static float ease(final float start, final float end, final float value) {
        final var f = Math.clamp((value - start) / (end - start), 0F, 1F);
        return f * f * (3F - 2F * f);
    }

    /**
     * Applies each part's transform in chain order to the scratch stack and reads the resulting
     * translation; multiplying by 16 returns it to the pixel units that part positions use. The
     * push and pop leave the stack at its starting pose for the next call.
     */
    private void eyelet(final ModelPart[] path, final Vector3f result) {
        this.measure.pushPose();
        for (final var part : path) part.translateAndRotate(this.measure);
        this.measure.last().pose().getTranslation(result).mul(16F);
        this.measure.popPose();
    }

    /**
     * Points the silk from the left outlet toward the right eye: pitch comes from the height over
     * the length, yaw from atan2 of X over Z, and the Z scale is set to the distance, so its
     * length follows the eyelets. Thickness runs from 0.75 to 1 as tension rises. The silk is
     * hidden when inactive or when the span is under 0.01 or not finite.
     */
    private void placeSilk(final boolean active, final float tension) {
        this.silk.visible = active;
        if (!active) return;
        this.eyelet(this.leftOutlet, this.outlet);
        this.eyelet(this.rightEye, this.needle);
        this.needle.sub(this.outlet);
        final var length = this.needle.length();
        if (length < 0.01F || !Float.isFinite(length)) {
            this.silk.visible = false;
            return;
        }
        this.silk.setPos(this.outlet.x, this.outlet.y, this.outlet.z);
        this.silk.setRotation(
                -(float) Math.asin(Math.clamp(this.needle.y / length, -1F, 1F)),
                (float) Math.atan2(this.needle.x, this.needle.z),
                0F);
        this.silk.xScale = this.silk.yScale = 0.75F + 0.25F * tension;
        this.silk.zScale = length;
    }

    /**
     * Every adjustment adds to the parts' current values rather than setting them, so a second
     * call without resetting the parts would double the offsets.
     */
    void pose(final WelveniaObservatoryCreatureClient.State s) {
        final var t = s.elapsed;
        final var idle = s.ageInTicks;
        final var dormant = s.action == WelveniaOrbelEntity.DORMANT;
        final var unfold = s.action == WelveniaOrbelEntity.UNFOLD;
        final var thread = s.action == WelveniaOrbelEntity.THREAD;
        final var exposed = s.action == WelveniaOrbelEntity.EXPOSED;
        final var rewind = s.action == WelveniaOrbelEntity.REWIND;
        // death reaches 1 at deathTime 15 and scales down both guard and revive.
        final var death = ease(0F, 15F, s.deathTime);
        // guard is 0 while dormant, rises over ticks 3 to 28 of UNFOLD, and stays at 1 in all
        // later actions.
        final var guard = (dormant ? 0F : unfold ? ease(3F, 28F, t) : 1F) * (1F - death);
        final var raise = thread ? ease(0F, 8F, t) : 0F;
        // recoil winds up over ticks 4 to 34 of THREAD and releases between 39.5 and 42, while
        // strike jumps in over ticks 39 to 40 and decays through 47.
        final var recoil = thread ? ease(4F, 34F, t)
                * (1F - ease(39.5F, 42F, t)) : 0F;
        final var strike = thread ? ease(39F, 40F, t)
                * (1F - ease(41F, 47F, t)) : 0F;
        // recover reaches 0.21 at tick 47, the same value revive starts from in EXPOSED, so the
        // shell does not jump when the action changes; REWIND then brings revive from 1 down to 0
        // over 11 ticks.
        final var recover = thread ? 0.21F * ease(43F, 47F, t) : 0F;
        final var revive = (exposed ? 0.21F + 0.79F * ease(0F, 5F, t)
                : rewind ? 1F - ease(0F, 11F, t) : recover) * (1F - death);
        // poise is a brief wobble during UNFOLD, faded in over ticks 1 to 4 and out over ticks 4
        // to 10.
        final var poise = unfold ? sin(t * 1.5F) * ease(1F, 4F, t)
                * (1F - ease(4F, 10F, t)) : 0F;
        final var breath = guard * sin(idle * 0.097D);

        this.frame.y += 0.6F * (1F - guard) - 0.23F * breath + 0.64F * recoil
                + 1.7F * death;
        this.frame.z += 0.25F * recoil + 1.25F * strike;
        this.frame.zRot += -0.022F * recoil + 0.054F * strike + 0.065F * death;
        this.frame.xRot += 0.022F * recoil - 0.05F * strike - 0.04F * death;

        this.head.y += 1F * (1F - guard) - 0.48F * guard + 0.42F * strike;
        this.head.z += 1.6F * (1F - guard) - 0.66F * guard + 1F * strike;
        this.head.xRot += 0.12F * (1F - guard) - 0.09F * recoil
                + 0.1F * strike + 0.19F * death;
        this.head.yRot += Math.clamp(s.yRot, -32F, 32F) * 0.006F * guard;

        this.shell.xRot += -0.83F * revive - 0.013F * breath
                - 0.023F * poise;
        this.shell.y -= 3F * revive + 0.26F * poise;
        this.shell.z += 3.5F * revive + 0.25F * strike;
        // The core shows only while EXPOSED and not dying, and spins as t grows.
        this.core.visible = exposed && s.deathTime <= 0F;
        if (this.core.visible) {
            this.core.xRot += t * 0.19F + 0.09F * sin(t * 0.55D);
            this.core.y -= 0.6F * ease(0F, 4F, t)
                    + 0.18F * sin(t * 0.21D);
        }

        for (var side = 0; side < 2; side++) {
            final var sign = side == 0 ? 1F : -1F;
            final var stalk = this.eye[side];
            stalk.yRot += Math.clamp(s.yRot, -28F, 28F) * 0.006F * guard
                    + sign * 0.048F * sin(idle * 0.09D + side * 0.7D) * guard;
            stalk.xRot += 0.14F * (1F - guard)
                    - 0.085F * recoil + 0.19F * strike;
            stalk.y -= guard * (0.8F + 0.16F * sin(idle * 0.13D + side * 0.45D));
            // Gait weight from walk speed, reaching its full value at about 0.56 (1 / 1.8) and
            // above.
            final var step = Math.clamp(s.walkAnimationSpeed * 1.8F, 0F, 1F);
            for (var limb = 0; limb < 3; limb++) {
                final var joint = 3 * side + limb;
                // Legs on one side are a third of a turn apart in phase and the two sides are half
                // a turn apart; max(0, ...) lifts the hip and knee on only half of each cycle.
                final var phase = s.walkAnimationPos * 0.93F + limb * 2.095F
                        + side * 3.14159F;
                this.hip[joint].yRot += sign * (sin(phase) * step * 0.32F
                        + (0.10F + 0.028F * limb) * (1F - guard) - 0.04F * recoil);
                this.hip[joint].zRot += sign * (0.075F * (1F - guard)
                        + (0.036F + 0.025F * limb) * recoil - 0.048F * strike
                        + Math.max(0F, sin(phase + 1.57D)) * step * 0.12F);
                this.knee[joint].zRot -= sign * (0.09F * (1F - guard)
                        + Math.max(0F, sin(phase + 1.57D)) * step * 0.18F + 0.055F * recoil);
            }
        }

        this.arm[0].yRot += 0.15F * (1F - guard) - 0.17F * recoil
                + 0.18F * strike;
        this.arm[0].xRot += 0.095F * (1F - guard) - 0.16F * recoil
                + 0.14F * strike + 0.035F * breath;
        this.wrist[0].zRot += -0.14F * recoil + 0.075F * strike;
        this.wrist[0].xRot += -0.075F * recoil;
        this.claw[0].yRot -= 0.08F * recoil;
        this.finger[0].zRot += -0.21F * recoil + 0.13F * strike;

        this.arm[1].yRot += -0.17F * (1F - guard) + 0.49F * recoil
                - 0.28F * strike;
        this.arm[1].xRot += 0.14F * (1F - guard) - 0.27F * recoil
                + 0.13F * strike + 0.03F * breath;
        this.wrist[1].zRot += 0.18F * recoil - 0.23F * strike;
        this.wrist[1].yRot += 0.15F * recoil - 0.22F * strike;
        this.shuttle.z += -2.5F * recoil + 1.8F * strike;
        this.shuttle.xRot += -0.068F * recoil + 0.12F * strike;
        this.claw[1].yRot += 0.08F * recoil;
        this.finger[1].zRot += 0.22F * recoil - 0.09F * strike;

        if (thread) {
            // During THREAD the spool turns one full revolution, 89% of it over ticks 0 to 30 and
            // the rest by tick 40, and strike backs it off by 1.05 radians; REWIND turns it back
            // one revolution over 12 ticks.
            final var feed = (float) (2D * Math.PI)
                    * (0.89F * ease(0F, 30F, t)
                    + 0.11F * ease(30F, 40F, t));
            this.spool.xRot += feed - 1.05F * strike;
        } else if (exposed) {
            this.spool.xRot += sin(t * 1.17D)
                    * 0.22F * (1F - ease(0F, 9F, t));
        } else if (rewind) {
            this.spool.xRot -= (float) (2D * Math.PI)
                    * ease(0F, 12F, t);
        }
        // The silk shows in THREAD once raise passes 0.04, about one tick in, and stays until tick
        // 41.5, just after the snap; it never shows while dying, and recoil sets its thickness.
        this.placeSilk(thread && raise > 0.04F && t <= 41.5F
                && s.deathTime <= 0F, recoil);
    }
}
