// Stand-in for the host's net.minecraft.world.level.saveddata.SavedDataType (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.saveddata;

public class SavedDataType {
}
