// Stand-in for the host's net.minecraft.world.level.levelgen.RandomState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.levelgen;

/** The seeded noise used by world generation; the stand-in keeps only the seed. */
public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}
