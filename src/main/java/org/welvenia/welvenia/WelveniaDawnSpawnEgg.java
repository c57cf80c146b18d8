/*
 * A boss spawn egg that works only on the top face of a solid block. On the server, useOn checks
 * placement, spawns the dawn vanguard above the block and starts a duel with the user. The egg is
 * consumed only if every step succeeds. Failures the player can act on show an overlay message;
 * the rest fail silently. Using the egg in the air or through a dispenser never spawns the boss.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.Spawner;
import net.minecraft.world.level.gameevent.GameEvent;

public final class WelveniaDawnSpawnEgg extends SpawnEggItem {
    public WelveniaDawnSpawnEgg(Properties properties) {
        super(properties);
    }

    /**
     * reason completes the translation key; this class passes spawner or space.
     */
    private static InteractionResult fail(ServerPlayer player, String reason) {
        player.sendOverlayMessage(Component.translatable(
                "message.welvenia.dawn_egg." + reason));
        return InteractionResult.FAIL;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() == null || context.getPlayer().isSpectator()) {
            return InteractionResult.FAIL;
        }
        // The client reports success without acting and leaves the real outcome to the server.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        if (!(context.getPlayer() instanceof ServerPlayer player) || !player.isAlive()) {
            return InteractionResult.FAIL;
        }

        var pos = context.getClickedPos();
        var spawn = pos.above();
        var stack = context.getItemInHand();
        if (level.getBlockEntity(pos) instanceof Spawner) {
            return fail(player, "spawner");
        }
        // Requires the top face of a block that has a collision shape, so the boss spawns standing
        // on it.
        if (context.getClickedFace() != Direction.UP
                || level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
            return fail(player, "space");
        }
        if (stack.isEmpty() || !level.isInWorldBounds(spawn)
                || !level.mayInteract(player, pos) || !level.mayInteract(player, spawn)
                || !player.mayUseItemAt(spawn, Direction.UP, stack)) {
            return InteractionResult.FAIL;
        }

        EntityType<WelveniaDawnEntity> type = WelveniaDawnContent.VANGUARD.get();
        if (!type.canSpawn(level)) {
            return InteractionResult.FAIL;
        }
        var entity = type.create(level, null, spawn, EntitySpawnReason.SPAWN_ITEM_USE,
                true, true);
        if (entity == null) {
            return InteractionResult.FAIL;
        }
        var entityBox = entity.getBoundingBox();
        // Tests the block holding the top of the box. Subtracting 0.001 stops a box that ends
        // exactly on a block boundary from counting the block above.
        var entityPos = BlockPos.containing(entity.getX(),
                entityBox.maxY - 0.001, entity.getZ());
        if (level.isOutsideBuildHeight(entityPos)
                || !level.getWorldBorder().isWithinBounds(entityBox)
                || entityBox.intersects(player.getBoundingBox())
                || !level.noCollision(entity)) {
            return fail(player, "space");
        }
        if (!level.addFreshEntity(entity)) {
            return InteractionResult.FAIL;
        }
        // If the duel can't start, the entity that was already added is removed again, so the boss
        // never stays without a duel.
        if (!entity.beginEggDuel(player)) {
            entity.discard();
            return InteractionResult.FAIL;
        }
        // The egg is used up only after both the spawn and the duel succeeded.
        stack.consume(1, player);
        level.gameEvent(player, GameEvent.ENTITY_PLACE, entity.blockPosition());
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Using the egg in the air passes instead of spawning anything.
        return InteractionResult.PASS;
    }

    @Override
    protected DispenseItemBehavior createDispenseBehavior() {
        // A dispenser drops the egg as an item rather than spawning the boss.
        return new DefaultDispenseItemBehavior();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> hover, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltipDisplay, hover, flag);
        // Adds a gray line after the default tooltip lines.
        hover.accept(Component.translatable("tooltip.welvenia.dawn_vanguard_spawn_egg")
                .withStyle(ChatFormatting.GRAY));
    }
}
