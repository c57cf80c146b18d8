/*
 * Applies the bonuses of the demon armor sets to server players in combat and drops each boss's
 * sigils on death. Each player's cooldowns, timed windows and hit counters live in a per-player
 * State that is created lazily. The attack event records a melee swing, and the damage Pre handler
 * scales damage from that State. The Post handler then spends or updates it, so Pre must run
 * before Post on the same hit. The per-tick handler expires windows and keeps the speed and
 * knockback modifiers in step, and the dimension, logout and death handlers clear state.
 */
package org.welvenia.welvenia;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "welvenia")
final class WelveniaDemonArmorEffects {
    /**
     * Per-player combat state; every time in it is an absolute overworld game tick compared
     * against now(), and 0 means the window is closed.
     */
    private static final class State {
        /**
         * One cooldown-end tick per armor set, indexed by the set's ordinal; 0 means the set has
         * never been on cooldown.
         */
        final long[] ready = new long[WelveniaDemonArmorSet.values().length];
        long veilUntil, slumberReady, echoUntil, prideUntil, wrathUntil;
        /**
         * lastWrathHit starts at half of Long.MIN_VALUE so that now - lastWrathHit cannot overflow
         * and the first hit always passes the 8-tick spacing check; meleeAt is the tick of the
         * last recorded swing.
         */
        long lastWrathHit = Long.MIN_VALUE / 2, meleeAt;
        /**
         * The pride fields hold the target plus the two arrows already counted, so one arrow
         * damaging twice cannot be counted twice.
         */
        UUID meleeTarget, echoTarget, prideTarget, firstArrow, secondArrow;
        int prideHits, wrathHits;

        void resetPride() {
            prideTarget = firstArrow = secondArrow = null;
            prideHits = 0;
            prideUntil = 0;
        }

        /**
         * Clears only the stack count and window; lastWrathHit is kept, so the 8-tick spacing
         * still applies after a reset.
         */
        void resetWrath() {
            wrathHits = 0;
            wrathUntil = 0;
        }
    }

    /**
     * Weak keys stop a departed player object from being held here, but the logout and death
     * handlers remove entries explicitly so they can also strip the attribute modifiers.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Fixed modifier ids let modifier() find, test and remove the same speed and knockback bonuses
     * across ticks.
     */
    private static final Identifier VEIL_SPEED = Identifier.fromNamespaceAndPath("welvenia", "veil_step");
    private static final Identifier EMBER_STANCE = Identifier.fromNamespaceAndPath("welvenia", "ember_stance");

