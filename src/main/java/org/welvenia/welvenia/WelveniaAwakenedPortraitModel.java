/*
 * Wraps WelveniaLucerinaModel around the same baked root and delegates animation and defeat-socket
 * lookup to it. After the animation runs, setupAnim switches the head between its smile and
 * diamonds parts according to the portrait frame, so exactly one of the two is visible after each
 * call.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.phys.Vec3;

public final class WelveniaAwakenedPortraitModel
        extends EntityModel<WelveniaLucerinaRenderState> {

    private final WelveniaLucerinaModel nativeModel;
    private final ModelPart smile;
    private final ModelPart diamonds;

    public WelveniaAwakenedPortraitModel(ModelPart root) {
        super(root);
        this.nativeModel = new WelveniaLucerinaModel(root);
        // The layer must contain this pelvis, torso, head chain and both named head children,
        // otherwise getChild fails during construction.
        ModelPart head = root.getChild("pelvis").getChild("torso").getChild("head");
        this.smile = head.getChild("v288_luc_smile");
        this.diamonds = head.getChild("v288_luc_diamonds");
    }

    @Override
    public void setupAnim(WelveniaLucerinaRenderState state) {
        nativeModel.setupAnim(state);
        WelveniaAspectPortrait.Frame portrait = WelveniaAspectPortrait.frame(state);
        smile.visible = !portrait.diamonds();
        diamonds.visible = portrait.diamonds();
    }

    public WelveniaLucerinaDefeat.Sockets defeatSockets(Vec3 forward) {
        return nativeModel.defeatSockets(forward);
    }
}
