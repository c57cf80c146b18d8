/*
 * Marks arrows fired from two bow items by high-level players, then uses that mark to raise their
 * damage and to trigger a pulse. The arrow handler runs when an arrow enters a server level and
 * writes the bow kind, the owner UUID, the crit flag and the launch position into the arrow's
 * persistent data. The outgoing method and precisionImpact read these values back later. A shot
 * counts as a full draw only when the arrow was a crit and has travelled at least 12 blocks from
 * its launch point.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaPrideBow {
    /**
     * Serves both as the kind key and as the prefix for the owner, full-draw and coordinate keys.
     */
    private static final String KEY = "WelveniaPrideShot";

    /**
     * Returns 1 for the pride wyrm bow, 2 for the awakened pride bow and 0 for any other stack.
     */
    static int kind(ItemStack stack) {
        return stack.is(WelveniaArsenal.item("pride_wyrm_bow")) ? 1 : stack.is(WelveniaAwakenedWeapons.item("awakened_pride_bow")) ? 2 : 0;
    }

    @SubscribeEvent
    public static void arrow(EntityJoinLevelEvent event) {
        // An arrow that already carries the tag is skipped, so a repeated join keeps its first
        // owner and launch point.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof AbstractArrow arrow)
            || arrow.getPersistentData().contains(KEY) || WelveniaAwakenedActives.activeArrow(arrow)
            || !(arrow.getOwner() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack weapon = arrow.getWeaponItem();
        int kind = weapon == null ? 0 : kind(weapon);
        // The wyrm bow needs level 75 and the awakened bow level 80. Arrows below these levels
        // stay untagged and get no bonus later.
        if (kind == 0 || !player.isAlive() || player.isSpectator() || !WelveniaChapterReturn.ready(player)
            || Welvenia.getLevel(player) < (kind == 1 ? 75 : 80)) return;
        CompoundTag tag = arrow.getPersistentData();
        tag.putInt(KEY, kind);
        tag.putString(KEY + "Owner", player.getUUID().toString());
        // The crit state at launch is recorded as the first half of the full-draw test.
        tag.putBoolean(KEY + "Full", arrow.isCritArrow());
        tag.putDouble(KEY + "X", arrow.getX());
        tag.putDouble(KEY + "Y", arrow.getY());
        tag.putDouble(KEY + "Z", arrow.getZ());
    }

    /**
     * Returns amount unchanged unless the direct source is an arrow tagged for this same player.
     * Otherwise it multiplies: the wyrm bow gives 1.4 (1.6 on a full draw), so 10 becomes 16; the
     * awakened bow gives 1.55 (1.85), so 10 becomes 18.5.
     */
    static float outgoing(ServerPlayer player, DamageSource source, float amount) {
        if (WelveniaAwakenedActives.emitting(player) || WelveniaAwakenedActives.activeArrow(source.getDirectEntity()) || !player.isAlive() || player.isSpectator()
            || !WelveniaChapterReturn.ready(player) || !(source.getDirectEntity() instanceof AbstractArrow arrow)) return amount;
        CompoundTag tag = arrow.getPersistentData();
        int kind = tag.getIntOr(KEY, 0);
        // A missing owner reads as an empty string, which never equals a UUID, so untagged arrows
        // fall through unchanged.
        if ((kind != 1 && kind != 2) || !tag.getStringOr(KEY + "Owner", "").equals(player.getUUID().toString())) return amount;
        // Missing coordinates fall back to the arrow's current position, which makes the distance
        // 0 and rules out a full draw.
        Vec3 origin = new Vec3(tag.getDoubleOr(KEY + "X", arrow.getX()), tag.getDoubleOr(KEY + "Y", arrow.getY()),
            tag.getDoubleOr(KEY + "Z", arrow.getZ()));
        // 144 is 12 squared, so the check means at least 12 blocks from the launch point.
        boolean fullDraw = tag.getBooleanOr(KEY + "Full", false) && arrow.position().distanceToSqr(origin) >= 144.0D;
        return amount * ((kind == 1 ? 1.4F : 1.55F) + (fullDraw ? (kind == 1 ? 0.2F : 0.3F) : 0.0F));
    }

    @SubscribeEvent
    public static void precisionImpact(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0F || !(event.getSource().getEntity() instanceof ServerPlayer player)
            || !player.isAlive() || player.isSpectator() || !WelveniaChapterReturn.ready(player)
            || !(event.getEntity() instanceof Enemy) || player.isAlliedTo(event.getEntity())
            || event.getEntity().isAlliedTo(player) || WelveniaSkills.isNecromancerSoldier(event.getEntity())
            || !(event.getSource().getDirectEntity() instanceof AbstractArrow arrow)
            || WelveniaAwakenedActives.activeArrow(arrow)) return;
        CompoundTag tag = arrow.getPersistentData();
        if (tag.getIntOr(KEY, 0) != 2 || !tag.getStringOr(KEY + "Owner", "").equals(player.getUUID().toString())
            || !tag.getBooleanOr(KEY + "Full", false)) return;
        Vec3 origin = new Vec3(tag.getDoubleOr(KEY + "X", arrow.getX()), tag.getDoubleOr(KEY + "Y", arrow.getY()),
            tag.getDoubleOr(KEY + "Z", arrow.getZ()));
        if (arrow.position().distanceToSqr(origin) >= 144.0D)
            WelveniaAwakeningPulse.emit(player, event.getEntity(), 5);
    }

    /**
     * Adds the two tooltip lines only for the wyrm bow and reports whether it did so; the awakened
     * bow returns false here.
     */
    static boolean tooltip(ItemStack stack, Consumer<Component> lines) {
        if (kind(stack) != 1) return false;
        lines.accept(Component.translatable("arsenal.welvenia.pride_wyrm_bow.effect").withStyle(ChatFormatting.AQUA));
        lines.accept(Component.translatable("pride.welvenia.crafting").withStyle(ChatFormatting.DARK_AQUA));
        return true;
    }

    private WelveniaPrideBow() {
    }
}
