// Stand-in for the host's net.minecraft.world.item.component.TooltipDisplay (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item.component;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;

/** Whether a stack's tooltip shows at all, and which components it leaves out. */
public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, Set.of());

    public TooltipDisplay {
        hiddenComponents = Set.copyOf(hiddenComponents);
    }

    public boolean shows(DataComponentType<?> component) {
        return !hideTooltip && !hiddenComponents.contains(component);
    }

    public TooltipDisplay withHidden(DataComponentType<?> component, boolean hidden) {
        java.util.Set<DataComponentType<?>> out = new java.util.LinkedHashSet<>(hiddenComponents);
        if (hidden) out.add(component); else out.remove(component);
        return new TooltipDisplay(hideTooltip, out);
    }
}
