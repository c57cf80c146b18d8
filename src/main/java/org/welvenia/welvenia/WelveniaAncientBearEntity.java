/*
 * Runs a boss bear on the server that is tied to a den point, shows a boss health bar, plays a
 * one-time intro roar, and picks timed attacks by distance and cooldown. Each AI step in
 * customServerAiStep balances stats, loads the den once, updates the bar and phase, counts down
 * cooldowns, and drives the den ambient track. It then returns the bear home when it strays past
 * 38 blocks, or runs either the intro or one tick of the current action. The den and the intro
 * flag live in persistent data, the highest phase reached lives in save data, and music is stopped
 * on reset and on death.
 */
package org.welvenia.welvenia;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class WelveniaAncientBearEntity extends WelveniaBearEntity {
    /**
     * Persistent-data keys. The den is stored as raw block integers plus a BOUND flag of 1, and
     * INTRO_SEEN becomes 1 as soon as the intro starts, so later AI steps never begin it again.
     */
    private static final String HOME_X = "welvenia_bear_den_x";
    private static final String HOME_Y = "welvenia_bear_den_y";
    private static final String HOME_Z = "welvenia_bear_den_z";
    private static final String BOUND = "welvenia_bear_den_bound";
    private static final String INTRO_SEEN = "welvenia_urkan_intro_seen";
    /**
     * Tick length passed to startAction for the intro, so the countdown checks at 75, 53, 29, 10
     * and 1 in tickIntroduction all fall inside it.
     */
    private static final int INTRO_ROAR_DURATION = 88;
    private static final float INTRO_ROAR_VOLUME = 4.0F;
    private static final float INTRO_ROAR_PITCH = 0.62F;
    private static final double INTRO_NOTICE_RADIUS = 32.0;
    private static final double INTRO_PULSE_RADIUS = 12.0;
    /**
     * Replay periods counted in AI steps. At 20 ticks per second, 480 is about 24 seconds and 640
     * is about 32.
     */
    private static final int DEN_AMBIENT_REPLAY_TICKS = 480;
    private static final int BATTLE_MUSIC_REPLAY_TICKS = 640;
    /**
     * Stop packets go to players within this distance of the bear itself, not of the den.
     */
    private static final double ENCOUNTER_MUSIC_STOP_RADIUS = 72.0;
    private static final Identifier DEN_AMBIENT_ID = Identifier.fromNamespaceAndPath("welvenia", "urkan_den_ambient");
    private static final Identifier BATTLE_MUSIC_ID = Identifier.fromNamespaceAndPath("welvenia", "urkan_battle");

    private final ServerBossEvent bar;
    /**
     * NaN marks a den that has not been loaded yet. homeY and homeZ are only read after loadDen or
     * bindDen has set them.
     */
    private double homeX = Double.NaN, homeY, homeZ;
    /**
     * Cooldowns drop by one per AI step, so these starting values delay the first slam, charge and
     * roar after spawning. clawCount chooses between the maul and the plain swipe, and sets which
     * side swings.
     */
    private int slamCooldown = 68, chargeCooldown = 94, roarCooldown = 115, clawCount;
    /**
     * Only rises during a fight and is saved as LastPhase, so healing above a threshold never
     * lowers it.
     */
    private int lastPhase = 1;
    private Vec3 chargeDir = Vec3.ZERO;
    /**
     * Holds the players hit during the current charge. It is cleared when the charge direction is
     * locked, so each player is damaged at most once per charge.
     */
    private final Set<UUID> chargeVictims = new HashSet<>();
    private boolean introRoar;
    private int denAmbientTicks;
    private int battleMusicTicks;
    /**
     * These flags separate a playing track from a stopped one, so stop packets are sent only once
     * per track start.
     */
    private boolean denAmbientActive;
    private boolean battleMusicActive;

    public WelveniaAncientBearEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // The bar's players are added and removed as clients start and stop tracking the bear.
        this.bar = new ServerBossEvent(getUUID(), Component.translatable("entity.welvenia.ancient_bear"), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
        setCustomName(Component.translatable("entity.welvenia.ancient_bear")); setCustomNameVisible(true); setPersistenceRequired(); attribute(Attributes.SCALE, 2.25D);
    }

    @Override public boolean isBearBoss() { return true; }
    @Override public int getRewardExp() { return 220; }
    /**
     * Runs once per instance through the balanced flag. Full health is checked before max health
     * changes. A bear at full health is refilled to the new maximum, while a wounded one keeps its
     * current health.
     */
    @Override protected void balance() {
        if (balanced) return;
        balanced = true;
        boolean heal = getHealth() >= getMaxHealth() - .01F;
        attribute(Attributes.MAX_HEALTH, WelveniaBalance.boss("ancient_bear").health());
        attribute(Attributes.ATTACK_DAMAGE, 13.0D); attribute(Attributes.MOVEMENT_SPEED, .245D); attribute(Attributes.ARMOR, 8.0D);
        attribute(Attributes.FOLLOW_RANGE, 42.0D); attribute(Attributes.KNOCKBACK_RESISTANCE, .90D); attribute(Attributes.STEP_HEIGHT, 1.55D); attribute(Attributes.SCALE, 2.25D);
        if (heal) setHealth(getMaxHealth());
    }

    @Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); bar.addPlayer(player); }
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bar.removePlayer(player); }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.putInt("LastPhase", lastPhase); }
    /**
     * Restores the enraged flag for a saved phase of 3. phaseChange only sets it when the phase
     * rises above lastPhase, so a reloaded bear would otherwise never get it back.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); lastPhase = input.getIntOr("LastPhase", 1); if (lastPhase == 3) entityData.set(DATA_ENRAGED, true); }

    /**
     * Keeps the block-centred position in memory but writes the raw block integers to persistent
     * data. loadDen adds the .5 again when it reads them back.
     */
    public void bindDen(BlockPos pos) {
        homeX=pos.getX()+.5D; homeY=pos.getY(); homeZ=pos.getZ()+.5D;
        getPersistentData().putInt(HOME_X,pos.getX()); getPersistentData().putInt(HOME_Y,pos.getY()); getPersistentData().putInt(HOME_Z,pos.getZ()); getPersistentData().putInt(BOUND,1); setPersistenceRequired();
    }

    /**
     * An unbound bear takes its current position as home, so its den is wherever it stood on its
     * first AI step. Missing keys fall back to the current block coordinates.
     */
    private void loadDen() {
        if (getPersistentData().getIntOr(BOUND,0) == 1) {
            homeX=getPersistentData().getIntOr(HOME_X,getBlockX())+.5D; homeY=getPersistentData().getIntOr(HOME_Y,getBlockY()); homeZ=getPersistentData().getIntOr(HOME_Z,getBlockZ())+.5D;
        } else { homeX=getX(); homeY=getY(); homeZ=getZ(); }
    }

    /**
     * Horizontal squared distance only, so every den check is a vertical cylinder. For example, 38
     * blocks is compared as 1444.
     */
    private double fromDenSqr(Vec3 pos) { double dx=pos.x-homeX, dz=pos.z-homeZ; return dx*dx+dz*dz; }
    /**
     * Max health is clamped to at least 1 to avoid dividing by zero. With 300 max health, 90 HP
     * (.30) gives phase 3, 150 HP (.50) gives phase 2 and 200 HP gives phase 1.
     */
    private int phase() { float pct = getHealth() / Math.max(1.0F, getMaxHealth()); return pct <= .30F ? 3 : pct <= .60F ? 2 : 1; }

    /**
     * Only acts when the phase rises. An idle bear, or one in action 6, answers the change with a
     * 34-tick roar (action 5), unless the intro is running.
     */
    private void phaseChange(ServerLevel level, int phase) {
        if (phase <= lastPhase) return;
        lastPhase = phase;
        level.sendParticles(ParticleTypes.CRIT, getX(), getY()+1.45D, getZ(), phase==3?46:24, 1.5D,.8D,1.5D, .1D);
        if (phase == 3) entityData.set(DATA_ENRAGED, true);
        if (!introRoar && (getBearAction()==0 || getBearAction()==6)) startAction(5, 34);
    }

    /**
     * Clearing introRoar here also cancels an intro in progress, but INTRO_SEEN stays 1, so the
     * intro does not replay. The bear walks home only when it is more than 4 blocks (16 squared)
     * from the den.
     */
    private void resetTerritory(ServerLevel level) {
        introRoar = false;
        stopEncounterMusic(level);
        setTarget(null); setAggressive(false);
        if (getBearAction()!=0) endAction();
        if (fromDenSqr(position()) > 16.0D) getNavigation().moveTo(homeX, homeY, homeZ, 1.12D);
    }

    private boolean hasPlayerInDen(ServerLevel level, double radius) {
        double radiusSqr = radius * radius;
        for (ServerPlayer player : level.players()) if (validPlayer(player) && fromDenSqr(player.position()) <= radiusSqr) return true;
        return false;
    }

    /**
     * The first call plays the track at once and arms the counter. Later calls count it down. With
     * 480, the calls after the first bring it to 0 and the 482nd call replays the track, so a
     * replay comes every 481 calls.
     */
    private void startOrRefreshDenAmbient(ServerLevel level) {
        if (denAmbientActive && denAmbientTicks > 0) { denAmbientTicks--; return; }
        level.playSound(null, getX(), getY(), getZ(), WelveniaSounds.URKAN_DEN_AMBIENT.get(), SoundSource.MUSIC, 3.0F, 1.0F);
        denAmbientTicks = DEN_AMBIENT_REPLAY_TICKS;
        denAmbientActive = true;
    }

    private void startOrRefreshBattleMusic(ServerLevel level) {
        if (battleMusicActive && battleMusicTicks > 0) { battleMusicTicks--; return; }
        level.playSound(null, getX(), getY(), getZ(), WelveniaSounds.URKAN_BATTLE.get(), SoundSource.MUSIC, 3.0F, 1.0F);
        battleMusicTicks = BATTLE_MUSIC_REPLAY_TICKS;
        battleMusicActive = true;
    }

    // Stops the given music track for every player near the bear.
    private void stopMusic(ServerLevel level, Identifier soundId) {
        double rangeSqr = ENCOUNTER_MUSIC_STOP_RADIUS * ENCOUNTER_MUSIC_STOP_RADIUS;
        for (ServerPlayer player : level.players()) if (player.distanceToSqr(this) <= rangeSqr) player.connection.send(new ClientboundStopSoundPacket(soundId, SoundSource.MUSIC));
    }

    /**
     * Zeroing the counter makes the next start play immediately instead of waiting out the old
     * period.
     */
    private void stopDenAmbient(ServerLevel level) { if (!denAmbientActive) return; stopMusic(level, DEN_AMBIENT_ID); denAmbientActive = false; denAmbientTicks = 0; }
    private void stopBattleMusic(ServerLevel level) { if (!battleMusicActive) return; stopMusic(level, BATTLE_MUSIC_ID); battleMusicActive = false; battleMusicTicks = 0; }
    private void stopEncounterMusic(ServerLevel level) { stopDenAmbient(level); stopBattleMusic(level); }

    /** Close claw hit that drags the player toward the bear. */
    private boolean maulPull(ServerLevel level, LivingEntity target, int phase) {
        // Needs the player within 5.4 blocks (29.16 squared) and in line of sight.
        if (!validPlayer(target) || distanceToSqr(target) > 5.4D * 5.4D || !hasLineOfSight(target)) return false;
        Vec3 toBear = position().subtract(target.position()).multiply(1.0D, 0.0D, 1.0D);
        // When the damage is rejected, nothing else happens: no pull, no effects and no cooldown
        // change.
        if (!target.hurtServer(level, damageSources().mobAttack(this), phase == 3 ? 12.0F : 9.0F)) return false;
        // Skips normalising when the player stands almost on the bear's axis, where the flattened
        // vector is too short to give a direction.
        if (toBear.lengthSqr() > .01D) {
            Vec3 pull = toBear.normalize();
            target.push(pull.x * 1.05D, .12D, pull.z * 1.05D);
        }
        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY()+1.0D, target.getZ(), 18, .55D, .65D, .55D, .06D);
        level.playSound(null, target.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.0F, .62F);
        // Zeroing slamCooldown lets the next choice pick a slam at once if the target is still
        // within 6 blocks.
        slamCooldown=0; attackCooldown=5;
        return true;
    }

    private void slamImpact(ServerLevel level, int phase) {
        double radius = phase == 3 ? 6.0D : 5.1D;
        // The box only narrows the search. The real test is the squared radius, with players more
        // than 38 blocks from the den excluded.
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(radius,2.5D,radius))) {
            if (!validPlayer(player) || fromDenSqr(player.position()) > 38.0D * 38.0D || distanceToSqr(player) > radius*radius) continue;
            // Knockback points horizontally away from the bear and is applied only when the hit
            // lands.
            if (player.hurtServer(level, damageSources().mobAttack(this), phase == 3 ? 15.0F : 11.0F)) { Vec3 push=player.position().subtract(position()); Vec3 flat=new Vec3(push.x,0.0D,push.z); if(flat.lengthSqr()>.01D){ Vec3 n=flat.normalize(); player.push(n.x*.95D,.38D,n.z*.95D);} }
        }
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY()+.3D, getZ(), 56, radius*.62D, .12D, radius*.62D, .09D);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 1.6F, .65F);
    }


    /**
     * Stops the den ambient and marks the intro as seen before anything else. roarCooldown is
     * raised to at least 360 so a normal roar cannot follow soon after.
     */
    private void beginIntroduction(ServerLevel level, LivingEntity target) {
        stopDenAmbient(level);
        getPersistentData().putInt(INTRO_SEEN,1);
        introRoar=true;
        startAction(5,INTRO_ROAR_DURATION);
        roarCooldown=Math.max(roarCooldown,360);
        getNavigation().stop(); setAggressive(false);
        // Setting hurtMarked pushes the zeroed horizontal motion to clients so the bear visibly
        // halts.
        setDeltaMovement(0.0D,getDeltaMovement().y,0.0D); hurtMarked=true;
        if (validPlayer(target)) getLookControl().setLookAt(target,70.0F,42.0F);
        double noticeRadiusSqr=INTRO_NOTICE_RADIUS*INTRO_NOTICE_RADIUS;
        // The message reaches only players within 32 blocks of the bear who are also inside the
        // 38-block den radius.
        for (ServerPlayer player : level.players()) if (validPlayer(player) && distanceToSqr(player)<=noticeRadiusSqr && fromDenSqr(player.position())<=38.0D*38.0D)
            player.sendOverlayMessage(Component.translatable("message.welvenia.urkan_intro").withStyle(ChatFormatting.DARK_GREEN,ChatFormatting.BOLD));
    }

    /**
     * Called on every AI step while introRoar is set, freezing movement while the action counts
     * down.
     */
    private void tickIntroduction(ServerLevel level, LivingEntity target) {
        getNavigation().stop();
        setDeltaMovement(0.0D,getDeltaMovement().y,0.0D);
        if (validPlayer(target)) getLookControl().setLookAt(target,70.0F,42.0F);
        int left = tickAction();
        if (left==75) level.sendParticles(ParticleTypes.CLOUD,getX(),getY()+.13D,getZ(),18,1.35D,.035D,1.20D,.016D);
        // hitThisSwing makes the roar burst fire once, when the countdown first reaches 53, about
        // 35 steps into the 88-tick action.
        if (!hitThisSwing && left<=53) {
            hitThisSwing=true;
            Vec3 mouth=Vec3.directionFromRotation(0.0F,getYRot()).scale(1.62D);
            level.sendParticles(ParticleTypes.POOF,getX()+mouth.x,getY()+3.05D,getZ()+mouth.z,18,.55D,.25D,.55D,.036D);
            // Low ring of dust around the bear.
            for (int i=0; i<24; i++) {
                // The 24 points are 15 degrees apart, and the radius alternates between 2.15 and
                // 2.70 by the parity of i.
                double angle=i*(Math.PI*2.0D/24.0D); double edge=2.15D+(i&1)*.55D;
                level.sendParticles(ParticleTypes.CLOUD,getX()+Math.cos(angle)*edge,getY()+.13D,getZ()+Math.sin(angle)*edge,2,.11D,.025D,.11D,.02D);
            }
            level.playSound(null,getX(),getY()+2.15D,getZ(),SoundEvents.RAVAGER_ROAR,SoundSource.HOSTILE,INTRO_ROAR_VOLUME,INTRO_ROAR_PITCH);
            double pushRadiusSqr=INTRO_PULSE_RADIUS*INTRO_PULSE_RADIUS;
            // A light push for players within 12 blocks, far weaker than the knockback in
            // roarImpact.
            for (ServerPlayer player : level.players()) if (validPlayer(player) && distanceToSqr(player)<=pushRadiusSqr) {
                Vec3 away=player.position().subtract(position()); Vec3 flat=new Vec3(away.x,0.0D,away.z);
                if(flat.lengthSqr()>.01D){ Vec3 normal=flat.normalize(); player.push(normal.x*.11D,.025D,normal.z*.11D); }
            }
        }
        // Battle music starts during the last ticks of the intro roar.
        if (left<=29) startOrRefreshBattleMusic(level);
        if (left==10) level.sendParticles(ParticleTypes.CLOUD,getX(),getY()+.15D,getZ(),30,1.85D,.05D,1.55D,.05D);
        // Ends the intro with a 20-tick action 6 and an attackCooldown of 38. The next AI step
        // then takes the normal combat path.
        if (left<=1) { introRoar=false; startAction(6,20); attackCooldown=38; }
    }

    private void roarImpact(ServerLevel level) {
        // The box is inflated by 5, then trimmed to a true 5-block sphere (25 squared).
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(5.0D))) if (validPlayer(player) && distanceToSqr(player) <= 25.0D) {
            Vec3 away=player.position().subtract(position()); Vec3 flat=new Vec3(away.x,0.0D,away.z); if(flat.lengthSqr()>.02D){ Vec3 n=flat.normalize(); player.push(n.x*.65D,.18D,n.z*.65D); }
        }
        level.sendParticles(ParticleTypes.POOF, getX(), getY()+1.7D, getZ(), 34, 2.2D, .7D, 2.2D, .08D);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.POLAR_BEAR_WARNING, SoundSource.HOSTILE, 2.0F, .43F);
    }

    @Override protected void customServerAiStep(ServerLevel level) {
        // balance runs before the bar reads health. The bar progress is clamped to the range 0 to
        // 1.
        super.customServerAiStep(level); balance(); if (Double.isNaN(homeX)) loadDen(); bar.setProgress(Math.max(0.0F,Math.min(1.0F,getHealth()/getMaxHealth()))); int phase=phase(); phaseChange(level,phase);
        if (slamCooldown>0) slamCooldown--; if (chargeCooldown>0) chargeCooldown--; if (roarCooldown>0) roarCooldown--; if (attackCooldown>0) attackCooldown--;
        // The den ambient plays only before the intro has been seen and while a player is within
        // 37 blocks of the den. While the intro runs, the track is left alone, since
        // beginIntroduction already stopped it.
        if (getPersistentData().getIntOr(INTRO_SEEN,0)==0 && !introRoar && hasPlayerInDen(level,37.0D)) startOrRefreshDenAmbient(level); else if (!introRoar) stopDenAmbient(level);
        // Leash check. Past 38 blocks from the den, the bear gives up, heals 5 every 12 ticks and
        // skips combat entirely.
        if (fromDenSqr(position()) > 38.0D * 38.0D) { resetTerritory(level); if(tickCount%12==0) heal(5.0F); return; }
        if (introRoar) { tickIntroduction(level,getTarget()); return; }
        LivingEntity target=getTarget();
        // A current target is kept up to 39 blocks from the den, but a new one must be within 27
        // blocks of the bear and 38 of the den.
        if(!validPlayer(target) || fromDenSqr(target.position())>39.0D*39.0D) {
            target=level.getNearestPlayer(getX(),getY(),getZ(),27.0D,entity->entity instanceof LivingEntity living&&validPlayer(living)); if(!validPlayer(target)||fromDenSqr(target.position())>38.0D*38.0D){resetTerritory(level);return;}
            // Once the intro has been seen, an idle bear greets a newly acquired target with
            // action 1, a 24-tick pause.
            setTarget(target); if(getBearAction()==0 && getPersistentData().getIntOr(INTRO_SEEN,0)==1) startAction(1,24);
        }
        // Before the intro, the bear never chases. A target within 27 blocks and in line of sight
        // starts the intro, and its first tick runs on this same step.
        if(getPersistentData().getIntOr(INTRO_SEEN,0)==0) { if(distanceToSqr(target)<=27.0D*27.0D && hasLineOfSight(target)){ beginIntroduction(level,target); tickIntroduction(level,target); } else getNavigation().stop(); return; }
        // The action is read before tickAction advances it, so the handlers below work on the
        // countdown for this step.
        setAggressive(true); startOrRefreshBattleMusic(level); getLookControl().setLookAt(target,48.0F,30.0F); int action=getBearAction(); int left=tickAction();
        // Each action handler freezes navigation and fires its effect once through hitThisSwing.
        // Its last tick then chains into action 6, the recovery state, which ends the action when
        // done.
        if(action==1){ getNavigation().stop(); if(left<=1){ endAction(); attackCooldown=16; } return; }
        if(action==5){ getNavigation().stop(); if(!hitThisSwing && left<=17){ hitThisSwing=true; roarImpact(level); } if(left<=1){ startAction(6,15); attackCooldown=20; } return; }
        // When clawCount is a multiple of 3 (3, 6, ...) the bear does a maulPull. Counts 1, 2, 4
        // and 5 do a normal swingHit with 5.1 reach.
        if(action==2){ getNavigation().stop(); if(!hitThisSwing && left<=7){ hitThisSwing=true; boolean reverseSwipe=(clawCount % 3)==0; if(reverseSwipe) maulPull(level,target,phase); else swingHit(level,target,5.1D,phase==3?13.0F:10.0F,.95D); level.playSound(null,getX(),getY()+1.1D,getZ(),SoundEvents.PLAYER_ATTACK_SWEEP,SoundSource.HOSTILE,1.1F,.69F); } if(left<=1){startAction(6,phase==3?10:16);attackCooldown=13;} return; }
        if(action==3){ getNavigation().stop(); if(!hitThisSwing && left<=13){ hitThisSwing=true; slamImpact(level,phase); } if(left<=1){startAction(6,phase==3?17:25);attackCooldown=23;} return; }
        // The direction is locked at countdown 19, defaulting to +Z when the target is directly
        // above or below. The bear then dashes from countdown 18 down to 3, moving 0.62 blocks per
        // tick (0.77 in phase 3).
        if(action==4){ getNavigation().stop(); if(left==19){ Vec3 d=target.position().subtract(position()); Vec3 flat=new Vec3(d.x,0.0D,d.z); chargeDir=flat.lengthSqr()>.001D?flat.normalize():new Vec3(0,0,1); chargeVictims.clear(); } if(left<=18&&left>=3){ double speed=phase==3?.77D:.62D; setDeltaMovement(chargeDir.x*speed,getDeltaMovement().y,chargeDir.z*speed); hurtMarked=true; for(Player p:level.getEntitiesOfClass(Player.class,getBoundingBox().inflate(1.0D,.3D,1.0D))) if(validPlayer(p)&&fromDenSqr(p.position())<=38.0D*38.0D&&!chargeVictims.contains(p.getUUID())&&p.hurtServer(level,damageSources().mobAttack(this),phase==3?13.0F:10.0F)){ chargeVictims.add(p.getUUID()); p.push(chargeDir.x*1.05D,.27D,chargeDir.z*1.05D);} if(left%3==0)level.sendParticles(ParticleTypes.CLOUD,getX(),getY()+.2D,getZ(),5,.7D,.13D,.7D,.03D); } if(left<=1){setDeltaMovement(0,getDeltaMovement().y,0);startAction(6,24);attackCooldown=25;} return; }
        if(action==6){ getNavigation().stop(); if(left<=1) endAction(); return; }
        double dist=distanceToSqr(target);
        // The order sets priority: a roar within 9 blocks beats a slam within 6, which beats a
        // claw within 5.5, which beats a charge from 8 to 20. All distances are compared squared.
        if(roarCooldown==0&&dist<81.0D){startAction(5,34);roarCooldown=phase==3?125:190;}
        else if(slamCooldown==0&&dist<6.0D*6.0D){startAction(3,34);slamCooldown=phase==3?95:150;}
        else if(attackCooldown==0&&dist<5.5D*5.5D){clawCount++;entityData.set(DATA_LEFT,(clawCount%2)==0);startAction(2,18);}
        else if(chargeCooldown==0&&dist>8.0D*8.0D&&dist<20.0D*20.0D){startAction(4,36);chargeCooldown=phase==3?110:170;}
        else getNavigation().moveTo(target,phase==3?1.22D:.98D);
    }

    /**
     * Music is stopped before the loot drops. The den position is floored back to its block before
     * it is marked defeated. Drops are 5–8 hides, 3–5 claws and one heart.
     */
    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) { stopEncounterMusic(level); super.dropCustomDeathLoot(level,source,recentlyHit); if(getPersistentData().getIntOr(BOUND,0)==1) WelveniaBearDen.markDefeated(level,new BlockPos((int)Math.floor(homeX),(int)homeY,(int)Math.floor(homeZ))); spawnAtLocation(level,new ItemStack(Welvenia.BEAR_HIDE.get(),5+random.nextInt(4))); spawnAtLocation(level,new ItemStack(Welvenia.BEAR_CLAW.get(),3+random.nextInt(3))); spawnAtLocation(level,new ItemStack(Welvenia.ANCIENT_BEAR_HEART.get())); }

    /**
     * Spawns the bear 17 blocks ahead of the player along the horizontal look direction, or along
     * +Z when looking straight up or down, and binds its den at that spot.
     */
    public static WelveniaAncientBearEntity spawnTest(ServerPlayer player) { ServerLevel level=player.level(); Vec3 forward=new Vec3(player.getLookAngle().x,0.0D,player.getLookAngle().z); if(forward.lengthSqr()<.01D) forward=new Vec3(0,0,1); Vec3 spawn=player.position().add(forward.normalize().scale(17.0D)); WelveniaAncientBearEntity bear=new WelveniaAncientBearEntity(Welvenia.ANCIENT_BEAR_ENTITY.get(),level); bear.setPos(spawn.x,spawn.y,spawn.z); bear.bindDen(net.minecraft.core.BlockPos.containing(spawn)); level.addFreshEntity(bear); return bear; }
}
