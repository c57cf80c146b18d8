// Stand-in for the host's net.minecraft.client.model.geom.builders.CubeDefinition (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** One box of a part before baking: origin, size, growth, texture offset and mirroring. */
public record CubeDefinition(String comment, int texU, int texV, float originX, float originY, float originZ,
                             float dimX, float dimY, float dimZ, CubeDeformation grow, boolean mirror) {
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, originX, originY, originZ, dimX, dimY, dimZ,
                grow.growX(), grow.growY(), grow.growZ(), mirror, texWidth, texHeight);
    }
}
