// Stand-in for the host's net.minecraft.server.level.ServerPlayer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * A player on the server. Chat lines and action-bar lines it is sent are kept in
 * {@link #receivedMessages()}; packets sent through {@link #connection} are kept there.
 */
public class ServerPlayer extends Player {
    /** One message shown to the player: kind is "chat" or "overlay". */
    public record Message(String kind, Component text) {
        public String getString() {
            return text.getString();
        }
    }

    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final List<Message> received = new ArrayList<>();
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** One tick of this player (the server calls it): tickCount, then Player.tick and its events. */
    public void doTick() {
        tickCount++;
        super.tick();
    }

    // ---- commands ----

    /** The operator level (0-4) this player's commands run with. */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** A command source at this player, with its permission level; feedback goes to the player. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(CommandSource.NULL, position(), level(), permissionLevel,
                getScoreboardName(), getName(), server, this);
    }

    // ---- game mode ----

    @Override
    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        gameType = type;
        getAbilities().instabuild = type == GameType.CREATIVE;
        getAbilities().mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        getAbilities().invulnerable = getAbilities().mayfly;
        getAbilities().mayBuild = !type.isBlockPlacingRestricted();
        if (!getAbilities().mayfly) getAbilities().flying = false;
        return true;
    }

    // ---- messages ----

    @Override
    public void sendSystemMessage(Component message) {
        received.add(new Message("chat", message));
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message);
        else sendSystemMessage(message);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        received.add(new Message("overlay", message));
    }

    /** Every chat and action-bar line sent to this player, oldest first. */
    public List<Message> receivedMessages() {
        return received;
    }

    /** The boss bars this player is shown now (the host's client keeps them in its boss overlay). */
    public final Set<ServerBossEvent> shownBossBars = new java.util.LinkedHashSet<>();

    // ---- moving ----

    /** Moves the player, into another level if needed (posting PlayerChangedDimensionEvent). */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        ServerLevel from = level();
        if (level != from) {
            from.removePlayerImmediately(this);
            setLevel(level);
            level.addNewPlayer(this);
        }
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        if (level != from) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        }
        return true;
    }

    public void teleportTo(double x, double y, double z) {
        teleportTo(level(), x, y, z, Set.of(), getYRot(), getXRot(), true);
    }

    public boolean isChangingDimension() {
        return false;
    }
}