    /**
     * Reads the overworld clock instead of the player's own level, so stored ticks stay comparable
     * after the player changes dimension.
     */
    private static long now(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player, ignored -> new State());
    }

    /**
     * A null state counts as ready, because a player with no State has never started a cooldown.
     */
    private static boolean ready(State state, WelveniaDemonArmorSet set, long now) {
        return state == null || now >= state.ready[set.ordinal()];
    }

    private static void cooldown(State state, WelveniaDemonArmorSet set, long now, int ticks) {
        state.ready[set.ordinal()] = now + ticks;
    }

    /**
     * Returns 0 for a dead or spectating player or one whose level is below the set's level.
     * Otherwise it counts slots whose piece belongs to this family, sits in its own slot type and
     * has a level the player meets.
     */
    static int pieces(ServerPlayer player, WelveniaDemonArmorSet set) {
        int fate = Welvenia.getLevel(player);
        if (!player.isAlive() || player.isSpectator() || fate < set.level) return 0;
        int count = 0;
        for (ArmorType part : WelveniaArmorContent.PARTS) {
            var piece = WelveniaArmorContent.piece(player.getItemBySlot(part.getSlot()));
            if (piece != null && piece.type() == part && piece.family().equals(set.family) && fate >= piece.level()) count++;
        }
        return count;
    }

    /**
     * An entity counts only if it is a living Enemy in the player's level and is not an illusion
     * or necromancer soldier. Neither side may be allied to the other. A null entity fails the
     * instanceof test.
     */
    private static boolean hostile(ServerPlayer player, Entity entity) {
        return entity instanceof LivingEntity && entity instanceof Enemy
                && entity.level() == player.level()
                && (!(entity instanceof WelveniaLucerinaEntity lucerina) || !lucerina.isIllusion())
                && !WelveniaSkills.isNecromancerSoldier(entity)
                && !player.isAlliedTo(entity) && !entity.isAlliedTo(player);
    }

    // True when the player stands behind the target's facing direction.
    private static boolean behind(ServerPlayer player, LivingEntity target) {
        Vec3 toPlayer = player.position().subtract(target.position());
        Vec3 facing = Vec3.directionFromRotation(0.0F, target.getYRot());
        double distance = toPlayer.horizontalDistance();
        // facing has unit horizontal length, so the dot product divided by distance is the cosine
        // of the angle. The test asks for a cosine below -0.55. A player 2 blocks straight behind
        // gives -2 < -1.1 and passes; one at the side gives 0 and fails. The 0.15 floor skips
        // nearly overlapping positions.
        return distance > 0.15 && toPlayer.x * facing.x + toPlayer.z * facing.z < -0.55 * distance;
    }

    /**
     * Links a hit to the swing recorded by attack() only in the same tick and against the same
     * UUID. The hit must also be a direct player attack that WelveniaSkills does not mark as
     * magic.
     */
    private static boolean melee(ServerPlayer player, LivingEntity target, DamageSource source, State state, long now) {
        return state != null && state.meleeAt == now && target.getUUID().equals(state.meleeTarget)
                && source.getDirectEntity() == player && source.is(DamageTypes.PLAYER_ATTACK)
                && !WelveniaSkills.isMagicDamage(player);
    }

    /**
     * Returns the arrow only when the player owns it and stands at least 10 blocks away, since the
     * squared distance is compared with 100; otherwise it returns null.
     */
    private static AbstractArrow distantArrow(ServerPlayer player, LivingEntity target, DamageSource source) {
        return source.is(DamageTypes.ARROW) && source.getDirectEntity() instanceof AbstractArrow arrow
                && arrow.getOwner() == player && player.distanceToSqr(target) >= 100.0 ? arrow : null;
    }

    /**
     * Holds only while the echo window is open, the IVELIA cooldown has elapsed and the target is
     * the mob that last hurt the player.
     */
    private static boolean echo(State state, LivingEntity target, long now) {
        return state != null && now < state.echoUntil
                && ready(state, WelveniaDemonArmorSet.IVELIA, now)
                && target.getUUID().equals(state.echoTarget);
    }

    /**
     * True for a third distinct arrow into the same target: two arrows already counted, the window
     * still open, the cooldown elapsed, and the arrow is neither of the first two.
     */
    private static boolean thirdArrow(State state, LivingEntity target, AbstractArrow arrow, long now) {
        return state != null && state.prideHits == 2 && now < state.prideUntil
                && ready(state, WelveniaDemonArmorSet.PRIDE, now)
                && target.getUUID().equals(state.prideTarget)
                && !arrow.getUUID().equals(state.firstArrow) && !arrow.getUUID().equals(state.secondArrow);
    }

    /**
     * Runs at lowest priority after other handlers. It stores the swing only for wearers of two or
     * more LUCERINA, GRIMOS or WRATH pieces, the sets whose bonuses need melee().
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isUsingItem() || !hostile(player, event.getTarget())) return;
        if (pieces(player, WelveniaDemonArmorSet.LUCERINA) < 2 && pieces(player, WelveniaDemonArmorSet.GRIMOS) < 2 && pieces(player, WelveniaDemonArmorSet.WRATH) < 2) return;
        State state = state(player);
        state.meleeTarget = event.getTarget().getUUID();
        state.meleeAt = now(player);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void modifyDamage(LivingDamageEvent.Pre event) {
        // Damage already reduced to zero or below is left alone, so no bonus scales it or counts
        // it.
        if (event.getNewDamage() <= 0.0F) return;
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (source.getEntity() instanceof ServerPlayer player && hostile(player, target)) {
            // The state may be null here; melee, echo and thirdArrow all treat null as no bonus,
            // and nothing is created on this path.
            State state = STATES.get(player); long now = now(player); float multiplier = 1.0F;
            if (melee(player, target, source, state, now)) {
                if (pieces(player, WelveniaDemonArmorSet.LUCERINA) >= 2 && behind(player, target)) multiplier *= 1.08F;
                // Bonuses multiply together; for example a hit from behind on a mob at 30% health
                // gives 1.08 × 1.16 ≈ 1.253.
                if (pieces(player, WelveniaDemonArmorSet.GRIMOS) == 4 && target.getHealth() <= target.getMaxHealth() * 0.35F) multiplier *= 1.16F;
            }
            if (pieces(player, WelveniaDemonArmorSet.IVELIA) == 4 && echo(state, target, now)) multiplier *= 1.18F;
            int pride = pieces(player, WelveniaDemonArmorSet.PRIDE);
            if (pride >= 2) {
                AbstractArrow arrow = distantArrow(player, target, source);
                // A counted third arrow from the full set gets 1.20 instead of, not on top of, the
                // two-piece 1.08.
                if (arrow != null) multiplier *= pride == 4 && thirdArrow(state, target, arrow, now) ? 1.20F : 1.08F;
            }
            if (multiplier != 1.0F) event.setNewDamage(event.getNewDamage() * multiplier);
        } else if (target instanceof ServerPlayer victim && hostile(victim, source.getEntity())) {
            // Defensive branch: the victim is a player hurt by a hostile entity.
            float multiplier = 1.0F;
            if (pieces(victim, WelveniaDemonArmorSet.BELGRAS) >= 2 && victim.getHealth() >= victim.getMaxHealth() * 0.60F) multiplier *= 0.94F;
            if (pieces(victim, WelveniaDemonArmorSet.IVELIA) >= 2 && source.is(DamageTypeTags.IS_PROJECTILE)) multiplier *= 0.90F;
            State vengeance = STATES.get(victim);
            int wrath = pieces(victim, WelveniaDemonArmorSet.WRATH);
            // Each WRATH stack cuts 3% of the damage, and full WRATH at three stacks adds another
            // 6%. Three stacks give 1 - (0.09 + 0.06) = 0.85, while two stacks give 0.94.
            if (wrath >= 2 && vengeance != null && now(victim) < vengeance.wrathUntil) multiplier *= 1.0F - (0.03F * vengeance.wrathHits + (wrath == 4 && vengeance.wrathHits == 3 ? 0.06F : 0.0F));
            if (multiplier != 1.0F) event.setNewDamage(event.getNewDamage() * multiplier);
        }
    }

    /**
     * Uses getHealthDamage, the amount actually taken from health, so fully absorbed hits trigger
     * nothing. It reads the same State that modifyDamage just used, then changes it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterDamage(LivingDamageEvent.Post event) {
        float damage = event.getHealthDamage();
        if (damage <= 0.0F) return;
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (source.getEntity() instanceof ServerPlayer player && hostile(player, target)) {
            long now = now(player); State state = STATES.get(player);
            if (melee(player, target, source, state, now)) {
                // Clearing the target means the bonuses below fire once per swing, even if the
                // same swing deals damage again in this tick.
                state.meleeTarget = null;
                if (pieces(player, WelveniaDemonArmorSet.LUCERINA) == 4 && behind(player, target) && ready(state, WelveniaDemonArmorSet.LUCERINA, now)) {
                    // The veil lasts 60 ticks with a 160-tick cooldown; syncStance right away
                    // applies the speed bonus without waiting for the next tick.
                    state.veilUntil = now + 60; cooldown(state, WelveniaDemonArmorSet.LUCERINA, now, 160); syncStance(player, state, now); cue(player, WelveniaDemonArmorSet.LUCERINA, player.position().add(0, 0.28, 0));
                    if (Welvenia.getLevel(player) >= 80 && WelveniaArmorContent.PARTS.stream().allMatch(part -> WelveniaArmorContent.wears(player, "awakened_lucerina_veil_" + part.getName()))) WelveniaLucerinaTrialNetwork.afterimage(player);
                }
                if (pieces(player, WelveniaDemonArmorSet.GRIMOS) >= 2 && player.getHealth() < player.getMaxHealth() && ready(state, WelveniaDemonArmorSet.GRIMOS, now)) {
                    // The heal is 7% of the damage taken, capped at 2: 10 damage heals 0.7, and 40
                    // damage would heal 2.8 but is capped at 2.
                    cooldown(state, WelveniaDemonArmorSet.GRIMOS, now, 60); player.heal(Math.min(2.0F, damage * 0.07F)); cue(player, WelveniaDemonArmorSet.GRIMOS, target.position().add(0, 0.24, 0));
                }
                if (pieces(player, WelveniaDemonArmorSet.WRATH) >= 2 && now - state.lastWrathHit >= 8) {
                    // Stale stacks are cleared before counting, so a hit after the 80-tick window
                    // starts again at 1. Each counted hit renews the window. Hits closer than 8
                    // ticks to the last counted one are ignored.
                    if (now >= state.wrathUntil) state.resetWrath(); state.lastWrathHit = now; state.wrathUntil = now + 80;
                    // Stacks stop at 3. The stance and effect trigger only on the hit that reaches
                    // 3, not on later hits that renew it.
                    if (state.wrathHits < 3 && ++state.wrathHits == 3) { syncStance(player, state, now); cue(player, WelveniaDemonArmorSet.WRATH, player.position().add(0, 0.55, 0)); }
                }
            }
            int letheia = pieces(player, WelveniaDemonArmorSet.LETHEIA);
            // state(player) is called here because the lookup above can return null and LETHEIA
            // needs a State for its cooldown; MP rises by 4 at most once every 120 ticks.
            if (letheia >= 2) { state = state(player); int mp = Welvenia.getCurrentMp(player); if (mp < Welvenia.getMaxMp(player) && ready(state, WelveniaDemonArmorSet.LETHEIA, now)) { Welvenia.setCurrentMp(player, mp + 4); cooldown(state, WelveniaDemonArmorSet.LETHEIA, now, 120); }
                // Every 240 ticks at most, this slows the up to 4 nearest living hostiles within
                // 3.5 blocks of the struck mob (12.25 squared). The mob itself is included if it
                // survived, and the player is credited as the source.
                if (letheia == 4 && now >= state.slumberReady) { state.slumberReady = now + 240; player.level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(3.5), candidate -> candidate.isAlive() && hostile(player, candidate) && candidate.distanceToSqr(target) <= 12.25).stream().sorted(Comparator.comparingDouble(target::distanceToSqr)).limit(4).forEach(enemy -> enemy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0), player)); cue(player, WelveniaDemonArmorSet.LETHEIA, target.position().add(0, 0.30, 0)); }
            }
            // The 1.18 bonus was already applied in modifyDamage; here the echo is used up, its
            // window closed and a 240-tick cooldown started.
            if (pieces(player, WelveniaDemonArmorSet.IVELIA) == 4 && echo(state, target, now)) { state.echoTarget = null; state.echoUntil = 0; cooldown(state, WelveniaDemonArmorSet.IVELIA, now, 240); cue(player, WelveniaDemonArmorSet.IVELIA, target.position().add(0, target.getBbHeight() * 0.45, 0)); }
            // The first and second new arrows are recorded, and each one reopens a 160-tick
            // window. A third new arrow passes thirdArrow, resets the count and starts a 140-tick
            // cooldown. A change of target or an expired window restarts counting from this arrow.
            if (pieces(player, WelveniaDemonArmorSet.PRIDE) == 4) { AbstractArrow arrow = distantArrow(player, target, source); if (arrow != null && ready(state, WelveniaDemonArmorSet.PRIDE, now)) { State s = state(player); if (thirdArrow(s, target, arrow, now)) { s.resetPride(); cooldown(s, WelveniaDemonArmorSet.PRIDE, now, 140); cue(player, WelveniaDemonArmorSet.PRIDE, target.position().add(0, target.getBbHeight() * 0.55, 0)); } else { if (now >= s.prideUntil || !target.getUUID().equals(s.prideTarget)) s.resetPride(); UUID id = arrow.getUUID(); if (!id.equals(s.firstArrow) && !id.equals(s.secondArrow)) { if (s.prideHits == 0) { s.firstArrow = id; s.prideHits = 1; } else if (s.prideHits == 1) { s.secondArrow = id; s.prideHits = 2; } s.prideTarget = target.getUUID(); s.prideUntil = now + 160; } } } }
        } else if (target instanceof ServerPlayer player && player.isAlive() && hostile(player, source.getEntity())) {
            long now = now(player); State state = STATES.get(player);
            // The player's health is read after the hit, so the heal fires only once the hit has
            // dropped them to 35% or below. It heals 6% of max health capped at 6: max 20 heals
            // 1.2, and max 200 is capped at 6.
            if (pieces(player, WelveniaDemonArmorSet.BELGRAS) == 4 && player.getHealth() <= player.getMaxHealth() * 0.35F && ready(state, WelveniaDemonArmorSet.BELGRAS, now)) { cooldown(state(player), WelveniaDemonArmorSet.BELGRAS, now, 400); player.heal(Math.min(6.0F, player.getMaxHealth() * 0.06F)); cue(player, WelveniaDemonArmorSet.BELGRAS, player.position().add(0, 0.76, 0)); }
            // Marks the attacker for 120 ticks, so the player's next matching hit on it gets the
            // echo bonus in modifyDamage.
            if (pieces(player, WelveniaDemonArmorSet.IVELIA) == 4 && ready(state, WelveniaDemonArmorSet.IVELIA, now)) { State armor = state(player); armor.echoTarget = source.getEntity().getUUID(); armor.echoUntil = now + 120; }
        }
    }

    /**
     * An existing modifier with the same id is left untouched, so a changed amount takes effect
     * only when the modifier is added again. Repeated calls with the same flag change nothing.
     */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute, Identifier id, boolean active, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        if (active && !instance.hasModifier(id)) instance.addTransientModifier(new AttributeModifier(id, amount, operation));
        else if (!active && instance.hasModifier(id)) instance.removeModifier(id);
    }

    /**
     * With a null state both conditions are false, so both modifiers are removed.
     */
    private static void syncStance(ServerPlayer player, State state, long now) {
        modifier(player, Attributes.MOVEMENT_SPEED, VEIL_SPEED, state != null && now < state.veilUntil && pieces(player, WelveniaDemonArmorSet.LUCERINA) == 4, 0.18, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(player, Attributes.KNOCKBACK_RESISTANCE, EMBER_STANCE, state != null && now < state.wrathUntil && state.wrathHits == 3 && pieces(player, WelveniaDemonArmorSet.WRATH) == 4, 0.20, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Runs only for players who already have a State.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State state = STATES.get(player); if (state == null) return; long now = now(player);
        // Removing pieces ends the veil, echo and pride windows at once. WRATH stacks are cleared
        // only below two pieces, since the damage cut needs just two.
        if (now >= state.veilUntil || pieces(player, WelveniaDemonArmorSet.LUCERINA) != 4) state.veilUntil = 0;
        if (now >= state.echoUntil || pieces(player, WelveniaDemonArmorSet.IVELIA) != 4) { state.echoUntil = 0; state.echoTarget = null; }
        if (now >= state.prideUntil || pieces(player, WelveniaDemonArmorSet.PRIDE) != 4) state.resetPride();
        if (now >= state.wrathUntil || pieces(player, WelveniaDemonArmorSet.WRATH) < 2) state.resetWrath();
        // Keeps a swing from matching damage dealt in a later tick.
        if (state.meleeAt != now) state.meleeTarget = null;
        syncStance(player, state, now);
    }

    /**
     * Timed windows and targets are cleared on a dimension change, but per-set cooldowns,
     * slumberReady and lastWrathHit are kept.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State state = STATES.get(player); if (state == null) return;
        state.echoUntil = 0; state.veilUntil = 0; state.echoTarget = null; state.meleeTarget = null; state.resetPride(); state.resetWrath();
        syncStance(player, state, now(player));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // syncStance runs only when a State existed, because only then could modifiers have been
        // added.
        if (event.getEntity() instanceof ServerPlayer player && STATES.remove(player) != null) syncStance(player, null, 0);
    }

    /**
     * Lowest priority and the cancel check mean a death another handler prevents keeps the
     * player's state and modifiers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player && STATES.remove(player) != null) syncStance(player, null, 0);
    }

    /**
     * Adds sigils only when mob drops are enabled, the mob was recently hit and it is not a
     * necromancer soldier. The mob must also map to a set through forBoss; others return null and
     * drop nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void trophy(LivingDropsEvent event) {
        var target = event.getEntity();
        if (!(target.level() instanceof ServerLevel level) || !level.getGameRules().get(GameRules.MOB_DROPS) || !event.isRecentlyHit() || WelveniaSkills.isNecromancerSoldier(target)) return;
        WelveniaDemonArmorSet set = WelveniaDemonArmorSet.forBoss(target);
        if (set == null) return;
        ItemEntity drop = new ItemEntity(level, target.getX(), target.getY() + 0.25, target.getZ(), new ItemStack(WelveniaArmorContent.item(set.sigil()), WelveniaDemonArmorSet.SIGILS_PER_KILL));
        drop.setDefaultPickUpDelay();
        event.getDrops().add(drop);
    }

    /**
     * Sends 12 dust particles in the set's color and places them around the point in a shape that
     * depends on the set.
     */
    private static void cue(ServerPlayer player, WelveniaDemonArmorSet set, Vec3 point) {
        ServerLevel level = player.level();
        DustParticleOptions color = new DustParticleOptions(set.color, 0.66F);
        for (int i = 0; i < 12; i++) {
            // phase runs from 0 to 1 inclusive, so the full-circle shapes place the first and last
            // particle at the same angle.
            double phase = i / 11.0, angle = phase * Math.PI * 2, x, y, z;
            switch (set) {
                // angle × 0.64 covers only part of a circle, rising 0.60 blocks as it turns.
                case LUCERINA -> { double scale = 0.84; x = scale * Math.cos(angle * 0.64); z = scale * Math.sin(angle * 0.64); y = 0.60 * phase; }
                case LETHEIA -> { x = 0.95 * Math.cos(angle); z = 0.95 * Math.sin(angle); y = 0.14 + 0.22 * (i % 2); }
                // Four rows of three: rows 0 and 1 run along x at z = ∓0.57 and rows 2 and 3 along
                // z at x = ∓0.57, outlining a square with offsets of -0.36, 0 and 0.36.
                case BELGRAS -> { double step = (i % 3 - 1) * 0.36; int row = i / 3; x = row < 2 ? step : row == 2 ? -0.57 : 0.57; z = row >= 2 ? step : row == 0 ? -0.57 : 0.57; y = 0.06; }
                // Two rows of six at z = ±0.50, with x from -0.675 to 0.675 and height peaking
                // toward the middle.
                case GRIMOS -> { x = (i % 6 - 2.5) * 0.27; z = i < 6 ? -0.50 : 0.50; y = 0.12 + 0.30 * (1.0 - Math.abs(x)); }
                case IVELIA -> { double scale = 0.64; x = scale * Math.cos(angle); z = scale * Math.sin(angle); y = (i % 3 - 1) * 0.21; }
                // Two mirrored arcs, one on each side of x, each swept over half a turn.
                case PRIDE -> { double curve = (i % 6) / 5.0 * Math.PI; x = (i < 6 ? 1 : -1) * (0.45 + 0.48 * Math.sin(curve)); z = 0.56 * Math.cos(curve); y = 0.55 * Math.sin(curve); }
                // Sets without their own shape, such as WRATH, get a ring of radius 0.73 at three
                // heights.
                default -> { double offset = 0.73; x = offset * Math.cos(angle); z = offset * Math.sin(angle); y = 0.16 * (i % 3); }
            }
            level.sendParticles(color, point.x + x, point.y + y, point.z + z, 1, 0, 0, 0, 0);
        }
    }

    private WelveniaDemonArmorEffects() {
    }
}
