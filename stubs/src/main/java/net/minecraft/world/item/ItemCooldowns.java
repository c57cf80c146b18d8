// Stand-in for the host's net.minecraft.world.item.ItemCooldowns (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * A player's item cooldowns, per cooldown group. A stack's group is its item's registry id, so
 * every stack of one item shares a cooldown. Counted in the owner's ticks (tick() advances).
 */
public class ItemCooldowns {
    private final Map<Identifier, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    public Identifier getCooldownGroup(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public boolean isOnCooldown(ItemStack stack) { return getCooldownPercent(stack, 0.0F) > 0.0F; }

    /** Fraction of the cooldown still left (1 just started, 0 when over). */
    public float getCooldownPercent(ItemStack stack, float partialTick) {
        Cooldown cooldown = cooldowns.get(getCooldownGroup(stack));
        if (cooldown == null) return 0.0F;
        float total = cooldown.endTime - cooldown.startTime;
        float left = cooldown.endTime - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void tick() {
        tickCount++;
        for (Iterator<Map.Entry<Identifier, Cooldown>> it = cooldowns.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Identifier, Cooldown> e = it.next();
            if (e.getValue().endTime <= tickCount) {
                it.remove();
                onCooldownEnded(e.getKey());
            }
        }
    }

    public void addCooldown(ItemStack stack, int ticks) { addCooldown(getCooldownGroup(stack), ticks); }

    public void addCooldown(Identifier group, int ticks) {
        if (ticks <= 0) {
            removeCooldown(group);
            return;
        }
        cooldowns.put(group, new Cooldown(tickCount, tickCount + ticks));
        onCooldownStarted(group, ticks);
    }

    public void removeCooldown(Identifier group) {
        cooldowns.remove(group);
        onCooldownEnded(group);
    }

    protected void onCooldownStarted(Identifier group, int ticks) {
    }

    protected void onCooldownEnded(Identifier group) {
    }

    record Cooldown(int startTime, int endTime) {
    }
}
