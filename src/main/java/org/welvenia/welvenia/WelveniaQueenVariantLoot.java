/*
 * Makes sure a player's kill of Lucerina or either Queen's Aspect drops its signature item: a
 * Letheia soulstone for the moon Queen, and veil echo thread for the others. Running at lowest
 * priority, it counts the reward already in the drop list and adds one stack for the shortfall.
 * Illusions, veil trials, debug spawns, necromancer soldiers and kills without a recent hit from a
 * survival player get nothing.
 */
package org.welvenia.welvenia;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/** Tops up the signature drop of Lucerina and the Queen's Aspects when a player kills them. */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaQueenVariantLoot {
    /**
     * Persistent-data flag set by markDebug; a Lucerina carrying it is skipped by drops.
     */
    private static final String DEBUG = "WelveniaQueenDebugSpawn";

    private WelveniaQueenVariantLoot() {}
    static void markDebug(WelveniaLucerinaEntity lucerina) { lucerina.getPersistentData().putBoolean(DEBUG, true); }

    /**
     * LOWEST priority lets other handlers change the drop list first, so the count below sees the
     * final drops.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        LivingEntity killed = event.getEntity();
        // An awakened Lucerina with a veil trial owner adds nothing.
        if (killed instanceof WelveniaAwakenedLucerinaEntity && killed.getPersistentData().contains("WelveniaVeilTrialOwner")) return;
        boolean variant = killed instanceof WelveniaAwakenedLucerinaEntity
                || killed instanceof WelveniaEclipseLetheiaEntity;
        if (!variant && !(killed instanceof WelveniaLucerinaEntity)) return;
        if (killed instanceof WelveniaLucerinaEntity lucerina
                && (lucerina.isIllusion() || lucerina.isVeilTrial())) return;
        if (!(killed.level() instanceof ServerLevel level)
                || !level.getGameRules().get(GameRules.MOB_DROPS)
                || !event.isRecentlyHit()
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || player.isCreative() || player.isSpectator()
                || WelveniaSkills.isNecromancerSoldier(killed)
                || killed.getPersistentData().getBooleanOr(DEBUG, false)) return;

        boolean rose = killed instanceof WelveniaAwakenedLucerinaEntity;
        boolean moon = killed instanceof WelveniaEclipseLetheiaEntity;
        Item reward = moon ? Welvenia.LETHEIA_SOULSTONE.get()
                : WelveniaArmorContent.item("veil_echo_thread");
        // The rose Queen needs two items, and Lucerina and the moon Queen need one.
        int wanted = rose ? 2 : 1;
        // Stacks of the reward that are already dropping count toward the total; for example, a
        // rose kill already dropping 1 thread leaves 1 to add, and 2 or more adds nothing.
        for (ItemEntity loose : event.getDrops()) {
            ItemStack stack = loose.getItem();
            if (stack.getItem() == reward) wanted -= stack.count();
            if (wanted <= 0) return;
        }
        // The shortfall drops as one stack, 0.25 above the body's position, with the default
        // pickup delay.
        ItemEntity stone = new ItemEntity(level, killed.getX(), killed.getY() + .25D,
                killed.getZ(), new ItemStack(reward, wanted));
        stone.setDefaultPickUpDelay();
        event.getDrops().add(stone);
    }
}
