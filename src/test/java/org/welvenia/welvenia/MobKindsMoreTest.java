package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** More ordinary mobs' own rules: clock mobs, village wraith, frontier mobs, star deer, slime. */
class MobKindsMoreTest {
    private static Launcher game;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        ServerLevel level = player.level();
        player.snapTo(0.5, player.getY(), 0.5);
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
        for (Entity e : List.copyOf(player.level().entityList())) if (e != player) e.discard();
        player.removeAllEffects();
        player.clearFire();
        player.setHealth(player.getMaxHealth());
        player.snapTo(0.5, player.getY(), 0.5, 0f, 0f);
    }

    private static <T extends Entity> List<T> all(Class<T> type) {
        return player.level().entityList().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static <T extends Entity> T spawn(String leaf, Class<T> type) {
        List<T> before = all(type);
        assertEquals(1, game.command("welvenia spawnmob " + leaf), leaf);
        return all(type).stream().filter(e -> !before.contains(e)).findFirst().orElseThrow();
    }

    /** Uses a spawn egg on the floor six blocks ahead, as a player would. */
    private static <T extends Entity> T hatch(Item egg, Class<T> type) {
        List<T> before = all(type);
        BlockPos floor = player.blockPosition().offset(0, -1, 6);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(egg));
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return all(type).stream().filter(e -> !before.contains(e)).findFirst().orElseThrow();
    }

    private static void place(Entity mob, double dx, double dz) {
        mob.snapTo(player.getX() + dx, player.getY(), player.getZ() + dz);
        mob.setOnGround(true);
    }

    /** Ticks one at a time until the condition holds or the limit runs out. */
    private static boolean tickUntil(int limit, BooleanSupplier done, Runnable each) {
        for (int t = 0; t < limit; t++) {
            if (done.getAsBoolean()) return true;
            each.run();
            game.tick(1);
        }
        return done.getAsBoolean();
    }

    /** Full health and no hurt cooldown, so every blow the mob lands shows. */
    private static void fresh() {
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = 0;
    }

    private static boolean hurt() {
        return player.getHealth() < player.getMaxHealth();
    }

    private static long totalExp() {
        CompoundTag data = player.getPersistentData();
        int level = data.getIntOr("welvenia_level", 1);
        long total = data.getIntOr("welvenia_exp", 0);
        for (int l = 1; l < level; l++) total += 100 + (l - 1) * 50;
        return total;
    }

    /** Beats the mob to death by Player.attack; returns the EXP it gave. */
    private static long kill(LivingEntity mob) {
        long before = totalExp();
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100000, 30));
        for (int hits = 0; mob.isAlive() && hits < 200; hits++) {
            player.setHealth(player.getMaxHealth());
            place(mob, 0, 1.5);
            player.attack(mob);
            game.tick(11);
        }
        assertFalse(mob.isAlive(), "killed");
        player.removeEffect(MobEffects.STRENGTH);
        return totalExp() - before;
    }

    private static int dropped(Item item) {
        return all(ItemEntity.class).stream().filter(d -> d.getItem().is(item)).mapToInt(d -> d.getItem().getCount()).sum();
    }

    @Test
    void brassMothTollsItsChimesThreeTimesAfterTheWarningAndDropsAFragment() {
        WelveniaClockEntity moth = spawn("brass_moth", WelveniaClockEntity.class);
        moth.setTarget(player);
        assertTrue(tickUntil(60, () -> moth.action() == WelveniaClockEntity.CHIMES, () -> place(moth, 0, 8)), "the moth starts its chimes");
        int[] hits = {0};
        boolean[] hurtInWarning = {false};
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
            tickUntil(mob.warning() + 1, () -> mob.action() == WelveniaFrontierMobEntity.STRIKE, () -> {
                hurtInWindup[0] |= hurt();
                fresh();
                place(mob, 0, 3);
                place(other, 30, 30);
            });
            assertFalse(hurtInWindup[0], "no blow during the windup");
            int[] hits = {0};
            tickUntil(20, () -> mob.action() == WelveniaFrontierMobEntity.RECOVER, () -> {
                if (hurt()) hits[0]++;
                fresh();
                place(mob, 0, reach);
                place(other, 30, 30);
            });
            if (hurt()) hits[0]++;
            assertEquals(lands ? 1 : 0, hits[0], mob.getType() + " at " + reach);
            assertEquals(lands && mob == marsh, player.hasEffect(MobEffects.SLOWNESS), "only the marsh stalker's dash slows");
            fresh();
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
        assertFalse(deer.hurtServer(player.level(), player.damageSources().generic(), 20), "damage from no owner is ignored");
        assertEquals(full, deer.getHealth(), 1e-6);
        assertTrue(tickUntil(60, () -> deer.action() == WelveniaStarDeerEntity.CHARGE, () -> deer.setOnGround(true)), "the deer lowers its horns");
        int[] hits = {0};
        boolean[] early = {false};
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
        assertTrue(deer.getZ() < player.getZ(), "and runs on past the player");
        player.attack(deer);
        assertTrue(deer.getHealth() < full, "its owner can hurt it");
    }

    @Test
    void slimeKeepsItsOwnStatsAtSizeTwoAndDropsGel() {
        WelveniaSlimeEntity slime = spawn("slime", WelveniaSlimeEntity.class);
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
