// Stand-in for the host's net.minecraft.world.level.storage.ValueOutput (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Where an entity or block entity writes its saved values, by key. */
public interface ValueOutput {
    void putBoolean(String key, boolean value);

    void putByte(String key, byte value);

    void putShort(String key, short value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    <T> void store(String key, Codec<T> codec, T value);

    <T> void storeNullable(String key, Codec<T> codec, T value);

    ValueOutput child(String key);

    void discard(String key);

    boolean isEmpty();
}
