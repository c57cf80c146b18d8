// Stand-in for the host's net.minecraft.world.damagesource.CombatRules (Minecraft/NeoForge), not the real class: only what the stand-in uses.
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;

/** The host's armor formula: toughness lets armor hold against bigger hits, up to 80% off. */
public final class CombatRules {
    private CombatRules() {
    }

    /**
     * The damage left after armor: the points that count are the armor less the hit over
     * (2 + toughness / 4), kept between a fifth of the armor and 20; each takes 4% off.
     */
    public static float getDamageAfterAbsorb(float damage, float armor, float armorToughness) {
        float effective = Mth.clamp(armor - damage / (2.0F + armorToughness / 4.0F), armor * 0.2F, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }
}
