// Stand-in for the host's net.neoforged.neoforge.common.damagesource.IReductionFunction (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.common.damagesource;

/** Changes how much of a hit one reduction step takes away. */
@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reductionIn);
}
