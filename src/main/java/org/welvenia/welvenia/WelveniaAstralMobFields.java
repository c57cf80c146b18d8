/*
 * Spawns field-tagged astral mobs at three fixed home points in the Serne dimension once that
 * world is finished, checking every 40 ticks. Each home index doubles as the profile, so home 0
 * gets profile 0. Each home point has its own next-spawn tick, kept per level in a weak map and
 * cleared when the server stops.
 */
package org.welvenia.welvenia;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaAstralMobFields {
    private static final Vec3[] HOMES = {
            new Vec3(-20, 68, 109), new Vec3(29, 68, 103), new Vec3(26, 72, 165)
    };
    /**
     * Next allowed spawn tick for each of the three homes, per level.
     */
    private static final Map<ServerLevel, long[]> NEXT = new WeakHashMap<>();

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post post) {
        ServerLevel level = post.getServer().getLevel(WelveniaSerneWorld.DIMENSION);
        if (level == null || level.getGameTime() % 40 != 0 || level.players().isEmpty()) return;
        if (!WelveniaSerneWorld.finished(level)) return;
        long[] nextSpawn = NEXT.computeIfAbsent(level, key -> new long[3]);
        for (int i = 0; i < 3; i++) {
            int profile = i;
            Vec3 home = HOMES[i];
            BlockPos pos = BlockPos.containing(home);
            // Spawn only when a player is nearby but not standing on the spawn point.
            if (level.getGameTime() < nextSpawn[i]
                    || !level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))
                    || level.players().stream().noneMatch(player -> player.isAlive()
                    && !player.isSpectator()
                    && player.position().distanceToSqr(home) < 48 * 48)
                    || level.players().stream().anyMatch(player -> player.position().distanceToSqr(home) < 6 * 6)) {
                continue;
            }
            // Skips a home while a living field mob of the same profile is within 16 blocks, so
            // each home keeps at most one such mob nearby.
            if (!level.getEntitiesOfClass(WelveniaAstralMobEntity.class, new AABB(pos).inflate(16),
                    other -> other.isAlive() && other.getProfile() == profile
                            && other.getPersistentData().getBooleanOr(WelveniaAstralMobEntity.FIELD, false))
                    .isEmpty()) continue;
            WelveniaAstralMobEntity entity = WelveniaAstralMobsContent.type(i)
                    .create(level, EntitySpawnReason.EVENT);
            if (entity == null) continue;
            entity.setPos(home);
            entity.setPersistenceRequired();
            // These tags make the mob's own leash logic hold it within 10 blocks of this home.
            entity.getPersistentData().putBoolean(WelveniaAstralMobEntity.FIELD, true);
            entity.getPersistentData().putDouble("SerneHomeX", home.x);
            entity.getPersistentData().putDouble("SerneHomeY", home.y);
            entity.getPersistentData().putDouble("SerneHomeZ", home.z);
            entity.getPersistentData().putDouble("SerneLeash", 10);
            // The spawn gap of 1200 ticks starts only after a successful add; a blocked spawn is
            // retried on the next 40-tick pass.
            if (level.noCollision(entity) && level.addFreshEntity(entity)) nextSpawn[i] = level.getGameTime() + 1200;
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        NEXT.clear();
    }

    private WelveniaAstralMobFields() {
    }
}
