// Stand-in for the host's net.minecraft.world.level.gameevent.GameEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
