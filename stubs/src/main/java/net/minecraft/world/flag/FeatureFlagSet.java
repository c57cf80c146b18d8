// Stand-in for the host's net.minecraft.world.flag.FeatureFlagSet (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.flag;

import java.util.Set;

/** The enabled experimental features, by name; the stand-in's world enables only the vanilla set. */
public record FeatureFlagSet(Set<String> flags) {
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet(Set.of("vanilla"));

    public static FeatureFlagSet of() { return new FeatureFlagSet(Set.of()); }

    public boolean contains(String flag) { return flags.contains(flag); }

    public boolean isSubsetOf(FeatureFlagSet other) { return other.flags.containsAll(flags); }
}
