// Stand-in for the host's net.minecraft.client.model.geom.builders.PartDefinition (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
}
