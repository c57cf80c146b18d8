/*
 * Assigns each enemy a Profile of id, level and rank, then uses it to scale damage in both
 * directions. profile() resolves an entity through a fixed order of checks: special entity
 * classes, then rosters, then the boss table, then a fallback level map. attacker() applies the
 * same lookup to whichever living entity a damage source names. incoming() caps damage or hands it
 * off when a player is hit; for a profiled monster it divides the damage by durability and
 * multiplies it by legacyHealthScale, and encounterDamage divides by that same scale. Profile's
 * durability, pressure and penetration grow linearly with level per rank, with fixed values for
 * lucerina, eremia and endgame bosses.
 */
package org.welvenia.welvenia;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Gradual monster progression for every native and associated enemy encounter. */
public final class WelveniaEnemyBalance {
    public enum Rank { COMMON, ELITE, MINIBOSS, BOSS }
    /**
     * Tuning values derived only from id, level and rank, so two profiles with equal fields always
     * give equal numbers.
     */
    public record Profile(String id, int level, Rank rank) {
        /**
         * Requires both the BOSS rank and the exact id, so a non-boss profile named lucerina falls
         * through to the normal curves.
         */
        private boolean lucerina() { return rank == Rank.BOSS && id.equals("lucerina"); }
        /**
         * The awakened bound form is always profiled as lucerina at level 80, so it always counts
         * as the veil trial.
         */
        private boolean veilTrial() { return lucerina() && level >= 80; }

        /**
         * Lucerina is excluded so that its own fixed values take precedence; for example, a BOSS
         * at level 70 with any other id is endgame.
         */
        public boolean endgameBoss() { return rank == Rank.BOSS && level >= 70 && !lucerina(); }

        public float durability() {
            // Checked in a fixed order: lucerina, then eremia, then endgame bosses, then the
            // per-rank curve.
            if (lucerina()) return veilTrial() ? 2.00F : 1.30F;
            if (id.equals("eremia")) return 1.85F;
            if (endgameBoss()) return 2.00F;
            return switch (rank) {
                // For example, a COMMON at level 10 gets 1.10 + 10 × 0.023 = 1.33, and an ELITE at
                // level 28 gets 1.20 + 0.728 = 1.928.
                case COMMON -> 1.10F + level * 0.023F;
                case ELITE -> 1.20F + level * 0.026F;
                case MINIBOSS -> 1.15F + level * 0.014F;
                case BOSS -> 1.25F + level * 0.012F;
            };
        }

        /** Boss titles can raise pressure above the curve; endgame bosses stay capped. */
        public float pressure() {
            if (lucerina()) return veilTrial() ? 5.20F : 1.92F;
            if (id.equals("eremia")) return 4.60F;
            // For example, a COMMON at level 10 gives 1.10 + 0.58 = 1.68, and a BOSS at level 50
            // gives 1.40 + 3.00 = 4.40.
            float curve = switch (rank) {
                case COMMON -> 1.10F + level * 0.058F;
                case ELITE -> 1.20F + level * 0.060F;
                case MINIBOSS -> 1.30F + level * 0.060F;
                case BOSS -> 1.40F + level * 0.060F;
            };
            WelveniaBalance.Boss title = WelveniaBalance.boss(id);
            // A boss-table entry can only raise the curve, never lower it.
            float scaling = title == null ? curve : Math.max(curve, title.damageMultiplier());
            // The cap applies only to endgame bosses; a level-80 BOSS has a curve of 1.40 + 4.80 =
            // 6.20, which is capped to 5.20.
            return endgameBoss() ? Math.min(scaling, 5.20F) : scaling;
        }

        public float penetration() {
            if (lucerina()) return veilTrial() ? 0.40F : 0.12F;
            if (id.equals("eremia")) return 0.32F;
            if (endgameBoss()) return 0.38F;
            return switch (rank) {
                // Each rank has its own ceiling; COMMON reaches its 0.42 cap at level 70, because
                // 70 × 0.006 = 0.42.
                case COMMON -> Math.min(0.42F, level * 0.006F);
                case ELITE -> Math.min(0.46F, 0.02F + level * 0.006F);
                case MINIBOSS -> Math.min(0.48F, 0.04F + level * 0.006F);
                case BOSS -> Math.min(0.50F, 0.08F + level * 0.006F);
            };
        }
    }

    /**
     * Fallback levels for ids not matched by entity class, roster or boss table. Lookup is by
     * exact registry path, and the entries are not in level order.
     */
    private static final Map<String, Integer> COMMON_LEVELS = Map.ofEntries(
            Map.entry("slime", 1), Map.entry("boar", 2), Map.entry("wolf", 4),
            Map.entry("goblin", 6), Map.entry("zombie", 8), Map.entry("skeleton", 10),
            Map.entry("bandit", 14), Map.entry("bear", 16), Map.entry("orc", 18),
            Map.entry("village_wraith", 22), Map.entry("demon_minion", 26), Map.entry("ancient_armor", 28),
            Map.entry("marsh_stalker", 20), Map.entry("cinder_acolyte", 30), Map.entry("gilded_scarab", 42),
            Map.entry("belltower_wraith_echo", 10));

