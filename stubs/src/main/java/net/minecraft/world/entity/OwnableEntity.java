// Stand-in for the host's net.minecraft.world.entity.OwnableEntity (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.Level;

/** An entity with an owner (a tamed animal, a summoned minion). */
public interface OwnableEntity {
    EntityReference<LivingEntity> getOwnerReference();

    Level level();

    default LivingEntity getOwner() {
        return EntityReference.get(getOwnerReference(), level(), LivingEntity.class);
    }

    /** Follows the owner chain to its end (stopping on a loop). */
    default LivingEntity getRootOwner() {
        Set<Object> seen = new HashSet<>();
        LivingEntity owner = getOwner();
        seen.add(this);
        while (owner instanceof OwnableEntity ownable && seen.add(owner)) {
            LivingEntity next = ownable.getOwner();
            if (next == null) break;
            owner = next;
        }
        return owner;
    }
}
