// Stand-in for the host's net.minecraft.core.component.DataComponentType (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;

/** The key of one kind of data a stack can carry (damage, custom name, ...). */
public class DataComponentType<T> {
    public static <T> Builder<T> builder() { return new Builder<>(); }

    @Override
    public String toString() {
        Object id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id != null ? id.toString() : super.toString();
    }

    public static class Builder<T> {
        public DataComponentType<T> build() { return new DataComponentType<>(); }
    }
}
