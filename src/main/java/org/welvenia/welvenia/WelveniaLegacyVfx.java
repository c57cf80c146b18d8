/*
 * Builds short visual cues for supported skills on the server and sends them to clients. Callers
 * use contact, point or directed, and all three end in emit. emit caps the segment and clips it
 * against blocks. It then stamps the cue with the caster, a random token, the dimension and the
 * game time, checks it with valid, and sends it to the caster and to nearby players. Cue travels
 * over the payload channel set up in register, and its codec runs valid again on decode, so a
 * malformed cue read from the wire throws instead of being built.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "welvenia")
final class WelveniaLegacyVfx {
    /**
     * These are the phase codes carried in Cue.phase. valid accepts only CAST through PULSE, so a
     * phase added after PULSE also needs that upper bound raised.
     */
    static final int CAST = 0;
    static final int RELEASE = 1;
    static final int HIT = 2;
    static final int PULSE = 3;

    /**
     * owner is the caster and token is a fresh random id for each emitted cue. started is the
     * level game time at emission, and from and to are the segment ends, which are equal for a
     * point cue.
     */
    record Cue(
            UUID owner, UUID token, Identifier dimension, int skill, int phase, int variant,
            long started, int duration, Vec3 from, Vec3 to, float radius
    ) implements CustomPacketPayload {
        static final Type<Cue> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "legacy_skill_cue")
        );
        /**
         * Fields are written in record order, and the reader must read them in the same order.
         * phase, variant and duration go out as single bytes and come back unsigned. This
         * round-trips only because valid limits them to 0..3, 0..31 and 1..40.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Cue> CODEC =
                StreamCodec.of((buffer, cue) -> {
                    buffer.writeUUID(cue.owner);
                    buffer.writeUUID(cue.token);
                    buffer.writeIdentifier(cue.dimension);
                    buffer.writeVarInt(cue.skill);
                    buffer.writeByte(cue.phase);
                    buffer.writeByte(cue.variant);
                    buffer.writeLong(cue.started);
                    buffer.writeByte(cue.duration);
                    WelveniaLegacyVfx.write(buffer, cue.from);
                    WelveniaLegacyVfx.write(buffer, cue.to);
                    buffer.writeFloat(cue.radius);
                }, buffer -> {
                    Cue cue = new Cue(
                            buffer.readUUID(), buffer.readUUID(), buffer.readIdentifier(),
                            buffer.readVarInt(), buffer.readUnsignedByte(),
                            buffer.readUnsignedByte(), buffer.readLong(),
                            buffer.readUnsignedByte(), WelveniaLegacyVfx.read(buffer),
                            WelveniaLegacyVfx.read(buffer), buffer.readFloat()
                    );
                    // A cue that fails valid aborts decoding, so out-of-range values from received
                    // bytes never reach a Cue handed on by this codec.
                    if (!WelveniaLegacyVfx.valid(cue)) {
                        throw new IllegalArgumentException("Invalid legacy skill cue");
                    }
                    return cue;
                });

        @Override
        public Type<Cue> type() {
            return TYPE;
        }
    }

    private WelveniaLegacyVfx() {
    }

    private static void write(RegistryFriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    private static Vec3 read(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Accepts only non-null, finite positions within 30,000,000 blocks on x and z and within 4096
     * on y. NaN or infinite coordinates fail the isFinite checks.
     */
    private static boolean bounded(Vec3 position) {
        return position != null
                && Double.isFinite(position.x)
                && Double.isFinite(position.y)
                && Double.isFinite(position.z)
                && Math.abs(position.x) <= 30_000_000.0
                && Math.abs(position.z) <= 30_000_000.0
                && Math.abs(position.y) <= 4096.0;
    }

    /**
     * Lists the skills that have a cue. null and every skill not listed return false, and emit
     * drops calls for them.
     */
    static boolean supports(WelveniaSkills.Skill skill) {
        return skill != null && switch (skill) {
            case WARRIOR_SLASH, WARRIOR_HEAVY_STRIKE, WARRIOR_DASH_SLASH,
                    WARRIOR_SPIN_SLASH, WARRIOR_COMBO_SLASH, WARRIOR_SWORD_WAVE,
                    WARRIOR_EARTH_SPLIT, WARRIOR_SHATTER, WARRIOR_STORM_COMBO,
                    WARRIOR_FLASH, ARCHER_POWER_SHOT, ARCHER_RAPID_SHOT,
                    ARCHER_BACKSTEP_SHOT, ARCHER_PIERCING_ARROW, ARCHER_ARROW_RAIN,
                    ARCHER_WEAKPOINT_SHOT, ARCHER_BINDING_ARROW, ARCHER_SNIPE,
                    ARCHER_STORM_SHOT, ARCHER_UNERRING_ARROW, ROGUE_QUICK_SLASH,
                    ROGUE_DOUBLE_SLASH, ROGUE_SHADOW_MOVEMENT, ROGUE_AMBUSH,
                    ROGUE_BLADE_FLURRY, ROGUE_VITAL_STRIKE, ROGUE_SMOKE,
                    ROGUE_SHADOW_ASSAULT, ROGUE_SHADOW_FLURRY, ROGUE_ASSASSINATION,
                    HEALER_HEAL, HEALER_HOLY_LIGHT, HEALER_SHIELD, HEALER_AREA_HEAL,
                    HEALER_BLESSING, HEALER_CLEANSE, HEALER_HEALING_FIELD,
                    HEALER_JUDGEMENT_LIGHT, HEALER_SANCTUARY, HEALER_LIFE_PRAYER,
                    HEALER_RESURRECTION, UNDERTAKER_FUNERAL_SCYTHE,
                    UNDERTAKER_TOMBSTONE, UNDERTAKER_COFFIN_CHAIN,
                    UNDERTAKER_FUNERAL_BELL, WRAITH_FORM, WRAITH_SOUL_BOLT,
                    WRAITH_GHOST_HANDS, WRAITH_SOUL_REAP,
                    NECROMANCER_RAISE_BONES, NECROMANCER_CORPSE_EXPLOSION,
                    NECROMANCER_LIFE_DRAIN, NECROMANCER_ARMY_OF_DEAD,
                    NECROMANCER_DEATH_DOMINION, SOUL_EATER_DEVOUR,
                    SOUL_EATER_SOUL_SHARD, SOUL_EATER_HUNGRY_STEP,
                    SOUL_EATER_ENDLESS_HUNGER, SOUL_BINDER_SOUL_CHAIN,
                    SOUL_BINDER_SOUL_PRISON, SOUL_BINDER_BOUND_SPIRIT,
                    SOUL_BINDER_SOUL_COLLECTION -> true;
            default -> false;
        };
    }

    /**
     * Used both by emit and by the decoder. The skill id must map through fromId to a supported
     * skill, and every numeric field must be in range. The two ends must also be close: the limit
     * sits just above 36 × 36 = 1296, so a segment that emit has already capped to 36 still
     * passes.
     */
    static boolean valid(Cue cue) {
        return cue != null && cue.owner != null && cue.token != null
                && cue.dimension != null && supports(WelveniaSkills.Skill.fromId(cue.skill))
                && cue.phase >= CAST && cue.phase <= PULSE
                && cue.variant >= 0 && cue.variant <= 31
                && cue.duration >= 1 && cue.duration <= 40
                && Float.isFinite(cue.radius) && cue.radius >= 0.05F && cue.radius <= 12.0F
                && bounded(cue.from) && bounded(cue.to)
                && cue.from.distanceToSqr(cue.to) <= 1296.0720009999998;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The channel uses version string "1" and registers cues as server-to-client only.
        event.registrar("1").playToClient(Cue.TYPE, Cue.CODEC);
    }

    /**
     * Returns silently when the player is null or dead, the skill is unsupported, or either end
     * fails bounded. Out-of-range variant, duration and radius are clamped, but phase is not, so a
     * bad phase fails valid and nothing is sent.
     */
    static void emit(
            ServerPlayer player, WelveniaSkills.Skill skill, int phase,
            Vec3 from, Vec3 to, float radius, int duration, int variant
    ) {
        if (player == null || !player.isAlive() || !supports(skill)
                || !bounded(from) || !bounded(to)) {
            return;
        }
        // Caps the segment at 36 blocks along its own direction. For example, (0,64,0) to
        // (50,64,0) becomes (0,64,0) to (36,64,0).
        Vec3 movement = to.subtract(from);
        if (movement.lengthSqr() > 36.0 * 36.0) {
            to = from.add(movement.normalize().scale(36.0));
        }
        // Segments shorter than 0.05 blocks skip the ray clip (0.0025 is 0.05 squared), which
        // covers point cues where from equals to. Otherwise to is pulled back to the first block
        // collider hit, ignoring fluids.
        if (from.distanceToSqr(to) > 0.0025) {
            BlockHitResult block = player.level().clip(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player
            ));
            if (block.getType() != HitResult.Type.MISS) {
                to = block.getLocation();
            }
        }
        Cue cue = new Cue(
                player.getUUID(), UUID.randomUUID(),
                player.level().dimension().identifier(), skill.getId(), phase,
                Math.clamp(variant, 0, 31), player.level().getGameTime(),
                Math.clamp(duration, 1, 40), from, to,
                Math.clamp(radius, 0.05F, 12.0F)
        );
        // The cue is checked again after clamping because the skill id and phase are not clamped
        // and can still fail here.
        if (!valid(cue)) {
            return;
        }
        // Each player in the caster's level gets the cue when within 56 blocks of either end. The
        // caster gets it even when farther away.
        for (ServerPlayer nearby : player.level().players()) {
            if (nearby == player
                    || Math.min(nearby.distanceToSqr(from), nearby.distanceToSqr(to)) <= 56.0 * 56.0) {
                PacketDistributor.sendToPlayer(nearby, cue);
            }
        }
    }

    static void directed(
            ServerPlayer player, WelveniaSkills.Skill skill, int phase,
            double distance, float radius, int duration, int variant
    ) {
        // The segment starts one block above the player's feet and runs distance blocks along the
        // look vector; emit then caps and clips it.
        Vec3 from = player.position().add(0.0, 1.0, 0.0);
        emit(player, skill, phase, from,
                from.add(player.getLookAngle().scale(distance)), radius, duration, variant);
    }

    static void point(
            ServerPlayer player, WelveniaSkills.Skill skill, int phase,
            Vec3 position, float radius, int duration, int variant
    ) {
        emit(player, skill, phase, position, position, radius, duration, variant);
    }

    static void contact(
            ServerPlayer player, WelveniaSkills.Skill skill, LivingEntity target,
            int variant
    ) {
        // A null target sends nothing. The cue sits at 0.55 of the target's height, capped at 1.1
        // blocks: a 1.8-tall target gives 0.99 and a 3.0-tall one gives 1.1. Hit cues always use
        // radius 0.65 and duration 9.
        if (target != null) {
            Vec3 position = target.position().add(
                    0.0, Math.min(1.1, target.getBbHeight() * 0.55), 0.0
            );
            point(player, skill, HIT, position, 0.65F, 9, variant);
        }
    }
}
