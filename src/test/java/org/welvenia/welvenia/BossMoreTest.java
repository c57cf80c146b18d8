/*
 * Each test fights one boss from spawn to death in a fresh game started and stopped around it.
 * `game` and `player` are static so the static helpers can reach them, and they are reassigned
 * before every test. `holdEscape` closes the open cinematic scene. `waitFor` ticks while keeping
 * the player healed. `count` sums the drops within 40 blocks. Java picks the most specific `hit`
 * overload: Arteon's returns the damage with criticals divided out, Ivelia's strikes her where she
 * stands, and every other boss goes through `hit(LivingEntity)`, which brings the target three
 * blocks ahead. `floorFight` holds the shared script for the Eremia and Nerakh tests.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import net.minecraft.network.chat.Component;

/**
 * Boss fights with their own rules (Arteon's relics, Letheia's sloth, Ivelia's effigies, the
 * phase floors of Eremia and Nerakh, Pride's wyrm, Vaelith's phases, the Sleepless One's frenzy and leap, the ancient bear's
 * charge, Eoran and the clockwork warden),
 * each from its spawn to its death in a fresh game.
 */
class BossMoreTest {
    private static Launcher game;
    private static ServerPlayer player;

    @BeforeEach
    void start() {
        game = Launcher.start();
        player = game.player();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private static void holdEscape() {
        game.minecraft().holdKey(256);
        game.tick(12);
        game.minecraft().releaseKey(256);
        // One extra tick after the release, so checks made right after see a tick that ran with
        // the key up.
        game.tick(1);
    }

    /** One real blow; returns the health he lost without the mod's own critical roll (x1.5). */
    private static float hit(WelveniaArteonEntity arteon) {
        // Full health first, so his counterattacks never end the test early.
        player.setHealth(player.getMaxHealth());
        arteon.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        float before = arteon.getHealth();
        // Drains old messages, so the critical check below sees only this blow's lines.
        game.printNewMessages();
        player.attack(arteon);
        boolean critical = game.printNewMessages().stream().anyMatch(line -> line.startsWith("[action bar] 치명타!"));
        // A critical blow is divided by 1.5: losing 12 health on a critical returns 8, the same as
        // a plain blow.
        return (before - arteon.getHealth()) / (critical ? 1.5F : 1F);
    }

    private static List<WelveniaArteonRelicEntity> relics() {
        // Relics are searched within 40 blocks of the player.
        return player.level().getEntitiesOfClass(WelveniaArteonRelicEntity.class, player.getBoundingBox().inflate(40));
    }

    @Test
    void phaseTwoAtSixtyPercentBringsTheRelicsWhichShieldHimUntilBrokenThenTheFeatherDropsOnce() {
        // Resistance at amplifier 4 for the whole test, so the player can stand through the boss's
        // attacks.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        long exp = PlayerExp.total(player);
        assertEquals(1, game.command("welvenia spawnmob arteon"));
        WelveniaArteonEntity arteon = player.level().getEntitiesOfClass(WelveniaArteonEntity.class, player.getBoundingBox().inflate(40)).getFirst();
        arteon.getAttribute(Attributes.ARMOR).setBaseValue(0.0); // his hits compare, and a critical divides out, without armor's curve
        arteon.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        // Two ticks for him to notice the player and start the intro.
        game.tick(2);
        assertEquals(1, arteon.getStoryScene(), "the intro opens when he finds a target");
        holdEscape();
        assertEquals(0, arteon.getStoryScene());

        float max = arteon.getMaxHealth();
        // One point above 60%, so the next real blow crosses the threshold.
        arteon.setHealth(max * .60F + 1F);
        float plain = hit(arteon);
        assertTrue(plain > 1F, "a full hit lands: " + plain);
        game.tick(1);
        assertEquals(2, arteon.getBossPhase(), "at 60% he turns to phase two");
        assertEquals(2, arteon.getStoryScene());
        holdEscape();

        // Phase two's cycle starts at index 4: the blade sweep, then the relic square.
        for (int t = 0; t < 400 && relics().isEmpty(); t++) {
            player.setHealth(player.getMaxHealth());
            game.tick(1);
        }
        List<WelveniaArteonRelicEntity> relics = relics();
        assertEquals(4, relics.size(), "four relics at the square's corners");
        // Eleven ticks clear the hurt window left by the previous blow, so the next hit lands in
        // full.
        game.tick(11);
        float shielded = hit(arteon);
        // Tolerance is 2% of the plain blow: if `plain` is 20, the shielded blow must be 12 ± 0.4.
        assertEquals(plain * .60F, shielded, plain * .02F, "relics alive: his hits are cut to 60%");

        // The relics live 160 ticks; each is broken with one real blow.
        for (WelveniaArteonRelicEntity relic : relics) {
            // Dropped to 1 health, so a single blow is enough to break each relic.
            relic.setHealth(1F);
            player.attack(relic);
            assertFalse(relic.isAlive());
        }
        game.tick(11);
        float exposed = hit(arteon);
        // With `plain` at 20 the exposed blow must be 25 ± 0.4.
        assertEquals(plain * 1.25F, exposed, plain * .02F, "the last relic broken leaves him exposed");

        game.tick(11);
        arteon.setHealth(1F);
        hit(arteon);
        assertFalse(arteon.isAlive());
        game.tick(5);
        int feathers = 0;
        // Counts feathers across every item stack within 40 blocks.
        for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(40)))
            if (item.getItem().is(Welvenia.BROKEN_ANGEL_FEATHER.get())) feathers += item.getItem().getCount();
        assertEquals(1, feathers);
        assertEquals(3000, PlayerExp.total(player) - exp, "the boss table's reward");
    }

    private static int count(Item item) {
        int n = 0;
        for (ItemEntity drop : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(40)))
            if (drop.getItem().is(item)) n += drop.getItem().getCount();
        return n;
    }

    @Test
    void herBlowsStackSlothUntilItBreaksIntoBlindnessThenSeventyAndThirtyPercentTurnHerPhases() {
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        long exp = PlayerExp.total(player);
        // Base speed before any sloth, used to check the 4% cut: 0.1 becomes 0.096.
        double speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        assertEquals(1, game.command("welvenia spawnmob letheia"));
        WelveniaLetheiaEntity letheia = player.level().getEntitiesOfClass(WelveniaLetheiaEntity.class, player.getBoundingBox().inflate(40)).getFirst();
        letheia.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        game.tick(2);
        assertEquals(1, letheia.getStoryScene(), "the intro opens when she finds a target");
        holdEscape();
        assertEquals(0, letheia.getStoryScene());

        // Phase one opens with the dream lash (stage 1): one stack of sloth, 4% slower once the
        // lash's own slowness is gone.
        assertTrue(waitFor(() -> WelveniaLetheiaSlothEffect.stacks(player) > 0, 200));
        assertEquals(1, letheia.getMotion());
        assertEquals(1, WelveniaLetheiaSlothEffect.stacks(player));
        // Slowness is removed so that only the sloth's speed modifier is measured.
        player.removeEffect(MobEffects.SLOWNESS);
        assertEquals(speed * .96, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);

        float max = letheia.getMaxHealth();
        // One point above 70%; this call resolves to `hit(LivingEntity)`, which brings her three
        // blocks ahead.
        letheia.setHealth(max * .70F + 1F);
        hit(letheia);
        assertEquals(2, letheia.getLetheiaPhase(), "at 70% she turns to phase two");
        assertEquals(2, letheia.getStoryScene());
        holdEscape();
        // Clears phase one's sloth, so phase two's stacks build from zero to the break.
        player.removeEffect(Welvenia.LETHEIA_SLOTH);
        // Phase two starts at stage 5, whose dream zone keeps adding stacks: the third breaks
        // into slowness III, blindness and weakness and clears the sloth.
        assertTrue(waitFor(() -> player.hasEffect(MobEffects.BLINDNESS), 300));
        assertEquals(0, WelveniaLetheiaSlothEffect.stacks(player));
        // Amplifier 2 is Slowness III.
        assertEquals(2, player.getEffect(MobEffects.SLOWNESS).getAmplifier());
        assertTrue(player.hasEffect(MobEffects.WEAKNESS));

        // One point above 30%, so the next blow crosses into phase three.
        letheia.setHealth(max * .30F + 1F);
        hit(letheia);
        assertEquals(3, letheia.getLetheiaPhase(), "at 30% phase three");
        assertEquals(3, letheia.getStoryScene());
        holdEscape();

        letheia.setHealth(1F);
        hit(letheia);
        assertFalse(letheia.isAlive());
        game.tick(5);
        assertEquals(1, count(Welvenia.LETHEIA_SOULSTONE.get()));
        assertEquals(1500, PlayerExp.total(player) - exp, "the boss table's reward");
        holdEscape(); // ends her defeat scene
    }

    /**
     * Returns the condition's final state, so a caller's assert fails if it was still false after
     * `ticks` ticks.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier done, int ticks) {
        for (int t = 0; t < ticks && !done.getAsBoolean(); t++) {
            player.setHealth(player.getMaxHealth());
            game.tick(1);
        }
        return done.getAsBoolean();
    }

    /**
     * She is not moved; the spawn egg placed her three blocks ahead on the stone block.
     */
    private static void hit(WelveniaIveliaEntity ivelia) {
        player.setHealth(player.getMaxHealth());
        player.attack(ivelia);
        game.tick(11);
    }

    @Test
    void breakingEveryEffigyStaggersHerThenHalfHealthAwakensHerAndSheDropsHerThornsOnce() {
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        long exp = PlayerExp.total(player);
        // A stone block one below and three ahead gives the spawn egg a surface to be used on.
        BlockPos floor = player.blockPosition().offset(0, -1, 3);
        player.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Welvenia.IVELIA_SPAWN_EGG.get()));
        // Uses the egg through the player's game mode, as a right click on the block's top face
        // would.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        WelveniaIveliaEntity ivelia = player.level().getEntitiesOfClass(WelveniaIveliaEntity.class, player.getBoundingBox().inflate(20)).getFirst();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
        game.tick(2);
        // A `sceneKind` of 0 is her intro; a negative value means no scene is open.
        assertEquals(0, ivelia.sceneKind(), "the intro opens on sight");
        holdEscape();
        assertTrue(ivelia.sceneKind() < 0);

        // Her cycle is talent, sanctuary, talent, adoration: the fourth cast raises the effigies.
        for (int t = 0; t < 900 && ivelia.action() != WelveniaIveliaEntity.ADORATION; t++) {
            player.setHealth(player.getMaxHealth());
            game.tick(1);
        }
        assertEquals(WelveniaIveliaEntity.ADORATION, ivelia.action());
        List<WelveniaIveliaEffigyEntity> effigies = player.level().getEntitiesOfClass(WelveniaIveliaEffigyEntity.class, ivelia.getBoundingBox().inflate(20));
        assertEquals(4, effigies.size(), "four effigies round her home");
        // Each effigy is set to 1 health and broken with one blow; she stays in adoration after
        // the first three and staggers only on the fourth.
        for (int i = 0; i < effigies.size(); i++) {
            effigies.get(i).setHealth(1F);
            player.attack(effigies.get(i));
            game.tick(1);
            assertEquals(i < 3 ? WelveniaIveliaEntity.ADORATION : WelveniaIveliaEntity.STAGGER, ivelia.action());
        }

        float max = ivelia.getMaxHealth();
        // One point above half, so the next blow awakens her.
        ivelia.setHealth(max * .5F + 1F);
        hit(ivelia);
        assertEquals(2, ivelia.phase(), "at half health she awakens");
        assertEquals(1, ivelia.sceneKind(), "the awakening scene");
        holdEscape();
        assertTrue(ivelia.sceneKind() < 0);

        ivelia.setHealth(.5F); // her 12 armor leaves 0.8 of the blow
        hit(ivelia);
        assertFalse(ivelia.isAlive());
        int thorns = 0;
        for (ItemEntity drop : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(30)))
            if (drop.getItem().is(Welvenia.ENVY_THORN.get())) thorns += drop.getItem().getCount();
        // Two thorns in total.
        assertEquals(2, thorns);
        assertEquals(5000, PlayerExp.total(player) - exp, "the boss table's reward");
        holdEscape(); // ends her defeat scene, whose client playback would decline the next class's scenes
    }

    @Test
    void phaseOneStopsAtFiftyFivePercentThenSheFallsDropsHerShardOnceAndGivesHerExp() {
        // Method references give `floorFight` the boss's phase and scene numbers without a shared
        // type.
        floorFight("eremia", WelveniaEremiaEntity.class, WelveniaEremiaEntity::phase, WelveniaEremiaEntity::getStoryScene,
                WelveniaEremiaContent.MERCY_SHARD.get(), "artifact_mercy_chalice", 7600);
    }

    @Test
    void phaseOneStopsAtFiftyFivePercentThenHeFallsDropsHisCoreOnceAndGivesHisExp() {
        floorFight("nerakh", WelveniaNerakhEntity.class, WelveniaNerakhEntity::phase, WelveniaNerakhEntity::getStoryScene,
                WelveniaNerakhContent.CORE.get(), "artifact_nerakh", 7800);
    }

    /** Eremia and Nerakh: phase one stops at 55%, then the boss falls, drops its core and artifact once and pays its EXP. */
    private static <T extends LivingEntity> void floorFight(String id, Class<T> type, ToIntFunction<T> phase,
            ToIntFunction<T> scene, Item core, String artifact, int reward) {
        // Resistance keeps the player standing; Strength at amplifier 9 makes each blow large
        // enough to reach the floor within the loop's 20 blows.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100000, 9));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        long exp = PlayerExp.total(player);
        assertEquals(1, game.command("welvenia spawnboss " + id));
        T boss = player.level().getEntitiesOfClass(type, player.getBoundingBox().inflate(40)).getFirst();
        boss.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        game.tick(2);
        // Scene numbers used here: 1 intro, 0 none, 2 phase two, 4 defeat.
        assertEquals(1, scene.applyAsInt(boss), "the intro opens on sight");
        holdEscape();
        assertEquals(0, scene.applyAsInt(boss));

        float max = boss.getMaxHealth();
        float floor = max * .55F;
        // One point above the floor, so the floor is reached within a few blows.
        boss.setHealth(floor + 1F);
        // The cut comes before the boss's armour, so each blow takes part of what is left above the floor.
        for (int i = 0; i < 20 && phase.applyAsInt(boss) == 1; i++) {
            hit(boss);
            assertTrue(boss.getHealth() >= floor - 1e-3F, "phase one never goes below 55%: " + boss.getHealth());
        }
        assertEquals(2, phase.applyAsInt(boss));
        assertEquals(2, scene.applyAsInt(boss), "phase two opens with its scene");
        holdEscape();
        assertEquals(0, scene.applyAsInt(boss));
        float phaseTwo = boss.getHealth();
        hit(boss);
        assertTrue(boss.getHealth() < phaseTwo, "no floor in phase two");

        boss.setHealth(1F);
        hit(boss);
        assertFalse(boss.isAlive());
        // The dead body stays and holds the defeat scene until Escape is held.
        assertEquals(4, scene.applyAsInt(boss), "the defeat scene holds the body");
        holdEscape();
        assertTrue(boss.isRemoved());
        game.tick(5);
        assertEquals(1, count(core));
        assertEquals(1, count(WelveniaArtifactContent.item(artifact)));
        assertEquals(reward, PlayerExp.total(player) - exp, "the boss table's reward");
    }


    /** One real blow on the boss brought 3 blocks ahead, at full health. */
    private static void hit(LivingEntity boss) {
        // The boss is both moved and struck.
        hit(boss, boss);
    }

    /** One real blow on a part of the boss (or the boss itself) brought 3 blocks ahead. */
    private static void hit(LivingEntity boss, Entity struck) {
        player.setHealth(player.getMaxHealth());
        boss.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        player.attack(struck);
        game.tick(11);
    }

    @Test
    void theIdolBecomesTheWyrmAtHalfHealthWhosePartsTakeBlowsThenItFallsAndDropsOnce() {
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100000, 9));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        long exp = PlayerExp.total(player);
        assertEquals(1, game.command("welvenia spawnboss pride_idol"));
        WelveniaPrideEntity boss = player.level().getEntitiesOfClass(WelveniaPrideEntity.class, player.getBoundingBox().inflate(40)).getFirst();
        boss.snapTo(player.getX(), player.getY(), player.getZ() + 3);
        // Its target goal looks for the player at random moments.
        for (int t = 0; t < 400 && boss.action() != 7; t++) game.tick(1);
        assertEquals(7, boss.action(), "the idol's intro scene opens on sight");
        holdEscape();
        assertEquals(0, boss.action());
        // The first part is used as the head for every later blow.
        WelveniaPridePart head = boss.getParts()[0];
        assertFalse(head.isPickable(), "the wyrm's parts are not there in phase one");

        float max = boss.getMaxHealth();
        // One point above half; phase one's floor is 50% here.
        boss.setHealth(max * .5F + 1F);
        for (int i = 0; i < 20 && boss.phase() == 1; i++) {
            hit(boss, boss);
            assertTrue(boss.getHealth() >= max * .5F - 1e-3F, "phase one never goes below half: " + boss.getHealth());
        }
        assertEquals(2, boss.phase());
        assertEquals(8, boss.action(), "the transformation scene");
        holdEscape();
        assertEquals(0, boss.action());
        assertTrue(head.isPickable());
        float wyrm = boss.getHealth();
        hit(boss, head);
        assertTrue(boss.getHealth() < wyrm, "a blow on the head hurts the wyrm");

        boss.setHealth(1F);
        hit(boss, head);
        assertFalse(boss.isAlive());
        assertEquals(9, boss.action(), "the wyrm's death scene");
        holdEscape();
        assertTrue(boss.isRemoved());
        game.tick(5);
        assertEquals(1, count(WelveniaPrideContent.CORE.get()));
        // Eight refined soul crystals drop alongside the core and artifact.
        assertEquals(8, count(Welvenia.REFINED_SOUL_CRYSTAL.get()));
        assertEquals(1, count(WelveniaArtifactContent.item("artifact_pride")));
        assertEquals(4800, PlayerExp.total(player) - exp, "the boss table's reward");
    }

    @Test
    void heFrenziesAtFortyPercentThenDiesDroppingTwoToFiveResiduesAndGivesHisExp() {
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        long exp = PlayerExp.total(player);
        assertEquals(1, game.command("welvenia spawnmob sleepless"));
        // The filter excludes echoes, so the entity under test is the real boss.
        WelveniaSleeplessOneEntity boss = player.level().getEntitiesOfClass(WelveniaSleeplessOneEntity.class,
                player.getBoundingBox().inflate(40), one -> !one.isEcho()).getFirst();
        float max = boss.getMaxHealth();
        // Just above 40%, so he starts calm and one blow crosses the line.
        boss.setHealth(max * .40F + .01F);
        // One tick so his state is evaluated at this health before the blow.
        game.tick(1);
        assertFalse(boss.isSleeplessEnraged(), "above 40% he is calm");
        hit(boss);
        assertTrue(boss.isSleeplessEnraged(), "at 40% the frenzy begins");

        boss.setHealth(1F);
        hit(boss);
        assertFalse(boss.isAlive());
        // Sixty ticks for the drops to appear before residue is counted.
        game.tick(60);
        int residue = 0;
        for (ItemEntity drop : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(40)))
            if (drop.getItem().is(Welvenia.DREAM_RESIDUE.get())) residue += drop.getItem().getCount();
        assertTrue(residue >= 2 && residue <= 5, "2 to 4 residue, and one more at 35%: " + residue);
        assertEquals(720, PlayerExp.total(player) - exp, "the boss table's reward");
    }

    /** Ten blocks off, out of his rake's reach, he leaps at the player once the leap is ready. */
    @Test
    void atRangeHeLeapsAndTheLeapHurts() {
        assertEquals(1, game.command("welvenia spawnmob sleepless"));
        WelveniaSleeplessOneEntity boss = player.level().getEntitiesOfClass(WelveniaSleeplessOneEntity.class,
                player.getBoundingBox().inflate(40), one -> !one.isEcho()).getFirst();
        // Up to 60 ticks for the leap to start; the player stays where spawned, at range.
        for (int t = 0; t < 60 && boss.getSleeplessAction() != WelveniaSleeplessOneEntity.ACTION_LEAP; t++) game.tick(1);
        assertEquals(WelveniaSleeplessOneEntity.ACTION_LEAP, boss.getSleeplessAction());
        // The player is moved to one block from the boss, so the landing reaches him.
        player.snapTo(boss.getX(), boss.getY(), boss.getZ() - 1);
        // Eight ticks for the leap to land while the action is still a leap.
        game.tick(8);
        assertEquals(WelveniaSleeplessOneEntity.ACTION_LEAP, boss.getSleeplessAction());
        assertTrue(player.getHealth() < player.getMaxHealth(), "the leap's landing hits");
    }

    /** Seventeen blocks off, past his roar and claws, the ancient bear charges after his intro. */
    @Test
    void theAncientBearChargesAPlayerBeyondHisClawsAndTheChargeHurts() {
        assertEquals(1, game.command("welvenia spawnmob bear_boss"));
        WelveniaAncientBearEntity bear = player.level().getEntitiesOfClass(WelveniaAncientBearEntity.class,
                player.getBoundingBox().inflate(40)).getFirst();
        // Up to 200 ticks for the charge, while the player stays beyond his claws.
        for (int t = 0; t < 200 && bear.getBearAction() != WelveniaBearEntity.CHARGE; t++) game.tick(1);
        assertEquals(WelveniaBearEntity.CHARGE, bear.getBearAction());
        // The player is moved to one block from the bear, so the charge connects.
        player.snapTo(bear.getX(), bear.getY(), bear.getZ() - 1);
        game.tick(20);
        assertEquals(WelveniaBearEntity.CHARGE, bear.getBearAction());
        assertTrue(player.getHealth() < player.getMaxHealth(), "the charge hits");
    }

    @Test
    void herPhaseRisesBelowSixtyFiveAndThirtyFivePercentNeverFallsBackAndHerDeathGivesHerExp() {
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        long exp = PlayerExp.total(player);
        BlockPos floor = player.blockPosition().offset(0, -1, 3);
        player.level().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // Spawned from her egg on the stone block three blocks ahead, as Ivelia is.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Welvenia.VAELITH_SPAWN_EGG.get()));
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
        WelveniaVaelithEntity boss = player.level().getEntitiesOfClass(WelveniaVaelithEntity.class, player.getBoundingBox().inflate(40)).getFirst();
        // Up to 400 ticks for her to find the player and open the intro.
        for (int t = 0; t < 400 && boss.action() != WelveniaVaelithEntity.INTRO; t++) game.tick(1);
        assertEquals(WelveniaVaelithEntity.INTRO, boss.action(), "her intro opens when she finds the player");
        holdEscape();
        assertFalse(boss.action() == WelveniaVaelithEntity.INTRO);
        assertEquals(1, boss.phase());

        float max = boss.getMaxHealth();
        // A hair above 65%, then a tick: the phase must still be one at that health before the
        // blow.
        boss.setHealth(max * .65F + .01F);
        game.tick(1);
        assertEquals(1, boss.phase(), "65% itself is still phase one");
        hit(boss);
        assertEquals(2, boss.phase());
        // The same check at 35%: still phase two until the next blow.
        boss.setHealth(max * .35F + .01F);
        game.tick(1);
        assertEquals(2, boss.phase());
        hit(boss);
        assertEquals(3, boss.phase());
        // Full health and one tick, to show the phase is kept rather than recomputed from health.
        boss.setHealth(max);
        game.tick(1);
        assertEquals(3, boss.phase(), "healing never lowers her phase");

        boss.setHealth(.5F); // her 14 armor leaves 0.8 of the blow
        hit(boss);
        assertFalse(boss.isAlive());
        // Thirty ticks for the body to be removed after death.
        game.tick(30);
        assertTrue(boss.isRemoved());
        assertEquals(4200, PlayerExp.total(player) - exp, "the boss table's reward");
    }

    /** Eoran and the warden: the player holds a netherite sword and bears their blows. */
    private static void armed() {
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100000, 4));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
    }

    /**
     * Both tests expect one spawn success and take the first clock entity within 40 blocks.
     */
    private static WelveniaClockEntity spawn(String id) {
        assertEquals(1, game.command("welvenia spawnboss " + id));
        return player.level().getEntitiesOfClass(WelveniaClockEntity.class, player.getBoundingBox().inflate(40)).getFirst();
    }

    @Test
    void eoranOpensWithHisIntroTurnsAtHalfHealthAndDropsThreePendulums() {
        armed();
        long exp = PlayerExp.total(player);
        WelveniaClockEntity eoran = spawn("eoran");
        for (int t = 0; t < 400 && eoran.action() != WelveniaClockEntity.INTRO; t++) game.tick(1);
        assertEquals(WelveniaClockEntity.INTRO, eoran.action(), "his intro opens when he finds the player");
        holdEscape();
        assertFalse(eoran.action() == WelveniaClockEntity.INTRO);

        float max = eoran.getMaxHealth();
        // A hair above half, then a tick, so he is checked as not yet enraged before the blow.
        eoran.setHealth(max * .5F + .01F);
        game.tick(1);
        assertFalse(eoran.enraged());
        // Drains old messages, so only the blow's own lines are searched.
        game.printNewMessages();
        hit(eoran);
        assertTrue(eoran.enraged(), "at half health he enters his second phase");
        List<String> lines = game.printNewMessages();
        // The phase-two line is built from its translation key, so the check follows whatever text
        // that key resolves to.
        String told = "[action bar] " + Component.translatable("combat.welvenia.eoran.phase2").getString();
        assertTrue(lines.contains(told), lines.toString());

        eoran.setHealth(.5F); // his 13 armor leaves 0.6 of the blow
        hit(eoran);
        assertFalse(eoran.isAlive());
        game.tick(30);
        assertEquals(3, count(WelveniaClockContent.ROYAL_PENDULUM.get()));
        assertEquals(8, count(Welvenia.REFINED_SOUL_CRYSTAL.get()));
        // The reward is read from the roster entry rather than written out as a number.
        assertEquals(WelveniaClockRoster.EORAN.experience, PlayerExp.total(player) - exp);
    }

    @Test
    void theWardenFallsToRealBlowsAndDropsThreeFragments() {
        armed();
        long exp = PlayerExp.total(player);
        WelveniaClockEntity warden = spawn("clockwork_warden");
        float max = warden.getMaxHealth();
        // A first blow from full health shows the warden takes real damage.
        hit(warden);
        assertTrue(warden.getHealth() < max);
        warden.setHealth(1F);
        hit(warden);
        assertFalse(warden.isAlive());
        // Thirty ticks before the drops are counted.
        game.tick(30);
        assertEquals(3, count(WelveniaClockContent.CLOCK_FRAGMENT.get()));
        assertEquals(3, count(Welvenia.REFINED_SOUL_CRYSTAL.get()));
        assertEquals(1600, PlayerExp.total(player) - exp);
    }
}
