/*
 * Spawns a caster's short-lived mage effect entities on the server and plays matching sounds.
 * cast, impact and bolt each pick a kind, position, scale and life and pass them to scene. scene
 * requires a living mage, trims that player's nearby effects and adds a new entity of the EFFECT
 * type. wall supplies the block ray traces that stop bolts and ground points at solid blocks, and
 * orient turns a direction into yaw and pitch. register must run on the mod event bus before scene
 * calls EFFECT.get().
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WelveniaMageVfx {
    public enum Kind {
        CAST_ARCANE, CAST_FIRE, CAST_FROST, CAST_STORM,
        ARCANE_HIT, FIRE_HIT, FROST_HIT, LIGHTNING, CHAIN,
        FROST_FIELD, MANA_AURA, METEOR_MARK, METEOR_HIT,
        ELEMENTAL_FIELD, ELEMENTAL_HIT
    }

    private static final DeferredRegister.Entities TYPES = DeferredRegister.createEntities("welvenia");
    /**
     * Effects are 0.1 blocks wide, are tracked by clients within 8 chunks and are synced every
     * tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaMageEffectEntity>> EFFECT =
            TYPES.registerEntityType("mage_effect", WelveniaMageEffectEntity::new,
                    MobCategory.MISC, b -> b.sized(0.1F, 0.1F).clientTrackingRange(8).updateInterval(1));

    private WelveniaMageVfx() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    public static WelveniaMageEffectEntity scene(ServerPlayer player, Kind kind, Vec3 pos, float scale, int life) {
        if (!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            return null;
        }
        ServerLevel level = player.level();
        List<WelveniaMageEffectEntity> owned =
                new ArrayList<>(level.getEntitiesOfClass(WelveniaMageEffectEntity.class,
                        player.getBoundingBox().inflate(128), entity -> entity.ownedBy(player)));
        // These kinds are lasting fields or markers, so an owner's earlier effect of the same kind
        // is discarded first.
        if (kind == Kind.FROST_FIELD || kind == Kind.MANA_AURA || kind == Kind.ELEMENTAL_FIELD
                || kind == Kind.METEOR_MARK) {
            owned.stream()
                    .filter(entity -> entity.kind() == kind)
                    .forEach(net.minecraft.world.entity.Entity::discard);
        }
        // Drops the entities just discarded, so they no longer count toward the cap below.
        owned.removeIf(net.minecraft.world.entity.Entity::isRemoved);
        // Discarding the oldest by start time until 23 remain leaves room for the new one, so at
        // most 24 of the owner's effects stay inside the 128-block search box.
        while (owned.size() >= 24) {
            WelveniaMageEffectEntity oldest = owned.stream()
                    .min(Comparator.comparingLong(WelveniaMageEffectEntity::started)).orElseThrow();
            oldest.discard();
            owned.remove(oldest);
        }
        WelveniaMageEffectEntity entity = EFFECT.get().create(level, EntitySpawnReason.TRIGGERED);
        if (entity == null) {
            return null;
        }
        entity.configure(player, kind, pos, scale, life);
        // Returns null when the level refuses the entity, as on each earlier failure, so callers
        // must check the result.
        return level.addFreshEntity(entity) ? entity : null;
    }

    public static void cast(ServerPlayer player, WelveniaSkills.Skill skill) {
        Kind kind = switch (skill) {
            case MAGE_FIREBALL, MAGE_FIRE_BURST, MAGE_METEOR -> Kind.CAST_FIRE;
            case MAGE_ICE_ARROW, MAGE_FREEZING_FIELD -> Kind.CAST_FROST;
            case MAGE_LIGHTNING, MAGE_CHAIN_LIGHTNING -> Kind.CAST_STORM;
            default -> Kind.CAST_ARCANE;
        };
        scene(player, kind, player.position().add(0, 0.04D, 0), 0.85F, 12);
        // The chime plays even when scene returned null, for example for a caster who is not a
        // mage.
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.22F, 1.45F);
    }

    public static void impact(ServerPlayer player, Kind kind, Vec3 pos, float scale) {
        // Meteor hits last 32 ticks and use a lower pitch below; other kinds last 22 ticks.
        scene(player, kind, pos, scale, kind == Kind.METEOR_HIT ? 32 : 22);
        SoundEvent sound = kind == Kind.FIRE_HIT || kind == Kind.METEOR_HIT ? SoundEvents.BLAZE_SHOOT
                : kind == Kind.FROST_HIT ? SoundEvents.GLASS_BREAK : SoundEvents.AMETHYST_BLOCK_CHIME;
        player.level().playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, 0.35F, kind == Kind.METEOR_HIT ? 0.65F : 1.15F);
    }

    public static void bolt(ServerPlayer player, Vec3 origin, Vec3 target, boolean chain) {
        Vec3 start = origin;
        Vec3 end = target;
        // A chain link is traced forward and cut at the first block, so the arc stops at walls.
        if (chain) {
            Vec3 ground = wall(player, origin, target);
            if (ground != null) {
                end = ground;
            }
        } else {
            // A straight bolt is traced back from target. If a block lies between, the start moves
            // 0.12 past that block's face toward target, so only the clear segment ending at
            // target is drawn.
            Vec3 ground = wall(player, target, origin);
            if (ground != null) {
                start = ground.add(target.subtract(origin).normalize().scale(0.12D));
            }
        }
        WelveniaMageEffectEntity effect = scene(player, chain ? Kind.CHAIN : Kind.LIGHTNING, start, 1.0F, 9);
        if (effect != null) {
            effect.endpoint(end);
        }
    }

    /**
     * With the player at x 0 and preferred at x 10 blocked at x 6, the 0.3 step back toward the
     * player gives x 5.7 at preferred.y. The trace aims 0.15 above preferred, and a player
     * straight above it gets no step.
     */
    public static Vec3 ground(ServerPlayer player, Vec3 preferred) {
        Vec3 hit = wall(player, player.getEyePosition(), preferred.add(0, 0.15D, 0));
        if (hit == null) {
            return preferred;
        }
        Vec3 safe = player.position().subtract(preferred).multiply(1, 0, 1).normalize().scale(0.3D);
        return new Vec3(hit.x + safe.x, preferred.y, hit.z + safe.z);
    }

    /**
     * Checks block collision shapes only, ignoring fluids; null means the segment is clear.
     */
    public static Vec3 wall(ServerPlayer player, Vec3 from, Vec3 to) {
        BlockHitResult hit = player.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
    }

    /**
     * Yaw is atan2(-x, z), so +z gives 0 and +x gives -90 degrees. Pitch is asin(-y), so straight
     * up gives -90. Near-zero vectors keep the old rotation.
     */
    public static void orient(Entity entity, Vec3 direction) {
        if (direction.lengthSqr() < 1.0E-8D) {
            return;
        }
        Vec3 unit = direction.normalize();
        entity.setYRot((float) Math.toDegrees(Math.atan2(-unit.x, unit.z)));
        entity.setXRot((float) Math.toDegrees(Math.asin(-unit.y)));
    }
}
