// Stand-in for the host's net.minecraft.world.item.TooltipFlag (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item;

public interface TooltipFlag {
    Default NORMAL = new Default(false, false);
    Default ADVANCED = new Default(true, false);

    boolean isAdvanced();

    boolean isCreative();

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
        @Override
        public boolean isAdvanced() { return advanced; }

        @Override
        public boolean isCreative() { return creative; }

        public Default asCreative() { return new Default(advanced, true); }
    }
}
