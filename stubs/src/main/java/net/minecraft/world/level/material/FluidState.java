// Stand-in for the host's net.minecraft.world.level.material.FluidState (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.material;

/** The fluid in a block: its kind, amount (8 for a source) and whether it is a source. */
public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean source;

    public FluidState(Fluid fluid, int amount, boolean source) {
        this.fluid = fluid;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    public int getAmount() {
        return amount;
    }
}
