// Stand-in for the host's net.minecraft.util.context.ContextKey (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A typed key naming one value of a context. Compared by identity. */
public class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }

    @Override
    public String toString() {
        return "<" + getClass().getSimpleName() + " " + name + ">";
    }
}
