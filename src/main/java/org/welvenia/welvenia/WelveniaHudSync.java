/*
 * Keeps a character HUD in step between server and client using two custom payloads. The server
 * pushes a full snapshot of level, resources, cooldowns, equipped skills, class resources and
 * stats to each player every five game ticks, and again after each accepted stat change. The
 * client sends stat adjustment requests, which the server checks for range before spending or
 * refunding points. Both codecs write fixed sequences of VarInts, and the readers consume them in
 * the same order.
 */
package org.welvenia.welvenia;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaHudSync {
    private WelveniaHudSync() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
                StatAdjustPayload.TYPE,
                StatAdjustPayload.STREAM_CODEC,
                (payload, context) -> {
                    // Stats can only be changed for a server-side player; any other sender is
                    // dropped silently.
                    if (!(context.player() instanceof ServerPlayer player)) {
                        return;
                    }
                    // Indices outside 0..4 are ignored here, so the default arm of the switch
                    // below is never reached.
                    if (payload.statIndex() < 0 || payload.statIndex() > 4) {
                        return;
                    }
                    // A zero delta does nothing. The ±99999 bound also excludes Integer.MIN_VALUE,
                    // whose Math.abs would stay negative.
                    if (payload.delta() == 0 || payload.delta() < -99999 || payload.delta() > 99999) {
                        return;
                    }
                    String type = switch (payload.statIndex()) {
                        case 0 -> "hp";
                        case 1 -> "mp";
                        case 2 -> "attack";
                        case 3 -> "defense";
                        case 4 -> "magic";
                        default -> "";
                    };
                    int amount = Math.abs(payload.delta());
                    // The sign picks the direction. Delta 3 on index 2 calls spendStat(player,
                    // "attack", 3), while delta -3 calls refundStat with the same type and an
                    // amount of 3.
                    if (payload.delta() > 0) {
                        Welvenia.spendStat(player, type, amount);
                    } else {
                        Welvenia.refundStat(player, type, amount);
                    }
                    // Sending at once shows the result without waiting up to five ticks for the
                    // periodic sync.
                    send(player);
                }
        );
        // Only the codec is given for the client-bound payload; this method attaches no handler to
        // it.
        registrar.playToClient(HudSyncPayload.TYPE, HudSyncPayload.STREAM_CODEC);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The tick event is not limited to the server; this check keeps only server players, which
        // are the only ones that can be sent a payload.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Because the check uses level game time, all players in a level sync on the same ticks,
        // four times per second at the normal 20 ticks per second.
        if (player.level().getGameTime() % 5L != 0L) {
            return;
        }
        send(player);
    }

    /**
     * Slots are numbered 1 to 5, and an empty slot is sent as skill id 0.
     */
    private static int getSkillIdForSlot(ServerPlayer player, int slot) {
        WelveniaSkills.Skill skill = WelveniaSkills.getEquippedSkill(player, slot);
        return skill != null ? skill.getId() : 0;
    }

    /**
     * Builds one snapshot and sends it to this player only. The arguments are positional, so their
     * order must match the HudSyncPayload components. Crit chance is sent as a rounded permille;
     * for example, 0.125 becomes 125.
     */
    public static void send(ServerPlayer player) {
        PacketDistributor.sendToPlayer(
                player,
                new HudSyncPayload(
                        Welvenia.getLevel(player),
                        Welvenia.getExp(player),
                        Welvenia.getJob(player).getId(),
                        Welvenia.getCurrentMp(player),
                        Welvenia.getMaxMp(player),
                        Welvenia.getStatPoints(player),
                        WelveniaSkills.getCooldownTicksForSlot(player, 1),
                        WelveniaSkills.getCooldownTicksForSlot(player, 2),
                        WelveniaSkills.getCooldownTicksForSlot(player, 3),
                        WelveniaSkills.getCooldownTicksForSlot(player, 4),
                        WelveniaSkills.getCooldownTicksForSlot(player, 5),
                        getSkillIdForSlot(player, 1),
                        getSkillIdForSlot(player, 2),
                        getSkillIdForSlot(player, 3),
                        getSkillIdForSlot(player, 4),
                        getSkillIdForSlot(player, 5),
                        WelveniaSkills.getRogueMarkStacksForHud(player),
                        WelveniaSkills.getDruidFormForHud(player),
                        WelveniaSkills.getDruidFormRemainingTicks(player),
                        WelveniaSkills.getNecromancerEssence(player),
                        WelveniaSkills.getNecromancerMinionCount(player),
                        WelveniaSkills.getSoulStored(player),
                        WelveniaSkills.getSoulCapacity(player),
                        Welvenia.getHp(player),
                        Welvenia.getMp(player),
                        Welvenia.getAttack(player),
                        Welvenia.getDefense(player),
                        Welvenia.getMagic(player),
                        (int) Math.round(Welvenia.getCritChance(player) * 1000.0)
                )
        );
    }

    /**
     * Carries twenty-nine int fields as one flat record. The codec writes and reads them in
     * declaration order, so adding, removing or reordering a component means changing the record,
     * the writer, the reader and send() together.
     */
    public record HudSyncPayload(
            int level,
            int exp,
            int jobId,
            int currentMp,
            int maxMp,
            int statPoints,
            int cooldown1,
            int cooldown2,
            int cooldown3,
            int cooldown4,
            int cooldown5,
            int skill1,
            int skill2,
            int skill3,
            int skill4,
            int skill5,
            int rogueMarks,
            int druidForm,
            int druidFormTicks,
            int necroEssence,
            int necroMinions,
            int soulStored,
            int soulCapacity,
            int hpStat,
            int mpStat,
            int attackStat,
            int defenseStat,
            int magicStat,
            int critPermille
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<HudSyncPayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("welvenia", "hud_sync"));
        /**
         * Each field is a VarInt, so small non-negative values take one or two bytes while
         * negative values take five. The reader fills the constructor arguments left to right,
         * which Java guarantees, so its read order matches the write order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HudSyncPayload> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            buffer.writeVarInt(payload.level());
                            buffer.writeVarInt(payload.exp());
                            buffer.writeVarInt(payload.jobId());
                            buffer.writeVarInt(payload.currentMp());
                            buffer.writeVarInt(payload.maxMp());
                            buffer.writeVarInt(payload.statPoints());
                            buffer.writeVarInt(payload.cooldown1());
                            buffer.writeVarInt(payload.cooldown2());
                            buffer.writeVarInt(payload.cooldown3());
                            buffer.writeVarInt(payload.cooldown4());
                            buffer.writeVarInt(payload.cooldown5());
                            buffer.writeVarInt(payload.skill1());
                            buffer.writeVarInt(payload.skill2());
                            buffer.writeVarInt(payload.skill3());
                            buffer.writeVarInt(payload.skill4());
                            buffer.writeVarInt(payload.skill5());
                            buffer.writeVarInt(payload.rogueMarks());
                            buffer.writeVarInt(payload.druidForm());
                            buffer.writeVarInt(payload.druidFormTicks());
                            buffer.writeVarInt(payload.necroEssence());
                            buffer.writeVarInt(payload.necroMinions());
                            buffer.writeVarInt(payload.soulStored());
                            buffer.writeVarInt(payload.soulCapacity());
                            buffer.writeVarInt(payload.hpStat());
                            buffer.writeVarInt(payload.mpStat());
                            buffer.writeVarInt(payload.attackStat());
                            buffer.writeVarInt(payload.defenseStat());
                            buffer.writeVarInt(payload.magicStat());
                            buffer.writeVarInt(payload.critPermille());
                        },
                        buffer -> new HudSyncPayload(
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt()
                        )
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A client request to move points. statIndex 0 to 4 selects hp, mp, attack, defense or magic,
     * and the sign of delta chooses between spending and refunding.
     */
    public record StatAdjustPayload(int statIndex, int delta) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatAdjustPayload> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("welvenia", "stat_adjust"));
        /**
         * Writes statIndex and then delta, and the reader takes them back in that same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatAdjustPayload> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            buffer.writeVarInt(payload.statIndex());
                            buffer.writeVarInt(payload.delta());
                        },
                        buffer -> new StatAdjustPayload(buffer.readVarInt(), buffer.readVarInt())
                );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
