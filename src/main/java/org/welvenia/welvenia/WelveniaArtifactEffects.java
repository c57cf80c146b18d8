/*
 * Applies passive artifact effects to server players. Stat bonuses from equipped artifact
 * definitions become transient attribute modifiers, and event handlers scale outgoing and incoming
 * damage, grant mana and healing, slow targets and draw particle rings. Short-lived per-player
 * state sits in a weak map, while cooldown expiries are absolute game times kept in a
 * persistent-data tag that is copied across clones. Damage runs in two phases: the Pre handler
 * scales damage and snapshots health, then the Post handler, once health damage is confirmed,
 * starts cooldowns and fires procs. Login and logout save and restore health above the base
 * maximum around removing and reapplying the health bonus.
 */
package org.welvenia.welvenia;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaArtifactEffects {
    /**
     * Key of the persistent-data compound that maps each artifact id to the game time its cooldown
     * ends; it also holds the mana timer and the saved resume health.
     */
    static final String SAVE = "FateboundArtifactEffectsV1";
    /**
     * Artifact ids serve both as arguments to WelveniaArtifacts.has and as cooldown keys in the
     * SAVE tag; MANA and RESUME_HEALTH are extra keys in that same tag.
     */
    private static final String BONE = "artifact_boneweaver", BEAR = "artifact_urcan", VEIL = "artifact_lucerina",
            BULGA = "artifact_bulga", DREAM = "artifact_letheia", GOLD = "artifact_belgras", MAW = "artifact_grimos",
            GLASS = "artifact_ivelia", PRIDE = "artifact_pride", WRATH = "artifact_wrath", ABYSS = "artifact_nerakh",
            MERCY = "artifact_mercy_chalice", DAWN = "artifact_dawn_clasp", SPOOL = "artifact_orbel_spindle",
            MANA = "mana", RESUME_HEALTH = "resumeHealth";
    /**
     * Fixed modifier ids, so reapplying a modifier replaces the earlier one instead of stacking a
     * second copy.
     */
    private static final Identifier HEALTH = id("artifact_health"),
            SPEED = id("artifact_speed"),
            GLASS_SPEED = id("artifact_glass_stride"),
            SLOW = id("artifact_restraint");
    /**
     * Weak keys let an entry go once the player object is otherwise unreferenced; clearTransient
     * also removes entries explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Each slowed entity maps to the player who slowed it and the tick its slow ends;
     * restraintTick and death remove entries.
     */
    private static final Map<LivingEntity, Restraint> RESTRAINTS = new WeakHashMap<>();

    private static final class State {
        /**
         * Times are absolute overworld ticks, and 0 means inactive; snapshotsAt starts at
         * Long.MIN_VALUE so the first comparison with the current tick differs and the snapshot
         * map gets reset.
         */
        long guardUntil, glassUntil, mercyUntil, meleeAt, snapshotsAt = Long.MIN_VALUE;
        float mercyRemaining; UUID meleeTarget, counterTarget, threadTarget; int bulgaHits;
        long counterExpires, threadStarted, counterAttemptAt, nextThreadCue; DamageSource counterAttempt;
        // Player health recorded before each incoming hit of the current tick, keyed by source identity
        final Map<DamageSource, Float> healthBefore = new IdentityHashMap<>();
    }

    /**
     * The owner is held weakly so a restraint does not keep a player object reachable.
     */
    private record Restraint(WeakReference<ServerPlayer> owner, ServerLevel level, long until) {}
    /**
     * Fractions applied as total multipliers, except mana, which is a flat amount granted per
     * interval.
     */
    private record Bonuses(double health, double damage, double speed, double crit, int mana) {}

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("welvenia", path); }
    /**
     * All cooldowns read the overworld clock, so stored expiry times stay valid when the player
     * changes dimension.
     */
    private static long now(ServerPlayer player) { return player.level().getServer().overworld().getGameTime(); }
    private static State state(ServerPlayer player) { return STATES.computeIfAbsent(player, ignored -> new State()); }
    private static boolean eligible(ServerPlayer player) { return player.isAlive() && !player.isSpectator(); }
    /**
     * Every artifact check also requires the player to be alive and not a spectator.
     */
    private static boolean has(ServerPlayer player, String id) { return eligible(player) && WelveniaArtifacts.has(player, id); }

    /**
     * Only living Enemy entities in the player's own level count; Lucerina illusions, necromancer
     * soldiers and entities allied in either direction are excluded, and a null entity fails the
     * first instanceof.
     */
    private static boolean hostile(ServerPlayer player, Entity entity) {
        return entity instanceof LivingEntity && entity instanceof Enemy
                && entity.level() == player.level()
                && !(entity instanceof WelveniaLucerinaEntity illusion && illusion.isIllusion())
                && !WelveniaSkills.isNecromancerSoldier(entity)
                && !player.isAlliedTo(entity) && !entity.isAlliedTo(player);
    }

    /**
     * Damage that ignores invulnerability or effects, or is trial execution damage, is left
     * untouched by every artifact modifier and proc.
     */
    private static boolean bypass(DamageSource source) {
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(DamageTypeTags.BYPASSES_EFFECTS)
                || source.is(WelveniaLucerinaTrial.EXECUTION_DAMAGE);
    }

    /**
     * Sums the stats of equipped artifacts whose level requirement the player meets, counting each
     * definition id once and flooring negatives at zero. For example, health values .12 and .15
     * total .27, which is capped to .20.
     */
    private static Bonuses bonuses(ServerPlayer player) {
        double health = 0, damage = 0, speed = 0, crit = 0; int mana = 0;
        if (eligible(player)) {
            HashSet<String> seen = new HashSet<>();
            for (ItemStack stack : WelveniaArtifacts.equipped(player)) {
                WelveniaArtifactContent.Definition def = WelveniaArtifactContent.definition(stack);
                if (def != null && Welvenia.getLevel(player) >= def.level() && seen.add(def.id())) {
                    health += Math.max(0, def.health()); damage += Math.max(0, def.damage());
                    speed += Math.max(0, def.speed()); crit += Math.max(0, def.crit()); mana += Math.max(0, def.mana());
                }
            }
        }
        return new Bonuses(Math.min(.20, health), Math.min(.15, damage), Math.min(.10, speed), Math.min(.08, crit), Math.min(6, mana));
    }

    public static double critBonus(ServerPlayer player) { return bonuses(player).crit; }
    public static long cooldownRemaining(ServerPlayer player, String id) {
        // A missing key reads as 0, which is in the past, so an artifact that has never been used
        // is ready.
        return Math.max(0, player.getPersistentData().getCompoundOrEmpty(SAVE).getLongOr(id, 0) - now(player));
    }
    private static boolean ready(ServerPlayer player, String id) { return cooldownRemaining(player, id) == 0; }
    private static void cooldown(ServerPlayer player, String id, int ticks) {
        // The copy is edited and stored back under SAVE, so the tag exists afterwards even if it
        // was absent before.
        CompoundTag tag = player.getPersistentData().getCompoundOrEmpty(SAVE).copy();
        tag.putLong(id, now(player) + ticks); player.getPersistentData().put(SAVE, tag);
    }

    /**
     * A non-positive amount removes the modifier. Otherwise the modifier is rewritten only when
     * the amount changed by more than 1e-6, so the periodic refresh does not churn attributes.
     * With ADD_MULTIPLIED_TOTAL, .20 on a base max health of 20 gives 24.
     */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute, Identifier id, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(id);
        if (amount <= 0) {
            if (existing != null) instance.removeModifier(id);
            return;
        }
        if (existing == null || Math.abs(existing.amount() - amount) > .000001)
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Runs every 20 ticks from tick, and again on dimension change and login.
     */
    public static void refresh(ServerPlayer player) {
        Bonuses bonuses = bonuses(player);
        modifier(player, Attributes.MAX_HEALTH, HEALTH, bonuses.health);
        modifier(player, Attributes.MOVEMENT_SPEED, SPEED, bonuses.speed);
        // When the health bonus shrinks, current health is clamped to the new lower maximum.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
        // The first time a mana bonus appears, a 100-tick timer starts, so the first grant is
        // delayed rather than immediate.
        if (bonuses.mana > 0 && !player.getPersistentData().getCompoundOrEmpty(SAVE).contains(MANA)) cooldown(player, MANA, 100);
        syncTransient(player, STATES.get(player));
    }

    public static float shieldAmount(ServerPlayer player) {
        State state = STATES.get(player);
        // The shield counts only inside the mercy window and while the chalice is still held.
        return state != null && now(player) < state.mercyUntil && has(player, MERCY) ? Math.max(0, state.mercyRemaining) : 0;
    }

    /**
     * Expires transient effects. The counter target ends after its window or without the clasp, a
     * counter attempt is valid only in the tick it was recorded, the thread target lapses after 60
     * ticks, and guard, glass and mercy reset once their time passes or the artifact is gone.
     */
    private static void syncTransient(ServerPlayer player, State state) {
        long time = now(player);
        if (state != null) {
            if (state.counterTarget != null && (time > state.counterExpires || !has(player, DAWN))) { state.counterTarget = null; state.counterAttempt = null; }
            if (state.counterAttempt != null && time != state.counterAttemptAt) state.counterAttempt = null;
            if (state.threadTarget != null && (time - state.threadStarted > 60 || !has(player, SPOOL))) state.threadTarget = null;
            if (!has(player, BEAR) || time >= state.guardUntil) state.guardUntil = 0;
            if (!has(player, GLASS) || time >= state.glassUntil) state.glassUntil = 0;
            if (!has(player, MERCY) || time >= state.mercyUntil) {
                state.mercyUntil = 0;
                state.mercyRemaining = 0;
            }
        }
        // Keeps the glass speed modifier in step with glassUntil, removing it when the state is
        // null or the window is over.
        modifier(player, Attributes.MOVEMENT_SPEED, GLASS_SPEED, state != null && state.glassUntil > time ? .12 : 0);
    }

    /**
     * Drops the player's state, removes the glass speed and releases every restraint this player
     * owns; the health and speed bonus modifiers are left in place.
     */
    public static void clearTransient(ServerPlayer player) {
        STATES.remove(player);
        modifier(player, Attributes.MOVEMENT_SPEED, GLASS_SPEED, 0);
        RESTRAINTS.entrySet().removeIf(entry -> {
            if (entry.getValue().owner.get() != player) return false;
            release(entry.getKey());
            return true;
        });
    }

    /**
     * Runs at LOWEST priority and records the target and tick of a Bulga-eligible swing, so the
     * damage handlers can tell that basic melee apart from other player damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void melee(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !has(player, BULGA) || player.isUsingItem()
                || !hostile(player, event.getTarget())) return;
        State state = state(player); state.meleeTarget = event.getTarget().getUUID(); state.meleeAt = now(player);
    }

    /**
     * Matches damage to the swing recorded in the same tick on the same target: it must be direct
     * player-attack damage and not magic.
     */
    private static boolean basicMelee(ServerPlayer player, LivingEntity target, DamageSource source, State state) {
        return state != null && state.meleeAt == now(player) && target.getUUID().equals(state.meleeTarget)
                && source.getDirectEntity() == player && source.is(DamageTypes.PLAYER_ATTACK) && !WelveniaSkills.isMagicDamage(player);
    }

    /**
     * For the outgoing branch, the player is the attacker and the target is hostile. All bonuses
     * add into one multiplier, e.g. a base .10 plus wrath .08 gives 1.18, so 10 damage becomes
     * 11.8.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingDamageEvent.Pre event) {
        if (event.getNewDamage() <= 0 || bypass(event.getSource())) return;
        LivingEntity target = event.getEntity(); DamageSource source = event.getSource();
        if (source.getEntity() instanceof ServerPlayer player && eligible(player) && hostile(player, target)) {
            double multiplier = bonuses(player).damage;
            if (has(player, WRATH) && player.getHealth() < player.getMaxHealth() * .40F) multiplier += .08;
            if (has(player, ABYSS) && target.getHealth() < target.getMaxHealth() * .30F) multiplier += .06;
            if (has(player, PRIDE) && source.is(DamageTypeTags.IS_PROJECTILE)
                    && source.getDirectEntity() instanceof Projectile projectile && projectile.getOwner() == player
                    && player.distanceToSqr(target) >= 100) multiplier += .08;
            State state = STATES.get(player);
            // A bulgaHits value of 2 means this confirmed basic hit would be the third, so it gets
            // the extra 10%.
            if (has(player, BULGA) && ready(player, BULGA) && state != null && state.bulgaHits == 2
                    && basicMelee(player, target, source, state)) multiplier += .10;
            // The dawn counter bonus applies while the attacker is still marked. The source and
            // tick are recorded so the Post handler can confirm that this exact hit landed before
            // starting the cooldown.
            if (state != null && target.getUUID().equals(state.counterTarget) && now(player) <= state.counterExpires
                    && has(player, DAWN) && ready(player, DAWN)) {
                multiplier += .16; state.counterAttempt = source; state.counterAttemptAt = now(player);
            }
            if (multiplier > 0) event.setNewDamage(event.getNewDamage() * (float) (1 + multiplier));
            // Players are not Enemy, so player-versus-player damage never enters this branch and
            // falls through to the incoming check below, which also fails.
            return;
        }
        if (!(target instanceof ServerPlayer player) || !eligible(player) || !hostile(player, source.getEntity())) return;
        // Syncing first makes sure expired guard or mercy values are not used for this hit.
        State state = state(player); long time = now(player); syncTransient(player, state);
        // Snapshots are reset each tick and keyed by source identity, so several hits in one tick
        // each keep their own before-health for the Post handler.
        if (state.snapshotsAt != time) { state.healthBefore.clear(); state.snapshotsAt = time; }
        state.healthBefore.put(source, player.getHealth());
        float damage = event.getNewDamage();
        // The reductions multiply: with gold and an active guard, 10 damage becomes 9.5 and then
        // 8.075.
        if (has(player, GOLD) && player.getHealth() >= player.getMaxHealth() * .80F) damage *= .95F;
        // Uses health from before this hit. At 35% or below it starts an 80-tick guard and a
        // 600-tick cooldown, and the guard already reduces this same hit.
        if (has(player, BEAR) && player.getHealth() <= player.getMaxHealth() * .35F && ready(player, BEAR)) {
            state.guardUntil = time + 80; cooldown(player, BEAR, 600); cue(player, BEAR, player.getY() + .18);
        }
        if (state.guardUntil > time && has(player, BEAR)) damage *= .85F;
        float shield = shieldAmount(player);
        // The shield absorbs first: with shield 3 and damage 5, 3 is absorbed, the shield drops to
        // 0 and 2 damage passes through.
        if (shield > 0) {
            float absorbed = Math.min(damage, shield);
            state.mercyRemaining = Math.max(0, shield - absorbed);
            damage -= absorbed;
        }
        event.setNewDamage(Math.max(0, damage));
    }

    /**
     * Only hits that actually removed health count, so fully absorbed damage triggers no procs or
     * cooldowns.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void confirmed(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0 || bypass(event.getSource())) return;
        LivingEntity target = event.getEntity(); DamageSource source = event.getSource();
        if (source.getEntity() instanceof ServerPlayer player && eligible(player) && hostile(player, target)) {
            State state = STATES.get(player);
            // The counter is confirmed only for the same source object, in the same tick, that the
            // Pre handler marked. Then the mark is cleared and the 200-tick cooldown starts.
            if (state != null && source == state.counterAttempt && now(player) == state.counterAttemptAt
                    && target.getUUID().equals(state.counterTarget) && has(player, DAWN) && ready(player, DAWN)) {
                state.counterAttempt = null; state.counterTarget = null; cooldown(player, DAWN, 200);
                cue(player, DAWN, player.getY() + .95);
            }
            // The first hit marks a target. A hit on that target 20 to 60 ticks later restores up
            // to 8 mana and starts a 160-tick cooldown, while an earlier hit does nothing and
            // keeps the start time. For example, with a start at 100, a hit at 115 is ignored and
            // a hit at 125 triggers.
            if (has(player, SPOOL) && ready(player, SPOOL)) {
                // Uses state(player) because the state looked up above may still be null here.
                State thread = state(player); long time = now(player), elapsed = time - thread.threadStarted;
                UUID id = target.getUUID();
                if (id.equals(thread.threadTarget) && elapsed <= 60 && elapsed >= 0) {
                    if (elapsed >= 20) {
                        thread.threadTarget = null; cooldown(player, SPOOL, 160);
                        int mana = Welvenia.getCurrentMp(player), max = Welvenia.getMaxMp(player);
                        if (mana < max) Welvenia.setCurrentMp(player, mana + Math.min(8, max - mana));
                        threadCue(player, target, true);
                    }
                } else {
                    thread.threadTarget = id;
                    thread.threadStarted = time;
                    // The marking cue is throttled to at most once every 5 ticks.
                    if (time >= thread.nextThreadCue) {
                        threadCue(player, target, false);
                        thread.nextThreadCue = time + 5;
                    }
                }
            }
            // Clearing meleeTarget makes one swing count once. The counter advances only while
            // Bulga is ready, and the third hit resets it and starts the 160-tick cooldown.
            if (has(player, BULGA) && basicMelee(player, target, source, state)) {
                state.meleeTarget = null;
                if (ready(player, BULGA) && ++state.bulgaHits >= 3) { state.bulgaHits = 0; cooldown(player, BULGA, 160); cue(player, BULGA, player.getY() + .25); }
            }
            // Grants 2 mana when below maximum, at most once per 100 ticks.
            if (has(player, VEIL) && ready(player, VEIL) && Welvenia.getCurrentMp(player) < Welvenia.getMaxMp(player)) {
                Welvenia.setCurrentMp(player, Welvenia.getCurrentMp(player) + 2); cooldown(player, VEIL, 100); cue(player, VEIL, player.getY() + .30);
            }
            // Bone applies on any confirmed hit and Dream only on magic damage; both use the same
            // restraint and keep separate cooldowns.
            if (target.isAlive() && has(player, BONE) && ready(player, BONE)) { restrain(player, target); cooldown(player, BONE, 160); }
            if (target.isAlive() && has(player, DREAM) && WelveniaSkills.isMagicDamage(player) && ready(player, DREAM)) { restrain(player, target); cooldown(player, DREAM, 200); }
            return;
        }
        if (!(target instanceof ServerPlayer player) || !eligible(player) || !hostile(player, source.getEntity())) return;
        State state = state(player); long time = now(player);
        // The attacker is marked as the counter target for 80 ticks. The cue shows only for a new
        // attacker or after the old window lapsed, so repeated hits refresh it silently.
        if (has(player, DAWN) && ready(player, DAWN)) {
            boolean cue = !source.getEntity().getUUID().equals(state.counterTarget) || time > state.counterExpires;
            state.counterTarget = source.getEntity().getUUID(); state.counterExpires = time + 80;
            if (cue) cue(player, DAWN, player.getY() + .50);
        }
        if (has(player, GLASS) && source.is(DamageTypeTags.IS_PROJECTILE) && ready(player, GLASS)) {
            // Syncing right away applies the 12% speed modifier in this tick instead of waiting
            // for the next tick.
            state.glassUntil = time + 60; cooldown(player, GLASS, 200); syncTransient(player, state); cue(player, GLASS, player.getY() + .20);
        }
        // Mercy fires when this hit took health from above 35% to at or below it. With max health
        // 40 the threshold is 14, so a drop from 16 to 12 gives a shield of min(20, 3.2) = 3.2 for
        // 100 ticks.
        Float before = state.healthBefore.remove(source); float threshold = player.getMaxHealth() * .35F;
        if (has(player, MERCY) && before != null && state.snapshotsAt == time && before > threshold && player.getHealth() > 0 && player.getHealth() <= threshold && ready(player, MERCY)) {
            state.mercyRemaining = Math.min(20, player.getMaxHealth() * .08F); state.mercyUntil = time + 100;
            cooldown(player, MERCY, 900); cue(player, MERCY, player.getY() + .35);
        }
    }

    /**
     * Cancelled deaths are skipped. A dying player loses all transient state, and any other entity
     * loses its slow before the Maw check.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        if (event.getEntity() instanceof ServerPlayer player) { clearTransient(player); return; }
        release(event.getEntity()); RESTRAINTS.remove(event.getEntity());
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || !has(player, MAW)
                || !hostile(player, event.getEntity()) || bypass(event.getSource())
                || !ready(player, MAW) || player.getHealth() >= player.getMaxHealth()) return;
        // Heals min(8, 4% of max health) on a qualifying kill, and only when the player is not at
        // full health.
        player.heal(Math.min(8, player.getMaxHealth() * .04F)); cooldown(player, MAW, 100); cue(player, MAW, player.getY() + .20);
    }

    /**
     * Applies a -20% total speed modifier for 40 ticks. Reapplying it replaces the modifier and
     * pushes the expiry later.
     */
    private static void restrain(ServerPlayer player, LivingEntity target) {
        AttributeInstance instance = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (instance == null) return;
        instance.addOrUpdateTransientModifier(new AttributeModifier(SLOW, -.20, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        RESTRAINTS.put(target, new Restraint(new WeakReference<>(player), player.level(), now(player) + 40));
        DustParticleOptions dust = new DustParticleOptions(0xB8ACED, .6F);
        player.level().sendParticles(dust, target.getX(), target.getY() + .15, target.getZ(), 5, .35, .05, .35, 0);
    }

    private static void release(LivingEntity entity) {
        AttributeInstance instance = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (instance != null) instance.removeModifier(SLOW);
    }

    /**
     * Checked on every entity tick. The slow is lifted when the owner is gone or ineligible, the
     * target dies, either one changes level, time runs out, or the owner holds neither Bone nor
     * Dream.
     */
    @SubscribeEvent
    public static void restraintTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        Restraint restraint = RESTRAINTS.get(entity); if (restraint == null) return;
        ServerPlayer player = restraint.owner.get();
        if (player == null || !eligible(player) || !entity.isAlive() || player.level() != restraint.level
                || entity.level() != restraint.level || now(player) >= restraint.until
                || !has(player, BONE) && !has(player, DREAM)) { release(entity); RESTRAINTS.remove(entity); }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Refresh runs once every 20 ticks, while the expiry checks below run every tick.
        if (player.tickCount % 20 == 0) refresh(player);
        State state = STATES.get(player);
        if (state != null) {
            long time = now(player);
            syncTransient(player, state);
            // Stale swing records and health snapshots from earlier ticks are dropped, so they
            // cannot match damage in a later tick.
            if (state.meleeAt != time) state.meleeTarget = null;
            if (state.snapshotsAt != time) state.healthBefore.clear();
        }
        if (!eligible(player) || player.tickCount % 20 != 0) return;
        // Checked every 20 ticks but gated by the 100-tick MANA timer, so bonus mana arrives about
        // every 100 ticks.
        int mana = bonuses(player).mana;
        if (mana > 0 && ready(player, MANA)) { Welvenia.setCurrentMp(player, Welvenia.getCurrentMp(player) + mana); cooldown(player, MANA, 100); }
    }

    /**
     * Cooldowns carry over to the new player entity, but resume health is dropped so it cannot be
     * applied to the respawned entity. The old entity's transient state is cleared.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        CompoundTag source = event.getOriginal().getPersistentData();
        if (source.contains(SAVE)) {
            CompoundTag retained = source.getCompoundOrEmpty(SAVE).copy();
            retained.remove(RESUME_HEALTH);
            event.getEntity().getPersistentData().put(SAVE, retained);
        }
        if (event.getOriginal() instanceof ServerPlayer old) clearTransient(old);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Restraints and state are bound to one level, so both are reset and the bonuses reapplied
        // in the new dimension.
        if (event.getEntity() instanceof ServerPlayer player) { clearTransient(player); refresh(player); }
    }
    /**
     * The saved resume health is removed from the tag before refresh, so it is used at most once.
     * Refresh reapplies the max-health bonus first, so with base 20 and .20 bonus a saved 23 is
     * restored as 23 instead of being clamped to 20.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag saved = player.getPersistentData().getCompoundOrEmpty(SAVE).copy();
            float resume = saved.getFloatOr(RESUME_HEALTH, -1F);
            saved.remove(RESUME_HEALTH);
            player.getPersistentData().put(SAVE, saved);
            refresh(player);
            // Restore health above the vanilla maximum once the artifact bonus is reapplied
            if (player.isAlive() && Float.isFinite(resume) && resume > 0)
                player.setHealth(Math.min(resume, player.getMaxHealth()));
        }
    }
    /**
     * Health is saved only while a health bonus is active. The bonus modifiers are then removed,
     * so the player's stored attributes do not include them.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag saved = player.getPersistentData().getCompoundOrEmpty(SAVE).copy();
            if (player.isAlive() && bonuses(player).health > 0 && Float.isFinite(player.getHealth()))
                saved.putFloat(RESUME_HEALTH, player.getHealth());
            else saved.remove(RESUME_HEALTH);
            player.getPersistentData().put(SAVE, saved);
            clearTransient(player);
            modifier(player, Attributes.MAX_HEALTH, HEALTH, 0); modifier(player, Attributes.MOVEMENT_SPEED, SPEED, 0);
        }
    }
    /**
     * Lifts every slow still in place and empties both maps when the server stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        RESTRAINTS.keySet().forEach(WelveniaArtifactEffects::release); RESTRAINTS.clear(); STATES.clear();
    }

    /**
     * Sent through the player-targeted overload, so only the owning player sees it; a triggered
     * cue is larger and denser than a marking cue.
     */
    private static void threadCue(ServerPlayer player, LivingEntity target, boolean triggered) {
        DustParticleOptions dust = new DustParticleOptions(triggered ? 0xFFE2A6 : 0x75DBDC, triggered ? .72F : .56F);
        // Particles sit at 60% of the target's box height, capped at 1.35 blocks above its feet.
        double height = target.getY() + Math.min(1.35, target.getBbHeight() * .60);
        player.level().sendParticles(player, dust, false, false, target.getX(), height, target.getZ(), triggered ? 7 : 3, triggered ? .28 : .13, .07, triggered ? .28 : .13, 0);
    }

    /**
     * Draws 12 particles in a ring of radius .65 around the player at 30-degree steps, at the
     * given height, coloured with the RGB part of the definition's colour; an unknown id draws
     * nothing.
     */
    private static void cue(ServerPlayer player, String id, double y) {
        WelveniaArtifactContent.Definition definition = WelveniaArtifactContent.find(id); if (definition == null) return;
        DustParticleOptions dust = new DustParticleOptions(definition.color() & 0xFFFFFF, .65F);
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6, radius = .65;
            player.level().sendParticles(dust, player.getX() + radius * Math.cos(angle), y, player.getZ() + radius * Math.sin(angle), 1, 0, 0, 0, 0);
        }
    }

    private WelveniaArtifactEffects() {}
}
