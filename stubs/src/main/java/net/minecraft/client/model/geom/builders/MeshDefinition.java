// Stand-in for the host's net.minecraft.client.model.geom.builders.MeshDefinition (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.model.geom.builders;

import java.util.List;

import net.minecraft.client.model.geom.PartPose;

/** The whole model before baking: a root part with no boxes at the origin. */
public class MeshDefinition {
    private final PartDefinition root;

    public MeshDefinition() {
        this(new PartDefinition(List.of(), PartPose.ZERO));
    }

    private MeshDefinition(PartDefinition root) {
        this.root = root;
    }

    public PartDefinition getRoot() {
        return root;
    }

    public MeshDefinition transformed(java.util.function.UnaryOperator<PartPose> transform) {
        return new MeshDefinition(root.transformed(transform));
    }
}
