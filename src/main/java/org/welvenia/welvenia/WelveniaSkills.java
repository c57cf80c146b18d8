package org.welvenia.welvenia;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    /**
     * True only for these three jobs. NONE and every other job return false.
     */
    public static boolean isNecromancerLineJob(Welvenia.Job job) {
        return job == Welvenia.Job.UNDERTAKER || job == Welvenia.Job.WRAITH || job == Welvenia.Job.NECROMANCER;
    }

    /**
     * Returns false for Job.NONE even when the skill's own job is NONE, and false for a null
     * skill. Otherwise the player's job must equal the skill's job exactly.
     */
    public static boolean canJobUseSkill(Welvenia.Job job, Skill skill) {
        return job != Welvenia.Job.NONE && skill != null && job == skill.getJob();
    }

    /**
     * True only for these three jobs. NONE and every other job return false.
     */
    public static boolean isSoulLineJob(Welvenia.Job job) {
        return job == Welvenia.Job.SOUL_EATER || job == Welvenia.Job.SOUL_BINDER || job == Welvenia.Job.SOUL_REAPER;
    }

    /**
     * Client request to use the skill in one equipped slot. VAR_INT encodes small values in one
     * byte.
     */
    public record SkillUsePayload(int slot) implements CustomPacketPayload {

        /**
         * The namespace and path form the wire identity of this payload and must match on client
         * and server. Renaming it breaks communication with a peer using the old name.
         */
        public static final Type<SkillUsePayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("welvenia", "skill_use"));

        /**
         * Encodes and decodes just the slot field. Adding a record component needs a matching
         * entry here, or the new field is never sent.
         */
        public static final StreamCodec<ByteBuf, SkillUsePayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, SkillUsePayload::slot, SkillUsePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request carrying a single int code. Its meaning is decided by the handler registered
     * for it.
     */
    public record SkillBookRequestPayload(int request) implements CustomPacketPayload {

        public static final Type<SkillBookRequestPayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("welvenia", "skill_book_request"));

        /**
         * Only the request field crosses the wire. The codec must list every component that needs
         * sending.
         */
        public static final StreamCodec<ByteBuf, SkillBookRequestPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, SkillBookRequestPayload::request, SkillBookRequestPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request carrying a single int code for the army screen. Its meaning is decided by the
     * handler registered for it.
     */
    public record ArmyRequestPayload(int request) implements CustomPacketPayload {

        public static final Type<ArmyRequestPayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("welvenia", "army_request"));

        /**
         * Only the request field crosses the wire. The codec must list every component that needs
         * sending.
         */
        public static final StreamCodec<ByteBuf, ArmyRequestPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ArmyRequestPayload::request, ArmyRequestPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Values are looked up by these exact strings, so renaming a key leaves anything saved under
     * the old name unread. The shared "welvenia_" prefix keeps them apart from other entries in
     * the same data.
     */
    private static final String KEY_MAGIC_DAMAGE = "welvenia_skill_magic_damage";
    private static final String KEY_IGNORE_IFRAMES = "welvenia_skill_ignore_iframes";
    private static final String KEY_ARMOR_PENETRATION = "welvenia_skill_armor_penetration";
    /**
     * Fixed identifiers let the same attribute modifier be found again and replaced or removed
     * instead of being stacked twice.
     */
    private static final Identifier ROGUE_ATTACK_SPEED_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("welvenia", "rogue_attack_speed");
    private static final Identifier WARRIOR_VITALITY_HEALTH_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("welvenia", "warrior_vitality_health");
    private static final Identifier WARRIOR_VITALITY_ARMOR_MODIFIER_ID =
            Identifier.fromNamespaceAndPath("welvenia", "warrior_vitality_armor");
    private static final String KEY_COMBO_STEP = "welvenia_warrior_combo_step";
    private static final String KEY_COMBO_NEXT = "welvenia_warrior_combo_next";
    private static final String KEY_WARRIOR_STORM_STEP = "welvenia_warrior_storm_step";
    private static final String KEY_WARRIOR_STORM_NEXT = "welvenia_warrior_storm_next";
    private static final String KEY_WARRIOR_SWORD_WAVE_ENTITY = "welvenia_warrior_sword_wave_entity";
    private static final String KEY_WARRIOR_SWORD_WAVE_TICKS = "welvenia_warrior_sword_wave_ticks";
    private static final String KEY_WARRIOR_SWORD_WAVE_DX = "welvenia_warrior_sword_wave_dx";
    private static final String KEY_WARRIOR_SWORD_WAVE_DZ = "welvenia_warrior_sword_wave_dz";
    private static final String KEY_WARRIOR_SWORD_WAVE_DAMAGE = "welvenia_warrior_sword_wave_damage";
    private static final String KEY_WARRIOR_EARTH_SPLIT_TICKS = "welvenia_warrior_earth_split_ticks";
    private static final String KEY_WARRIOR_EARTH_SPLIT_X = "welvenia_warrior_earth_split_x";
    private static final String KEY_WARRIOR_EARTH_SPLIT_Y = "welvenia_warrior_earth_split_y";
    private static final String KEY_WARRIOR_EARTH_SPLIT_Z = "welvenia_warrior_earth_split_z";
    private static final String KEY_WARRIOR_EARTH_SPLIT_DX = "welvenia_warrior_earth_split_dx";
    private static final String KEY_WARRIOR_EARTH_SPLIT_DZ = "welvenia_warrior_earth_split_dz";
    private static final String KEY_ARCHER_MARK_TARGET = "welvenia_archer_mark_target";
    private static final String KEY_ARCHER_MARK_STACKS = "welvenia_archer_mark_stacks";
    private static final String KEY_ARCHER_MARK_EXPIRES = "welvenia_archer_mark_expires";
    private static final String KEY_ARCHER_FOCUS_TICKS = "welvenia_archer_focus_ticks";
    private static final String KEY_ARCHER_LAST_X = "welvenia_archer_last_x";
    private static final String KEY_ARCHER_LAST_Y = "welvenia_archer_last_y";
    private static final String KEY_ARCHER_LAST_Z = "welvenia_archer_last_z";
    private static final String KEY_ARCHER_MOMENTUM_UNTIL = "welvenia_archer_momentum_until";
    private static final String KEY_ARCHER_RAPID_SHOTS = "welvenia_archer_rapid_shots";
    private static final String KEY_ARCHER_RAPID_NEXT = "welvenia_archer_rapid_next";
    private static final String KEY_ARCHER_RAPID_TARGET = "welvenia_archer_rapid_target";
    private static final String KEY_ARCHER_RAPID_RANK = "welvenia_archer_rapid_rank";
    private static final String KEY_ARCHER_RAIN_WAVES = "welvenia_archer_rain_waves";
    private static final String KEY_ARCHER_RAIN_NEXT = "welvenia_archer_rain_next";
    private static final String KEY_ARCHER_RAIN_X = "welvenia_archer_rain_x";
    private static final String KEY_ARCHER_RAIN_Y = "welvenia_archer_rain_y";
    private static final String KEY_ARCHER_RAIN_Z = "welvenia_archer_rain_z";
    private static final String KEY_ARCHER_RAIN_POWER = "welvenia_archer_rain_power";
    private static final String KEY_ARCHER_SNIPE_TARGET = "welvenia_archer_snipe_target";
    private static final String KEY_ARCHER_SNIPE_AT = "welvenia_archer_snipe_at";
    private static final String KEY_ARCHER_STORM_VOLLEYS = "welvenia_archer_storm_volleys";
    private static final String KEY_ARCHER_STORM_NEXT = "welvenia_archer_storm_next";
    private static final String KEY_ROGUE_MARK_TARGET = "welvenia_rogue_mark_target";
    private static final String KEY_ROGUE_MARK_STACKS = "welvenia_rogue_mark_stacks";
    private static final String KEY_ROGUE_MARK_EXPIRES = "welvenia_rogue_mark_expires";
    private static final String KEY_ROGUE_QUICK_CHAIN_STEP = "welvenia_rogue_quick_chain_step";
    private static final String KEY_ROGUE_QUICK_CHAIN_EXPIRES = "welvenia_rogue_quick_chain_expires";
    private static final String KEY_ROGUE_EVASION_UNTIL = "welvenia_rogue_evasion_until";
    private static final String KEY_ROGUE_SHADOW_EDGE_UNTIL = "welvenia_rogue_shadow_edge_until";
    private static final String KEY_ROGUE_SMOKE_UNTIL = "welvenia_rogue_smoke_until";
    private static final String KEY_ROGUE_SPEED_UNTIL = "welvenia_rogue_speed_until";
    private static final String KEY_ROGUE_SHADOW_FLURRY_STEP = "welvenia_rogue_shadow_flurry_step";
    private static final String KEY_ROGUE_SHADOW_FLURRY_NEXT = "welvenia_rogue_shadow_flurry_next";
    private static final String KEY_ROGUE_SHADOW_FLURRY_TARGET = "welvenia_rogue_shadow_flurry_target";
    private static final String KEY_ROGUE_ASSASSINATION_TARGET = "welvenia_rogue_assassination_target";
    private static final String KEY_ROGUE_ASSASSINATION_AT = "welvenia_rogue_assassination_at";
    private static final String KEY_HEALER_BLESSING_UNTIL = "welvenia_healer_blessing_until";
    private static final String KEY_HEALER_BLESSING_RANK = "welvenia_healer_blessing_rank";
    private static final String KEY_HEALER_SHIELD_UNTIL = "welvenia_healer_shield_until";
    private static final String KEY_HEALER_SHIELD_RANK = "welvenia_healer_shield_rank";
    private static final String KEY_HEALER_SANCTUARY_PROTECT_UNTIL = "welvenia_healer_sanctuary_protect_until";
    private static final String KEY_HEALER_SAVING_HAND_COOLDOWN = "welvenia_healer_saving_hand_cooldown";
    private static final String KEY_HEALER_RESURRECTION_UNTIL = "welvenia_healer_resurrection_until";
    private static final String KEY_HEALER_HEALING_FIELD_TICKS = "welvenia_healer_healing_field_ticks";
    private static final String KEY_HEALER_HEALING_FIELD_X = "welvenia_healer_healing_field_x";
    private static final String KEY_HEALER_HEALING_FIELD_Y = "welvenia_healer_healing_field_y";
    private static final String KEY_HEALER_HEALING_FIELD_Z = "welvenia_healer_healing_field_z";
    private static final String KEY_HEALER_JUDGEMENT_TICKS = "welvenia_healer_judgement_ticks";
    private static final String KEY_HEALER_JUDGEMENT_X = "welvenia_healer_judgement_x";
    private static final String KEY_HEALER_JUDGEMENT_Y = "welvenia_healer_judgement_y";
    private static final String KEY_HEALER_JUDGEMENT_Z = "welvenia_healer_judgement_z";
    private static final String KEY_HEALER_SANCTUARY_TICKS = "welvenia_healer_sanctuary_ticks";
    private static final String KEY_HEALER_SANCTUARY_X = "welvenia_healer_sanctuary_x";
    private static final String KEY_HEALER_SANCTUARY_Y = "welvenia_healer_sanctuary_y";
    private static final String KEY_HEALER_SANCTUARY_Z = "welvenia_healer_sanctuary_z";
    private static final String KEY_HEALER_LIFE_PRAYER_TICKS = "welvenia_healer_life_prayer_ticks";
    private static final String KEY_NECRO_ESSENCE = "welvenia_necro_essence";
    private static final String KEY_NECRO_CORPSE_X = "welvenia_necro_corpse_x";
    private static final String KEY_NECRO_CORPSE_Y = "welvenia_necro_corpse_y";
    private static final String KEY_NECRO_CORPSE_Z = "welvenia_necro_corpse_z";
    private static final String KEY_NECRO_CORPSE_UNTIL = "welvenia_necro_corpse_until";
    private static final String KEY_NECRO_CORPSE_VISUAL = "welvenia_necro_corpse_visual";
    private static final String KEY_NECRO_LIFE_DRAIN_TARGET = "welvenia_necro_life_drain_target";
    private static final String KEY_NECRO_LIFE_DRAIN_TICKS = "welvenia_necro_life_drain_ticks";
    private static final String KEY_NECRO_DOMINION_TICKS = "welvenia_necro_dominion_ticks";
    private static final String KEY_NECRO_MINION_UNTIL = "welvenia_necro_minion_until";
    /**
     * One key per active minion position, 1 to 5, in step with NECRO_ACTIVE_CAPACITY.
     */
    private static final String KEY_NECRO_MINION_1 = "welvenia_necro_minion_1";
    private static final String KEY_NECRO_MINION_2 = "welvenia_necro_minion_2";
    private static final String KEY_NECRO_MINION_3 = "welvenia_necro_minion_3";
    private static final String KEY_NECRO_MINION_4 = "welvenia_necro_minion_4";
    private static final String KEY_NECRO_MINION_5 = "welvenia_necro_minion_5";
    private static final String KEY_NECRO_RITUAL_ENTITY = "welvenia_necro_ritual_entity";
    /**
     * Number of stored army slots. sendArmyData iterates exactly this many, so changing it changes
     * the size of every ArmyDataPayload.
     */
    private static final int NECRO_ARMY_CAPACITY = 12;
    /**
     * Upper bound on minions active at once. It matches the five KEY_NECRO_MINION keys, so raising
     * it also needs more keys.
     */
    private static final int NECRO_ACTIVE_CAPACITY = 5;
    /**
     * Tag string that marks an entity as a soldier of this system. It is compared as an exact
     * string, like the keys above.
     */
    private static final String NECRO_SOLDIER_TAG = "welvenia_necro_soldier";
    private static final String KEY_NECRO_CORPSE_TYPE = "welvenia_necro_corpse_type";
    private static final String KEY_NECRO_CORPSE_NAME = "welvenia_necro_corpse_name";
    private static final String KEY_NECRO_CORPSE_POWER = "welvenia_necro_corpse_power";
    private static final String KEY_NECRO_SOLDIER_OWNER = "welvenia_necro_soldier_owner";
    private static final String KEY_NECRO_SOLDIER_SLOT = "welvenia_necro_soldier_slot";
    private static final String KEY_NECRO_SOLDIER_LAST_X = "welvenia_necro_soldier_last_x";
    private static final String KEY_NECRO_SOLDIER_LAST_Z = "welvenia_necro_soldier_last_z";
    private static final String KEY_NECRO_SOLDIER_STUCK_TICKS = "welvenia_necro_soldier_stuck_ticks";
    private static final String KEY_SOUL_STORED = "welvenia_soul_stored";
    private static final String KEY_SOUL_BOUND_SPIRIT_ENTITY = "welvenia_soul_bound_spirit_entity";
    private static final String KEY_SOUL_BOUND_SPIRIT_TICKS = "welvenia_soul_bound_spirit_ticks";
    private static final String KEY_SOUL_MARK_TARGET = "welvenia_soul_mark_target";
    private static final String KEY_SOUL_MARK_UNTIL = "welvenia_soul_mark_until";
    private static final String KEY_MAGE_METEOR_ENTITY = "welvenia_mage_meteor_entity";
    private static final String KEY_MAGE_METEOR_TICKS = "welvenia_mage_meteor_ticks";
    private static final String KEY_MAGE_METEOR_TARGET_Y = "welvenia_mage_meteor_target_y";
    private static final String KEY_MAGE_ELEMENTAL_TICKS = "welvenia_mage_elemental_ticks";
    private static final String KEY_MAGE_ELEMENTAL_X = "welvenia_mage_elemental_x";
    private static final String KEY_MAGE_ELEMENTAL_Y = "welvenia_mage_elemental_y";
    private static final String KEY_MAGE_ELEMENTAL_Z = "welvenia_mage_elemental_z";
    private static final String KEY_MAGE_FIREBALL_TICKS = "welvenia_mage_fireball_ticks";
    private static final String KEY_MAGE_FIREBALL_X = "welvenia_mage_fireball_x";
    private static final String KEY_MAGE_FIREBALL_Y = "welvenia_mage_fireball_y";
    private static final String KEY_MAGE_FIREBALL_Z = "welvenia_mage_fireball_z";
    private static final String KEY_MAGE_FIREBALL_DX = "welvenia_mage_fireball_dx";
    private static final String KEY_MAGE_FIREBALL_DY = "welvenia_mage_fireball_dy";
    private static final String KEY_MAGE_FIREBALL_DZ = "welvenia_mage_fireball_dz";
    private static final String KEY_MAGE_FREEZING_TICKS = "welvenia_mage_freezing_ticks";
    private static final String KEY_MAGE_FREEZING_X = "welvenia_mage_freezing_x";
    private static final String KEY_MAGE_FREEZING_Y = "welvenia_mage_freezing_y";
    private static final String KEY_MAGE_FREEZING_Z = "welvenia_mage_freezing_z";
    private static final String KEY_MAGE_MANA_RAMPAGE_TICKS = "welvenia_mage_mana_rampage_ticks";
    private static final String KEY_MAGE_MAGIC_BOLT_ENTITY = "welvenia_mage_magic_bolt_entity";
    private static final String KEY_MAGE_MAGIC_BOLT_TICKS = "welvenia_mage_magic_bolt_ticks";
    private static final String KEY_MAGE_MAGIC_BOLT_DX = "welvenia_mage_magic_bolt_dx";
    private static final String KEY_MAGE_MAGIC_BOLT_DY = "welvenia_mage_magic_bolt_dy";
    private static final String KEY_MAGE_MAGIC_BOLT_DZ = "welvenia_mage_magic_bolt_dz";
    private static final String KEY_MAGE_FIREBALL_ENTITY = "welvenia_mage_fireball_entity";
    private static final String KEY_MAGE_ICE_ARROW_ENTITY = "welvenia_mage_ice_arrow_entity";
    private static final String KEY_MAGE_ICE_ARROW_TICKS = "welvenia_mage_ice_arrow_ticks";
    private static final String KEY_MAGE_ICE_ARROW_DX = "welvenia_mage_ice_arrow_dx";
    private static final String KEY_MAGE_ICE_ARROW_DY = "welvenia_mage_ice_arrow_dy";
    private static final String KEY_MAGE_ICE_ARROW_DZ = "welvenia_mage_ice_arrow_dz";
    /**
     * Four mana orb keys, each read and written independently.
     */
    private static final String KEY_MAGE_MANA_ORB_1 = "welvenia_mage_mana_orb_1";
    private static final String KEY_MAGE_MANA_ORB_2 = "welvenia_mage_mana_orb_2";
    private static final String KEY_MAGE_MANA_ORB_3 = "welvenia_mage_mana_orb_3";
    private static final String KEY_MAGE_MANA_ORB_4 = "welvenia_mage_mana_orb_4";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private WelveniaSkills() {}

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string is compared with the other side's, so changing it changes which peers
        // can exchange these payloads.
        PayloadRegistrar registrar = event.registrar("1");
        // Play-to-server payloads come from the client, so the slot value can be any int a VAR_INT
        // can encode, including negatives. Range checks belong in the handler.
        registrar.playToServer(SkillUsePayload.TYPE, SkillUsePayload.STREAM_CODEC,
                WelveniaSkills::_lambda$registerPayloads$0);
        registrar.playToServer(SkillBookRequestPayload.TYPE, SkillBookRequestPayload.STREAM_CODEC,
                WelveniaSkills::_lambda$registerPayloads$1);
        registrar.playToServer(SkillEquipPayload.TYPE, SkillEquipPayload.STREAM_CODEC,
                WelveniaSkills::_lambda$registerPayloads$2);
        registrar.playToServer(ArmyRequestPayload.TYPE, ArmyRequestPayload.STREAM_CODEC,
                WelveniaSkills::_lambda$registerPayloads$3);
        registrar.playToServer(ArmyActionPayload.TYPE, ArmyActionPayload.STREAM_CODEC,
                WelveniaSkills::_lambda$registerPayloads$4);
        // These two are registered without a handler on this side. Registering the codec is what
        // lets sendToPlayer encode them for the client.
        registrar.playToClient(ArmyDataPayload.TYPE, ArmyDataPayload.STREAM_CODEC);
        registrar.playToClient(SkillBookDataPayload.TYPE, SkillBookDataPayload.STREAM_CODEC);
    }

    /**
     * Sends the player's current job, level and equipped skills to that player's client in one
     * payload.
     */
    private static void sendSkillBookData(ServerPlayer player) {
        // This runs before the slot reads, so any change it makes to the loadout is included in
        // the snapshot sent below.
        ensureLoadout(player);
        Welvenia.Job job = Welvenia.getJob(player);
        // Skill ids of the five equipped slots, 0 for an empty slot
        int[] skillIds = new int[5];
        // Slots are 1-based while the array is 0-based. Slot 1 goes to skillIds[0] and slot 5 to
        // skillIds[4].
        for (int slot = 1; slot <= 5; slot++) {
            Skill equippedSkill = getEquippedSkill(player, slot);
            skillIds[slot - 1] = equippedSkill == null ? 0 : equippedSkill.getId();
        }
        // Order matters: job id, level, then the five skill ids in slot order 1 to 5. The payload
        // is read back in this positional order.
        PacketDistributor.sendToPlayer(player,
                new SkillBookDataPayload(job.getId(), Welvenia.getLevel(player),
                        skillIds[0], skillIds[1], skillIds[2], skillIds[3], skillIds[4]));
    }

    /**
     * Sends the full stored army, empty slots included, together with the essence and active
     * minion count.
     */
    private static void sendArmyData(ServerPlayer player) {
        List<ArmyEntryData> entries = new ArrayList<>();
        // Stored army slots are numbered 1 to NECRO_ARMY_CAPACITY, not from 0.
        for (int slot = 1; slot <= NECRO_ARMY_CAPACITY; slot++) {
            // Missing keys fall back to "" and 0, so a slot that was never filled still produces
            // an entry instead of being skipped. The list always holds NECRO_ARMY_CAPACITY
            // entries, 12 here, in slot order.
            String typeId = player.getPersistentData().getStringOr(necroArmyTypeKey(slot), "");
            String name = player.getPersistentData().getStringOr(necroArmyNameKey(slot), "");
            int power = player.getPersistentData().getIntOr(necroArmyPowerKey(slot), 0);
            // The active flag is computed per stored slot, so the client can tell which of the 12
            // entries are currently in use.
            entries.add(new ArmyEntryData(slot, typeId, name, power, isNecromancerStoredSlotActive(player, slot)));
        }
        // Job id, essence and minion count are sent whatever the job is. The receiver decides what
        // to show for jobs outside the necromancer line.
        PacketDistributor.sendToPlayer(player,
                new ArmyDataPayload(Welvenia.getJob(player).getId(), getNecromancerEssence(player),
                        getNecromancerMinionCount(player), entries));
    }

}
