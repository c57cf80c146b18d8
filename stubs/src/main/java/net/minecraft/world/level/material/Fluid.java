// Stand-in for the host's net.minecraft.world.level.material.Fluid (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState source;

    public Fluid(String name) {
        this.name = name;
        this.source = new FluidState(this, name.equals("empty") ? 0 : 8, !name.equals("empty"));
    }

    public FluidState defaultFluidState() {
        return source;
    }

    public boolean isSame(Fluid other) {
        return this == other;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
