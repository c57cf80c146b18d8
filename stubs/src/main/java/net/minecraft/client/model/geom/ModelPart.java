// Stand-in for the host's net.minecraft.client.model.geom.ModelPart (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.model.geom;

public class ModelPart {
}
