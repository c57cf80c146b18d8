// Stand-in for the host's net.minecraft.util.random.Weighted (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.util.random;

/** A value with its weight in a {@link WeightedList}. */
public record Weighted<T>(T value, int weight) {
    public Weighted {
        if (weight < 0) throw new IllegalArgumentException("Weight should be >= 0");
    }
}
