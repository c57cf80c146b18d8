package org.welvenia.welvenia;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {
    public enum SkillType {
        ACTIVE,
        PASSIVE,
        UPGRADE
    }

    public enum WeaponRule {
        NONE,
        SWORD,
        DAGGER,
        BOW,
        MAGE_STAFF,
        HEALER_STAFF
    }

    public record SkillUsePayload(int slot) implements CustomPacketPayload {
        public static final Type<SkillUsePayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("welvenia", "skill_use"));

        /**
         * Slot travels as a VarInt. The identifier and codec must match on client and server.
         */
        public static final StreamCodec<ByteBuf, SkillUsePayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT,
                        SkillUsePayload::slot,
                        SkillUsePayload::new
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SkillBookRequestPayload(int request) implements CustomPacketPayload {
        public static final Type<SkillBookRequestPayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("welvenia", "skill_book_request"));

        public static final StreamCodec<ByteBuf, SkillBookRequestPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT,
                        SkillBookRequestPayload::request,
                        SkillBookRequestPayload::new
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ArmyRequestPayload(int request) implements CustomPacketPayload {
        public static final Type<ArmyRequestPayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("welvenia", "army_request"));

        public static final StreamCodec<ByteBuf, ArmyRequestPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT,
                        ArmyRequestPayload::request,
                        ArmyRequestPayload::new
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static void spawnMageJaggedLine(ServerPlayer player, Vec3 start, Vec3 end, ParticleOptions particle, int segments, double maxSideOffset) {
        if (segments <= 0) {
            return;
        }

        Vec3 diff = end.subtract(start);
        double length = diff.length();
        // This repeats the short-line guard so forward is never the normalized form of a near-zero
        // diff.
        if (length < 0.05D) {
            return;
        }

        Vec3 forward = diff.normalize();
        Vec3 side = mageSideVector(forward);
        Vec3 previous = start;

        for (int i = 1; i <= segments; i++) {
            double t = (double) i / (double) segments;
            Vec3 base = start.add(diff.scale(t));

            Vec3 point;
            // The last point is left unjittered so the bolt always ends exactly at end. Only the
            // inner points get up to maxSideOffset of sideways and vertical scatter.
            if (i == segments) {
                point = base;
            } else {
                double sideOffset = (player.getRandom().nextDouble() * 2.0D - 1.0D) * maxSideOffset;
                double vertOffset = (player.getRandom().nextDouble() * 2.0D - 1.0D) * maxSideOffset;
                point = base.add(side.scale(sideOffset)).add(0.0D, vertOffset, 0.0D);
            }

            // Each sub-segment uses about 2.6 particles per segment length, with spacing never
            // below 0.12. For example, length 6 with 4 segments gives 1.5 / 2.6 ≈ 0.58.
            spawnLineBetween(player, previous, point, particle, Math.max(0.12D, length / (double) segments / 2.6D));
            previous = point;
        }
    }

    private static WelveniaSkillVisualEntity spawnWarriorSkillVisual(ServerPlayer player, Item item, Vec3 pos, int lifetimeTicks) {
        ServerLevel level = player.level();

        WelveniaSkillVisualEntity visual = new WelveniaSkillVisualEntity(
                Welvenia.SKILL_VISUAL_ENTITY.get(),
                level
        );

        visual.setCombatOwner(player);
        visual.setPos(pos.x, pos.y, pos.z);
        visual.setItem(new ItemStack(item));
        visual.setNeverPickUp();
        visual.setUnlimitedLifetime();
        visual.setNoGravity(true);
        visual.setDeltaMovement(Vec3.ZERO);

        // With zero or negative lifetimeTicks, setVisualLifetime is skipped and the state from
        // setUnlimitedLifetime remains.
        if (lifetimeTicks > 0) {
            visual.setVisualLifetime(lifetimeTicks);
        }

        level.addFreshEntity(visual);
        return visual;
    }

    private static Entity getWarriorVisualEntity(ServerPlayer player, String idTag) {
        // A missing tag reads as -1, so the lookup returns null instead of querying the level.
        int id = player.getPersistentData().getIntOr(idTag, -1);
        if (id < 0) {
            return null;
        }

        // This is null when no entity with that id exists in the player's current level.
        return player.level().getEntity(id);
    }

    private static void discardWarriorVisualEntity(ServerPlayer player, String idTag) {
        Entity entity = getWarriorVisualEntity(player, idTag);
        if (entity != null) {
            entity.discard();
        }
    }

    private static void spawnWarriorBladeCross(ServerPlayer player, Vec3 center, double size, int points) {
        Vec3 side = horizontalRight(player);
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);

        // The two diagonals form an X. Each one rises or falls 0.45 of size over the full width.
        spawnLineBetween(
                player,
                center.subtract(side.scale(size)).subtract(up.scale(size * 0.45D)),
                center.add(side.scale(size)).add(up.scale(size * 0.45D)),
                ParticleTypes.END_ROD,
                Math.max(0.14D, size / Math.max(3, points))
        );

        spawnLineBetween(
                player,
                center.subtract(side.scale(size)).add(up.scale(size * 0.45D)),
                center.add(side.scale(size)).subtract(up.scale(size * 0.45D)),
                ParticleTypes.CRIT,
                Math.max(0.14D, size / Math.max(3, points))
        );
    }

    private static void spawnWarriorVerticalStrike(ServerPlayer player, double height, ParticleOptions particle, int points) {
        Vec3 look = horizontalLook(player);
        Vec3 side = horizontalRight(player);

        // The top point is nearer and to one side, the bottom farther and to the other, so the
        // strike slants across the player's view.
        Vec3 top = player.position()
                .add(look.scale(2.4D))
                .add(side.scale(-0.8D))
                .add(0.0D, height, 0.0D);

        Vec3 bottom = player.position()
                .add(look.scale(2.8D))
                .add(side.scale(0.8D))
                .add(0.0D, 0.25D, 0.0D);

        spawnLineBetween(player, top, bottom, particle, Math.max(0.18D, height / Math.max(4, points)));

        spawnLineBetween(
                player,
                top.add(side.scale(0.18D)),
                bottom.add(side.scale(0.18D)),
                ParticleTypes.CRIT,
                0.30D
        );
    }

    private static void spawnWarriorDashAfterimages(ServerPlayer player, Vec3 start, Vec3 dir, double length, int points) {
        if (points <= 0) {
            return;
        }

        Vec3 side = new Vec3(-dir.z, 0.0D, dir.x).normalize();

        for (int i = 1; i <= points; i++) {
            // Dividing by points + 1 keeps afterimages strictly between the ends of the dash. For
            // example, 3 points land at 0.25, 0.5 and 0.75 of length. Positions reach the full
            // length only when dir has unit length.
            double progress = (double) i / (double) (points + 1);
            Vec3 pos = start.add(dir.scale(length * progress));

            Vec3 lineA = pos.add(side.scale(-0.65D)).add(0.0D, 0.35D, 0.0D);
            Vec3 lineB = pos.add(side.scale(0.65D)).add(0.0D, 1.45D, 0.0D);

            spawnLineBetween(player, lineA, lineB, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.SWEEP_ATTACK, 0.32D);
        }
    }

    private static void spawnWarriorRockBurst(ServerPlayer player, Vec3 center, int count) {
        if (count <= 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * (double) i / (double) count;
            // Spoke length cycles 1.1, 1.45, 1.8, 2.15 and height cycles 0.25, 0.6, 0.95, so
            // neighbouring spokes differ.
            double distance = 1.1D + (double) (i % 4) * 0.35D;

            Vec3 end = center.add(
                    Math.cos(angle) * distance,
                    0.25D + (double) (i % 3) * 0.35D,
                    Math.sin(angle) * distance
            );

            spawnLineBetween(player, center, end, i % 2 == 0 ? ParticleTypes.CRIT : ParticleTypes.CLOUD, 0.38D);
        }
    }

    private static Vec3 horizontalRight(ServerPlayer player) {
        Vec3 look = horizontalLook(player);
        // This is the horizontal look rotated a quarter turn in the XZ plane. Its length follows
        // horizontalLook.
        return new Vec3(-look.z, 0.0D, look.x);
    }

    private static void spawnWarriorArc(
            ServerPlayer player,
            double radius,
            double degrees,
            ParticleOptions particle,
            int amount
    ) {
        if (amount <= 0) {
            return;
        }

        ServerLevel level = player.level();
        // The arc is drawn one block above the player's feet and is centred on the horizontal
        // look.
        Vec3 origin = player.position().add(0.0D, 1.0D, 0.0D);
        Vec3 forward = horizontalLook(player);
        Vec3 side = horizontalRight(player);

        double radians = Math.toRadians(degrees);
        double start = -radians * 0.5D;
        double end = radians * 0.5D;

        for (int i = 0; i < amount; i++) {
            // t runs from 0 to 1 inclusive, so the first and last particles sit on the arc edges.
            // A single particle goes to the centre. For example, 90 degrees with 5 particles gives
            // -45, -22.5, 0, 22.5 and 45.
            double t = amount == 1 ? 0.5D : (double) i / (double) (amount - 1);
            double angle = start + (end - start) * t;

            Vec3 direction = forward
                    .scale(Math.cos(angle))
                    .add(side.scale(Math.sin(angle)))
                    .normalize();

            Vec3 pos = origin.add(direction.scale(radius));

            level.sendParticles(particle, pos.x, pos.y, pos.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnWarriorImpact(ServerPlayer player, Vec3 center, int amount) {
        particlesAt(player, center, ParticleTypes.CRIT, amount);
        // Cloud and end-rod counts have floors of 8 and 5, so even a small amount still reads as
        // an impact. For example, 20 gives 20 crit, 10 cloud and 5 end rod particles.
        particlesAt(player, center, ParticleTypes.CLOUD, Math.max(8, amount / 2));
        particlesAt(player, center, ParticleTypes.END_ROD, Math.max(5, amount / 5));
        // The ring sits one block below center.
        spawnRing(player, center.add(0.0D, -1.0D, 0.0D), 1.15D, ParticleTypes.SWEEP_ATTACK, 12);
    }

    private static void spawnGroundTrail(
            ServerPlayer player,
            Vec3 start,
            Vec3 direction,
            double length,
            ParticleOptions particle,
            int steps
    ) {
        if (steps <= 0) {
            return;
        }

        ServerLevel level = player.level();
        // The vertical part of direction is dropped so the trail hugs the ground. A nearly
        // vertical direction draws nothing.
        Vec3 dir = new Vec3(direction.x, 0.0D, direction.z);

        if (dir.lengthSqr() < 0.001D) {
            return;
        }

        dir = dir.normalize();

        // steps + 1 particles are sent, covering both start and the far end.
        for (int i = 0; i <= steps; i++) {
            double progress = (double) i / (double) steps;
            Vec3 pos = start.add(dir.scale(length * progress)).add(0.0D, 0.12D, 0.0D);

            // Clouds get a wider spread and a small speed. Every other particle is nearly static.
            level.sendParticles(
                    particle,
                    pos.x,
                    pos.y,
                    pos.z,
                    1,
                    particle == ParticleTypes.CLOUD ? 0.08D : 0.02D,
                    particle == ParticleTypes.CLOUD ? 0.04D : 0.02D,
                    particle == ParticleTypes.CLOUD ? 0.08D : 0.02D,
                    particle == ParticleTypes.CLOUD ? 0.01D : 0.0D
            );
        }
    }

    private static void spawnParallelLineForward(ServerPlayer player, double length, double spacing, ParticleOptions particle) {
        // The full look, including pitch, sets the line direction. The side offsets stay
        // horizontal.
        Vec3 look = player.getLookAngle().normalize();
        Vec3 side = horizontalRight(player);
        Vec3 start = player.getEyePosition().add(0.0D, -0.25D, 0.0D);
        Vec3 end = start.add(look.scale(length));

        spawnLineBetween(player, start.add(side.scale(spacing)), end.add(side.scale(spacing)), particle, 0.45D);
        spawnLineBetween(player, start.add(side.scale(-spacing)), end.add(side.scale(-spacing)), particle, 0.45D);
        spawnLineBetween(player, start, end, particle, 0.45D);
    }

    private static void spawnLineBetween(ServerPlayer player, Vec3 start, Vec3 end, ParticleOptions particle, double spacing) {
        ServerLevel level = player.level();

        Vec3 diff = end.subtract(start);
        double length = diff.length();

        // Lines shorter than 0.05 are skipped, so normalize is never called on a near-zero vector.
        if (length < 0.05D) {
            return;
        }

        Vec3 step = diff.normalize();
        // Both ends are drawn because the loop runs to steps inclusive. Spacing is floored at 0.08
        // so a tiny value cannot flood the client. For example, length 2.0 with spacing 0.45 gives
        // ceil(4.44) = 5 steps, which is 6 particles.
        int steps = Math.max(1, (int) Math.ceil(length / Math.max(0.08D, spacing)));

        for (int i = 0; i <= steps; i++) {
            double t = (double) i / (double) steps;
            Vec3 pos = start.add(step.scale(length * t));

            level.sendParticles(
                    particle,
                    pos.x,
                    pos.y,
                    pos.z,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    private static void showSkill(ServerPlayer player, Skill skill, int duration) {
    }

    private static void handleArmyActionPayload(ArmyActionPayload payload, IPayloadContext context) {
        // The handler acts only when the sender resolves to a ServerPlayer. Army data is resent
        // after every action so the client view follows the server.
        if (context.player() instanceof ServerPlayer player) {
            handleArmyAction(player, payload.action(), payload.slot());
            sendArmyData(player);
        }
    }

    private static void handleArmyRequestPayload(ArmyRequestPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            sendArmyData(player);
        }
    }

    private static void handleSkillEquipPayload(SkillEquipPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Only hotbar slots 1 to 5 can hold a skill; the book is refreshed either way
            if (payload.slot() >= 1 && payload.slot() <= 5) {
                // Unknown skill ids are ignored and nothing is equipped.
                Skill skill = Skill.fromId(payload.skillId());
                if (skill != null) {
                    equipSkill(player, payload.slot(), skill.getCommandName());
                }
            }
            sendSkillBookData(player);
        }
    }

    private static void handleSkillBookRequestPayload(SkillBookRequestPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            sendSkillBookData(player);
        }
    }

    private static void handleSkillUsePayload(SkillUsePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            useSkillSlot(player, payload.slot());
        }
    }

}
