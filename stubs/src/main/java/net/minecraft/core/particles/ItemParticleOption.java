// Stand-in for the host's net.minecraft.core.particles.ItemParticleOption (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike the host class, this stub offers no codec or stream codec for item particles.
 */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack itemStack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) {
        this(type, new ItemStack(item));
    }

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) {
        if (itemStack.isEmpty()) throw new IllegalArgumentException("Empty stacks are not allowed");
        this.type = type;
        this.itemStack = itemStack.copy();
    }

    public ItemStack getItem() { return itemStack; }

    @Override
    public ParticleType<ItemParticleOption> getType() { return type; }
}
