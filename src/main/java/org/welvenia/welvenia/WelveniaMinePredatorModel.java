/*
 * Defines and animates a long, segmented creature model with a head, jaws, sensors, crystals,
 * optional wings and a tail. createBodyLayer builds the part tree: a body pivot holds the head,
 * and a chain of seven segments is nested so that each segment is a child of the one before it.
 * The constructor looks those parts up by the same names and parents. setupAnim runs on a render
 * state each frame in a fixed order: it writes a base pose with walk and idle motion, then applies
 * the phase-2 changes, then one action clip chosen by state.action, then a hurt wobble, then a
 * death pose. Each later stage either adds to or replaces what the earlier stages wrote.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public final class WelveniaMinePredatorModel extends EntityModel<WelveniaMinePredatorRenderState> {
    /**
     * Sets both the depth of the segment chain and the size of the segment and plate arrays.
     * createBodyLayer's lengths, heights and depths arrays hold one entry for each segment after
     * the first, so all three must grow with this value. The constructor also reads tail_base from
     * segments[6].
     */
    private static final int SEGMENT_COUNT = 7;

    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart crown;
    private final ModelPart eyeLeft;
    private final ModelPart eyeRight;
    private final ModelPart jawLeft;
    private final ModelPart jawRight;
    private final ModelPart jawLeftTip;
    private final ModelPart jawRightTip;
    private final ModelPart mouthCore;
    private final ModelPart sensorLeft;
    private final ModelPart sensorRight;
    /**
     * Each entry is a child of the previous entry, so a rotation on one segment carries every
     * segment behind it along; yaw added along the chain therefore compounds toward the tail.
     */
    private final ModelPart[] segments = new ModelPart[SEGMENT_COUNT];
    private final ModelPart[] plates = new ModelPart[SEGMENT_COUNT];
    /**
     * Holds five crystals, one on each of segments 1 through 5. Index k here belongs to segments[k
     * + 1].
     */
    private final ModelPart[] crystals = new ModelPart[5];
    private final ModelPart wingFrontLeft;
    private final ModelPart wingFrontRight;
    private final ModelPart wingRearLeft;
    private final ModelPart wingRearRight;
    private final ModelPart tailBase;
    private final ModelPart tailTip;

    /**
     * Every getChild name and parent here must match the tree built in createBodyLayer, or the
     * lookup has nothing to return.
     */
    public WelveniaMinePredatorModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.head = this.body.getChild("head");
        this.crown = this.head.getChild("crown");
        this.eyeLeft = this.head.getChild("eye_left");
        this.eyeRight = this.head.getChild("eye_right");
        this.mouthCore = this.head.getChild("mouth_core");
        this.jawLeft = this.head.getChild("jaw_left");
        this.jawRight = this.head.getChild("jaw_right");
        this.jawLeftTip = this.jawLeft.getChild("tip");
        this.jawRightTip = this.jawRight.getChild("tip");
        this.sensorLeft = this.head.getChild("sensor_left");
        this.sensorRight = this.head.getChild("sensor_right");
        this.segments[0] = this.body.getChild("segment0");
        this.plates[0] = this.segments[0].getChild("plate");
        // The walk goes down the nesting, because segment i exists only under segment i - 1 and
        // not under body.
        for (int i = 1; i < SEGMENT_COUNT; i++) {
            this.segments[i] = this.segments[i - 1].getChild("segment" + i);
            this.plates[i] = this.segments[i].getChild("plate");
        }
        // The offset of one mirrors createBodyLayer, which adds crystals in a loop that runs from
        // 1 to 5.
        for (int i = 0; i < this.crystals.length; i++) {
            this.crystals[i] = this.segments[i + 1].getChild("crystal");
        }
        this.wingFrontLeft = this.segments[1].getChild("wing_front_left");
        this.wingFrontRight = this.segments[1].getChild("wing_front_right");
        this.wingRearLeft = this.segments[2].getChild("wing_rear_left");
        this.wingRearRight = this.segments[2].getChild("wing_rear_right");
        this.tailBase = this.segments[6].getChild("tail_base");
        this.tailTip = this.tailBase.getChild("tail_tip");
    }

    // Smoothstep of the value clamped to [0, 1].
    private static float ease(float value) {
        // The output rises from 0 to 1 with zero slope at both ends. For example, an input of 0.25
        // gives 0.0625 * 2.5 = 0.15625, 0.5 gives 0.5, and any input past 1 gives 1.
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    // Eases in over [inStart, inEnd] and back out over [outStart, outEnd].
    private static float window(float progress, float inStart, float inEnd, float outStart, float outEnd) {
        // The Math.max guard keeps a zero-length ramp from dividing by zero. Trace with (0, 0.30,
        // 0.40, 0.54): at progress 0.35, in = 1 and out = 0, giving 1; at 0.47, out = ease(0.5) =
        // 0.5, giving 0.5. Every call in this class starts the out ramp no earlier than the in
        // ramp ends, so the result stays in [0, 1].
        float in = ease((progress - inStart) / Math.max(0.001F, inEnd - inStart));
        float out = ease((progress - outStart) / Math.max(0.001F, outEnd - outStart));
        return in - out;
    }

    @Override
    public void setupAnim(WelveniaMinePredatorRenderState state) {
        float age = state.ageInTicks;
        // Full stride amplitude is reached at a walk speed of about 0.54. A speed of 0.3 gives
        // 0.555.
        float walk = Mth.clamp(state.walkAnimationSpeed * 1.85F, 0.0F, 1.0F);
        // In phase 2 and above, the stride cycle runs 1.34 / 1.04, about 29% faster for the same
        // walk position.
        float walkPhase = state.walkAnimationPos * (state.phase >= 2 ? 1.34F : 1.04F);
        float idleBreath = Mth.sin(age * 0.075F);
        float slowSway = Mth.sin(age * 0.045F);

        // These values match the body's offset in createBodyLayer. They are reset every frame
        // because the stages below use += on them, and without the reset the offsets would pile up
        // from frame to frame.
        this.body.x = 0.0F;
        this.body.y = 16.0F + idleBreath * 0.07F;
        this.body.z = -5.0F;
        this.body.xRot = 0.015F + Math.abs(Mth.sin(walkPhase * 0.5F)) * walk * 0.018F;
        this.body.yRot = slowSway * 0.012F;
        this.body.zRot = Mth.sin(walkPhase * 0.45F) * walk * 0.010F;

        this.head.x = 0.0F;
        this.head.y = -1.0F;
        this.head.z = -11.0F;
        // The head follows only a fraction of the look angles, 10% of pitch and 24% of yaw,
        // converted from degrees.
        this.head.xRot = -0.035F + state.xRot * Mth.DEG_TO_RAD * 0.1F;
        this.head.yRot = state.yRot * Mth.DEG_TO_RAD * 0.24F;
        this.head.zRot = 0.0F;
        this.crown.xRot = -0.1F + idleBreath * 0.006F;
        this.crown.yRot = 0.0F;
        this.crown.zRot = 0.0F;
        this.mouthCore.xRot = 0.0F;
        // The neutral jaw angles equal the rotations set in createBodyLayer, so an idle frame
        // matches the model as built.
        this.jawLeft.xRot = 0.015F;
        this.jawRight.xRot = 0.015F;
        this.jawLeft.yRot = -0.34F;
        this.jawRight.yRot = 0.34F;
        this.jawLeft.zRot = 0.08F;
        this.jawRight.zRot = -0.08F;
        this.jawLeftTip.yRot = -0.18F;
        this.jawRightTip.yRot = 0.18F;
        this.eyeLeft.zRot = 0.0F;
        this.eyeRight.zRot = 0.0F;
        // The left and right sensors use opposite signs of the same sine, so they sway as a
        // mirrored pair.
        this.sensorLeft.xRot = -0.12F + Mth.sin(age * 0.12F) * 0.022F;
        this.sensorRight.xRot = -0.12F - Mth.sin(age * 0.12F) * 0.022F;
        this.sensorLeft.yRot = -0.36F + Mth.sin(age * 0.055F) * 0.035F;
        this.sensorRight.yRot = 0.36F - Mth.sin(age * 0.055F) * 0.035F;
        this.sensorLeft.zRot = -0.10F;
        this.sensorRight.zRot = 0.10F;

        // Each segment lags the one ahead of it by 0.72 radians of walk phase, which sends a wave
        // down the body. Yaw amplitude also grows by 0.002 per index. The idle sway fades to 45%
        // at full walk (1 - 0.55).
        for (int i = 0; i < SEGMENT_COUNT; i++) {
            float segmentOffset = i * 0.72F;
            float phase = walkPhase - segmentOffset;
            float lateral = Mth.sin(phase) * walk;
            float vertical = Mth.cos(phase * 0.9F) * walk;
            float idle = Mth.sin(age * 0.052F - i * 0.6F) * (1.0F - walk * 0.55F);
            this.segments[i].x = 0.0F;
            this.segments[i].y = 0.0F;
            this.segments[i].xRot = vertical * 0.018F + Mth.sin(phase * 0.5F) * walk * 0.010F;
            this.segments[i].yRot = lateral * (0.038F + i * 0.002F) + idle * 0.008F;
            this.segments[i].zRot = Mth.sin(phase + 1.1F) * walk * 0.007F;
            // The plates pitch up a little more while their segment swings to either side, because
            // the swing is taken as |lateral|.
            this.plates[i].xRot = -0.045F + idleBreath * 0.005F + Math.abs(lateral) * 0.012F;
            this.plates[i].yRot = 0.0F;
            this.plates[i].zRot = 0.0F;
        }

        for (int i = 0; i < this.crystals.length; i++) {
            this.crystals[i].xRot = -0.08F + idleBreath * 0.008F;
            this.crystals[i].yRot = 0.0F;
            // Fans the crystals about the middle one: index 0 gets -0.05, index 2 gets 0 and index
            // 4 gets 0.05.
            this.crystals[i].zRot = (i - 2) * 0.025F;
        }

        this.tailBase.xRot = 0.04F;
        // Phase offsets of 4.8 and 5.6 continue the segment lag past the last segment, which sits
        // at 6 * 0.72 = 4.32, so the wave carries on into the tail.
        this.tailBase.yRot = Mth.sin(walkPhase - 4.8F) * walk * 0.07F + slowSway * 0.035F;
        this.tailBase.zRot = 0.0F;
        this.tailTip.xRot = 0.08F;
        this.tailTip.yRot = Mth.sin(walkPhase - 5.6F) * walk * 0.10F - slowSway * 0.045F;
        this.tailTip.zRot = 0.0F;

        // The wings are hidden and given resting angles on every frame, and only the phase-2 block
        // shows them. A state that drops below phase 2 therefore hides them again on the next
        // frame.
        this.wingFrontLeft.visible = false;
        this.wingFrontRight.visible = false;
        this.wingRearLeft.visible = false;
        this.wingRearRight.visible = false;
        this.wingFrontLeft.xRot = 0.10F;
        this.wingFrontRight.xRot = 0.10F;
        this.wingRearLeft.xRot = 0.14F;
        this.wingRearRight.xRot = 0.14F;
        this.wingFrontLeft.yRot = -0.18F;
        this.wingFrontRight.yRot = 0.18F;
        this.wingRearLeft.yRot = -0.26F;
        this.wingRearRight.yRot = 0.26F;
        this.wingFrontLeft.zRot = -0.18F;
        this.wingFrontRight.zRot = 0.18F;
        this.wingRearLeft.zRot = -0.10F;
        this.wingRearRight.zRot = 0.10F;
        // The body lift of +0.18 here and the -0.20 at the end of the block add up to a net -0.02
        // on body.y.
        if (state.phase >= 2) {
            this.body.y += 0.18F;
            this.head.xRot -= 0.075F;
            this.jawLeft.yRot -= 0.09F;
            this.jawRight.yRot += 0.09F;
            this.sensorLeft.yRot -= 0.08F;
            this.sensorRight.yRot += 0.08F;
            for (int i = 0; i < SEGMENT_COUNT; i++) {
                this.segments[i].yRot += Mth.sin(age * 0.16F - i * 0.65F) * 0.016F;
                this.plates[i].xRot -= 0.025F;
            }
            for (int i = 0; i < this.crystals.length; i++) {
                this.crystals[i].xRot -= 0.075F + Math.abs(Mth.sin(age * 0.19F + i)) * 0.020F;
                this.crystals[i].zRot += Mth.sin(age * 0.22F + i) * 0.018F;
            }
            // Flap amplitude grows from 0.24 when standing to 0.34 at full walk, and walk also
            // shifts the flap phase by up to 4 radians.
            float flap = Mth.sin(age * 0.62F + walk * 4.0F) * (0.24F + walk * 0.10F);
            this.wingFrontLeft.visible = true;
            this.wingFrontRight.visible = true;
            this.wingRearLeft.visible = true;
            this.wingRearRight.visible = true;
            this.wingFrontLeft.xRot = -0.02F;
            this.wingFrontRight.xRot = -0.02F;
            this.wingRearLeft.xRot = 0.04F;
            this.wingRearRight.xRot = 0.04F;
            this.wingFrontLeft.yRot = -0.34F;
            this.wingFrontRight.yRot = 0.34F;
            this.wingRearLeft.yRot = -0.46F;
            this.wingRearRight.yRot = 0.46F;
            // The base angles of ±0.62 and ±0.42 equal the wing rotations in createBodyLayer, with
            // flap added symmetrically. The rear wings move at 82% of the front flap.
            this.wingFrontLeft.zRot = -0.62F - flap;
            this.wingFrontRight.zRot = 0.62F + flap;
            this.wingRearLeft.zRot = -0.42F - flap * 0.82F;
            this.wingRearRight.zRot = 0.42F + flap * 0.82F;
            this.body.y -= 0.20F;
        }

        // Progress is 0 when actionTicks equals actionDuration and 1 when actionTicks is 0. The
        // max guard covers a duration of zero, and ease clamps values outside that range. For
        // example, a duration of 20 with 5 ticks gives ease(0.75) = 0.84375. The progress is eased
        // here and then eased again inside window.
        float progress = ease(1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration));
        // Only one clip applies per frame. Any other action value leaves the base pose as it is.
        // Clips that assign with = discard the base and phase-2 values for those parts, while
        // clips that use += keep them.
        if (state.action == 1) {
            // The clip snaps open, then bites shut. At progress 0.35, snap = 1 and close = 0, so
            // head.z is -9.6 and jawLeft.yRot is -0.96. Close begins at 0.40, exactly as snap
            // starts to fade.
            float snap = window(progress, 0.00F, 0.30F, 0.40F, 0.54F);
            float close = window(progress, 0.40F, 0.53F, 0.68F, 0.84F);
            this.head.z = -11.0F + snap * 1.4F - close * 3.0F;
            this.head.xRot = -0.24F * snap + 0.28F * close;
            this.jawLeft.yRot = -0.38F - snap * 0.58F + close * 0.82F;
            this.jawRight.yRot = 0.38F + snap * 0.58F - close * 0.82F;
            this.jawLeftTip.yRot = -0.24F - snap * 0.30F + close * 0.42F;
            this.jawRightTip.yRot = 0.24F + snap * 0.30F - close * 0.42F;
            this.segments[0].xRot -= snap * 0.08F;
            this.segments[1].xRot -= snap * 0.045F;
            this.sensorLeft.yRot += close * 0.24F;
            this.sensorRight.yRot -= close * 0.24F;
        } else if (state.action == 2) {
            // hold uses ease with no out ramp, so it reaches 1 at progress 0.46 and stays there
            // until the clip ends, while raise drops back out by 0.42.
            float raise = window(progress, 0.00F, 0.26F, 0.31F, 0.42F);
            float hold = ease((progress - 0.28F) / 0.18F);
            this.body.y += raise * 0.30F;
            this.head.xRot = -0.36F + hold * 0.14F;
            this.head.z = -11.0F - hold * 1.1F;
            this.jawLeft.yRot = -0.76F;
            this.jawRight.yRot = 0.76F;
            this.sensorLeft.xRot = 0.22F;
            this.sensorRight.xRot = 0.22F;
            this.sensorLeft.yRot = -0.12F;
            this.sensorRight.yRot = 0.12F;
            for (int i = 0; i < SEGMENT_COUNT; i++) {
                // Scaling by 0.18 keeps 18% of the walking sway, and the line that follows
                // replaces pitch with a fixed dip on the first three segments.
                this.segments[i].yRot *= 0.18F;
                this.segments[i].xRot = (i < 3 ? -0.025F : 0.018F) * hold;
            }
            this.tailBase.yRot *= 0.20F;
            this.tailTip.yRot *= 0.20F;
        } else if (state.action == 3) {
            // Compress and pounce overlap between progress 0.48 and 0.62. At their peaks, body.y
            // shifts by -1.35 and +1.65 respectively.
            float compress = window(progress, 0.00F, 0.40F, 0.50F, 0.62F);
            float pounce = window(progress, 0.48F, 0.60F, 0.72F, 0.86F);
            this.body.y -= compress * 1.35F;
            this.body.y += pounce * 1.65F;
            this.head.xRot = -0.42F * compress + 0.34F * pounce;
            // The front two segments pitch one way while segments 2 to 6 pitch the other, which
            // bends the chain at segment 2 while it compresses.
            this.segments[0].xRot -= compress * 0.16F;
            this.segments[1].xRot -= compress * 0.10F;
            this.segments[2].xRot += compress * 0.07F;
            for (int i = 3; i < SEGMENT_COUNT; i++) {
                this.segments[i].xRot += compress * 0.05F;
            }
        } else if (state.action == 4) {
            // charge holds at 1 from progress 0.28 to 0.73. The fast age-driven sines give a
            // vibration whose size follows charge.
            float charge = window(progress, 0.00F, 0.28F, 0.73F, 0.94F);
            this.body.y += Mth.sin(age * 1.3F) * 0.08F * charge;
            this.head.xRot = -0.26F;
            this.jawLeft.yRot = -0.58F;
            this.jawRight.yRot = 0.58F;
            for (int i = 0; i < SEGMENT_COUNT; i++) {
                this.segments[i].yRot += Mth.sin(age * 0.44F - i * 0.72F) * 0.055F * charge;
                this.segments[i].xRot += Mth.sin(age * 0.36F - i * 0.50F) * 0.025F * charge;
            }
            for (int i = 0; i < this.crystals.length; i++) {
                this.crystals[i].zRot += Mth.sin(age * 0.90F + i) * 0.040F * charge;
            }
        } else if (state.action == 5) {
            // windUp pulls the rear segments one way, then coil swings them further the other way.
            // Segments 0 and 1 are left alone, and the amount rises from 1/6 at segment 2 to 5/6
            // at segment 6. Because the segments are nested, these angles compound toward the
            // tail.
            float windUp = window(progress, 0.00F, 0.30F, 0.38F, 0.50F);
            float coil = window(progress, 0.38F, 0.54F, 0.70F, 0.86F);
            for (int i = 2; i < SEGMENT_COUNT; i++) {
                float amount = (i - 1) / 6.0F;
                this.segments[i].yRot += -0.16F * amount * windUp + 0.30F * amount * coil;
            }
            // The tail yaw is assigned, not added, so the walk and sway values from the base pose
            // are dropped during this clip.
            this.tailBase.yRot = -0.42F * windUp + 0.82F * coil;
            this.tailTip.yRot = -0.54F * windUp + 1.10F * coil;
            this.head.yRot *= 0.30F;
        } else if (state.action == 6) {
            // rise spans the first 60% of progress. settle starts at 0.64 and is complete at 0.92.
            float rise = ease(progress / 0.60F);
            float settle = ease((progress - 0.64F) / 0.28F);
            // This assignment discards the base and phase-2 offsets. body.y runs from 29 at the
            // start to 29 - 13 + 0.35 = 16.35 at the end.
            this.body.y = 29.0F - rise * 13.0F + settle * 0.35F;
            this.head.xRot = -0.46F + rise * 0.36F;
            this.jawLeft.yRot = -0.86F + rise * 0.42F;
            this.jawRight.yRot = 0.86F - rise * 0.42F;
            for (int i = 0; i < SEGMENT_COUNT; i++) {
                // Each segment starts 0.035 of progress later than the one ahead of it, so segment
                // 6 begins at 0.21 and the body straightens front to back. Multiplying yRot by
                // local holds back the walk wave until each segment has straightened.
                float local = ease((progress - i * 0.035F) / 0.58F);
                this.segments[i].xRot = -0.12F * (1.0F - local) + Mth.sin(i * 0.8F) * 0.025F * local;
                this.segments[i].yRot *= local;
            }
        } else if (state.action == 7) {
            // sting starts at 0.25, before crouch has faded out at 0.38, so the strike begins
            // while the body is still lowered.
            float crouch = window(progress, 0.00F, 0.18F, 0.28F, 0.38F);
            float sting = window(progress, 0.25F, 0.40F, 0.76F, 0.94F);
            this.body.y += crouch * 0.58F - sting * 0.24F;
            this.head.xRot = -0.22F - sting * 0.30F;
            this.jawLeft.yRot = -0.46F - sting * 0.62F;
            this.jawRight.yRot = 0.46F + sting * 0.62F;
            this.body.zRot += Mth.sin(age * 1.18F) * sting * 0.018F;
            for (int i = 0; i < SEGMENT_COUNT; i++) {
                this.segments[i].yRot += Mth.sin(age * 0.75F - i * 0.55F) * sting * 0.035F;
                this.plates[i].xRot -= sting * 0.055F;
            }
            for (int i = 0; i < this.crystals.length; i++) {
                this.crystals[i].xRot -= sting * (0.10F + i * 0.008F);
            }
            // The wing changes apply only in phase 2 and above, which is the only phase where the
            // wings are visible.
            if (state.phase >= 2) {
                this.wingFrontLeft.zRot -= sting * 0.34F;
                this.wingFrontRight.zRot += sting * 0.34F;
                this.wingRearLeft.zRot -= sting * 0.26F;
                this.wingRearRight.zRot += sting * 0.26F;
                this.body.y -= sting * 0.15F;
            }
        } else if (state.action == 8) {
            float warn = window(progress, 0.00F, 0.18F, 0.81F, 0.97F);
            // Over progress 0 to 1 this gives three full oscillations, scaled by warn so that they
            // fade in and out with it.
            float shake = Mth.sin(progress * Mth.PI * 6.0F) * warn;
            this.body.y += warn * 0.34F;
            this.head.xRot = -0.20F - warn * 0.12F;
            this.jawLeft.yRot = -0.52F - warn * 0.16F;
            this.jawRight.yRot = 0.52F + warn * 0.16F;
            for (int i = 0; i < SEGMENT_COUNT; i++) {
                this.plates[i].xRot -= warn * (0.035F + i * 0.003F);
                this.segments[i].xRot -= Mth.sin(progress * Mth.PI * 4.0F - i * 0.35F) * 0.018F * warn;
            }
            for (int i = 0; i < this.crystals.length; i++) {
                // Even-indexed crystals tilt one way and odd-indexed ones the other, so the row
                // splays apart.
                float side = i % 2 == 0 ? 1.0F : -1.0F;
                this.crystals[i].xRot -= warn * (0.17F + i * 0.010F);
                this.crystals[i].zRot += side * (0.080F * warn + 0.030F * shake);
            }
            if (state.phase >= 2) {
                this.wingFrontLeft.zRot -= 0.18F * warn + 0.06F * shake;
                this.wingFrontRight.zRot += 0.18F * warn + 0.06F * shake;
                this.wingRearLeft.zRot -= 0.12F * warn + 0.04F * shake;
                this.wingRearRight.zRot += 0.12F * warn + 0.04F * shake;
            }
        } else if (state.action == 9) {
            // rise holds at full from progress 0.20 to 0.72. The head pitch and segment pitch are
            // set in the opposite direction to most other clips, and the walk yaw is cut to 35%.
            float rise = window(progress, 0.00F, 0.20F, 0.72F, 0.98F);
            this.body.y += rise * 1.05F;
            this.body.zRot += Mth.sin(age * 0.55F) * 0.028F * rise;
            this.head.xRot = 0.42F * rise;
            this.jawLeft.yRot = -0.66F;
            this.jawRight.yRot = 0.66F;
            for (int i = 0; i < SEGMENT_COUNT; i++) {
                this.segments[i].xRot += rise * (0.050F + i * 0.006F);
                this.segments[i].yRot *= 0.35F;
            }
            this.tailBase.xRot -= rise * 0.10F;
            this.tailTip.xRot -= rise * 0.14F;
        }

        // The hurt offsets add on top of whatever clip ran, and they are skipped once a death
        // animation has started.
        if (state.hurt && state.deathTime <= 0.0F) {
            this.body.zRot += Mth.sin(age * 1.8F) * 0.055F;
            this.head.zRot -= 0.08F;
            this.jawLeft.yRot -= 0.07F;
            this.jawRight.yRot += 0.07F;
            this.segments[2].yRot += 0.045F;
            this.segments[3].yRot -= 0.045F;
        }

        if (state.deathTime > 0.0F) {
            // Reaches full strength at 20 ticks of deathTime and is clamped there after that, so
            // the pose holds.
            float death = ease(state.deathTime / 20.0F);
            this.body.y += death * 2.60F;
            // These assignments replace any pitch and roll from the clip or hurt stages, while the
            // segment and tail changes below add to them.
            this.body.xRot = 0.08F + death * 0.22F;
            this.body.zRot = death * 0.12F;
            this.head.xRot = 0.48F * death;
            this.jawLeft.yRot = -0.72F + death * 0.12F;
            this.jawRight.yRot = 0.72F - death * 0.12F;
            for (int i = 0; i < SEGMENT_COUNT; i++) {
                float side = i % 2 == 0 ? 1.0F : -1.0F;
                this.segments[i].xRot += death * (0.045F + i * 0.010F);
                this.segments[i].yRot += side * death * (0.035F + i * 0.010F);
            }
            this.tailBase.xRot -= death * 0.16F;
            this.tailTip.xRot -= death * 0.24F;
            for (ModelPart crystal : this.crystals) {
                crystal.xRot += death * 0.10F;
            }
            // Scales each wing's current roll down to 25% at full death, so the wings fold from
            // whatever angle they had reached. The scaling only has a visible effect when the
            // wings are shown.
            this.wingFrontLeft.zRot *= 1.0F - death * 0.75F;
            this.wingFrontRight.zRot *= 1.0F - death * 0.75F;
            this.wingRearLeft.zRot *= 1.0F - death * 0.75F;
            this.wingRearRight.zRot *= 1.0F - death * 0.75F;
            this.wingFrontLeft.xRot += death * 0.22F;
            this.wingFrontRight.xRot += death * 0.22F;
            this.wingRearLeft.xRot += death * 0.20F;
            this.wingRearRight.xRot += death * 0.20F;
        }
    }

    /**
     * Builds the part tree that the constructor reads by name, on a 512 by 512 texture.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The body has no cubes of its own; it is a pivot placed at the same offset that setupAnim
        // resets it to.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0.0F, 16.0F, -5.0F));

        PartDefinition head = body.addOrReplaceChild(
                "head",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-13.0F, -8.0F, -15.0F, 26.0F, 16.0F, 18.0F)
                        .texOffs(96, 0).addBox(-10.5F, -10.0F, -12.0F, 21.0F, 4.0F, 13.0F)
                        .texOffs(0, 38).addBox(-9.0F, 5.5F, -12.5F, 18.0F, 3.5F, 13.5F),
                PartPose.offset(0.0F, -1.0F, -11.0F));
        head.addOrReplaceChild(
                "crown",
                CubeListBuilder.create()
                        .texOffs(172, 0).addBox(-7.0F, -3.0F, -7.0F, 14.0F, 5.0F, 14.0F)
                        .texOffs(172, 38).addBox(-3.0F, -6.0F, -4.5F, 6.0F, 4.0F, 9.0F),
                PartPose.offsetAndRotation(0.0F, -8.2F, -7.0F, -0.10F, 0.0F, 0.0F));
        head.addOrReplaceChild(
                "eye_left",
                CubeListBuilder.create().texOffs(240, 0).addBox(-2.0F, -1.5F, -1.0F, 4.0F, 3.0F, 2.0F),
                PartPose.offset(6.2F, -2.7F, -14.8F));
        head.addOrReplaceChild(
                "eye_right",
                CubeListBuilder.create().texOffs(256, 0).addBox(-2.0F, -1.5F, -1.0F, 4.0F, 3.0F, 2.0F),
                PartPose.offset(-6.2F, -2.7F, -14.8F));
        head.addOrReplaceChild(
                "mouth_core",
                CubeListBuilder.create()
                        .texOffs(280, 0).addBox(-8.0F, -2.4F, -3.0F, 16.0F, 4.8F, 6.0F)
                        .texOffs(280, 24).addBox(-5.5F, -1.5F, -6.5F, 11.0F, 3.0F, 5.0F),
                PartPose.offsetAndRotation(0.0F, 3.6F, -14.8F, -0.04F, 0.0F, 0.0F));
        PartDefinition jawLeft = head.addOrReplaceChild(
                "jaw_left",
                CubeListBuilder.create()
                        .texOffs(0, 68).addBox(-2.6F, -2.8F, -13.0F, 5.2F, 5.6F, 14.0F)
                        .texOffs(42, 68).addBox(-1.8F, -2.0F, -18.0F, 3.6F, 4.0F, 6.0F),
                PartPose.offsetAndRotation(7.4F, 4.1F, -12.5F, 0.015F, -0.34F, 0.08F));
        jawLeft.addOrReplaceChild("tip", CubeListBuilder.create().texOffs(74, 68).addBox(-1.4F, -1.7F, -7.0F, 2.8F, 3.4F, 8.0F), PartPose.offsetAndRotation(0.0F, 0.0F, -17.0F, 0.0F, -0.18F, 0.0F));
        PartDefinition jawRight = head.addOrReplaceChild(
                "jaw_right",
                CubeListBuilder.create()
                        .texOffs(0, 68).addBox(-2.6F, -2.8F, -13.0F, 5.2F, 5.6F, 14.0F)
                        .texOffs(42, 68).addBox(-1.8F, -2.0F, -18.0F, 3.6F, 4.0F, 6.0F),
                PartPose.offsetAndRotation(-7.4F, 4.1F, -12.5F, 0.015F, 0.34F, -0.08F));
        jawRight.addOrReplaceChild("tip", CubeListBuilder.create().texOffs(74, 68).addBox(-1.4F, -1.7F, -7.0F, 2.8F, 3.4F, 8.0F), PartPose.offsetAndRotation(0.0F, 0.0F, -17.0F, 0.0F, 0.18F, 0.0F));
        head.addOrReplaceChild(
                "sensor_left",
                CubeListBuilder.create()
                        .texOffs(112, 68).addBox(-1.2F, -1.2F, -9.0F, 2.4F, 2.4F, 10.0F)
                        .texOffs(140, 68).addBox(-0.8F, -0.8F, -15.0F, 1.6F, 1.6F, 7.0F),
                PartPose.offsetAndRotation(9.0F, -4.8F, -11.0F, -0.12F, -0.36F, -0.10F));
        head.addOrReplaceChild(
                "sensor_right",
                CubeListBuilder.create()
                        .texOffs(112, 68).addBox(-1.2F, -1.2F, -9.0F, 2.4F, 2.4F, 10.0F)
                        .texOffs(140, 68).addBox(-0.8F, -0.8F, -15.0F, 1.6F, 1.6F, 7.0F),
                PartPose.offsetAndRotation(-9.0F, -4.8F, -11.0F, -0.12F, 0.36F, 0.10F));

        PartDefinition[] segments = new PartDefinition[SEGMENT_COUNT];
        // Segment 0 sits at the body origin with no z offset. Each later segment is offset along z
        // from its parent by 12 - i * 0.35, which is 11.65 for segment 1 and 9.9 for segment 6.
        segments[0] = addSegment(body, "segment0", 0, 26.0F, 14.0F, 16.0F, 0.0F);
        // These arrays are indexed by i - 1 for segments 1 through 6, so each must hold
        // SEGMENT_COUNT - 1 entries.
        float[] lengths = {25.0F, 24.0F, 22.5F, 20.5F, 18.5F, 16.0F};
        float[] heights = {13.5F, 13.0F, 12.5F, 11.8F, 10.8F, 9.5F};
        float[] depths = {15.0F, 14.5F, 14.0F, 13.5F, 12.5F, 11.5F};
        for (int i = 1; i < SEGMENT_COUNT; i++) {
            segments[i] = addSegment(segments[i - 1], "segment" + i, i, lengths[i - 1], heights[i - 1], depths[i - 1], 12.0F - i * 0.35F);
        }

        // i % 3 cycles 1, 2, 0, 1, 2, which gives crystal heights of 7.7, 9.4, 6.0, 7.7 and 9.4.
        // Odd i places a crystal on the positive x side and even i on the negative side. Each
        // crystal sits at 43% of its segment's height above the segment's center. setupAnim
        // overwrites these rotations on every frame.
        for (int i = 1; i <= 5; i++) {
            float size = 6.0F + i % 3 * 1.7F;
            float side = i % 2 == 0 ? -1.0F : 1.0F;
            segments[i].addOrReplaceChild(
                    "crystal",
                    CubeListBuilder.create()
                            .texOffs(400, 0).addBox(-2.1F, -size, -2.1F, 4.2F, size + 1.0F, 4.2F)
                            .texOffs(424, 0).addBox(-1.0F, -size - 3.0F, -1.0F, 2.0F, 4.0F, 2.0F),
                    PartPose.offsetAndRotation(side * (1.2F + i % 3 * 0.55F), -heights[i - 1] * 0.43F, 0.0F, -0.08F, 0.0F, (i - 3) * 0.03F));
        }

        // The wing rotations here equal the phase-2 pose in setupAnim. The right wings use
        // mirror() and boxes in negative x, so they extend away from the body on the other side.
        segments[1].addOrReplaceChild(
                "wing_front_left",
                CubeListBuilder.create()
                        .texOffs(360, 400).addBox(0.0F, -0.5F, -17.0F, 28.0F, 1.0F, 34.0F)
                        .texOffs(360, 437).addBox(10.0F, -0.5F, -14.0F, 18.0F, 1.0F, 28.0F),
                PartPose.offsetAndRotation(11.0F, -5.2F, -1.0F, -0.02F, -0.34F, -0.62F));
        segments[1].addOrReplaceChild(
                "wing_front_right",
                CubeListBuilder.create()
                        .texOffs(360, 400).mirror().addBox(-28.0F, -0.5F, -17.0F, 28.0F, 1.0F, 34.0F)
                        .texOffs(360, 437).mirror().addBox(-28.0F, -0.5F, -14.0F, 18.0F, 1.0F, 28.0F),
                PartPose.offsetAndRotation(-11.0F, -5.2F, -1.0F, -0.02F, 0.34F, 0.62F));
        segments[2].addOrReplaceChild(
                "wing_rear_left",
                CubeListBuilder.create()
                        .texOffs(360, 470).addBox(0.0F, -0.5F, -15.0F, 24.0F, 1.0F, 30.0F)
                        .texOffs(360, 502).addBox(8.0F, -0.5F, -11.0F, 14.0F, 1.0F, 22.0F),
                PartPose.offsetAndRotation(10.0F, -4.8F, -0.5F, 0.04F, -0.46F, -0.42F));
        segments[2].addOrReplaceChild(
                "wing_rear_right",
                CubeListBuilder.create()
                        .texOffs(360, 470).mirror().addBox(-24.0F, -0.5F, -15.0F, 24.0F, 1.0F, 30.0F)
                        .texOffs(360, 502).mirror().addBox(-22.0F, -0.5F, -11.0F, 14.0F, 1.0F, 22.0F),
                PartPose.offsetAndRotation(-10.0F, -4.8F, -0.5F, 0.04F, 0.46F, 0.42F));

        // Hangs off the last segment, 7 units back, with the tip a further 10 units back.
        // setupAnim animates both through tailBase and tailTip.
        PartDefinition tailBase = segments[6].addOrReplaceChild(
                "tail_base",
                CubeListBuilder.create()
                        .texOffs(0, 330).addBox(-6.0F, -4.0F, -1.0F, 12.0F, 8.0F, 13.0F)
                        .texOffs(54, 330).addBox(-4.5F, -5.0F, 2.0F, 9.0F, 2.5F, 9.0F),
                PartPose.offset(0.0F, 0.0F, 7.0F));
        tailBase.addOrReplaceChild(
                "tail_tip",
                CubeListBuilder.create()
                        .texOffs(100, 330).addBox(-3.8F, -3.0F, -1.0F, 7.6F, 6.0F, 11.0F)
                        .texOffs(142, 330).addBox(-1.8F, -5.0F, 5.0F, 3.6F, 8.0F, 8.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 10.0F, 0.08F, 0.0F, 0.0F));

        // Texture offsets in this method reach u = 424 and v = 502, so the declared texture size
        // must stay at least that large.
        return LayerDefinition.create(mesh, 512, 512);
    }

    private static PartDefinition addSegment(PartDefinition parent, String name, int index, float length, float height, float depth, float zOffset) {
        // u steps through 0, 120, 240 and 360 as the index cycles through four values, and v moves
        // to the next band from index 4 on. For example, index 5 maps to u = 120 and v = 235. The
        // belly box and the plate reuse the same band 52 rows lower.
        int u = index % 4 * 120;
        int v = index < 4 ? 130 : 235;
        PartDefinition segment = parent.addOrReplaceChild(
                name,
                CubeListBuilder.create()
                        .texOffs(u, v).addBox(-length * 0.5F, -height * 0.5F, -depth * 0.5F, length, height, depth)
                        .texOffs(u, v + 52).addBox(-length * 0.40F, height * 0.24F, -depth * 0.42F, length * 0.80F, height * 0.26F, depth * 0.84F),
                PartPose.offset(0.0F, 0.0F, zOffset));
        // The plate sits near the top of the segment at 47% of its height. Its -0.045 pitch
        // matches the base value that setupAnim adjusts.
        segment.addOrReplaceChild(
                "plate",
                CubeListBuilder.create().texOffs(u + 58, v + 52).addBox(-length * 0.43F, -2.0F, -depth * 0.38F, length * 0.86F, 4.0F, depth * 0.76F),
                PartPose.offsetAndRotation(0.0F, -height * 0.47F, 0.0F, -0.045F, 0.0F, 0.0F));
        // The scutes are never looked up by the constructor, so they are not animated themselves;
        // they simply move with their segment. Their texture row cycles by index % 3.
        segment.addOrReplaceChild(
                "scute_left",
                CubeListBuilder.create().texOffs(340, 330 + index % 3 * 22).addBox(-1.0F, -2.0F, -depth * 0.30F, 3.5F, 4.0F, depth * 0.60F),
                PartPose.offsetAndRotation(length * 0.48F, -height * 0.08F, 0.0F, 0.0F, -0.08F, -0.16F));
        segment.addOrReplaceChild(
                "scute_right",
                CubeListBuilder.create().texOffs(390, 330 + index % 3 * 22).addBox(-2.5F, -2.0F, -depth * 0.30F, 3.5F, 4.0F, depth * 0.60F),
                PartPose.offsetAndRotation(-length * 0.48F, -height * 0.08F, 0.0F, 0.0F, 0.08F, 0.16F));
        return segment;
    }

}
