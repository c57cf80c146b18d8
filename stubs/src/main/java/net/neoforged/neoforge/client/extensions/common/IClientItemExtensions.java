// Stand-in for the host's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.model.Model;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.world.item.ItemStack;

/** Client-side hooks an item can provide; every method defaults to the host's behaviour. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The extensions registered for the stack's item, or {@link #DEFAULT}. */
    static IClientItemExtensions of(ItemStack stack) {
        return ClientExtensionsManager.of(stack.getItem());
    }

    /** The model used to draw this armor item on a humanoid; {@code original} by default. */
    default Model getHumanoidArmorModel(ItemStack itemStack, EquipmentClientInfo.LayerType layerType, Model original) {
        return original;
    }
}
