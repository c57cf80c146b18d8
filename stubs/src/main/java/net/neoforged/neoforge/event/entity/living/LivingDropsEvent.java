// Stand-in for the host's net.neoforged.neoforge.event.entity.living.LivingDropsEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.entity.living;

import java.util.Collection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Posted with the item entities a dying entity drops; listeners may add or remove drops, and
 * cancelling drops nothing.
 */
public class LivingDropsEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    private final Collection<ItemEntity> drops;
    private final boolean recentlyHit;

    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, boolean recentlyHit) {
        super(entity);
        this.source = source;
        this.drops = drops;
        this.recentlyHit = recentlyHit;
    }

    public DamageSource getSource() {
        return source;
    }

    /** The live, changeable collection of drops. */
    public Collection<ItemEntity> getDrops() {
        return drops;
    }

    /** Whether a player hit the entity recently (player-kill drops apply). */
    public boolean isRecentlyHit() {
        return recentlyHit;
    }
}
