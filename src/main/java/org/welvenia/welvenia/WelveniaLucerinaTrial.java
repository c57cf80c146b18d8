/*
 * Runs a server-side trial that ties one boss to one owning player. bind and load keep the owner,
 * arena floor and resolved flag in the boss's persistent data, and the boss calls tick to drive
 * the trial. While the trial is unresolved, damage is capped so health cannot drop below a quarter
 * of max. At that threshold, tick picks a safe pad near the player, counts down, then deals a huge
 * hit unless the player stands on the pad. Between countdowns, lost mirrors queue echo strikes
 * that land along a line later. Each event goes to the owner as a cue through
 * WelveniaLucerinaTrialNetwork, tagged with a kind code.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

final class WelveniaLucerinaTrial {
    static final String ID = "lucerina_veil_trial";
    static final String THREAD = "veil_echo_thread";
    static final int REWARD = 2;
    static final int EXECUTION_TICKS = 100;
    static final int ECHO_TICKS = 22;
    private static final float ECHO_DAMAGE = 17.0F;
    static final float DESIGN_HEALTH = 3200.0F;
    static final float NATIVE_HEALTH = 1024.0F;
    /**
     * Fraction of max health that the trial holds the boss at until the countdown resolves; cap
     * and tick both use it.
     */
    static final float THRESHOLD = 0.25F;
    /**
     * Horizontal radius of the safe pad, used both for the block check in safePad and for the
     * standing check in insideSafety.
     */
    static final double SAFE_RADIUS = 3.5;
    /**
     * Half-length of an echo strike along its axis and half-width across it; ECHO_WIDTH is also
     * the sampling step in clearRoute.
     */
    static final double ECHO_LENGTH = 4.6;
    static final double ECHO_WIDTH = 0.85;

    /**
     * Persistent-data keys on the boss: bind writes them and load reads them back, so the trial
     * outlives an unload.
     */
    static final String OWNER       = "WelveniaVeilTrialOwner";
    static final String CENTER      = "WelveniaVeilTrialCenter";
    static final String RESOLVED    = "WelveniaVeilTrialResolved";
    static final ResourceKey<DamageType> EXECUTION_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("welvenia", "veil_execution"));

    private final UUID playerId;
    private final BlockPos floor;
    private final Vec3 center;
    private final List<Echo> echoes = new ArrayList<>();

    /**
     * Countdown state: execution is non-null only while a countdown runs, endAt is the game tick
     * it resolves, and recoverUntil holds back any new action after it. warnedSeconds starts at -1
     * so the first warn always fires.
     */
    private Vec3 safety;
    private UUID execution;
    private long endAt;
    private long recoverUntil;
    private boolean resolved;
    private int warnedSeconds = -1;

    WelveniaLucerinaTrial(UUID playerId, BlockPos floor, boolean resolved) {
        this.playerId = playerId; this.floor = floor.immutable();
        center = Vec3.atBottomCenterOf(floor); this.resolved = resolved;
    }

    /**
     * Overwrites any earlier owner and centre and resets resolved to false, so a rebound boss can
     * be brought to the threshold again.
     */
    static WelveniaLucerinaTrial bind(WelveniaLucerinaEntity boss, ServerPlayer player, BlockPos floor) {
        CompoundTag data = boss.getPersistentData();
        data.putString(OWNER, player.getUUID().toString()); data.putLong(CENTER, floor.asLong());
        data.putBoolean(RESOLVED, false);
        return new WelveniaLucerinaTrial(player.getUUID(), floor, false);
    }

    static WelveniaLucerinaTrial load(WelveniaLucerinaEntity boss) {
        CompoundTag data = boss.getPersistentData();
        // Returns null when either key is missing, or when the stored owner text is not a valid
        // UUID (UUID.fromString throws IllegalArgumentException).
        if (!data.contains(OWNER) || !data.contains(CENTER)) return null;
        try {
            return new WelveniaLucerinaTrial(UUID.fromString(data.getStringOr(OWNER, "")),
                    BlockPos.of(data.getLongOr(CENTER, 0L)), data.getBooleanOr(RESOLVED, false));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns null unless the owner is online, alive, not a spectator and still owns this trial
     * per WelveniaDungeons; tick treats null as the trial being abandoned.
     */
    ServerPlayer owner(WelveniaLucerinaEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) return null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        return player != null && player.isAlive() && !player.isSpectator()
                && WelveniaDungeons.ownsVeilTrial(player, boss) ? player : null;
    }

    /**
     * Damage that bypasses invulnerability always lands; otherwise only a hit whose source entity
     * is the owner counts, and never during a countdown.
     */
    boolean allows(WelveniaLucerinaEntity boss, DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        ServerPlayer player = owner(boss);
        return player != null && source.getEntity() == player && execution == null;
    }

    /**
     * Limits damage so health stops at the threshold: with max 1024 the floor is 256, so at health
     * 300 a 100-point hit becomes min(100, 44) = 44. At 256 every hit becomes 0. Once resolved,
     * damage passes unchanged.
     */
    float cap(WelveniaLucerinaEntity boss, DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || resolved) return amount;
        return Math.min(amount, Math.max(0F, boss.getHealth() - boss.getMaxHealth() * THRESHOLD));
    }

    /**
     * Returns true when this tick was spent on cancelling, the countdown, the execution, recovery,
     * starting a countdown, or an echo that killed the player or left the boss removed. It returns
     * false only after ordinary echo processing.
     */
    boolean tick(WelveniaLucerinaEntity boss, ServerLevel level) {
        ServerPlayer player = owner(boss);
        if (player == null) {
            cancel(boss);
            boss.holdVeilCast(0);
            return true;
        }
        long now = level.getGameTime();
        if (execution != null) {
            // Keeps the boss's cast hold at one tick or more, even on the tick the countdown ends.
            boss.holdVeilCast((int) Math.max(1L, endAt - now));
            if (now < endAt) { warn(boss, player, now); return true; }
            boolean safe = insideSafety(player, safety);
            WelveniaLucerinaTrialNetwork.send(player, boss.getUUID(), execution,
                    1, center, safety);
            // The resolved flag is written to persistent data before damage is dealt, so a reload
            // after the player dies cannot start the countdown again. The 24-tick recovery then
            // suppresses new actions.
            execution = null; resolved = true; recoverUntil = now + 24L;
            boss.getPersistentData().putBoolean(RESOLVED, true);
            boss.restoreVeilTitle();
            boss.holdVeilCast(0);
            level.playSound(null, boss.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK,
                    SoundSource.HOSTILE, 0.95F, 0.58F);
            if (!safe && !player.isCreative()) {
                var type = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(EXECUTION_DAMAGE);
                // Deals a 16384-point hit using the registered veil_execution damage type, with
                // the boss as the source.
                player.hurtServer(level, new DamageSource(type, boss), 16384F);
            } else player.sendOverlayMessage(Component.translatable("trial.welvenia.veil_survived")
                    .withStyle(ChatFormatting.AQUA));
            return true;
        }
        if (now < recoverUntil) { boss.holdVeilCast(0); return true; }
        // The 0.001 tolerance lets float rounding still meet the threshold that cap clamps to. The
        // owner must also be within 35 blocks horizontally of the arena centre (compared squared).
        // If no pad is found, the code falls through to the echoes and retries on the next tick.
        if (!resolved && boss.getHealth() <= boss.getMaxHealth() * THRESHOLD + 0.001F
                && flatDistance(player.position(), center) <= 35 * 35) {
            Vec3 next = chooseSafety(level, player);
            if (next != null) {
                // Pending echoes and their client cues are dropped before the countdown, so no
                // strike lands during it.
                clearEchoes(player, boss);
                boss.beginVeilCast(center);
                safety = next; execution = UUID.randomUUID(); endAt = now + EXECUTION_TICKS; warnedSeconds = -1;
                WelveniaLucerinaTrialNetwork.send(player, boss.getUUID(), execution,
                        0, center, safety);
                level.playSound(null, boss.blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                        SoundSource.HOSTILE, 0.85F, 0.6F);
                warn(boss, player, now);
                return true;
            }
        }
        // Echoes whose resolve tick has passed are removed, announced as kind 3, and hurt the
        // player if they stand in the strip.
        Iterator<Echo> iterator = echoes.iterator();
        while (iterator.hasNext()) {
            Echo echo = iterator.next();
            if (now < echo.resolve) continue;
            iterator.remove();
            WelveniaLucerinaTrialNetwork.send(player, boss.getUUID(), echo.token,
                    3, echo.at, echo.axis);
            level.playSound(null, BlockPos.containing(echo.at), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.HOSTILE, 0.6F, 0.67F);
            if (echoHits(player.position(), echo.at, echo.axis))
                player.hurtServer(level, boss.damageSources().mobAttack(boss), ECHO_DAMAGE);
            if (!player.isAlive() || boss.isRemoved()) return true;
        }
        return false;
    }

    private void warn(WelveniaLucerinaEntity boss, ServerPlayer player, long now) {
        // Rounds the remaining ticks up to whole seconds: 100 ticks gives 119/20 = 5, 81 gives 5,
        // 80 gives 4. The code acts only when that number changes.
        int seconds = (int) (endAt - now + 19L) / 20;
        if (seconds == warnedSeconds) return;
        warnedSeconds = seconds; boss.veilCastTitle(seconds);
        player.sendOverlayMessage(Component.translatable("trial.welvenia.veil_warning", seconds)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // The chime pitch rises as time runs out: 5 seconds gives 0.80 and 1 second gives 1.48.
        player.level().playSound(null, BlockPos.containing(safety), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 0.65F, 1.65F - 0.17F * seconds);
    }

    /**
     * Tries rings of radius 7, 10 and 13 around the player, 24 angles each, 15 degrees apart. It
     * returns the lowest-scoring valid pad from the first ring that yields any, or null if none
     * does.
     */
    Vec3 chooseSafety(ServerLevel level, ServerPlayer player) {
        Vec3 source = player.position(); Vec3 best = null;
        Vec3 facing = Vec3.directionFromRotation(0F, player.getYRot());
        double bestScore = Double.POSITIVE_INFINITY;
        for (int radius : new int[]{7, 10, 13}) {
            for (int i = 0; i < 24; i++) {
                // The tickCount offset shifts the whole ring each attempt: with tickCount % 7 = 3,
                // angle i starts at (i + 0.51) * 15 degrees.
                double angle = (i + player.tickCount % 7 * 0.17D) * Math.PI / 12D;
                BlockPos pad = BlockPos.containing(source.x + Math.cos(angle) * radius, floor.getY(),
                        source.z + Math.sin(angle) * radius);
                Vec3 center = Vec3.atBottomCenterOf(pad);
                double distance = flatDistance(source, center);
                // Skips pads more than 24 blocks from the arena centre, or closer than 4 or
                // farther than 14 blocks from the player (distances squared).
                if (flatDistance(center, this.center) > 24 * 24 || distance < 16 || distance > 14 * 14) continue;
                Vec3 outward = center.subtract(source).multiply(1, 0, 1).normalize();
                // Prefers pads about 7.5 blocks away and in front of the player: the facing term
                // adds 0 straight ahead and 4 directly behind.
                double score = Math.abs(Math.sqrt(distance) - 7.5D)
                        + (1D - outward.dot(facing)) * 2D;
                // The cheap score test runs first so the block scans in safePad and clearRoute
                // only run for a possible new best.
                if (score >= bestScore || !safePad(level, pad) || !clearRoute(level, source, center)) continue;
                best = center; bestScore = score;
            }
            if (best != null) return best;
        }
        return null;
    }

    /**
     * Samples every ECHO_WIDTH from 1.5 blocks out to just short of the pad. Each floor block must
     * be loaded and pass WelveniaChapterTravel.safe.
     */
    private boolean clearRoute(ServerLevel level, Vec3 source, Vec3 target) {
        double length = Math.sqrt(flatDistance(source, target));
        for (double step = 1.5D; step < length; step += ECHO_WIDTH) {
            // Points are sampled at the floor's Y, not the player's, so the route is judged on the
            // arena floor level.
            Vec3 at = source.lerp(target, step / length);
            BlockPos feet = BlockPos.containing(at.x, floor.getY(), at.z);
            if (!level.hasChunkAt(feet) || !WelveniaChapterTravel.safe(level, feet)) return false;
        }
        return true;
    }

    private static boolean safePad(ServerLevel level, BlockPos center) {
        // Checks every block in a disc of radius 3.5 around the pad: the loop spans -4..4, and the
        // distance test drops corners such as (3,2), since 13 > 12.25, while keeping (3,1).
        int radius = (int) Math.ceil(SAFE_RADIUS);
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            if (x * x + z * z > SAFE_RADIUS * SAFE_RADIUS) continue;
            BlockPos pad = center.offset(x, 0, z);
            if (!level.hasChunkAt(pad) || !WelveniaChapterTravel.safe(level, pad)) return false;
        }
        return true;
    }

    static boolean insideSafety(ServerPlayer player, Vec3 safety) {
        // Counts as safe within 2 blocks vertically and SAFE_RADIUS horizontally of the pad's
        // bottom centre.
        return Math.abs(player.getY() - safety.y) <= 2D
                && flatDistance(player.position(), safety) <= SAFE_RADIUS * SAFE_RADIUS;
    }

    /**
     * Squared horizontal distance; callers compare it against squared limits such as 35 * 35.
     */
    private static double flatDistance(Vec3 a, Vec3 b) { return a.subtract(b).horizontalDistanceSqr(); }
    /**
     * Expects a unit horizontal axis. It projects the offset onto the axis (dot product) and
     * across it (2D cross product), giving a box 9.2 long, 1.7 wide and 1.8 above or below. For
     * example, axis (1,0,0) and offset (3,0,0.5) give 3 along and 0.5 across, which is a hit.
     */
    static boolean echoHits(Vec3 point, Vec3 at, Vec3 axis) {
        Vec3 relative = point.subtract(at);
        return Math.abs(relative.y) <= 1.8D
                && Math.abs(relative.x * axis.x + relative.z * axis.z) <= ECHO_LENGTH
                && Math.abs(relative.x * axis.z - relative.z * axis.x) <= ECHO_WIDTH;
    }

    void lostMirror(WelveniaLucerinaEntity boss, WelveniaLucerinaEntity mirror) {
        // No echo is queued during a countdown, once 8 are pending, or if the boss is dead.
        if (execution != null || echoes.size() >= 8 || !boss.isAlive()) return;
        ServerPlayer player = owner(boss);
        if (player == null) return;
        Vec3 floorAt = new Vec3(mirror.position().x, floor.getY(), mirror.position().z);
        // The mirror must be within 30 blocks of the centre horizontally, within 3 blocks of floor
        // height, and in a loaded chunk.
        if (flatDistance(floorAt, center) > 30 * 30
                || Math.abs(mirror.position().y - floorAt.y) > 3D
                || !player.level().hasChunkAt(BlockPos.containing(floorAt))) return;
        // The strike runs along the mirror's yaw, flattened, at floor height, and lands ECHO_TICKS
        // after being announced as kind 2.
        Vec3 axis = Vec3.directionFromRotation(0F, mirror.getYRot())
                .multiply(1D, 0D, 1D).normalize();
        Echo echo = new Echo(UUID.randomUUID(), floorAt, axis,
                player.level().getGameTime() + ECHO_TICKS);
        echoes.add(echo);
        WelveniaLucerinaTrialNetwork.send(player, boss.getUUID(), echo.token,
                2, floorAt, axis);
    }

    private void clearEchoes(ServerPlayer player, WelveniaLucerinaEntity boss) {
        // Kind 5 tells the client to drop the cue with each token.
        for (Echo echo : echoes)
            WelveniaLucerinaTrialNetwork.send(player, boss.getUUID(), echo.token,
                    5, center, Vec3.ZERO);
        echoes.clear();
    }

    void cancel(WelveniaLucerinaEntity boss) {
        // Nothing to undo if no countdown or echo is pending. The resolved flag is left as it is.
        if (execution == null && echoes.isEmpty()) return;
        if (boss.level() instanceof ServerLevel level) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            // Removal cues go out only if the owner is online in the boss's level; local state is
            // cleared either way.
            if (player != null && player.level() == level) {
                clearEchoes(player, boss);
                if (execution != null) WelveniaLucerinaTrialNetwork.send(player, boss.getUUID(),
                        execution, 5, center, Vec3.ZERO);
            }
        }
        echoes.clear(); execution = null; boss.restoreVeilTitle();
    }

    private record Echo(UUID token, Vec3 at, Vec3 axis, long resolve) {}

    /**
     * Grants the thread only once per boss, guarded by a flag in its data. The trial must be
     * resolved, and the player must be alive, not in creative or spectator, and at Welvenia level
     * 80 or higher. Mob drops must be enabled, and the player must be the damage source's entity
     * or hold kill credit.
     */
    private static void rewardOwner(ServerPlayer player, LivingEntity lucerina,
                                    DamageSource source) {
        CompoundTag lucerinaData = lucerina.getPersistentData();
        if (!lucerinaData.getBooleanOr(RESOLVED, false) || !player.isAlive()
                || player.isCreative() || player.isSpectator() || Welvenia.getLevel(player) < 80
                || !player.level().getGameRules().get(GameRules.MOB_DROPS)
                || (source.getEntity() != player && lucerina.getKillCredit() != player)) return;
        if (lucerinaData.getBooleanOr("WelveniaVeilTrialRewarded", false)) return;

        lucerinaData.putBoolean("WelveniaVeilTrialRewarded", true);
        player.getInventory().placeItemBackInInventory(
                new ItemStack(WelveniaArmorContent.item(THREAD), REWARD));
        player.sendSystemMessage(Component.translatable("trial.welvenia.veil_reward",
                REWARD).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Passes straight to rewardOwner; only the awakened overload below adds an ownership check.
     */
    static void reward(ServerPlayer player, WelveniaLucerinaEntity lucerina,
                       DamageSource source) {
        rewardOwner(player, lucerina, source);
    }

    /**
     * The awakened Lucerina only rewards the player who owns its veil trial.
     */
    static void reward(ServerPlayer player, WelveniaAwakenedLucerinaEntity lucerina,
                       DamageSource source) {
        if (!WelveniaDungeons.ownsVeilTrial(player, lucerina)) return;
        rewardOwner(player, lucerina, source);
    }
}
