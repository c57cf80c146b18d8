// Stand-in for the host's net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;

/** Posted before a player respawns, to choose where; listeners may replace the transition. */
public class PlayerRespawnPositionEvent extends PlayerEvent {
    private final TeleportTransition originalTransition;
    private final boolean fromEndFight;
    private TeleportTransition transition;
    private boolean copyOriginalSpawnPosition;

    public PlayerRespawnPositionEvent(ServerPlayer player, TeleportTransition transition, boolean fromEndFight) {
        super(player);
        this.originalTransition = transition;
        this.transition = transition;
        this.fromEndFight = fromEndFight;
    }

    public TeleportTransition getTeleportTransition() {
        return transition;
    }

    public void setTeleportTransition(TeleportTransition transition) {
        this.transition = transition;
    }

    public TeleportTransition getOriginalTeleportTransition() {
        return originalTransition;
    }

    /** True when the player leaves the End after the dragon fight rather than after dying. */
    public boolean isFromEndFight() {
        return fromEndFight;
    }

    public boolean copyOriginalSpawnPosition() {
        return copyOriginalSpawnPosition;
    }

    public void setCopyOriginalSpawnPosition(boolean copy) {
        this.copyOriginalSpawnPosition = copy;
    }
}
