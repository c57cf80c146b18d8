/*
 * Poses a rigged figure each frame from a render state: the constructor looks up named child parts
 * once and keeps them in fields, and setupAnim writes rotations, scales, offsets and visibility
 * onto them. setupAnim runs in a fixed order: an idle base with breathing and head tracking, then
 * walk swing, then wing and horizon unfolding, then either a calm stance or a guard pose plus one
 * timed action curve chosen by s.action and driven by s.tick. A sword blend then pulls the arm
 * chain toward a fixed pose. Last come the ribbon, skirt, tail and braid, which read the final
 * limb angles and the accumulated lift, so they must stay at the end.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class WelveniaDawnModel extends EntityModel<WelveniaDawnClient.State> {
    private final ModelPart figure;
    private final ModelPart hips;
    private final ModelPart torso;
    private final ModelPart neck;
    private final ModelPart ar;
    private final ModelPart al;
    private final ModelPart fr;
    private final ModelPart fl;
    private final ModelPart wr;
    private final ModelPart edge;
    private final ModelPart wing;
    private final ModelPart pinion;
    private final ModelPart tips;
    private final ModelPart tl;
    private final ModelPart tr;
    private final ModelPart sl;
    private final ModelPart sr;
    private final ModelPart ls;
    private final ModelPart rs;
    private final ModelPart lt;
    private final ModelPart rt;
    private final ModelPart locks;
    private final ModelPart ribbon;
    private final ModelPart horizon;
    /**
     * Holds the twelve parts sunseg0 to sunseg11 under horizon; setupAnim opens them one after
     * another.
     */
    private final ModelPart[] rim = new ModelPart[12];

    /**
     * Each child is fetched by name, so the part tree passed in must contain every path used here,
     * such as figure/hips/torso/neck/head_hi/braid.
     */
    public WelveniaDawnModel(ModelPart root) {
        super(root);
        figure = root.getChild("figure");
        hips = figure.getChild("hips");
        torso = hips.getChild("torso");
        neck = torso.getChild("neck");
        locks = neck.getChild("head_hi").getChild("braid");
        ar = torso.getChild("armr");
        al = torso.getChild("arml");
        fr = ar.getChild("forer");
        fl = al.getChild("forel");
        wr = fr.getChild("sword");
        edge = wr.getChild("light");
        wing = torso.getChild("wing");
        pinion = wing.getChild("pinion");
        tips = pinion.getChild("tips");
        horizon = torso.getChild("horizon");
        for (int i = 0; i < rim.length; i++) rim[i] = horizon.getChild("sunseg" + i);
        ribbon = wr.getChild("ribbon");
        tl = hips.getChild("thighl"); tr = hips.getChild("thighr");
        sl = tl.getChild("shinl"); sr = tr.getChild("shinr");
        ls = hips.getChild("skirtl"); rs = hips.getChild("skirtr");
        lt = hips.getChild("taill"); rt = hips.getChild("tailr");
    }

    /** Smoothstep of value between a and b. */
    private static float step(float value, float a, float b) {
        // Every caller passes b above a, so the divisor is never zero; for example step(50, 37,
        // 59) gives t = 13/22 ≈ 0.591 and returns 0.591² × (3 − 1.182) ≈ 0.635.
        float t = Mth.clamp((value - a) / (b - a), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
    private static float sin(float radians) { return Mth.sin(radians); }

    @Override
    public void setupAnim(WelveniaDawnClient.State s) {
        // super.setupAnim runs first, and the += offsets below build on the pose it leaves.
        super.setupAnim(s);
        // tick times the reveal and action curves, while age drives continuous sway that never
        // resets.
        float t = s.tick; float age = s.ageInTicks;
        float breath = sin(age * 0.083f);
        hips.yRot = -0.075f;
        torso.xRot = 0.035f + breath * 0.012f;
        // Pitch is clamped to −24..30 degrees before scaling, so s.xRot = 40 gives 30° ≈ 0.524 rad
        // × 0.72 + 0.065 ≈ 0.442.
        neck.xRot = 0.065f + Mth.clamp(s.xRot, -24f, 30f) * Mth.DEG_TO_RAD * 0.72f;
        neck.yRot = Mth.clamp(s.yRot, -48f, 48f) * Mth.DEG_TO_RAD * 0.77f;
        tr.xRot = -0.045f; tl.xRot = 0.085f; sr.xRot = 0.06f; sl.xRot = 0.045f;
        ar.zRot = 0.075f; ar.xRot = -0.17f; fr.xRot = -0.16f; wr.xRot = 0.31f; wr.zRot = 0.065f;
        al.zRot = -0.12f; al.xRot = -0.16f; fl.xRot = -0.33f; torso.yRot = 0.07f;

        // Walk speed 0.5 gives moving = 0.85, and any speed from about 0.59 upward saturates at 1.
        float moving = Mth.clamp(s.walkAnimationSpeed * 1.7f, 0f, 1f);
        float stride = sin(s.walkAnimationPos * 0.72f);
        // The fighting stance swings the thighs almost twice as far.
        float leg = s.fighting ? 0.59f : 0.32f;
        tl.xRot += stride * moving * leg; tr.xRot -= stride * moving * leg;
        // Each shin bends only during its half of the stride, because the negative side of the
        // sine is cut to zero.
        sl.xRot += Math.max(0f, -stride) * moving * 0.42f; sr.xRot += Math.max(0f, stride) * moving * 0.42f;
        al.xRot -= stride * moving * 0.23f; ar.xRot += stride * moving * 0.11f;

        // Action cases add to lift, and the tail and braid lines at the end read it.
        float lift = 0f;
        // With no wing all three factors are 0, outside a reveal they sit at 1, and during a
        // reveal they ramp over slightly offset tick windows.
        float spread = !s.wing ? 0f : s.reveal ? step(t, 37f, 59f) : 1f;
        float wire = !s.wing ? 0f : s.reveal ? step(t, 44f, 60f) : 1f;
        wing.visible = s.wing;
        float horizonOpen = !s.wing ? 0f : s.reveal ? step(t, 42f, 61f) : 1f;
        horizon.visible = horizonOpen > .001f;
        horizon.xRot = -torso.xRot * .34f;
        horizon.yRot = -torso.yRot * .25f;
        for (int i = 0; i < rim.length; i++) {
            // Segment i opens over horizonOpen from i/15 to i/15 + 0.21, so segment 0 starts at
            // once and segment 11 spans 0.733 to 0.943.
            float a = i / 15f;
            float segment = step(horizonOpen, a, Math.min(1f, a + .21f));
            rim[i].visible = segment > .001f;
            // The x scale never drops below 0.025, even as the segment is hidden.
            rim[i].xScale = Math.max(.025f, segment);
        }
        // spread 0 folds the wing to 14% size, and spread 1 restores full size.
        wing.xScale = wing.yScale = wing.zScale = .14f + .86f * spread;
        edge.visible = s.wing && wire > .001f;
        // As wire goes from 0 to 1, the light shifts from y 13.3 up to 4.3 while stretching to
        // full height.
        edge.yScale = Math.max(.02f, wire); edge.y = 4.3f + 9f * (1f - wire);
        // The wing angle opens from 0.99 down to −0.54 as spread reaches 1.
        wing.zRot = .99f - 1.53f * spread;
        wing.yRot = -1.12f + .97f * spread;
        wing.xRot = .07f + sin(age * .055f) * .06f * spread;
        pinion.zRot = 1.13f - 1.28f * spread + .035f * sin(age * .072f) * spread;
        pinion.yRot = -.55f + .65f * spread;
        tips.zRot = .72f - .69f * spread; tips.yRot = .26f;

        // Outside combat, rest chooses between a lowered sword-arm pose and a raised one that also
        // bends both forearms.
        if (!s.fighting) {
            neck.xRot += s.rest ? .08f : .13f; neck.zRot = s.rest ? -.075f : .025f;
            ar.zRot += s.rest ? .34f : .018f; wr.zRot += s.rest ? .73f : 0f;
            if (!s.rest) { ar.xRot -= .36f; fr.xRot -= .34f; wr.xRot += .53f; }
            al.xRot -= s.rest ? .035f : .32f; fl.xRot -= s.rest ? .035f : .38f;
        } else {
            float f = 1f;
            if (s.action != 0) {
                // Action 5 and any other nonzero value fall through to an end tick of 88.
                float endTick = s.action == 1 ? 46f : s.action == 2 ? 54f : s.action == 3 ? 58f : s.action == 4 ? 96f : 88f;
                // Guard pose fades out at the start of an action and back in near its end.
                f = 1f - step(t, 0f, 7f) + step(t, endTick - 11f, endTick);
            }
            // f weights the guard offsets; with action 1 at tick 3, f = 1 − 0.394 ≈ 0.606, and at
            // tick 40 f = step(40, 35, 46) ≈ 0.432.
            ar.xRot -= .39f*f; ar.zRot += .22f*f; fr.xRot -= .69f*f; wr.xRot += .02f*f;
            al.xRot -= .33f*f; fl.xRot -= .55f*f; torso.yRot += .23f*f;
            // The neck counter-turns by 36% of the torso yaw, which already includes the guard
            // twist.
            neck.yRot -= torso.yRot * .36f;
            switch (s.action) {
                case 1, 4 -> {
                    // Actions 1 and 4 share one curve set; action 4 stretches the spiral and
                    // strike windows and adds an end swing.
                    boolean finalForm = s.action == 4; float spiral = step(t,0f,finalForm?22f:18f); float strike = step(t,finalForm?24f:20f,finalForm?32f:28f);
                    float end = finalForm ? step(t,62f,72f):0f; float ease = 1f - step(t,finalForm?78f:31f,finalForm?95f:46f);
                    // ease fades every term back out, ending at tick 46 for action 1 and tick 95
                    // for action 4.
                    float twist=(-1.04f*spiral+2.18f*strike-2.65f*end)*ease;
                    torso.yRot+=twist; hips.yRot+=twist*.23f; neck.yRot-=twist*.52f;
                    ar.xRot+=(-1.37f*spiral+.18f*strike-.27f*end)*ease;
                    ar.zRot+=(.78f*spiral-.72f*strike+.7f*end)*ease; ar.yRot+=(-.33f*spiral+.45f*strike-.47f*end)*ease;
                    fr.xRot+=(-.7f*spiral+.58f*strike-.16f*end)*ease; wr.xRot+=(-.61f*spiral+.53f*strike-.59f*end)*ease; wr.zRot+=(.47f*spiral-.18f*strike)*ease;
                    al.zRot-=.38f*spiral*ease; al.xRot-=.46f*spiral*ease; fl.xRot-=.6f*spiral*ease;
                    tl.xRot-=.21f*spiral*ease; sr.xRot+=.24f*strike*ease; figure.y+=.28f*spiral*ease;
                    // Only action 4 folds the wing and adds lift during its end swing.
                    if (finalForm) { wing.zRot-=.27f*end*ease; pinion.zRot-=.16f*end*ease; lift+=.23f*end*ease; }
                }
                case 2 -> {
                    // The draw winds the arm back, then the slash drives it forward and tips the
                    // figure toward negative z.
                    float draw=step(t,0f,21f), slash=step(t,26f,34f), ease=1f-step(t,37f,54f);
                    torso.yRot+=(-.68f*draw+1.05f*slash)*ease; torso.xRot+=(.11f*draw+.25f*slash)*ease;
                    neck.xRot-=.19f*slash*ease; ar.xRot+=(-.67f*draw-1.01f*slash)*ease;
                    fr.xRot+=(-1.02f*draw+1.04f*slash)*ease; wr.xRot-=.19f*draw*ease;
                    al.xRot-=.34f*draw*ease; fl.xRot-=.84f*draw*ease; tl.xRot-=.47f*slash*ease;
                    sr.xRot+=.49f*slash*ease; figure.z-=1.1f*slash*ease; lift+=.3f*slash*ease;
                }
                case 3 -> {
                    float kick=step(t,0f,19f), land=step(t,24f,28f), gallop=step(t,37f,42f), ease=1f-step(t,45f,58f);
                    // With all three phases complete and ease at 1, figure.y gains 1.2 − 2.8 + 3.1
                    // = 1.5.
                    figure.y+=(1.2f*kick-2.8f*land+3.1f*gallop)*ease; torso.xRot+=(.27f*kick+.13f*land)*ease;
                    neck.xRot-=.25f*land*ease;
                    tr.xRot+=(-.36f*kick-.5f*land)*ease; tl.xRot+=(.12f*kick+.46f*land-.53f*gallop)*ease; sr.xRot+=.54f*kick*ease;
                    ar.xRot-=(.68f*kick+.2f*land)*ease; ar.zRot+=.43f*kick*ease; fr.xRot-=.37f*kick*ease; al.xRot-=.72f*kick*ease;
                    lift+=.6f*land*ease; wing.zRot+=.4f*land*ease;
                }
                case 5 -> {
                    // grip rises over ticks 52–59 and falls back over 60–68, giving a short bump
                    // instead of a held value.
                    float lunge=step(t,0f,24f), strike=step(t,31f,38f), grip=step(t,52f,59f)-step(t,60f,68f), ease=1f-step(t,73f,88f);
                    torso.xRot+=(-.13f*lunge+.49f*strike)*ease; ar.xRot+=(-2.29f*lunge+1.8f*strike)*ease;
                    fr.xRot+=(-.68f*lunge+.66f*strike)*ease; wr.xRot+=(.74f*lunge-.37f*strike)*ease;
                    al.xRot+=(-1.8f*lunge+1.4f*strike)*ease; fl.xRot-=.47f*lunge*ease; ar.zRot+=.31f*lunge*ease; figure.y+=1.2f*strike*ease;
                    tr.xRot-=.31f*strike*ease; sr.xRot+=.48f*strike*ease; wing.zRot-=(.19f*lunge+.15f*grip)*ease;
                }
            }
        }

        // sword is the weight that blends the arm chain toward a fixed sword pose; 0 leaves the
        // action pose untouched.
        float sword = 0f;
        if (s.fighting && s.wing) {
            // During the action-4 reveal, the blend rises over ticks 39–51 and releases over
            // 58–66.
            if (s.reveal && s.action == 4) sword = step(t,39f,51f) * (1f - step(t,58f,66f));
            else if (s.action == 0) sword = .97f;
            else {
                float endTick = s.action == 1 ? 46f : s.action == 2 ? 54f : s.action == 3 ? 58f : s.action == 4 ? 96f : 88f;
                // Like the guard, the blend drops away in the first 9 ticks of an action and
                // returns in its last 9.
                sword = .97f * (1f - step(t,0f,9f) + step(t,endTick-9f,endTick));
            }
        }
        // Because this runs after the action curves, a weight of 0.97 keeps only 3% of their arm
        // rotation.
        if (sword > 0f) {
            ar.xRot = Mth.lerp(sword, ar.xRot, -.76f); ar.zRot = Mth.lerp(sword, ar.zRot, -.54f); ar.yRot = Mth.lerp(sword, ar.yRot, -.16f);
            fr.xRot = Mth.lerp(sword, fr.xRot, -.59f); fr.zRot = Mth.lerp(sword, fr.zRot, -.52f);
            wr.xRot = Mth.lerp(sword, wr.xRot, 1.11f); wr.zRot = Mth.lerp(sword, wr.zRot, .18f); wr.yRot = Mth.lerp(sword, wr.yRot, .71f);
            al.xRot = Mth.lerp(sword, al.xRot, -.09f); fl.xRot = Mth.lerp(sword, fl.xRot, -.15f);
        }
        // The ribbon reads the final arm-chain angles, so it must follow the sword blend, and
        // clamping keeps it within fixed limits.
        ribbon.zRot = Mth.clamp(-(wr.zRot+fr.zRot+ar.zRot)*.78f,-1.1f,1.34f)+.08f*sin(age*.115f);
        ribbon.xRot = Mth.clamp(-(wr.xRot+fr.xRot+ar.xRot)*.4f,-.76f,.81f)+.035f*sin(age*.095f);
        // The skirts follow only the backward (negative) part of each thigh's rotation, and the
        // tails below follow only the forward part.
        ls.xRot=-.05f+.39f*Math.min(tl.xRot,0f)-moving*.024f*sin(age*.2f); rs.xRot=-.05f+.39f*Math.min(tr.xRot,0f)+moving*.024f*sin(age*.2f);
        ls.zRot+=.022f*sin(age*.083f)+.036f*moving; rs.zRot-=.018f*sin(age*.083f)+.036f*moving;
        lt.xRot=.09f+.4f*Math.max(tl.xRot,0f)+breath*.019f+lift*.42f; rt.xRot=.09f+.4f*Math.max(tr.xRot,0f)+breath*.017f+lift*.39f;
        locks.xRot+=.022f*sin(age*.087f)+moving*.053f*sin(s.walkAnimationPos*.72f-.55f)+lift*.22f;
        // The braid's side tilt counters the torso and neck yaw, and it is capped at ±0.115 rad.
        locks.zRot+=Mth.clamp(-torso.yRot*.081f-neck.yRot*.049f,-.115f,.115f);
    }
}
