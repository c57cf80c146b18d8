/*
 * Wraps WelveniaLetheiaModel over the same root part and adds a portrait pose on top of it. After
 * the base animation runs, setupAnim shows either the gaze part or the dream part on the head,
 * shows the first segments of the 24-part halo ring, and blends the head, right arm and right
 * forearm toward fixed angles by the frame's rest amount. The constructor looks up each of these
 * parts by name through the hover, pelvis and torso hierarchy.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.phys.Vec3;

public final class WelveniaEclipsePortraitModel
        extends EntityModel<WelveniaLetheiaRenderState> {
    private final WelveniaLetheiaModel nativeModel;
    private final ModelPart head;
    private final ModelPart arm;
    private final ModelPart forearm;
    private final ModelPart gaze;
    private final ModelPart dream;
    private final ModelPart[] ring;

    public WelveniaEclipsePortraitModel(ModelPart root) {
        super(root);
        nativeModel = new WelveniaLetheiaModel(root);
        ModelPart hover = root.getChild("hover");
        ModelPart torso = hover.getChild("pelvis").getChild("torso");
        head = torso.getChild("head");
        arm = torso.getChild("right_arm");
        forearm = arm.getChild("right_forearm");
        gaze = head.getChild("v288_letheia_gaze");
        dream = head.getChild("v288_letheia_dream");
        ModelPart halo = hover.getChild("halo");
        // Each of the 24 halo segments is found by the name that segmentName gives for its index.
        ring = new ModelPart[24];
        for (int i = 0; i < ring.length; i++) {
            ring[i] = halo.getChild(WelveniaAspectPortrait.segmentName(i));
        }
    }

    @Override
    public void setupAnim(WelveniaLetheiaRenderState state) {
        // The base animation runs first because the portrait pose blends away from the angles it
        // sets.
        nativeModel.setupAnim(state);
        WelveniaAspectPortrait.Frame frame = WelveniaAspectPortrait.frame(state);
        gaze.visible = !frame.dream();
        dream.visible = frame.dream();
        for (int i = 0; i < ring.length; i++) {
            // With segments equal to 10, parts 0 to 9 are shown and parts 10 to 23 are hidden.
            ring[i].visible = i < frame.segments();
        }
        // The negated test also returns early when rest is NaN, not only when it is zero or
        // negative.
        if (!(frame.rest() > 0.0F)) {
            return;
        }
        pose(head, -2.0F, 4.0F, -8.0F, frame.rest());
        pose(arm, -82.5F, 23.7F, 21.7F, frame.rest());
        pose(forearm, -133.7F, -14.7F, -11.5F, frame.rest());
    }



    /**
     * Blends all three rotation axes of one part toward the given targets, weighted by amount.
     */
    private static void pose(ModelPart part, float x, float y, float z, float amount) {
        part.xRot = WelveniaAspectPortrait.angle(part.xRot, x, amount);
        part.yRot = WelveniaAspectPortrait.angle(part.yRot, y, amount);
        part.zRot = WelveniaAspectPortrait.angle(part.zRot, z, amount);
    }

    public Vec3 defeatHalo(Vec3 forward) {
        return nativeModel.defeatHalo(forward);
    }
}
