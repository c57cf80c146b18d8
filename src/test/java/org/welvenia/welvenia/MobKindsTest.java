/*
 * Tests each ordinary mob kind in one shared game, on an 81×81 grass floor laid one block under
 * the player at (0.5, 0.5). Mobs come from the `welvenia spawnmob` command or from a spawn egg
 * used on the floor. Before each test every other entity is discarded and the player's effects,
 * fire, health and position are reset. Most tests pin the mob at a fixed offset with `place` while
 * `tickUntil` steps the world one tick at a time, healing the player so each new loss of health
 * marks one landed blow.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Ordinary mobs' own rules, each spawned by its command and fought through ticks and Player.attack. */
class MobKindsTest {
    /**
     * Shared by every test; `clear` undoes what one test leaves behind, but world blocks and
     * persistent data are not reset.
     */
    private static Launcher game;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        ServerLevel level = player.level();
        player.snapTo(0.5, player.getY(), 0.5);
        // The floor is the layer one block below the player's block, from x and z of -40 to 40, so
        // mobs placed up to 40 blocks off still stand on grass.
        int y = player.getBlockY() - 1;
        for (int x = -40; x <= 40; x++)
            for (int z = -40; z <= 40; z++) level.setBlock(new BlockPos(x, y, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @BeforeEach
    void clear() {
        // Iterates a copy, because discarding an entity while iterating the live list would change
        // it underneath the loop.
        for (Entity e : List.copyOf(player.level().entityList())) if (e != player) e.discard();
        player.removeAllEffects();
        player.clearFire();
        player.setHealth(player.getMaxHealth());
        // Yaw and pitch 0 face the player along +Z, the side most tests place their mobs on.
        player.snapTo(0.5, player.getY(), 0.5, 0f, 0f);
    }

    private static <T extends Entity> List<T> all(Class<T> type) {
        // Filters the level's entities by class; `spawn` and `hatch` compare this list before and
        // after to find the new mob.
        return player.level().entityList().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static <T extends Entity> T spawn(String leaf, Class<T> type) {
        List<T> before = all(type);
        // The command must report one spawned mob. `orElseThrow` fails the test if no new entity
        // of the class appeared.
        assertEquals(1, game.command("welvenia spawnmob " + leaf), leaf);
        return all(type).stream().filter(e -> !before.contains(e)).findFirst().orElseThrow();
    }

    private static void place(Entity mob, double dx, double dz) {
        // Offsets from the player's current position at the player's height. It also sets the mob
        // on the ground, so behaviour that needs ground contact keeps running while the mob is
        // pinned.
        mob.snapTo(player.getX() + dx, player.getY(), player.getZ() + dz);
        mob.setOnGround(true);
    }

    /** Ticks one at a time until the condition holds or the limit runs out. */
    private static boolean tickUntil(int limit, BooleanSupplier done, Runnable each) {
        // The condition is checked before each tick, so the method returns true without ticking if
        // it already holds. `each` runs before every tick, and one last check follows the final
        // tick.
        for (int t = 0; t < limit; t++) {
            if (done.getAsBoolean()) return true;
            each.run();
            game.tick(1);
        }
        return done.getAsBoolean();
    }

    /** Beats the mob to death by Player.attack; returns the EXP it gave. */
    private static long kill(LivingEntity mob) {
        long before = PlayerExp.total(player);
        // Strength at amplifier 30 and full health before every swing keep the fight one-sided.
        // The mob is re-placed 1.5 blocks ahead each time, and swings are 11 ticks apart up to
        // 200. Strength is removed afterwards so later damage checks see the player's normal
        // damage.
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100000, 30));
        for (int hits = 0; mob.isAlive() && hits < 200; hits++) {
            player.setHealth(player.getMaxHealth());
            place(mob, 0, 1.5);
            player.attack(mob);
            game.tick(11);
        }
        assertFalse(mob.isAlive(), "killed");
        player.removeEffect(MobEffects.STRENGTH);
        return PlayerExp.total(player) - before;
    }

    private static int dropped(Item item) {
        // Adds up counts over all item entities holding the item, across every stack in the level.
        return all(ItemEntity.class).stream().filter(d -> d.getItem().is(item)).mapToInt(d -> d.getItem().getCount()).sum();
    }

    /** A UUID whose hash falls into bucket (0..99) the mobs read their variant from. */
    private static UUID bucket(int wanted) {
        // Walks UUIDs with a fixed high half and low half 0, 1, 2, … until the hash lands in the
        // wanted bucket. `floorMod` keeps negative hashes in 0..99, so a wanted value outside that
        // range never returns.
        for (long i = 0; ; i++) {
            UUID id = new UUID(0x5eedL, i);
            if (Math.floorMod(id.hashCode(), 100) == wanted) return id;
        }
    }

    /** Saves the mob as the host does when its chunk unloads, then loads a new copy in its place. */
    @SuppressWarnings("unchecked")
    private static <T extends Entity> T reload(T mob) {
        // Writes the mob without its type id, discards the original, then creates a fresh entity
        // of the same type with the LOAD reason, loads the saved data into it and adds it to the
        // level. Problems while saving or loading are discarded rather than reported.
        TagValueOutput saved = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        mob.saveWithoutId(saved);
        mob.discard();
        T copy = (T) mob.getType().create(player.level(), EntitySpawnReason.LOAD);
        copy.load(TagValueInput.create(ProblemReporter.DISCARDING, player.level().registryAccess(), saved.buildResult()));
        player.level().addFreshEntity(copy);
        return copy;
    }

    @Test
    void boarWindsUpBeforeItsChargeHitsAndTheWindupRecruitsAnIdleBoar() {
        // The charger targets the player from 7 blocks ahead. The idle boar, pinned at (6, 8) with
        // no target, can only gain one from the charger's windup.
        WelveniaBoarEntity charger = spawn("boar", WelveniaBoarEntity.class);
        WelveniaBoarEntity idle = spawn("boar", WelveniaBoarEntity.class);
        charger.setTarget(player);
        place(charger, 0, 7);
        place(idle, 6, 8);
        idle.setTarget(null);
        float full = player.getMaxHealth();
        // A one-element array, so the lambda can record that a windup was seen.
        boolean[] wound = {false};
        boolean hit = tickUntil(200, () -> player.getHealth() < full, () -> {
            place(idle, 6, 8);
            // Held at 7 blocks until the charge starts, then snapped 1.2 blocks from the player so
            // the charge can connect within the limit.
            if (!charger.isCharging()) place(charger, 0, 7);
            else charger.snapTo(player.getX(), player.getY(), player.getZ() + 1.2);
            wound[0] |= charger.isChargeWindingUp();
        });
        assertTrue(wound[0], "a windup before the charge");
        assertTrue(hit, "the charge lands");
        assertSame(player, idle.getTarget(), "the windup called the idle boar");
    }

    @Test
    void woundedWolfCallsIdlePackmatesInRangeOnly() {
        // The three wolves stand 2, 10 and 30 blocks out along X, all without targets. Only the
        // one hit by the player is attacked.
        WelveniaWolfEntity hit = spawn("wolf", WelveniaWolfEntity.class);
        WelveniaWolfEntity near = spawn("wolf", WelveniaWolfEntity.class);
        WelveniaWolfEntity far = spawn("wolf", WelveniaWolfEntity.class);
        place(hit, 0, 2);
        place(near, 10, 2);
        place(far, 30, 2);
        for (WelveniaWolfEntity w : List.of(hit, near, far)) w.setTarget(null);
        player.attack(hit);
        assertSame(player, hit.getTarget(), "retaliates");
        assertSame(player, near.getTarget(), "packmate within 15 blocks joins");
        assertNull(far.getTarget(), "a wolf 30 blocks off is not called");
    }

    @Test
    void zombieVariantFromItsUuidSetsItsStatsAndANewTargetPullsIdleAllies() {
        WelveniaZombieEntity armored = spawn("zombie", WelveniaZombieEntity.class);
        armored.setUUID(bucket(1));
        WelveniaZombieEntity ally = spawn("zombie", WelveniaZombieEntity.class);
        // Beyond the zombies' follow range, so neither picks the player on its own.
        place(armored, 0, 60);
        place(ally, 8, 60);
        armored.setTarget(null);
        ally.setTarget(null);
        // The variant checks come after one tick on the UUID from bucket 1: variant 4 with 30 max
        // health and 6 base armor.
        game.tick(1);
        assertEquals(4, armored.getVisualVariant());
        assertEquals(30.0, armored.getMaxHealth(), 1e-6);
        assertEquals(6.0, armored.getAttribute(Attributes.ARMOR).getBaseValue(), 1e-6);
        assertNull(ally.getTarget());
        // A single tick after the new target is enough for the ally 8 blocks away to take the same
        // target.
        armored.setTarget(player);
        game.tick(1);
        assertSame(player, ally.getTarget(), "the groan on a new target calls idle zombies");
    }

    @Test
    void skeletonVariantDecidesItsExp() {
        WelveniaSkeletonEntity veteran = spawn("skeleton", WelveniaSkeletonEntity.class);
        // Bucket 3 gives the veteran (variant 2), worth 14 EXP; bucket 60 gives a plain skeleton
        // worth 10.
        veteran.setUUID(bucket(3));
        assertEquals(2, veteran.getVisualVariant());
        assertEquals(14, kill(veteran));
        WelveniaSkeletonEntity plain = spawn("skeleton", WelveniaSkeletonEntity.class);
        plain.setUUID(bucket(60));
        assertEquals(10, kill(plain));
    }

    @Test
    void toughZombieAndSkeletonVariantsStartAtFullHealth() {
        WelveniaZombieEntity zombie = spawn("zombie", WelveniaZombieEntity.class);
        // Both mobs spawn with their own UUIDs and switch to the tough buckets afterwards. Their
        // health after one tick must match the raised maxima of 30 and 24, not stay at the base
        // values.
        zombie.setUUID(bucket(1));
        WelveniaSkeletonEntity skeleton = spawn("skeleton", WelveniaSkeletonEntity.class);
        skeleton.setUUID(bucket(3));
        game.tick(1);
        assertEquals(30.0, zombie.getHealth(), 1e-6);
        assertEquals(24.0, skeleton.getHealth(), 1e-6);
    }

    @Test
    void banditWindsUpThenItsLungeHitsOnce() {
        WelveniaBanditEntity bandit = spawn("bandit", WelveniaBanditEntity.class);
        bandit.setTarget(player);
        place(bandit, 0, 4);
        boolean[] windup = {false};
        int[] lungeHits = {0};
        float[] last = {player.getHealth()};
        // Ends once a lunge has landed and the bandit is recovering. A health drop counts only
        // while the action is LUNGE, and the player is healed every tick, so one lunge that hit
        // twice would show as 2.
        tickUntil(200, () -> lungeHits[0] > 0 && bandit.getBanditAction() == WelveniaBanditEntity.ACTION_RECOVER, () -> {
            if (player.getHealth() < last[0] && bandit.getBanditAction() == WelveniaBanditEntity.ACTION_LUNGE) {
                assertTrue(windup[0], "a windup before the lunge");
                lungeHits[0]++;
            }
            player.setHealth(player.getMaxHealth());
            last[0] = player.getHealth();
            // Pinned 1.2 blocks ahead, inside lunge reach.
            place(bandit, 0, 1.2);
            windup[0] |= bandit.getBanditAction() == WelveniaBanditEntity.ACTION_WINDUP;
        });
        assertEquals(1, lungeHits[0], "one hit per lunge");
    }

    @Test
    void goblinScoutRaisesItsAlarmAndCallsReinforcementsUnlessKilledFirst() {
        WelveniaGoblinEntity scout = spawn("scout", WelveniaGoblinEntity.class);
        place(scout, 0, 6);
        // The scout is placed 6 blocks ahead and must raise its alarm within 40 ticks;
        // reinforcements then have 140 ticks to appear.
        assertTrue(tickUntil(40, scout::isScoutAlarmActive, () -> {}), "the scout spots the player");
        assertTrue(tickUntil(140, () -> all(WelveniaGoblinEntity.class).size() > 1, () -> {}), "reinforcements come");
        assertEquals(3, all(WelveniaGoblinEntity.class).size(), "two goblins join the scout");
        assertTrue(game.printNewMessages().stream().anyMatch(m -> m.contains("경보를 울렸다")));
        // Calls the per-test reset directly, so the first scout and its reinforcements are gone
        // before the second scout is spawned.
        clear();
        WelveniaGoblinEntity second = spawn("scout", WelveniaGoblinEntity.class);
        place(second, 0, 6);
        assertTrue(tickUntil(40, second::isScoutAlarmActive, () -> {}));
        kill(second);
        assertTrue(game.printNewMessages().stream().anyMatch(m -> m.contains("경보를 끊었다")));
        // 120 ticks after the second scout dies with its alarm up, no goblin may remain or arrive.
        game.tick(120);
        assertEquals(0, all(WelveniaGoblinEntity.class).size(), "no call once the scout is dead");
    }

    @Test
    void frostDemonBoltSlowsThePlayer() {
        WelveniaDemonMinionEntity demon = spawn("demon_frost", WelveniaDemonMinionEntity.class);
        demon.setTarget(player);
        boolean slowed = tickUntil(300, () -> player.hasEffect(MobEffects.SLOWNESS), () -> {
            player.setHealth(player.getMaxHealth());
            // Kept 9 blocks away, so slowness can only come from a bolt at range. The duration cap
            // of 56 ticks tells the bolt apart from a longer effect.
            place(demon, 0, 9);
        });
        assertTrue(slowed, "a frost bolt hit slows");
        assertFalse(player.hasEffect(MobEffects.WEAKNESS), "the bolt, not the curse");
        assertTrue(player.getEffect(MobEffects.SLOWNESS).getDuration() <= 56);
    }

    @Test
    void orcShamanCastsFromRangeAndAWoundedOrcRoarsItsAlliesIntoRage() {
        WelveniaOrcEntity shaman = spawn("orc_shaman", WelveniaOrcEntity.class);
        // The shaman spawns as visual variant 3 and must hurt the player from 8 blocks while in
        // its cast action.
        assertEquals(3, shaman.getVisualVariant());
        shaman.setTarget(player);
        boolean cast = tickUntil(200, () -> player.getHealth() < player.getMaxHealth(), () -> {
            place(shaman, 0, 8);
            shaman.setTarget(player);
        });
        assertTrue(cast, "the shaman's spell reaches 8 blocks");
        assertEquals(WelveniaOrcEntity.ACTION_CAST, shaman.getOrcAction());

        WelveniaOrcEntity grunt = spawn("orc_grunt", WelveniaOrcEntity.class);
        WelveniaOrcEntity ally = spawn("orc_grunt", WelveniaOrcEntity.class);
        place(grunt, 0, 3);
        place(ally, 8, 3);
        grunt.setTarget(player);
        ally.setTarget(null);
        // 80 ticks at full health show the grunt does not rage on its own. Health is then set to
        // 35% of max, below the 40% threshold the assertion names.
        game.tick(80);
        assertFalse(grunt.isRaging());
        grunt.setHealth(grunt.getMaxHealth() * 0.35F);
        assertTrue(tickUntil(5, grunt::isRaging, () -> player.setHealth(player.getMaxHealth())), "roar below 40%");
        assertEquals(WelveniaOrcEntity.ACTION_ROAR, grunt.getOrcAction());
        // The ally, 8 blocks away and untargeted, must both rage and take the grunt's target.
        assertTrue(ally.isRaging(), "the roar enrages allies");
        assertSame(player, ally.getTarget(), "and points them at its target");
    }

    @Test
    void bearGrowlsFirstThenEveryFourthBlowIsASlamAndItDropsHides() {
        WelveniaBearEntity bear = spawn("bear", WelveniaBearEntity.class);
        place(bear, 0, 2.5);
        // One tick after being placed 2.5 blocks away, the bear is already in WARNING.
        game.tick(1);
        assertEquals(WelveniaBearEntity.WARNING, bear.getBearAction(), "spotting the player starts the growl");
        List<Integer> blows = new java.util.ArrayList<>();
        int[] previous = {WelveniaBearEntity.WARNING};
        float full = player.getMaxHealth();
        boolean hurtInWarning = false;
        for (int t = 0; t < 400 && blows.size() < 4; t++) {
            player.setHealth(full);
            place(bear, 0, 2.5);
            game.tick(1);
            int now = bear.getBearAction();
            if (now == WelveniaBearEntity.WARNING && player.getHealth() < full) hurtInWarning = true;
            // Records a blow only on the tick the action changes into SWIPE or SLAM, so a blow
            // that lasts several ticks is counted once. The loop stops after 4 blows or 400 ticks.
            if (now != previous[0] && (now == WelveniaBearEntity.SWIPE || now == WelveniaBearEntity.SLAM)) blows.add(now);
            previous[0] = now;
        }
        assertFalse(hurtInWarning, "no blow during the growl");
        assertEquals(List.of(WelveniaBearEntity.SWIPE, WelveniaBearEntity.SWIPE, WelveniaBearEntity.SWIPE,
                WelveniaBearEntity.SLAM), blows);
        // Killing the bear pays 22 EXP; two ticks later 1 to 3 hides must lie on the ground.
        assertEquals(22, kill(bear));
        game.tick(2);
        int hides = dropped(Welvenia.BEAR_HIDE.get());
        assertTrue(hides >= 1 && hides <= 3, "hides " + hides);
    }

    @Test
    void bulgaGuardTakesLessFromTheFrontAndCountersWithAHook() {
        WelveniaBulgaEntity bulga = spawn("bulga", WelveniaBulgaEntity.class);
        bulga.setTarget(player);
        // The condition never holds, so this simply runs 11 ticks with the bulga pinned 7 blocks
        // out, after which it must still be idle.
        tickUntil(11, () -> false, () -> place(bulga, 0, 7));
        assertEquals(WelveniaBulgaEntity.ACTION_IDLE, bulga.getBulgaAction());
        // The same 20-point blow from the player, open and then into the raised guard.
        float open = blow(bulga);
        // Clears the bulga's hurt cooldown and heals it, so the guarded blow is not swallowed by
        // the previous hit's invulnerability.
        bulga.invulnerableTime = 0;
        bulga.setHealth(bulga.getMaxHealth());
        assertTrue(tickUntil(200, () -> bulga.getBulgaAction() == WelveniaBulgaEntity.ACTION_GUARD, () -> {
            player.setHealth(player.getMaxHealth());
            place(bulga, 0, 5);
        }), "bulga raises its guard at mid range");
        float guarded = blow(bulga);
        // Guarded damage must be above zero but under half the open figure; for example, open 20
        // allows anything below 10.
        assertTrue(guarded > 0 && guarded < open * 0.5F, "open " + open + " guarded " + guarded);
        assertEquals(WelveniaBulgaEntity.ACTION_HEAVY_HOOK, bulga.getBulgaAction(), "the guard turns into a counter hook");
    }

    /** Health a 20-point player blow takes, with the mod's random critical (x1.5) divided out. */
    private static float blow(WelveniaBulgaEntity bulga) {
        // Drains old messages first, so only this blow's action-bar line decides whether it was
        // critical.
        game.printNewMessages();
        float before = bulga.getHealth();
        bulga.hurtServer(player.level(), player.damageSources().playerAttack(player), 20);
        boolean critical = game.printNewMessages().stream().anyMatch(line -> line.startsWith("[action bar] 치명타!"));
        // A critical 20-point blow that took 30 health reports 30 / 1.5 = 20, so open and guarded
        // blows compare on the same footing.
        return (before - bulga.getHealth()) / (critical ? 1.5F : 1F);
    }

    @Test
    void deserterTurnsDesperateAtHalfHealthAndResetsPastItsLeash() {
        WelveniaDeserterKnightEntity knight = spawn("deserter", WelveniaDeserterKnightEntity.class);
        double homeX = knight.getX(), homeZ = knight.getZ();
        player.attack(knight);
        assertSame(player, knight.getTarget());
        // Health at 44% of max, just under the 45% the assertion names, is enough after one tick.
        knight.setHealth(knight.getMaxHealth() * 0.44F);
        game.tick(1);
        assertTrue(knight.isDesperate(), "desperate at 45%");
        // The knight is moved 40 blocks from its post with the player 2 blocks beyond it. A single
        // tick must send it back to its home X, fully healed and no longer desperate.
        knight.snapTo(homeX + 40, knight.getY(), homeZ);
        player.snapTo(homeX + 42, player.getY(), homeZ);
        game.tick(1);
        assertEquals(homeX, knight.getX(), 0.01, "back at its post");
        assertEquals(knight.getMaxHealth(), knight.getHealth(), 1e-3, "healed");
        assertFalse(knight.isDesperate());
    }

    @Test
    void boneSpiderWarnsBeforeItWebsAndGivesUpPastItsLeash() {
        WelveniaForestSpiderEntity spider = spawn("bone_spider", WelveniaForestSpiderEntity.class);
        double homeX = spider.getX(), homeZ = spider.getZ();
        float full = player.getMaxHealth();
        int[] ticks = {0};
        boolean webbed = tickUntil(300, () -> player.hasEffect(MobEffects.SLOWNESS), () -> {
            // For the first 28 ticks of the warning, any health loss fails the test; the spider is
            // held 8 blocks ahead.
            if (ticks[0]++ < 28) assertEquals(full, player.getHealth(), 1e-3, "no attack during the warning");
            place(spider, 0, 8);
        });
        assertTrue(webbed, "the web shot slows");
        // Amplifier 1 is Slowness II.
        assertEquals(1, player.getEffect(MobEffects.SLOWNESS).getAmplifier(), "slowness II in the first phase");
        spider.setHealth(50);
        // Health is dropped to 50 and the spider moved 45 blocks from home, past the 42-block
        // leash the assertion names. After 20 ticks it must have dropped its target and regained
        // some health.
        spider.snapTo(homeX + 45, spider.getY(), homeZ);
        player.snapTo(homeX + 46, player.getY(), homeZ);
        game.tick(20);
        assertNull(spider.getTarget(), "past 42 blocks from home the hunt is called off");
        assertTrue(spider.getHealth() > 50, "and it mends while going home");
    }

    @Test
    void briarSpitterWarnsThenLoosesThreeThornBoltsAndPaysItsRosterExp() {
        WelveniaWildMobEntity briar = spawn("briar_spitter", WelveniaWildMobEntity.class);
        briar.setTarget(player);
        boolean[] warned = {false};
        int[] bolts = {0};
        boolean hurt = tickUntil(300, () -> player.getHealth() < player.getMaxHealth(), () -> {
            place(briar, 0, 6);
            briar.setTarget(player);
            warned[0] |= briar.action() == WelveniaWildMobEntity.WINDUP;
            // Keeps the largest number of thorn bolts seen on any tick; one volley must put
            // exactly three in the air at once.
            bolts[0] = Math.max(bolts[0], all(WelveniaWildThornBoltEntity.class).size());
        });
        assertTrue(warned[0], "a windup before the volley");
        assertTrue(hurt, "a thorn bolt hurts");
        assertEquals(3, bolts[0], "three bolts a volley");
        // The kill must pay exactly the EXP the BRIAR roster entry lists.
        assertEquals(WelveniaWildMobRoster.BRIAR.experience, kill(briar));
        game.tick(2);
        int material = dropped(briar.material());
        assertTrue(material == 1 || material == 2, "material " + material);
    }

    @Test
    void astralMoteTelegraphsItsPierceAndPaysItsOwnExp() {
        BlockPos floor = player.blockPosition().offset(0, -1, 6);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WelveniaAstralMobsContent.MOTE_EGG.get()));
        // Uses the mote's egg on the floor block 6 blocks ahead; `getFirst` relies on `clear`
        // having removed any earlier motes.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        WelveniaAstralMobEntity mote = all(WelveniaAstralMobEntity.class).getFirst();
        mote.setTarget(player);
        boolean[] warned = {false};
        boolean hit = tickUntil(300, () -> player.getHealth() < player.getMaxHealth(), () -> {
            place(mote, 0, 6);
            // Counts as warned only while in PIERCE before its warning time has elapsed, so the
            // telegraph must come before the blow lands.
            warned[0] |= mote.action() == WelveniaAstralMobCombat.PIERCE && mote.elapsed() < WelveniaAstralMobCombat.warning(WelveniaAstralMobCombat.PIERCE);
        });
        assertTrue(warned[0], "the pierce is telegraphed");
        assertTrue(hit, "then it lands");
        // The mote pays 350 EXP.
        assertEquals(350, kill(mote));
    }

    @Test
    void ancientArmorVariantsCarryTheirOwnSwordEffect() {
        WelveniaAncientArmorEntity frost = spawn("armor_frost", WelveniaAncientArmorEntity.class);
        frost.setTarget(player);
        // Each armor is held 2 blocks ahead until it strikes. Frost must leave only Slowness and
        // blood only Weakness, with `clear` in between removing the first armor and its effects.
        assertTrue(tickUntil(300, () -> player.getHealth() < player.getMaxHealth(), () -> place(frost, 0, 2)), "frost armor strikes");
        assertTrue(player.hasEffect(MobEffects.SLOWNESS), "frost slows");
        assertFalse(player.hasEffect(MobEffects.WEAKNESS));
        clear();
        WelveniaAncientArmorEntity blood = spawn("armor_blood", WelveniaAncientArmorEntity.class);
        blood.setTarget(player);
        assertTrue(tickUntil(300, () -> player.getHealth() < player.getMaxHealth(), () -> place(blood, 0, 2)), "blood armor strikes");
        assertTrue(player.hasEffect(MobEffects.WEAKNESS), "blood weakens");
        assertFalse(player.hasEffect(MobEffects.SLOWNESS));
    }

    @Test
    void commandChosenVariantsSurviveASaveAndReload() {
        WelveniaAncientArmorEntity armor = spawn("armor_frost", WelveniaAncientArmorEntity.class);
        WelveniaVillageWraithEntity wraith = spawn("wraith_sad", WelveniaVillageWraithEntity.class);
        WelveniaDemonMinionEntity demon = spawn("demon_frost", WelveniaDemonMinionEntity.class);
        // UUIDs from which each of them would pick variant 0 on its own.
        armor.setUUID(bucket(80));
        wraith.setUUID(bucket(81));
        demon.setUUID(bucket(82));
        game.tick(1);
        armor = reload(armor);
        wraith = reload(wraith);
        demon = reload(demon);
        game.tick(1);
        assertEquals(3, armor.getArmorVariant());
        assertEquals(3, wraith.getWraithVariant());
        assertEquals(2, demon.getDemonVariant());
    }

    /** Uses a spawn egg on the floor six blocks ahead, as a player would. */
    private static <T extends Entity> T hatch(Item egg, Class<T> type) {
        // Works like `spawn`, but through an egg used on the floor 6 blocks ahead. The hand is
        // emptied afterwards, so later attacks in the test are bare-handed.
        List<T> before = all(type);
        BlockPos floor = player.blockPosition().offset(0, -1, 6);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(egg));
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return all(type).stream().filter(e -> !before.contains(e)).findFirst().orElseThrow();
    }

    /** Full health and no hurt cooldown, so every blow the mob lands shows. */
    private static void fresh() {
        player.setHealth(player.getMaxHealth());
        // Resetting the hurt cooldown keeps a second blow from being ignored for landing too soon
        // after the first.
        player.invulnerableTime = 0;
    }

    private static boolean hurt() {
        return player.getHealth() < player.getMaxHealth();
    }


    @Test
    void brassMothTollsItsChimesThreeTimesAfterTheWarningAndDropsAFragment() {
        WelveniaClockEntity moth = spawn("brass_moth", WelveniaClockEntity.class);
        moth.setTarget(player);
        // The moth, held 8 blocks ahead, must begin CHIMES within 60 ticks.
        assertTrue(tickUntil(60, () -> moth.action() == WelveniaClockEntity.CHIMES, () -> place(moth, 0, 8)), "the moth starts its chimes");
        int[] hits = {0};
        boolean[] hurtInWarning = {false};
        // Runs for the chimes' full duration plus 2 ticks or until IDLE. A hit counts as early if
        // it lands while elapsed is at or below the chimes' warning time.
        tickUntil(WelveniaClockPatterns.duration(WelveniaClockEntity.CHIMES) + 2, () -> moth.action() == WelveniaClockEntity.IDLE, () -> {
            if (hurt()) {
                if (moth.elapsed() <= WelveniaClockPatterns.warning(WelveniaClockEntity.CHIMES)) hurtInWarning[0] = true;
                hits[0]++;
            }
            fresh();
            place(moth, 0, 8);
        });
        assertFalse(hurtInWarning[0], "no chime during the warning");
        assertEquals(3, hits[0], "each of the three chimes strikes once");
        assertEquals(WelveniaClockRoster.MOTH.experience, kill(moth));
        game.tick(2);
        // An ordinary clock mob drops exactly one fragment and no refined soul crystal.
        assertEquals(1, dropped(WelveniaClockContent.CLOCK_FRAGMENT.get()), "an ordinary clock mob drops one fragment");
        assertEquals(0, dropped(Welvenia.REFINED_SOUL_CRYSTAL.get()), "crystals only from clock bosses");
    }

    @Test
    void villageWraithWailWeakensLongerForTheAngryVariant() {
        for (String leaf : List.of("wraith_angry", "wraith_sad")) {
            clear();
            WelveniaVillageWraithEntity wraith = spawn(leaf, WelveniaVillageWraithEntity.class);
            wraith.setTarget(player);
            boolean[] bolted = {false};
            // Held 5 blocks ahead; a bolt's slowness must appear before the wail's weakness ends
            // the wait.
            boolean wailed = tickUntil(400, () -> player.hasEffect(MobEffects.WEAKNESS), () -> {
                bolted[0] |= player.hasEffect(MobEffects.SLOWNESS);
                fresh();
                place(wraith, 0, 5);
            });
            assertTrue(bolted[0], leaf + ": a bolt slows before the wail");
            assertTrue(wailed, leaf + ": the wail weakens within 7 blocks");
            assertEquals(WelveniaVillageWraithEntity.WAIL, wraith.getWraithAction());
            int weakness = player.getEffect(MobEffects.WEAKNESS).getDuration();
            assertTrue(player.hasEffect(MobEffects.SLOWNESS), leaf + ": the wail slows too");
            // The wail's weakness duration separates the variants: angry lasts 66 to 100 ticks,
            // sad 56 to 65.
            if (leaf.equals("wraith_angry")) assertTrue(weakness > 65 && weakness <= 100, leaf + " " + weakness);
            else assertTrue(weakness > 55 && weakness <= 65, leaf + " " + weakness);
        }
    }

    @Test
    void frontierDashWindsUpThenHitsOnceWithinItsKindsReach() {
        WelveniaFrontierMobEntity marsh = hatch(Welvenia.MARSH_STALKER_SPAWN_EGG.get(), WelveniaFrontierMobEntity.class);
        WelveniaFrontierMobEntity scarab = hatch(Welvenia.GILDED_SCARAB_SPAWN_EGG.get(), WelveniaFrontierMobEntity.class);
        // 1.5 blocks is inside both reaches; 2.4 only inside the scarab's.
        for (Object[] c : new Object[][] {{marsh, 1.5, true}, {scarab, 2.4, true}, {marsh, 2.4, false}}) {
            WelveniaFrontierMobEntity mob = (WelveniaFrontierMobEntity) c[0];
            double reach = (double) c[1];
            boolean lands = (boolean) c[2];
            WelveniaFrontierMobEntity other = mob == marsh ? scarab : marsh;
            player.removeAllEffects();
            mob.setTarget(player);
            other.setTarget(null);
            assertTrue(tickUntil(200, () -> mob.action() == WelveniaFrontierMobEntity.WINDUP, () -> {
                fresh();
                place(mob, 0, 3);
                place(other, 30, 30);
            }), "the dash is wound up");
            boolean[] hurtInWindup = {false};
            // Waits at most the mob's warning plus one tick for STRIKE, still 3 blocks away; any
            // health loss in this span counts as a blow during the windup.
            tickUntil(mob.warning() + 1, () -> mob.action() == WelveniaFrontierMobEntity.STRIKE, () -> {
                hurtInWindup[0] |= hurt();
                fresh();
                place(mob, 0, 3);
                place(other, 30, 30);
            });
            assertFalse(hurtInWindup[0], "no blow during the windup");
            int[] hits = {0};
            // Moves the mob to the case's distance and counts each tick's health loss until it
            // recovers, at most 20 ticks.
            tickUntil(20, () -> mob.action() == WelveniaFrontierMobEntity.RECOVER, () -> {
                if (hurt()) hits[0]++;
                fresh();
                place(mob, 0, reach);
                place(other, 30, 30);
            });
            // `tickUntil` returns as soon as RECOVER is seen, before the loop counts damage from
            // the last tick, so this picks up a blow that landed on that tick.
            if (hurt()) hits[0]++;
            assertEquals(lands ? 1 : 0, hits[0], mob.getType() + " at " + reach);
            assertEquals(lands && mob == marsh, player.hasEffect(MobEffects.SLOWNESS), "only the marsh stalker's dash slows");
            fresh();
            // Waits for the mob to return to IDLE and drops its target, so the next case starts
            // from a quiet mob.
            tickUntil(40, () -> mob.action() == WelveniaFrontierMobEntity.IDLE, () -> place(mob, 0, 3));
            mob.setTarget(null);
        }
        assertEquals(55, kill(scarab));
        game.tick(2);
        int carapace = dropped(Welvenia.GILDED_CARAPACE.get());
        assertTrue(carapace == 1 || carapace == 2, "carapace " + carapace);
    }

    @Test
    void cinderAcolyteBurstFallsWhereThePlayerStoodWhenItBegan() {
        WelveniaFrontierMobEntity cinder = hatch(Welvenia.CINDER_ACOLYTE_SPAWN_EGG.get(), WelveniaFrontierMobEntity.class);
        cinder.setTarget(player);
        // Two rounds: first the player steps 3 blocks along +X after the ground is marked, then
        // stays in place. The acolyte is pinned 10 blocks along +Z throughout.
        for (double step : new double[] {3.0, 0.0}) {
            assertTrue(tickUntil(200, () -> cinder.action() == WelveniaFrontierMobEntity.WINDUP, () -> {
                fresh();
                place(cinder, 0, 10);
            }), "the acolyte marks the ground from 10 blocks");
            player.snapTo(0.5 + step, player.getY(), 0.5);
            boolean[] burnt = {false};
            tickUntil(cinder.warning() + 2, () -> cinder.action() == WelveniaFrontierMobEntity.RECOVER, () -> {
                burnt[0] |= hurt();
                fresh();
                cinder.snapTo(0.5, player.getY(), 10.5);
            });
            if (step > 0) {
                assertFalse(burnt[0] || hurt(), "stepping out of the ring dodges the burst");
                assertFalse(player.isOnFire());
                // Puts the player back at the centre, so the second round's ring is marked where
                // the player stands.
                player.snapTo(0.5, player.getY(), 0.5);
            } else {
                assertTrue(burnt[0] || hurt(), "standing in the ring is burnt");
                assertTrue(player.isOnFire(), "and set alight");
            }
        }
    }

    @Test
    void starDeerChargesOnlyAfterItsLockAndOnlyItsOwnerCanHurtIt() {
        WelveniaStarDeerEntity deer = hatch(WelveniaObservatoryContent.STAR_DEER_EGG.get(), WelveniaStarDeerEntity.class);
        assertEquals(player.getUUID(), deer.encounterOwner(), "the egg binds the deer to its user");
        float full = deer.getHealth();
        // Generic damage has no attacker, so no owner: `hurtServer` must return false and leave
        // health unchanged.
        assertFalse(deer.hurtServer(player.level(), player.damageSources().generic(), 20), "damage from no owner is ignored");
        assertEquals(full, deer.getHealth(), 1e-6);
        assertTrue(tickUntil(60, () -> deer.action() == WelveniaStarDeerEntity.CHARGE, () -> deer.setOnGround(true)), "the deer lowers its horns");
        int[] hits = {0};
        boolean[] early = {false};
        // Counts hits until the deer is IDLE, allowing END plus 5 ticks. A hit counts as early if
        // the action tick is still below RUSH.
        tickUntil(WelveniaStarDeerEntity.END + 5, () -> deer.action() == WelveniaStarDeerEntity.IDLE, () -> {
            if (hurt()) {
                early[0] |= deer.actionTick() < WelveniaStarDeerEntity.RUSH;
                hits[0]++;
            }
            fresh();
            deer.setOnGround(true);
        });
        assertFalse(early[0], "no blow before the rush");
        assertEquals(1, hits[0], "the rush hits once");
        // The deer started 6 blocks along +Z, so ending with a lower Z than the player means it
        // ran through and past.
        assertTrue(deer.getZ() < player.getZ(), "and runs on past the player");
        player.attack(deer);
        assertTrue(deer.getHealth() < full, "its owner can hurt it");
    }

    @Test
    void slimeKeepsItsOwnStatsAtSizeTwoAndDropsGel() {
        WelveniaSlimeEntity slime = spawn("slime", WelveniaSlimeEntity.class);
        // At size 2 the slime keeps its own stats, 8 health and 0.22 speed, and the kill leaves 1
        // or 2 gel.
        assertEquals(2, slime.getSize());
        assertEquals(8.0, slime.getMaxHealth(), 1e-6, "not the size-derived 4");
        assertEquals(8.0, slime.getHealth(), 1e-6);
        assertEquals(0.22, slime.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue(), 1e-6);
        kill(slime);
        game.tick(2);
        int gel = dropped(Welvenia.SLIME_GEL.get());
        assertTrue(gel == 1 || gel == 2, "gel " + gel);
    }
}
