/*
 * Poses a quadruped creature model each frame, or hands the whole pose to a nautilus motion helper
 * when built as the keeper variant. The constructor indexes every model part by its simple name
 * and, for the deer variant, caches each leg's chain of parts. setupAnim then scales the rig,
 * derives wake and settle weights from the action's elapsed ticks, and adds offsets to spine,
 * neck, head, legs, ears and tail.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

public final class WelveniaObservatoryCreatureModel extends EntityModel<WelveniaObservatoryCreatureClient.State> {
    private final Map<String, ModelPart> parts = new HashMap<>();
    private final boolean keeper;
    private final WelveniaOrbelNautilusMotion nautilus;

    /** Fore-left, fore-right, hind-left, hind-right. */
    private static final String[] DEER_LEGS = {"foreL", "foreR", "hindL", "hindR"};
    /**
     * Each row holds, in DEER_LEGS order, the upper leg, knee, shin and foot; the constructor
     * replaces every row, and fore legs get null in the shin slot.
     */
    private final ModelPart[][] leg = new ModelPart[4][4];

    WelveniaObservatoryCreatureModel(ModelPart root, boolean keeper) {
        super(root);
        this.keeper = keeper;
        root.visit(new PoseStack(), (tx, path, index, cube) -> {
            ModelPart part = root;
            // Walks each visited path from the root, so every part along it is stored under its
            // own simple name; a name that appears twice in the tree keeps the last part visited.
            for (String name : path.split("/")) if (!name.isEmpty()) parts.put(name, part = part.getChild(name));
        });
        this.nautilus = keeper ? new WelveniaOrbelNautilusMotion(root, parts) : null;
        if (!keeper) for (int i = 0; i < 4; i++) {
            String p = DEER_LEGS[i];
            leg[i] = new ModelPart[] {part(p), part(p + "Knee"), i < 2 ? null : part(p + "Shin"), part(p + "Foot")};
        }
    }

    private ModelPart part(String n) { return parts.get(n); }
    private static float sin(double v) { return (float) Math.sin(v); }
    private static float cos(double v) { return (float) Math.cos(v); }
    /**
     * Smoothstep: clamps x into the edge range, then eases with t²(3−2t); step(0, 14, 7) gives t =
     * 0.5 and returns 0.5.
     */
    private static float step(float edge0, float edge1, float x) {
        float t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F); return t * t * (3.0F - 2.0F * t);
    }

    @Override public void setupAnim(WelveniaObservatoryCreatureClient.State s) {
        super.setupAnim(s);
        ModelPart rig = part("rig"); rig.zScale = rig.yScale = rig.xScale = .5F;
        if (keeper) { nautilus.pose(s); return; }
        float a = s.ageInTicks, e = s.elapsed;
        // Outside action 1 both weights stay 0, leaving only idle and walking motion; wake rises
        // over elapsed 0–14 and settle over 32–35.
        boolean act = s.action == 1; float wake = act ? step(0, 14, e) : 0, settle = act ? step(32, 35, e) : 0;
        // Once settle is full, awake drops from 1 to 0.34, so part of the alert pose remains.
        float awake = wake * (1 - .66F * settle), speed = Math.min(1, s.walkAnimationSpeed * 1.7F);
        // During the action the walk cycle fades out as wake rises, then settle drives a
        // full-speed stride timed from elapsed 34 instead of the walk position.
        float phase = s.walkAnimationPos * .79F; if (act) { speed = speed * (1 - wake) + settle; phase = (e - 34) * .61F; }
        ModelPart spine = part("spine"), neck = part("neck"), head = part("head");
        spine.y += sin(a * .077) * .22F + awake * 2.7F - Math.abs(sin(phase)) * speed * (1.1F + settle * 1.7F);
        spine.xRot += .07F * awake + settle * .13F * sin(phase + .9);
        neck.xRot += sin(a * .079) * .025F + awake * .83F + settle * .25F; neck.z -= wake * 1.1F + settle * 1.4F;
        // Look angles are clamped before scaling, and tracking fades out as wake rises.
        head.xRot += Math.clamp(s.xRot, -34, 30) * .011F * (1 - wake) + awake * .16F + settle * .08F;
        head.yRot += Math.clamp(s.yRot, -50, 50) * .012F * (1 - wake);
        for (int i = 0; i < 4; i++) {
            // Even indices are left legs (side −1), odd indices right legs.
            boolean hind = i >= 2; int side = i % 2 == 0 ? -1 : 1;
            // Walking uses a diagonal gait; while settling each leg gets its own phase offset.
            float offset = phase + (i == 0 || i == 3 ? 0 : 3.14159F); if (settle > .001F) offset = phase + (hind ? 2.85F : .1F) + (side > 0 ? .66F : 0);
            // lift is positive only while the cosine is, so knees bend during half of each cycle.
            float step = sin(offset) * speed, lift = Math.max(0, cos(offset)) * speed;
            ModelPart a1 = leg[i][0], k = leg[i][1], sh = leg[i][2], ft = leg[i][3];
            a1.xRot += step * (.53F + settle * .3F) + (hind ? -.13F : .19F) * awake;
            // Only hind legs touch the shin slot, which is null for fore legs; the shin rotates
            // against the knee.
            if (hind) { k.xRot += lift * .51F - .42F * awake; sh.xRot -= lift * .51F - .21F * awake; ft.xRot -= .37F * step + .12F * lift; }
            else { k.xRot += lift * (.66F + .3F * settle); ft.xRot -= .38F * lift + .25F * step;
                // A single paw stroke of the fore-left leg between elapsed 13 and 31, faded in
                // over 13–16 and out over 27–31, using only the positive half of the sine; at e =
                // 17.5 the sine is about 1 and the window 1, so the leg pulls back 0.32 and the
                // knee bends 0.58.
                if (act && i == 0 && e > 13 && e < 31) { float s0 = sin((e - 13) * .35) * step(13, 16, e) * (1 - step(27, 31, e)); a1.xRot -= Math.max(0, s0) * .32F; k.xRot += Math.max(0, s0) * .58F; }
            }
            a1.zRot += side * awake * .055F;
        }
        for (int i = 0; i < 2; i++) { float side = i == 0 ? -1 : 1; ModelPart ear = part(i == 0 ? "earL" : "earR"); ear.zRot += side * (.07F * sin(a * .125 + i) + wake * .24F); ear.yRot += side * (.1F * sin(a * .058 + i * 2) + wake * .33F); }
        ModelPart tail = part("tail"); tail.xRot -= settle * .34F + .065F * cos(a * .09); tail.zRot += sin(a * .12) * .12F;
    }
}
