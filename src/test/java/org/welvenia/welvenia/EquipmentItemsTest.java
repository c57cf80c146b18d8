/*
 * Drives items through the shared player's server game mode and reads the results from health, MP,
 * stack counts, durability and printed messages. use() refills the main hand with two of an item
 * and calls useItem, so a count of 1 means one was spent and 2 means the use was refused. Tests
 * that need a cooldown to lapse, or older messages gone, tick the game or drain printNewMessages
 * first, because the player and level carry over between tests.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The wrath relic's rage, and the usable items. */
class EquipmentItemsTest {
    static Launcher game;
    static ServerPlayer player;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        game = Launcher.start();
        player = game.player();
        level = player.level();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    static InteractionResult use(Item item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 2));
        // This is an air use with no block target, unlike the spawn-egg click below.
        return player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    @Test
    void wrathGreatswordRagesAfterEightCountedHits() {
        // Level 80 is the threshold: the same checks at 79 give nothing.
        player.getPersistentData().putInt("welvenia_level", 80);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WelveniaWrathRelic.GREATSWORD.get()));
        var melee = player.damageSources().playerAttack(player);
        // Counting from 1 lets charges() be compared directly with the loop counter.
        for (int hit = 1; hit <= 8; hit++) {
            var zombie = Welvenia.ZOMBIE_ENTITY.get().create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            zombie.snapTo(player.getX() + 1.5, player.getY(), player.getZ());
            level.addFreshEntity(zombie);
            // Sturdy: the greatsword's damage would kill.
            zombie.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    net.minecraft.resources.Identifier.parse("test:sturdy"), 1000, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            // The modifier raises maximum health by 1000 but leaves current health alone, so
            // health is set to the new maximum.
            zombie.setHealth(zombie.getMaxHealth());
            player.attack(zombie);
            // Each zombie is removed at once, so none lingers into the next swing or a later test.
            zombie.discard();
            assertEquals(hit, WelveniaWrathRelic.charges(player));
            // rageTicks must be 0 after hits 1 to 7 and positive only after hit 8.
            assertEquals(hit == 8, WelveniaWrathRelic.rageTicks(player) > 0, "rage after hit " + hit);
            // A second swing within 16 ticks would not count.
            game.tick(16);
        }
        // The message lines gathered over all eight hits must include the rage announcement.
        assertTrue(game.printNewMessages().contains("[action bar] 분노가 가득 찼다! 폭주한다."));
        // Under rage, 10 becomes 11.5, a factor of 1.15.
        assertEquals(11.5F, WelveniaWrathRelic.outgoing(player, melee, false, 10F), 1e-4);
        // Below level 80 the relic gives nothing, and it cannot be swung.
        player.getPersistentData().putInt("welvenia_level", 79);
        // At level 79 the input damage comes back unchanged.
        assertEquals(10F, WelveniaWrathRelic.outgoing(player, melee, false, 10F), 1e-4);
        assertEquals(InteractionResult.FAIL, player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND));
    }

    @Test
    void manaShardRestoresMpOnceThenWaitsAndIsRefusedAtFullMp() {
        Item shard = Welvenia.BELLTOWER_ECHO_SHARD.get();
        // Starting MP at 5 makes the gain easy to read.
        Welvenia.setCurrentMp(player, 5);
        assertEquals(InteractionResult.SUCCESS, use(shard));
        // Going from 5 to 25 is a gain of 20.
        assertEquals(25, Welvenia.getCurrentMp(player));
        assertEquals(1, player.getMainHandItem().getCount());
        // Used again at once, the shard is refused and MP stays at 25.
        assertEquals(InteractionResult.FAIL, player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND));
        assertEquals(25, Welvenia.getCurrentMp(player));
        // After 200 ticks the wait is over, so the refusal below comes from full MP alone.
        game.tick(200);
        Welvenia.setCurrentMp(player, Welvenia.getMaxMp(player));
        assertEquals(InteractionResult.FAIL, use(shard));
        // use() gave a fresh stack of two, and the refused use spent none.
        assertEquals(2, player.getMainHandItem().getCount());
    }

    @Test
    void recoveryDraughtHealsAndRepairSigilMendsTheOtherHand() {
        // Health 10 and MP 0 are the baselines for the draught's gains.
        player.setHealth(10F);
        Welvenia.setCurrentMp(player, 0);
        use(Welvenia.SOUL_RECOVERY_DRAUGHT.get());
        // The draught heals 8, from 10 to 18, and grants 40 MP, from 0 to 40.
        assertEquals(18F, player.getHealth(), 1e-4);
        assertEquals(40, Welvenia.getCurrentMp(player));

        ItemStack sword = new ItemStack(WelveniaArsenal.item("barkwarden_sword"));
        // The sword's damage value of 150 lets the mended amount be measured.
        sword.setDamageValue(150);
        player.setItemInHand(InteractionHand.OFF_HAND, sword);
        use(Welvenia.SOUL_REPAIR_SIGIL.get());
        // Damage falls from 150 to 30, so 120 durability is restored.
        assertEquals(30, player.getOffhandItem().getDamageValue());
        // Nothing damaged in the other hand: refused with the code's message, nothing spent.
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // 200 ticks let any wait from the first sigil use run out, so the refusal reflects the
        // empty off hand.
        game.tick(200);
        game.printNewMessages();
        assertEquals(InteractionResult.FAIL, use(Welvenia.SOUL_REPAIR_SIGIL.get()));
        // Exactly one new line is printed: the refusal message.
        assertEquals(List.of("반대 손에 손상된 장비를 들고 사용하세요."), game.printNewMessages());
    }

    @Test
    void memoirTellsItsLinesAndFieldDropsKeepTheirName() {
        game.printNewMessages();
        use(Welvenia.RECOVERED_MEMOIR.get());
        // Checks that at least one printed line contains the memoir's title text.
        assertTrue(game.printNewMessages().stream().anyMatch(l -> l.contains("돌아온 이름들의 기록")));
        ItemStack meat = new ItemStack(Welvenia.BOAR_MEAT.get());
        assertEquals("생 멧돼지고기", meat.getHoverName().getString());
        // Builds the tooltip with the normal flag and turns each line into a plain string for
        // comparison.
        List<String> lines = meat.getTooltipLines(Item.TooltipContext.of(level), player, TooltipFlag.NORMAL)
                .stream().map(Component::getString).toList();
        // The full line list is printed if the check fails.
        assertTrue(lines.contains("식재료"), lines.toString());
    }

    @Test
    void spawnEggSpawnsItsMobOnTheClickedFace() {
        // Stone is placed three blocks along +x, one block down, to be clicked on its top face.
        BlockPos floor = player.blockPosition().offset(3, -1, 0);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Welvenia.MARSH_STALKER_SPAWN_EGG.get()));
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        // Looks for the marsh stalker around the block above the floor, within one block in every
        // direction.
        List<? extends Entity> spawned = level.getEntitiesOfClass(WelveniaFrontierMobEntity.class,
                new net.minecraft.world.phys.AABB(floor.above()).inflate(1), e -> e.getType() == Welvenia.MARSH_STALKER_ENTITY.get());
        assertEquals(1, spawned.size());
        // The mob stands exactly in the block above the clicked face.
        assertEquals(floor.above(), spawned.get(0).blockPosition());
    }
}
