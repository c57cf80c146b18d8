// Stand-in for the host's net.minecraft.world.entity.ai.attributes.Attributes (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
