/*
 * Builds one 512 by 512 layer whose root holds both the pixel-creature parts and the Morvain
 * classic parts. sculpt passes a baked root on to the painting step.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class WelveniaAftermathModels {
    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        WelveniaPixelCreatureModels.define(root);
        WelveniaMorvainClassicModel.define(root);
        return LayerDefinition.create(mesh, 512, 512);
    }

    static void sculpt(ModelPart root) {
        WelveniaPixelCreatureModels.paint(root);
    }

    private WelveniaAftermathModels() {
    }
}
