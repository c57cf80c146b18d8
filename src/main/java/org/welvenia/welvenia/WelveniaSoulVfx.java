/*
 * Client-side particle emitter for soul visuals. style maps an item stack to a WelveniaSoulShape
 * style, and emit spawns that shape's points around an entity, rotated by the entity's yaw.
 * remnantTick shows remnants only to their bound player while the client HUD reports a soul-line
 * job. A budget kept in static fields limits all emit calls together to 160 particles per game
 * tick in one level.
 */
package org.welvenia.welvenia;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class WelveniaSoulVfx {
    /**
     * Shared budget state, reset whenever the level or the game time differs from the previous
     * call.
     */
    private static Level budgetLevel; private static long budgetTick = Long.MIN_VALUE; private static int emitted;
    /**
     * Returns null for stacks without a soul visual, which makes emit draw nothing.
     */
    static WelveniaSoulShape.Style style(ItemStack stack) {
        if (stack.is(Welvenia.SOUL_SHARD_VISUAL.get())) return WelveniaSoulShape.Style.SHARD;
        if (stack.is(Welvenia.SOUL_CHAIN_VISUAL.get())) return WelveniaSoulShape.Style.CHAIN;
        if (stack.is(Welvenia.SOUL_BOUND_SPIRIT_VISUAL.get())) return WelveniaSoulShape.Style.SPIRIT;
        if (stack.is(Welvenia.SOUL_REAPER_SCYTHE_VISUAL.get())) return WelveniaSoulShape.Style.REAPER;
        if (stack.is(Welvenia.SOUL_RITUAL_VISUAL.get())) return WelveniaSoulShape.Style.HARVEST;
        if (stack.is(Welvenia.SOUL_REMNANT_HUMANOID_VISUAL.get())) return WelveniaSoulShape.Style.HUMANOID;
        if (stack.is(Welvenia.SOUL_REMNANT_BEAST_VISUAL.get())) return WelveniaSoulShape.Style.BEAST;
        if (stack.is(Welvenia.SOUL_REMNANT_CREEPER_VISUAL.get())) return WelveniaSoulShape.Style.CREEPER;
        if (stack.is(Welvenia.SOUL_REMNANT_GREATER_VISUAL.get())) return WelveniaSoulShape.Style.GREATER;
        return null;
    }

    /** Remnants are a private projection: only the bound soul-line player sees them. */
    static void remnantTick(WelveniaSoulRemnantEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || !WelveniaClient.isSoulLineHudJob() ||
                !player.getUUID().toString().equals(entity.getBoundPlayerId())) return;
        emit(entity, entity.getItem());
    }

    static void emit(Entity entity, ItemStack stack) {
        Level level = entity.level();
        // Emits on every other tick only. Adding the entity id staggers entities, so ids 4 and 5
        // emit on alternate ticks.
        if (!level.isClientSide() || entity.isRemoved() || (entity.tickCount + entity.getId()) % 2 != 0) return;
        WelveniaSoulShape.Style style = style(stack); if (style == null) return;
        long tick = level.getGameTime(); if (budgetLevel != level || budgetTick != tick) { budgetLevel = level; budgetTick = tick; emitted = 0; }
        // The angle is 180 degrees minus yaw. Offsets and velocities get the same x/z rotation, x'
        // = x·cos − z·sin and z' = x·sin + z·cos, and y is left unrotated.
        double radians = Math.toRadians(180.0F - entity.getYRot()), cos = Math.cos(radians), sin = Math.sin(radians);
        // The shared cap can cut a figure short. With 150 already emitted, a 48-point HARVEST
        // frame spawns only 10 points.
        for (int i = 0; i < WelveniaSoulShape.count(style) && emitted < 160; ++i, ++emitted) {
            WelveniaSoulShape.Point p = WelveniaSoulShape.point(style, entity.tickCount, i, entity.getId() % 31);
            // Flame points become soul-fire flames, and the rest become dust in the point's
            // colour, slightly smaller for HARVEST.
            level.addParticle(p.flame() ? ParticleTypes.SOUL_FIRE_FLAME :
                    new DustParticleOptions(p.color(), style == WelveniaSoulShape.Style.HARVEST ? 0.55F : 0.65F),
                    entity.getX() + p.x() * cos - p.z() * sin,
                    entity.getY() + p.y(),
                    entity.getZ() + p.x() * sin + p.z() * cos,
                    p.vx() * cos - p.vz() * sin,
                    p.vy(),
                    p.vx() * sin + p.vz() * cos);
        }
    }

    private WelveniaSoulVfx() {}
}
