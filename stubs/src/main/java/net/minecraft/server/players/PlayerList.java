// Stand-in for the host's net.minecraft.server.players.PlayerList (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

/** The players logged in to a server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getScoreboardName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** Login: the player joins its level and PlayerLoggedInEvent is posted. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        ServerLevel level = player.level();
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logout: PlayerLoggedOutEvent is posted, then the player leaves its level. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.level().removePlayerImmediately(player);
        players.remove(player);
    }

    /**
     * Respawn after death (or leaving the End): PlayerRespawnPositionEvent picks the place, a new
     * ServerPlayer replaces the old one there, then PlayerEvent.Clone and PlayerRespawnEvent are
     * posted. The inventory and experience carry over only with keep_inventory (or fromEndFight).
     */
    public ServerPlayer respawn(ServerPlayer old, boolean fromEndFight) {
        // Every respawn here starts from the overworld's world spawn; the game first tries the
        // player's own respawn point, such as a bed or respawn anchor, and only then lets
        // PlayerRespawnPositionEvent change the place.
        ServerLevel overworld = server.overworld();
        LevelData.RespawnData spawn = overworld.getRespawnData();
        TeleportTransition original = new TeleportTransition(overworld, Vec3.atBottomCenterOf(spawn.pos()), Vec3.ZERO,
                spawn.yaw(), spawn.pitch(), TeleportTransition.DO_NOTHING);
        PlayerRespawnPositionEvent positionEvent = new PlayerRespawnPositionEvent(old, original, fromEndFight);
        NeoForge.EVENT_BUS.post(positionEvent);
        TeleportTransition transition = positionEvent.getTeleportTransition();

        old.level().removePlayerImmediately(old);
        players.remove(old);
        ServerLevel level = transition.newLevel();
        // Only the id, permission level, game mode and, when kept, the inventory and experience
        // carry over to the new player here, while the game's own copy also carries other player
        // data such as the ender chest.
        ServerPlayer player = new ServerPlayer(server, level, old.getUUID(), old.getScoreboardName());
        player.setId(old.getId());
        player.setPermissionLevel(old.getPermissionLevel());
        player.setGameMode(old.gameMode());
        boolean keep = fromEndFight || level.getGameRules().get(GameRules.KEEP_INVENTORY);
        if (keep) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++) {
                player.getInventory().setItem(i, old.getInventory().getItem(i));
            }
            player.experienceLevel = old.experienceLevel;
            player.totalExperience = old.totalExperience;
            player.experienceProgress = old.experienceProgress;
        }
        Vec3 pos = transition.position();
        player.setPos(pos.x, pos.y, pos.z);
        player.setYRot(transition.yRot());
        player.setXRot(transition.xRot());
        player.setDeltaMovement(transition.deltaMovement());
        players.add(player);
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !fromEndFight));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, fromEndFight));
        transition.postTeleportTransition().onTransition(player);
        return player;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }
}
