// Stand-in for the host's net.neoforged.neoforge.entity.PartEntity (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.entity;

public class PartEntity {
}
