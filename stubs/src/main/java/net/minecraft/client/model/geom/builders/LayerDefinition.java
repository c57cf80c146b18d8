// Stand-in for the host's net.minecraft.client.model.geom.builders.LayerDefinition (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** A mesh plus its texture size; bakeRoot builds a fresh ModelPart tree from it. */
public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int texWidth;
    private final int texHeight;

    private LayerDefinition(MeshDefinition mesh, int texWidth, int texHeight) {
        this.mesh = mesh;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
    }

    public static LayerDefinition create(MeshDefinition mesh, int texWidth, int texHeight) {
        return new LayerDefinition(mesh, texWidth, texHeight);
    }

    public ModelPart bakeRoot() {
        return mesh.getRoot().bake(texWidth, texHeight);
    }

    public LayerDefinition apply(java.util.function.UnaryOperator<MeshDefinition> transformer) {
        return new LayerDefinition(transformer.apply(mesh), texWidth, texHeight);
    }
}
