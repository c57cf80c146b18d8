package org.welvenia.welvenia;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Skill catalogue enums and the network payload records used to exchange
 * skill, skill book and army data between client and server.
 */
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

    /**
     * Lookups below scan values() linearly, so ids and command names are expected to be unique.
     * When two constants share one, the one declared first wins.
     */
    public enum Skill {
        ;

        private final int id;
        private final String commandName;
        private final String translationKey;
        private final String displayName;
        private final Welvenia.Job job;
        private final SkillType type;
        private final int requiredLevel;
        private final int rank2Level;
        private final int rank3Level;
        private final int mpCost;
        private final int cooldownTicks;
        private final WeaponRule weaponRule;

        Skill(int id, String commandName, String translationKey, String displayName, Welvenia.Job job, SkillType type, int requiredLevel, int rank2Level, int rank3Level, int mpCost, int cooldownTicks, WeaponRule weaponRule) {
            this.id = id;
            this.commandName = commandName;
            this.translationKey = translationKey;
            this.displayName = displayName;
            this.job = job;
            this.type = type;
            this.requiredLevel = requiredLevel;
            this.rank2Level = rank2Level;
            this.rank3Level = rank3Level;
            this.mpCost = mpCost;
            this.cooldownTicks = cooldownTicks;
            this.weaponRule = weaponRule;
        }

        public int getId() {
            return id;
        }

        public String getCommandName() {
            return commandName;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Welvenia.Job getJob() {
            return job;
        }

        public SkillType getType() {
            return type;
        }

        public int getRequiredLevel() {
            return requiredLevel;
        }

        public int getRank2Level() {
            return rank2Level;
        }

        public int getRank3Level() {
            return rank3Level;
        }

        public int getMpCost() {
            return mpCost;
        }

        public int getCooldownTicks() {
            return cooldownTicks;
        }

        public WeaponRule getWeaponRule() {
            return weaponRule;
        }

        /**
         * Ranks are checked highest first, and a threshold of zero or less turns that rank off.
         * With rank2Level 10 and rank3Level 20, level 5 gives 1, level 15 gives 2 and level 25
         * gives 3. With rank2Level 0 and rank3Level 20, level 15 still gives 1.
         */
        public int getRank(int level) {
            if (rank3Level > 0 && level >= rank3Level) {
                return 3;
            }
            if (rank2Level > 0 && level >= rank2Level) {
                return 2;
            }
            return 1;
        }

        /**
         * Returns null when no constant has this id, so callers must check before use.
         */
        public static Skill fromId(int skillId) {
            for (Skill skill : values()) {
                if (skill.id == skillId) {
                    return skill;
                }
            }
            return null;
        }

        /**
         * Input is lowercased with Locale.ROOT so the result does not depend on the default
         * locale. Stored command names must therefore be lowercase to match. A null name throws,
         * and an unknown one returns null.
         */
        public static Skill fromCommandName(String name) {
            String normalized = name.toLowerCase(Locale.ROOT);
            for (Skill skill : values()) {
                if (skill.commandName.equals(normalized)) {
                    return skill;
                }
            }
            return null;
        }
    }


    public record SkillUsePayload(int slot) implements CustomPacketPayload {
        /**
         * Client and server must register the same identifier, and each payload's path must be
         * unique within the namespace.
         */
        public static final Type<SkillUsePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "skill_use"));
        /**
         * Encoded as a VarInt, so small slot numbers take one byte. Payloads that use writeInt
         * below always take four bytes per field.
         */
        public static final StreamCodec<ByteBuf, SkillUsePayload> STREAM_CODEC = StreamCodec.composite(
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
        public static final Type<SkillBookRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "skill_book_request"));
        public static final StreamCodec<ByteBuf, SkillBookRequestPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                SkillBookRequestPayload::request,
                SkillBookRequestPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SkillEquipPayload(int slot, int skillId) implements CustomPacketPayload {
        public static final Type<SkillEquipPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "skill_equip"));
        /**
         * Fields are read back in the order they are written, so any reordering must be made on
         * both sides at once.
         */
        public static final StreamCodec<ByteBuf, SkillEquipPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeInt(payload.slot());
                    buf.writeInt(payload.skillId());
                },
                buf -> new SkillEquipPayload(buf.readInt(), buf.readInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SkillBookDataPayload(
            int jobId,
            int playerLevel,
            int slot1,
            int slot2,
            int slot3,
            int slot4,
            int slot5
    ) implements CustomPacketPayload {
        public static final Type<SkillBookDataPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "skill_book_data"));
        /**
         * The seven ints are read positionally, so writer and reader order must stay in step.
         */
        public static final StreamCodec<ByteBuf, SkillBookDataPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeInt(payload.jobId());
                    buf.writeInt(payload.playerLevel());
                    buf.writeInt(payload.slot1());
                    buf.writeInt(payload.slot2());
                    buf.writeInt(payload.slot3());
                    buf.writeInt(payload.slot4());
                    buf.writeInt(payload.slot5());
                },
                buf -> new SkillBookDataPayload(
                        buf.readInt(),
                        buf.readInt(),
                        buf.readInt(),
                        buf.readInt(),
                        buf.readInt(),
                        buf.readInt(),
                        buf.readInt()
                )
        );

        /**
         * Slot indexes are 1-based. Any index outside 1..5 returns 0 rather than throwing.
         */
        public int getSlotSkillId(int slotIndex) {
            return switch (slotIndex) {
                case 1 -> slot1;
                case 2 -> slot2;
                case 3 -> slot3;
                case 4 -> slot4;
                case 5 -> slot5;
                default -> 0;
            };
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }


    public record ArmyRequestPayload(int request) implements CustomPacketPayload {
        public static final Type<ArmyRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "army_request"));
        public static final StreamCodec<ByteBuf, ArmyRequestPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                ArmyRequestPayload::request,
                ArmyRequestPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The action is carried as a raw int and decoded without checking it against SUMMON, RECALL or
     * RELEASE, so receivers must handle other values.
     */
    public record ArmyActionPayload(int action, int slot) implements CustomPacketPayload {
        public static final int SUMMON = 1;
        public static final int RECALL = 2;
        public static final int RELEASE = 3;

        public static final Type<ArmyActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "army_action"));
        public static final StreamCodec<ByteBuf, ArmyActionPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeInt(payload.action());
                    buf.writeInt(payload.slot());
                },
                buf -> new ArmyActionPayload(buf.readInt(), buf.readInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ArmyEntryData(int slot, String typeId, String name, int power, boolean active) {
        public static final StreamCodec<ByteBuf, ArmyEntryData> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.writeInt(data.slot());
                    // Both strings are length-prefixed UTF-8. Encoding fails if either is null or
                    // longer than the codec allows.
                    ByteBufCodecs.STRING_UTF8.encode(buf, data.typeId());
                    ByteBufCodecs.STRING_UTF8.encode(buf, data.name());
                    buf.writeInt(data.power());
                    buf.writeBoolean(data.active());
                },
                buf -> new ArmyEntryData(
                        buf.readInt(),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        buf.readInt(),
                        buf.readBoolean()
                )
        );
    }

    public record ArmyDataPayload(int jobId, int essence, int activeCount, List<ArmyEntryData> entries) implements CustomPacketPayload {
        public static final Type<ArmyDataPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welvenia", "army_data"));
        public static final StreamCodec<ByteBuf, ArmyDataPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeInt(payload.jobId());
                    buf.writeInt(payload.essence());
                    buf.writeInt(payload.activeCount());
                    // At most 12 entries are sent, and extras are dropped from the end. With 15
                    // entries, only the first 12 go out and the count written is 12. activeCount
                    // is sent as given and is not recomputed from the trimmed list.
                    int size = Math.min(12, payload.entries().size());
                    buf.writeInt(size);
                    for (int i = 0; i < size; i++) {
                        ArmyEntryData.STREAM_CODEC.encode(buf, payload.entries().get(i));
                    }
                },
                buf -> {
                    int jobId = buf.readInt();
                    int essence = buf.readInt();
                    int activeCount = buf.readInt();
                    // The count is clamped to 0..12 before the list is filled, so a negative or
                    // oversized value cannot drive a long loop. The 12 here must match the cap in
                    // the encoder.
                    int size = Math.max(0, Math.min(12, buf.readInt()));
                    List<ArmyEntryData> entries = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        entries.add(ArmyEntryData.STREAM_CODEC.decode(buf));
                    }
                    return new ArmyDataPayload(jobId, essence, activeCount, entries);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

}
