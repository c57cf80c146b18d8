/*
 * Runs a one-time arrival scene for each eligible player in the harbor level and tracks it on the
 * server. begin opens a session and sends the scene, and each player tick zeroes horizontal
 * motion, counts ticks and resends the scene at ticks 10 to 40. The session completes at the
 * story's duration or on a matching skip. Leaving the harbor, dying, spectating or moving more
 * than 24 blocks away ends it without marking it seen, so a later begin can start it again.
 */
package org.welvenia.welvenia;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "welvenia")
final class WelveniaHarborArrival {
    /**
     * Persistent flag that is set only when a session completes.
     */
    static final String SEEN = "WelveniaHarborArrivalSeen";
    private static final AtomicInteger SERIAL = new AtomicInteger();
    private static final Map<ServerPlayer, Session> ACTIVE = new WeakHashMap<>();

    private static final class Session {
        /**
         * Wraps from Integer.MAX_VALUE to 1, so serials stay positive and a skip carrying an
         * earlier session's serial is rejected.
         */
        final int serial = SERIAL.updateAndGet(current ->
                current == Integer.MAX_VALUE ? 1 : current + 1);
        int elapsed;
    }

    /**
     * Returns false without creating a session when any condition fails; calling it during a
     * session replaces that session with a new serial.
     */
    static boolean begin(ServerPlayer player) {
        if (!WelveniaHarborWorld.isHarbor(player.level())
                || player.getPersistentData().getBooleanOr(SEEN, false)
                || !player.isAlive() || player.isSpectator()
                || !WelveniaChapters.unlocked(player)) return false;
        var session = new Session();
        ACTIVE.put(player, session);
        send(player, session, true);
        return true;
    }

    static boolean locked(ServerPlayer player) {
        return ACTIVE.containsKey(player)
                && WelveniaHarborWorld.isHarbor(player.level())
                && player.isAlive() && !player.isSpectator();
    }

    private static void send(ServerPlayer player, Session session, boolean active) {
        // Every send carries the session serial and elapsed ticks, and finish sends the same scene
        // with active set to false.
        PacketDistributor.sendToPlayer(player, new WelveniaIveliaStoryNetwork.Scene(
                -1, player.getUUID(), session.serial,
                3, active,
                session.elapsed, 0.0, 64.0, 28.0, 0.0F));
    }

    static void skip(ServerPlayer player, int serial) {
        var session = ACTIVE.get(player);
        if (session == null || session.serial != serial || !locked(player)) return;
        finish(player, true);
    }

    private static void finish(ServerPlayer player, boolean complete) {
        // Removing first makes a repeated finish a no-op and sends the closing packet once.
        var session = ACTIVE.remove(player);
        if (session == null) return;
        send(player, session, false);
        if (!complete) return;
        player.getPersistentData().putBoolean(SEEN, true);
        WelveniaChapters.journal(player);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var session = ACTIVE.get(player);
        if (session == null) return;
        // 576 is 24 squared, so wandering 24 blocks from (0, 64, 49) aborts the scene.
        if (!locked(player) || player.distanceToSqr(0, 64, 49) > 576) {
            finish(player, false);
            return;
        }
        // Vertical velocity is kept, so a falling player still lands.
        player.setDeltaMovement(0, player.getDeltaMovement().y, 0);
        session.elapsed++;
        // Resend the scene a few times early on so the client picks it up
        if (session.elapsed <= 40 && session.elapsed % 10 == 0) {
            send(player, session, true);
        }
        if (session.elapsed >= WelveniaIveliaStory.duration(3)) {
            finish(player, true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the session without finishing, so no closing packet is sent and SEEN stays unset.
        if (event.getEntity() instanceof ServerPlayer player) ACTIVE.remove(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        ACTIVE.clear();
    }

    private WelveniaHarborArrival() {}
}
