/*
 * A consumable with one of two behaviours, chosen by the constructor flag. The repair mode removes
 * up to 120 damage from the item in the other hand. The recovery mode heals 8 HP and adds 40 MP.
 * Effects run only on the server for a living player with unlocked chapters. A refused use
 * consumes nothing and starts no cooldown. A successful one takes one item unless the player is in
 * creative, starts the mode's cooldown group and plays a chime.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class WelveniaSoulcraftItem extends Item {
    /**
     * Cooldown group keys passed to addCooldown, one per mode.
     */
    public static final Identifier RECOVERY = Identifier.fromNamespaceAndPath("welvenia", "soul_recovery_draught");
    public static final Identifier REPAIR = Identifier.fromNamespaceAndPath("welvenia", "soul_repair_sigil");

    private final boolean repair;

    public WelveniaSoulcraftItem(Item.Properties properties, boolean repair) {
        super(properties);
        this.repair = repair;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.FAIL;
        // The client reports success without changing anything, and the server applies the effect.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        if (!WelveniaChapters.unlocked(serverPlayer) || !serverPlayer.isAlive()) return InteractionResult.FAIL;
        if (repair) {
            InteractionHand otherHand = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack tool = serverPlayer.getItemInHand(otherHand);
            // Refuses when the other hand holds nothing damageable or an undamaged tool, and sends
            // a hint message instead.
            if (!tool.isDamageableItem() || tool.getDamageValue() == 0) {
                serverPlayer.sendSystemMessage(WelveniaText.component("반대 손에 손상된 장비를 들고 사용하세요."));
                return InteractionResult.FAIL;
            }
            // For example, damage 300 becomes 180, and damage 80 becomes 0 rather than negative.
            tool.setDamageValue(Math.max(0, tool.getDamageValue() - 120));
        } else {
            // Refuses only when both HP and MP are full, so a player with full HP but missing MP
            // can still drink.
            if (serverPlayer.getHealth() >= serverPlayer.getMaxHealth() && Welvenia.getCurrentMp(serverPlayer) >= Welvenia.getMaxMp(serverPlayer)) return InteractionResult.FAIL;
            serverPlayer.heal(8.0F);
            Welvenia.setCurrentMp(serverPlayer, Welvenia.getCurrentMp(serverPlayer) + 40);
        }
        if (!serverPlayer.getAbilities().instabuild) stack.shrink(1);
        // 200 ticks is 10 seconds and 600 ticks is 30 seconds, matching the tooltip text.
        serverPlayer.getCooldowns().addCooldown(repair ? REPAIR : RECOVERY, repair ? 200 : 600);
        // A null player makes the sound audible to everyone nearby, including the user. Pitch
        // tells the modes apart.
        level.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F, repair ? 0.85F : 1.25F);
        return InteractionResult.SUCCESS;
    }

    /**
     * Two tooltip lines per mode: the effect with its cooldown, and the condition under which the
     * item is not consumed.
     */
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> consumer, TooltipFlag flag) {
        consumer.accept(WelveniaText.component(repair ? "우클릭: 반대 손 장비 내구도 120 수리 · 재사용 10초" : "우클릭: HP 8 / MP 40 회복 · 재사용 30초").withStyle(ChatFormatting.AQUA));
        consumer.accept(WelveniaText.component(repair ? "수리할 수 없으면 소모하지 않는다." : "HP와 MP가 모두 가득 차면 소모하지 않는다.").withStyle(ChatFormatting.GRAY));
    }
}
