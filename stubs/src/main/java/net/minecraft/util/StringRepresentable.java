// Stand-in for the host's net.minecraft.util.StringRepresentable (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.util;

/** A value with a name used when it is saved or shown (enum properties, ...). */
public interface StringRepresentable {
    String getSerializedName();
}
