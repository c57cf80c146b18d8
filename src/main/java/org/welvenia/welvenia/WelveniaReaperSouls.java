/*
 * Grants reaper souls and holds the soul costs and gains. `basicHit` gives one soul for a plain
 * player melee, arrow or trident hit on a hostile mob, limited per player through the game-time
 * stamps in `BASIC_HITS`. `skillGain` maps skill keys to soul amounts. Stamps are dropped on
 * logout, on uncanceled death and when the server stops.
 */
package org.welvenia.welvenia;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaReaperSouls {
    private WelveniaReaperSouls() {}

    public static final int BURST_COST = 5;
    public static final int HARVEST_COST = 10;
    public static final int BASIC_INTERVAL = 20;

    /**
     * Keys compare by object identity, so a different `ServerPlayer` object for the same person
     * gets a fresh stamp.
     */
    private static final Map<ServerPlayer, Long> BASIC_HITS = new IdentityHashMap<>();

    /**
     * Keys 1, 4 and 3 yield 2, 3 and 1 souls; any other key yields 0.
     */
    static int skillGain(int key) {
        return switch (key) {
            case 1 -> 2;
            case 4 -> 3;
            case 3 -> 1;
            default -> 0;
        };
    }

    @SubscribeEvent
    public static void basicHit(LivingDamageEvent.Post event) {
        // The hit must deal health damage, come from a player who can cast and is not using skill
        // damage, and land on an `Enemy` in the same level that is not a necromancer soldier.
        if (event.getHealthDamage() <= 0
            || !(event.getSource().getEntity() instanceof ServerPlayer player)
            || !WelveniaReaperCombat.canCast(player)
            || WelveniaSkills.usingSkillDamage(player)
            || !(event.getEntity() instanceof Enemy)
            || event.getEntity().level() != player.level()
            || WelveniaSkills.isNecromancerSoldier(event.getEntity())) return;
        DamageSource source = event.getSource();
        if (!source.is(DamageTypes.PLAYER_ATTACK) && !source.is(DamageTypes.ARROW)
            && !source.is(DamageTypes.TRIDENT)) return;
        // At most one soul per BASIC_INTERVAL ticks from basic hits.
        long now = player.level().getGameTime();
        Long last = BASIC_HITS.get(player);
        // With last = 100, a hit at 119 is ignored and a hit at 120 grants a soul. If game time is
        // now below the stamp, the hit counts and resets the stamp.
        if (last != null && now >= last && now - last < BASIC_INTERVAL) return;
        BASIC_HITS.put(player, now);
        WelveniaSkills.reaperRestoreSouls(player, 1);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) BASIC_HITS.remove(player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) BASIC_HITS.remove(player);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Only entries whose player belongs to the stopping server are removed.
        BASIC_HITS.keySet().removeIf(player -> player.level().getServer() == event.getServer());
    }
}