    private WelveniaEnemyBalance() {}

    /**
     * Returns null for necromancer soldiers, entity types outside the welvenia namespace and ids
     * with no known level. The checks run in order, so the first matching branch wins.
     */
    public static Profile profile(LivingEntity monster) {
        // Runs before the namespace check, so necromancer soldiers never get a profile whatever
        // their type.
        if (WelveniaSkills.isNecromancerSoldier(monster)) return null;
        Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(monster.getType());
        if (!type.getNamespace().equals("welvenia")) return null;
        String id = type.getPath();
        // The awakened bound veil-trial form is reported under the lucerina id at level 80,
        // whatever its registry path is.
        if (boundAwakened(monster)) {
            return new Profile("lucerina", 80, Rank.BOSS);
        }
        // These four classes get a fixed level 80 and keep their registry path as the id.
        if (monster instanceof WelveniaPrimeBelgrasEntity) return new Profile(id, 80, Rank.BOSS);
        if (monster instanceof WelveniaStarDeerEntity) return new Profile(id, 80, Rank.COMMON);
        if (monster instanceof WelveniaOrbelEntity) return new Profile(id, 80, Rank.MINIBOSS);
        if (monster instanceof WelveniaQueensAspectEntity) return new Profile(id, 80, Rank.BOSS);
        // These branches only rename the id and do not return, so the canonical name flows into
        // the Lucerina, roster and boss-table checks below.
        if (WelveniaGrukBoss.isGruk(monster)) id = "gruk";
        else if (WelveniaBellWraithBoss.isBoss(monster)) id = "belltower_wraith";
        else if (monster instanceof WelveniaDemonBossEntity demon) {
            id = WelveniaDemonBossProfile.id(demon.getProfile());
        }
        // A veil-trial Lucerina is pinned to level 80 BOSS; its Profile counts as the veil trial
        // only if the id here is lucerina.
        if (monster instanceof WelveniaLucerinaEntity lucerina && lucerina.isVeilTrial()) {
            return new Profile(id, 80, Rank.BOSS);
        }
        // Level comes from the entity's tier. Wardens are MINIBOSS, starbound_sentinel is ELITE
        // and every other astral mob is COMMON.
        if (monster instanceof WelveniaAstralMobEntity astral) {
            return new Profile(id, astral.levelTier(), astral.isWarden()
                    ? Rank.MINIBOSS : id.equals("starbound_sentinel") ? Rank.ELITE : Rank.COMMON);
        }
        if (monster instanceof WelveniaClockEntity clock) {
            WelveniaClockRoster roster = clock.kind();
            // EORAN alone is BOSS; any other roster flagged as a boss becomes MINIBOSS.
            Rank rank = roster == WelveniaClockRoster.EORAN ? Rank.BOSS
                    : roster.boss() ? Rank.MINIBOSS : Rank.COMMON;
            return new Profile(id, roster.level, rank);
        }
        if (monster instanceof WelveniaAftermathEntity aftermath) {
            WelveniaAftermathRoster role = WelveniaAftermathContent.kind(aftermath.getType());
            // Boss roles use the top of their level range, and others use the integer midpoint;
            // for example, levels 10 to 15 give (10 + 15) / 2 = 12.
            return new Profile(id, role.boss ? role.maxLevel : (role.minLevel + role.maxLevel) / 2,
                    role.boss ? Rank.MINIBOSS : role == WelveniaAftermathRoster.TROLL
                            ? Rank.ELITE : Rank.COMMON);
        }
        if (monster instanceof WelveniaWildMobEntity wild) {
            WelveniaWildMobRoster role = wild.kind();
            // Integer midpoint of the roster's range; only CRYSTALBACK is ranked ELITE.
            return new Profile(id, (role.minLevel + role.maxLevel) / 2,
                    role == WelveniaWildMobRoster.CRYSTALBACK ? Rank.ELITE : Rank.COMMON);
        }

        WelveniaBalance.Boss boss = WelveniaBalance.boss(id);
        if (boss != null) {
            // Only the listed ids are full bosses; any other entry in the boss table is ranked
            // MINIBOSS.
            Rank rank = switch (id) {
                case "lucerina", "letheia", "belgras", "grimos", "arteon", "vaelith",
                        "ivelia", "pride_idol", "astral_sentinel", "wrath_warlord", "nerakh",
                        "eremia", "dawn_vanguard" -> Rank.BOSS;
                default -> Rank.MINIBOSS;
            };
            return new Profile(id, boss.level(), rank);
        }
        if (id.equals("forest_spider")) {
            return new Profile(id, 5, Rank.MINIBOSS);
        }
        // Unknown ids yield null. Among the map entries, only ancient_armor and gilded_scarab are
        // ELITE.
        Integer level = COMMON_LEVELS.get(id);
        return level == null ? null : new Profile(id, level,
                id.equals("ancient_armor") || id.equals("gilded_scarab")
                        ? Rank.ELITE : Rank.COMMON);
    }

