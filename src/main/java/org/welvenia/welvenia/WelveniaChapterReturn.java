/*
 * Sends a player out of a story region back to a stored return point, falling back step by step
 * when that point is missing or unsafe. origin yields the tag to save as a return point, either
 * the player's current position or a record already stored. leave tries the stored records in a
 * fixed priority: "WelveniaVillageReturn", then BACKUP, then the legacy "WelveniaChapterReturn"
 * forced to the overworld, and finally the surface near the overworld respawn point. record
 * validates each stored tag, nearby and surface look for a standing spot, and safe judges every
 * spot. Only after a successful teleport are all return keys removed from the player's persistent
 * data.
 */
package org.welvenia.welvenia;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class WelveniaChapterReturn {
    /**
     * Second-priority record key; leave reads it after "WelveniaVillageReturn", reports it as
     * "recovered", and deletes it after returning.
     */
    static final String BACKUP = "FateboundVillageReturnBackupV1";
    /**
     * Vertical offsets nearby tries at each ring, in this order: the same level first, then
     * alternating one up and one down, reaching three up but only two down.
     */
    private static final int[] HEIGHTS = {0, 1, -1, 2, -2, 3};

    /**
     * notice is the suffix of the translation key that tell shows once the teleport succeeds.
     */
    private record Destination(ServerLevel level, Vec3 position, float yaw, float pitch, String notice) {}

    private WelveniaChapterReturn() {}

    /**
     * Levels a return leaves from; record rejects any stored point that lies inside one.
     */
    private static boolean returnRegion(Level level) {
        return WelveniaChapterTravel.story(level) || WelveniaObservatoryStory.inside(level);
    }

    static boolean available(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // The && binds tighter than the ||, so the legacy "WelveniaChapterReturn" record counts
        // only while the player is in the overworld.
        return returnRegion(player.level()) || data.contains("WelveniaVillageReturn")
            || data.contains(BACKUP)
            || player.level().dimension().equals(Level.OVERWORLD)
                && data.contains("WelveniaChapterReturn");
    }

    /**
     * Dead or spectating players are refused without a message; living players whose chapters are
     * locked get the "scene" message.
     */
    static boolean ready(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return false;
        if (WelveniaChapters.unlocked(player)) return true;
        tell(player, "scene");
        return false;
    }

    /**
     * Outside a return region, an overworld player with a valid legacy record gets that record,
     * and anyone else gets their current position. Inside a region, the first valid keyed record
     * is returned, then the legacy one, else an empty tag.
     */
    static CompoundTag origin(ServerPlayer player) {
        if (!returnRegion(player.level())) {
            if (player.level().dimension().equals(Level.OVERWORLD)
                    && player.getPersistentData().contains("WelveniaChapterReturn")) {
                CompoundTag legacy = legacy(player);
                // The Destination is thrown away; record is called here only to check the tag.
                if (record(player, legacy, "returned") != null) return legacy;
            }
            // Angles are stored as doubles because record reads them back with getDoubleOr.
            CompoundTag data = new CompoundTag();
            data.putString("dimension", player.level().dimension().identifier().toString());
            data.putDouble("x", player.getX());
            data.putDouble("y", player.getY());
            data.putDouble("z", player.getZ());
            data.putDouble("yaw", player.getYRot());
            data.putDouble("pitch", player.getXRot());
            return data;
        }
        for (String key : new String[]{"WelveniaVillageReturn", BACKUP}) {
            CompoundTag data = player.getPersistentData().getCompoundOrEmpty(key);
            // A copy, so changes by the caller do not reach the stored tag.
            if (record(player, data, "returned") != null) return data.copy();
        }
        CompoundTag legacy = legacy(player);
        return record(player, legacy, "returned") != null ? legacy : new CompoundTag();
    }

    /**
     * The copy gets its dimension forced to the overworld; an empty source stays empty and gets no
     * dimension.
     */
    private static CompoundTag legacy(ServerPlayer player) {
        CompoundTag source = player.getPersistentData().getCompoundOrEmpty("WelveniaChapterReturn");
        CompoundTag data = source.copy();
        if (!data.isEmpty()) data.putString("dimension", Level.OVERWORLD.identifier().toString());
        return data;
    }

    /**
     * Returns 1 after a successful return and 0 on any refusal or failure, each failure being
     * reported through tell.
     */
    static int leave(ServerPlayer player) {
        if (!ready(player)) return 0;
        if (!available(player)) {
            tell(player, "none");
            return 0;
        }

        Destination destination = null;
        // A record that is valid but has no safe spot nearby does not end the loop, so the next
        // key is tried.
        for (String key : new String[]{"WelveniaVillageReturn", BACKUP}) {
            Destination candidate = record(player, player.getPersistentData().getCompoundOrEmpty(key),
                key.equals(BACKUP) ? "recovered" : "returned");
            if (candidate != null && (destination = nearby(player, candidate)) != null) break;
        }
        // Unlike available, this path tries the legacy record whatever dimension the player is in.
        if (destination == null) {
            Destination legacy = record(player, legacy(player), "recovered");
            if (legacy != null) destination = nearby(player, legacy);
        }
        if (destination == null) {
            // Last resort: the surface within 16 blocks of the overworld respawn position.
            ServerLevel overworld = player.level().getServer().overworld();
            destination = surface(player, overworld,
                overworld.getRespawnData().pos(), 16, "spawn");
        }
        if (destination == null) {
            tell(player, "unsafe");
            return 0;
        }

        Vec3 position = destination.position;
        if (!player.teleportTo(destination.level, position.x, position.y, position.z, Set.of(),
            destination.yaw, destination.pitch, true)) {
            tell(player, "failed");
            return 0;
        }
        // Velocity and fall distance are cleared so that momentum or an earlier fall does not
        // carry over to the new spot; the packet syncs the zeroed motion to the client.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        if (player.connection != null) {
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        }
        // Keys are removed only after the teleport has succeeded, so a failed attempt keeps every
        // record for another try.
        CompoundTag data = player.getPersistentData();
        for (String key : new String[]{"WelveniaVillageReturn", BACKUP, "WelveniaChapterReturn",
                "WelveniaVillageActive", "WelveniaStoryRegion"}) {
            data.remove(key);
        }
        WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.UPDATE);
        tell(player, destination.notice);
        return 1;
    }

    /**
     * Turns a stored tag into a Destination, or null when the dimension is unknown or barred, or
     * the coordinates are missing, not finite or out of range. Yaw is reduced modulo 360 (450
     * becomes 90, -450 becomes -90), pitch is clamped to ±90, and either one becomes 0 if it is
     * not finite.
     */
    private static Destination record(ServerPlayer player, CompoundTag data, String notice) {
        Identifier identifierName = Identifier.tryParse(data.getStringOr("dimension", ""));
        if (identifierName == null) return null;
        ServerLevel level = player.level().getServer().getLevel(
            ResourceKey.create(Registries.DIMENSION, identifierName));
        if (level == null || returnRegion(level)
                || WelveniaDungeons.inside(level) || WelveniaCareerWorld.inside(level)) {
            return null;
        }
        double x = data.getDoubleOr("x", Double.NaN);
        double y = data.getDoubleOr("y", Double.NaN);
        double z = data.getDoubleOr("z", Double.NaN);
        // The y bound keeps the point at least two blocks below the level's top, matching the
        // headroom that safe checks.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) >= 2.999998E07 || Math.abs(z) >= 2.999998E07
                || y < level.getMinY() || y >= level.getMaxY() - 2) return null;
        double yaw = data.getDoubleOr("yaw", 0);
        double pitch = data.getDoubleOr("pitch", 0);
        return new Destination(level, new Vec3(x, y, z),
            Double.isFinite(yaw) ? (float) (yaw % 360.0) : 0,
            Double.isFinite(pitch) ? (float) Math.clamp(pitch, -90.0, 90.0) : 0,
            notice);
    }

    /**
     * The exact point wins if safe. Otherwise the search walks square rings of radius 0 to 4
     * around its block, all HEIGHTS per ring; radius 1 gives 8 cells times 6 heights, 48 checks.
     * Found spots keep the stored angles and take the "nearby" notice. Failing all of that, it
     * searches the surface within 4.
     */
    private static Destination nearby(
            ServerPlayer player,
            Destination destination
    ) {
        if (safe(player, destination.level, destination.position)) return destination;
        BlockPos center = BlockPos.containing(destination.position);
        for (int radius = 0; radius <= 4; radius++) {
            for (int y : HEIGHTS) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // Only cells on the ring's border are checked, since the inner cells were
                        // covered at smaller radii.
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                        Vec3 spot = Vec3.atBottomCenterOf(center.offset(x, y, z));
                        if (safe(player, destination.level, spot)) {
                            return new Destination(destination.level, spot,
                                destination.yaw, destination.pitch, "nearby");
                        }
                    }
                }
            }
        }
        return surface(player, destination.level, center, 4, "nearby");
    }

    /**
     * Same ring order, but only the top surface of each column is tried, and columns outside the
     * world border are skipped. Spots face yaw 0, pitch 0; returns null if no column is safe.
     */
    private static Destination surface(
            ServerPlayer player,
            ServerLevel level,
            BlockPos center,
            int radius,
            String notice
    ) {
        for (int ring = 0; ring <= radius; ring++) {
            for (int x = -ring; x <= ring; x++) {
                for (int z = -ring; z <= ring; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                    int wx = center.getX() + x;
                    int wz = center.getZ() + z;
                    if (!level.getWorldBorder().isWithinBounds(new BlockPos(wx, center.getY(), wz))) {
                        continue;
                    }
                    // Load the chunk so the heightmap reflects generated terrain.
                    level.getChunk(wx >> 4, wz >> 4);
                    int surfaceY = level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
                    // The heightmap gives the first y above the highest motion-blocking non-leaf
                    // block, so the feet rest on that block.
                    Vec3 spot = new Vec3(wx + 0.5, surfaceY, wz + 0.5);
                    if (safe(player, level, spot)) {
                        return new Destination(level, spot, 0, 0, notice);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A spot qualifies only if the feet cell and two cells above it are in build height, the
     * standing box is inside the border and collides with nothing, there is solid collision within
     * 0.15 below the feet, and no fluid or listed hazard touches the box.
     */
    static boolean safe(ServerPlayer player, ServerLevel level, Vec3 pos) {
        BlockPos cell = BlockPos.containing(pos);
        if (level.isOutsideBuildHeight(cell) || level.isOutsideBuildHeight(cell.above(2))) return false;
        AABB body = player.getDimensions(Pose.STANDING).makeBoundingBox(pos);
        if (!level.getWorldBorder().isWithinBounds(body)) return false;
        level.getChunk(cell.getX() >> 4, cell.getZ() >> 4);
        if (!level.noCollision(player, body)) return false;
        AABB floor = new AABB(body.minX, body.minY - 0.15, body.minZ,
            body.maxX, body.minY, body.maxZ);
        if (!level.getBlockCollisions(player, floor).iterator().hasNext()) return false;
        // The scan reaches 0.15 below the feet, so standing on magma or a campfire is also
        // refused.
        for (BlockPos block : BlockPos.betweenClosed(
                BlockPos.containing(body.minX, body.minY - 0.15, body.minZ),
                BlockPos.containing(body.maxX, body.maxY, body.maxZ))) {
            BlockState state = level.getBlockState(block);
            if (!state.getFluidState().isEmpty()
                    || state.is(BlockTags.FIRE)
                    || state.is(Blocks.MAGMA_BLOCK)
                    || state.is(Blocks.CACTUS)
                    || state.is(Blocks.WITHER_ROSE)
                    || state.is(Blocks.SWEET_BERRY_BUSH)
                    || state.is(Blocks.POWDER_SNOW)
                    || state.is(Blocks.CAMPFIRE)
                    || state.is(Blocks.SOUL_CAMPFIRE)) return false;
        }
        return true;
    }

    /**
     * key is appended to "message.welvenia.travel_return." and shown in aqua as an overlay
     * message.
     */
    private static void tell(ServerPlayer player, String key) {
        player.sendOverlayMessage(Component.translatable("message.welvenia.travel_return." + key)
            .withStyle(ChatFormatting.AQUA));
    }
}
