// Stand-in for the host's net.minecraft.client.model.geom.ModelLayerLocation (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one layer of an entity model: the model's id plus a layer name such as "main". */
public record ModelLayerLocation(Identifier model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
