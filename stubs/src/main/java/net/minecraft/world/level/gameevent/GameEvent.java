// Stand-in for the host's net.minecraft.world.level.gameevent.GameEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/** A vibration-like world event (block placed, entity placed, ...). Only its name is kept. */
public record GameEvent(String name, int notificationRadius) {
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent("entity_place", 16));
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent("block_place", 16));
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent("block_destroy", 16));
}
