/*
 * Defines a harmful mob effect that deals 1 magic damage to a live survival or adventure player at
 * every 20-tick point of its remaining duration. Damage is skipped while any of four story
 * networks locks the player. While any server-side entity carries the effect, healing is reduced
 * to 65%.
 */
package org.welvenia.welvenia;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaArteonMarkEffect extends MobEffect {
    /**
     * 120 ticks.
     */
    public static final int LIFETIME = 40 * 3;

    public WelveniaArteonMarkEffect() {
        super(MobEffectCategory.HARMFUL, 0xEAD184);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Duration counts down, so this fires at multiples of 20.
        return duration % 20 == 0;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Creative, spectator and dead players take no damage, and neither does a player locked in
        // any story sequence.
        if (entity instanceof ServerPlayer player && player.isAlive()
                && !player.isCreative() && !player.isSpectator()
                && !WelveniaArteonStoryNetwork.playerLocked(player)
                && !WelveniaDemonBossStoryNetwork.playerLocked(player)
                && !WelveniaLetheiaStoryNetwork.playerLocked(player)
                && !WelveniaLucerinaStoryNetwork.playerLocked(player)) {
            player.hurtServer(level, player.damageSources().magic(), 1.0F);
        }
        // Returning true keeps the effect active even on ticks when no damage was dealt.
        return true;
    }

    public static void inflict(ServerPlayer player, LivingEntity boss) {
        player.addEffect(new MobEffectInstance(Welvenia.ARTEON_HOLY_MARK, LIFETIME, 0), boss);
    }

    @SubscribeEvent
    public static void healing(LivingHealEvent event) {
        if (!event.getEntity().level().isClientSide() && event.getEntity().hasEffect(Welvenia.ARTEON_HOLY_MARK)) {
            // A heal of 4 becomes 2.6.
            event.setAmount(event.getAmount() * 0.65F);
        }
    }
}
