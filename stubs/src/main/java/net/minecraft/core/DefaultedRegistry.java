// Stand-in for the host's net.minecraft.core.DefaultedRegistry (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** A registry that answers unknown ids with its default entry (air, pig, ...). */
public interface DefaultedRegistry<T> extends Registry<T> {
    Identifier getDefaultKey();
}
