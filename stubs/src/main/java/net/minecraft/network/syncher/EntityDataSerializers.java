// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializers (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
