/*
 * Defines a four-profile astral monster whose server AI picks a player or allowed target, walks
 * into range and runs timed area attacks that clients can follow through synced action, timer and
 * aim data. The profile number, looked up from the entity type, indexes the fixed tables for
 * health, damage, armor, speed and reward, and profile 3 also cycles through three attack actions
 * and shows a boss bar. An attack fixes its origin, aim and forward direction once in begin, then
 * customServerAiStep advances the timer each tick and calls one of the two impact methods. Both
 * impact methods route their hits through damage, which blocks repeat hits through the shared hits
 * set. Mobs tagged with FIELD are held to a home point and leash read from persistent data.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WelveniaAstralMobEntity extends Monster {
    /**
     * The action id, with 0 meaning no attack running; begin sets it and cancel resets it.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(
            WelveniaAstralMobEntity.class, EntityDataSerializers.INT);
    /**
     * The synced tick count of the running attack, mirroring the server-side time field.
     */
    private static final EntityDataAccessor<Integer> TIME = SynchedEntityData.defineId(
            WelveniaAstralMobEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<BlockPos> ANCHOR = SynchedEntityData.defineId(
            WelveniaAstralMobEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Fractional part of the attack origin relative to ANCHOR; castOrigin adds the two back
     * together.
     */
    private static final EntityDataAccessor<Vector3fc> OFFSET = SynchedEntityData.defineId(
            WelveniaAstralMobEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Vector from the attack origin to the aimed point, not an absolute position.
     */
    private static final EntityDataAccessor<Vector3fc> AIM = SynchedEntityData.defineId(
            WelveniaAstralMobEntity.class, EntityDataSerializers.VECTOR3);
    public static final String FIELD = "WelveniaSerneField";

    private final ServerBossEvent bar = new ServerBossEvent(
            getUUID(), Component.empty(), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * UUIDs already damaged in the current attack, or in the current stage for action 6.
     */
    private final Set<UUID> hits = new HashSet<>();
    private Vec3 origin = Vec3.ZERO;
    private Vec3 aim = Vec3.ZERO;
    private Vec3 forward = new Vec3(0, 0, 1);
    private int time;
    /**
     * Ticks before the first attack may start.
     */
    private int cooldown = 32;
    /**
     * Counts warden attacks so cycle % 3 picks actions 4, 5 and 6 in turn.
     */
    private int cycle;
    /**
     * Ticks spent without a valid target; it drives despawning of chapter-encounter mobs.
     */
    private int idle;

    public WelveniaAstralMobEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
    }

    public int getProfile() {
        return WelveniaAstralMobsContent.profile(getType());
    }

    public boolean isWarden() {
        return getProfile() == 3;
    }

    public int levelTier() {
        // Each table here is indexed by profile, so a profile outside 0 to 3 throws an index
        // exception.
        return new int[]{72, 75, 76, 77}[getProfile()];
    }

    public int designedHealth() {
        return new int[]{210, 270, 320, 1800}[getProfile()];
    }

    public int getRewardExp() {
        return new int[]{350, 400, 450, 2200}[getProfile()];
    }

    public int rewardExperience() {
        return getRewardExp();
    }

    public float encounterHealth() {
        // The health is scaled up when the designed health exceeds the actual maximum, but never
        // down. For example, 900 health with a 900 maximum and 1800 designed gives a ratio of 2.0
        // and a result of 1800, while a 1800 maximum gives a ratio of 1 and a result of 900.
        return getHealth() * Math.max(1, designedHealth() / getMaxHealth());
    }

    public static AttributeSupplier.Builder attributes(int profile) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, new int[]{210, 270, 320, 1800}[profile])
                .add(Attributes.ATTACK_DAMAGE, new int[]{14, 17, 18, 24}[profile])
                .add(Attributes.MOVEMENT_SPEED, new double[]{0.24, 0.30, 0.23, 0.26}[profile])
                .add(Attributes.ARMOR, new int[]{4, 8, 12, 14}[profile])
                .add(Attributes.FOLLOW_RANGE, 32)
                .add(Attributes.KNOCKBACK_RESISTANCE, profile == 3 ? 0.85 : profile == 2 ? 0.5 : 0.15)
                .add(Attributes.STEP_HEIGHT, 1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(TIME, 0);
        builder.define(ANCHOR, BlockPos.ZERO);
        builder.define(OFFSET, new Vector3f());
        builder.define(AIM, new Vector3f(0, 0, 1));
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int action() {
        return entityData.get(ACTION);
    }

    public int elapsed() {
        return entityData.get(TIME);
    }

    public Vec3 castOrigin() {
        // The origin is stored as whole block coordinates plus a small float offset, so it keeps
        // its precision far from the world origin.
        return Vec3.atLowerCornerOf(entityData.get(ANCHOR)).add(new Vec3(entityData.get(OFFSET)));
    }

    public Vec3 castAim() {
        return castOrigin().add(new Vec3(entityData.get(AIM)));
    }

    public Vec3 castDirection() {
        return WelveniaAstralMobCombat.flat(new Vec3(entityData.get(AIM)));
    }

    /**
     * Falls back to the current position for any home coordinate missing from persistent data.
     */
    private Vec3 home() {
        return new Vec3(getPersistentData().getDoubleOr("SerneHomeX", getX()),
                getPersistentData().getDoubleOr("SerneHomeY", getY()),
                getPersistentData().getDoubleOr("SerneHomeZ", getZ()));
    }

    // Field mobs stay north of z 90 and within their leash of the home point.
    private boolean withinHome(Vec3 point) {
        // Mobs without FIELD accept any point. The leash defaults to 24 and is clamped to 3..32,
        // so a leash of 10 allows up to 100 squared horizontal distance.
        return !getPersistentData().getBooleanOr(FIELD, false)
                || point.z > 90
                && point.subtract(home()).horizontalDistanceSqr()
                <= Math.pow(Math.clamp(getPersistentData().getDoubleOr("SerneLeash", 24), 3, 32), 2);
    }

    /**
     * Only chapter-encounter mobs treat players as foreign. A player that is not a ServerPlayer
     * has no step, so it counts as foreign, as does a player whose current step id differs from
     * the stored one.
     */
    private boolean foreign(Player player) {
        if (!getPersistentData().contains("WelveniaChapterEncounter")) return false;
        WelveniaChapterCatalog.Step step = player instanceof ServerPlayer serverPlayer
                ? WelveniaChapters.load(serverPlayer).current() : null;
        return step == null || !step.id().equals(getPersistentData().getStringOr("WelveniaChapterEncounter", ""));
    }

    /**
     * Players qualify only outside creative and spectator mode and within their chapter encounter.
     * Other living entities qualify only as the current target or as a necromancer soldier, and
     * other astral mobs never do.
     */
    private boolean foe(LivingEntity entity) {
        return entity != null
                && entity != this
                && entity.isAlive()
                && !isAlliedTo(entity)
                && !(entity instanceof WelveniaAstralMobEntity)
                && withinHome(entity.position())
                && (entity instanceof Player player
                ? !player.isCreative() && !player.isSpectator() && !foreign(player)
                : entity == getTarget() || WelveniaSkills.isNecromancerSoldier(entity));
    }

    /**
     * Stops the attack on both the server and the synced side, and zeroes horizontal motion while
     * keeping vertical motion so falling goes on.
     */
    private void cancel() {
        entityData.set(ACTION, 0);
        entityData.set(TIME, 0);
        time = 0;
        hits.clear();
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
    }

    /**
     * Fixes the origin, aim and forward direction for the whole attack. Later moves of the mob or
     * target do not change where stage impacts land.
     */
    private void begin(int action, LivingEntity entity) {
        origin = position();
        aim = entity.position();
        forward = WelveniaAstralMobCombat.flat(aim.subtract(origin));
        BlockPos pos = BlockPos.containing(origin);
        entityData.set(ANCHOR, pos);
        entityData.set(OFFSET, origin.subtract(Vec3.atLowerCornerOf(pos)).toVector3f());
        entityData.set(AIM, aim.subtract(origin).toVector3f());
        entityData.set(ACTION, action);
        entityData.set(TIME, 0);
        time = 0;
        hits.clear();
        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // Turns the yaw to face forward. For example, forward (0,0,1) gives 0 degrees and forward
        // (1,0,0) gives -90.
        setYRot((float) Math.toDegrees(Math.atan2(-forward.x, forward.z)));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        if (level() instanceof ServerLevel level) {
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE,
                    0.7F, isWarden() ? 0.55F : 1.25F);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (!isAlive() || isNoAi() || WelveniaSkills.isNecromancerSoldier(this)) return;
        // A field mob that leaves its leash is put back home, loses its target and waits 35 ticks
        // before attacking again.
        if (!withinHome(position())) {
            setPos(home());
            cancel();
            setTarget(null);
            cooldown = 35;
            return;
        }

        LivingEntity target = getTarget();
        // 1296 is 36 squared, so targets beyond 36 blocks or out of sight are dropped.
        if (!foe(target) || distanceToSqr(target) > 1296 || !hasLineOfSight(target)) {
            cancel();
            setTarget(null);
            // After more than 200 ticks without a target, a chapter-encounter mob removes itself.
            if (++idle > 200 && getPersistentData().contains("WelveniaChapterEncounter")) discard();
            return;
        }
        idle = 0;
        setAggressive(true);

        int action = action();
        if (action == 0) {
            getLookControl().setLookAt(target, 20, 20);
            // The attack range is 11 for profile 0, 8 for the warden, 6 for profile 1 and 4 for
            // profile 2.
            double range = getProfile() == 0 ? 11 : isWarden() ? 8 : getProfile() == 1 ? 6 : 4;
            if (distanceToSqr(target) > range * range) getNavigation().moveTo(target, 1);
            else getNavigation().stop();
            if (cooldown > 0) cooldown--;
            if (cooldown == 0 && distanceToSqr(target) <= range * range)
                begin(isWarden() ? new int[]{4, 5, 6}[cycle++ % 3] : getProfile() + 1, target);
            return;
        }

        time++;
        entityData.set(TIME, time);
        getNavigation().stop();
        // The phase is counted from the end of the warning window, so it is zero or negative while
        // the attack is still being telegraphed.
        int phase = time - WelveniaAstralMobCombat.warning(action);
        if (phase > 0 && phase <= WelveniaAstralMobCombat.active(action)) {
            // Actions 2 and 5 dash forward one stride per active tick, so the whole dash covers
            // the action's length. A stride that would leave the home area is skipped, along with
            // its hit check.
            if (action == 2 || action == 5) {
                Vec3 start = position();
                double stride = WelveniaAstralMobCombat.length(action)
                        / WelveniaAstralMobCombat.active(action);
                if (withinHome(start.add(forward.scale(stride)))) {
                    move(MoverType.SELF, forward.scale(stride));
                    impact(level, start, position(), WelveniaAstralMobCombat.width(action));
                }
            } else if (action == 6 && (phase == 1 || phase == 13 || phase == 25)) {
                hits.clear();
                impact(level, (phase - 1) / 12);
            } else if (phase == 1) impact(level, 0);
        }
        // The cooldown after an attack is 28 ticks for the warden and 45 for the others.
        if (time >= WelveniaAstralMobCombat.duration(action)) {
            cancel();
            cooldown = isWarden() ? 28 : 45;
        }
    }

    private boolean clearLine(ServerLevel level, LivingEntity entity) {
        // Casts between points at most 1 block up, or 60% of height for shorter bodies. The line
        // is clear only when no colliding block is in the way; fluids are ignored.
        return level.clip(new ClipContext(position().add(0, Math.min(1, getBbHeight() * 0.6), 0),
                entity.position().add(0, Math.min(1, entity.getBbHeight() * 0.6), 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
                == HitResult.Type.MISS;
    }

    private void damage(ServerLevel level, LivingEntity entity) {
        // The UUID is recorded before the line check, so a target behind a wall stays excluded for
        // the rest of this attack or stage.
        if (!hits.add(entity.getUUID()) || !clearLine(level, entity)) return;
        entity.hurtServer(level, damageSources().mobAttack(this),
                (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    private void impact(ServerLevel level, int stage) {
        // The search box spans origin to aim, widened by 16 horizontally and 4 vertically, and the
        // action-specific hit test then picks the entities to damage.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(origin, aim).inflate(16, 4, 16),
                this::foe)) {
            if (WelveniaAstralMobCombat.hit(action(), entity.position(), origin, aim, forward, stage)) {
                damage(level, entity);
            }
        }
        level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE,
                0.7F, isWarden() ? 0.65F : 1.1F);
    }

    private void impact(ServerLevel level, Vec3 start, Vec3 end, double width) {
        double distance = start.distanceTo(end);
        // The sweep checks a strip along forward that covers the distance moved plus the width,
        // for entities inside a box widened by width + 1.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, end).inflate(width + 1, 3, width + 1),
                this::foe)) {
            if (WelveniaAstralMobCombat.strip(entity.position(), start, forward,
                    distance + width, width)) damage(level, entity);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Only the warden has a boss bar; the server updates it every tick.
        if (!(level() instanceof ServerLevel level) || !isWarden()) return;
        if (!isAlive() || WelveniaSkills.isNecromancerSoldier(this)) {
            bar.removeAllPlayers();
            return;
        }
        bar.setName(Component.empty().append(getDisplayName())
                .append("  " + (int) Math.ceil(encounterHealth()) + " / " + designedHealth()));
        bar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0, 1));
        // Iterates over a copy so players can be removed while looping. 1764 is 42 squared, so
        // players beyond 42 blocks, dead, spectating or in another level lose the bar.
        for (ServerPlayer player : new ArrayList<>(bar.getPlayers())) {
            if (!player.isAlive() || player.isSpectator() || player.level() != level
                    || distanceToSqr(player) > 1764) bar.removePlayer(player);
        }
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator() && distanceToSqr(player) <= 1764) bar.addPlayer(player);
        }
    }

    @Override
    public void die(DamageSource source) {
        bar.removeAllPlayers();
        cancel();
        super.die(source);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        bar.removeAllPlayers();
        super.remove(reason);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Drops are given only after a recent player hit and never for necromancer soldiers. The
        // warden drops 5 star shards plus 4 refined soul crystals; the others drop 1 or 2 star
        // shards.
        if (!recentlyHit || WelveniaSkills.isNecromancerSoldier(this)) return;
        spawnAtLocation(level, new ItemStack(WelveniaAstralMobsContent.STAR_SHARD.get(),
                isWarden() ? 5 : 1 + random.nextInt(2)));
        if (isWarden()) spawnAtLocation(level, new ItemStack(Welvenia.REFINED_SOUL_CRYSTAL.get(), 4));
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.STONE_BREAK;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.AMETHYST_BLOCK_BREAK;
    }
}
