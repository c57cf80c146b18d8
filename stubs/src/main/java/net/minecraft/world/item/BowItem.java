// Stand-in for the host's net.minecraft.world.item.BowItem (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A bow: drawn by holding use, shoots an arrow when let go. */
public class BowItem extends Item {
    public static final int MAX_DRAW_DURATION = 20;

    public BowItem(Properties properties) {
        super(properties);
    }

    /** Draw power 0..1 after the given ticks of drawing, as the host computes it. */
    public static float getPowerForTime(int ticks) {
        float f = ticks / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /**
     * As the host when the drawn bow is let go: an arrow from the inventory (any in creative),
     * at draw power 0.1 or more, shot from the player's rotation at 3x the power, critical at a
     * full draw, tagged with this bow; the bow loses 1 durability and the arrow is used up
     * outside creative.
     */
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) return false;
        int slot = -1;
        for (int i = 0; i < player.getInventory().getContainerSize() && slot < 0; i++)
            if (player.getInventory().getItem(i).is(Items.ARROW)) slot = i;
        if (slot < 0 && !player.getAbilities().instabuild) return false;
        float power = getPowerForTime(getUseDuration(stack, entity) - timeLeft);
        if (power < 0.1F) return false;
        if (level instanceof net.minecraft.server.level.ServerLevel) {
            net.minecraft.world.entity.projectile.arrow.Arrow arrow = new net.minecraft.world.entity.projectile.arrow.Arrow(
                    level, player, new ItemStack(Items.ARROW), stack);
            if (power == 1.0F) arrow.setCritArrow(true);
            arrow.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, power * 3.0F, 1.0F);
            level.addFreshEntity(arrow);
            stack.hurtAndBreak(1, player, player.getUsedItemHand() == InteractionHand.MAIN_HAND
                    ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND);
        }
        if (slot >= 0 && !player.getAbilities().instabuild) player.getInventory().removeItem(slot, 1);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), net.minecraft.sounds.SoundEvents.ARROW_SHOOT,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F / (1.2F + power * 0.5F));
        return true;
    }
}
