/*
 * A spawn egg that places one observatory mob, chosen by the keeper flag, and only when a player
 * clicks the top face of a solid block on the server. useOn checks in order: the player, the side,
 * spawners, the clicked face and surface, bounds and permissions, then the mob's own box once it
 * exists. Only when every check passes does it configure the mob for the player, add it to the
 * level and consume one egg. The action bar shows a message only for the spawner and space
 * failures; other refusals are silent.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.Spawner;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

public final class WelveniaObservatoryEgg extends SpawnEggItem {
    /**
     * True spawns ORBEL, false spawns STAR_DEER; fixed at construction.
     */
    private final boolean keeper;

    public WelveniaObservatoryEgg(Properties properties, boolean keeper) {
        super(properties);
        this.keeper = keeper;
    }

    /**
     * Shows the "message.welvenia.observatory_egg.<field>" key on the action bar and refuses the
     * use.
     */
    private static InteractionResult fail(ServerPlayer player, String field) {
        player.sendOverlayMessage(Component.translatable("message.welvenia.observatory_egg." + field));
        return InteractionResult.FAIL;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() == null || context.getPlayer().isSpectator()) {
            return InteractionResult.FAIL;
        }

        // On the client this reports success without spawning, so every check and the spawn happen
        // only on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }

        if (!(context.getPlayer() instanceof ServerPlayer player) || !player.isAlive()) {
            return InteractionResult.FAIL;
        }

        BlockPos pos = context.getClickedPos();
        BlockPos spawnPos = pos.above();
        ItemStack stack = context.getItemInHand();
        // Spawner blocks are refused with their own message rather than spawned on.
        if (level.getBlockEntity(pos) instanceof Spawner) {
            return fail(player, "spawner");
        }
        // Only the top face of a block with a collision shape counts, so clicking a side or a
        // block with no collision shape reports "space".
        if (context.getClickedFace() != Direction.UP
                || level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
            return fail(player, "space");
        }

        // These refusals return FAIL without an action-bar message.
        if (stack.isEmpty()
                || !level.isInWorldBounds(spawnPos)
                || !level.mayInteract(player, pos)
                || !level.mayInteract(player, spawnPos)
                || !player.mayUseItemAt(spawnPos, Direction.UP, stack)) {
            return InteractionResult.FAIL;
        }

        EntityType<?> type = keeper
                ? WelveniaObservatoryContent.ORBEL.get()
                : WelveniaObservatoryContent.STAR_DEER.get();
        if (!type.canSpawn(level)) {
            return InteractionResult.FAIL;
        }

        // The cast relies on both entity types creating WelveniaObservatoryMob.
        WelveniaObservatoryMob mob = (WelveniaObservatoryMob) type.create(level, null,
                spawnPos, EntitySpawnReason.SPAWN_ITEM_USE, true, true);
        if (mob == null) {
            return InteractionResult.FAIL;
        }

        // The box is the mob's box at spawnPos. Subtracting 0.001 keeps a top that sits flush on a
        // block boundary inside the lower block: a mob 2.0 tall standing at y 64 has maxY 66, and
        // 65.999 tests block 65, not 66.
        AABB body = mob.getBoundingBox();
        if (level.isOutsideBuildHeight(BlockPos.containing(mob.getX(), body.maxY - 0.001, mob.getZ()))
                || !level.getWorldBorder().isWithinBounds(body)
                || body.intersects(player.getBoundingBox())
                || !level.noCollision(mob)) {
            return fail(player, "space");
        }

        // Configured before addFreshEntity, so the mob enters the level already set up for this
        // player.
        mob.configurePractice(player);
        if (!level.addFreshEntity(mob)) {
            return InteractionResult.FAIL;
        }

        // The egg is consumed only after the mob was added; a refused add leaves the stack
        // untouched.
        stack.consume(1, player);
        level.gameEvent(player, GameEvent.ENTITY_PLACE, mob.blockPosition());
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Using the egg in the air does nothing and lets other handling proceed.
        return InteractionResult.PASS;
    }

    /**
     * Returns the plain drop behaviour, which ejects the stack as an item rather than spawning a
     * mob.
     */
    protected DispenseItemBehavior createDispenseBehavior() {
        return new DefaultDispenseItemBehavior();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay tooltipDisplay, Consumer<Component> output,
                                TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipDisplay, output, tooltipFlag);
        // Added after the superclass lines, in gray.
        output.accept(Component.translatable("tooltip.welvenia.observatory_spawn_egg")
                .withStyle(ChatFormatting.GRAY));
    }
}
