// Stand-in for the host's net.minecraft.world.level.saveddata.SavedDataType (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

/** A kind of saved data: its id, how to make a fresh one, and how to encode it. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec) {
    @Override
    public boolean equals(Object other) {
        return other instanceof SavedDataType<?> type && type.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