    public static Profile attacker(DamageSource source) {
        // Prefers the responsible entity over the direct one. If the responsible entity is living
        // but has no profile, this returns null without trying the direct entity.
        if (source.getEntity() instanceof LivingEntity living) return profile(living);
        return source.getDirectEntity() instanceof LivingEntity direct ? profile(direct) : null;
    }

    /**
     * Builds a new source that keeps only the damage type of the original, with the given direct
     * entity and actor.
     */
    public static DamageSource attributed(DamageSource source, Entity direct, LivingEntity actor) {
        return new DamageSource(source.typeHolder(), direct, actor);
    }

    /** Ratio of the entity's max health to the health its encounter is balanced for. */
    static float legacyHealthScale(LivingEntity target) {
        // A fixed ratio, independent of the entity's current max health.
        if (target instanceof WelveniaPrimeBelgrasEntity) return 10f / 56f;
        if (target instanceof WelveniaQueensAspectEntity queen) {
            return WelveniaQueenVitality.internalScale(queen);
        }
        // For example, an Orbel with 480 max health gets 480 / 1920 = 0.25.
        if (target instanceof WelveniaOrbelEntity) return target.getMaxHealth() / 1920f;
        if (target instanceof WelveniaLucerinaEntity lucerina && lucerina.isVeilTrial()) {
            return target.getMaxHealth() / WelveniaLucerinaTrial.DESIGN_HEALTH;
        }
        // These classes keep a scale of 1, so their damage is never rescaled here.
        if (target instanceof WelveniaVaelithEntity || target instanceof WelveniaIveliaEntity
                || target instanceof WelveniaPrideEntity || target instanceof WelveniaAstralEntity
                || target instanceof WelveniaWrathEntity || target instanceof WelveniaNerakhEntity
                || target instanceof WelveniaEremiaEntity || target instanceof WelveniaDawnEntity
                || target instanceof WelveniaClockEntity) {
            return 1f;
        }
        Profile profile = profile(target);
        WelveniaBalance.Boss boss = profile == null ? null : WelveniaBalance.boss(profile.id());
        // Clamped to at most 1. For example, 200 max health against a table health of 800 gives
        // 0.25, and health above the table value gives 1.
        return boss == null ? 1f : Math.min(1f, target.getMaxHealth() / (float) boss.health());
    }

    public static float incoming(LivingEntity target, DamageSource source, float incoming) {
        // Any non-execution hit from the awakened veil-trial form is capped at 55% of the player's
        // max health; for example, 20 max health caps a hit at 11.
        if (target instanceof ServerPlayer && boundAwakened(source.getEntity())
                && !source.is(WelveniaLucerinaTrial.EXECUTION_DAMAGE)) {
            return Math.min(incoming, target.getMaxHealth() * 0.55F);
        }
        // The same 55% cap applies to hits from a veil-trial Lucerina.
        if (target instanceof ServerPlayer && source.getEntity() instanceof WelveniaLucerinaEntity lucerina
                && lucerina.isVeilTrial() && !source.is(WelveniaLucerinaTrial.EXECUTION_DAMAGE)) {
            return Math.min(incoming, target.getMaxHealth() * 0.55F);
        }
        // All other damage to players is handled by the endgame gear rules, so monster profiles
        // never apply to players.
        if (target instanceof ServerPlayer player) {
            return WelveniaEndgameGear.incoming(player, source, incoming);
        }
        Profile profile = profile(target);
        if (profile == null) return incoming;
        // Damage tagged as bypassing invulnerability skips durability but is still rescaled by the
        // health scale.
        float reduction = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) ? 1f : profile.durability();
        // For example, 20 incoming damage with durability 2 and scale 0.25 gives 20 / 2 × 0.25 =
        // 2.5.
        return incoming / reduction * legacyHealthScale(target);
    }

    public static float encounterDamage(LivingEntity target, float base) {
        // The inverse of the scale applied in incoming; for example, a base of 5 with scale 0.25
        // becomes 20.
        return base / legacyHealthScale(target);
    }

    private static boolean boundAwakened(Entity source) {
        // A null source simply fails the instanceof test and yields false.
        return source instanceof WelveniaAwakenedLucerinaEntity awakened && awakened.isVeilTrial();
    }
}
