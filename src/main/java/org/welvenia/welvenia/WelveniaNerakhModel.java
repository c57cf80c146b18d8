/*
 * Builds and animates a four-legged armoured creature model with a shelled head, a hinged jaw,
 * three crowns and a two-part tail. createBodyLayer assembles the part tree and gives each cube a
 * texture region on a 512×512 sheet, chosen by material. The constructor then looks up the named
 * parts into a flat map. Each frame, setupAnim resets every pose and visibility and stacks several
 * layers: idle sway and walk gait, shell opening, one attack action while scene is 0, then at most
 * one cinematic, death or hurt pose. The crouching poses finish with ground(), which measures the
 * composed limb transforms and shifts the body onto the floor.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import org.joml.Vector3f;

public final class WelveniaNerakhModel extends EntityModel<WelveniaNerakhClient.State> {
    /**
     * Material indices for box(); each one selects a fixed rectangle of the texture sheet.
     */
    private static final int NAVY = 0, TEAL = 1, IVORY = 2, DARK = 3, LIGHT = 4, PATINA = 5, BONE = 6;
    /**
     * Flat name-to-part lookup filled by the constructor; fangs and back plates are never put
     * here, so part() returns null for their names.
     */
    private final Map<String, ModelPart> parts = new LinkedHashMap<>();
    /**
     * Every part of the tree, including unnamed fangs and back plates, so setupAnim can reset all
     * of them.
     */
    private final ModelPart[] ordered;

    public WelveniaNerakhModel(ModelPart root) {
        super(root);
        ordered = root.getAllParts().toArray(ModelPart[]::new);
        ModelPart body = put(root, "body");
        put(body, "carapace"); put(body, "belly");
        ModelPart head = put(body, "head");
        put(head, "brow"); put(head, "jaw"); put(head, "maw"); put(head, "throat");
        for (String s : new String[]{"left", "right"}) {
            // Each crown light is nested under its crown, so it inherits the crown's rotation.
            put(head, "eye_" + s); put(head, "shell_" + s); put(put(head, "crown_" + s), "crown_light_" + s);
            for (String p : new String[]{"front_", "hind_"}) {
                // Walks leg → shin → foot in the same nesting createBodyLayer uses; only front
                // legs carry a shoulder blade.
                String leg = p + s; ModelPart l = put(body, leg); put(put(l, leg + "_shin"), leg + "_foot");
                if (p.equals("front_")) put(l, "shoulder_" + s);
            }
        }
        put(put(head, "crown_center"), "crown_light_center");
        put(put(body, "tail"), "tail_tip");
    }

    /**
     * Keys are bare part names, so every name in the tree must be unique or a later put overwrites
     * the earlier entry.
     */
    private ModelPart put(ModelPart parent, String name) { ModelPart child = parent.getChild(name); parts.put(name, child); return child; }
    public ModelPart part(String name) { return parts.get(name); }
    /**
     * Unmodifiable snapshot; Set.copyOf does not keep the insertion order held by the
     * LinkedHashMap.
     */
    public Set<String> partNames() { return Set.copyOf(parts.keySet()); }
    private ModelPart p(String name) { return parts.get(name); }
    private static float sin(float radians) { return (float) Math.sin(radians); }

    @Override
    public void setupAnim(WelveniaNerakhClient.State state) {
        super.setupAnim(state);
        // Every offset below is applied with += or -=, so without this reset the rotations would
        // pile up frame after frame; visibility is restored because several branches hide lights,
        // throat or eyes.
        for (ModelPart part : ordered) { part.resetPose(); part.visible = true; }
        float idle = state.ageInTicks;
        float t = state.elapsed;
        float cinematic = state.sceneElapsed;
        // True for a positive deathTime outside scene 4, which runs its own death cinematic.
        boolean dying = !(state.deathTime <= 0.0F) && state.scene != 4;
        // Fades the idle sway from a death timer: scene 4 uses the cinematic clock over 34 ticks,
        // and an ordinary death uses deathTime over 20.
        float vanish = state.scene == 4
                ? 1.0F - WelveniaNerakhAnimation.rise(cinematic, 0.0F, 34.0F)
                : (dying ? 1.0F - WelveniaNerakhAnimation.rise(state.deathTime, 0.0F, 20.0F) : 1.0F);
        // Walking only counts with no scene and no action; for example, a speed of 0.4 gives 0.72,
        // and 0.6 gives 1.08, clamped to 1.
        float walkPower = state.scene == 0 && state.action == 0
                ? Math.clamp(state.walkAnimationSpeed * 1.8F, 0.0F, 1.0F) : 0.0F;
        float stride = state.walkAnimationPos * 0.47F;
        // sin keeps walk within ±walkPower, and every leg swing below is scaled from it.
        float walk = sin(stride) * walkPower;

        ModelPart body = p("body");
        ModelPart head = p("head");
        ModelPart jaw = p("jaw");
        body.y += sin(idle * 0.045F) * 0.15F * vanish;
        body.zRot += sin(stride) * walkPower * 0.012F;
        // The carapace bobs a little more than the body it sits on (0.18 against 0.15), so it
        // drifts slightly against the belly.
        p("carapace").y += sin(idle * 0.045F) * 0.18F * vanish;
        head.xRot += sin(idle * 0.045F - 0.30F) * 0.018F * vanish;
        // Head yaw is capped: yRot 35 or more turns the head by 35 × 0.0022 = 0.077 rad.
        head.yRot += Math.clamp(state.yRot, -35.0F, 35.0F) * 0.0022F * vanish;
        // vanish scales only the swaying term; the 0.055 rad base opening is always added.
        jaw.xRot += 0.055F + (sin(idle * 0.060F) + 1.0F) * 0.012F * vanish;
        float shellOpen = state.phase >= 2 ? 1.0F : 0.0F;
        // In scene 2 the shell opens along the cinematic clock between ticks 18 and 70, instead of
        // switching on by phase.
        if (state.scene == 2) shellOpen = WelveniaNerakhAnimation.rise(cinematic, 18.0F, 70.0F);

        for (String s : new String[]{"left", "right"}) {
            int side = s.equals("left") ? -1 : 1;
            // Left is −1 and right +1, and hind legs get the opposite sign, so front-left moves
            // with hind-right in diagonal pairs.
            float gait = walk * side;
            gait("front_" + s, gait, 0.14F);
            gait("hind_" + s, -gait, 0.20F);
            p("front_" + s).x += side * 0.7F * Math.abs(walk);
            p("shell_" + s).yRot += side * shellOpen * 0.69F;
            p("shell_" + s).zRot += side * shellOpen * 0.12F;
            p("shell_" + s).x += side * shellOpen * 1.7F;
            p("crown_" + s).zRot += side * shellOpen * 0.35F;
            p("crown_" + s).xRot -= shellOpen * 0.08F;
            // Crown lights start hidden each frame; only action 3, action 6 and scene 2 turn them
            // on.
            p("crown_light_" + s).visible = false;
        }
        p("crown_light_center").visible = false;
        jaw.xRot += shellOpen * 0.27F;
        head.y -= shellOpen * 0.50F;
        // Throat shows once the shell is more than 8% open.
        p("throat").visible = shellOpen > 0.08F;
        p("tail").yRot += sin(idle * 0.034F) * 0.045F * vanish - walk * 0.04F;
        p("tail_tip").yRot += sin(idle * 0.034F - 0.7F) * 0.075F * vanish;

        // Attacks play only outside cinematics, and stop once vanish reaches zero, so a dying
        // model drops its attack pose.
        if (state.scene == 0 && vanish > 0.0F) {
            switch (state.action) {
                case 1 -> {
                    // The left slam uses the combat release tick, and the right slam is fixed at
                    // tick 58; their impact windows start at ticks 33 and 57.
                    slam("left", t, WelveniaNerakhCombat.release(1));
                    slam("right", t, 58.0F);
                    float impact = WelveniaNerakhAnimation.pulse(t, 33.0F, 35.0F, 46.0F)
                            + WelveniaNerakhAnimation.pulse(t, 57.0F, 59.0F, 70.0F);
                    head.xRot += impact * 0.10F;
                    body.y += impact * 0.55F;
                }
                case 2 -> {
                    // Taking the max rather than the sum keeps overlapping windows from pushing
                    // the pose past either one alone.
                    float impact = Math.max(WelveniaNerakhAnimation.pulse(t, 5.0F, 32.0F, 43.0F),
                            WelveniaNerakhAnimation.pulse(t, 59.0F, 73.0F, 83.0F));
                    head.xRot -= impact * 0.16F;
                    p("carapace").xRot -= impact * 0.04F;
                    for (String s : new String[]{"left", "right"}) {
                        p("front_" + s).xRot -= impact * 0.30F;
                        p("front_" + s + "_shin").xRot += impact * 0.54F;
                        p("front_" + s + "_foot").xRot -= impact * 0.24F;
                    }
                    jaw.xRot += impact * 0.13F;
                }
                case 3 -> {
                    String[] names = {"left", "right", "center"};
                    // Index 0..2 maps to left, right, center. With a release at tick 40, charge
                    // spans 15–48, recoil spans 39–53, and the light shows for t from 16 up to but
                    // not including 49.
                    for (int i = 0; i < 3; i++) {
                        float release = WelveniaNerakhCombat.crownReleaseTick(i);
                        float charge = WelveniaNerakhAnimation.pulse(t, release - 25.0F, release - 3.0F, release + 8.0F);
                        float recoil = WelveniaNerakhAnimation.pulse(t, release - 1.0F, release + 2.0F, release + 13.0F);
                        ModelPart crown = p("crown_" + names[i]);
                        crown.xRot -= charge * 0.24F;
                        crown.xRot += recoil * 0.35F;
                        p("crown_light_" + names[i]).visible = t >= release - 24.0F && t < release + 9.0F;
                    }
                    head.xRot -= WelveniaNerakhAnimation.pulse(t, 0.0F, 28.0F, 115.0F) * 0.055F;
                }
                case 4 -> {
                    // The jaw opens over ticks 8–28 and closes over 62–72; the product stays zero
                    // outside 8–72.
                    float open = WelveniaNerakhAnimation.rise(t, 8.0F, 28.0F)
                            * (1.0F - WelveniaNerakhAnimation.rise(t, 62.0F, 72.0F));
                    float bite = WelveniaNerakhAnimation.pulse(t, 64.0F, 72.0F, 91.0F);
                    jaw.xRot += open * 0.66F - bite * 0.25F;
                    head.xRot -= open * 0.12F;
                    // Negative z is the model's front, where the head and front legs sit, so the
                    // bite thrusts the head forward up to 8 pixels.
                    head.z -= bite * 8.0F;
                    head.xRot += bite * 0.14F;
                    p("carapace").xScale += open * 0.035F;
                    p("carapace").yScale += open * 0.025F;
                    for (String s : new String[]{"left", "right"}) {
                        int side = s.equals("left") ? -1 : 1;
                        p("shell_" + s).yRot += side * open * 0.18F;
                        p("front_" + s).x += side * open * 2.0F;
                    }
                    p("throat").visible = open > 0.08F || shellOpen > 0.08F;
                }
                case 5 -> {
                    float pressure = WelveniaNerakhAnimation.pulse(t, 2.0F, 28.0F, 37.0F);
                    // Stomp holds at full strength between the 35–38 rise and the 51–57 fall,
                    // while the ground pulse adds the landing bounce.
                    float stomp = WelveniaNerakhAnimation.rise(t, 35.0F, 38.0F)
                            * (1.0F - WelveniaNerakhAnimation.rise(t, 51.0F, 57.0F));
                    float ground = WelveniaNerakhAnimation.pulse(t, 54.0F, 56.0F, 73.0F);
                    body.y += pressure * 1.4F + ground * 0.7F;
                    body.xRot += pressure * 0.025F - stomp * 0.04F;
                    head.xRot -= stomp * 0.10F;
                    jaw.xRot += stomp * 0.30F;
                    for (String s : new String[]{"left", "right"}) {
                        p("front_" + s).xRot -= stomp * 0.34F;
                        p("front_" + s + "_shin").xRot += stomp * 0.62F;
                        p("front_" + s + "_foot").xRot -= stomp * 0.28F;
                        p("hind_" + s).xRot += stomp * 0.33F;
                        p("hind_" + s + "_shin").xRot -= stomp * 0.18F;
                    }
                }
                case 6 -> {
                    float maul = WelveniaNerakhAnimation.pulse(t, 0.0F, 48.0F, 87.0F);
                    // maul drives the jaw alone, while storm keeps the head and crowns moving
                    // through two later pulses out to tick 142.
                    float storm = Math.max(maul,
                            Math.max(WelveniaNerakhAnimation.pulse(t, 82.0F, 100.0F, 114.0F),
                                    WelveniaNerakhAnimation.pulse(t, 111.0F, 124.0F, 142.0F)));
                    jaw.xRot += maul * 0.38F;
                    head.xRot -= storm * 0.17F;
                    for (String s : new String[]{"left", "right"}) {
                        int side = s.equals("left") ? -1 : 1;
                        p("crown_" + s).zRot += side * storm * 0.13F;
                        p("shell_" + s).yRot += side * storm * 0.12F;
                        // Lights stay on for the first 132 ticks of the action.
                        p("crown_light_" + s).visible = t < 132.0F;
                    }
                    p("crown_light_center").visible = t < 132.0F;
                    p("throat").visible = true;
                }
                default -> { }
            }
        }
        // Scene 1 starts fully crouched, since kneel equals 1 before tick 25, then rises, and the
        // strike opens the jaw near the end.
        if (state.scene == 1) {
            float kneel = 1.0F - WelveniaNerakhAnimation.rise(cinematic, 25.0F, 94.0F);
            float strike = WelveniaNerakhAnimation.pulse(cinematic, 90.0F, 114.0F, 143.0F);
            crouch(kneel);
            head.xRot += kneel * 0.16F;
            head.y += kneel * 5.0F;
            p("crown_center").xRot += kneel * 0.34F;
            for (String n : new String[]{"left", "right"}) p("crown_" + n).xRot += kneel * 0.29F;
            jaw.xRot += strike * 0.48F;
            head.xRot -= strike * 0.15F;
            // Runs after every leg change, because it measures the final crouched pose.
            ground();
        } else if (state.scene == 2) {
            float reveal = WelveniaNerakhAnimation.pulse(cinematic, 0.0F, 22.0F, 48.0F);
            float birth = WelveniaNerakhAnimation.pulse(cinematic, 58.0F, 79.0F, 108.0F);
            head.xRot += reveal * 0.15F - birth * 0.19F;
            head.y += reveal * 2.0F;
            jaw.xRot += birth * 0.45F;
            // A fast sine (1.6 rad per tick) gated by a pulse makes a brief tremor around ticks
            // 42–86.
            body.y += sin(cinematic * 1.6F) * 0.11F * WelveniaNerakhAnimation.pulse(cinematic, 42.0F, 63.0F, 86.0F);
            p("throat").visible = shellOpen > 0.08F;
            for (String n : new String[]{"left", "right"}) p("crown_light_" + n).visible = cinematic > 62.0F;
            p("crown_light_center").visible = cinematic > 62.0F;
        } else if (state.scene == 4 || state.deathTime > 0.0F) {
            float age = state.scene == 4
                    ? cinematic : state.deathTime * 4.0F;
            float collapse = WelveniaNerakhAnimation.rise(age, 5.0F, 48.0F);
            float roar = WelveniaNerakhAnimation.rise(age, 48.0F, 90.0F);
            crouch(collapse);
            body.zRot -= collapse * 0.075F;
            head.y += collapse * 5.0F;
            head.xRot += collapse * 0.22F;
            jaw.xRot += collapse * 0.22F - roar * 0.20F;
            p("crown_center").xRot += collapse * 0.31F;
            for (String n : new String[]{"left", "right"}) {
                int side = n.equals("left") ? -1 : 1;
                p("crown_" + n).zRot += side * collapse * 0.22F;
                p("crown_light_" + n).visible = false;
            }
            p("crown_light_center").visible = false;
            // For ordinary death, the throat hides from deathTime 17 (age 68) and the eyes from
            // deathTime 22 (age 88).
            p("throat").visible = age < 68.0F;
            p("eye_left").visible = p("eye_right").visible = age < 88.0F;
            ground();
        } else if (state.hurtTicks > 0.0F) {
            float shock = sin(state.hurtTicks * 0.28F) * 0.025F;
            head.zRot += shock;
            body.xRot += shock * 0.25F;
        }
    }

    private void gait(String name, float swing, float lift) {
        // Only the forward half of the swing lifts the leg and bends the shin.
        float pass = Math.max(0.0F, swing);
        p(name).xRot += swing * lift;
        p(name).y -= pass * 0.8F;
        p(name + "_shin").xRot += pass * 0.22F;
        // The foot turns back by exactly the leg and shin turns, so the sole keeps its rest angle;
        // with swing 0.5 and lift 0.14, the leg adds 0.07, the shin 0.11 and the foot −0.18.
        p(name + "_foot").xRot -= swing * lift + pass * 0.22F;
    }

    private void slam(String side, float t, float release) {
        // The raise and reach windows sit relative to release: with release 58, raise uses ticks
        // 30–51 and 51–58, while reach builds over 38–54 and fades over 62–79.
        float raise = WelveniaNerakhAnimation.rise(t, release - 28.0F, release - 7.0F)
                * (1.0F - WelveniaNerakhAnimation.rise(t, release - 7.0F, release));
        float reach = WelveniaNerakhAnimation.rise(t, release - 20.0F, release - 4.0F)
                * (1.0F - WelveniaNerakhAnimation.rise(t, release + 4.0F, release + 21.0F));
        String limb = "front_" + side;
        p(limb).xRot -= raise * 0.85F;
        p(limb + "_shin").xRot += raise * 1.40F;
        p(limb + "_foot").xRot -= raise * 0.55F;
        p(limb).z -= reach * 18.0F;
        p(limb).x += (side.equals("left") ? -1 : 1) * reach * 5.0F;
        // The shoulder blade tilts opposite to the leg's outward push, so it flares as the limb
        // rises.
        p("shoulder_" + side).zRot += (side.equals("left") ? 1 : -1) * raise * 0.13F;
    }

    private void crouch(float weight) {
        // Positive y is down in model space, so full weight lowers the body 14 pixels.
        p("body").y += weight * 14.0F;
        for (String s : new String[]{"left", "right"}) {
            String front = "front_" + s;
            String hind = "hind_" + s;
            // At weight 1, the front chain nets −0.82 + 1.38 − 0.56 = 0 and the hind chain 0.62 −
            // 1.10 + 0.48 = 0, so the legs fold while the feet keep their angle.
            p(front).xRot -= weight * 0.82F;
            p(front + "_shin").xRot += weight * 1.38F;
            p(front + "_foot").xRot -= weight * 0.56F;
            p(hind).xRot += weight * 0.62F;
            p(hind + "_shin").xRot -= weight * 1.10F;
            p(hind + "_foot").xRot += weight * 0.48F;
        }
    }

    // Shifts the body so the lowest foot corner or the chin rests on the ground plane.
    private void ground() {
        // Model y grows downward, so the largest transformed y is the lowest point; the start
        // value lets the first sample win.
        float lowest = -Float.MAX_VALUE;
        for (String s : new String[]{"left", "right"}) {
            for (String p : new String[]{"front_", "hind_"}) {
                String limb = p + s;
                PoseStack pose = new PoseStack();
                // Each leg builds its own stack from body to foot, so the samples include the
                // body's current offset and rotation.
                p("body").translateAndRotate(pose);
                p(limb).translateAndRotate(pose);
                p(limb + "_shin").translateAndRotate(pose);
                p(limb + "_foot").translateAndRotate(pose);
                // Samples four sole corners 5 pixels below the foot pivot; translateAndRotate
                // works in blocks, so pixels are divided by 16 going in and multiplied coming out.
                for (float x : new float[]{-10.0F, 10.0F}) {
                    for (float z : new float[]{-15.0F, 10.0F}) {
                        lowest = Math.max(lowest, pose.last().pose()
                                .transformPosition(x / 16.0F, 5.0F / 16.0F, z / 16.0F, new Vector3f()).y * 16.0F);
                    }
                }
            }
        }
        // Also samples a chin point on the jaw, so a lowered head can be what touches down.
        PoseStack mouth = new PoseStack();
        p("body").translateAndRotate(mouth);
        p("head").translateAndRotate(mouth);
        p("jaw").translateAndRotate(mouth);
        lowest = Math.max(lowest, mouth.last().pose()
                .transformPosition(0.0F, 6.0F / 16.0F, -18.0F / 16.0F, new Vector3f()).y * 16.0F);
        // Row 24 is the feet line of standard entity models; for example, a lowest point of 30
        // raises the body by 6 pixels.
        p("body").y += 24.0F - lowest;
    }
    // Picks the texture region of the material and spreads cubes inside it by seed.
    private static CubeListBuilder box(CubeListBuilder builder, int mat, int seed, float x, float y, float z, float w, float h, float d) {
        // Tiles the 512 sheet: NAVY 0,0 and TEAL 0,256, each 256 square; IVORY 256,0, PATINA
        // 256,256 and BONE 256,384, each 256×128; DARK 256,128 and LIGHT 384,128, each 128 square.
        int bodyColumn = mat == NAVY || mat == TEAL ? 0 : (mat == LIGHT ? 3 : 2);
        int bodyRow = mat == NAVY || mat == IVORY ? 0 : (mat == TEAL || mat == PATINA ? 2 : (mat == DARK || mat == LIGHT ? 1 : 3));
        int bodyU = bodyColumn * 128;
        int bodyV = bodyRow * 128;
        int columnWidth = mat == DARK || mat == LIGHT ? 128 : 256;
        int rowHeight = mat == NAVY || mat == TEAL ? 256 : 128;
        // A cube's unwrapped texture is 2(w+d) wide and h+d tall; these give the free room left
        // after it inside the region, minus a 2-pixel margin.
        int maxX = Math.max(0, columnWidth - (int) Math.ceil(2.0F * (w + d)) - 2);
        int maxY = Math.max(0, rowHeight - (int) Math.ceil(h + d) - 2);
        // The offset stays below both the room and a cap. For the NAVY seed-1 shell (58×23×45),
        // maxX = 256 − 206 − 2 = 48 and u = 13; maxY = 256 − 68 − 2 = 186 and v = 19. When a cube
        // is wider than its region, the offset is 0 and the unwrap extends past the region.
        int u = bodyU + (seed * 13) % Math.max(1, Math.min(maxX, 45));
        int v = bodyV + (seed * 19) % Math.max(1, Math.min(maxY, 91));
        return builder.texOffs(u, v).addBox(x, y, z, w, h, d);
    }
    private static CubeListBuilder cube(int mat, int seed, float x, float y, float z, float w, float h, float d) { return box(CubeListBuilder.create(), mat, seed, x, y, z, w, h, d); }
    /**
     * Gives the part a position only, with no rotation.
     */
    private static PartDefinition part(PartDefinition parent, String name, CubeListBuilder cubes, float x, float y, float z) { return parent.addOrReplaceChild(name, cubes, PartPose.offset(x, y, z)); }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // An empty pivot at the origin, so moving it in setupAnim carries the whole model.
        PartDefinition body = part(root, "body", CubeListBuilder.create(), 0, 0, 0);
        CubeListBuilder shell = cube(NAVY, 1, -29, -28, -15, 58, 23, 45);
        box(shell, NAVY, 2, -25, -33, -10, 50, 7, 35);
        box(shell, NAVY, 4, -21, -36, -3, 42, 5, 23);
        PartDefinition carapace = part(body, "carapace", shell, 0, 0, 0);
        // Three plates per side step back by 12 pixels and down by 1.5 each, tilted outward by
        // side.
        for (int side : new int[]{-1, 1}) for (int ridge = 0; ridge < 3; ridge++) {
            CubeListBuilder b = cube(TEAL, 3 + ridge, -10, -2, -7, 20, 4, 14);
            carapace.addOrReplaceChild("back_plate_" + side + "_" + ridge, b, PartPose.offsetAndRotation(side * 21, -29 + ridge * 1.5F, -3 + ridge * 12, 0.12F, side * 0.12F, side * 0.25F));
        }
        part(body, "belly", cube(TEAL, 7, -24, -10, -10, 48, 10, 38), 0, 0, 0);

        CubeListBuilder head = cube(NAVY, 6, -23, -13, -17, 46, 11, 23);
        box(head, NAVY, 8, -21, -16, -13, 42, 5, 18);
        box(head, PATINA, 1, -18, -11, -19, 36, 6, 2);
        // The head is offset 18 pixels up and 23 forward from the body pivot, and everything from
        // brow to crowns hangs off it.
        PartDefinition headPart = part(body, "head", head, 0, -18, -23);
        CubeListBuilder brow = cube(NAVY, 12, -24, -8, -20, 48, 4, 5);
        box(brow, NAVY, 10, -6, -5, -21, 12, 7, 5);
        part(headPart, "brow", brow, 0, 0, 0);
        part(headPart, "maw", cube(DARK, 1, -18, -3, -15, 36, 13, 13), 0, 0, 0);

        CubeListBuilder throat = cube(LIGHT, 0, -10, -1, -15.15F, 20, 9, 1);
        box(throat, LIGHT, 3, -6, 1, -16, 12, 5, 1.2F);
        part(headPart, "throat", throat, 0, 0, 0);
        for (int side : new int[]{-1, 1}) {
            String name = side == -1 ? "left" : "right";
            // Thin light slabs placed just in front of the brow face, 13 pixels either side of
            // centre.
            part(headPart, "eye_" + name, cube(LIGHT, 0, -4, -0.8F, -0.6F, 8, 1.6F, 1.2F), side * 13, -4.2F, -19.1F);
            CubeListBuilder sail = cube(IVORY, 2, -5, -6, -12, 10, 15, 14);
            box(sail, BONE, 3, -5.06F, 6, -12.06F, 10.12F, 5, 14.12F);
            box(sail, PATINA, 4, -3, -4, -12.3F, 3, 11, 0.7F);
            part(headPart, "shell_" + name, sail, side * 21, 1, -7);
        }
        CubeListBuilder jaw = cube(IVORY, 3, -22, 0, -19, 44, 6, 20);
        box(jaw, BONE, 6, -18, 5, -17, 36, 3, 15);
        box(jaw, DARK, 1, -17, -0.3F, -16, 34, 0.5F, 13);
        // Seven teeth 6 pixels apart alternate between 5- and 3.5-pixel heights.
        for (int i = 0; i < 7; i++) box(jaw, IVORY, 7 + i, -18 + i * 6, -(i % 2 == 0 ? 4 : 2.5F), -19, 3, i % 2 == 0 ? 5 : 3.5F, 3);
        part(headPart, "jaw", jaw, 0, 5, 0);
        // Fangs hang from the head rather than the jaw, so they stay put while the jaw swings
        // down.
        for (int i = 0; i < 6; i++) part(headPart, "upper_fang_" + i, cube(IVORY, 11 + i, -1.5F, 0, -1.5F, 3, i % 2 == 0 ? 5 : 3, 3), -17 + i * 6.8F, -1, -18);
        String[] crownNames = {"left", "center", "right"};
        float[] widths = {12, 15, 10}, heights = {23, 31, 16};
        for (int i = 0; i < 3; i++) {
            // Index 0..2 places the crowns at x −16, 0 and 16, and tilts the outer two outward by
            // their index.
            float x = (i - 1) * 16;
            float w = widths[i], h = heights[i];
            CubeListBuilder crown = cube(IVORY, 5 + i, -w / 2, -h, -2, w, h, 4);
            box(crown, PATINA, 12 + i, -w * 0.18F, -h + 2, -2.3F, Math.max(2, w * 0.27F), h - 3, 0.7F);
            box(crown, BONE, 4 + i, -w / 2, -h, -2.05F, 2, h, 4.1F);
            PartDefinition part = headPart.addOrReplaceChild("crown_" + crownNames[i], crown, PartPose.offsetAndRotation(x, -13, -6, -0.14F, (i - 1) * 0.06F, (i - 1) * 0.09F));
            // The light strip sits slightly in front of the crown face and is 5 pixels shorter
            // than the crown.
            part(part, "crown_light_" + crownNames[i], cube(LIGHT, 0, -1, -h + 3, -2.72F, 2, h - 5, 0.35F), 0, 0, 0);
        }

        for (int side : new int[]{-1, 1}) {
            String s = side == -1 ? "left" : "right";
            String front = "front_" + s;
            String hind = "hind_" + s;
            CubeListBuilder foreUpper = cube(NAVY, 4, -12, -4, -13, 24, 22, 25);
            box(foreUpper, TEAL, 8, -10, 5, -13.3F, 20, 12, 1);
            // Front legs sit 38 pixels out and forward beside the head; hind legs sit 24 out and
            // 24 back.
            PartDefinition foreLeg = part(body, front, foreUpper, side * 38, -17, -23);
            CubeListBuilder blade = cube(IVORY, 9, -15, -4, -15, 30, 5, 29);
            box(blade, PATINA, 5, -3, -4.3F, -14, 6, 0.7F, 25);
            foreLeg.addOrReplaceChild("shoulder_" + s, blade, PartPose.offsetAndRotation(side * 1.5F, -5, -1, 0.18F, side * 0.08F, side * 0.30F));
            CubeListBuilder shin = cube(TEAL, 11, -10, -1, -10.94F, 20, 20, 21.94F);
            box(shin, NAVY, 16, -11, 10, -12, 22, 9, 24);
            PartDefinition foreShin = part(foreLeg, front + "_shin", shin, 0, 18, -2);
            CubeListBuilder foot = cube(NAVY, 18, -12, -1, -15, 24, 6, 28);
            box(foot, TEAL, 17, -9, -1.3F, -13, 18, 0.7F, 23);
            for (int i = 0; i < 4; i++) box(foot, IVORY, 21 + i, -11 + i * 6, 1, -18, 4.5F, 4, 7);
            part(foreShin, front + "_foot", foot, 0, 18, -4);

            CubeListBuilder hindUpper = cube(TEAL, 15, -8, -2, -8, 16, 17, 17);
            box(hindUpper, NAVY, 12, -9, -4, -8, 18, 8, 18);
            PartDefinition hindLeg = part(body, hind, hindUpper, side * 24, -5, 24);
            CubeListBuilder hindShin = cube(TEAL, 20, -6, 0, -6, 12, 11, 13);
            PartDefinition hindShinPart = part(hindLeg, hind + "_shin", hindShin, 0, 14, 1);
            CubeListBuilder hindFoot = cube(NAVY, 17, -8, -1, -11, 16, 5, 21);
            for (int i = 0; i < 3; i++) box(hindFoot, IVORY, 17 + i, -7 + i * 5, 1, -13, 3.5F, 3, 5);
            part(hindShinPart, hind + "_foot", hindFoot, 0, 11, -2);
        }

        CubeListBuilder tail = cube(NAVY, 3, -11, -8, -1, 22, 13, 17);
        box(tail, TEAL, 8, -9, -9, 0, 18, 3, 14);
        PartDefinition tailPart = part(body, "tail", tail, 0, -10, 29);
        CubeListBuilder tip = cube(TEAL, 13, -8, -5, 0, 16, 9, 12);
        box(tip, NAVY, 12, -6, -6, 2, 12, 2, 8);
        part(tailPart, "tail_tip", tip, 0, 0, 15);
        // The sheet size matches the 512×512 region layout that box() divides.
        return LayerDefinition.create(mesh, 512, 512);
    }
}
