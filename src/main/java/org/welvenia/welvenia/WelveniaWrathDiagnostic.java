/*
 * Logs diagnostic snapshots of the nearest wrath boss and repeats each one 40 server ticks later
 * to show how its action and scene advanced. capture records the first snapshot and queues a
 * Pending entry; the tick handler drains due entries and, every 100 ticks, captures silently for
 * any player whose nearest boss changed. Per-server state lives in a weak map of Probes, created
 * on demand and removed when the server stops.
 */
package org.welvenia.welvenia;

import com.mojang.logging.LogUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaWrathDiagnostic {
    private static final Logger LOG = LogUtils.getLogger();
    private static final String PREFIX = "WELVENIA_WRATH_DIAG1";
    /**
     * Weak keys so a server object that is no longer referenced does not keep its Probes alive;
     * stopped also removes the entry explicitly.
     */
    private static final Map<MinecraftServer, Probes> SERVERS = new WeakHashMap<>();

    private record Pending(UUID player, UUID boss, int entityId, int entityTick, int serverTick,
                           int action, int actionTick, int scene, int sceneTick, boolean chat) {
    }

    private static final class Probes {
        /**
         * Last boss auto-captured per player UUID, so a capture fires only when that boss changes.
         */
        final Map<UUID, UUID> automaticBoss = new HashMap<>();
        /**
         * At most one queued follow-up per player UUID; a new capture replaces any older one.
         */
        final Map<UUID, Pending> pending = new HashMap<>();
    }

    static String version() {
        return ModList.get().getModContainerById("welvenia")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    static WelveniaWrathEntity nearest(ServerPlayer player) {
        // Searches a box grown 64 blocks on each side of the player, skips removed entities and
        // returns the closest by squared distance, or null.
        return player.level()
                .getEntitiesOfClass(WelveniaWrathEntity.class, player.getBoundingBox().inflate(64.0),
                        boss -> !boss.isRemoved())
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    private static void line(ServerPlayer player, boolean chat, String text) {
        // Always written to the server log with the marker prefix; chat echo is optional so
        // automatic captures stay silent.
        LOG.info("{} {}", PREFIX, text);
        if (chat) {
            player.sendSystemMessage(Component.literal("[분노 진단] " + text));
        }
    }

    static int capture(ServerPlayer player, boolean chat) {
        WelveniaWrathEntity boss = nearest(player);
        line(player, chat, "serverVersion=" + version()
                + " dimension=" + player.level().dimension().identifier());
        // Without a boss nothing is queued and 0 is returned to the command.
        if (boss == null) {
            line(player, chat, "NO_SERVER_WRATH: 64블록 안에 서버 측 분노 엔티티가 없음");
            return 0;
        }

        MinecraftServer server = player.level().getServer();
        Probes probes = SERVERS.computeIfAbsent(server, key -> new Probes());
        line(player, chat, "BEGIN actor=" + boss.getId()
                + "; 2초 뒤 같은 개체를 다시 기록함");
        for (String message : boss.diagnosis(player)) {
            line(player, chat, message);
        }
        // Snapshot of tick counters, action and scene that the follow-up prints as before->after
        // values.
        probes.pending.put(player.getUUID(), new Pending(player.getUUID(), boss.getUUID(), boss.getId(),
                boss.tickCount, server.getTickCount(), boss.action(), boss.actionTick(),
                boss.getStoryScene(), boss.getStoryTick(), chat));
        return 1;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("welvenia")
                .then(Commands.literal("wrathdebug")
                        .executes(context -> capture(context.getSource().getPlayerOrException(), true))));
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        LOG.info("{} LOADED serverVersion={}", PREFIX, version());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SERVERS.remove(event.getServer());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Probes probes = SERVERS.computeIfAbsent(server, key -> new Probes());

        var waiting = probes.pending.entrySet().iterator();
        while (waiting.hasNext()) {
            Pending probe = waiting.next().getValue();
            // Entries younger than 40 server ticks stay queued; one made on tick 1000 is handled
            // on tick 1040.
            if (server.getTickCount() - probe.serverTick() < 40) {
                continue;
            }
            // Removed through the iterator before any early exit, so a due probe is handled once
            // even if its player has left.
            waiting.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(probe.player());
            if (player == null) {
                continue;
            }
            // The stored id is looked up in the player's current level and the UUID must match, so
            // a different entity under that id or a boss left in another dimension counts as gone.
            if (!(player.level().getEntity(probe.entityId()) instanceof WelveniaWrathEntity boss)
                    || !boss.getUUID().equals(probe.boss())) {
                line(player, probe.chat(), "FOLLOWUP actor no longer present in this dimension");
                continue;
            }
            line(player, probe.chat(), "FOLLOWUP serverTicks="
                    + (server.getTickCount() - probe.serverTick())
                    + " entityTicks=" + (boss.tickCount - probe.entityTick())
                    + " action=" + probe.action() + "->" + boss.action()
                    + " elapsed=" + probe.actionTick() + "->" + boss.actionTick()
                    + " scene=" + probe.scene() + "->" + boss.getStoryScene()
                    + " sceneTick=" + probe.sceneTick() + "->" + boss.getStoryTick());
            for (String message : boss.diagnosis(player)) {
                line(player, probe.chat(), message);
            }
        }

        // Automatic checks run once every 100 server ticks, after the follow-ups.
        if (server.getTickCount() % 100 != 0) {
            return;
        }
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            WelveniaWrathEntity boss = nearest(player);
            if (boss == null) {
                probes.automaticBoss.remove(player.getUUID());
                continue;
            }
            // put returns the previous boss, null on a player's first sighting, so a capture fires
            // for a new or changed nearest boss but not again for the same one.
            if (!boss.getUUID().equals(probes.automaticBoss.put(player.getUUID(), boss.getUUID()))) {
                capture(player, false);
            }
        }
        // Drops entries for players who went offline.
        probes.automaticBoss.keySet().retainAll(online);
    }

    private WelveniaWrathDiagnostic() {
    }
}
