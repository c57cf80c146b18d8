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
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import java.util.Locale;
import net.minecraft.core.particles.ParticleTypes;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import java.util.Set;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import java.util.Comparator;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The static handler below is registered with the event bus for the "welvenia" mod, so it runs
 * whenever commands are (re)registered.
 *
 * Static handlers registered on the game event bus for the "welvenia" mod; per-player skill state
 * lives in the player's persistent data under "welvenia_*" keys.
 *
 * Soul-line skill handlers. All soul state lives in the player's persistent data, so it is read
 * and written through the helpers here rather than held in fields.
 *
 * Static skill helpers shared by the job skills. Soul, blessing and per-hit damage state all live
 * in the player's persistent data under "welvenia_" keys.
 *
 * The annotation has NeoForge register this class's static event handlers on the event bus for the
 * mod id "welvenia". The mod id string must match the mod's declared id, or that registration is
 * skipped.
 *
 * Skill catalogue enums and the network payload records used to exchange
 * skill, skill book and army data between client and server.
 */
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
         *
         * Client and server must register the same identifier, and each payload's path must be
         * unique within the namespace.
         */
        public static final Type<SkillUsePayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("welvenia", "skill_use"));

        /**
         * Encodes and decodes just the slot field. Adding a record component needs a matching
         * entry here, or the new field is never sent.
         *
         * Slot travels as a VarInt. The identifier and codec must match on client and server.
         *
         * Encoded as a VarInt, so small slot numbers take one byte. Payloads that use writeInt
         * below always take four bytes per field.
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
     *
     * This id is shared by the add and remove calls below.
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
                WelveniaSkills::handleSkillUsePayload);
        registrar.playToServer(SkillBookRequestPayload.TYPE, SkillBookRequestPayload.STREAM_CODEC,
                WelveniaSkills::handleSkillBookRequestPayload);
        registrar.playToServer(SkillEquipPayload.TYPE, SkillEquipPayload.STREAM_CODEC,
                WelveniaSkills::handleSkillEquipPayload);
        registrar.playToServer(ArmyRequestPayload.TYPE, ArmyRequestPayload.STREAM_CODEC,
                WelveniaSkills::handleArmyRequestPayload);
        registrar.playToServer(ArmyActionPayload.TYPE, ArmyActionPayload.STREAM_CODEC,
                WelveniaSkills::handleArmyActionPayload);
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

    /**
     * Only ACTIVE skills can sit in a loadout slot. PASSIVE and UPGRADE skills are listed but
     * rejected by equip and replaced by ensureLoadout.
     *
     * Each Skill row carries exactly one of these. The shown rows use only ACTIVE and PASSIVE.
     */
    public enum SkillType
    {
        ACTIVE,
        PASSIVE,
        UPGRADE
    }

    // action: 1 = summon, 2 = recall, 3 = release the stored soldier in the given slot
    private static void handleArmyAction(ServerPlayer player, int action, int slot)
    {
        // The job is checked before the slot, so a non-necromancer gets the message even when the
        // slot number is invalid.
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER)
        {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("네크로맨서만 군단을 관리할 수 있습니다.").withStyle(ChatFormatting.GRAY)), true);
            return;
        }

        // Stored soldiers live in slots 1 to 12, the same range the army list walks.
        if (slot < 1 || slot > NECRO_ARMY_CAPACITY)
        {
            return;
        }

        // A blank or missing type id means the slot is empty, and every action on it does nothing.
        String typeId = player.getPersistentData().getStringOr(necroArmyTypeKey(slot), "");
        if (typeId.isBlank())
        {
            return;
        }

        // If no display name was stored, the type id is shown instead.
        String armyName = player.getPersistentData().getStringOr(necroArmyNameKey(slot), typeId);

        if (action == ArmyActionPayload.SUMMON)
        {
            if (isNecromancerStoredSlotActive(player, slot))
            {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(armyName + "은(는) 이미 출전 중입니다.").withStyle(ChatFormatting.GRAY)), true);
                return;
            }
            // At most 5 minions can be out at once. The bulk summon command uses the same limit.
            if (getNecromancerMinionCount(player) >= NECRO_ACTIVE_CAPACITY)
            {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("출전 군세가 가득 찼습니다. [5/5]").withStyle(ChatFormatting.RED)), true);
                return;
            }
            if (getNecromancerEssence(player) < 1)
            {
                consumeNecromancerEssence(player, 1);
                return;
            }
            if (summonNecromancerStoredSoldierSlot(player, slot))
            {
                // Essence is spent only when the summon actually succeeded.
                consumeNecromancerEssence(player, 1);
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[군단 소환] " + armyName).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)), true);
            }
            return;
        }

        if (action == ArmyActionPayload.RECALL)
        {
            if (recallNecromancerStoredSoldierSlot(player, slot))
            {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[군단 회수] " + armyName).withStyle(ChatFormatting.DARK_AQUA)), true);
            }
            return;
        }

        if (action == ArmyActionPayload.RELEASE)
        {
            // Any soldier out in the field is recalled first. Its result is ignored, so release
            // goes ahead whether or not one was out.
            recallNecromancerStoredSoldierSlot(player, slot);
            // With all three keys removed, the slot reads as empty everywhere.
            player.getPersistentData().remove(necroArmyTypeKey(slot));
            player.getPersistentData().remove(necroArmyNameKey(slot));
            player.getPersistentData().remove(necroArmyPowerKey(slot));
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[사령 해방] " + armyName).withStyle(ChatFormatting.GRAY)), true);
        }
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event)
    {
        // Builds /welvenia skills, /welvenia equip <slot 1-5> <skill>, /welvenia loadout reset
        // and /welvenia army list|summon|clear.
        event.getDispatcher().register(
                Commands.literal("welvenia")
                        .then(Commands.literal("skills")
                                .executes(context -> showSkills(context.getSource().getPlayerOrException())))
                        .then(Commands.literal("equip")
                                .then(Commands.argument("slot", IntegerArgumentType.integer(1, 5))
                                        .then(Commands.argument("skill", StringArgumentType.word())
                                                .executes(context -> equipSkill(
                                                        context.getSource().getPlayerOrException(),
                                                        IntegerArgumentType.getInteger(context, "slot"),
                                                        StringArgumentType.getString(context, "skill"))))))
                        .then(Commands.literal("loadout")
                                .then(Commands.literal("reset")
                                        .executes(context -> resetLoadout(context.getSource().getPlayerOrException()))))
                        .then(Commands.literal("army")
                                .then(Commands.literal("list")
                                        .executes(context -> showNecromancerArmy(context.getSource().getPlayerOrException())))
                                .then(Commands.literal("summon")
                                        .executes(context -> summonNecromancerArmyCommand(context.getSource().getPlayerOrException())))
                                .then(Commands.literal("clear")
                                        .executes(context -> clearNecromancerArmyCommand(context.getSource().getPlayerOrException()))))
        );
    }

    private static int showNecromancerArmy(ServerPlayer player)
    {
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER)
        {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("네크로맨서만 사령 군단을 확인할 수 있습니다.").withStyle(ChatFormatting.GRAY)));
            // Returns 1 even on refusal, so the command counts as run. Only the loadout commands
            // return 0 on failure.
            return 1;
        }

        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                        "[사령 군단]  " + getNecromancerStoredSoldierCount(player) + "/" + 12)
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)));

        // Empty slots are skipped but the others keep their own numbers, so the list can show gaps
        // such as 1, 4, 7.
        for (int slot = 1; slot <= 12; slot++)
        {
            String typeId = player.getPersistentData().getStringOr(necroArmyTypeKey(slot), "");
            if (typeId.isBlank())
            {
                continue;
            }

            String name = player.getPersistentData().getStringOr(necroArmyNameKey(slot), typeId);
            // A soldier stored without a power value is shown with power 20.
            int power = player.getPersistentData().getIntOr(necroArmyPowerKey(slot), 20);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                            "  " + slot + ". " + name + "  · 전투력 " + power)
                    .withStyle(ChatFormatting.DARK_AQUA)));
        }
        return 1;
    }

    private static int summonNecromancerArmyCommand(ServerPlayer player)
    {
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER)
        {
            return 1;
        }

        int called = summonNecromancerStoredSoldiers(player, 5);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                called > 0 ? "저장된 사령 " + called + "체를 소환했습니다." : "저장된 사령이 없습니다.")
                .withStyle(called > 0 ? ChatFormatting.DARK_PURPLE : ChatFormatting.GRAY)));
        return 1;
    }

    private static int clearNecromancerArmyCommand(ServerPlayer player)
    {
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER)
        {
            return 1;
        }

        // Live minions are removed first, then the stored records.
        discardAllNecromancerMinions(player);
        clearNecromancerStoredArmy(player);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("저장된 사령 군단을 비웠습니다.").withStyle(ChatFormatting.GRAY)));
        return 1;
    }

    private static String loadoutKey(Welvenia.Job job, int slot)
    {
        // Keys are kept per job, so each job has its own five slots. For example, slot 3 becomes
        // "welvenia_loadout_" + job id + "_3".
        return "welvenia_loadout_" + job.getId() + "_" + slot;
    }

    /**
     * Returns null for slots outside 1 to 5, for slot 5 of jobs with only four defaults, and for
     * jobs with no table.
     */
    private static Skill getDefaultSkill(Welvenia.Job job, int slot)
    {
        return switch (job)
        {
            case WARRIOR -> switch (slot)
            {
                case 1 -> Skill.WARRIOR_SLASH;
                case 2 -> Skill.WARRIOR_HEAVY_STRIKE;
                case 3 -> Skill.WARRIOR_DASH_SLASH;
                case 4 -> Skill.WARRIOR_SPIN_SLASH;
                case 5 -> Skill.WARRIOR_COMBO_SLASH;
                default -> null;
            };
            case MAGE -> switch (slot)
            {
                case 1 -> Skill.MAGE_MAGIC_BOLT;
                case 2 -> Skill.MAGE_FIREBALL;
                case 3 -> Skill.MAGE_ICE_ARROW;
                case 4 -> Skill.MAGE_LIGHTNING;
                case 5 -> Skill.MAGE_FIRE_BURST;
                default -> null;
            };
            case ARCHER -> switch (slot)
            {
                case 1 -> Skill.ARCHER_POWER_SHOT;
                case 2 -> Skill.ARCHER_RAPID_SHOT;
                case 3 -> Skill.ARCHER_BACKSTEP_SHOT;
                case 4 -> Skill.ARCHER_PIERCING_ARROW;
                case 5 -> Skill.ARCHER_ARROW_RAIN;
                default -> null;
            };
            case ROGUE -> switch (slot)
            {
                case 1 -> Skill.ROGUE_QUICK_SLASH;
                case 2 -> Skill.ROGUE_DOUBLE_SLASH;
                case 3 -> Skill.ROGUE_SHADOW_MOVEMENT;
                case 4 -> Skill.ROGUE_AMBUSH;
                case 5 -> Skill.ROGUE_BLADE_FLURRY;
                default -> null;
            };
            case HEALER -> switch (slot)
            {
                case 1 -> Skill.HEALER_HEAL;
                case 2 -> Skill.HEALER_HOLY_LIGHT;
                case 3 -> Skill.HEALER_SHIELD;
                case 4 -> Skill.HEALER_AREA_HEAL;
                case 5 -> Skill.HEALER_CLEANSE;
                default -> null;
            };
            case DRUID -> switch (slot)
            {
                case 1 -> Skill.DRUID_THORN_VINE;
                case 2 -> Skill.DRUID_NATURE_HEAL;
                case 3 -> Skill.DRUID_ROOT;
                case 4 -> Skill.DRUID_WOLF_FORM;
                case 5 -> Skill.DRUID_ANCIENT_TREE;
                default -> null;
            };
            case UNDERTAKER -> switch (slot)
            {
                case 1 -> Skill.UNDERTAKER_FUNERAL_SCYTHE;
                case 2 -> Skill.UNDERTAKER_TOMBSTONE;
                case 3 -> Skill.UNDERTAKER_COFFIN_CHAIN;
                case 4 -> Skill.UNDERTAKER_FUNERAL_BELL;
                default -> null;
            };
            case WRAITH -> switch (slot)
            {
                case 1 -> Skill.WRAITH_FORM;
                case 2 -> Skill.WRAITH_SOUL_BOLT;
                case 3 -> Skill.WRAITH_GHOST_HANDS;
                case 4 -> Skill.WRAITH_SOUL_REAP;
                default -> null;
            };
            case NECROMANCER -> switch (slot)
            {
                case 1 -> Skill.NECROMANCER_RAISE_BONES;
                case 2 -> Skill.NECROMANCER_CORPSE_EXPLOSION;
                case 3 -> Skill.NECROMANCER_LIFE_DRAIN;
                case 4 -> Skill.NECROMANCER_ARMY_OF_DEAD;
                case 5 -> Skill.NECROMANCER_DEATH_DOMINION;
                default -> null;
            };
            case SOUL_EATER -> switch (slot)
            {
                case 1 -> Skill.SOUL_EATER_DEVOUR;
                case 2 -> Skill.SOUL_EATER_SOUL_SHARD;
                case 3 -> Skill.SOUL_EATER_HUNGRY_STEP;
                case 4 -> Skill.SOUL_EATER_ENDLESS_HUNGER;
                default -> null;
            };
            case SOUL_BINDER -> switch (slot)
            {
                case 1 -> Skill.SOUL_BINDER_SOUL_CHAIN;
                case 2 -> Skill.SOUL_BINDER_SOUL_PRISON;
                case 3 -> Skill.SOUL_BINDER_BOUND_SPIRIT;
                case 4 -> Skill.SOUL_BINDER_SOUL_COLLECTION;
                default -> null;
            };
            case SOUL_REAPER -> switch (slot)
            {
                case 1 -> Skill.SOUL_REAPER_CRESCENT;
                case 2 -> Skill.SOUL_REAPER_SOUL_BURST;
                case 3 -> Skill.SOUL_REAPER_DEATH_MARK;
                case 4 -> Skill.SOUL_REAPER_PROCESSION;
                case 5 -> Skill.SOUL_REAPER_FINAL_HARVEST;
                default -> null;
            };
            default -> null;
        };
    }

    private static void ensureLoadout(ServerPlayer player)
    {
        Welvenia.Job job = Welvenia.getJob(player);
        if (job == Welvenia.Job.NONE)
        {
            return;
        }

        for (int slot = 1; slot <= 5; ++slot)
        {
            String key = loadoutKey(job, slot);
            // A missing key reads as id 0.
            Skill current = Skill.fromId(player.getPersistentData().getIntOr(key, 0));
            // Repairs any slot holding an unknown id, another job's skill or a non-active skill.
            // Valid choices are left alone.
            if (current == null || !canJobUseSkill(job, current) || current.getType() != WelveniaSkills.SkillType.ACTIVE)
            {
                Skill defaultSkill = getDefaultSkill(job, slot);
                if (defaultSkill != null)
                {
                    player.getPersistentData().putInt(key, defaultSkill.getId());
                }
                else
                {
                    // Slots with no default, such as slot 5 for a four-skill job, are set to 0.
                    player.getPersistentData().putInt(key, 0);
                }
            }
        }
    }

    public static Skill getEquippedSkill(ServerPlayer player, int slot)
    {
        // Out-of-range slots return before ensureLoadout, so they never write anything.
        if (slot < 1 || slot > 5)
        {
            return null;
        }

        // Reading a slot can write to persistent data, because an invalid loadout is repaired on
        // every lookup.
        ensureLoadout(player);
        Welvenia.Job job = Welvenia.getJob(player);
        if (job == Welvenia.Job.NONE)
        {
            return null;
        }
        return Skill.fromId(player.getPersistentData().getIntOr(loadoutKey(job, slot), 0));
    }

    private static int equipSkill(ServerPlayer player, int slot, String skillName)
    {
        Welvenia.Job job = Welvenia.getJob(player);
        if (job == Welvenia.Job.NONE)
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.no_job").withStyle(ChatFormatting.RED)));
            return 0;
        }

        // Each check below returns 0 with its own message. The first failing check decides which
        // message the player sees.
        Skill skill = Skill.fromCommandName(skillName);
        if (skill == null)
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_not_found", skillName).withStyle(ChatFormatting.RED)));
            return 0;
        }

        if (!canJobUseSkill(job, skill))
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_wrong_job").withStyle(ChatFormatting.RED)));
            return 0;
        }

        if (skill.getType() != WelveniaSkills.SkillType.ACTIVE)
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_not_active").withStyle(ChatFormatting.RED)));
            return 0;
        }

        // A skill is usable from its required level on, inclusive.
        if (Welvenia.getLevel(player) < skill.getRequiredLevel())
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_not_learned", skill.getRequiredLevel()).withStyle(ChatFormatting.RED)));
            return 0;
        }

        ensureLoadout(player);
        // The target slot's occupant is read before any write, so the swap moves the old skill and
        // not the new one.
        Skill currentInSlot = getEquippedSkill(player, slot);
        for (int other = 1; other <= 5; ++other)
        {
            // The target slot itself is never treated as a duplicate, so re-equipping a skill in
            // its own slot takes the plain path below.
            if (other == slot || getEquippedSkill(player, other) != skill)
            {
                continue;
            }

            // The skill is already in another slot: swap it with the one in the target slot
            if (currentInSlot != null && currentInSlot.getType() == WelveniaSkills.SkillType.ACTIVE)
            {
                player.getPersistentData().putInt(loadoutKey(job, other), currentInSlot.getId());
            }
            player.getPersistentData().putInt(loadoutKey(job, slot), skill.getId());
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_equipped", slot, WelveniaText.component(skill.getDisplayName())).withStyle(ChatFormatting.GREEN)));
            return 1;
        }

        player.getPersistentData().putInt(loadoutKey(job, slot), skill.getId());
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_equipped", slot, WelveniaText.component(skill.getDisplayName())).withStyle(ChatFormatting.GREEN)));
        return 1;
    }

    private static int resetLoadout(ServerPlayer player)
    {
        Welvenia.Job job = Welvenia.getJob(player);
        if (job == Welvenia.Job.NONE)
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.no_job").withStyle(ChatFormatting.RED)));
            return 0;
        }

        // Slots with no default keep whatever they held. The next ensureLoadout clears them if
        // that value is invalid.
        for (int slot = 1; slot <= 5; ++slot)
        {
            Skill skill = getDefaultSkill(job, slot);
            if (skill != null)
            {
                player.getPersistentData().putInt(loadoutKey(job, slot), skill.getId());
            }
        }

        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.loadout_reset").withStyle(ChatFormatting.GREEN)));
        return 1;
    }

    private static int showSkills(ServerPlayer player)
    {
        Welvenia.Job job = Welvenia.getJob(player);
        if (job == Welvenia.Job.NONE)
        {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.no_job").withStyle(ChatFormatting.RED)));
            return 0;
        }

        // Repairs the loadout up front, so the slot lines below show the corrected skills.
        ensureLoadout(player);
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skills_title", Component.translatable(job.getTranslationKey()))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));

        for (int slot = 1; slot <= 5; ++slot)
        {
            Skill skill = getEquippedSkill(player, slot);
            // Empty slots print no line.
            if (skill == null)
            {
                continue;
            }
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_slot_line", slot, WelveniaText.component(skill.getDisplayName()), skill.getCommandName()).withStyle(ChatFormatting.WHITE)));
        }

        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("----- Lv.1~50 스킬트리 -----").withStyle(ChatFormatting.AQUA)));
        int currentLevel = Welvenia.getLevel(player);
        // Walks every skill in declaration order and keeps only those the job can use.
        for (Skill skill : Skill.values())
        {
            if (!canJobUseSkill(job, skill))
            {
                continue;
            }

            boolean unlocked = currentLevel >= skill.getRequiredLevel();
            String status = unlocked ? "[사용 가능] " : "[잠김] ";
            // Every non-active type, UPGRADE included, is labelled PASSIVE.
            String typeLabel = skill.getType() == WelveniaSkills.SkillType.ACTIVE ? "ACTIVE" : "PASSIVE";
            StringBuilder meta = new StringBuilder();
            // A rank level of 0 or less means the skill has no such rank, and nothing is added.
            if (skill.getRank2Level() > 0) meta.append(" | II Lv.").append(skill.getRank2Level());
            if (skill.getRank3Level() > 0) meta.append(" | III Lv.").append(skill.getRank3Level());
            // Only active skills show the command id, since only they can be passed to equip.
            if (skill.getType() == WelveniaSkills.SkillType.ACTIVE) meta.append(" | ID: ").append(skill.getCommandName());

            ChatFormatting color = unlocked ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY;
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(status + "Lv." + skill.getRequiredLevel() + " [" + typeLabel + "] " + skill.getDisplayName() + meta).withStyle(color)));
        }
        return 1;
    }

    /**
     * NONE means canPrepareSkill does no held-item or equipment check for the skill.
     *
     * Each Skill row names one weapon rule. NONE appears on every row of the druid, undertaker,
     * wraith, necromancer and soul jobs. It also appears on many passives, and on ROGUE_SMOKE even
     * though the other rogue actives use DAGGER.
     */
    public enum WeaponRule {
        NONE,
        SWORD,
        DAGGER,
        BOW,
        MAGE_STAFF,
        HEALER_STAFF
    }

    /**
     * Entry point for pressing a skill slot. The checks run in order: story locks, job, equipped
     * skill, then dispatch. Level, weapon, cooldown and MP are not checked here.
     */
    private static void useSkillSlot(ServerPlayer player, int slot) {
        // While any of these story networks holds the player, slot use is dropped with no message.
        if (WelveniaNerakhStoryNetwork.playerLocked(player)
                || WelveniaEremiaStoryNetwork.playerLocked(player)
                || WelveniaEoranStoryNetwork.playerLocked(player)
                || WelveniaIveliaStoryNetwork.playerLocked(player)
                || WelveniaVaelithStoryNetwork.playerLocked(player)
                || WelveniaLucerinaStoryNetwork.playerLocked(player)
                || WelveniaLetheiaStoryNetwork.playerLocked(player)
                || WelveniaDemonBossStoryNetwork.playerLocked(player)
                || WelveniaArteonStoryNetwork.playerLocked(player)
        ) {
            return;
        }
        // A player with no job gets a message instead of a skill lookup, so no slot is ever read
        // for them.
        if (Welvenia.getJob(player) == Welvenia.Job.NONE) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.no_job").withStyle(ChatFormatting.RED)));
            return;
        }

        Skill skill = getEquippedSkill(player, slot);
        // A null result means the slot holds no skill. The slot number is passed into the message
        // text.
        if (skill == null) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.empty_skill_slot", slot)
                    .withStyle(ChatFormatting.RED)));
            return;
        }

        executeSkill(player, skill);
    }

    /**
     * Routes each skill to its handler. Druid skills go to WelveniaDruid.cast and ascension
     * skills go to WelveniaAscension.cast. Any skill not listed falls to unavailableSkill, so a
     * newly added enum constant compiles but does nothing until it is routed here.
     */
    private static void executeSkill(ServerPlayer player, Skill skill) {
        switch (skill) {
            case WARRIOR_SLASH -> warriorSlash(player, skill);
            case WARRIOR_HEAVY_STRIKE -> warriorHeavyStrike(player, skill);
            case WARRIOR_DASH_SLASH -> warriorDashSlash(player, skill);
            case WARRIOR_SPIN_SLASH -> warriorSpinSlash(player, skill);
            case WARRIOR_COMBO_SLASH -> warriorComboSlash(player, skill);
            case WARRIOR_SWORD_WAVE -> warriorSwordWave(player, skill);
            case WARRIOR_EARTH_SPLIT -> warriorEarthSplit(player, skill);
            case WARRIOR_SHATTER -> warriorShatter(player, skill);
            case WARRIOR_STORM_COMBO -> warriorStormCombo(player, skill);
            case WARRIOR_FLASH -> warriorFlash(player, skill);
            case MAGE_MAGIC_BOLT -> mageMagicBolt(player, skill);
            case MAGE_FIREBALL -> mageFireball(player, skill);
            case MAGE_ICE_ARROW -> mageIceArrow(player, skill);
            case MAGE_LIGHTNING -> mageLightning(player, skill);
            case MAGE_FIRE_BURST -> mageFireBurst(player, skill);
            case MAGE_CHAIN_LIGHTNING -> mageChainLightning(player, skill);
            case MAGE_FREEZING_FIELD -> mageFreezingField(player, skill);
            case MAGE_MANA_RAMPAGE -> mageManaRampage(player, skill);
            case MAGE_METEOR -> mageMeteor(player, skill);
            case MAGE_ELEMENTAL_RAMPAGE -> mageElementalRampage(player, skill);
            case ARCHER_POWER_SHOT -> archerPowerShot(player, skill);
            case ARCHER_RAPID_SHOT -> archerMultiShot(player, skill);
            case ARCHER_BACKSTEP_SHOT -> archerBackstepShot(player, skill);
            case ARCHER_PIERCING_ARROW -> archerPiercingShot(player, skill);
            case ARCHER_ARROW_RAIN -> archerArrowRain(player, skill);
            case ARCHER_WEAKPOINT_SHOT -> archerFocusShot(player, skill);
            case ARCHER_BINDING_ARROW -> archerBindingArrow(player, skill);
            case ARCHER_SNIPE -> archerSnipe(player, skill);
            case ARCHER_STORM_SHOT -> archerStormShot(player, skill);
            case ARCHER_UNERRING_ARROW -> archerUnerringArrow(player, skill);
            case ROGUE_QUICK_SLASH -> rogueQuickSlash(player, skill);
            case ROGUE_DOUBLE_SLASH -> rogueDoubleSlash(player, skill);
            case ROGUE_SHADOW_MOVEMENT -> rogueShadowMovement(player, skill);
            case ROGUE_AMBUSH -> rogueAmbush(player, skill);
            case ROGUE_BLADE_FLURRY -> rogueFlurry(player, skill);
            case ROGUE_VITAL_STRIKE -> rogueVitalStrike(player, skill);
            case ROGUE_SMOKE -> rogueSmoke(player, skill);
            case ROGUE_SHADOW_ASSAULT -> rogueShadowAssault(player, skill);
            case ROGUE_SHADOW_FLURRY -> rogueShadowFlurry(player, skill);
            case ROGUE_ASSASSINATION -> rogueAssassination(player, skill);
            case HEALER_HEAL -> healerHeal(player, skill);
            case HEALER_HOLY_LIGHT -> healerHolyLight(player, skill);
            case HEALER_SHIELD -> healerShield(player, skill);
            case HEALER_AREA_HEAL -> healerAreaHeal(player, skill);
            case HEALER_BLESSING -> healerBlessing(player, skill);
            case HEALER_CLEANSE -> healerCleanse(player, skill);
            case HEALER_HEALING_FIELD -> healerHealingField(player, skill);
            case HEALER_JUDGEMENT_LIGHT -> healerJudgementLight(player, skill);
            case HEALER_SANCTUARY -> healerSanctuary(player, skill);
            case HEALER_LIFE_PRAYER -> healerLifePrayer(player, skill);
            case HEALER_RESURRECTION -> healerResurrection(player, skill);
            case DRUID_THORN_VINE, DRUID_NATURE_HEAL, DRUID_ROOT, DRUID_WOLF_FORM, DRUID_ANCIENT_TREE,
                    DRUID_BEAR_FORM, DRUID_TIGER_FORM, DRUID_WILD_INCARNATION -> WelveniaDruid.cast(player, skill);
            case UNDERTAKER_FUNERAL_SCYTHE -> undertakerFuneralScythe(player, skill);
            case UNDERTAKER_TOMBSTONE -> undertakerTombstone(player, skill);
            case UNDERTAKER_COFFIN_CHAIN -> undertakerCoffinChain(player, skill);
            case UNDERTAKER_FUNERAL_BELL -> undertakerFuneralBell(player, skill);
            case WRAITH_FORM -> wraithForm(player, skill);
            case WRAITH_SOUL_BOLT -> wraithSoulBolt(player, skill);
            case WRAITH_GHOST_HANDS -> wraithGhostHands(player, skill);
            case WRAITH_SOUL_REAP -> wraithSoulReap(player, skill);
            case NECROMANCER_RAISE_BONES -> necromancerRaiseBones(player, skill);
            case NECROMANCER_CORPSE_EXPLOSION -> necromancerCorpseExplosion(player, skill);
            case NECROMANCER_LIFE_DRAIN -> necromancerLifeDrain(player, skill);
            case NECROMANCER_ARMY_OF_DEAD -> necromancerArmyOfDead(player, skill);
            case NECROMANCER_DEATH_DOMINION -> necromancerDeathDominion(player, skill);
            case SOUL_EATER_DEVOUR -> soulEaterDevour(player, skill);
            case SOUL_EATER_SOUL_SHARD -> soulEaterSoulShard(player, skill);
            case SOUL_EATER_HUNGRY_STEP -> soulEaterHungryStep(player, skill);
            case SOUL_EATER_ENDLESS_HUNGER -> soulEaterEndlessHunger(player, skill);
            case SOUL_BINDER_SOUL_CHAIN -> soulBinderSoulChain(player, skill);
            case SOUL_BINDER_SOUL_PRISON -> soulBinderSoulPrison(player, skill);
            case SOUL_BINDER_BOUND_SPIRIT -> soulBinderBoundSpirit(player, skill);
            case SOUL_BINDER_SOUL_COLLECTION -> soulBinderSoulCollection(player, skill);
            case SOUL_REAPER_CRESCENT -> soulReaperCrescent(player, skill);
            case SOUL_REAPER_SOUL_BURST -> soulReaperSoulBurst(player, skill);
            case SOUL_REAPER_DEATH_MARK -> soulReaperDeathMark(player, skill);
            case SOUL_REAPER_PROCESSION -> soulReaperProcession(player, skill);
            case SOUL_REAPER_FINAL_HARVEST -> soulReaperFinalHarvest(player, skill);
            case WARRIOR_CRESCENT_FOLLOW,
                 WARRIOR_IRON_REPRISAL,
                 WARRIOR_DIVINE_BLADE,
                 MAGE_ELEMENT_BREAK,
                 MAGE_REFRACTION_VEIL,
                 MAGE_TRIUNE_COLLAPSE,
                 ARCHER_WEDGE_SHOT,
                 ARCHER_GRAPPLE_STEP,
                 ARCHER_STAR_PIERCER,
                 ROGUE_SCAR_CUT,
                 ROGUE_HOLLOW_STEP,
                 ROGUE_ECLIPSE_VERDICT,
                 HEALER_HALO_ECHO,
                 HEALER_PURIFYING_CIRCLE,
                 HEALER_DAWN_BASTION,
                 DRUID_ROOT_FANG,
                 DRUID_BARK_OATH,
                 DRUID_HEART_OF_WOOD,
                 NECROMANCER_GRAVE_COMMAND,
                 NECROMANCER_LEGION_RECALL,
                 NECROMANCER_GRAVE_CROWN,
                 SOUL_REAPER_SOUL_HOOK,
                 SOUL_REAPER_SOUL_MANTLE,
                 SOUL_REAPER_TWILIGHT_GUILLOTINE,
                 WARRIOR_RALLY_CRY,
                 WARRIOR_TWIN_FAULT,
                 WARRIOR_IRON_TETHER,
                 MAGE_ELEMENT_RELAY,
                 MAGE_GRAVITY_KNOT,
                 MAGE_AURORA_LANCE,
                 ARCHER_SNARE_MINE,
                 ARCHER_TRIDENT_VOLLEY,
                 ARCHER_HAWK_TRACE,
                 ROGUE_RETURNING_EDGE,
                 ROGUE_SIDELONG_FANG,
                 ROGUE_NIGHT_KNOT,
                 HEALER_SILVER_RELAY,
                 HEALER_DAYBREAK_LANCE,
                 HEALER_LIFE_ANCHOR,
                 DRUID_SAP_SIPHON,
                 DRUID_CANOPY_SPIRAL,
                 DRUID_BRIAR_RAMPART,
                 NECROMANCER_GRAVE_LANTERN,
                 NECROMANCER_WRAITH_VOLLEY,
                 NECROMANCER_OSSUARY_RITE,
                 SOUL_REAPER_CINDER_HARVEST,
                 SOUL_REAPER_SOUL_DASH,
                 SOUL_REAPER_SOUL_TRADE -> WelveniaAscension.cast(player, skill);
            default -> unavailableSkill(player, skill);
        }
    }

    /**
     * Passive and upgrade skills that reach the default branch are ignored with no message.
     */
    private static void unavailableSkill(ServerPlayer player, Skill skill) {
        if (skill.getType() != SkillType.ACTIVE) {
            return;
        }
        // The level check comes first, so an under-levelled player sees the level message rather
        // than the generic notice.
        if (Welvenia.getLevel(player) < skill.getRequiredLevel()) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_level_low", skill.getRequiredLevel())
                    .withStyle(ChatFormatting.RED)));
            return;
        }
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[개발 중] " + skill.getDisplayName() + " 효과는 다음 구현 단계에서 추가됩니다.")
                .withStyle(ChatFormatting.YELLOW)), true);
    }

    /**
     * Validates a cast without spending anything. The checks run in order: story locks, job,
     * level, weapon rule, cooldown. The first failure returns false, and most failures send their
     * own message. Handlers call this and later call commitPreparedSkill, which takes MP and
     * starts the cooldown.
     */
    static boolean canPrepareSkill(ServerPlayer player, Skill skill) {
        if (WelveniaNerakhStoryNetwork.playerLocked(player)
                || WelveniaEremiaStoryNetwork.playerLocked(player)) {
            return false;
        }
        if (!canJobUseSkill(Welvenia.getJob(player), skill)) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_wrong_job").withStyle(ChatFormatting.RED)));
            return false;
        }
        if (Welvenia.getLevel(player) < skill.getRequiredLevel()) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_level_low", skill.getRequiredLevel())
                    .withStyle(ChatFormatting.RED)));
            return false;
        }
        // Each weapon rule checks the held item type first and then calls canUseHeldEquipment.
        // When canUseHeldEquipment returns false, no message is sent from here.
        if (skill.getWeaponRule() == WeaponRule.DAGGER) {
            if (!Welvenia.isHoldingWelveniaDagger(player)) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("단검 또는 바닐라 무기를 주 손에 들어야 합니다.").withStyle(ChatFormatting.RED)));
                return false;
            }
            if (!Welvenia.canUseHeldEquipment(player)) {
                return false;
            }
        }
        if (skill.getWeaponRule() == WeaponRule.SWORD) {
            if (!Welvenia.isHoldingWelveniaSword(player)) {
                player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.need_sword").withStyle(ChatFormatting.RED)));
                return false;
            }
            if (!Welvenia.canUseHeldEquipment(player)) {
                return false;
            }
        }
        if (skill.getWeaponRule() == WeaponRule.BOW) {
            if (!Welvenia.isHoldingWelveniaBow(player)) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("Welvenia 활 또는 바닐라 무기를 주 손에 들어야 합니다.").withStyle(ChatFormatting.RED)));
                return false;
            }
            if (!Welvenia.canUseHeldEquipment(player)) {
                return false;
            }
        }
        if (skill.getWeaponRule() == WeaponRule.MAGE_STAFF) {
            if (!Welvenia.isHoldingWelveniaMageStaff(player)) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("마법 지팡이, 바닐라 무기 또는 막대기를 주 손에 들어야 합니다.").withStyle(ChatFormatting.RED)));
                return false;
            }
            if (!Welvenia.canUseHeldEquipment(player)) {
                return false;
            }
        }
        if (skill.getWeaponRule() == WeaponRule.HEALER_STAFF) {
            if (!Welvenia.isHoldingWelveniaHealerStaff(player)) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("성직봉, 바닐라 무기 또는 막대기를 주 손에 들어야 합니다.").withStyle(ChatFormatting.RED)));
                return false;
            }
            if (!Welvenia.canUseHeldEquipment(player)) {
                return false;
            }
        }
        // The cooldown is checked last, so the cooldown message only appears once every other
        // requirement is met.
        if (!checkCooldown(player, skill)) {
            return false;
        }
        return true;
    }

    /**
     * Short-circuit evaluation means MP is spent and the cooldown started only after every check
     * passes.
     */
    private static boolean prepareSkill(ServerPlayer player, Skill skill) {
        return canPrepareSkill(player, skill) && commitPreparedSkill(player, skill);
    }

    /**
     * MP is charged first. If useMp fails, the cooldown is not set and the skill can be retried at
     * once. The cost is scaled from the base cost by the player's level against the skill's
     * required level.
     */
    static boolean commitPreparedSkill(ServerPlayer player, Skill skill) {
        if (!Welvenia.useMp(player, WelveniaBalance.skillManaCost(skill.getMpCost(), Welvenia.getLevel(player),
                skill.getRequiredLevel()))) {
            return false;
        }
        setCooldown(player, skill);
        return true;
    }

    /**
     * The key is per skill id, not per slot, so one skill equipped in two slots shares a single
     * cooldown. It lives in the player's persistent data.
     */
    private static String cooldownKey(Skill skill) {
        return "welvenia_skill_cd_skill_" + skill.getId();
    }

    /**
     * Stores an absolute game tick and compares against it. A missing key reads as 0, which means
     * the skill is ready. Ticks are turned into seconds at 20 per tick, so 30 ticks left shows as
     * "1.5". Locale.ROOT keeps the decimal point a dot. The message is sent to the action bar.
     */
    private static boolean checkCooldown(ServerPlayer player, Skill skill) {
        long now = player.level().getGameTime();
        long readyAt = player.getPersistentData().getLongOr(cooldownKey(skill), 0L);
        if (now < readyAt) {
            double remainingSeconds = (readyAt - now) / 20.0D;
            String seconds = String.format(Locale.ROOT, "%.1f", remainingSeconds);
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_cooldown", seconds).withStyle(ChatFormatting.RED)), true);
            return false;
        }
        return true;
    }

    /**
     * The base cooldown may be changed by the Letheia sloth effect before it is stored.
     */
    private static int getEffectiveCooldownTicks(ServerPlayer player, Skill skill) {
        return WelveniaLetheiaSlothEffect.skillCooldownTicks(player, skill.getCooldownTicks());
    }

    /**
     * Saves the tick at which the skill becomes ready, not the remaining time, so checkCooldown
     * and getCooldownTicksForSlot can work it out from the current game time.
     */
    private static void setCooldown(ServerPlayer player, Skill skill) {
        player.getPersistentData().putLong(cooldownKey(skill),
                player.level().getGameTime() + getEffectiveCooldownTicks(player, skill));
    }

    /**
     * Returns the remaining ticks for the skill in a slot. It is 0 for an empty slot or a ready
     * skill. The long difference is clamped to the range 0 to Integer.MAX_VALUE before the int
     * cast.
     */
    public static int getCooldownTicksForSlot(ServerPlayer player, int slot) {
        Skill skill = getEquippedSkill(player, slot);
        if (skill == null) {
            return 0;
        }
        long now = player.level().getGameTime();
        long readyAt = player.getPersistentData().getLongOr(cooldownKey(skill), 0L);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, readyAt - now));
    }

    /**
     * Flags are stored as ints, and only the exact value 1 counts as set.
     */
    public static boolean isMagicDamage(ServerPlayer player) {
        return player.getPersistentData().getIntOr("welvenia_skill_magic_damage", 0) == 1;
    }

    public static boolean shouldIgnoreInvulnerability(ServerPlayer player) {
        return player.getPersistentData().getIntOr("welvenia_skill_ignore_iframes", 0) == 1;
    }

    /**
     * Stored as an int in units of 1/10000. For example, 2500 gives 0.25. The result is clamped to
     * the range 0 to 1.
     */
    public static float getArmorPenetration(ServerPlayer player) {
        return Math.max(0.0F, Math.min(1.0F, player.getPersistentData().getIntOr("welvenia_skill_armor_penetration", 0) / 10000.0F));
    }

    /**
     * Lets a rogue player dodge a hit. Only damage with a causing entity other than the player
     * counts, so environmental and self-inflicted damage are never dodged.
     */
    @SubscribeEvent
    public static void onRogueIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (Welvenia.getJob(player) != Welvenia.Job.ROGUE) {
            return;
        }
        if (event.getSource().getEntity() == null || event.getSource().getEntity() == player) {
            return;
        }

        // An active evasion window cancels exactly one hit: it is reset to 0 when used. It is
        // checked before the agility roll, so no random roll happens while a window is open.
        long now = player.level().getGameTime();
        if (now < player.getPersistentData().getLongOr("welvenia_rogue_evasion_until", 0L)) {
            // Zero invulnerability ticks keep a dodged hit from granting hit immunity against the
            // next attacks.
            event.setAmount(0.0F);
            event.setInvulnerabilityTicks(0);
            player.getPersistentData().putLong("welvenia_rogue_evasion_until", 0L);
            particlesAt(player, player.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.PORTAL, 16);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그림자 회피!").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)), true);
            return;
        }

        int agilityRank = getPassiveRank(player, Skill.ROGUE_AGILITY);
        if (agilityRank <= 0) {
            return;
        }
        // Rank 1 gives a 5% chance and rank 2 or higher gives 9%. Because nextFloat is in [0, 1),
        // a roll of 0.05 or more means a rank 1 dodge fails.
        float evadeChance = agilityRank >= 2 ? 0.09F : 0.05F;
        if (player.getRandom().nextFloat() >= evadeChance) {
            return;
        }
        event.setAmount(0.0F);
        event.setInvulnerabilityTicks(0);
        particlesAt(player, player.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.CRIT, 10);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("회피!").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)), true);
    }

    @SubscribeEvent
    public static void onHealerProtectionIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            float amount = event.getAmount();
            // Zero or negative hits leave early, so they can never use up the resurrection seal or
            // trigger the saving hand.
            if (amount <= 0.0F) { return; }
            long gameTime = player.level().getGameTime();
            // Buff expiries are stored as absolute game time, and a missing key reads as 0, which
            // is never active. A missing rank counts as rank 1.
            if (gameTime < player.getPersistentData().getLongOr("welvenia_healer_shield_until", 0L)) {
                int shieldRank = player.getPersistentData().getIntOr("welvenia_healer_shield_rank", 1);
                amount *= shieldRank >= 2 ? 0.80F : 0.85F;
            }
            if (gameTime < player.getPersistentData().getLongOr("welvenia_healer_blessing_until", 0L)) {
                int blessingRank = player.getPersistentData().getIntOr("welvenia_healer_blessing_rank", 1);
                amount *= blessingRank >= 2 ? 0.85F : 0.90F;
            }
            if (gameTime < player.getPersistentData().getLongOr("welvenia_healer_sanctuary_protect_until", 0L)) {
                amount *= 0.85F;
            }
            // The lethal test uses the amount after all reductions and counts absorption too, so a
            // reduced hit that is no longer lethal leaves the seal unused.
            float totalHealth = player.getHealth() + player.getAbsorptionAmount();
            // A pending resurrection seal consumes a lethal hit entirely.
            if (gameTime < player.getPersistentData().getLongOr("welvenia_healer_resurrection_until", 0L) && amount >= totalHealth) {
                event.setAmount(0.0F);
                // No invulnerability window is granted after the cancelled hit.
                event.setInvulnerabilityTicks(0);
                // Setting the expiry back to 0 makes the seal single-use.
                player.getPersistentData().putLong("welvenia_healer_resurrection_until", 0L);
                // Health is raised, never lowered, to at least min(max health, 10). At 3 of 20 it
                // becomes 10; with a max of 6 it becomes 6.
                player.setHealth(Math.max(player.getHealth(), Math.min(player.getMaxHealth(), 10.0F)));
                player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), 8.0F));
                spawnHealerPillar(player, player.position(), 4.0, ParticleTypes.END_ROD);
                spawnHealerRingAt(player, player.position(), 2.0, 0.2, 28, ParticleTypes.END_ROD);
                particlesAt(player, player.position().add(0.0, 1.0, 0.0), ParticleTypes.HEART, 18);
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("부활의 인장이 당신을 되살렸습니다!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)), true);
                return;
            }
            event.setAmount(amount);
            // This is the same health plus absorption test as above, now against the amount just
            // set. Any hit that isn't lethal ends here.
            if (amount < player.getHealth() + player.getAbsorptionAmount()) { return; }
            // A nearby healer's saving hand leaves the player alive at one health point.
            ServerPlayer healer = findSavingHandHealer(player, 8.0);
            if (healer == null) { return; }
            // The hit is cut to health − 1, with a floor of 0 when health is already below 1. At 7
            // health the hit becomes 6.
            event.setAmount(Math.max(0.0F, player.getHealth() - 1.0F));
            event.setInvulnerabilityTicks(0);
            player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), 6.0F));
            // The cooldown goes on the healer, not the saved player: 20 × 60 = 1200 ticks past
            // now.
            healer.getPersistentData().putLong("welvenia_healer_saving_hand_cooldown", gameTime + 20L * 60L);
            spawnHealerPillar(healer, player.position(), 3.0, ParticleTypes.END_ROD);
            particlesAt(healer, player.position().add(0.0, 1.0, 0.0), ParticleTypes.HEART, 12);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("구원의 손길이 치명적인 공격을 막았습니다!").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)), true);
            // The healer may be the damaged player, who already got the message above.
            if (healer != player) {
                healer.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(player.getName().getString() + "에게 구원의 손길이 발동했습니다.").withStyle(ChatFormatting.YELLOW)), true);
            }
        }
    }

    /**
     * The combo block runs last because it returns early. If it were moved above the other tick
     * calls, those would be skipped while no combo is running.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            tickWarriorPassiveSystems(player);
            tickRogueSystems(player);
            tickHealerSystems(player);
            WelveniaDruid.tick(player);
            tickNecromancerSystems(player);
            tickSoulLineSystems(player);
            WelveniaReaperCombat.tick(player);
            tickArcherSystems(player);
            tickMageMagicBolt3D(player);
            tickMageIceArrow3D(player);
            tickMageFireball(player);
            tickMageFreezingField(player);
            tickMageManaRampage(player);
            tickMageMeteor(player);
            tickMageElementalRampage(player);
            tickWarriorSwordWave3D(player);
            tickWarriorEarthSplit3D(player);
            tickWarriorStormCombo(player);
            // Step 0 means no combo is in progress. Steps 1 to 3 are the pending hit.
            int step = player.getPersistentData().getIntOr("welvenia_warrior_combo_step", 0);
            if (step <= 0) { return; }
            // A running combo is dropped if the player dies, changes job or stops holding the
            // Welvenia sword.
            if (!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.WARRIOR || !Welvenia.isHoldingWelveniaSword(player)) {
                clearCombo(player);
                return;
            }
            long gameTime = player.level().getGameTime();
            if (gameTime < player.getPersistentData().getLongOr("welvenia_warrior_combo_next", 0L)) { return; }
            executeWarriorComboHit(player, step);
            // Hit 3 is the last one. Cast at T, the hits land at T, T+4 and T+8.
            if (step >= 3) {
                clearCombo(player);
            } else {
                player.getPersistentData().putInt("welvenia_warrior_combo_step", step + 1);
                player.getPersistentData().putLong("welvenia_warrior_combo_next", gameTime + 4L);
            }
        }
    }

    private static void warriorSlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) { return; }
        int charLevel = Welvenia.getLevel(player);
        int rank = skill.getRank(charLevel);
        // Rank 2 or higher raises damage from 4.5 to 5.5 and adds more particles.
        float damage = rank >= 2 ? 5.5F : 4.5F;
        swing(player);
        for (LivingEntity target : getTargetsInFront(player, 3.5, 0.45)) {
            damagePhysical(player, target, damage, false);
        }
        spawnWarriorArc(player, 1.65, 118.0, ParticleTypes.END_ROD, rank >= 2 ? 14 : 10);
        spawnWarriorArc(player, 2.05, 112.0, ParticleTypes.SWEEP_ATTACK, rank >= 2 ? 14 : 10);
        spawnWarriorArc(player, 2.45, 104.0, ParticleTypes.CRIT, rank >= 2 ? 18 : 13);
        spawnWarriorBladeCross(player, player.position().add(horizontalLook(player).scale(2.1)).add(0.0, 1.0, 0.0), 1.15, rank >= 2 ? 9 : 6);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.directed(player, skill, 1, 2.1, 1.35F, 12, rank);
    }

    private static void warriorHeavyStrike(ServerPlayer player, Skill skill) {
        // The target is picked before prepareSkill, from a wider cone than the combo hits use.
        LivingEntity target = getNearestTargetInFront(player, 4.25, 0.62);
        if (!prepareSkill(player, skill)) { return; }
        int rank = skill.getRank(Welvenia.getLevel(player));
        float damage = rank >= 2 ? 10.5F : 8.5F;
        double knockback = rank >= 2 ? 1.15 : 0.75;
        swing(player);
        spawnWarriorArc(player, 2.1, 65.0, ParticleTypes.SWEEP_ATTACK, 7);
        spawnWarriorVerticalStrike(player, 3.8, ParticleTypes.END_ROD, rank >= 2 ? 18 : 13);
        // This point is used only when there is no target: 2.9 blocks ahead at chest height.
        Vec3 impact = player.position().add(horizontalLook(player).scale(target != null ? Math.min(3.4, player.distanceTo(target)) : 2.9)).add(0.0, 1.0, 0.0);
        if (target != null) {
            damagePhysical(player, target, damage, false);
            // The offset from target to player is passed so the knockback drives the target away
            // from the player.
            target.knockback(knockback, player.getX() - target.getX(), player.getZ() - target.getZ(), player.damageSources().playerAttack(player), damage, false);
            // With a target, the impact effects move to 55% of its bounding-box height.
            impact = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        }
        spawnWarriorImpact(player, impact, rank >= 2 ? 30 : 22);
        particlesAt(player, impact, ParticleTypes.END_ROD, rank >= 2 ? 10 : 7);
        spawnRing(player, impact.add(0.0, -1.0, 0.0), rank >= 2 ? 1.65 : 1.35, ParticleTypes.CRIT, rank >= 2 ? 18 : 12);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0, 1.0, 0.0), impact, 1.60F, 14, rank);
    }

    private static void warriorDashSlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) { return; }
        int rank = skill.getRank(Welvenia.getLevel(player));
        boolean enhanced = rank >= 2;
        Vec3 look = horizontalLook(player);
        Vec3 start = player.position();
        double range = enhanced ? 5.4 : 4.3;
        swing(player);
        // push only adds velocity, so the targets below are still gathered from the starting
        // position.
        player.push(look.x * (enhanced ? 1.9 : 1.45), 0.05, look.z * (enhanced ? 1.9 : 1.45));
        for (LivingEntity target : getTargetsInFront(player, enhanced ? 5.2 : 4.3, 0.23)) {
            damagePhysical(player, target, enhanced ? 8.5F : 6.5F, false);
        }
        spawnGroundTrail(player, start, look, range, ParticleTypes.CLOUD, enhanced ? 18 : 14);
        spawnWarriorDashAfterimages(player, start, look, range, enhanced ? 6 : 4);
        spawnParallelLineForward(player, range, 0.28, ParticleTypes.CRIT);
        spawnLineBetween(player, start.add(0.0, 0.95, 0.0), start.add(look.scale(range)).add(0.0, 0.95, 0.0), ParticleTypes.END_ROD, 0.48);
        spawnWarriorArc(player, 2.6, 55.0, ParticleTypes.SWEEP_ATTACK, 7);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, start.add(0.0, 1.0, 0.0), start.add(look.scale(range)).add(0.0, 1.0, 0.0), 1.25F, 14, rank);
    }

    private static void warriorSpinSlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) { return; }
        int rank = skill.getRank(Welvenia.getLevel(player));
        double range = rank >= 2 ? 3.80 : 3.25;
        float damage = rank >= 2 ? 8.0F : 6.0F;
        swing(player);
        // The inflated box is only a coarse prefilter. The distance check makes the hit area a
        // sphere of radius range around the caster, excluding the caster and dead entities.
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(range), candidate -> candidate != player && candidate.isAlive() && player.distanceTo(candidate) <= range)) {
            damagePhysical(player, target, damage, false);
        }
        spawnRing(player, player.position(), 2.0, ParticleTypes.SWEEP_ATTACK, 20);
        spawnRing(player, player.position(), rank >= 2 ? 3.25 : 2.75, ParticleTypes.CRIT, rank >= 2 ? 34 : 26);
        spawnRing(player, player.position().add(0.0, 0.18, 0.0), rank >= 2 ? 2.55 : 2.25, ParticleTypes.END_ROD, rank >= 2 ? 22 : 16);
        spawnRing(player, player.position().add(0.0, 0.55, 0.0), rank >= 2 ? 3.55 : 3.00, ParticleTypes.SWEEP_ATTACK, rank >= 2 ? 34 : 26);
        spawnRing(player, player.position().add(0.0, 1.10, 0.0), rank >= 2 ? 2.90 : 2.45, ParticleTypes.END_ROD, rank >= 2 ? 28 : 20);
        particlesAt(player, player.position().add(0.0, 0.9, 0.0), ParticleTypes.CLOUD, rank >= 2 ? 18 : 12);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0, 0.6, 0.0), (float) range, 14, rank);
    }

    private static void warriorComboSlash(ServerPlayer player, Skill skill) {
        // A new combo is refused while a slash combo or storm combo is running. This check comes
        // before prepareSkill, so a refused cast never reaches it.
        if (player.getPersistentData().getIntOr("welvenia_warrior_combo_step", 0) > 0 || player.getPersistentData().getIntOr("welvenia_warrior_storm_step", 0) > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.combo_already_active").withStyle(ChatFormatting.RED)), true);
            return;
        }
        if (!prepareSkill(player, skill)) { return; }
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        executeWarriorComboHit(player, 1);
        // The remaining hits are driven from onPlayerTick.
        player.getPersistentData().putInt("welvenia_warrior_combo_step", 2);
        player.getPersistentData().putLong("welvenia_warrior_combo_next", player.level().getGameTime() + 4L);
    }

    /**
     * If all three hits land they deal 4.0 + 4.5 + 6.5 = 15. The arcs and effects spawn even when
     * there is no target.
     */
    private static void executeWarriorComboHit(ServerPlayer player, int step) {
        swing(player);
        LivingEntity target = getNearestTargetInFront(player, 4.25, 0.35);
        if (target != null) {
            float damage = switch (step) {
                case 1 -> 4.0F;
                case 2 -> 4.5F;
                case 3 -> 6.5F;
                default -> 4.0F;
            };
            damagePhysical(player, target, damage, true);
            particlesAt(player, target.position().add(0.0, 0.7 + step * 0.2, 0.0), step == 3 ? ParticleTypes.CRIT : ParticleTypes.SWEEP_ATTACK, step == 3 ? 22 : 5);
        }
        // Arc radius grows with the step: 2.03 at step 1 and 2.39 at step 3.
        spawnWarriorArc(player, 1.85 + step * 0.18, step == 3 ? 130.0 : 85.0, step == 3 ? ParticleTypes.CRIT : ParticleTypes.SWEEP_ATTACK, step == 3 ? 18 : 8);
        spawnWarriorArc(player, 1.45 + step * 0.12, step == 3 ? 110.0 : 68.0, ParticleTypes.END_ROD, step == 3 ? 12 : 5);
        spawnWarriorBladeCross(player, player.position().add(horizontalLook(player).scale(1.35 + step * 0.28)).add(0.0, 0.75 + step * 0.12, 0.0), step == 3 ? 1.55 : 0.85, step == 3 ? 12 : 5);
        if (step == 3) {
            Vec3 center = player.position().add(horizontalLook(player).scale(1.6));
            spawnRing(player, center, 1.25, ParticleTypes.CLOUD, 14);
            spawnRing(player, center.add(0.0, 0.12, 0.0), 1.50, ParticleTypes.END_ROD, 16);
        }
        WelveniaLegacyVfx.directed(player, Skill.WARRIOR_COMBO_SLASH, 1, 2.2, step == 3 ? 1.70F : 1.25F, 9, step);
    }

    /**
     * Step 0 is the idle state onPlayerTick checks for.
     */
    private static void clearCombo(ServerPlayer player) {
        player.getPersistentData().putInt("welvenia_warrior_combo_step", 0);
        player.getPersistentData().putLong("welvenia_warrior_combo_next", 0L);
    }

    private static void warriorSwordWave(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) { return; }
        // Any wave already in flight is removed first, so each player has at most one wave.
        clearWarriorSwordWave3D(player);
        int rank = skill.getRank(Welvenia.getLevel(player));
        Vec3 look = horizontalLook(player);
        Vec3 spawn = player.position().add(0.0, 1.05, 0.0).add(look.scale(1.25));

        WelveniaSkillVisualEntity waveVisual = spawnWarriorSkillVisual(
                player,
                Welvenia.SWORD_WAVE_VISUAL.get(),
                spawn,
                -1
        );

        // State is stored only if the visual spawned. Without it no wave moves and no damage is
        // dealt.
        if (waveVisual != null) {
            player.getPersistentData().putInt("welvenia_warrior_sword_wave_entity", waveVisual.getId());
            // The wave moves once per remaining tick at 1.35 blocks each: 9 moves reach 12.15
            // blocks and 11 reach 14.85.
            player.getPersistentData().putInt("welvenia_warrior_sword_wave_ticks", rank >= 2 ? 11 : 9);
            player.getPersistentData().putDouble("welvenia_warrior_sword_wave_dx", look.x);
            player.getPersistentData().putDouble("welvenia_warrior_sword_wave_dz", look.z);
            player.getPersistentData().putDouble("welvenia_warrior_sword_wave_damage", rank >= 2 ? 10.5 : 8.0);
        }

        swing(player);
        spawnWarriorArc(player, 2.20, 105.0, ParticleTypes.END_ROD, rank >= 2 ? 16 : 11);
        spawnWarriorArc(player, 2.55, 92.0, ParticleTypes.SWEEP_ATTACK, rank >= 2 ? 14 : 9);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 0, spawn, spawn.add(look.scale(1.5)), 1.15F, 6, rank);
    }

    private static void tickWarriorSwordWave3D(ServerPlayer player) {
        int ticksLeft = player.getPersistentData().getIntOr("welvenia_warrior_sword_wave_ticks", 0);
        if (ticksLeft <= 0) {
            return;
        }

        Entity visualEntity = getWarriorVisualEntity(player, "welvenia_warrior_sword_wave_entity");
        // If the visual is gone or of another type, all wave state is cleared so the wave doesn't
        // keep ticking without a body.
        if (!(visualEntity instanceof WelveniaSkillVisualEntity waveVisual)) {
            clearWarriorSwordWave3D(player);
            return;
        }

        // Missing keys default to the direction (0, 1). A near-zero vector falls back to where the
        // player currently faces.
        Vec3 dir = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_warrior_sword_wave_dx", 0.0),
                0.0,
                player.getPersistentData().getDoubleOr("welvenia_warrior_sword_wave_dz", 1.0)
        );
        if (dir.lengthSqr() < 0.001) {
            dir = horizontalLook(player);
        }
        // Normalising keeps every step at exactly 1.35 blocks.
        dir = dir.normalize();

        Vec3 from = waveVisual.position();
        Vec3 to = from.add(dir.scale(1.35));
        waveVisual.setPos(to.x, to.y, to.z);

        WelveniaLegacyVfx.emit(player, Skill.WARRIOR_SWORD_WAVE, 3, from, to, 1.15F, 4, ticksLeft);
        particlesAt(player, to, ParticleTypes.END_ROD, 2);
        spawnLineBetween(player, from, to, ParticleTypes.CRIT, 0.28);

        // Only the first living entity on the segment is hit, and the wave ends there.
        LivingEntity target = getFirstLivingAlongPath(player, from, to, 1.15);
        if (target != null) {
            damagePhysical(player, target, (float) player.getPersistentData().getDoubleOr("welvenia_warrior_sword_wave_damage", 8.0), false);
            Vec3 impact = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            WelveniaLegacyVfx.contact(player, Skill.WARRIOR_SWORD_WAVE, target, 0);
            spawnWarriorImpact(player, impact, 28);
            spawnWarriorBladeCross(player, impact, 1.80, 14);
            clearWarriorSwordWave3D(player);
            return;
        }

        // On the last tick the wave has already moved, so it ends with its final burst.
        if (ticksLeft <= 1) {
            spawnWarriorBladeCross(player, to, 1.10, 8);
            clearWarriorSwordWave3D(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_warrior_sword_wave_ticks", ticksLeft - 1);
    }

    private static void clearWarriorSwordWave3D(ServerPlayer player) {
        // This runs before the id key is removed, since the discard is given that key to find the
        // entity.
        discardWarriorVisualEntity(player, "welvenia_warrior_sword_wave_entity");
        player.getPersistentData().remove("welvenia_warrior_sword_wave_entity");
        player.getPersistentData().remove("welvenia_warrior_sword_wave_ticks");
        player.getPersistentData().remove("welvenia_warrior_sword_wave_dx");
        player.getPersistentData().remove("welvenia_warrior_sword_wave_dz");
        player.getPersistentData().remove("welvenia_warrior_sword_wave_damage");
    }

    /**
     * Damage is fixed at 11.5 regardless of rank, and showSkill is always given rank 1.
     */
    private static void warriorEarthSplit(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) { return; }
        Vec3 look = horizontalLook(player);
        Vec3 origin = player.position();
        double range = 8.0;
        swing(player);
        for (LivingEntity target : getTargetsInFront(player, range, 0.62)) {
            damagePhysical(player, target, 11.5F, false);
            // Hit targets are thrown forward along the cast direction and slightly upward.
            target.push(look.x * 0.45, 0.28, look.z * 0.45);
        }
        // The origin and direction are saved for 7 ticks of follow-up handled by
        // tickWarriorEarthSplit3D. The damage itself has already been applied above.
        player.getPersistentData().putInt("welvenia_warrior_earth_split_ticks", 7);
        player.getPersistentData().putDouble("welvenia_warrior_earth_split_x", origin.x);
        player.getPersistentData().putDouble("welvenia_warrior_earth_split_y", origin.y);
        player.getPersistentData().putDouble("welvenia_warrior_earth_split_z", origin.z);
        player.getPersistentData().putDouble("welvenia_warrior_earth_split_dx", look.x);
        player.getPersistentData().putDouble("welvenia_warrior_earth_split_dz", look.z);
        spawnWarriorVerticalStrike(player, 3.2, ParticleTypes.CRIT, 12);
        spawnRing(player, origin, 1.35, ParticleTypes.CLOUD, 18);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.emit(player, skill, 1, origin.add(0.0, 0.08, 0.0), origin.add(look.scale(range)).add(0.0, 0.08, 0.0), 1.50F, 14, 0);
    }

    /**
     * Advances one ground spike of the earth split per call while the stored tick counter is
     * positive. All state lives in the player's persistent data, so a missing key falls back to
     * the player's current position or a +Z heading.
     */
    private static void tickWarriorEarthSplit3D(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_warrior_earth_split_ticks", 0);
        if (ticks <= 0) {
            return;
        }

        Vec3 start = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_warrior_earth_split_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_warrior_earth_split_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_warrior_earth_split_z", player.getZ())
        );

        Vec3 direction = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_warrior_earth_split_dx", 0.0D),
                0.0D,
                player.getPersistentData().getDoubleOr("welvenia_warrior_earth_split_dz", 1.0D)
        );

        // A stored heading shorter than about 0.03 cannot be normalized meaningfully, so the
        // current horizontal look is used instead. The Y component is always 0, so the spikes stay
        // level.
        if (direction.lengthSqr() < 0.001D) {
            direction = horizontalLook(player);
        }

        direction = direction.normalize();

        // If the counter starts at 8, progress runs 0 to 7 as ticks count down. Distance then
        // grows from 0.9 to 0.9 + 7 * 1.05 = 8.25 blocks.
        int progress = 8 - ticks;
        double distance = 0.9D + progress * 1.05D;
        Vec3 position = start.add(direction.scale(distance)).add(0.0D, 0.15D, 0.0D);

        WelveniaLegacyVfx.point(player, Skill.WARRIOR_EARTH_SPLIT, 3, position, 1.0F, 8, progress);

        spawnWarriorSkillVisual(player, Welvenia.EARTH_SPLIT_SPIKE_VISUAL.get(), position, 13);
        particlesAt(player, position, ParticleTypes.CLOUD, 10);
        particlesAt(player, position.add(0.0D, 0.55D, 0.0D), ParticleTypes.CRIT, 8);
        spawnRing(player, position, 0.75D + progress * 0.05D, ParticleTypes.END_ROD, 10);

        // The last tick places the finishing impact at a fixed 8 blocks along the heading, not at
        // the last spike. It then removes every earth split key, so the next call returns early.
        if (ticks <= 1) {
            Vec3 end = start.add(direction.scale(8.0D)).add(0.0D, 0.6D, 0.0D);
            spawnWarriorImpact(player, end, 34);
            clearWarriorEarthSplit3D(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_warrior_earth_split_ticks", ticks - 1);
    }

    /**
     * Removes all six keys together, so a later cast cannot inherit a stale origin or heading.
     */
    private static void clearWarriorEarthSplit3D(ServerPlayer player) {
        player.getPersistentData().remove("welvenia_warrior_earth_split_ticks");
        player.getPersistentData().remove("welvenia_warrior_earth_split_x");
        player.getPersistentData().remove("welvenia_warrior_earth_split_y");
        player.getPersistentData().remove("welvenia_warrior_earth_split_z");
        player.getPersistentData().remove("welvenia_warrior_earth_split_dx");
        player.getPersistentData().remove("welvenia_warrior_earth_split_dz");
    }

    private static void warriorShatter(ServerPlayer player, Skill skill) {
        // The target is checked before prepareSkill, so a missing target returns before that call
        // is made.
        LivingEntity target = getNearestTargetInFront(player, 4.6D, 0.60D);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("파쇄할 대상이 없습니다.").withStyle(ChatFormatting.RED)), true);
            return;
        }
        if (!prepareSkill(player, skill)) {
            return;
        }

        swing(player);

        damagePhysical(player, target, 14.0F, true, 0.35F);

        target.push(0.0D, 0.22D, 0.0D);

        Vec3 coreCenter = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        spawnWarriorSkillVisual(player, Welvenia.SHATTER_CORE_VISUAL.get(), coreCenter, 12);
        spawnWarriorImpact(player, coreCenter, 44);
        spawnRing(player, target.position(), 1.6D, ParticleTypes.CRIT, 24);
        spawnRing(player, target.position().add(0.0D, 0.15D, 0.0D), 2.0D, ParticleTypes.CLOUD, 18);
        particlesAt(player, coreCenter, ParticleTypes.END_ROD, 12);
        spawnWarriorBladeCross(player, coreCenter, 2.25D, 18);
        spawnWarriorRockBurst(player, coreCenter, 14);

        showSkill(player, skill, 1);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D), coreCenter, 1.8F, 15, 0);
    }

    /**
     * Only one multi-hit attack may run at a time. A nonzero storm or combo step blocks a new
     * cast.
     */
    private static void warriorStormCombo(ServerPlayer player, Skill skill) {
        int stormStep = player.getPersistentData().getIntOr("welvenia_warrior_storm_step", 0);
        int comboStep = player.getPersistentData().getIntOr("welvenia_warrior_combo_step", 0);

        if (stormStep > 0 || comboStep > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("연속 공격이 이미 진행 중입니다.").withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        // Hit 1 lands at once. Hits 2 to 6 follow from the tick handler, one every 3 game ticks.
        showSkill(player, skill, 1);
        executeWarriorStormHit(player, 1);

        player.getPersistentData().putInt("welvenia_warrior_storm_step", 2);
        player.getPersistentData().putLong("welvenia_warrior_storm_next", player.level().getGameTime() + 3L);
    }

    /**
     * Aborts the combo if the player dies, changes job or stops holding the sword. After step 6
     * resolves, the state is reset to 0.
     */
    private static void tickWarriorStormCombo(ServerPlayer player) {
        int step = player.getPersistentData().getIntOr("welvenia_warrior_storm_step", 0);
        if (step <= 0) {
            return;
        }

        if (!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.WARRIOR || !Welvenia.isHoldingWelveniaSword(player)) {
            clearWarriorStormCombo(player);
            return;
        }

        long now = player.level().getGameTime();
        long next = player.getPersistentData().getLongOr("welvenia_warrior_storm_next", 0L);
        // The stored time is an absolute game time. A missing key reads as 0, so the hit fires on
        // the first tick that sees a positive step.
        if (now < next) {
            return;
        }

        executeWarriorStormHit(player, step);

        if (step >= 6) {
            clearWarriorStormCombo(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_warrior_storm_step", step + 1);
        player.getPersistentData().putLong("welvenia_warrior_storm_next", now + 3L);
    }

    private static void executeWarriorStormHit(ServerPlayer player, int step) {
        swing(player);

        Vec3 dir = horizontalLook(player);

        // 1타~5타는 소폭 전진하고, 6타는 제자리에서 친다.
        if (step < 6) {
            player.push(dir.x * 0.16D, 0.010D, dir.z * 0.16D);
        }

        LivingEntity target = getNearestTargetInFront(player, 5.0D, 0.22D);

        float damage;
        // Per hit damage is 3, 3, 3.5, 3.5, 4, 7, so a full combo totals 24 before any modifiers.
        // Steps outside 1 to 6 use 3.
        switch (step) {
            case 1 -> damage = 3.0F;
            case 2 -> damage = 3.0F;
            case 3 -> damage = 3.5F;
            case 4 -> damage = 3.5F;
            case 5 -> damage = 4.0F;
            case 6 -> damage = 7.0F;
            default -> damage = 3.0F;
        }

        if (target != null) {
            damagePhysical(player, target, damage, true);
            particlesAt(
                    player,
                    target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D),
                    step == 6 ? ParticleTypes.CRIT : ParticleTypes.SWEEP_ATTACK,
                    step == 6 ? 30 : 6
            );

            if (step == 6) {
                target.push(dir.x * 0.75D, 0.25D, dir.z * 0.75D);
            }
        }

        // 큰 호와 작은 호를 겹쳐 그리며, 6타에서는 호가 더 넓어진다.
        spawnWarriorArc(player, 1.70D + step * 0.15D, step == 6 ? 150.0D : 78.0D, step == 6 ? ParticleTypes.CRIT : ParticleTypes.SWEEP_ATTACK, step == 6 ? 24 : 8);
        // Arc radii grow with the step. For example, the outer arc is 1.70 + 6 * 0.15 = 2.6 at the
        // final hit.
        spawnWarriorArc(player, 1.35D + step * 0.10D, step == 6 ? 125.0D : 58.0D, ParticleTypes.END_ROD, step == 6 ? 16 : 4);

        // 검광은 단계마다 플레이어 좌/우를 번갈아 배치한다.
        Vec3 right = horizontalRight(player);
        // Odd steps place the forward slash on the left and even steps on the right. For step 1,
        // it sits 1.58 ahead, 1.15 to the left and 1.25 up.
        double side = (step % 2 == 0) ? 1.0D : -1.0D;
        Vec3 forwardSlashCenter = player.position()
                .add(dir.scale(1.30D + step * 0.28D))
                .add(right.scale(side * (1.05D + step * 0.10D)))
                .add(0.0D, 1.0D + (step % 3) * 0.25D, 0.0D);
        spawnWarriorSkillVisual(player, Welvenia.STORM_BLADE_VISUAL.get(), forwardSlashCenter, step == 6 ? 12 : 8);

        // From step 4 on, a second blade is mirrored to the opposite side of the forward slash.
        if (step >= 4) {
            Vec3 counterSlashCenter = player.position()
                    .add(dir.scale(1.00D + step * 0.22D))
                    .add(right.scale(-side * (0.90D + step * 0.08D)))
                    .add(0.0D, 1.30D, 0.0D);
            spawnWarriorSkillVisual(player, Welvenia.STORM_BLADE_VISUAL.get(), counterSlashCenter, step == 6 ? 12 : 7);
        }

        if (step == 6) {
            spawnRing(player, player.position(), 2.4D, ParticleTypes.CLOUD, 24);
            spawnRing(player, player.position().add(0.0D, 0.20D, 0.0D), 2.75D, ParticleTypes.END_ROD, 26);
            spawnRing(player, player.position().add(0.0D, 0.75D, 0.0D), 3.5D, ParticleTypes.SWEEP_ATTACK, 42);
            spawnWarriorBladeCross(player, player.position().add(dir.scale(2.10D)).add(0.0D, 1.10D, 0.0D), 2.8D, 24);
        }

        WelveniaLegacyVfx.directed(player, Skill.WARRIOR_STORM_COMBO, 1, 2.5D, step == 6 ? 2.0F : 1.3F, 8, step);
    }

    /**
     * Writes zeros instead of removing the keys. The tick handler treats any step of 0 or less as
     * idle.
     */
    private static void clearWarriorStormCombo(ServerPlayer player) {
        player.getPersistentData().putInt("welvenia_warrior_storm_step", 0);
        player.getPersistentData().putLong("welvenia_warrior_storm_next", 0L);
    }

    private static void warriorFlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        int rank = skill.getRank(Welvenia.getLevel(player));
        Vec3 direction = horizontalLook(player);
        Vec3 origin = player.position().add(0.0D, 1.0D, 0.0D);
        double dashDistance = 7.5D;

        Vec3 destination = origin.add(direction.scale(dashDistance));
        // Targets are gathered once, before the dash, over 9 blocks. This reaches past the 7.5
        // block visual path. Each one is hit once, whatever the player's actual movement turns out
        // to be.
        List<LivingEntity> targets = getTargetsInFront(player, 9.0D, 0.86D);

        swing(player);

        // 모션 패킷을 같이 보내 클라이언트에도 돌진 속도를 바로 적용한다.
        Vec3 motion = new Vec3(direction.x * 3.35D, 0.08D, direction.z * 3.35D);
        player.setDeltaMovement(motion);
        player.connection.send(new ClientboundSetEntityMotionPacket(player.getId(), motion));

        for (LivingEntity target : targets) {
            damagePhysical(player, target, 18.0F, true, 0.25F);
            particlesAt(player, target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D), ParticleTypes.CRIT, 26);
        }

        spawnLineBetween(player, origin, destination, ParticleTypes.END_ROD, 0.23D);
        spawnLineBetween(player, origin, destination, ParticleTypes.CRIT, 0.38D);
        Vec3 right = horizontalRight(player).scale(0.24D);
        spawnLineBetween(player, origin.add(right), destination.add(right), ParticleTypes.END_ROD, 0.46D);
        spawnLineBetween(player, origin.subtract(right), destination.subtract(right), ParticleTypes.END_ROD, 0.46D);
        particlesAt(player, origin, ParticleTypes.CLOUD, 18);
        spawnRing(player, origin.add(0.0D, -1.0D, 0.0D), 1.15D, ParticleTypes.END_ROD, 16);
        particlesAt(player, destination, ParticleTypes.SWEEP_ATTACK, 12);
        spawnRing(player, destination.add(0.0D, -1.0D, 0.0D), 1.5D, ParticleTypes.CRIT, 24);
        Vec3 sidePath = horizontalRight(player).scale(0.75D);
        spawnLineBetween(player, origin.add(sidePath), destination.subtract(sidePath), ParticleTypes.SWEEP_ATTACK, 0.22D);
        spawnWarriorBladeCross(player, destination, 2.4D, 20);

        showSkill(player, skill, rank);
        // The rank only affects the display and effects here. Dash damage is a flat 18.
        WelveniaLegacyVfx.emit(player, skill, 1, origin, destination, 1.7F, 14, rank);
    }

    private static void mageMagicBolt(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);
        // Any bolt still in flight from an earlier cast is cleared first, so only one is tracked
        // per player.
        clearMageMagicBolt3D(player);

        LivingEntity target = getNearestTargetInFront(player, 18.0D, 0.88D);

        // The projectile starts one block in front of the eyes. With a target, it aims at 55% of
        // the target's height. Without one, it follows the look direction.
        Vec3 start = player.getEyePosition().add(player.getLookAngle().normalize().scale(1.0D));
        Vec3 direction = target == null
                ? player.getLookAngle().normalize()
                : target.position()
                .add(0.0D, target.getBbHeight() * 0.55D, 0.0D)
                .subtract(start)
                .normalize();

        WelveniaSkillVisualEntity visual = spawnMageSkillVisual(player, Welvenia.MAGIC_BOLT_VISUAL.get(), start);

        // Flight state is stored only when the visual entity was spawned. Without it, no bolt is
        // tracked at all.
        if (visual != null) {
            player.getPersistentData().putInt("welvenia_mage_magic_bolt_entity", visual.getId());
            player.getPersistentData().putInt("welvenia_mage_magic_bolt_ticks", 11);
            player.getPersistentData().putDouble("welvenia_mage_magic_bolt_dx", direction.x);
            player.getPersistentData().putDouble("welvenia_mage_magic_bolt_dy", direction.y);
            player.getPersistentData().putDouble("welvenia_mage_magic_bolt_dz", direction.z);
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageFireball(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);
        clearMageFireball(player);

        LivingEntity target = getNearestTargetInFront(player, 20.0D, 0.78D);

        Vec3 start = player.getEyePosition().add(player.getLookAngle().normalize().scale(1.0D));
        Vec3 direction = target == null
                ? player.getLookAngle().normalize()
                : target.position()
                .add(0.0D, target.getBbHeight() * 0.50D, 0.0D)
                .subtract(start)
                .normalize();

        WelveniaSkillVisualEntity visual = spawnMageSkillVisual(player, Welvenia.FIREBALL_VISUAL.get(), start);

        if (visual != null) {
            player.getPersistentData().putInt("welvenia_mage_fireball_entity", visual.getId());
        }

        // Unlike the bolt and the ice arrow, the fireball stores its position and heading even
        // when no visual entity exists. Only the entity id depends on the spawn.
        player.getPersistentData().putInt("welvenia_mage_fireball_ticks", 16);
        player.getPersistentData().putDouble("welvenia_mage_fireball_x", start.x);
        player.getPersistentData().putDouble("welvenia_mage_fireball_y", start.y);
        player.getPersistentData().putDouble("welvenia_mage_fireball_z", start.z);
        player.getPersistentData().putDouble("welvenia_mage_fireball_dx", direction.x);
        player.getPersistentData().putDouble("welvenia_mage_fireball_dy", direction.y);
        player.getPersistentData().putDouble("welvenia_mage_fireball_dz", direction.z);

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageIceArrow(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);
        clearMageIceArrow3D(player);

        LivingEntity target = getNearestTargetInFront(player, 18.0D, 0.88D);

        // The ice arrow starts 0.9 blocks ahead, slightly closer than the bolt and the fireball.
        Vec3 start = player.getEyePosition().add(player.getLookAngle().normalize().scale(0.9D));
        Vec3 direction = target == null
                ? player.getLookAngle().normalize()
                : target.position()
                .add(0.0D, target.getBbHeight() * 0.55D, 0.0D)
                .subtract(start)
                .normalize();

        WelveniaSkillVisualEntity visual = spawnMageSkillVisual(player, Welvenia.ICE_ARROW_VISUAL.get(), start);

        if (visual != null) {
            player.getPersistentData().putInt("welvenia_mage_ice_arrow_entity", visual.getId());
            player.getPersistentData().putInt("welvenia_mage_ice_arrow_ticks", 14);
            player.getPersistentData().putDouble("welvenia_mage_ice_arrow_dx", direction.x);
            player.getPersistentData().putDouble("welvenia_mage_ice_arrow_dy", direction.y);
            player.getPersistentData().putDouble("welvenia_mage_ice_arrow_dz", direction.z);
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageLightning(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        LivingEntity target = getNearestTargetInFront(player, 20.0D, 0.88D);
        // With no target, the strike point is 9 blocks ahead along the horizontal look and 1 block
        // up. The bolt is drawn from 11 blocks above that point.
        Vec3 point = target == null
                ? player.position().add(horizontalLook(player).scale(9.0D)).add(0.0D, 1.0D, 0.0D)
                : target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D);

        WelveniaMageVfx.bolt(player, point.add(0.0D, 11.0D, 0.0D), point, false);
        WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.ARCANE_HIT, point, 0.9F);

        // Only the visuals play when nothing is targeted. No damage is dealt.
        if (target != null) {
            damageElement(player, target, 9.0F, false, 3);
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageFireBurst(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        LivingEntity center = getNearestTargetInFront(player, 16.0D, 0.76D);
        Vec3 point = WelveniaMageVfx.ground(player, center == null
                ? player.position().add(horizontalLook(player).scale(5.0D))
                : center.position());

        WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.FIRE_HIT, point, 4.0F);

        for (LivingEntity entity : getMageTargets(player, point, 4.0D)) {
            damageElement(player, entity, 9.0F, false, 1);

            Vec3 pushing = entity.position().subtract(point);

            // Entities within 0.1 blocks of the blast center are damaged but not pushed, because
            // their offset is too short to normalize into a direction.
            if (pushing.lengthSqr() > 0.01D) {
                pushing = pushing.normalize().scale(0.34D);
                entity.push(pushing.x, 0.18D, pushing.z);
            }
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageChainLightning(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        // Copies the list, because candidates are removed from it as the chain consumes them.
        List<LivingEntity> candidates = new ArrayList<>(getTargetsInFront(player, 19.0D, 0.15D));
        if (candidates.isEmpty()) {
            // 대상이 없으면 시선 방향으로 번개만 날린다.
            Vec3 eye = player.getEyePosition();
            WelveniaMageVfx.bolt(player, eye, eye.add(player.getLookAngle().normalize().scale(12.0D)), true);
        } else {
            // The first entry of the list becomes the first link. Each later link is taken from
            // the remaining candidates.
            LivingEntity current = candidates.removeFirst();

            Vec3 previous = player.getEyePosition();

            // 최대 5명까지, 8.5칸 안에서 시야가 닿는 가장 가까운 대상으로 번개가 이어진다.
            for (int hit = 0; hit < 5 && current != null; hit++) {
                Vec3 point = current.position().add(0.0D, current.getBbHeight() * 0.55D, 0.0D);
                WelveniaMageVfx.bolt(player, previous, point, true);

                // Damage falls by 0.75 per link: 8.5, 7.75, 7.0, 6.25, 5.5.
                damageElement(player, current, 8.5F - hit * 0.75F, false, 3);

                LivingEntity next = null;
                // This is a squared distance, 72.25, to match distanceToSqr. A jump must be
                // strictly shorter than 8.5 blocks and have line of sight from the current target.
                double bestDistance = 8.5D * 8.5D;

                for (LivingEntity candidate : candidates) {
                    double distance = candidate.distanceToSqr(current);

                    if (distance < bestDistance && current.hasLineOfSight(candidate)) {
                        bestDistance = distance;
                        next = candidate;
                    }
                }

                // Removing the chosen entity keeps the chain from returning to it. If no candidate
                // qualifies, current becomes null and the loop ends early.
                if (next != null) {
                    candidates.remove(next);
                }

                previous = point;
                current = next;
            }
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageFreezingField(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        LivingEntity target = getNearestTargetInFront(player, 18.0D, 0.62D);
        Vec3 center = WelveniaMageVfx.ground(player, target == null
                ? player.position().add(horizontalLook(player).scale(6.0D))
                : target.position());

        // The field visual lasts 60 ticks, the same as the stored duration below.
        WelveniaMageVfx.scene(player, WelveniaMageVfx.Kind.FROST_FIELD, center.add(0.0D, 0.04D, 0.0D), 4.8F, 60);

        // Any earlier field is replaced rather than stacked. Its state is cleared before the new
        // center and the 60 tick counter are written.
        clearMageFreezingField(player);
        player.getPersistentData().putInt("welvenia_mage_freezing_ticks", 60);
        player.getPersistentData().putDouble("welvenia_mage_freezing_x", center.x);
        player.getPersistentData().putDouble("welvenia_mage_freezing_y", center.y);
        player.getPersistentData().putDouble("welvenia_mage_freezing_z", center.z);

        // The first damage pulse is applied on cast. Later pulses depend on the stored field
        // state.
        for (LivingEntity entity : getMageTargets(player, center, 4.8D)) {
            damageElement(player, entity, 4.0F, false, 2);
        }

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageManaRampage(ServerPlayer player, Skill skill) {
        // Recasting is refused while the previous rampage is still counting down. This check comes
        // before prepareSkill, so a refused cast never reaches it.
        if (player.getPersistentData().getIntOr(
                "welvenia_mage_mana_rampage_ticks", 0) > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("마력 폭주가 이미 진행 중입니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        // Discards the previous orb entities before spawnMageManaOrbSet overwrites their stored
        // ids. Otherwise the old orbs would be left in the world with no tag pointing at them.
        clearMageManaOrbs3D(player);
        // 16 * 5 = 80 ticks, matching the aura scene duration below.
        player.getPersistentData().putInt(
                "welvenia_mage_mana_rampage_ticks", 16 * 5);

        Vec3 origin = player.position();
        WelveniaMageVfx.scene(player, WelveniaMageVfx.Kind.MANA_AURA,
                origin.add(0.0D, 0.04D, 0.0D),
                2.1F,
                16 * 5);
        spawnMageManaOrbSet(player, origin.add(0.0D, 1.2D, 0.0D));
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageMeteor(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        LivingEntity target = getNearestTargetInFront(player, 24.0D, 0.68D);
        // With no target in front, the meteor aims 8 blocks ahead along the horizontal look
        // direction.
        Vec3 target2D = target != null
                ? target.position()
                : player.position().add(horizontalLook(player).scale(8.0D));
        Vec3 impact = WelveniaMageVfx.ground(player, target2D);

        WelveniaMageVfx.scene(player, WelveniaMageVfx.Kind.METEOR_MARK,
                impact.add(0.0D, 0.04D, 0.0D),
                7.0F,
                44);
        // Runs before the new meteor's id is written to welvenia_mage_meteor_entity, so the
        // previous meteor's state is cleared while its id is still stored.
        clearMageMeteor(player);

        ServerLevel level = player.level();
        WelveniaMeteorEntity meteor =
                new WelveniaMeteorEntity(Welvenia.METEOR_ENTITY.get(), level);

        // The meteor starts high above the impact point and falls from there.
        meteor.setPos(impact.x, impact.y + 16.0D, impact.z);
        meteor.setItem(new ItemStack(Welvenia.GREAT_METEOR_VISUAL.get()));

        meteor.setNeverPickUp();
        meteor.setUnlimitedLifetime();
        // Gravity is off and motion is zeroed, so vanilla physics alone does not move the meteor.
        meteor.setNoGravity(true);
        meteor.setDeltaMovement(Vec3.ZERO);
        meteor.setMageOwner(player);
        WelveniaMageVfx.orient(meteor, new Vec3(0.0D, -1.0D, 0.0D));

        level.addFreshEntity(meteor);

        // This is the runtime entity id, which is resolved through the level.
        player.getPersistentData().putInt(
                "welvenia_mage_meteor_entity", meteor.getId());
        player.getPersistentData().putInt(
                "welvenia_mage_meteor_ticks", 44);
        player.getPersistentData().putDouble(
                "welvenia_mage_meteor_target_y", impact.y);

        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void mageElementalRampage(ServerPlayer player, Skill skill) {
        // Same recast guard as the mana rampage, checked before prepareSkill.
        if (player.getPersistentData().getIntOr(
                "welvenia_mage_elemental_ticks", 0) > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("원소 폭주가 이미 진행 중입니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        WelveniaMageVfx.cast(player, skill);

        LivingEntity target = getNearestTargetInFront(player, 20.0D, 0.62D);
        Vec3 target2D = target != null
                ? target.position()
                : player.position().add(horizontalLook(player).scale(7.0D));
        Vec3 center = WelveniaMageVfx.ground(player, target2D);
        WelveniaMageVfx.scene(player, WelveniaMageVfx.Kind.ELEMENTAL_FIELD,
                center.add(0.0D, 0.04D, 0.0D),
                6.2F,
                64);

        player.getPersistentData().putInt("welvenia_mage_elemental_ticks", 64);
        player.getPersistentData().putDouble("welvenia_mage_elemental_x", center.x);
        player.getPersistentData().putDouble("welvenia_mage_elemental_y", center.y);
        player.getPersistentData().putDouble("welvenia_mage_elemental_z", center.z);

        // Always shown at rank 1, unlike the other skills, which take their rank from the player's
        // level.
        showSkill(player, skill, 1);
    }

    /**
     * Drives the 64-tick elemental timeline, counting down: ticks 64-49 pulse at 60 and 54, ticks
     * 48-33 drag targets and pulse at 44 and 36, ticks 32-17 pulse at 28 and 20, and tick 1 fires
     * the final impact. Only ticks 60 down to 1 actually hit, since 64 opens the first phase
     * without a wave.
     */
    private static void tickMageElementalRampage(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr(
                "welvenia_mage_elemental_ticks", 0);
        if (ticks <= 0) {
            return;
        }

        // Death or a job change ends the field at once, with no final impact. The stored center
        // keys are removed with the counter.
        if (!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            clearMageElementalRampage(player);
            return;
        }

        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_elemental_x", player.getX()),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_elemental_y", player.getY()),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_elemental_z", player.getZ()));

        // Phase counts up from 0 on the first tick. For example, ticks 64 gives phase 0, radius
        // 3.0 and y 1.25, and ticks 54 gives phase 10, radius about 3.35.
        int phase = 64 - ticks;
        double radius = 3.0D + Math.sin(phase * 0.16D) * 0.35D;
        double angle = phase * 0.34D;
        double y = 1.25D + Math.sin(phase * 0.28D) * 0.35D;

        for (int i = 0; i < 4; i++) {
            double a = angle + Math.PI * i / 2.0D;
            Vec3 orb = center.add(
                    Math.cos(a) * radius,
                    y + (i % 2) * 0.25D,
                    Math.sin(a) * radius);

        }

        if (ticks > 48) {
            if (ticks % 4 == 0) {
            }

            if (ticks == 60 || ticks == 54) {
                elementalDamageWave(player, center, 5.5D, 4.0F);
            }
        } else if (ticks > 32) {
            if (ticks % 4 == 0) {
            }
            // Runs every tick of this phase. It keeps 72% of horizontal motion and caps upward
            // speed at 0.04, so targets cannot jump out of the field.
            for (LivingEntity entity : getMageTargets(player, center, 5.5D)) {
                Vec3 motion = entity.getDeltaMovement().scale(0.72D);
                entity.setDeltaMovement(
                        motion.x,
                        Math.min(motion.y, 0.04D),
                        motion.z);
            }
            if (ticks == 44 || ticks == 36) {
                elementalDamageWave(player, center, 5.8D, 3.5F);
            }
        } else if (ticks > 16) {
            if (ticks % 4 == 0) {
                for (LivingEntity entity : getMageTargets(player, center, 6.2D)) {
                }
            }
            if (ticks == 28 || ticks == 20) {
                elementalDamageWave(player, center, 6.2D, 4.5F);
            }
        } else {
            double transition = Math.max(0.7D, ticks * 0.34D);
            if (ticks % 2 == 0) {
            }
            // Returns before the decrement at the end so the counter is not written back after
            // clearMageElementalRampage has removed it. Otherwise a stray counter would restart
            // ticking with no center keys.
            if (ticks <= 1) {
                impactMageElementalRampage(player, center);
                clearMageElementalRampage(player);
                return;
            }
        }

        player.getPersistentData().putInt("welvenia_mage_elemental_ticks", ticks - 1);
    }

    private static void elementalDamageWave(ServerPlayer player, Vec3 center,
                                            double radius, float magicDamage) {
        for (LivingEntity entity : getMageTargets(player, center, radius)) {
            damageMagic(player, entity, magicDamage, false);
        }
    }

    private static void impactMageElementalRampage(ServerPlayer player, Vec3 center) {
        WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.ELEMENTAL_HIT, center, 7.0F);

        for (LivingEntity entity : getMageTargets(player, center, 7.5D)) {
            // Damage falls off by distance from the center inside 7.5 blocks. A target within 2
            // blocks takes 16, within 4.5 takes 13, and anything further takes 9.
            double distance = entity.position().distanceTo(center);
            float magicDamage = distance <= 2.0D
                    ? 16.0F
                    : distance <= 4.5D ? 13.0F : 9.0F;

            damageMagic(player, entity, magicDamage, false);

            Vec3 away = entity.position().subtract(center);
            // Skips knockback when the target is within 0.1 blocks of the center (0.01 squared),
            // where the direction away is too short to normalise. Such a target still takes the
            // damage above.
            if (away.lengthSqr() > 0.01D) {
                Vec3 push = away.normalize().scale(0.65D);
                entity.push(push.x, 0.32D, push.z);
            }
        }
    }

    private static void clearMageElementalRampage(ServerPlayer player) {
        player.getPersistentData().remove("welvenia_mage_elemental_ticks");
        player.getPersistentData().remove("welvenia_mage_elemental_x");
        player.getPersistentData().remove("welvenia_mage_elemental_y");
        player.getPersistentData().remove("welvenia_mage_elemental_z");
    }

    /**
     * Steps the bolt 1.65 blocks per tick along its stored direction. It ends on the first living
     * hit, on a wall, or when the counter runs out.
     */
    private static void tickMageMagicBolt3D(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr(
                "welvenia_mage_magic_bolt_ticks", 0);

        if (ticks <= 0) {
            return;
        }

        Entity visual = getMageVisualEntity(player, "welvenia_mage_magic_bolt_entity");

        // A missing or wrong-typed visual ends the bolt. Unlike the fireball, the bolt's position
        // lives only in its visual entity.
        if (!(visual instanceof WelveniaSkillVisualEntity magicVisual)) {
            clearMageMagicBolt3D(player);
            return;
        }

        Vec3 direction = new Vec3(
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_magic_bolt_dx", 0.0D),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_magic_bolt_dy", 0.0D),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_magic_bolt_dz", 1.0D));

        // The stored direction defaults to (0, 0, 1). A near-zero direction falls back to the
        // player's current look.
        if (direction.lengthSqr() < 0.001D) {
            direction = player.getLookAngle().normalize();
        }

        Vec3 oldPosition = magicVisual.position();
        Vec3 nextPosition = oldPosition.add(direction.normalize().scale(1.65D));
        WelveniaMageVfx.orient(magicVisual, direction);
        // The step is cut short at a wall, so the hit test below covers only the part of the path
        // in front of the wall.
        Vec3 wall = WelveniaMageVfx.wall(player, oldPosition, nextPosition);
        if (wall != null) {
            nextPosition = wall;
        }

        magicVisual.setPos(nextPosition.x, nextPosition.y, nextPosition.z);
        LivingEntity hitEntity =
                getFirstLivingAlongPath(player, oldPosition, nextPosition, 0.62D);

        // Targets the player cannot see are ignored, even if the bolt's path crosses them.
        if (hitEntity != null && !player.hasLineOfSight(hitEntity)) {
            hitEntity = null;
        }

        // A hit wins over a wall when both happen in the same step.
        if (hitEntity != null) {
            WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.ARCANE_HIT, nextPosition, 1.25F);
            damageMagic(player, hitEntity, 5.5F, false);

            clearMageMagicBolt3D(player);
            return;
        }

        if (wall != null) {
            WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.ARCANE_HIT, nextPosition, 0.8F);
            clearMageMagicBolt3D(player);
            return;
        }

        // On expiry the bolt is removed without any impact effect.
        if (ticks <= 1) {
            clearMageMagicBolt3D(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_mage_magic_bolt_ticks", ticks - 1);
    }

    private static void clearMageMagicBolt3D(ServerPlayer player) {
        discardMageVisualEntity(player, "welvenia_mage_magic_bolt_entity");
        player.getPersistentData().remove("welvenia_mage_magic_bolt_entity");
        player.getPersistentData().remove("welvenia_mage_magic_bolt_ticks");
        player.getPersistentData().remove("welvenia_mage_magic_bolt_dx");
        player.getPersistentData().remove("welvenia_mage_magic_bolt_dy");
        player.getPersistentData().remove("welvenia_mage_magic_bolt_dz");
    }

    /**
     * Same flight loop as the magic bolt, with a 1.45-block step and a 0.58 hit radius.
     */
    private static void tickMageIceArrow3D(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr(
                "welvenia_mage_ice_arrow_ticks", 0);

        if (ticks <= 0) {
            return;
        }

        Entity visual = getMageVisualEntity(player, "welvenia_mage_ice_arrow_entity");

        if (!(visual instanceof WelveniaSkillVisualEntity iceVisual)) {
            clearMageIceArrow3D(player);
            return;
        }

        Vec3 direction = new Vec3(
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_ice_arrow_dx", 0.0D),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_ice_arrow_dy", 0.0D),
                player.getPersistentData().getDoubleOr(
                        "welvenia_mage_ice_arrow_dz", 1.0D));

        if (direction.lengthSqr() < 0.001D) {
            direction = player.getLookAngle().normalize();
        }

        Vec3 oldPosition = iceVisual.position();
        Vec3 nextPosition = oldPosition.add(direction.normalize().scale(1.45D));
        WelveniaMageVfx.orient(iceVisual, direction);
        Vec3 wall = WelveniaMageVfx.wall(player, oldPosition, nextPosition);
        if (wall != null) {
            nextPosition = wall;
        }

        iceVisual.setPos(nextPosition.x, nextPosition.y, nextPosition.z);
        LivingEntity hitEntity =
                getFirstLivingAlongPath(player, oldPosition, nextPosition, 0.58D);

        if (hitEntity != null && !player.hasLineOfSight(hitEntity)) {
            hitEntity = null;
        }

        if (hitEntity != null) {
            WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.FROST_HIT, nextPosition, 1.25F);
            // Uses element argument 2, the same value the freezing field passes.
            damageElement(player, hitEntity, 6.5F, false, 2);
            // Keeps only 30% of the target's horizontal motion and caps upward speed at 0.03.
            Vec3 motion = hitEntity.getDeltaMovement();
            hitEntity.setDeltaMovement(
                    motion.x * 0.30D,
                    Math.min(motion.y, 0.03D),
                    motion.z * 0.30D);
            clearMageIceArrow3D(player);
            return;
        }

        if (wall != null) {
            WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.FROST_HIT, nextPosition, 0.8F);
            clearMageIceArrow3D(player);
            return;
        }

        if (ticks <= 1) {
            clearMageIceArrow3D(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_mage_ice_arrow_ticks", ticks - 1);
    }

    private static void clearMageIceArrow3D(ServerPlayer player) {
        discardMageVisualEntity(player, "welvenia_mage_ice_arrow_entity");
        player.getPersistentData().remove("welvenia_mage_ice_arrow_entity");
        player.getPersistentData().remove("welvenia_mage_ice_arrow_ticks");
        player.getPersistentData().remove("welvenia_mage_ice_arrow_dx");
        player.getPersistentData().remove("welvenia_mage_ice_arrow_dy");
        player.getPersistentData().remove("welvenia_mage_ice_arrow_dz");
    }

    private static WelveniaSkillVisualEntity spawnMageSkillVisual(ServerPlayer player, Item item, Vec3 pos) {
        ServerLevel level = player.level();
        WelveniaSkillVisualEntity visual = new WelveniaSkillVisualEntity(Welvenia.SKILL_VISUAL_ENTITY.get(), level);
        visual.setPos(pos.x, pos.y, pos.z);
        visual.setItem(new ItemStack(item));
        visual.setNeverPickUp();
        visual.setUnlimitedLifetime();
        visual.setNoGravity(true);
        visual.setDeltaMovement(Vec3.ZERO);
        visual.setMageOwner(player);
        WelveniaMageVfx.orient(visual, player.getLookAngle());
        level.addFreshEntity(visual);
        return visual;
    }

    /**
     * The default of -1 stands for no stored id. This returns null when no entity with that id
     * exists in the player's level.
     */
    private static Entity getMageVisualEntity(ServerPlayer player, String tag) {
        int id = player.getPersistentData().getIntOr(tag, -1);
        if (id < 0) {
            return null;
        }
        return player.level().getEntity(id);
    }

    private static void discardMageVisualEntity(ServerPlayer player, String tag) {
        Entity entity = getMageVisualEntity(player, tag);
        if (entity != null) {
            entity.discard();
        }
    }

    /**
     * Places four orbs 90 degrees apart, 2.6 blocks from the center. Orb 0 sits at +2.6 x and orb
     * 1 at +2.6 z. The tag order matches clearMageManaOrbs3D.
     */
    private static void spawnMageManaOrbSet(ServerPlayer player, Vec3 center) {
        String[] tags = new String[]{
                "welvenia_mage_mana_orb_1",
                "welvenia_mage_mana_orb_2",
                "welvenia_mage_mana_orb_3",
                "welvenia_mage_mana_orb_4"
        };

        for (int i = 0; i < 4; i++) {
            double angle = Math.PI * 0.5D * i;
            Vec3 pos = center.add(Math.cos(angle) * 2.6D, 0.0D, Math.sin(angle) * 2.6D);
            WelveniaSkillVisualEntity orb = spawnMageSkillVisual(player, Welvenia.MANA_ORB_VISUAL.get(), pos);
            if (orb != null) {
                player.getPersistentData().putInt(tags[i], orb.getId());
            }
        }
    }

    private static void clearMageManaOrbs3D(ServerPlayer player) {
        String[] tags = new String[]{
                "welvenia_mage_mana_orb_1",
                "welvenia_mage_mana_orb_2",
                "welvenia_mage_mana_orb_3",
                "welvenia_mage_mana_orb_4"
        };
        for (String tag : tags) {
            discardMageVisualEntity(player, tag);
            player.getPersistentData().remove(tag);
        }
    }

    /**
     * The fireball's position is kept in persistent data rather than read from its visual. Flight
     * and impact therefore continue even if the visual entity is gone, moving 1.25 blocks per
     * tick.
     */
    private static void tickMageFireball(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_mage_fireball_ticks", 0);
        if (ticks <= 0) {
            return;
        }

        if (!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            clearMageFireball(player);
            return;
        }

        // With no stored position, flight starts 1 block above the player's feet.
        Vec3 old = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_y", player.getY() + 1.0D),
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_z", player.getZ()));
        Vec3 advance = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_dx", 0.0D),
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_dy", 0.0D),
                player.getPersistentData().getDoubleOr("welvenia_mage_fireball_dz", 1.0D));
        if (advance.lengthSqr() < 0.001D) {
            advance = player.getLookAngle().normalize();
        }
        Vec3 next = old.add(advance.normalize().scale(1.25D));
        Vec3 wall = WelveniaMageVfx.wall(player, old, next);
        if (wall != null) {
            next = wall;
        }

        Entity visual = getMageVisualEntity(player, "welvenia_mage_fireball_entity");
        if (visual instanceof WelveniaSkillVisualEntity sphere) {
            WelveniaMageVfx.orient(sphere, advance);
            sphere.setPos(next.x, next.y, next.z);
        }

        if (ticks % 3 == 0) {
        }

        // Unlike the bolt and the ice arrow, there is no line-of-sight filter here.
        LivingEntity hit = getFirstLivingAlongPath(player, old, next, 0.95D);
        // Every end condition explodes, including simple expiry. A hit, a wall and the last tick
        // all call impactMageFireball at the final position.
        if (hit != null || wall != null || ticks <= 1) {
            impactMageFireball(player, next);
            clearMageFireball(player);
            return;
        }

        player.getPersistentData().putDouble("welvenia_mage_fireball_x", next.x);
        player.getPersistentData().putDouble("welvenia_mage_fireball_y", next.y);
        player.getPersistentData().putDouble("welvenia_mage_fireball_z", next.z);
        player.getPersistentData().putInt("welvenia_mage_fireball_ticks", ticks - 1);
    }

    private static void impactMageFireball(ServerPlayer player, Vec3 center) {
        WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.FIRE_HIT, center, 3.0F);
        for (LivingEntity entity : getMageTargets(player, center, 3.2D)) {
            double dist = entity.position().distanceTo(center);
            // A target within 1.2 of the center takes 9, and the rest of the 3.2-block radius
            // takes 6.5.
            float damage = dist <= 1.2D ? 9.0F : 6.5F;
            damageElement(player, entity, damage, false, 1);
        }
    }

    private static void clearMageFireball(ServerPlayer player) {
        discardMageVisualEntity(player, "welvenia_mage_fireball_entity");
        player.getPersistentData().remove("welvenia_mage_fireball_entity");
        player.getPersistentData().remove("welvenia_mage_fireball_ticks");
        player.getPersistentData().remove("welvenia_mage_fireball_x");
        player.getPersistentData().remove("welvenia_mage_fireball_y");
        player.getPersistentData().remove("welvenia_mage_fireball_z");
        player.getPersistentData().remove("welvenia_mage_fireball_dx");
        player.getPersistentData().remove("welvenia_mage_fireball_dy");
        player.getPersistentData().remove("welvenia_mage_fireball_dz");
    }

    /**
     * Age is taken as 60 minus the remaining ticks. Every tick, targets within 4.8 blocks keep 58%
     * of their horizontal motion, and upward speed is capped at 0.03.
     */
    private static void tickMageFreezingField(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_mage_freezing_ticks", 0);
        if (ticks <= 0) {
            return;
        }

        if (!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            clearMageFreezingField(player);
            return;
        }

        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_mage_freezing_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_mage_freezing_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_mage_freezing_z", player.getZ()));
        int age = 60 - ticks;

        if (ticks % 4 == 0) {
            double radius = 4.35D + Math.sin(age * 0.22D) * 0.35D;
        }

        for (LivingEntity entity : getMageTargets(player, center, 4.8D)) {
            Vec3 motion = entity.getDeltaMovement();
            entity.setDeltaMovement(motion.x * 0.58D, Math.min(motion.y, 0.03D), motion.z * 0.58D);
        }

        // Three pulses of 2.5 damage at ticks 48, 32 and 16.
        if (ticks == 48 || ticks == 32 || ticks == 16) {
            for (LivingEntity entity : getMageTargets(player, center, 4.8D)) {
                damageElement(player, entity, 2.5F, false, 2);
            }
        }

        if (ticks <= 1) {
            // The final burst uses a slightly wider 5.2 radius than the slowing area and does 5.0
            // damage before the field is cleared.
            for (LivingEntity entity : getMageTargets(player, center, 5.2D)) {
                damageElement(player, entity, 5.0F, false, 2);
            }
            clearMageFreezingField(player);
            return;
        }

        player.getPersistentData().putInt("welvenia_mage_freezing_ticks", ticks - 1);
    }

    private static void clearMageFreezingField(ServerPlayer player) {
        player.getPersistentData().remove("welvenia_mage_freezing_ticks");
        player.getPersistentData().remove("welvenia_mage_freezing_x");
        player.getPersistentData().remove("welvenia_mage_freezing_y");
        player.getPersistentData().remove("welvenia_mage_freezing_z");
    }

    private static void tickMageManaRampage(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_mage_mana_rampage_ticks", 0);
        if(ticks <= 0) {
            return;
        } else if(player.isAlive() && Welvenia.getJob(player) == Welvenia.Job.MAGE) {
            Vec3 center = player.position().add(0.0, 1.0, 0.0);
            // elapsed counts up as ticks falls: at ticks 40 it is 40, so the orbit angle is 11.2
            // radians and the radius wobbles between 2.32 and 2.88.
            int elapsed = 80 - ticks;
            double orbit = (double)elapsed * 0.28D;
            double orbitRadius = 2.6D + Math.sin((double)elapsed * 0.18D) * 0.28D;
            String[] orbKeys = new String[]{"welvenia_mage_mana_orb_1", "welvenia_mage_mana_orb_2", "welvenia_mage_mana_orb_3", "welvenia_mage_mana_orb_4"};

            for(int index = 0; index < orbKeys.length; ++index) {
                // The four orbs sit a quarter turn apart, so they stay evenly spaced as the ring
                // spins.
                double angle = orbit + Math.PI / 2.0D * (double)index;
                Vec3 target = center.add(Math.cos(angle) * orbitRadius, 0.35D + Math.sin(angle * 1.6D) * 0.55D, Math.sin(angle) * orbitRadius);
                Entity entity = getMageVisualEntity(player, orbKeys[index]);
                if(entity instanceof WelveniaSkillVisualEntity visual) {
                    visual.setPos(target.x, target.y, target.z);
                }
            }

            if(ticks % 8 == 0) {}

            // Pulses land every 16 ticks, four in all, each dealing 3.5 to targets within 5.2
            // blocks, before the final burst.
            if(ticks == 64 || ticks == 48 || ticks == 32 || ticks == 16) {
                for(LivingEntity entity : getMageTargets(player, player.position(), 5.2D)) {
                    damageMagic(player, entity, 3.5F, false);
                }
            }

            // The last tick deals the 6.0 burst and clears the state, so the counter never goes
            // below 1 while it is stored.
            if(ticks <= 1) {
                for(LivingEntity entity : getMageTargets(player, player.position(), 5.8D)) {
                    damageMagic(player, entity, 6.0F, false);
                    Vec3 away = entity.position().subtract(player.position());
                    // Knockback is skipped for a target standing on the caster, because there is
                    // no direction to push it.
                    if(away.lengthSqr() > 0.01D) {
                        Vec3 knockback = away.normalize().scale(0.45D);
                        entity.push(knockback.x, 0.24D, knockback.z);
                    }
                }
                clearMageManaRampage(player);
            } else {
                player.getPersistentData().putInt("welvenia_mage_mana_rampage_ticks", ticks - 1);
            }
        } else {
            // Death or a job change ends the rampage early and removes the orbs, with no final
            // burst.
            clearMageManaRampage(player);
        }
    }

    private static void clearMageManaRampage(ServerPlayer player) {
        clearMageManaOrbs3D(player);
        player.getPersistentData().remove("welvenia_mage_mana_rampage_ticks");
    }

    private static void tickMageMeteor(ServerPlayer player) {
        int id = player.getPersistentData().getIntOr("welvenia_mage_meteor_entity", -1);
        // -1 marks "no meteor", since 0 is a valid entity id here. Archer ids use 0 instead.
        if(id < 0) return;

        if(!player.isAlive() || Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            clearMageMeteor(player);
            return;
        }

        // If the meteor entity can no longer be found, the data is dropped with no impact and no
        // damage.
        if(!(player.level().getEntity(id) instanceof WelveniaMeteorEntity meteor)) {
            clearMageMeteorData(player);
            return;
        }

        int ticks = player.getPersistentData().getIntOr("welvenia_mage_meteor_ticks", 0);
        double targetY = player.getPersistentData().getDoubleOr("welvenia_mage_meteor_target_y", meteor.getY() - 1.0D);
        Vec3 drop = new Vec3(meteor.getX(), targetY, meteor.getZ());

        // Impact happens when the counter runs out or the meteor is within 0.8 blocks above the
        // landing height, whichever comes first.
        if(ticks <= 1 || meteor.getY() <= targetY + 0.8D) {
            meteor.discard();
            impactMageMeteor(player, drop);
            clearMageMeteorData(player);
            return;
        }

        // Above 24 ticks the meteor hovers 16 blocks over the target, bobbing by up to 0.16.
        // Targets within 9 blocks are pulled toward a point 3.2 above the landing spot.
        if(ticks > 24) {
            meteor.setNoGravity(true);
            meteor.setDeltaMovement(Vec3.ZERO);
            double hover = targetY + 16.0D + Math.sin((double)ticks * 0.42D) * 0.16D;
            meteor.setPos(meteor.getX(), hover, meteor.getZ());

            Vec3 center = drop.add(0.0, 3.2D, 0.0D);
            for(LivingEntity entity : getMageTargets(player, drop, 9.0D)) {
                Vec3 toCenter = center.subtract(entity.position().add(0.0, 0.7D, 0.0D));
                double distance = toCenter.length();
                if(distance > 0.35D) {
                    // Entities farther than 5 blocks get a stronger pull so they close the gap.
                    double power = distance > 5.0D ? 0.19D : 0.12D;
                    Vec3 pull = toCenter.normalize().scale(power);
                    // The vertical push is at least 0.04, so pulled entities are always lifted a
                    // little.
                    entity.push(pull.x, Math.max(0.04D, pull.y * 0.55D + 0.04D), pull.z);
                }
            }

            if(ticks % 4 == 0) {}
        } else {
            meteor.setNoGravity(true);
            // The fall speeds up as the counter drops: 0.55 at 24 ticks, 1.09 at 12, capped at
            // 1.65.
            double speed = Math.min(1.65D, 0.55D + (double)(24 - ticks) * 0.045D);
            // The clamp stops the meteor at the impact height instead of overshooting below it.
            double nextY = Math.max(targetY + 0.8D, meteor.getY() - speed);
            meteor.setPos(meteor.getX(), nextY, meteor.getZ());
            meteor.setDeltaMovement(Vec3.ZERO);
            if(nextY <= targetY + 0.8D) {
                meteor.discard();
                impactMageMeteor(player, drop);
                clearMageMeteorData(player);
                return;
            }
        }

        // This is only reached when no impact happened this tick.
        player.getPersistentData().putInt("welvenia_mage_meteor_ticks", ticks - 1);
    }

    private static void impactMageMeteor(ServerPlayer player, Vec3 impact) {
        WelveniaMageVfx.impact(player, WelveniaMageVfx.Kind.METEOR_HIT, impact, 7.0F);

        for(LivingEntity entity : getMageTargets(player, impact, 8.5D)) {
            double distance = entity.position().distanceTo(impact);
            // Damage falls off with distance from the entity's feet: 22 within 2.2 blocks, 16
            // within 5, otherwise 11.
            float damage = distance <= 2.2D ? 22.0F : (distance <= 5.0D ? 16.0F : 11.0F);
            damageMagic(player, entity, damage, false);

            Vec3 away = entity.position().subtract(impact);
            // The push direction is flattened so the lift is always the fixed 0.34.
            away = new Vec3(away.x, 0.0D, away.z);
            if(away.lengthSqr() > 0.001D) {
                Vec3 knockback = away.normalize().scale(distance <= 3.0D ? 0.95D : 0.60D);
                entity.push(knockback.x, 0.34D, knockback.z);
            }
        }
    }

    private static void spawnMeteorFragment(ServerPlayer player, Vec3 from, double power) {
        ServerLevel level = player.level();
        ItemEntity fragment = new ItemEntity(level, from.x, from.y, from.z, new ItemStack((ItemLike) Welvenia.SMALL_METEOR_VISUAL.get()));
        // The fragment is only a visual and can never be picked up.
        fragment.setNeverPickUp();
        double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
        double speed = power * (0.55D + player.getRandom().nextDouble() * 0.45D);
        fragment.setDeltaMovement(Math.cos(angle) * speed, 0.16D + player.getRandom().nextDouble() * 0.28D, Math.sin(angle) * speed);
        level.addFreshEntity(fragment);
    }

    private static void clearMageMeteor(ServerPlayer player) {
        int id = player.getPersistentData().getIntOr("welvenia_mage_meteor_entity", -1);
        if(id >= 0) {
            Entity entity = player.level().getEntity(id);
            if(entity != null) entity.discard();
        }
        clearMageMeteorData(player);
    }

    private static void clearMageMeteorData(ServerPlayer player) {
        player.getPersistentData().remove("welvenia_mage_meteor_entity");
        player.getPersistentData().remove("welvenia_mage_meteor_ticks");
        player.getPersistentData().remove("welvenia_mage_meteor_target_y");
    }

    private static int getArcherRangeBonus(ServerPlayer player) {
        return switch(getPassiveRank(player, Skill.ARCHER_HAWK_EYE)) {
            case 1 -> 4;
            case 2 -> 8;
            default -> 0;
        };
    }

    private static LivingEntity getArcherEntityById(ServerPlayer player, int id) {
        // Dead entities are treated the same as missing ones.
        if(id <= 0) return null;
        if(player.level().getEntity(id) instanceof LivingEntity living) {
            return living.isAlive() ? living : null;
        }
        return null;
    }

    private static int getArcherMarkStacks(ServerPlayer player, LivingEntity target) {
        // The expiry is checked before the target, so an expired mark is wiped whichever entity is
        // asked about.
        if(player.level().getGameTime() >= player.getPersistentData().getLongOr("welvenia_archer_mark_expires", 0L)) {
            clearArcherMark(player);
            return 0;
        }
        int markedId = player.getPersistentData().getIntOr("welvenia_archer_mark_target", 0);
        if(target != null && target.getId() == markedId) {
            return Math.max(0, Math.min(3, player.getPersistentData().getIntOr("welvenia_archer_mark_stacks", 0)));
        }
        return 0;
    }

    private static LivingEntity getArcherMarkedTarget(ServerPlayer player, double range) {
        LivingEntity marked = getArcherEntityById(player, player.getPersistentData().getIntOr("welvenia_archer_mark_target", 0));
        if(marked == null) {
            clearArcherMark(player);
            return null;
        }
        if(getArcherMarkStacks(player, marked) <= 0) return null;
        if(player.distanceTo(marked) > range) return null;
        return marked;
    }

    private static void clearArcherMark(ServerPlayer player) {
        // Zeros are written rather than removed: target 0 means none, and expiry 0 is always in
        // the past.
        player.getPersistentData().putInt("welvenia_archer_mark_target", 0);
        player.getPersistentData().putInt("welvenia_archer_mark_stacks", 0);
        player.getPersistentData().putLong("welvenia_archer_mark_expires", 0L);
    }

    private static void applyArcherMark(ServerPlayer player, LivingEntity target, int amount) {
        if(target == null || amount <= 0) return;
        int markedId = player.getPersistentData().getIntOr("welvenia_archer_mark_target", 0);
        int current = getArcherMarkStacks(player, target);
        // Stacks only carry over when the same target is still marked
        int stacks = markedId == target.getId() && current > 0 ? Math.min(3, current + amount) : Math.min(3, amount);
        player.getPersistentData().putInt("welvenia_archer_mark_target", target.getId());
        player.getPersistentData().putInt("welvenia_archer_mark_stacks", stacks);
        // Each new stack resets the 200-tick lifetime.
        player.getPersistentData().putLong("welvenia_archer_mark_expires", player.level().getGameTime() + 200L);
        spawnArcherMarkVfx(player, target, stacks);
        // Shown on the action bar as stacks out of 3, in gold once full.
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("\uc0ac\ub0e5 \ud45c\uc2dd " + stacks + "/3")
                .withStyle(stacks >= 3 ? ChatFormatting.GOLD : ChatFormatting.YELLOW)), true);
    }

    private static int consumeArcherMarks(ServerPlayer player, LivingEntity target) {
        int stacks = getArcherMarkStacks(player, target);
        // Consuming the mark takes every stack at once.
        if(stacks > 0) clearArcherMark(player);
        return stacks;
    }

    private static int getArcherFocusStage(ServerPlayer player) {
        if(getPassiveRank(player, Skill.ARCHER_HUNTER_FOCUS) <= 0) return 0;
        int focusTicks = player.getPersistentData().getIntOr("welvenia_archer_focus_ticks", 0);
        if(focusTicks >= 40) return 2;
        if(focusTicks >= 20) return 1;
        return 0;
    }

    /**
     * Bonuses multiply together. Mastery 3, hawk eye 2 at range, focus 2 and momentum give 1.15 ×
     * 1.15 × 1.16 × 1.15 ≈ 1.76. Calling this spends momentum, so call it only once per real hit.
     */
    private static float getArcherDamageMultiplier(ServerPlayer player, LivingEntity target) {
        float multiplier = 1.0F;
        int masteryRank = getPassiveRank(player, Skill.ARCHER_ARCHERY_MASTERY);
        if(masteryRank == 1) {
            multiplier *= 1.05F;
        } else if(masteryRank == 2) {
            multiplier *= 1.10F;
        } else if(masteryRank >= 3) {
            multiplier *= 1.15F;
        }

        double distance = player.position().distanceTo(target.position());
        int hawkEyeRank = getPassiveRank(player, Skill.ARCHER_HAWK_EYE);
        // Rank 1 needs 12 blocks, but rank 2 applies its larger bonus from 10 blocks.
        if(hawkEyeRank == 1 && distance >= 12.0D) {
            multiplier *= 1.08F;
        } else if(hawkEyeRank >= 2 && distance >= 10.0D) {
            multiplier *= 1.15F;
        }

        int focusStage = getArcherFocusStage(player);
        if(focusStage == 1) {
            multiplier *= 1.08F;
        } else if(focusStage >= 2) {
            multiplier *= 1.16F;
        }

        // Momentum from the backstep shot boosts one hit and is then used up
        if(player.level().getGameTime() < player.getPersistentData().getLongOr("welvenia_archer_momentum_until", 0L)) {
            multiplier *= 1.15F;
            player.getPersistentData().putLong("welvenia_archer_momentum_until", 0L);
        }
        return multiplier;
    }

    private static void archerDamage(ServerPlayer player, LivingEntity target, float damage, boolean crit) {
        archerDamage(player, target, damage, crit, 0.0F);
    }

    private static void archerDamage(ServerPlayer player, LivingEntity target, float damage, boolean crit, float knockback) {
        damagePhysical(player, target, damage * getArcherDamageMultiplier(player, target), crit, knockback);
    }

    private static Vec3 archerShotStart(ServerPlayer player) {
        // Shots start 0.28 blocks left of the eyes and 0.16 below them.
        return player.getEyePosition().add(horizontalRight(player).scale(-0.28D)).add(0.0D, -0.16D, 0.0D);
    }

    private static Vec3 archerAimPoint(LivingEntity target) {
        return target.position().add(0.0D, target.getBbHeight() * 0.58D, 0.0D);
    }

    private static WelveniaArcherArrowEntity spawnArcherArrowVisual(ServerPlayer player, Vec3 from, Vec3 to, int style,
            int ticks, double curve, double curveHeight, boolean hit) {
        double length = to.subtract(from).length();
        // Paths under 0.05 blocks get no arrow, and null is returned.
        if(length < 0.05D) return null;
        double speed = switch(style) {
            case 1 -> 5.2D;
            case 2 -> 4.6D;
            case 3 -> 6.2D;
            default -> 4.4D;
        };
        // The flight time is at least 2 ticks and at most the distance over the speed. For 20
        // blocks at style 1 (5.2), ceil(3.85) = 4, so a request for 6 ticks becomes 4.
        int maxTicks = Math.max(2, (int)Math.ceil(length / speed));
        int flightTicks = Math.min(Math.max(2, ticks), maxTicks);
        ServerLevel level = player.level();
        WelveniaArcherArrowEntity arrow = new WelveniaArcherArrowEntity((EntityType) Welvenia.ARCHER_ARROW_ENTITY.get(), level);
        arrow.setOwner(player);
        arrow.configureFlight(from, to, flightTicks, curve, curveHeight, style, hit);
        level.addFreshEntity(arrow);
        return arrow;
    }

    private static void spawnArcherShotTrail(ServerPlayer player, Vec3 from, Vec3 to, ParticleOptions particle, int power, int ticks) {
        spawnArcherShotTrail(player, from, to, particle, power, ticks, false);
    }

    private static void spawnArcherShotTrail(ServerPlayer player, Vec3 from, Vec3 to, ParticleOptions particle, int power,
            int ticks, boolean hit) {
        // Portal gives style 2, power 3 or more gives style 3, a non-end-rod particle under power
        // 2 gives style 0, and everything else gives style 1. For example, CRIT at power 1 is
        // style 0.
        int style;
        if(particle == ParticleTypes.PORTAL) {
            style = 2;
        } else if(power >= 3) {
            style = 3;
        } else if(particle != ParticleTypes.END_ROD && power < 2) {
            style = 0;
        } else {
            style = 1;
        }
        spawnArcherArrowVisual(player, from, to, style, ticks, 0.0D, 0.0D, hit);
        Vec3 path = to.subtract(from);
        if(path.lengthSqr() > 0.01D) {
            // Particles only cover the first 1.6 blocks from the muzzle; the arrow entity shows
            // the rest of the path.
            spawnLineBetween(player, from, from.add(path.normalize().scale(Math.min(1.6D, path.length()))), particle,
                    style == 3 ? 0.18D : 0.32D);
        }
    }

    private static void playArcherShotSound(ServerPlayer player, float volume, float pitch) {
        player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(), SoundEvents.ARROW_SHOOT,
                SoundSource.PLAYERS, volume, pitch);
    }

    private static void spawnArcherMarkVfx(ServerPlayer player, LivingEntity target, int stacks) {
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        spawnRing(player, center, 0.65D + stacks * 0.12D, stacks >= 3 ? ParticleTypes.END_ROD : ParticleTypes.CRIT, 10 + stacks * 4);
        particlesAt(player, center, stacks >= 3 ? ParticleTypes.END_ROD : ParticleTypes.CRIT, 4 + stacks * 3);
    }

    /**
     * A strong impact (a marked or charged hit) bursts wider and adds a ring around the point.
     */
    private static void spawnArcherImpact(ServerPlayer player, Vec3 at, boolean strong) {
        particlesAt(player, at, ParticleTypes.CRIT, strong ? 16 : 8);
        particlesAt(player, at, ParticleTypes.END_ROD, strong ? 6 : 3);
        // spawnRing draws one block above its center, so the ring is centred on the hit point.
        if (strong) spawnRing(player, at.add(0.0D, -1.0D, 0.0D), 0.85D, ParticleTypes.CRIT, 12);
    }

    private static void spawnArcherCurvedTrail(ServerPlayer player, Vec3 from, Vec3 to, double curve) {
        spawnArcherArrowVisual(player, from, to, 3, 10, curve, 0.85D, true);
        particlesAt(player, from, ParticleTypes.END_ROD, 5);
    }

    private static void archerPowerShot(ServerPlayer player, Skill skill) {
        if(!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        int boost = getArcherRangeBonus(player);
        // The base range of 20 grows by 4 or 8 with hawk eye.
        double range = 20.0D + (double)boost;
        LivingEntity target = getNearestTargetInFront(player, range, 0.93D);
        swing(player);
        playArcherShotSound(player, 0.95F, 0.92F);

        Vec3 muzzle = archerShotStart(player);
        Vec3 endPoint = target != null ? archerAimPoint(target) : muzzle.add(player.getLookAngle().normalize().scale(range));
        WelveniaLegacyVfx.emit(player, skill, 1, muzzle, endPoint, 0.48F, 10, 0);
        spawnArcherShotTrail(player, muzzle, endPoint, ParticleTypes.END_ROD, 2, 6, target != null);

        if(target != null) {
            // Stacks are read before this hit adds its own mark, so the rank 2 bonus (6.5 × 1.10 =
            // 7.15) needs an earlier mark.
            int stacks = getArcherMarkStacks(player, target);
            float damage = rank >= 2 ? 6.5F : 5.5F;
            if(rank >= 2 && stacks > 0) damage *= 1.10F;
            archerDamage(player, target, damage, false);
            applyArcherMark(player, target, 1);
            spawnArcherImpact(player, endPoint, false);
        }

        showSkill(player, skill, rank);
    }

    private static void archerMultiShot(ServerPlayer player, Skill skill) {
        if(!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        LivingEntity target = getNearestTargetInFront(player, 19.0D + (double)getArcherRangeBonus(player), 0.88D);
        int totalShots = rank >= 2 ? 4 : 3;
        // The volley is stored in persistent data, with the next shot due this tick. Target 0
        // means nothing was in front.
        player.getPersistentData().putInt("welvenia_archer_rapid_shots", totalShots);
        player.getPersistentData().putLong("welvenia_archer_rapid_next", player.level().getGameTime());
        player.getPersistentData().putInt("welvenia_archer_rapid_target", target != null ? target.getId() : 0);
        player.getPersistentData().putInt("welvenia_archer_rapid_rank", rank);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.directed(player, skill, 0, 1.8D, 0.35F, 6, 0);
    }

    private static void archerBackstepShot(ServerPlayer player, Skill skill) {
        if(!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        double range = 18.0D + (double)getArcherRangeBonus(player);
        LivingEntity target = getNearestTargetInFront(player, range, 0.82D);
        Vec3 start = archerShotStart(player);
        Vec3 facing = horizontalLook(player);

        double recoil = rank >= 2 ? 1.55D : 1.30D;
        // The recoil pushes opposite the horizontal facing, with a small hop.
        Vec3 push = new Vec3(-facing.x * recoil, 0.18D, -facing.z * recoil);
        player.setDeltaMovement(push);
        // The client controls player movement, so the new velocity must be sent for the leap to
        // happen on screen.
        player.connection.send(new ClientboundSetEntityMotionPacket(player.getId(), push));

        swing(player);
        playArcherShotSound(player, 0.88F, 1.06F);
        Vec3 end = target != null ? archerAimPoint(target) : start.add(player.getLookAngle().normalize().scale(range));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.48F, 10, 0);
        spawnArcherShotTrail(player, start, end, ParticleTypes.CRIT, 1, 5, target != null);

        if(target != null) {
            archerDamage(player, target, rank >= 2 ? 7.5F : 6.5F, false);
            applyArcherMark(player, target, 1);
            spawnArcherImpact(player, end, false);
        }
        // The momentum window opens only after this shot's damage, so its own hit does not use it
        // up.
        player.getPersistentData().putLong("welvenia_archer_momentum_until", player.level().getGameTime() + (rank >= 2 ? 70L : 50L));
        particlesAt(player, player.position().add(0.0D, 0.2D, 0.0D), ParticleTypes.CLOUD, 12);
        showSkill(player, skill, rank);
    }

    private static void archerPiercingShot(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        int rank = skill.getRank(Welvenia.getLevel(player));
        double range = 23.0 + getArcherRangeBonus(player);
        List<LivingEntity> targets = getTargetsInFront(player, range, 0.955);
        int maxTargets = rank >= 2 ? 6 : 4;
        int count = 0;
        for (LivingEntity target : targets) {
            int marks = getArcherMarkStacks(player, target);
            float bonusRatio = marks > 0 ? (rank >= 2 ? 0.28F : 0.2F) : (rank >= 2 ? 0.12F : 0.06F);
            archerDamage(player, target, marks > 0 ? 7.2F : 6.2F, true, bonusRatio);
            spawnArcherImpact(player, archerAimPoint(target), false);
            count++;
            // At most 4 targets are hit, or 6 at rank 2. Marked targets take a higher base and
            // bonus ratio.
            if (count >= maxTargets) {
                break;
            }
        }
        Vec3 start = archerShotStart(player);
        Vec3 end = start.add(player.getLookAngle().normalize().scale(range));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.48F, 10, 0);
        spawnArcherShotTrail(player, start, end, ParticleTypes.END_ROD, 2, 7);
        // The mark goes on the first entry of the full target list, which is always among those
        // hit.
        if (!targets.isEmpty()) {
            applyArcherMark(player, targets.getFirst(), 1);
        }
        swing(player);
        playArcherShotSound(player, 1.05F, 0.82F);
        showSkill(player, skill, rank);
    }

    private static void archerArrowRain(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        int rank = skill.getRank(Welvenia.getLevel(player));
        double range = 24.0 + getArcherRangeBonus(player);
        // Marked targets are searched 6 blocks beyond the normal rain range.
        LivingEntity marked = getArcherMarkedTarget(player, range + 6.0);
        LivingEntity nearest = getNearestTargetInFront(player, range, 0.7);
        LivingEntity target = marked != null ? marked : nearest;
        // With no target, the rain is centred 8 blocks ahead along the horizontal look direction.
        Vec3 center = target != null ? target.position() : player.position().add(horizontalLook(player).scale(8.0));
        int marks = marked != null ? getArcherMarkStacks(player, marked) : 0;
        // There are 4 base waves, +1 at rank 2, and +1 when the marked target holds 3 or more
        // stacks. So rank 2 with 3 marks gives 6 waves.
        player.getPersistentData().putInt("welvenia_archer_rain_waves", 4 + (rank >= 2 ? 1 : 0) + (marks >= 3 ? 1 : 0));
        // Setting the next time to the current game time lets the first wave fire without any
        // added delay.
        player.getPersistentData().putLong("welvenia_archer_rain_next", player.level().getGameTime());
        player.getPersistentData().putDouble("welvenia_archer_rain_x", center.x);
        player.getPersistentData().putDouble("welvenia_archer_rain_y", center.y);
        player.getPersistentData().putDouble("welvenia_archer_rain_z", center.z);
        // Power adds the mark count and the rank bonus. It sets the rain radius, damage and drop
        // count in tickArcherArrowRain.
        player.getPersistentData().putInt("welvenia_archer_rain_power", marks + (rank >= 2 ? 1 : 0));
        spawnRing(player, center.add(0.0, 0.1, 0.0), 3.0 + marks * 0.55, marks >= 2 ? ParticleTypes.END_ROD : ParticleTypes.CRIT, 28);
        swing(player);
        playArcherShotSound(player, 0.72F, 1.02F);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 0, center, 0.75F, 6, rank);
    }

    private static void archerFocusShot(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        double range = 28.0 + getArcherRangeBonus(player);
        LivingEntity target = getNearestTargetInFront(player, range, 0.965);
        swing(player);
        playArcherShotSound(player, 1.0F, 0.86F);
        Vec3 start = archerShotStart(player);
        Vec3 end = target != null ? archerAimPoint(target) : start.add(player.getLookAngle().normalize().scale(range));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.48F, 10, 0);
        spawnArcherShotTrail(player, start, end, ParticleTypes.END_ROD, 2, 7, target != null);
        if (target != null) {
            int marks = consumeArcherMarks(player, target);
            // Damage is 9 plus 4 per mark, times 1.18 at 3+ marks. For example, 3 marks give 21 ×
            // 1.18, about 24.8.
            float damage = 9.0F + marks * 4.0F;
            float bonusRatio = marks >= 3 ? 0.4F : (marks == 2 ? 0.25F : 0.1F);
            if (marks >= 3) {
                damage *= 1.18F;
            }
            archerDamage(player, target, damage, false, bonusRatio);
            spawnArcherImpact(player, end, marks >= 2);
            if (marks > 0) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("표식 " + marks + "개 소모 — 약점 적중")
                        .withStyle(ChatFormatting.GOLD)), true);
            }
        }
        showSkill(player, skill, 1);
    }

    private static void archerBindingArrow(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        double range = 26.0 + getArcherRangeBonus(player);
        LivingEntity marked = getArcherMarkedTarget(player, range);
        LivingEntity target = marked != null ? marked : getNearestTargetInFront(player, range, 0.9);
        swing(player);
        playArcherShotSound(player, 0.92F, 0.78F);
        Vec3 start = archerShotStart(player);
        Vec3 end = target != null ? archerAimPoint(target) : start.add(player.getLookAngle().normalize().scale(range));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.48F, 10, 0);
        spawnArcherShotTrail(player, start, end, ParticleTypes.PORTAL, 2, 6, target != null);
        if (target != null) {
            // Stacks are read before the new mark is applied, so this shot's mark does not raise
            // its own damage or slow.
            int marks = getArcherMarkStacks(player, target);
            archerDamage(player, target, 7.0F + marks * 0.8F, false);
            // Slowness lasts 80 ticks, or 110 at 3+ marks. The amplifier is 3, or 5 at 2+ marks.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, marks >= 3 ? 110 : 80, marks >= 2 ? 5 : 3, false, true, true));
            applyArcherMark(player, target, 1);
            spawnRing(player, target.position().add(0.0, 0.15, 0.0), 1.15, ParticleTypes.PORTAL, 26);
        }
        showSkill(player, skill, 1);
    }

    private static void archerSnipe(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        double range = 46.0 + getArcherRangeBonus(player);
        LivingEntity marked = getArcherMarkedTarget(player, range);
        // The marked target is preferred only when in line of sight. Otherwise the narrowest cone
        // of the archer skills is used.
        LivingEntity target = marked != null && player.hasLineOfSight(marked) ? marked : getNearestTargetInFront(player, range, 0.985);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("저격할 대상이 없습니다.").withStyle(ChatFormatting.GRAY)), true);
            showSkill(player, skill, 1);
            return;
        }
        // The snipe is deferred. tickArcherSnipe fires it 12 game ticks later at this stored
        // entity id, drawing an aim line during the wait.
        player.getPersistentData().putInt("welvenia_archer_snipe_target", target.getId());
        player.getPersistentData().putLong("welvenia_archer_snipe_at", player.level().getGameTime() + 12L);
        Vec3 start = archerShotStart(player);
        Vec3 end = archerAimPoint(target);
        WelveniaLegacyVfx.emit(player, skill, 0, start, end, 0.65F, 12, 0);
        spawnLineBetween(player, start, end, ParticleTypes.END_ROD, 1.15);
        spawnRing(player, end, 0.85, ParticleTypes.END_ROD, 16);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("조준 중...").withStyle(ChatFormatting.AQUA)), true);
        showSkill(player, skill, 1);
    }

    private static void archerStormShot(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        player.getPersistentData().putInt("welvenia_archer_storm_volleys", 6);
        player.getPersistentData().putLong("welvenia_archer_storm_next", player.level().getGameTime());
        particlesAt(player, player.position().add(0.0, 1.0, 0.0), ParticleTypes.CLOUD, 18);
        swing(player);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.directed(player, skill, 0, 1.8, 0.35F, 6, 0);
    }

    private static void archerUnerringArrow(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        double range = 52.0 + getArcherRangeBonus(player);
        LivingEntity marked = getArcherMarkedTarget(player, range);
        // A dot threshold of 0.18 makes this fallback cone very wide.
        LivingEntity target = marked != null ? marked : getNearestTargetInFront(player, range, 0.18);
        swing(player);
        playArcherShotSound(player, 1.2F, 0.72F);
        Vec3 start = archerShotStart(player);
        if (target == null) {
            Vec3 end = start.add(player.getLookAngle().normalize().scale(range));
            WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.75F, 12, 0);
            spawnArcherShotTrail(player, start, end, ParticleTypes.END_ROD, 3, 9);
            showSkill(player, skill, 1);
            return;
        }
        int marks = consumeArcherMarks(player, target);
        Vec3 end = archerAimPoint(target);
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.85F, 12, marks);
        spawnArcherCurvedTrail(player, start, end, marks >= 3 ? 2.8 : 1.7);
        // For example, 3 marks give (28 + 12) × 1.2 = 48.
        float damage = 28.0F + marks * 4.0F;
        if (marks >= 3) {
            damage *= 1.2F;
        }
        archerDamage(player, target, damage, false, marks >= 3 ? 0.5F : 0.25F);
        if (marks >= 3) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("필중 — 최대 표식 추적")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)), true);
        }
        showSkill(player, skill, 1);
    }

    private static void tickArcherSystems(ServerPlayer player) {
        long now = player.level().getGameTime();
        // The whole archer state is reset on every tick while the player is not an archer or is
        // dead, so no burst, rain or snipe outlives a job change or death.
        if (Welvenia.getJob(player) != Welvenia.Job.ARCHER || !player.isAlive()) {
            clearArcherCombatState(player);
            return;
        }
        tickArcherFocus(player, now);
        tickArcherRapidShot(player, now);
        tickArcherArrowRain(player, now);
        tickArcherSnipe(player, now);
        tickArcherStormShot(player, now);

        // Entity ids of 0 or below mean no mark is tracked. A tracked entity that can no longer be
        // resolved drops the mark. Otherwise the stack lookup runs for its side effects on the
        // stored mark state.
        int trackedId = player.getPersistentData().getIntOr("welvenia_archer_mark_target", 0);
        if (trackedId > 0) {
            LivingEntity tracked = getArcherEntityById(player, trackedId);
            if (tracked == null) {
                clearArcherMark(player);
            } else {
                // Called for its side effects on the stored mark state
                getArcherMarkStacks(player, tracked);
            }
        }
    }

    private static void clearArcherCombatState(ServerPlayer player) {
        clearArcherMark(player);
        player.getPersistentData().putInt("welvenia_archer_focus_ticks", 0);
        player.getPersistentData().putLong("welvenia_archer_momentum_until", 0L);
        player.getPersistentData().putInt("welvenia_archer_rapid_shots", 0);
        player.getPersistentData().putLong("welvenia_archer_rapid_next", 0L);
        player.getPersistentData().putInt("welvenia_archer_rapid_target", 0);
        player.getPersistentData().putInt("welvenia_archer_rapid_rank", 0);
        player.getPersistentData().putInt("welvenia_archer_rain_waves", 0);
        player.getPersistentData().putLong("welvenia_archer_rain_next", 0L);
        player.getPersistentData().putInt("welvenia_archer_snipe_target", 0);
        player.getPersistentData().putLong("welvenia_archer_snipe_at", 0L);
        player.getPersistentData().putInt("welvenia_archer_storm_volleys", 0);
        player.getPersistentData().putLong("welvenia_archer_storm_next", 0L);
    }

    private static void tickArcherFocus(ServerPlayer player, long now) {
        Vec3 current = player.position();
        double lastX = player.getPersistentData().getDoubleOr("welvenia_archer_last_x", current.x);
        double lastY = player.getPersistentData().getDoubleOr("welvenia_archer_last_y", current.y);
        double lastZ = player.getPersistentData().getDoubleOr("welvenia_archer_last_z", current.z);
        double dx = current.x - lastX;
        double dy = current.y - lastY;
        double dz = current.z - lastZ;
        double movedSquared = dx * dx + dy * dy + dz * dz;
        int focusTicks = player.getPersistentData().getIntOr("welvenia_archer_focus_ticks", 0);
        // Focus builds only while the passive is learned, a Welvenia bow is held, and the player
        // moved under 0.05 blocks since the last tick (0.0025 is 0.05 squared).
        boolean focusing = getPassiveRank(player, Skill.ARCHER_HUNTER_FOCUS) > 0
                && Welvenia.isHoldingWelveniaBow(player)
                && movedSquared < 0.0025;
        if (focusing) {
            // Focus is capped at 60 ticks. Particles show from 40 ticks on, once every 10 ticks.
            focusTicks = Math.min(60, focusTicks + 1);
        } else {
            focusTicks = 0;
        }
        player.getPersistentData().putInt("welvenia_archer_focus_ticks", focusTicks);
        // The position is saved every tick, so movement is always measured against the previous
        // tick, not against where focus started.
        player.getPersistentData().putDouble("welvenia_archer_last_x", current.x);
        player.getPersistentData().putDouble("welvenia_archer_last_y", current.y);
        player.getPersistentData().putDouble("welvenia_archer_last_z", current.z);
        if (focusTicks >= 40 && now % 10L == 0L) {
            particlesAt(player, player.getEyePosition().add(player.getLookAngle().normalize().scale(0.7)), ParticleTypes.END_ROD, 2);
        }
    }

    private static void tickArcherRapidShot(ServerPlayer player, long now) {
        int shots = player.getPersistentData().getIntOr("welvenia_archer_rapid_shots", 0);
        if (shots <= 0 || now < player.getPersistentData().getLongOr("welvenia_archer_rapid_next", 0L)) {
            return;
        }
        // The rank is clamped to at least 1, so a missing or zero rank still means a 3-shot burst.
        // shotIndex counts up from 0 as shots run down; it is clamped at 0 if more shots are
        // stored than the burst total.
        int rank = Math.max(1, player.getPersistentData().getIntOr("welvenia_archer_rapid_rank", 1));
        int total = rank >= 2 ? 4 : 3;
        int shotIndex = Math.max(0, total - shots);
        LivingEntity target = getArcherEntityById(player, player.getPersistentData().getIntOr("welvenia_archer_rapid_target", 0));
        double range = 19.0 + getArcherRangeBonus(player);
        // A target more than 4 blocks beyond range is dropped. The shot then flies straight ahead
        // and deals no damage.
        if (target != null && player.distanceTo(target) > range + 4.0) {
            target = null;
        }
        Vec3 start = archerShotStart(player);
        Vec3 right = horizontalRight(player);
        // The spread is centred on the aim line. With 4 shots, indices 0 to 3 give offsets of
        // -0.09, -0.03, 0.03 and 0.09.
        double spread = (shotIndex - (total - 1) * 0.5) * 0.06;
        Vec3 startPos = start.add(right.scale(spread));
        Vec3 end;
        if (target != null) {
            end = archerAimPoint(target).add(right.scale(spread * 0.25));
        } else {
            end = startPos.add(player.getLookAngle().normalize().scale(range)).add(right.scale(spread * 3.0));
        }
        boolean lastShot = shots == 1;
        swing(player);
        playArcherShotSound(player, lastShot ? 1.0F : 0.72F, 1.08F + shotIndex * 0.07F);
        WelveniaLegacyVfx.emit(player, Skill.ARCHER_RAPID_SHOT, 1, startPos, end, 0.4F, 7, shotIndex);
        spawnArcherShotTrail(player, startPos, end, lastShot ? ParticleTypes.END_ROD : ParticleTypes.CRIT, lastShot ? 2 : 1, 6, target != null);
        if (target != null) {
            archerDamage(player, target, lastShot ? 3.7F : 2.7F, true);
            if (lastShot) {
                applyArcherMark(player, target, 1);
            }
        }

        shots--;
        player.getPersistentData().putInt("welvenia_archer_rapid_shots", shots);
        // Shots are 2 ticks apart. A next time of 0 together with zero shots marks the burst as
        // finished.
        player.getPersistentData().putLong("welvenia_archer_rapid_next", shots > 0 ? now + 2L : 0L);
        if (shots <= 0) {
            player.getPersistentData().putInt("welvenia_archer_rapid_target", 0);
            player.getPersistentData().putInt("welvenia_archer_rapid_rank", 0);
        }
    }

    private static void tickArcherArrowRain(ServerPlayer player, long now) {
        int waves = player.getPersistentData().getIntOr("welvenia_archer_rain_waves", 0);
        if (waves <= 0 || now < player.getPersistentData().getLongOr("welvenia_archer_rain_next", 0L)) {
            return;
        }
        // If the stored centre is missing, the rain falls on the player's current position.
        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_archer_rain_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_archer_rain_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_archer_rain_z", player.getZ())
        );
        int mark = player.getPersistentData().getIntOr("welvenia_archer_rain_power", 0);
        // Worked example: power 2 gives radius 4.1, 2.9 damage per target per wave, and 9 visual
        // drops.
        double radius = 3.2 + mark * 0.45;
        for (LivingEntity target : getLivingAround(player, center, radius)) {
            archerDamage(player, target, 2.4F + mark * 0.25F, true);
        }
        WelveniaLegacyVfx.point(player, Skill.ARCHER_ARROW_RAIN, 3, center, (float) radius, 8, waves);
        int drops = 5 + mark * 2;
        playArcherShotSound(player, 0.34F, 1.18F);
        for (int i = 0; i < drops; i++) {
            // Drops are scattered over a square of side twice the radius. They are visual only;
            // damage uses getLivingAround.
            double x = center.x + (player.getRandom().nextDouble() * 2.0 - 1.0) * radius;
            double z = center.z + (player.getRandom().nextDouble() * 2.0 - 1.0) * radius;
            Vec3 impact = new Vec3(x, center.y + 0.2, z);
            Vec3 air = impact.add(
                    (player.getRandom().nextDouble() - 0.5) * 1.4,
                    6.5 + player.getRandom().nextDouble() * 2.0,
                    (player.getRandom().nextDouble() - 0.5) * 1.4
            );
            spawnArcherShotTrail(player, air, impact, i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.CRIT, 1, 4, true);
        }
        waves--;
        player.getPersistentData().putInt("welvenia_archer_rain_waves", waves);
        // Waves are 4 ticks apart. The closing ring is drawn after the last one.
        player.getPersistentData().putLong("welvenia_archer_rain_next", now + 4L);
        if (waves <= 0) {
            spawnRing(player, center, radius, ParticleTypes.END_ROD, 28);
        }
    }

    private static void tickArcherSnipe(ServerPlayer player, long now) {
        long at = player.getPersistentData().getLongOr("welvenia_archer_snipe_at", 0L);
        if (at <= 0L) {
            return;
        }
        LivingEntity target = getArcherEntityById(player, player.getPersistentData().getIntOr("welvenia_archer_snipe_target", 0));
        // If the target can no longer be resolved during the wind-up, the snipe is cancelled
        // silently and nothing fires.
        if (target == null) {
            player.getPersistentData().putLong("welvenia_archer_snipe_at", 0L);
            player.getPersistentData().putInt("welvenia_archer_snipe_target", 0);
            return;
        }
        if (now < at) {
            if (now % 3L == 0L) {
                spawnLineBetween(player, archerShotStart(player), archerAimPoint(target), ParticleTypes.END_ROD, 1.6);
            }
            return;
        }
        // The pending snipe is cleared before any damage is dealt, so the shot fires exactly once
        // even if a later step throws or re-enters.
        player.getPersistentData().putLong("welvenia_archer_snipe_at", 0L);
        player.getPersistentData().putInt("welvenia_archer_snipe_target", 0);
        Vec3 start = archerShotStart(player);
        Vec3 target_pos = archerAimPoint(target);
        int marks = consumeArcherMarks(player, target);
        int focusStage = getArcherFocusStage(player);
        double distance = player.distanceTo(target);
        // Worked example: 3 marks, focus stage 2, 25 blocks away gives 14 + 13.5 + 5 = 32.5. Both
        // 1.12 multipliers then apply, for about 40.8.
        float damage = 14.0F + marks * 4.5F + focusStage * 2.5F;
        if (distance >= 20.0) {
            damage *= 1.12F;
        }
        if (marks >= 3) {
            damage *= 1.12F;
        }

        swing(player);
        playArcherShotSound(player, 1.25F, 0.7F);
        WelveniaLegacyVfx.emit(player, Skill.ARCHER_SNIPE, 1, start, target_pos, 0.85F, 12, marks);
        spawnArcherShotTrail(player, start, target_pos, ParticleTypes.END_ROD, 2, 9, true);
        archerDamage(player, target, damage, false, 0.18F + marks * 0.07F);
        WelveniaLegacyVfx.contact(player, Skill.ARCHER_SNIPE, target, 0);
        spawnArcherImpact(player, target_pos, true);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(marks > 0
                ? "저격 명중 — 표식 " + marks + "개 소모"
                : "저격 명중").withStyle(ChatFormatting.AQUA)), true);
    }

    /**
     * Fires one volley of the storm per call once its scheduled time is reached. The pitch rises
     * as volleys run out: 6 remaining gives 1.10, 1 remaining gives 1.225.
     */
    private static void tickArcherStormShot(ServerPlayer player, long now) {
        int remaining = player.getPersistentData().getIntOr("welvenia_archer_storm_volleys", 0);
        if (remaining <= 0) {
            return;
        }
        if (now < player.getPersistentData().getLongOr("welvenia_archer_storm_next", 0L)) {
            return;
        }
        double range = 30.0 + getArcherRangeBonus(player);
        List<LivingEntity> targets = getTargetsInFront(player, range, 0.28);
        Vec3 start = archerShotStart(player);
        Vec3 direction = player.getLookAngle().normalize();
        Vec3 right = horizontalRight(player);

        // At most three targets take a shot per volley.
        int shots = Math.min(3, targets.size());
        swing(player);
        playArcherShotSound(player, 0.78F, 1.10F + (6 - remaining) * 0.025F);
        if (shots <= 0) {
            // With no target in front, five shots fan out for show only. They are spaced 1.25
            // blocks sideways, and because Java's % keeps the sign, the heights for i = -2..2 are
            // 0, -0.45, 0, 0.45, 0.
            for (int i = -2; i <= 2; i++) {
                Vec3 end = start.add(direction.scale(range))
                        .add(right.scale(i * 1.25))
                        .add(0.0, (i % 2) * 0.45, 0.0);
                WelveniaLegacyVfx.emit(player, Skill.ARCHER_STORM_SHOT, 1, start, end, 0.45F, 7, i + 2);
                spawnArcherShotTrail(player, start, end, ParticleTypes.CRIT, 1, 4);
            }
        } else {
            for (int i = 0; i < shots; i++) {
                LivingEntity target = targets.get(i);
                Vec3 end = archerAimPoint(target);
                archerDamage(player, target, 3.4F, true);
                WelveniaLegacyVfx.emit(player, Skill.ARCHER_STORM_SHOT, 1, start, end, 0.50F, 7, i + 2);
                spawnArcherShotTrail(player, start.add(right.scale((i - 1) * 0.10)), end, i == 0 ? ParticleTypes.END_ROD : ParticleTypes.CRIT, 1, 4, true);
                // Only the final volley marks, and only its first target.
                if (remaining == 1 && i == 0) {
                    applyArcherMark(player, target, 1);
                }
            }
        }
        particlesAt(player, player.position().add(0.0, 0.5, 0.0), ParticleTypes.CLOUD, 5);

        // The volley counter and next-fire time advance even when no target was hit, so a volley
        // is never retried.
        remaining--;
        player.getPersistentData().putInt("welvenia_archer_storm_volleys", remaining);
        player.getPersistentData().putLong("welvenia_archer_storm_next", now + 3L);
    }

    private static void tickWarriorPassiveSystems(ServerPlayer player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        // Any job other than warrior resolves to rank 0, which strips both modifiers. Rank 1 gives
        // +4 health and +1.5 armor; rank 2 and up gives +8 and +3.
        int vitalityRank = Welvenia.getJob(player) == Welvenia.Job.WARRIOR ? getPassiveRank(player, Skill.WARRIOR_VITALITY) : 0;
        double desiredHealth = vitalityRank >= 2 ? 8.0 : (vitalityRank == 1 ? 4.0 : 0.0);
        double desiredArmor = vitalityRank >= 2 ? 3.0 : (vitalityRank == 1 ? 1.5 : 0.0);

        if (maxHealth != null) {
            if (desiredHealth > 0.0) {
                maxHealth.addOrUpdateTransientModifier(new AttributeModifier(
                        WARRIOR_VITALITY_HEALTH_MODIFIER_ID,
                        desiredHealth,
                        AttributeModifier.Operation.ADD_VALUE
                ));
            } else {
                maxHealth.removeModifier(WARRIOR_VITALITY_HEALTH_MODIFIER_ID);
            }
        }
        if (armor != null) {
            if (desiredArmor > 0.0) {
                armor.addOrUpdateTransientModifier(new AttributeModifier(
                        WARRIOR_VITALITY_ARMOR_MODIFIER_ID,
                        desiredArmor,
                        AttributeModifier.Operation.ADD_VALUE
                ));
            } else {
                armor.removeModifier(WARRIOR_VITALITY_ARMOR_MODIFIER_ID);
            }
        }
        // Removing the health modifier lowers max health, so current health is clamped to avoid
        // exceeding it.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Bonuses multiply rather than add. Sword mastery 3 at or below 15% health gives 1.15 × 1.15 =
     * 1.3225. Warrior bonuses apply only to non-magic hits and mage bonuses only to magic ones.
     */
    public static float getBasicClassOutgoingDamageMultiplier(ServerPlayer player, boolean magic) {
        float multiplier = 1.0F;
        if (Welvenia.getJob(player) == Welvenia.Job.WARRIOR && !magic) {
            int swordMastery = getPassiveRank(player, Skill.WARRIOR_SWORD_MASTERY);
            if (swordMastery > 0 && Welvenia.isHoldingWelveniaSword(player)) {
                multiplier *= swordMastery >= 3 ? 1.15F : (swordMastery == 2 ? 1.10F : 1.05F);
            }
            if (getPassiveRank(player, Skill.WARRIOR_FIGHTING_SPIRIT) > 0) {
                // The max(1, ...) divisor keeps the ratio finite when max health is zero or tiny.
                float healthRatio = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
                if (healthRatio <= 0.15F) {
                    multiplier *= 1.15F;
                } else if (healthRatio <= 0.30F) {
                    multiplier *= 1.10F;
                } else if (healthRatio <= 0.50F) {
                    multiplier *= 1.05F;
                }
            }
        }
        if (Welvenia.getJob(player) == Welvenia.Job.MAGE && magic) {
            int magicMastery = getPassiveRank(player, Skill.MAGE_MAGIC_MASTERY);
            if (magicMastery > 0) {
                multiplier *= magicMastery >= 3 ? 1.15F : (magicMastery == 2 ? 1.10F : 1.05F);
            }
            if (getPassiveRank(player, Skill.MAGE_OVERCHARGE) > 0) {
                // Example: 40 of 50 MP is 0.8, which reaches the top 1.12 tier. The max(1, ...)
                // guards a zero maximum.
                float mpRatio = (float) Welvenia.getCurrentMp(player) / Math.max(1, Welvenia.getMaxMp(player));
                if (mpRatio >= 0.80F) {
                    multiplier *= 1.12F;
                } else if (mpRatio >= 0.50F) {
                    multiplier *= 1.08F;
                } else if (mpRatio >= 0.25F) {
                    multiplier *= 1.04F;
                }
            }
        }
        return multiplier;
    }

    /**
     * Rank 1 mastery gives no crit chance; only rank 2 (+5%) and rank 3 (+8%) do.
     */
    public static double getBasicClassCritChanceBonus(ServerPlayer player, boolean magic) {
        if (Welvenia.getJob(player) == Welvenia.Job.WARRIOR && !magic && Welvenia.isHoldingWelveniaSword(player)) {
            int swordMastery = getPassiveRank(player, Skill.WARRIOR_SWORD_MASTERY);
            if (swordMastery >= 3) {
                return 0.08;
            }
            if (swordMastery >= 2) {
                return 0.05;
            }
        }
        if (Welvenia.getJob(player) == Welvenia.Job.MAGE && magic) {
            int magicMastery = getPassiveRank(player, Skill.MAGE_MAGIC_MASTERY);
            if (magicMastery >= 3) {
                return 0.08;
            }
            if (magicMastery >= 2) {
                return 0.05;
            }
        }
        return 0.0;
    }

    /**
     * Base critical multiplier is 1.5, raised to 1.7 at rank 3 mastery.
     */
    public static float getBasicClassCriticalDamageMultiplier(ServerPlayer player, boolean magic) {
        float multiplier = 1.5F;
        if (Welvenia.getJob(player) == Welvenia.Job.WARRIOR && !magic && Welvenia.isHoldingWelveniaSword(player)
                && getPassiveRank(player, Skill.WARRIOR_SWORD_MASTERY) >= 3) {
            multiplier += 0.20F;
        }
        if (Welvenia.getJob(player) == Welvenia.Job.MAGE && magic
                && getPassiveRank(player, Skill.MAGE_MAGIC_MASTERY) >= 3) {
            multiplier += 0.20F;
        }
        return multiplier;
    }

    /**
     * Mastery rank 1 or 2 adds 10 MP and rank 3 adds 15. Circulation rank 2 or more adds another
     * 10, for at most 25.
     */
    public static int getMageMaxMpBonus(ServerPlayer player) {
        if (Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            return 0;
        }
        int magicMastery = getPassiveRank(player, Skill.MAGE_MAGIC_MASTERY);
        int circulation = getPassiveRank(player, Skill.MAGE_MANA_CIRCULATION);
        int bonus = 0;
        if (magicMastery >= 3) {
            bonus += 15;
        } else if (magicMastery >= 1) {
            bonus += 10;
        }
        if (circulation >= 2) {
            bonus += 10;
        }
        return bonus;
    }

    public static int getMageMpRegenBonus(ServerPlayer player) {
        if (Welvenia.getJob(player) != Welvenia.Job.MAGE) {
            return 0;
        }
        int circulation = getPassiveRank(player, Skill.MAGE_MANA_CIRCULATION);
        if (circulation >= 2) {
            return 2;
        }
        return circulation >= 1 ? 1 : 0;
    }

    /**
     * Rank is 0 when the current job cannot use the skill or the level is below its requirement.
     */
    private static int getPassiveRank(ServerPlayer player, Skill skill) {
        if (!canJobUseSkill(Welvenia.getJob(player), skill)) {
            return 0;
        }
        int level = Welvenia.getLevel(player);
        return level < skill.getRequiredLevel() ? 0 : skill.getRank(level);
    }

    /**
     * Id 0 is the cleared-mark value, so ids of 0 or less mean no target.
     */
    private static LivingEntity getRogueEntityById(ServerPlayer player, int entityId) {
        if (entityId <= 0) {
            return null;
        }
        return player.level().getEntity(entityId) instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    private static void clearRogueMark(ServerPlayer player) {
        player.getPersistentData().putInt("welvenia_rogue_mark_target", 0);
        player.getPersistentData().putInt("welvenia_rogue_mark_stacks", 0);
        player.getPersistentData().putLong("welvenia_rogue_mark_expires", 0L);
    }

    /**
     * Expiry is checked before the target match. A stale mark is wiped even when the query is
     * about some other entity. The result is clamped to 0..3.
     */
    private static int getRogueMarkStacks(ServerPlayer player, LivingEntity entity) {
        long now = player.level().getGameTime();
        if (now >= player.getPersistentData().getLongOr("welvenia_rogue_mark_expires", 0L)) {
            clearRogueMark(player);
            return 0;
        }
        int targetId = player.getPersistentData().getIntOr("welvenia_rogue_mark_target", 0);
        if (entity == null || entity.getId() != targetId) {
            return 0;
        }
        return Math.max(0, Math.min(3, player.getPersistentData().getIntOr("welvenia_rogue_mark_stacks", 0)));
    }

    private static LivingEntity getRogueMarkedTarget(ServerPlayer player, double maxDistance) {
        LivingEntity target = getRogueEntityById(player, player.getPersistentData().getIntOr("welvenia_rogue_mark_target", 0));
        if (target == null) {
            clearRogueMark(player);
            return null;
        }
        // A live mark out of range yields null but is kept. Only a dead or missing target clears
        // it.
        return getRogueMarkStacks(player, target) <= 0 || player.distanceTo(target) > maxDistance ? null : target;
    }

    public static int getRogueMarkStacksForHud(ServerPlayer player) {
        if (Welvenia.getJob(player) != Welvenia.Job.ROGUE) {
            return 0;
        }
        LivingEntity target = getRogueMarkedTarget(player, 48.0);
        return target == null ? 0 : getRogueMarkStacks(player, target);
    }

    /**
     * Stacks add up only on the same target while earlier stacks are live. Marking a new target
     * replaces the old mark. Every application resets the timer to 140 ticks (7 seconds at 20
     * ticks per second).
     */
    private static void applyRogueMark(ServerPlayer player, LivingEntity target, int stacks) {
        if (target == null || stacks <= 0) {
            return;
        }
        int oldTargetId = player.getPersistentData().getIntOr("welvenia_rogue_mark_target", 0);
        // This may clear an expired mark as a side effect. The stored target is read first so the
        // comparison still uses the old id.
        int oldStacks = getRogueMarkStacks(player, target);
        int newStacks = oldTargetId == target.getId() && oldStacks > 0
                ? Math.min(3, oldStacks + stacks)
                : Math.min(3, stacks);
        player.getPersistentData().putInt("welvenia_rogue_mark_target", target.getId());
        player.getPersistentData().putInt("welvenia_rogue_mark_stacks", newStacks);
        player.getPersistentData().putLong("welvenia_rogue_mark_expires", player.level().getGameTime() + 140L);
        spawnRogueMarkVfx(player, target, newStacks);
    }

    private static int consumeRogueMarks(ServerPlayer player, LivingEntity target) {
        int stacks = getRogueMarkStacks(player, target);
        if (stacks > 0) {
            clearRogueMark(player);
        }
        return stacks;
    }

    /**
     * The player counts as behind when the angle from the target's horizontal facing exceeds about
     * 110 degrees (dot below -0.35). A near-vertical look or a shared position gives false.
     */
    private static boolean isBehindTarget(ServerPlayer player, LivingEntity target) {
        Vec3 targetLook = target.getLookAngle();
        Vec3 horizontalLook = new Vec3(targetLook.x, 0.0, targetLook.z);
        if (horizontalLook.lengthSqr() < 1.0E-3) {
            return false;
        }
        Vec3 toPlayer = player.position().subtract(target.position());
        Vec3 horizontalToPlayer = new Vec3(toPlayer.x, 0.0, toPlayer.z);
        if (horizontalToPlayer.lengthSqr() < 1.0E-3) {
            return false;
        }
        return horizontalLook.normalize().dot(horizontalToPlayer.normalize()) < -0.35;
    }

    private static Vec3 rogueTargetCenter(LivingEntity target) {
        // Aims at 55% of the hitbox height, at least 0.55 blocks up, so short mobs still get a
        // visible point.
        return target.position().add(0.0, Math.max(0.55, target.getBbHeight() * 0.55), 0.0);
    }

    private static Vec3 rogueHorizontalDirection(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
        // +Z stands in when the direction is nearly vertical, so normalize never gets a zero
        // vector.
        return horizontal.lengthSqr() < 1.0E-3 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
    }

    private static void teleportPlayer(ServerPlayer player, Vec3 target) {
        // The empty relative-flag set makes the coordinates absolute. Rotation is kept, and
        // velocity is zeroed so no momentum carries over.
        player.teleportTo(player.level(), target.x, target.y, target.z, Set.of(), player.getYRot(), player.getXRot(), false);
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * The direction falls back from the target's facing, to the line from player to target, to +Z,
     * so normalize never sees a zero vector.
     */
    private static Vec3 getBehindPosition(ServerPlayer player, LivingEntity target, double distance) {
        Vec3 targetLook = target.getLookAngle();
        Vec3 behind = new Vec3(targetLook.x, 0.0, targetLook.z);
        if (behind.lengthSqr() < 1.0E-3) {
            Vec3 fromTarget = target.position().subtract(player.position());
            behind = new Vec3(fromTarget.x, 0.0, fromTarget.z);
        }
        if (behind.lengthSqr() < 1.0E-3) {
            behind = new Vec3(0.0, 0.0, 1.0);
        }
        return target.position().subtract(behind.normalize().scale(distance));
    }

    /**
     * Draws 19 points (0..18 inclusive) sweeping sideways from -radius to +radius. Height goes
     * from -0.46r to +0.49r, or the reverse when inverted, and the middle bulges 0.32 forward.
     */
    private static void spawnRogueSlashArc(ServerPlayer player, Vec3 center, Vec3 direction, double radius, boolean inverted, ParticleOptions particle) {
        ServerLevel level = player.level();
        Vec3 forward = rogueHorizontalDirection(direction);
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        int points = 18;
        for (int i = 0; i <= points; i++) {
            double t = i / (double) points;
            double side = (t * 2.0 - 1.0) * radius;
            double height = (inverted ? (1.0 - t) : t) * radius * 0.95 - radius * 0.46;
            double bulge = Math.sin(t * Math.PI) * 0.32;
            Vec3 point = center.add(right.scale(side)).add(forward.scale(bulge)).add(0.0, height, 0.0);
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Two diagonals form an X, reaching radius sideways and 0.72 × radius up and down from the
     * target center.
     */
    private static void spawnRogueCrossSlash(ServerPlayer player, LivingEntity target, double radius) {
        Vec3 center = rogueTargetCenter(target);
        Vec3 forward = rogueHorizontalDirection(target.position().subtract(player.position()));
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 topRight = center.add(right.scale(radius)).add(0.0, radius * 0.72, 0.0);
        Vec3 bottomLeft = center.add(right.scale(-radius)).add(0.0, -radius * 0.72, 0.0);
        Vec3 topLeft = center.add(right.scale(-radius)).add(0.0, radius * 0.72, 0.0);
        Vec3 bottomRight = center.add(right.scale(radius)).add(0.0, -radius * 0.72, 0.0);
        spawnLineBetween(player, topRight, bottomLeft, ParticleTypes.CRIT, 0.13);
        spawnLineBetween(player, topLeft, bottomRight, ParticleTypes.PORTAL, 0.16);
    }

    private static void spawnRogueDashTrail(ServerPlayer player, Vec3 start, Vec3 end) {
        Vec3 lifted = start.add(0.0, 0.90, 0.0);
        Vec3 target = end.add(0.0, 0.90, 0.0);
        spawnLineBetween(player, lifted, target, ParticleTypes.PORTAL, 0.18);
        spawnLineBetween(player, lifted, target, ParticleTypes.CRIT, 0.45);
        particlesAt(player, lifted, ParticleTypes.CLOUD, 7);
        particlesAt(player, target, ParticleTypes.PORTAL, 9);
    }

    private static void spawnRogueMarkVfx(ServerPlayer player, LivingEntity target, int stacks) {
        spawnRing(player, target.position(), 0.45 + stacks * 0.1, ParticleTypes.CRIT, 7 + stacks * 3);
        particlesAt(player, rogueTargetCenter(target), ParticleTypes.PORTAL, 1 + stacks);
    }

    private static void spawnRogueExecutionVfx(ServerPlayer player, LivingEntity target, int stacks) {
        spawnRogueCrossSlash(player, target, 1.15 + stacks * 0.12);
        spawnRing(player, target.position(), 1.0 + stacks * 0.12, ParticleTypes.PORTAL, 20 + stacks * 5);
        particlesAt(player, rogueTargetCenter(target), ParticleTypes.CRIT, 24 + stacks * 8);
    }

    private static void rogueDamage(ServerPlayer player, LivingEntity target, float amount, boolean instant, float critBonus, float critMultiplierBonus, float pierce) {
        float finalAmount = amount;
        int daggerMastery = getPassiveRank(player, Skill.ROGUE_DAGGER_MASTERY);
        if (daggerMastery == 1) {
            finalAmount *= 1.05F;
        } else if (daggerMastery == 2) {
            finalAmount *= 1.09F;
            critBonus += 0.05F;
        } else if (daggerMastery >= 3) {
            finalAmount *= 1.14F;
            critBonus += 0.10F;
            critMultiplierBonus += 0.20F;
        }
        if (getPassiveRank(player, Skill.ROGUE_ASSASSIN_SENSE) > 0) {
            if (isBehindTarget(player, target)) {
                critBonus += 0.12F;
                critMultiplierBonus += 0.25F;
            }
            if (target.getHealth() <= target.getMaxHealth() * 0.35F) {
                critBonus += 0.12F;
                critMultiplierBonus += 0.25F;
            }
        }
        long now = player.level().getGameTime();
        if (now < player.getPersistentData().getLongOr("welvenia_rogue_shadow_edge_until", 0L)) {
            finalAmount *= 1.20F;
            critBonus += 0.12F;
            critMultiplierBonus += 0.15F;
            // The shadow edge buff is spent on the first hit it boosts.
            player.getPersistentData().putLong("welvenia_rogue_shadow_edge_until", 0L);
        }
        // No roll happens without some crit bonus, and the chance is capped at 80%. Example:
        // dagger rank 3 from behind on a target at or below 35% health gives a multiplier bonus of
        // 0.20+0.25+0.25 = 0.70, so a crit deals 2.2x.
        boolean critical = critBonus > 0.0F && player.getRandom().nextFloat() < Math.min(0.80F, critBonus);
        if (critical) {
            finalAmount *= 1.5F + critMultiplierBonus;
            particlesAt(player, rogueTargetCenter(target), ParticleTypes.CRIT, 18);
        }
        // Every rogue hit breaks invisibility, whether or not it crits.
        player.removeEffect(MobEffects.INVISIBILITY);
        damagePhysical(player, target, finalAmount, instant, pierce);
    }

    private static void rogueQuickSlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        int rank = skill.getRank(Welvenia.getLevel(player));
        long now = player.level().getGameTime();
        int step = now < player.getPersistentData().getLongOr("welvenia_rogue_quick_chain_expires", 0L)
                ? player.getPersistentData().getIntOr("welvenia_rogue_quick_chain_step", 0) : 0;
        // The combo alternates between two steps. A use within 32 ticks of a step-1 slash becomes
        // step 2, which closes the window. Any other use, including one after step 2, starts again
        // at step 1.
        step = step == 1 ? 2 : 1;
        if (step == 1) {
            player.getPersistentData().putInt("welvenia_rogue_quick_chain_step", 1);
            player.getPersistentData().putLong("welvenia_rogue_quick_chain_expires", now + 32L);
        } else {
            player.getPersistentData().putInt("welvenia_rogue_quick_chain_step", 0);
            player.getPersistentData().putLong("welvenia_rogue_quick_chain_expires", 0L);
        }
        swing(player);
        LivingEntity target = getNearestTargetInFront(player, 3.7, 0.42);
        Vec3 look = horizontalLook(player);
        Vec3 slashPos = target == null ? player.position().add(look.scale(1.45)).add(0.0, 1.0, 0.0) : rogueTargetCenter(target);
        spawnRogueSlashArc(player, slashPos, look, 0.80, step == 2, step == 2 ? ParticleTypes.PORTAL : ParticleTypes.CRIT);
        if (target != null) {
            // Rank 2 step 2 deals 5.2 × 1.22 = 6.344 before rogue bonuses. Its 0.12 crit bonus
            // needs both step 2 and rank 2; otherwise 0.03.
            float hitDamage = rank >= 2 ? 5.2F : 4.6F;
            if (step == 2) {
                hitDamage *= 1.22F;
            }
            rogueDamage(player, target, hitDamage, false, step == 2 && rank >= 2 ? 0.12F : 0.03F, step == 2 ? 0.10F : 0.0F, 0.0F);
            applyRogueMark(player, target, 1);
        }
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0, 1.0, 0.0), slashPos, 0.95F, 10, step);
    }

    private static void rogueDoubleSlash(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        int rank = skill.getRank(Welvenia.getLevel(player));
        LivingEntity target = getNearestTargetInFront(player, 3.8D, 0.42D);
        Vec3 look = horizontalLook(player);
        // With no target, the effects still play 1.55 blocks ahead at chest height.
        Vec3 effectPos = target != null ? rogueTargetCenter(target)
                : player.position().add(look.scale(1.55D)).add(0.0D, 1.0D, 0.0D);
        spawnRogueSlashArc(player, effectPos, look, 0.92D, false, ParticleTypes.CRIT);
        spawnRogueSlashArc(player, effectPos, look, 0.92D, true, ParticleTypes.PORTAL);

        if (target != null) {
            // Whether the player is behind is decided before the hits. Being behind gives 2 mark
            // stacks instead of 1.
            boolean behindTarget = isBehindTarget(player, target);
            swing(player);
            rogueDamage(player, target, rank >= 2 ? 4.0F : 3.5F, false, rank >= 2 ? 0.08F : 0.03F,
                    0.0F, 0.0F);
            swing(player);
            rogueDamage(player, target, rank >= 2 ? 4.6F : 4.0F, true, rank >= 2 ? 0.14F : 0.06F,
                    0.10F, 0.05F);
            applyRogueMark(player, target, behindTarget ? 2 : 1);
        }

        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D),
                effectPos, 1.1F, 12, rank);
    }

    private static void rogueShadowMovement(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        int rank = skill.getRank(Welvenia.getLevel(player));
        Vec3 origin = player.position();
        // The dash uses the horizontal look direction, so it never moves up or down. The distance
        // is 3.5 blocks, or 5 at rank 2.
        Vec3 target = origin.add(horizontalLook(player).scale(rank >= 2 ? 5.0D : 3.5D));
        spawnRogueDashTrail(player, origin, target);
        teleportPlayer(player, target);

        long now = player.level().getGameTime();
        // These keys hold absolute game ticks and are compared against getGameTime, as the walking
        // speed update does.
        player.getPersistentData().putLong("welvenia_rogue_evasion_until", now + (rank >= 2 ? 18L : 12L));
        player.getPersistentData().putLong("welvenia_rogue_shadow_edge_until", now + 3L * 20L);
        player.getPersistentData().putLong("welvenia_rogue_speed_until", now + 2L * 20L);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, rank >= 2 ? 14 : 10, 0,
                false, false, false));
        if (rank >= 2) {
            clearRogueSmokeAggro(player, 3.5D);
        }

        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, origin.add(0.0D, 0.8D, 0.0D),
                player.position().add(0.0D, 0.8D, 0.0D), 1.0F, 14, rank);
    }

    private static void rogueAmbush(ServerPlayer player, Skill skill) {
        // A marked target is preferred. The cone search runs only when there is no mark in range
        // or the mark is out of sight.
        LivingEntity target = getRogueMarkedTarget(player, 8.0D);
        if (target == null || !player.hasLineOfSight(target)) {
            target = getNearestTargetInFront(player, 7.5D, 0.40D);
        }

        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("기습 대상이 없습니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        // The target checks come before prepareSkill, so a cast with no target returns without
        // reaching it.
        if (!prepareSkill(player, skill)) {
            return;
        }

        Vec3 from = player.position();
        Vec3 behind = getBehindPosition(player, target, 1.15D);
        spawnRogueDashTrail(player, from, behind);
        teleportPlayer(player, behind);
        swing(player);
        rogueDamage(player, target, 9.5F, false, 0.20F, 0.30F, 0.15F);
        applyRogueMark(player, target, 2);
        spawnRogueCrossSlash(player, target, 0.9D);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D),
                rogueTargetCenter(target), 1.2F, 12, 0);
    }

    private static void rogueFlurry(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        int rank = skill.getRank(Welvenia.getLevel(player));
        int slashes = rank >= 2 ? 6 : 4;
        double radius = rank >= 2 ? 3.8D : 3.2D;
        // Targets are collected once. Every slash hits every one of them: rank 1 deals 4 × 2.15 =
        // 8.6 and rank 2 deals 6 × 2.05 = 12.3 per target.
        List<LivingEntity> targets = getLivingAround(player, player.position(), radius);
        LivingEntity mark = getRogueMarkedTarget(player, radius + 1.0D);
        // With no mark in range, the first target found gets the mark.
        if (mark == null && !targets.isEmpty()) {
            mark = targets.getFirst();
        }

        for (int i = 0; i < slashes; i++) {
            swing(player);
            // Slash directions are spread evenly around the player, for example 0, 90, 180 and 270
            // degrees for 4 slashes.
            double angle = Math.PI * 2.0D * i / slashes;
            Vec3 direction = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            Vec3 effectCenter = player.position().add(direction.scale(1.1D)).add(0.0D, 1.0D, 0.0D);
            WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D),
                    effectCenter, 1.15F, 9, i);
            spawnRogueSlashArc(player, effectCenter, direction, 1.05D, i % 2 == 1,
                    i % 2 == 1 ? ParticleTypes.PORTAL : ParticleTypes.CRIT);
            for (LivingEntity target : targets) {
                rogueDamage(player, target, rank >= 2 ? 2.05F : 2.15F, true, 0.04F, 0.0F, 0.0F);
            }
        }

        if (mark != null && mark.isAlive()) {
            applyRogueMark(player, mark, 1);
        }

        spawnRing(player, player.position(), radius - 0.25D, ParticleTypes.PORTAL, rank >= 2 ? 34 : 26);
        showSkill(player, skill, rank);
    }

    private static void rogueVitalStrike(ServerPlayer player, Skill skill) {
        LivingEntity target = getRogueMarkedTarget(player, 4.2D);
        if (target == null || !player.hasLineOfSight(target)) {
            target = getNearestTargetInFront(player, 3.8D, 0.50D);
        }

        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("급소를 노릴 대상이 없습니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        int rank = skill.getRank(Welvenia.getLevel(player));
        // Marks are consumed before the damage is computed, so their bonus applies only to this
        // strike.
        int markStacks = consumeRogueMarks(player, target);
        // For example, rank 2 with 3 marks gives 10.5 × 1.84 = 19.32. If the target is at or below
        // 40% health, this becomes × 1.45 = 28.01.
        float damage = (rank >= 2 ? 10.5F : 8.0F) * (1.0F + markStacks * 0.28F);
        if (markStacks >= 3 && target.getHealth() <= target.getMaxHealth() * 0.40F) {
            damage *= 1.45F;
        }

        // The 0.65 cap only matters from 5 marks (0.75). At 4 marks the chance is 0.63.
        float assassinChance = Math.min(0.65F, 0.15F + markStacks * 0.12F);
        swing(player);
        rogueDamage(player, target, damage, false, 0.10F + markStacks * 0.12F,
                0.15F + markStacks * 0.15F, assassinChance);
        spawnRogueExecutionVfx(player, target, markStacks);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D),
                rogueTargetCenter(target), 1.25F, 12, markStacks);
    }

    private static void clearRogueSmokeAggro(ServerPlayer player, double radius) {
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(radius),
                entity -> entity.isAlive() && player.distanceTo(entity) <= radius)) {
            if (mob.getTarget() == player) {
                mob.setTarget(null);
            }
        }
    }

    private static void rogueSmoke(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        long now = player.level().getGameTime();
        player.getPersistentData().putLong("welvenia_rogue_smoke_until", now + 4L * 20L);
        player.getPersistentData().putLong("welvenia_rogue_speed_until", now + 4L * 20L);
        // Evasion lasts 24 ticks, while smoke and speed last 4 seconds and shadow edge 5 seconds.
        player.getPersistentData().putLong("welvenia_rogue_evasion_until", now + 24L);
        player.getPersistentData().putLong("welvenia_rogue_shadow_edge_until", now + 5L * 20L);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 70, 0, false, false, false));
        // Aggro is cleared in a slightly wider radius (6) than the slow (5.5).
        clearRogueSmokeAggro(player, 6.0D);

        for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(5.5D),
                entity -> entity.isAlive() && player.distanceTo(entity) <= 5.5D)) {
            // Only Enemy mobs are slowed. Amplifier 1 is Slowness II, lasting 3 seconds.
            if (mob instanceof Enemy) {
                mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 3 * 20, 1, false, false, false));
            }
        }

        particlesAt(player, player.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.CLOUD, 55);
        spawnRing(player, player.position(), 2.2D, ParticleTypes.CLOUD, 28);
        spawnRing(player, player.position(), 4.2D, ParticleTypes.PORTAL, 30);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0D, 0.1D, 0.0D),
                4.2F, 20, 0);
    }

    private static void rogueShadowAssault(ServerPlayer player, Skill skill) {
        List<LivingEntity> targets = getTargetsInFront(player, 10.0D, 0.15D);
        if (targets.isEmpty()) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그림자 습격 대상이 없습니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        // At most 4 targets are hit, in list order. The last one takes the heavier 9.5 hit.
        int hits = Math.min(4, targets.size());
        LivingEntity mark = targets.getFirst();
        Vec3 previousBehind = player.position();
        for (int i = 0; i < hits; i++) {
            LivingEntity target = targets.get(i);
            if (!target.isAlive()) {
                continue;
            }

            Vec3 behind = getBehindPosition(player, target, 1.15D);
            spawnRogueDashTrail(player, previousBehind, behind);
            teleportPlayer(player, behind);
            swing(player);
            rogueDamage(player, target, i == hits - 1 ? 9.5F : 7.4F, true, 0.12F, 0.20F, 0.10F);
            WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D),
                    rogueTargetCenter(target), 1.15F, 10, i);
            spawnRogueCrossSlash(player, target, i == hits - 1 ? 1.05D : 0.78D);
            // Each dash trail starts where the previous hit landed, so the trail chains from
            // target to target.
            previousBehind = behind;
        }

        // The first target may have died during the hits, so it is only marked if still alive.
        if (mark.isAlive()) {
            applyRogueMark(player, mark, 1);
        }

        showSkill(player, skill, 1);
    }

    private static void rogueShadowFlurry(ServerPlayer player, Skill skill) {
        // A step above zero means a flurry is running. The step, target and next keys are written
        // together here and reset together in clearRogueShadowFlurry.
        if (player.getPersistentData().getIntOr("welvenia_rogue_shadow_flurry_step", 0) > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그림자 난무가 이미 진행 중입니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        LivingEntity target = getRogueMarkedTarget(player, 9.0D);
        if (target == null || !player.hasLineOfSight(target)) {
            target = getNearestTargetInFront(player, 8.5D, 0.45D);
        }

        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그림자 난무 대상이 없습니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        applyRogueMark(player, target, 1);

        player.getPersistentData().putInt("welvenia_rogue_shadow_flurry_target", target.getId());
        player.getPersistentData().putInt("welvenia_rogue_shadow_flurry_step", 1);
        player.getPersistentData().putLong("welvenia_rogue_shadow_flurry_next", player.level().getGameTime());
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.emit(player, skill, 0, player.position().add(0.0D, 0.8D, 0.0D),
                rogueTargetCenter(target), 0.6F, 6, 0);
    }

    private static void executeRogueShadowFlurryHit(ServerPlayer player, LivingEntity target,
            int hit) {
        int markStacks = getRogueMarkStacks(player, target);
        // Each hit moves 60 degrees around the target from its yaw, so hits 0–5 circle it once.
        // Hit 6 and later land closer (1.15 instead of 1.45) as the heavy finisher.
        double angle = Math.toRadians(60.0D * hit + target.getYRot());
        double distance = hit >= 6 ? 1.15D : 1.45D;
        Vec3 near = target.position().add(Math.cos(angle) * distance,
                hit % 2 == 0 ? 0.10D : 0.0D, Math.sin(angle) * distance);
        spawnRogueDashTrail(player, player.position(), near);
        teleportPlayer(player, near);
        swing(player);
        // Marks are only read here, not consumed. For example, 2 stacks give 3.1 × 1.10 = 3.41 on
        // a normal hit and 7.8 × 1.10 = 8.58 on a finisher.
        rogueDamage(player, target, (hit >= 6 ? 7.8F : 3.1F) * (1.0F + markStacks * 0.05F), true,
                hit >= 6 ? 0.25F : 0.08F, hit >= 6 ? 0.35F : 0.08F,
                hit >= 6 ? 0.20F : 0.05F);
        // The slash faces from the player's new position toward the target.
        spawnRogueSlashArc(player, rogueTargetCenter(target), target.position().subtract(player.position()),
                hit >= 6 ? 1.10D : 0.78D, hit % 2 == 0,
                hit % 2 == 0 ? ParticleTypes.PORTAL : ParticleTypes.CRIT);
        if (hit >= 6) {
            spawnRogueCrossSlash(player, target, 1.15D);
        }
        WelveniaLegacyVfx.emit(player, Skill.ROGUE_SHADOW_FLURRY, 1,
                player.position().add(0.0D, 1.0D, 0.0D), rogueTargetCenter(target),
                hit >= 6 ? 1.5F : 1.0F, 8, hit);
    }

    private static void clearRogueShadowFlurry(ServerPlayer player) {
        player.getPersistentData().putInt("welvenia_rogue_shadow_flurry_step", 0);
        player.getPersistentData().putInt("welvenia_rogue_shadow_flurry_target", 0);
        player.getPersistentData().putLong("welvenia_rogue_shadow_flurry_next", 0L);
    }

    private static void rogueAssassination(ServerPlayer player, Skill skill) {
        // A nonzero stored entity id marks a pending assassination. clearRogueAssassination writes
        // 0 to end it.
        if (player.getPersistentData().getIntOr("welvenia_rogue_assassination_target", 0) > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("암살이 이미 준비 중입니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        LivingEntity target = getRogueMarkedTarget(player, 10.0D);
        if (target == null || !player.hasLineOfSight(target)) {
            target = getNearestTargetInFront(player, 9.0D, 0.40D);
        }

        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("암살 대상이 없습니다.")
                    .withStyle(ChatFormatting.RED)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        long now = player.level().getGameTime();
        player.getPersistentData().putInt("welvenia_rogue_assassination_target", target.getId());
        // The strike is stored for 10 ticks later. Evasion and invisibility last 12 ticks, so they
        // cover the whole wait.
        player.getPersistentData().putLong("welvenia_rogue_assassination_at", now + 10L);
        player.getPersistentData().putLong("welvenia_rogue_evasion_until", now + 12L);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 12, 0, false, false,
                false));
        spawnRing(player, target.position(), 1.15D, ParticleTypes.PORTAL, 24);
        particlesAt(player, rogueTargetCenter(target), ParticleTypes.CRIT, 8);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 0, target.position().add(0.0D, 0.15D, 0.0D),
                1.15F, 10, 0);
    }

    private static void executeRogueAssassination(ServerPlayer player, LivingEntity target) {
        int markStacks = consumeRogueMarks(player, target);
        Vec3 origin = player.position();
        Vec3 behind = getBehindPosition(player, target, 1.05D);
        spawnRogueDashTrail(player, origin, behind);
        teleportPlayer(player, behind);
        swing(player);
        // For example, 3 marks give 20 + 13.5 = 33.5. If the target is at or below 35% health,
        // this becomes × 1.35 = 45.225. The last chance argument reaches its 0.75 cap at 4 marks.
        float damage = 20.0F + markStacks * 4.5F;
        if (markStacks >= 3 && target.getHealth() <= target.getMaxHealth() * 0.35F) {
            damage *= 1.35F;
        }
        rogueDamage(player, target, damage, false, 0.25F + markStacks * 0.15F, 0.50F + markStacks * 0.20F,
                Math.min(0.75F, 0.25F + markStacks * 0.15F));
        spawnRogueExecutionVfx(player, target, markStacks);
        WelveniaLegacyVfx.emit(player, Skill.ROGUE_ASSASSINATION, 1,
                player.position().add(0.0D, 1.0D, 0.0D), rogueTargetCenter(target), 1.8F, 14,
                markStacks);
    }

    private static void clearRogueAssassination(ServerPlayer player) {
        player.getPersistentData().putInt("welvenia_rogue_assassination_target", 0);
        player.getPersistentData().putLong("welvenia_rogue_assassination_at", 0L);
    }

    private static void updateRogueWalkingSpeed(ServerPlayer player, long gameTime) {
        // 0.10 is the default player walking speed, used for anyone who is not a rogue.
        float desired = 0.10F;
        if (Welvenia.getJob(player) == Welvenia.Job.ROGUE) {
            int agility = getPassiveRank(player, Skill.ROGUE_AGILITY);
            if (agility == 1) {
                desired = 0.105F;
            } else if (agility >= 2) {
                desired = 0.112F;
            }

            if (gameTime < player.getPersistentData().getLongOr("welvenia_rogue_speed_until", 0L)) {
                // The timed buff only raises the speed, so it never lowers an agility bonus.
                desired = Math.max(desired, 0.132F);
            }
        }

        // The tolerance check avoids calling setWalkingSpeed and onUpdateAbilities, which resends
        // abilities to the client, when the speed already matches. An exact float comparison could
        // keep failing on tiny rounding differences.
        if (Math.abs(player.getAbilities().getWalkingSpeed() - desired) > 0.0001F) {
            player.getAbilities().setWalkingSpeed(desired);
            player.onUpdateAbilities();
        }
    }

    private static void updateRogueAttackSpeed(ServerPlayer player) {
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed == null) {
            return;
        }

        double bonus = 0.0D;
        if (Welvenia.getJob(player) == Welvenia.Job.ROGUE && Welvenia.isHoldingWelveniaDagger(player)) {
            int rogueLevel = Welvenia.getLevel(player);
            if (Skill.ROGUE_QUICK_SLASH.getRank(rogueLevel) >= 2) {
                bonus += 0.05D;
            }

            int mastery = getPassiveRank(player, Skill.ROGUE_DAGGER_MASTERY);
            if (mastery >= 1) {
                bonus += mastery >= 3 ? 0.12D : mastery == 2 ? 0.08D : 0.05D;
            }

            if (getPassiveRank(player, Skill.ROGUE_AGILITY) >= 2) {
                bonus += 0.05D;
            }
        }

        // The modifier always uses the same id, so each call replaces the previous bonus instead
        // of stacking. ADD_MULTIPLIED_TOTAL scales the final value: quick slash rank 2, mastery 3
        // and agility 2 give 0.05 + 0.12 + 0.05 = 0.22, which is ×1.22 attack speed.
        if (bonus > 0.0D) {
            attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(
                    ROGUE_ATTACK_SPEED_MODIFIER_ID, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            attackSpeed.removeModifier(ROGUE_ATTACK_SPEED_MODIFIER_ID);
        }
    }

    /**
     * Runs every tick for every player. The speed updates come before the job check so that they
     * also run for players who are not rogues.
     */
    private static void tickRogueSystems(ServerPlayer player) {
        long now = player.level().getGameTime();
        updateRogueAttackSpeed(player);
        updateRogueWalkingSpeed(player, now);

        // A player who is not a rogue has every rogue timer and chain zeroed. If they become a
        // rogue again, no old smoke, speed, evasion or chain state comes back.
        if (Welvenia.getJob(player) != Welvenia.Job.ROGUE) {
            clearRogueMark(player);
            clearRogueShadowFlurry(player);
            clearRogueAssassination(player);
            player.getPersistentData().putLong("welvenia_rogue_smoke_until", 0L);
            player.getPersistentData().putLong("welvenia_rogue_speed_until", 0L);
            player.getPersistentData().putLong("welvenia_rogue_evasion_until", 0L);
            player.getPersistentData().putLong("welvenia_rogue_shadow_edge_until", 0L);
            player.getPersistentData().putInt("welvenia_rogue_quick_chain_step", 0);
            player.getPersistentData().putLong("welvenia_rogue_quick_chain_expires", 0L);
            return;
        }

        // On death only the target-bound effects (mark, flurry, assassination) are cleared. The
        // timed buffs keep their absolute end tick and run out on their own.
        if (!player.isAlive()) {
            clearRogueMark(player);
            clearRogueShadowFlurry(player);
            clearRogueAssassination(player);
            return;
        }

        long quickChainExpires =
                player.getPersistentData().getLongOr("welvenia_rogue_quick_chain_expires", 0L);
        // An expiry of 0 means no chain is active. Otherwise the step resets once the game time
        // reaches the stored tick.
        if (quickChainExpires > 0L && now >= quickChainExpires) {
            player.getPersistentData().putInt("welvenia_rogue_quick_chain_step", 0);
            player.getPersistentData().putLong("welvenia_rogue_quick_chain_expires", 0L);
        }

        LivingEntity markedTarget = getRogueMarkedTarget(player, 48.0D);
        // Mark particles refresh every 10 ticks, and only while the mark has at least one stack
        // and the target is within 48 blocks.
        if (markedTarget != null && now % 10L == 0L) {
            int markStacks = getRogueMarkStacks(player, markedTarget);
            if (markStacks > 0) {
                spawnRogueMarkVfx(player, markedTarget, markStacks);
            }
        }

        // While smoke lasts, nearby aggro is cleared every 4 ticks within 6 blocks. Particles are
        // drawn every 8 ticks.
        if (now < player.getPersistentData().getLongOr("welvenia_rogue_smoke_until", 0L)) {
            if (now % 4L == 0L) {
                clearRogueSmokeAggro(player, 6.0D);
            }
            if (now % 8L == 0L) {
                particlesAt(player, player.position().add(0.0D, 0.8D, 0.0D),
                        ParticleTypes.CLOUD, 6);
                spawnRing(player, player.position(), 2.4D, ParticleTypes.PORTAL, 12);
            }
        }

        // A flurry step of 0 means no flurry. Steps 1 to 6 each land one hit, 3 ticks apart. If
        // step 1 lands at tick t, step 6 lands at t + 15.
        int flurryStep = player.getPersistentData().getIntOr("welvenia_rogue_shadow_flurry_step", 0);
        if (flurryStep > 0 &&
                now >= player.getPersistentData().getLongOr("welvenia_rogue_shadow_flurry_next", 0L)) {
            int targetId = player.getPersistentData().getIntOr("welvenia_rogue_shadow_flurry_target", 0);
            Entity entity = player.level().getEntity(targetId);
            // A missing, dead or out-of-range (over 12 blocks) target ends the flurry without a
            // hit. An unknown id fails the instanceof check the same way.
            if (entity instanceof LivingEntity living && living.isAlive() &&
                    player.distanceTo(living) <= 12.0F) {
                executeRogueShadowFlurryHit(player, living, flurryStep);
                if (flurryStep >= 6) {
                    clearRogueShadowFlurry(player);
                } else {
                    player.getPersistentData().putInt("welvenia_rogue_shadow_flurry_step",
                            flurryStep + 1);
                    player.getPersistentData().putLong("welvenia_rogue_shadow_flurry_next",
                            now + 3L);
                }
            } else {
                clearRogueShadowFlurry(player);
            }
        }

        int executionTargetId =
                player.getPersistentData().getIntOr("welvenia_rogue_assassination_target", 0);
        // A target id above 0 marks a pending assassination that fires at or after the stored
        // tick.
        if (executionTargetId > 0 &&
                now >= player.getPersistentData().getLongOr("welvenia_rogue_assassination_at", 0L)) {
            Entity entity = player.level().getEntity(executionTargetId);
            if (entity instanceof LivingEntity living && living.isAlive() &&
                    player.distanceTo(living) <= 12.0F) {
                executeRogueAssassination(player, living);
            }
            // This is cleared whether or not the hit landed, so an assassination is tried at most
            // once.
            clearRogueAssassination(player);
        }
    }

    private static int getHealerMasteryRank(ServerPlayer player) {
        return getPassiveRank(player, org.welvenia.welvenia.WelveniaSkills.Skill.HEALER_DIVINE_MASTERY);
    }

    /**
     * Mastery ranks 1, 2 and 3+ scale healing by 1.08, 1.16 and 1.25. Magic and soul equipment
     * multipliers then apply on top. Example: base 5.5 at rank 3 gives 6.875 before those
     * multipliers.
     */
    private static float healerHealingAmount(ServerPlayer player, float base) {
        int rank = getHealerMasteryRank(player);
        float masteryMult = 1.0F;
        if (rank == 1) masteryMult = 1.08F;
        else if (rank == 2) masteryMult = 1.16F;
        else if (rank >= 3) masteryMult = 1.25F;
        return base * masteryMult * WelveniaBalance.healingMultiplier(Welvenia.getMagic(player)) *
                WelveniaSoulEquipment.healing(player);
    }

    /**
     * Holy damage scales only with mastery (1.05, 1.10, 1.18), not with magic or equipment.
     * Example: base 8 at rank 2 gives 8.8.
     */
    private static float healerHolyDamage(ServerPlayer player, float base) {
        int rank = getHealerMasteryRank(player);
        float masteryMult = 1.0F;
        if (rank == 1) masteryMult = 1.05F;
        else if (rank == 2) masteryMult = 1.10F;
        else if (rank >= 3) masteryMult = 1.18F;
        return base * masteryMult;
    }

    /**
     * Returns the nearest other player inside a cone from the eye. minDot is the cosine of the
     * half-angle, so 0.78 is about 39 degrees. Aim is taken at chest height, one block above the
     * feet. Returns null if no player qualifies.
     */
    private static ServerPlayer getHealerAllyInFront(ServerPlayer player, double distance, double minDot,
            boolean injuredOnly) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer other : getPlayersAround(player, distance)) {
            if (other == player || (injuredOnly && other.getHealth() >= other.getMaxHealth())) continue;
            Vec3 point = other.position().add(0.0D, 1.0D, 0.0D);
            Vec3 delta = point.subtract(eye);
            double dist = delta.length();
            // A near-zero delta is skipped so it is never normalized.
            if (dist < 0.001D || dist > distance) continue;
            if (look.dot(delta.normalize()) < minDot) continue;
            if (dist < bestDistance) {
                best = other;
                bestDistance = dist;
            }
        }
        return best;
    }

    /**
     * Only Enemy instances in line of sight count. The inflated box is a cube, so the length check
     * trims its corners to a sphere. Ties go to the one closest to the player's position, not the
     * eye.
     */
    private static LivingEntity getHealerEnemyInFront(ServerPlayer player, double distance, double minDot) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        return player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(distance),
                        entity -> {
                            if (entity == player || !entity.isAlive() || !(entity instanceof Enemy) ||
                                    !player.hasLineOfSight(entity)) return false;
                            Vec3 delta = entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D)
                                    .subtract(eye);
                            if (delta.lengthSqr() < 0.001D || delta.length() > distance) return false;
                            return look.dot(delta.normalize()) >= minDot;
                        }).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * A line restore draws the larger heart burst plus a ring and spiral. The amount passed in is
     * still scaled by healerHealingAmount.
     */
    private static void healerRestore(ServerPlayer caster, ServerPlayer target, float amount, boolean line) {
        target.heal(healerHealingAmount(caster, amount));
        particlesAt(caster, target.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.HEART,
                line ? 12 : 5);
        if (line) {
            spawnHealerRingAt(caster, target.position(), 1.1D, 0.3D, 18, ParticleTypes.END_ROD);
            spawnHealerSpiral(caster, target.position(), 0.85D, 1.8D, 24, ParticleTypes.END_ROD);
        }
    }

    private static void healerHeal(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        ServerPlayer target = getHealerAllyInFront(player, 12.0D, 0.78D, true);
        // With no injured ally in the cone, the caster heals themselves.
        if (target == null) target = player;

        if (target != player) {
            spawnLineBetween(player, player.getEyePosition().add(horizontalLook(player).scale(0.4D)),
                    target.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.END_ROD, 0.28D);
        }
        healerRestore(player, target, rank >= 2 ? 7.5F : 5.5F, true);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 0.6D, 0.0D),
                target.position().add(0.0D, 0.6D, 0.0D), 1.1F, 16, rank);
    }

    private static void healerHolyLight(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        // Holy Light uses a narrow cone (0.965, about 15 degrees). It prefers an injured ally,
        // then an enemy, and otherwise only shows visuals. It never falls back to the caster.
        ServerPlayer ally = getHealerAllyInFront(player, 14.0D, 0.965D, true);
        if (ally != null) {
            spawnLineBetween(player, player.getEyePosition(), ally.position().add(0.0D, 1.0D, 0.0D),
                    ParticleTypes.END_ROD, 0.22D);
            WelveniaLegacyVfx.emit(player, skill, 1, player.getEyePosition(),
                    ally.position().add(0.0D, 1.0D, 0.0D), 0.7F, 12, 1);
            healerRestore(player, ally, rank >= 2 ? 6.0F : 4.0F, true);
        } else {
            LivingEntity enemy = getHealerEnemyInFront(player, 16.0D, 0.88D);
            if (enemy != null) {
                Vec3 point = enemy.position().add(0.0D, 1.0D, 0.0D);
                spawnLineBetween(player, player.getEyePosition(), point, ParticleTypes.END_ROD, 0.2D);
                spawnHealerCross(player, point, 0.75D, ParticleTypes.END_ROD);
                WelveniaLegacyVfx.emit(player, skill, 1, player.getEyePosition(), point, 0.7F, 12, 0);
                damageMagic(player, enemy, healerHolyDamage(player, rank >= 2 ? 8.0F : 6.0F), false);
            } else {
                WelveniaLegacyVfx.directed(player, skill, 1, 9.0D, 0.6F, 12, 0);
                spawnLineForward(player, 9.0D, ParticleTypes.END_ROD);
            }
        }
        showSkill(player, skill, rank);
    }

    private static void healerShield(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        ServerPlayer target = getHealerAllyInFront(player, 10.0D, 0.8D, false);
        if (target == null) target = player;
        
        float absorb = rank >= 2 ? 10.0F : 7.0F;
        absorb = healerHealingAmount(player, absorb);
        // Taking the max means a recast never stacks absorption or lowers a larger existing
        // shield. The duration is 160 or 120 ticks, which is 8 or 6 seconds at 20 ticks per
        // second.
        target.setAbsorptionAmount(Math.max(target.getAbsorptionAmount(), absorb));
        long now = player.level().getGameTime();
        target.getPersistentData().putLong("welvenia_healer_shield_until",
                now + (rank >= 2 ? 160L : 120L));
        target.getPersistentData().putInt("welvenia_healer_shield_rank", rank);
        
        spawnHealerDome(player, target.position(), 1.55D, ParticleTypes.END_ROD);
        particlesAt(player, target.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.END_ROD, 18);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 1, target.position().add(0.0D, 0.12D, 0.0D),
                1.55F, 20, rank);
    }

    private static void healerAreaHeal(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        double radius = rank >= 2 ? 7.5D : 6.0D;
        float amount = rank >= 2 ? 6.5F : 4.5F;
        for (ServerPlayer ally : getPlayersAround(player, radius)) {
            healerRestore(player, ally, amount, false);
            spawnHealerCross(player, ally.position().add(0.0D, 1.15D, 0.0D), 0.36D,
                    ParticleTypes.END_ROD);
        }
        spawnHealerRingAt(player, player.position(), radius * 0.55D, 0.15D, 28, ParticleTypes.END_ROD);
        spawnHealerRingAt(player, player.position(), radius, 0.35D, 42, ParticleTypes.END_ROD);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0D, 0.12D, 0.0D),
                (float) radius, 18, rank);
    }

    private static void healerBlessing(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        long now = player.level().getGameTime();
        // 300 or 220 ticks is 15 or 11 seconds. Each recast overwrites both end tick and rank, so
        // a rank 1 cast replaces a running rank 2 blessing.
        long duration = rank >= 2 ? 300L : 220L;
        for (ServerPlayer ally : getPlayersAround(player, 7.5D)) {
            ally.getPersistentData().putLong("welvenia_healer_blessing_until", now + duration);
            ally.getPersistentData().putInt("welvenia_healer_blessing_rank", rank);
            spawnHealerRingAt(player, ally.position(), 0.9D, 0.25D, 14, ParticleTypes.END_ROD);
        }
        spawnHealerSpiral(player, player.position(), 3.0D, 3.2D, 48, ParticleTypes.END_ROD);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0D, 0.12D, 0.0D),
                3.0F, 20, rank);
    }

    private static void healerCleanse(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int rank = skill.getRank(Welvenia.getLevel(player));
        ServerPlayer target = getHealerAllyInFront(player, 10.0D, 0.80D, false);
        if (target == null) target = player;
        
        // The effects are copied first because removeEffect changes the active-effect map while it
        // is being iterated. Every effect not flagged beneficial is removed, neutral ones
        // included.
        for (MobEffectInstance effect : List.copyOf(target.getActiveEffects())) {
            if (!effect.getEffect().value().isBeneficial()) target.removeEffect(effect.getEffect());
        }
        
        healerRestore(player, target, rank >= 2 ? 4.5F : 2.5F, true);
        // This flat 3-point absorption floor at rank 2 is not scaled by mastery.
        if (rank >= 2) target.setAbsorptionAmount(Math.max(target.getAbsorptionAmount(), 3.0F));
        
        spawnHealerPillar(player, target.position(), 2.8D, ParticleTypes.END_ROD);
        showSkill(player, skill, rank);
        WelveniaLegacyVfx.point(player, skill, 1, target.position().add(0.0D, 0.12D, 0.0D),
                1.3F, 16, rank);
    }

    /**
     * The field is anchored where it was cast and does not follow the player. Its 160-tick
     * countdown runs in tickHealerHealingField.
     */
    private static void healerHealingField(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        Vec3 origin = player.position();
        player.getPersistentData().putInt("welvenia_healer_healing_field_ticks", 160);
        player.getPersistentData().putDouble("welvenia_healer_healing_field_x", origin.x);
        player.getPersistentData().putDouble("welvenia_healer_healing_field_y", origin.y);
        player.getPersistentData().putDouble("welvenia_healer_healing_field_z", origin.z);
        spawnHealerRingAt(player, origin, 5.5D, 0.1D, 44, ParticleTypes.END_ROD);
        spawnHealerCross(player, origin.add(0.0D, 0.25D, 0.0D), 2.2D, ParticleTypes.END_ROD);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 0, origin.add(0.0D, 0.1D, 0.0D), 5.5F, 12, 0);
    }

    private static void healerJudgementLight(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        LivingEntity enemy = getHealerEnemyInFront(player, 18.0D, 0.76D);
        // The target point is fixed at cast time. A moving enemy can leave it before the 12-tick
        // delay ends. With no enemy, the point sits 9 blocks ahead horizontally.
        Vec3 target = enemy != null ? enemy.position() : player.position().add(horizontalLook(player).scale(9.0D));
        player.getPersistentData().putInt("welvenia_healer_judgement_ticks", 12);
        player.getPersistentData().putDouble("welvenia_healer_judgement_x", target.x);
        player.getPersistentData().putDouble("welvenia_healer_judgement_y", target.y);
        player.getPersistentData().putDouble("welvenia_healer_judgement_z", target.z);
        spawnHealerRingAt(player, target, 2.6D, 0.15D, 32, ParticleTypes.END_ROD);
        spawnHealerCross(player, target.add(0.0D, 0.25D, 0.0D), 1.5D, ParticleTypes.END_ROD);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 0, target.add(0.0D, 0.1D, 0.0D), 2.6F, 8, 0);
    }

    private static void healerSanctuary(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        Vec3 origin = player.position();
        // The sanctuary lasts 200 ticks and is anchored at the cast position.
        player.getPersistentData().putInt("welvenia_healer_sanctuary_ticks", 200);
        player.getPersistentData().putDouble("welvenia_healer_sanctuary_x", origin.x);
        player.getPersistentData().putDouble("welvenia_healer_sanctuary_y", origin.y);
        player.getPersistentData().putDouble("welvenia_healer_sanctuary_z", origin.z);
        spawnHealerDome(player, origin, 6.5D, ParticleTypes.END_ROD);
        spawnHealerRingAt(player, origin, 6.5D, 0.2D, 52, ParticleTypes.END_ROD);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 0, origin.add(0.0D, 0.1D, 0.0D), 6.5F, 12, 0);
    }

    private static void healerLifePrayer(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        player.getPersistentData().putInt("welvenia_healer_life_prayer_ticks", 30);
        spawnHealerRingAt(player, player.position(), 1.5D, 0.15D, 24, ParticleTypes.END_ROD);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("생명의 기도를 올립니다...").withStyle(ChatFormatting.YELLOW)), true);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 0, player.position().add(0.0D, 0.1D, 0.0D), 1.5F, 6, 0);
    }

    /**
     * The ward lasts 1200 ticks (60 seconds at 20 ticks per second). Recasting restarts it from
     * now instead of extending it.
     */
    private static void healerResurrection(ServerPlayer player, org.welvenia.welvenia.WelveniaSkills.Skill skill) {
        if (!prepareSkill(player, skill)) return;
        ServerPlayer target = getHealerAllyInFront(player, 12.0D, 0.76D, false);
        if (target == null) target = player;
        
        long now = player.level().getGameTime();
        target.getPersistentData().putLong("welvenia_healer_resurrection_until", now + 1200L);
        
        spawnHealerPillar(player, target.position(), 4.5D, ParticleTypes.END_ROD);
        spawnHealerSpiral(player, target.position(), 1.5D, 3.5D, 52, ParticleTypes.END_ROD);
        particlesAt(player, target.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.HEART, 14);
        
        target.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("부활의 인장이 새겨졌습니다. 60초 동안 치명적인 피해를 한 번 막습니다.").withStyle(ChatFormatting.GOLD)), true);
        showSkill(player, skill, 1);
        WelveniaLegacyVfx.point(player, skill, 1, target.position().add(0.0D, 0.1D, 0.0D), 1.6F, 24, 0);
    }

    /**
     * Finds the nearest living healer who has Saving Hand ranked and off cooldown. The distance
     * check turns the cubic search box into a sphere. Returns null when none qualifies.
     */
    private static ServerPlayer findSavingHandHealer(ServerPlayer dying, double radius) {
        ServerLevel level = dying.level();
        long now = level.getGameTime();
        ServerPlayer found = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer healer : level.getEntitiesOfClass(ServerPlayer.class, dying.getBoundingBox().inflate(radius),
                player -> player.isAlive() && Welvenia.getJob(player) == Welvenia.Job.HEALER)) {
            if (getPassiveRank(healer, org.welvenia.welvenia.WelveniaSkills.Skill.HEALER_SAVING_HAND) <= 0) continue;
            if (now < healer.getPersistentData().getLongOr("welvenia_healer_saving_hand_cooldown", 0L)) continue;
            double distance = healer.distanceTo(dying);
            if (distance <= radius && distance < bestDistance) {
                found = healer;
                bestDistance = distance;
            }
        }
        return found;
    }

    private static void tickHealerSystems(ServerPlayer player) {
        long now = player.level().getGameTime();
        // Buff visuals run for every job, because shields and blessings sit on whichever player
        // received them.
        tickHealerBuffVisuals(player, now);
        if (Welvenia.getJob(player) != Welvenia.Job.HEALER) return;
        // A dead healer has every zone countdown zeroed, so none of them resume after respawn.
        if (!player.isAlive()) {
            player.getPersistentData().putInt("welvenia_healer_healing_field_ticks", 0);
            player.getPersistentData().putInt("welvenia_healer_judgement_ticks", 0);
            player.getPersistentData().putInt("welvenia_healer_sanctuary_ticks", 0);
            player.getPersistentData().putInt("welvenia_healer_life_prayer_ticks", 0);
            return;
        }
        tickHealerHealingField(player);
        tickHealerJudgement(player);
        tickHealerSanctuary(player);
        tickHealerLifePrayer(player);
    }

    private static void tickHealerBuffVisuals(ServerPlayer player, long now) {
        // Each buff is active while game time is before its stored "until" tick. A missing key
        // reads as 0, so it is never active.
        if (now < player.getPersistentData().getLongOr("welvenia_healer_blessing_until", 0L) && now % 20L == 0L) {
            spawnHealerRingAt(player, player.position(), 0.75D, 1.55D, 8, ParticleTypes.END_ROD);
        }
        if (now < player.getPersistentData().getLongOr("welvenia_healer_shield_until", 0L) && now % 10L == 0L) {
            spawnHealerRingAt(player, player.position(), 1.05D, 0.85D, 10, ParticleTypes.END_ROD);
        }
        if (now < player.getPersistentData().getLongOr("welvenia_healer_resurrection_until", 0L) && now % 20L == 0L) {
            particlesAt(player, player.position().add(0.0D, 1.2D, 0.0D), ParticleTypes.END_ROD, 3);
        }
    }

    private static void tickHealerHealingField(ServerPlayer player) {
        int remaining = player.getPersistentData().getIntOr("welvenia_healer_healing_field_ticks", 0);
        if (remaining <= 0) {
            return;
        }
        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_healer_healing_field_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_healer_healing_field_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_healer_healing_field_z", player.getZ())
        );
        if (remaining % 10 == 0) {
            // Ring radius pulses over the 160-tick field duration
            double breath = 4.6D + Math.sin((1.0D - (double) remaining / 160.0D) * Math.PI * 6.0D) * 0.55D;
            spawnHealerRingAt(player, center, breath, 0.10D, 28, ParticleTypes.END_ROD);
        }
        if (remaining % 20 == 0) {
            WelveniaLegacyVfx.point(player, Skill.HEALER_HEALING_FIELD, 3, center.add(0.0D, 0.1D, 0.0D), 5.5F, 14, remaining / 20);
            for (ServerPlayer ally : getPlayersAroundPoint(player, center, 5.5D)) {
                healerRestore(player, ally, 1.75F, false);
            }
            spawnHealerCross(player, center.add(0.0D, 0.25D, 0.0D), 1.4D, ParticleTypes.END_ROD);
        }
        // The counter drops only after this tick's effects. Starting from 160, heals land at 160,
        // 140 … 20, which is eight pulses. A count of 0 never pulses because of the early return.
        player.getPersistentData().putInt("welvenia_healer_healing_field_ticks", remaining - 1);
    }

    private static void tickHealerJudgement(ServerPlayer player) {
        int remaining = player.getPersistentData().getIntOr("welvenia_healer_judgement_ticks", 0);
        if (remaining <= 0) {
            return;
        }
        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_healer_judgement_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_healer_judgement_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_healer_judgement_z", player.getZ())
        );
        if (remaining % 2 == 0) {
            spawnHealerRingAt(player, center, 2.4D, 0.15D, 18, ParticleTypes.END_ROD);
        }
        // The light strikes once, four ticks before the effect runs out
        if (remaining == 4) {
            WelveniaLegacyVfx.point(player, Skill.HEALER_JUDGEMENT_LIGHT, 1, center.add(0.0D, 0.1D, 0.0D), 2.8F, 14, 0);
            spawnHealerPillar(player, center, 7.0D, ParticleTypes.END_ROD);
            spawnHealerRingAt(player, center, 3.0D, 0.25D, 38, ParticleTypes.END_ROD);
            for (LivingEntity enemy : getEnemiesAroundPoint(player, center, 2.8D)) {
                damageMagic(player, enemy, healerHolyDamage(player, 12.0F), false);
            }
            for (ServerPlayer ally : getPlayersAroundPoint(player, center, 2.8D)) {
                healerRestore(player, ally, 3.0F, false);
            }
        }
        player.getPersistentData().putInt("welvenia_healer_judgement_ticks", remaining - 1);
    }

    private static void tickHealerSanctuary(ServerPlayer player) {
        int remaining = player.getPersistentData().getIntOr("welvenia_healer_sanctuary_ticks", 0);
        if (remaining <= 0) {
            return;
        }
        Vec3 center = new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_healer_sanctuary_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_healer_sanctuary_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_healer_sanctuary_z", player.getZ())
        );
        if (remaining % 10 == 0) {
            spawnHealerRingAt(player, center, 6.5D, 0.15D, 38, ParticleTypes.END_ROD);
            // This is nested in the 10-tick check, so the inner ring appears only every 20 ticks.
            if (remaining % 20 == 0) {
                spawnHealerRingAt(player, center, 4.2D, 1.4D, 28, ParticleTypes.END_ROD);
            }
        }
        if (remaining % 20 == 0) {
            WelveniaLegacyVfx.point(player, Skill.HEALER_SANCTUARY, 3, center.add(0.0D, 0.1D, 0.0D), 6.5F, 14, remaining / 20);
            long now = player.level().getGameTime();
            for (ServerPlayer ally : getPlayersAroundPoint(player, center, 6.5D)) {
                healerRestore(player, ally, 2.0F, false);
                // The 30-tick window outlasts the 20-tick pulse interval, so protection stays
                // unbroken while an ally remains inside. It lapses 30 ticks after the last pulse
                // that reached them.
                ally.getPersistentData().putLong("welvenia_healer_sanctuary_protect_until", now + 30L);
            }
            for (LivingEntity enemy : getEnemiesAroundPoint(player, center, 6.5D)) {
                damageMagic(player, enemy, healerHolyDamage(player, 2.5F), true);
            }
        }
        player.getPersistentData().putInt("welvenia_healer_sanctuary_ticks", remaining - 1);
    }

    private static void tickHealerLifePrayer(ServerPlayer player) {
        int remaining = player.getPersistentData().getIntOr("welvenia_healer_life_prayer_ticks", 0);
        if (remaining <= 0) {
            return;
        }
        if (remaining % 6 == 0) {
            // The progress step (30 - remaining) / 6 and the radius formula assume a 30-tick
            // start. That gives steps 0 to 4 and a radius growing from 0.8 at 30 to 2.72 at 6.
            WelveniaLegacyVfx.point(player, Skill.HEALER_LIFE_PRAYER, 3, player.position().add(0.0D, 0.1D, 0.0D), 1.5F, 6, (30 - remaining) / 6);
            double radius = 0.8D + (double) (30 - remaining) * 0.08D;
            spawnHealerRingAt(player, player.position(), radius, 0.20D, 22, ParticleTypes.END_ROD);
            // The spiral is capped at 1.8 blocks while the ring keeps widening.
            spawnHealerSpiral(player, player.position(), Math.min(1.8D, radius), 2.4D, 18, ParticleTypes.END_ROD);
        }
        // The closing burst fires on the last counted tick, before the counter reaches 0.
        if (remaining == 1) {
            WelveniaLegacyVfx.point(player, Skill.HEALER_LIFE_PRAYER, 1, player.position().add(0.0D, 0.1D, 0.0D), 8.0F, 20, 6);
            spawnHealerPillar(player, player.position(), 5.0D, ParticleTypes.END_ROD);
            spawnHealerRingAt(player, player.position(), 8.0D, 0.25D, 56, ParticleTypes.END_ROD);
            for (ServerPlayer ally : getPlayersAround(player, 8.0D)) {
                // The caster gets 12 and other players get 8, and the caster is matched only if
                // getPlayersAround returns them.
                healerRestore(player, ally, ally == player ? 12.0F : 8.0F, true);
                // Absorption is only raised to 4, never lowered if the ally already has more.
                ally.setAbsorptionAmount(Math.max(ally.getAbsorptionAmount(), 4.0F));
            }
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("기도에 생명이 응답했습니다.")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)), true);
        }
        player.getPersistentData().putInt("welvenia_healer_life_prayer_ticks", remaining - 1);
    }

    public static float getDruidOutgoingDamageMultiplier(ServerPlayer player) {
        return WelveniaDruid.outgoing(player);
    }

    public static float getDruidIncomingDamageMultiplier(ServerPlayer player) {
        return WelveniaDruid.incoming(player);
    }

    public static double getDruidCritChanceBonus(ServerPlayer player) {
        return WelveniaDruid.critBonus(player);
    }

    public static int getDruidFormForHud(ServerPlayer player) {
        return WelveniaDruid.form(player);
    }

    public static int getDruidFormRemainingTicks(ServerPlayer player) {
        return WelveniaDruid.remainingTicks(player);
    }

    /**
     * These package-level methods let other classes in this package reach private helpers of this
     * class.
     */
    static boolean prepareDruidSkill(ServerPlayer player, Skill skill) {
        return prepareSkill(player, skill);
    }

    static void showDruidSkill(ServerPlayer player, Skill skill, int warmupTicks) {
        showSkill(player, skill, warmupTicks);
    }

    static void damageDruidMagic(ServerPlayer player, LivingEntity target, float baseDamage) {
        damageMagic(player, target, baseDamage, true);
    }

    /**
     * A lifetime of 0 or less skips setVisualLifetime, so the visual stays until it is discarded.
     */
    private static WelveniaStaticVisualEntity spawnDruidStaticVisual(ServerPlayer player, Item item, Vec3 position, float yaw, int lifetimeTicks) {
        ServerLevel level = player.level();
        WelveniaStaticVisualEntity visual = new WelveniaStaticVisualEntity(Welvenia.DRUID_VISUAL_ENTITY.get(), level);
        visual.setPos(position.x, position.y, position.z);
        visual.setYRot(yaw);
        visual.setItem(new ItemStack(item));
        visual.setNeverPickUp();
        visual.setUnlimitedLifetime();
        visual.setNoGravity(true);
        visual.setDeltaMovement(Vec3.ZERO);
        if (lifetimeTicks > 0) {
            visual.setVisualLifetime(lifetimeTicks);
        }
        level.addFreshEntity(visual);
        return visual;
    }

    private static WelveniaStaticVisualEntity getDruidVisual(ServerPlayer player, String key) {
        int id = player.getPersistentData().getIntOr(key, -1);
        if (id < 0) {
            return null;
        }
        // Entity ids are runtime numbers for this level only. The type and alive check keeps a
        // stored id from matching an unrelated entity.
        if (player.level().getEntity(id) instanceof WelveniaStaticVisualEntity visual && visual.isAlive()) {
            return visual;
        }
        // Stale id: the visual is gone, so forget it
        player.getPersistentData().remove(key);
        return null;
    }

    /**
     * The key is removed even when no live visual was found.
     */
    private static void discardDruidVisual(ServerPlayer player, String key) {
        WelveniaStaticVisualEntity visual = getDruidVisual(player, key);
        if (visual != null) {
            visual.discard();
        }
        player.getPersistentData().remove(key);
    }

    public static void onNecromancerKill(ServerPlayer player, LivingEntity victim) {
        // Kills of necromancer soldiers never grant essence or leave a corpse.
        if (!isNecromancerLineJob(Welvenia.getJob(player)) || isNecromancerSoldier(victim)) {
            return;
        }
        int previous = player.getPersistentData().getIntOr("welvenia_necro_essence", 0);
        // Essence is capped at 5. A kill at the cap still refreshes the corpse but adds nothing.
        int essence = Math.min(5, previous + 1);
        player.getPersistentData().putInt("welvenia_necro_essence", essence);
        Vec3 corpse = victim.position();
        long now = player.level().getGameTime();
        player.getPersistentData().putDouble("welvenia_necro_corpse_x", corpse.x);
        player.getPersistentData().putDouble("welvenia_necro_corpse_y", corpse.y);
        player.getPersistentData().putDouble("welvenia_necro_corpse_z", corpse.z);
        // The corpse can be used for 30 seconds, which is 600 ticks from the kill.
        player.getPersistentData().putLong("welvenia_necro_corpse_until", now + 30L * 20L);
        // Identity is recorded only for the NECROMANCER job and for Mob victims. Any other kill
        // clears the previous identity, so an older corpse's type cannot be stored against this
        // one.
        if (Welvenia.getJob(player) == Welvenia.Job.NECROMANCER && victim instanceof Mob) {
            player.getPersistentData().putString("welvenia_necro_corpse_type", EntityType.getKey(victim.getType()).toString());
            player.getPersistentData().putString("welvenia_necro_corpse_name", WelveniaText.original(victim.getName()));
            // Power is max health rounded, with a floor of 1. For example, 19.6 gives 20.
            player.getPersistentData().putInt("welvenia_necro_corpse_power", Math.max(1, Math.round(victim.getMaxHealth())));
        } else {
            clearRecentNecromancerCorpseIdentity(player);
        }
        // Only one corpse visual exists per player. The previous one is discarded before the new
        // one is spawned.
        discardDruidVisual(player, "welvenia_necro_corpse_visual");
        WelveniaStaticVisualEntity corpseVisual = spawnDruidStaticVisual(player, Welvenia.NECRO_BONE_PILE_VISUAL.get(), corpse, player.getYRot(), 30 * 20);
        player.getPersistentData().putInt("welvenia_necro_corpse_visual", corpseVisual.getId());
        // The gain message appears only when essence actually rose, so not at the cap.
        if (essence > previous) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("사령 정수 +1  [" + essence + "/5]")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD)), true);
        }
        if (Welvenia.getJob(player) == Welvenia.Job.NECROMANCER) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[사령 귀속 가능] " + victim.getName().getString() + "  · 30초 안에 사령 귀속 사용")
                    .withStyle(ChatFormatting.DARK_PURPLE)), true);
        }
    }

    public static int getNecromancerEssence(ServerPlayer player) {
        // The value is clamped to 0 to 5 whatever is stored, and is 0 for any job outside the
        // necromancer line.
        return isNecromancerLineJob(Welvenia.getJob(player))
                ? Math.max(0, Math.min(5, player.getPersistentData().getIntOr("welvenia_necro_essence", 0)))
                : 0;
    }

    public static int getNecromancerMinionCount(ServerPlayer player) {
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER) {
            return 0;
        }
        ServerLevel level = player.level();
        int count = 0;
        for (String key : necroMinionKeys()) {
            // Here an id of 0 or less means an empty slot. Stale ids are skipped but not removed.
            int id = player.getPersistentData().getIntOr(key, 0);
            Entity entity = id <= 0 ? null : level.getEntity(id);
            if (entity instanceof Mob mob && mob.isAlive() && isNecromancerSoldier(mob)) {
                count++;
            }
        }
        return count;
    }

    private static boolean consumeNecromancerEssence(ServerPlayer player, int amount) {
        int essence = getNecromancerEssence(player);
        if (essence < amount) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("사령 정수가 부족합니다.  [" + essence + "/" + amount + "]")
                    .withStyle(ChatFormatting.DARK_RED)), true);
            return false;
        }
        // Essence is deducted only on success. A failed check leaves it unchanged.
        player.getPersistentData().putInt("welvenia_necro_essence", essence - amount);
        return true;
    }

    private static boolean hasRecentNecromancerCorpse(ServerPlayer player) {
        return player.level().getGameTime() < player.getPersistentData().getLongOr("welvenia_necro_corpse_until", 0L);
    }

    /**
     * Each missing coordinate falls back to the player's current position separately.
     */
    private static Vec3 getRecentNecromancerCorpse(ServerPlayer player) {
        return new Vec3(
                player.getPersistentData().getDoubleOr("welvenia_necro_corpse_x", player.getX()),
                player.getPersistentData().getDoubleOr("welvenia_necro_corpse_y", player.getY()),
                player.getPersistentData().getDoubleOr("welvenia_necro_corpse_z", player.getZ())
        );
    }

    private static String necroArmyTypeKey(int slot) {
        return "welvenia_necro_army_" + slot + "_type";
    }

    private static String necroArmyNameKey(int slot) {
        return "welvenia_necro_army_" + slot + "_name";
    }

    private static String necroArmyPowerKey(int slot) {
        return "welvenia_necro_army_" + slot + "_power";
    }

    /**
     * A slot counts as occupied only when its type string is non-blank. Name and power are not
     * checked.
     */
    private static int getNecromancerStoredSoldierCount(ServerPlayer player) {
        int count = 0;
        for (int slot = 1; slot <= 12; slot++) {
            if (!player.getPersistentData().getStringOr(necroArmyTypeKey(slot), "").isBlank()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Slots run from 1 to 12. This returns -1 when all are taken.
     */
    private static int firstEmptyNecromancerArmySlot(ServerPlayer player) {
        for (int slot = 1; slot <= 12; slot++) {
            if (player.getPersistentData().getStringOr(necroArmyTypeKey(slot), "").isBlank()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * This returns false when no corpse identity is recorded or every slot is full. The name falls
     * back to the type, and power to 20 with a floor of 1.
     */
    private static boolean storeRecentNecromancerSoldier(ServerPlayer player) {
        String type = player.getPersistentData().getStringOr("welvenia_necro_corpse_type", "");
        if (type.isBlank()) {
            return false;
        }
        int slot = firstEmptyNecromancerArmySlot(player);
        if (slot < 1) {
            return false;
        }
        String name = player.getPersistentData().getStringOr("welvenia_necro_corpse_name", type);
        int power = Math.max(1, player.getPersistentData().getIntOr("welvenia_necro_corpse_power", 20));
        player.getPersistentData().putString(necroArmyTypeKey(slot), type);
        player.getPersistentData().putString(necroArmyNameKey(slot), name);
        player.getPersistentData().putInt(necroArmyPowerKey(slot), power);
        return true;
    }

    private static void clearNecromancerStoredArmy(ServerPlayer player) {
        for (int slot = 1; slot <= 12; slot++) {
            player.getPersistentData().remove(necroArmyTypeKey(slot));
            player.getPersistentData().remove(necroArmyNameKey(slot));
            player.getPersistentData().remove(necroArmyPowerKey(slot));
        }
    }

    private static void clearRecentNecromancerCorpseIdentity(ServerPlayer player) {
        player.getPersistentData().remove("welvenia_necro_corpse_type");
        player.getPersistentData().remove("welvenia_necro_corpse_name");
        player.getPersistentData().remove("welvenia_necro_corpse_power");
    }

    public static boolean isNecromancerSoldier(Entity entity) {
        return entity != null && entity.entityTags().contains("welvenia_necro_soldier");
    }

    static String necromancerSoldierOwner(Entity entity) {
        return entity.getPersistentData().getStringOr("welvenia_necro_soldier_owner", "");
    }

    /**
     * A soldier is active only if it has the soldier tag, its owner UUID matches this player, and
     * its id is in one of the player's minion slots.
     */
    static boolean isActiveNecromancerSoldier(ServerPlayer player, Entity entity) {
        if (!isNecromancerSoldier(entity) || !necroOwnerMatches(player, entity)) {
            return false;
        }
        String[] keys = necroMinionKeys();
        for (String key : keys) {
            if (player.getPersistentData().getIntOr(key, 0) == entity.getId()) {
                return true;
            }
        }
        return false;
    }

    private static boolean necroOwnerMatches(ServerPlayer player, Entity entity) {
        return player.getStringUUID().equals(necromancerSoldierOwner(entity));
    }

    /**
     * Only the stored ids are forgotten. The soldier entities themselves are left in the world.
     */
    static void clearNecromancerDeployment(ServerPlayer player) {
        for (String key : necroMinionKeys()) {
            player.getPersistentData().remove(key);
        }
        player.getPersistentData().putLong("welvenia_necro_minion_until", 0L);
    }

    /**
     * This returns the first Enemy in the order getTargetsInFront yields. Other living targets are
     * skipped.
     */
    private static LivingEntity getNearestNecromancerEnemyInFront(ServerPlayer player, double range, double radius) {
        for (LivingEntity candidate : getTargetsInFront(player, range, radius)) {
            if (candidate instanceof Enemy) {
                return candidate;
            }
        }
        return null;
    }

    private static Vec3 getNecromancerGroundTarget(ServerPlayer player, double range) {
        // The search reaches 2 blocks past range with a narrow radius, so an enemy just beyond
        // range can still be targeted. Otherwise the point lies range blocks ahead horizontally.
        LivingEntity enemy = getNearestNecromancerEnemyInFront(player, range + 2.0D, 0.5D);
        if (enemy != null) {
            return enemy.position();
        }
        return player.position().add(horizontalLook(player).scale(range));
    }

    private static void undertakerFuneralScythe(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        swing(player);
        Vec3 front = horizontalLook(player);
        Vec3 sweepCenter = player.position().add(front.scale(2.0D));
        spawnNecromancerScytheSweep(player, sweepCenter, front, 3);
        int hits = 0;
        for (LivingEntity target : getTargetsInFront(player, 4.8D, 0.30D)) {
            if (!(target instanceof Enemy)) {
                continue;
            }
            damageMagic(player, target, 3.2F, true);
            Vec3 push = target.position().subtract(player.position());
            // Targets almost on top of the caster are not pushed, which avoids normalizing a
            // near-zero vector.
            if (push.lengthSqr() > 0.01D) {
                Vec3 horizontal = new Vec3(push.x, 0.0D, push.z);
                if (horizontal.lengthSqr() > 0.01D) {
                    Vec3 knocked = horizontal.normalize().scale(0.35D);
                    // Push is 0.35 horizontally plus a 0.08 upward lift, added to the current
                    // motion.
                    target.setDeltaMovement(target.getDeltaMovement().add(knocked.x, 0.08D, knocked.z));
                }
            }
            // At most five enemies are hit per sweep
            if (++hits >= 5) {
                break;
            }
        }
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D), sweepCenter.add(0.0D, 1.0D, 0.0D), 1.7F, 14, 0);
    }

    private static void undertakerTombstone(ServerPlayer player, Skill skill) {
        double groundRange = 5.5D;
        Vec3 target = getNecromancerGroundTarget(player, groundRange);
        if (!prepareSkill(player, skill)) {
            return;
        }
        // The tombstone visual lasts 5 seconds, which is 100 ticks.
        spawnDruidStaticVisual(player, Welvenia.NECRO_TOMBSTONE_VISUAL.get(), target, player.getYRot(), 5 * 20);
        spawnRing(player, target, 2.8D, ParticleTypes.PORTAL, 14);
        for (LivingEntity enemy : getEnemiesAroundPoint(player, target, 3.1D)) {
            damageMagic(player, enemy, 3.8F, false);
            // Slowness lasts 70 ticks at amplifier 1, which is level II, with no particles but
            // with an icon.
            enemy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 1, false, false, true));
        }
        WelveniaLegacyVfx.point(player, skill, 1, target.add(0.0D, 0.08D, 0.0D), 2.8F, 24, 0);
    }

    private static void undertakerCoffinChain(ServerPlayer player, Skill skill) {
        // Aiming is checked before prepareSkill, so a cast with no target returns before
        // prepareSkill runs.
        LivingEntity target = getNearestNecromancerEnemyInFront(player, 9.0D, 0.58D);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("관에 가둘 대상을 조준해야 합니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        damageMagic(player, target, 4.4F, true);
        // Slowness amplifier 4 is level V, and 65 ticks is about 3.25 seconds.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 65, 4, false, false, true));
        Vec3 targetPos = target.position();
        spawnDruidStaticVisual(player, Welvenia.NECRO_COFFIN_VISUAL.get(), targetPos, target.getYRot(), 66);
        spawnNecromancerChainCage(player, targetPos, 66);
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D), targetPos.add(0.0D, 1.0D, 0.0D), 1.1F, 22, 0);
    }

    private static void undertakerFuneralBell(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        spawnDruidStaticVisual(player, Welvenia.NECRO_BELL_VISUAL.get(), player.position().add(0.0D, 2.0D, 0.0D), player.getYRot(), 42);
        // The ring, the damage radius and the point effect all share the 5.8 radius.
        spawnRing(player, player.position(), 5.8D, ParticleTypes.PORTAL, 24);
        for (LivingEntity enemy : getEnemiesAroundPoint(player, player.position(), 5.8D)) {
            damageMagic(player, enemy, 3.6F, false);
            enemy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2, false, false, true));
            spawnDruidStaticVisual(player, Welvenia.NECRO_SOUL_ORB_VISUAL.get(), enemy.position().add(0.0D, 1.35D, 0.0D), enemy.getYRot(), 26);
        }
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0D, 0.08D, 0.0D), 5.8F, 22, 0);
    }

    private static void wraithForm(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        Vec3 start = player.position();
        Vec3 forward = horizontalLook(player);
        Vec3 vec = start.add(forward.scale(4.5D));
        // Trail orbs sit at 0.9, 1.8, 2.7 and 3.6 along the dash. Their lifetimes grow from 20 to
        // 26 ticks, so the farther orbs linger longer.
        for (int i = 1; i <= 4; ++i) {
            Vec3 trail = start.add(forward.scale(i * 0.9D)).add(0.0D, 0.9D, 0.0D);
            spawnDruidStaticVisual(player, Welvenia.NECRO_SOUL_ORB_VISUAL.get(), trail, player.getYRot(), 18 + i * 2);
        }
        // Damage lands before the teleport. The sphere at 2.2 with radius 2.7 spans the path from
        // just behind the start to past the 4.5 end point.
        for (LivingEntity enemy : getEnemiesAroundPoint(player, start.add(forward.scale(2.2D)), 2.7D)) {
            damageMagic(player, enemy, 2.6F, true);
        }
        teleportPlayer(player, vec);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 80, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 80, 1, false, false, false));
        spawnRing(player, player.position(), 1.4D, ParticleTypes.PORTAL, 16);
        WelveniaLegacyVfx.emit(player, skill, 1, start.add(0.0D, 0.8D, 0.0D), player.position().add(0.0D, 0.8D, 0.0D), 1.2F, 16, 0);
    }

    private static void wraithSoulBolt(ServerPlayer player, Skill skill) {
        LivingEntity target = getNearestNecromancerEnemyInFront(player, 13.0D, 0.68D);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("혼령탄을 보낼 적을 조준해야 합니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }

        Vec3 start = player.getEyePosition().add(0.0D, -0.2D, 0.0D);
        // The bolt ends at 55% of the target's height. Its start is 0.2 below the caster's eyes.
        Vec3 end = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        spawnNecromancerSoulPath(player, start, end, 7, 20);
        damageMagic(player, target, 5.0F, true);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 35, 0, false, false, true));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.65F, 14, 0);
    }

    private static void wraithGhostHands(ServerPlayer player, Skill skill) {
        // The ground target is taken before prepareSkill and is used without a null check.
        Vec3 center = getNecromancerGroundTarget(player, 6.5D);
        if (!prepareSkill(player, skill)) {
            return;
        }
        // The visual radius is 4.0 while damage reaches 4.1, so enemies at the visible edge are
        // still hit.
        spawnNecromancerGhostHands(player, center, 4.0D, 75);
        for (LivingEntity enemy : getEnemiesAroundPoint(player, center, 4.1D)) {
            damageMagic(player, enemy, 4.2F, true);
            enemy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 4, false, false, true));
        }
        WelveniaLegacyVfx.point(player, skill, 1, center.add(0.0D, 0.08D, 0.0D), 4.0F, 24, 0);
    }

    private static void wraithSoulReap(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }

        Vec3 forward = horizontalLook(player);
        Vec3 center = player.position().add(forward.scale(2.7D));
        spawnNecromancerScytheSweep(player, center, forward, 5);
        // This counts targets hit, not targets killed. Only Enemy targets count, and at most 6 are
        // damaged.
        int kills = 0;
        // The cone is narrow, with a 0.18 threshold, but long at 6.8.
        for (LivingEntity target : getTargetsInFront(player, 6.8D, 0.18D)) {
            if (!(target instanceof Enemy)) {
                continue;
            }
            damageMagic(player, target, 5.8F, true);
            spawnDruidStaticVisual(player, Welvenia.NECRO_SOUL_ORB_VISUAL.get(), target.position().add(0.0D, 1.35D, 0.0D), target.getYRot(), 22);
            ++kills;
            if (kills >= 6) {
                break;
            }
        }

        if (kills > 0) {
            // The heal is 0.9 per target hit, capped at 5. For example, 6 hits give 5.4, which is
            // capped to 5.
            player.heal(Math.min(5.0F, kills * 0.9F));
            // One hit shows 3 hearts, and six hits reach the cap of 8.
            particlesAt(player, player.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.HEART, Math.min(8, kills + 2));
        }
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0D, 1.0D, 0.0D), center.add(0.0D, 1.0D, 0.0D), 2.0F, 16, 0);
    }

    private static void necromancerRaiseBones(ServerPlayer player, Skill skill) {
        if (!hasRecentNecromancerCorpse(player)) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("귀속할 최근 시체가 없습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }

        String corpseModelId = player.getPersistentData().getStringOr("welvenia_necro_corpse_type", "");
        // A recent corpse with a blank type cannot become a soldier.
        if (corpseModelId.isBlank()) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("이 대상은 사령 병사로 귀속할 수 없습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        Vec3 corpse = getRecentNecromancerCorpse(player);
        // The corpse must lie within 18 blocks of the player.
        if (corpse.distanceTo(player.position()) > 18.0D) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("시체의 흔적이 너무 멀리 있습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        // Storage holds at most 12 soldiers.
        if (getNecromancerStoredSoldierCount(player) >= 12) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("사령 군단 저장소가 가득 찼습니다.  [12/12]").withStyle(net.minecraft.ChatFormatting.RED)), true);
            return;
        }
        if (getNecromancerEssence(player) < 1) {
            consumeNecromancerEssence(player, 1);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }
        consumeNecromancerEssence(player, 1);
        // The soldier name must be read before clearRecentNecromancerCorpseIdentity below. It
        // falls back to the model id when no name was stored.
        String soldierName = player.getPersistentData().getStringOr("welvenia_necro_corpse_name", corpseModelId);
        if (!storeRecentNecromancerSoldier(player)) {
            return;
        }
        discardDruidVisual(player, "welvenia_necro_corpse_visual");
        // A zero deadline is what tickNecromancerSystems treats as no corpse trace.
        player.getPersistentData().putLong("welvenia_necro_corpse_until", 0L);
        clearRecentNecromancerCorpseIdentity(player);
        spawnNecromancerGhostHands(player, corpse, 2.4D, 36);
        spawnNecromancerSoulPath(player, corpse.add(0.0D, 0.8D, 0.0D), player.position().add(0.0D, 1.1D, 0.0D), 6, 24);
        // The count is read after storing, so it includes the new soldier.
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[사령 귀속] " + soldierName + "  [" + getNecromancerStoredSoldierCount(player) + "/12]").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE, net.minecraft.ChatFormatting.BOLD)), true);
        WelveniaLegacyVfx.emit(player, skill, 1, corpse.add(0.0D, 0.8D, 0.0D), player.position().add(0.0D, 1.1D, 0.0D), 1.6F, 24, 0);
    }

    private static void necromancerCorpseExplosion(ServerPlayer player, Skill skill) {
        if (getNecromancerEssence(player) < 1) {
            consumeNecromancerEssence(player, 1);
            return;
        }
        if (!hasRecentNecromancerCorpse(player)) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("최근에 남은 시체의 흔적이 없습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        Vec3 corpse = getRecentNecromancerCorpse(player);
        if (corpse.distanceTo(player.position()) > 18.0D) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("시체의 흔적이 너무 멀리 있습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }

        if (!prepareSkill(player, skill)) {
            return;
        }
        consumeNecromancerEssence(player, 1);
        discardDruidVisual(player, "welvenia_necro_corpse_visual");
        player.getPersistentData().putLong("welvenia_necro_corpse_until", 0L);
        clearRecentNecromancerCorpseIdentity(player);
        spawnDruidStaticVisual(player, Welvenia.NECRO_BONE_PILE_VISUAL.get(), corpse, player.getYRot(), 22);
        spawnNecromancerGhostHands(player, corpse, 3.8D, 26);
        for (int i = 0; i < 6; ++i) {
            // Six orbs sit 60 degrees apart at radius 1.3. Heights alternate between 0.8 and 1.25,
            // and each orb flies outward to about radius 3.1.
            double angle = Math.PI * 2.0D * i / 6.0D;
            Vec3 orbit = corpse.add(Math.cos(angle) * 1.3D, 0.8D + (i % 2) * 0.45D, Math.sin(angle) * 1.3D);
            spawnDruidStaticVisual(player, Welvenia.NECRO_SOUL_ORB_VISUAL.get(), corpse.add(0.0D, 0.4D, 0.0D), (float) Math.toDegrees(angle), 22)
                    .setSoulFlight(corpse.add(0.0D, 0.4D, 0.0D), orbit.add(Math.cos(angle) * 1.8D, 0.35D, Math.sin(angle) * 1.8D), 18, 0);
        }
        spawnRing(player, corpse, 4.4D, ParticleTypes.PORTAL, 32);
        for (LivingEntity enemy : getEnemiesAroundPoint(player, corpse, 4.5D)) {
            damageMagic(player, enemy, 9.0F, true);
            Vec3 push = enemy.position().subtract(corpse);
            // Enemies within 0.1 of the corpse, or straight above it, get no push. This keeps
            // normalize away from a near-zero vector.
            if (push.lengthSqr() > 0.01D) {
                Vec3 horizontal = new Vec3(push.x, 0.0D, push.z);
                if (horizontal.lengthSqr() > 0.01D) {
                    horizontal = horizontal.normalize().scale(0.65D);
                    // The push is 0.65 horizontally plus a fixed 0.22 upward, added to the current
                    // motion.
                    enemy.setDeltaMovement(enemy.getDeltaMovement().add(horizontal.x, 0.22D, horizontal.z));
                }
            }
        }
        WelveniaLegacyVfx.point(player, skill, 1, corpse.add(0.0D, 0.10D, 0.0D), 4.5F, 22, 0);
    }

    private static void necromancerLifeDrain(ServerPlayer player, Skill skill) {
        LivingEntity target = getNearestNecromancerEnemyInFront(player, 12.0D, 0.65D);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("생명력을 흡수할 적을 조준해야 합니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        if (!prepareSkill(player, skill)) {
            return;
        }
        // The target is kept by entity id and a 60-tick counter. tickNecromancerLifeDrain consumes
        // both later.
        player.getPersistentData().putInt("welvenia_necro_life_drain_target", target.getId());
        player.getPersistentData().putInt("welvenia_necro_life_drain_ticks", 60);
        spawnNecromancerSoulPath(player, target.position().add(0.0D, 1.1D, 0.0D), player.position().add(0.0D, 1.1D, 0.0D), 5, 18);
        WelveniaLegacyVfx.emit(player, skill, 0, target.position().add(0.0D, 1.1D, 0.0D), player.position().add(0.0D, 1.0D, 0.0D), 0.5F, 6, 0);
    }

    private static void necromancerArmyOfDead(ServerPlayer player, Skill skill) {
        // With minions out, this acts as a recall. It returns before the essence check and before
        // prepareSkill runs.
        if (getNecromancerMinionCount(player) > 0) {
            WelveniaLegacyVfx.point(player, skill, 3, player.position().add(0.0D, 0.08D, 0.0D), 3.5F, 18, 31);
            discardAllNecromancerMinions(player);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("사령 군단을 그림자 속으로 회수했습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        if (getNecromancerStoredSoldierCount(player) <= 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("저장된 사령 병사가 없습니다. 적을 처치한 뒤 '사령 귀속'을 사용하세요.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
            return;
        }
        if (getNecromancerEssence(player) < 3) {
            consumeNecromancerEssence(player, 3);
            return;
        }
        if (!prepareSkill(player, skill)) {
            return;
        }
        // Essence is spent before summoning, even when no soldier ends up spawning.
        consumeNecromancerEssence(player, 3);
        // At most 5 stored soldiers are summoned per cast.
        int spawned = summonNecromancerStoredSoldiers(player, 5);
        spawnDruidStaticVisual(player, Welvenia.NECRO_RITUAL_VISUAL.get(), player.position(), player.getYRot(), 55);
        spawnRing(player, player.position(), 4.0D, ParticleTypes.END_ROD, 24);
        if (spawned > 0) {
            WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0D, 0.08D, 0.0D), 4.0F, 24, spawned);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("망자의 군세가 응답합니다.  [" + spawned + "체]").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE, net.minecraft.ChatFormatting.BOLD)), true);
        } else {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("소환 가능한 사령 병사가 없습니다.").withStyle(net.minecraft.ChatFormatting.GRAY)), true);
        }
    }

    private static void necromancerDeathDominion(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) {
            return;
        }
        // Stored soldiers are summoned only when none are already out.
        if (getNecromancerMinionCount(player) <= 0 && getNecromancerStoredSoldierCount(player) > 0) {
            summonNecromancerStoredSoldiers(player, 5);
        }
        player.getPersistentData().putInt("welvenia_necro_dominion_ticks", 240);
        // The previous ritual visual is discarded first, so the key only ever tracks one dominion
        // visual.
        discardDruidVisual(player, "welvenia_necro_ritual_entity");
        // The visual lasts 280 ticks, which outlasts the 240-tick dominion timer and regeneration.
        WelveniaStaticVisualEntity dominion = spawnDruidStaticVisual(player, Welvenia.NECRO_RITUAL_VISUAL.get(), player.position(), player.getYRot(), 280);
        player.getPersistentData().putInt("welvenia_necro_ritual_entity", dominion.getId());
        spawnNecromancerGhostHands(player, player.position(), 5.4D, 70);
        spawnRing(player, player.position(), 6.5D, ParticleTypes.PORTAL, 38);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 240, 0, false, false, false));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("죽음의 지배가 펼쳐집니다.").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE, net.minecraft.ChatFormatting.BOLD)), true);
        WelveniaLegacyVfx.point(player, skill, 0, player.position().add(0.0D, 0.08D, 0.0D), 6.5F, 12, 0);
    }

    private static void tickNecromancerSystems(ServerPlayer player) {
        Welvenia.Job job = Welvenia.getJob(player);
        // A dead player loses all minions, and the other timers are left untouched.
        if (!player.isAlive()) {
            discardAllNecromancerMinions(player);
            return;
        }
        // Leaving the necromancer line clears every timer, minion, visual and corpse identity, so
        // nothing carries over to another job.
        if (!isNecromancerLineJob(job)) {
            player.getPersistentData().putInt("welvenia_necro_life_drain_ticks", 0);
            player.getPersistentData().putInt("welvenia_necro_dominion_ticks", 0);
            discardAllNecromancerMinions(player);
            discardDruidVisual(player, "welvenia_necro_ritual_entity");
            discardDruidVisual(player, "welvenia_necro_corpse_visual");
            clearRecentNecromancerCorpseIdentity(player);
            return;
        }
        if (job != Welvenia.Job.NECROMANCER) {
            // Necromancer-line jobs other than NECROMANCER lose their minions every tick, but keep
            // their drain, dominion and corpse state.
            discardAllNecromancerMinions(player);
        }
        long now = player.level().getGameTime();
        long corpseUntil = player.getPersistentData().getLongOr("welvenia_necro_corpse_until", 0L);
        // The recent corpse trace expires once its deadline has passed
        if (corpseUntil > 0L && now >= corpseUntil) {
            player.getPersistentData().putLong("welvenia_necro_corpse_until", 0L);
            clearRecentNecromancerCorpseIdentity(player);
            discardDruidVisual(player, "welvenia_necro_corpse_visual");
        }

        // Corpse expiry runs before these ticks, so they never see a trace past its deadline.
        tickNecromancerLifeDrain(player);
        tickNecromancerMinions(player);
        tickNecromancerDominion(player);
    }

    /**
     * Deals 1.25 damage and heals 0.9 every 10 ticks while the counter is positive. The channel
     * ends at once, with the counter set to 0, if the target is gone, dead or more than 15 blocks
     * away.
     */
    private static void tickNecromancerLifeDrain(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_necro_life_drain_ticks", 0);
        if (ticks <= 0) return;
        int targetId = player.getPersistentData().getIntOr("welvenia_necro_life_drain_target", 0);
        if (!(player.level().getEntity(targetId) instanceof LivingEntity target)
                || !target.isAlive()
                || player.distanceTo(target) > 15.0F) {
            player.getPersistentData().putInt("welvenia_necro_life_drain_ticks", 0);
            return;
        }

        if (ticks % 10 == 0) {
            WelveniaLegacyVfx.emit(
                    player,
                    Skill.NECROMANCER_LIFE_DRAIN,
                    3,
                    target.position().add(0.0, target.getBbHeight() * 0.55, 0.0),
                    player.position().add(0.0, 1.0, 0.0),
                    0.70f,
                    9,
                    ticks / 10
            );
            damageMagic(player, target, 1.25f, true);
            player.heal(0.90f);
            spawnNecromancerSoulPath(player, target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), player.position().add(0.0, 1.0, 0.0), 4, 12);
            particlesAt(player, player.position().add(0.0, 1.0, 0.0), ParticleTypes.HEART, 2);
        }
        // Decremented after the pulse, so a counter of 1 is the last tick that can pulse.
        player.getPersistentData().putInt("welvenia_necro_life_drain_ticks", ticks - 1);
    }

    /**
     * The ritual visual is created on demand with 30 ticks more life than the channel, and it
     * follows the player's position and facing every tick.
     */
    private static void tickNecromancerDominion(ServerPlayer player) {
        int ticks = player.getPersistentData().getIntOr("welvenia_necro_dominion_ticks", 0);
        if (ticks <= 0) {
            discardDruidVisual(player, "welvenia_necro_ritual_entity");
            return;
        }
        WelveniaStaticVisualEntity ritual = getDruidVisual(player, "welvenia_necro_ritual_entity");
        if (ritual == null) {
            ritual = spawnDruidStaticVisual(player, Welvenia.NECRO_RITUAL_VISUAL.get(), player.position(), player.getYRot(), ticks + 30);
            player.getPersistentData().putInt("welvenia_necro_ritual_entity", ritual.getId());
        }
        ritual.setPos(player.getX(), player.getY(), player.getZ());
        ritual.setYRot(player.getYRot());
        if (ticks % 20 == 0) {
            WelveniaLegacyVfx.point(player, Skill.NECROMANCER_DEATH_DOMINION, 3, player.position().add(0.0, 0.08, 0.0), 6.5F, 16, ticks / 20);
            List<LivingEntity> targets = getEnemiesAroundPoint(player, player.position(), 6.8);
            for (LivingEntity target : targets) {
                damageMagic(player, target, 3.2f, false);
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1, false, false, true));
            }
            if (!targets.isEmpty()) {
                // The heal is 0.45 per enemy hit, capped at 2.5. Four enemies give 1.8, and six or
                // more give 2.5.
                player.heal(Math.min(2.5f, 0.45f * targets.size()));
            }
            spawnRing(player, player.position(), 6.2, ParticleTypes.END_ROD, 18);
        }
        player.getPersistentData().putInt("welvenia_necro_dominion_ticks", ticks - 1);
        // On the final tick the visual is removed now rather than on the next call.
        if (ticks <= 1) {
            discardDruidVisual(player, "welvenia_necro_ritual_entity");
        }
    }

    /**
     * The five keys are the only active soldier slots, so at most five soldiers are out at once. A
     * new array is built on every call.
     */
    private static String[] necroMinionKeys() {
        return new String[]{
                "welvenia_necro_minion_1",
                "welvenia_necro_minion_2",
                "welvenia_necro_minion_3",
                "welvenia_necro_minion_4",
                "welvenia_necro_minion_5"
        };
    }

    /**
     * Besides checking the slot, this removes any key whose entity is no longer a live soldier.
     */
    private static boolean isNecromancerStoredSlotActive(ServerPlayer player, int storedSlot) {
        ServerLevel level = player.level();
        for (String key : necroMinionKeys()) {
            int entityId = player.getPersistentData().getIntOr(key, 0);
            if (entityId <= 0) continue;
            if (level.getEntity(entityId) instanceof Mob mob && mob.isAlive() && isNecromancerSoldier(mob)) {
                if (mob.getPersistentData().getIntOr("welvenia_necro_soldier_slot", 0) == storedSlot) {
                    return true;
                }
            } else {
                player.getPersistentData().remove(key);
            }
        }
        return false;
    }

    /**
     * Returns the first active index whose stored entity is missing, dead or not a soldier,
     * clearing that key first. Returns -1 only when all five keys hold live soldiers.
     */
    private static int firstFreeNecromancerActiveIndex(ServerPlayer player) {
        ServerLevel level = player.level();
        String[] keys = necroMinionKeys();
        for (int index = 0; index < keys.length; index++) {
            int entityId = player.getPersistentData().getIntOr(keys[index], 0);
            if (!((entityId <= 0 ? null : level.getEntity(entityId)) instanceof Mob mob) || !mob.isAlive() || !isNecromancerSoldier(mob)) {
                player.getPersistentData().remove(keys[index]);
                return index;
            }
        }
        return -1;
    }

    private static boolean summonNecromancerStoredSoldierSlot(ServerPlayer player, int storedSlot) {
        // Order matters: a stored slot already on the field is refused before a free index is
        // searched for, and searching frees stale keys.
        if (isNecromancerStoredSlotActive(player, storedSlot)) return false;
        int activeIndex = firstFreeNecromancerActiveIndex(player);
        if (activeIndex < 0) return false;
        String type = player.getPersistentData().getStringOr(necroArmyTypeKey(storedSlot), "");
        if (type.isBlank()) return false;
        Mob minion = spawnNecromancerStoredSoldier(player, storedSlot, activeIndex, type);
        if (minion == null) return false;
        // Long.MAX_VALUE is written while any soldier is out. Recall and discard-all set it back
        // to 0.
        player.getPersistentData().putInt(necroMinionKeys()[activeIndex], minion.getId());
        player.getPersistentData().putLong("welvenia_necro_minion_until", Long.MAX_VALUE);
        return true;
    }

    private static boolean recallNecromancerStoredSoldierSlot(ServerPlayer player, int storedSlot) {
        ServerLevel level = player.level();
        for (String key : necroMinionKeys()) {
            int entityId = player.getPersistentData().getIntOr(key, 0);
            if (entityId <= 0) continue;
            if (level.getEntity(entityId) instanceof Mob mob && mob.isAlive() && isNecromancerSoldier(mob)) {
                if (mob.getPersistentData().getIntOr("welvenia_necro_soldier_slot", 0) == storedSlot) {
                    particlesAt(player, mob.position().add(0.0, 0.80, 0.0), ParticleTypes.SOUL, 6);
                    mob.discard();
                    player.getPersistentData().remove(key);
                    if (getNecromancerMinionCount(player) <= 0) {
                        player.getPersistentData().putLong("welvenia_necro_minion_until", 0L);
                    }
                    return true;
                }
            } else {
                player.getPersistentData().remove(key);
            }
        }
        return false;
    }

    /**
     * Clears every current soldier, then fills up to count active indices (clamped to 0..5, so 8
     * gives 5) from stored slots 1 to 12 in order. A failed spawn does not use up an active index.
     */
    private static int summonNecromancerStoredSoldiers(ServerPlayer player, int count) {
        discardAllNecromancerMinions(player);
        int desired = Math.max(0, Math.min(5, count));
        String[] keys = necroMinionKeys();
        int active = 0;
        for (int storedSlot = 1; storedSlot <= 12 && active < desired; storedSlot++) {
            String type = player.getPersistentData().getStringOr(necroArmyTypeKey(storedSlot), "");
            if (type.isBlank()) continue;
            Mob minion = spawnNecromancerStoredSoldier(player, storedSlot, active, type);
            if (minion != null) {
                player.getPersistentData().putInt(keys[active], minion.getId());
                active++;
            }
        }
        player.getPersistentData().putLong("welvenia_necro_minion_until", active > 0 ? Long.MAX_VALUE : 0L);
        return active;
    }

    /**
     * Returns null when the type string is not a valid identifier or names no registered entity
     * type.
     */
    private static Mob spawnNecromancerStoredSoldier(ServerPlayer player, int storedSlot, int activeIndex, String type) {
        Identifier id = Identifier.tryParse(type);
        if (id == null) return null;
        EntityType<?> value = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (value == null) return null;
        ServerLevel level = player.level();
        Entity created = value.create(level, EntitySpawnReason.MOB_SUMMONED);
        // A created entity that is not a Mob was never added to the level. It is discarded here
        // and the spawn reports null.
        if (!(created instanceof Mob minion)) {
            if (created != null) created.discard();
            return null;
        }
        // Spread summoned soldiers evenly on a circle around the player
        double angle = Math.PI * 2.0 * activeIndex / Math.max(1, 5);
        Vec3 spawn = player.position().add(Math.cos(angle) * 2.2, 0.15, Math.sin(angle) * 2.2);
        minion.setPos(spawn.x, spawn.y, spawn.z);
        minion.setYRot(player.getYRot());
        // With AI off the mob does not move by itself. tickNecromancerMinions drives every step
        // through moveNecromancerSoldier.
        minion.setNoAi(true);
        minion.setInvulnerable(true);
        minion.setSilent(true);
        minion.setGlowingTag(false);
        minion.setCanPickUpLoot(false);
        minion.setAggressive(false);
        minion.addTag("welvenia_necro_soldier");
        minion.getPersistentData().putString("welvenia_necro_soldier_owner", player.getStringUUID());
        minion.getPersistentData().putInt("welvenia_necro_soldier_slot", storedSlot);
        minion.setCustomName(WelveniaText.component("[사령] " + player.getPersistentData().getStringOr(necroArmyNameKey(storedSlot), type)).withStyle(ChatFormatting.DARK_PURPLE));
        minion.setCustomNameVisible(false);
        // Power defaults to the type's rounded base max health. The new base never falls below the
        // type's own maximum and never rises above 120 through this formula. For example, power 50
        // at level 20 gives 50 * 0.8 + 20 * 0.35 = 47.
        int power = Math.max(1, player.getPersistentData().getIntOr(necroArmyPowerKey(storedSlot), Math.round(minion.getMaxHealth())));
        AttributeInstance maxHealth = minion.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(Math.max(minion.getMaxHealth(), Math.min(120.0, power * 0.80 + Welvenia.getLevel(player) * 0.35)));
        }
        // Set after the attribute change so the soldier starts at its new full health.
        minion.setHealth(minion.getMaxHealth());
        // Seeds the stuck tracker with the spawn point, so the first stuck check measures movement
        // from there.
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_x", spawn.x);
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_z", spawn.z);
        minion.getPersistentData().putInt("welvenia_necro_soldier_stuck_ticks", 0);
        level.addFreshEntity(minion);
        particlesAt(player, spawn.add(0.0, Math.max(0.5, minion.getBbHeight() * 0.45), 0.0), ParticleTypes.SOUL, 8);
        spawnRing(player, spawn.add(0.0, 0.08, 0.0), Math.max(0.65, Math.min(1.8, minion.getBbWidth() * 0.85)), ParticleTypes.SOUL_FIRE_FLAME, 18);
        return minion;
    }

    private static float necromancerStoredSoldierDamage(ServerPlayer player, int storedSlot) {
        // Damage is 1.5 + sqrt(power) * 0.35, with power 20 when unset and at least 1. Power 100
        // gives 5.0, and under dominion that becomes 6.75, which is capped to 6.5.
        float base = (float) (1.50 + Math.sqrt(Math.max(1, player.getPersistentData().getIntOr(necroArmyPowerKey(storedSlot), 20))) * 0.35);
        if (player.getPersistentData().getIntOr("welvenia_necro_dominion_ticks", 0) > 0) {
            base *= 1.35f;
        }
        return Math.min(6.5f, base);
    }

    /**
     * The entity is discarded only if it is a soldier owned by this player, but every key is
     * cleared regardless.
     */
    private static void discardAllNecromancerMinions(ServerPlayer player) {
        ServerLevel level = player.level();
        for (String key : necroMinionKeys()) {
            int entityId = player.getPersistentData().getIntOr(key, 0);
            Entity entity = entityId <= 0 ? null : level.getEntity(entityId);
            if (entity != null && isNecromancerSoldier(entity) && necroOwnerMatches(player, entity)) {
                particlesAt(player, entity.position().add(0.0, 0.80, 0.0), ParticleTypes.SOUL, 6);
                spawnRing(player, entity.position().add(0.0, 0.08, 0.0), 0.65, ParticleTypes.SOUL, 10);
                entity.discard();
            }
            player.getPersistentData().remove(key);
        }
        player.getPersistentData().putLong("welvenia_necro_minion_until", 0L);
    }

    private static void tickNecromancerMinions(ServerPlayer player) {
        if (Welvenia.getJob(player) != Welvenia.Job.NECROMANCER) return;
        ServerLevel level = player.level();
        long nowTick = player.level().getGameTime();
        boolean dominionActive = player.getPersistentData().getIntOr("welvenia_necro_dominion_ticks", 0) > 0;
        List<LivingEntity> nearbyEnemies = getEnemiesAroundPoint(player, player.position(), 18.0);
        LivingEntity commanded = WelveniaAscension.commandedEnemy(player);
        // An enemy commanded through WelveniaAscension takes priority over the nearest enemy
        // within 18 blocks.
        LivingEntity target = commanded != null
                ? commanded
                : nearbyEnemies.stream()
                .filter(candidate -> !isNecromancerSoldier(candidate))
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        String[] keys = necroMinionKeys();
        Vec3 look = horizontalLook(player);
        Vec3 right = horizontalRight(player);
        // Formation spacing uses the widest live soldier, but never less than 0.6.
        double soldierFootprint = 0.6;
        for (String key : keys) {
            int entityId = player.getPersistentData().getIntOr(key, 0);
            if (!(level.getEntity(entityId) instanceof Mob sample) || !isNecromancerSoldier(sample)) continue;
            soldierFootprint = Math.max(soldierFootprint, sample.getBbWidth());
        }
        for (int i = 0; i < keys.length; i++) {
            int entityId = player.getPersistentData().getIntOr(keys[i], 0);
            if (entityId <= 0) continue;
            if (!(level.getEntity(entityId) instanceof Mob minion) || !minion.isAlive() || !isNecromancerSoldier(minion)) {
                player.getPersistentData().remove(keys[i]);
                continue;
            }
            // AI, invulnerability and name visibility are reapplied every tick, so these flags
            // hold even if something else changes them.
            minion.setNoAi(true);
            minion.setInvulnerable(true);
            minion.setGlowingTag(false);
            minion.setCustomNameVisible(false);
            minion.setAggressive(target != null);
            minion.setTarget(null);
            // A soldier owned by another player is dropped from this player's keys but left in the
            // world.
            if (!minion.getPersistentData().getStringOr("welvenia_necro_soldier_owner", "").equals(player.getStringUUID())) {
                player.getPersistentData().remove(keys[i]);
                continue;
            }
            // Falls back to the active index plus one when the soldier has no stored slot.
            int storedSlot = Math.max(1, minion.getPersistentData().getIntOr("welvenia_necro_soldier_slot", i + 1));
            boolean fighting = target != null;
            Vec3 desired;
            if (target != null) {
                // Fighting soldiers circle the target at 72 degree steps. Odd indices stand 0.30
                // farther out (2.05 against 1.75), so neighbours don't overlap.
                double ring = Math.PI * 2.0 * i / Math.max(1, keys.length);
                double orbitRadius = 1.75 + (i % 2) * 0.30;
                desired = target.position().add(Math.cos(ring) * orbitRadius, 0.05, Math.sin(ring) * orbitRadius);
                minion.lookAt(target, 35.0f, 35.0f);
                int attackCadence = dominionActive ? 14 : 20;
                // Soldiers strike on staggered ticks so they don't all hit at once. For example,
                // with a cadence of 20, soldier 2 strikes when the game time modulo 20 is 6. It
                // must also be within 4.5 blocks of the target.
                if (nowTick % attackCadence == (i * 3L) % attackCadence && minion.distanceTo(target) <= 4.5f) {
                    minion.swing(InteractionHand.MAIN_HAND);
                    damageMagic(player, target, necromancerStoredSoldierDamage(player, storedSlot), true);
                    spawnNecromancerSoulPath(player, minion.position().add(0.0, Math.max(0.5, minion.getBbHeight() * 0.55), 0.0), target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), 3, 10);
                }
            } else {
                double lane = WelveniaSoldierAppearance.followSide(i, soldierFootprint);
                double followDistance = Math.max(2.25, soldierFootprint + 1.0);
                // Soldiers past the first three form a second rank further behind
                if (i >= 3) {
                    followDistance += Math.max(1.45, soldierFootprint + 0.6);
                }
                desired = player.position().subtract(look.scale(followDistance)).add(right.scale(lane)).add(0.0, 0.05, 0.0);
            }
            double dx = desired.x - minion.getX();
            double dz = desired.z - minion.getZ();
            double horizontalDirect = new Vec3(dx, 0.0, dz).length();
            double verticalGap = Math.abs(desired.y - minion.getY());
            // Too far from the player or from the goal: the soldier jumps there instead of
            // walking. Stuck checks and sparks are skipped on that tick.
            if (player.distanceTo(minion) > 22.0f || horizontalDirect > 9.0 || verticalGap > 5.0) {
                teleportNecromancerSoldier(player, minion, desired);
            } else {
                moveNecromancerSoldier(minion, desired, fighting, dominionActive);
                updateNecromancerSoldierStuckState(player, minion, desired, nowTick, i);
                // Spark bursts repeat every 20 ticks, staggered by index times 4.
                if (nowTick % 20L == (i * 4L) % 20L) {
                    double orbit = Math.max(0.22, Math.min(1.25, minion.getBbWidth() * 0.48));
                    for (int spark = 0; spark < 4; spark++) {
                        double angle = nowTick * 0.055 + spark * Math.PI * 0.5;
                        Vec3 particlePos = minion.position().add(Math.cos(angle) * orbit, Math.max(0.35, minion.getBbHeight() * 0.48), Math.sin(angle) * orbit);
                        level.sendParticles(spark == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SOUL,
                                particlePos.x, particlePos.y, particlePos.z,
                                1, 0.015, 0.025, 0.015, 0.002);
                    }
                }
            }
        }
    }

    private static void moveNecromancerSoldier(Mob minion, Vec3 desired, boolean fighting, boolean boosted) {
        Vec3 flatDelta = new Vec3(desired.x - minion.getX(), 0.0, desired.z - minion.getZ());
        double distance = flatDelta.length();
        // Within 0.22 blocks only horizontal motion is stopped; the vertical speed is kept.
        if (distance <= 0.22) {
            minion.setDeltaMovement(0.0, minion.getDeltaMovement().y, 0.0);
            return;
        }
        // Dominion raises the fighting speed from 0.245 to about 0.314 blocks per tick.
        double speed = fighting ? 0.245 : 0.185;
        if (boosted) speed *= 1.28;
        Vec3 planar = flatDelta.normalize();
        // The step is clamped to the remaining distance so the soldier never overshoots the goal.
        Vec3 motion = planar.scale(Math.min(speed, distance));
        // This constant downward push applies unless the soldier hops.
        double vertical = -0.08;
        // Hop up when the target point is noticeably higher
        if (minion.onGround() && desired.y - minion.getY() > 0.85) {
            vertical = 0.24;
        }
        minion.setDeltaMovement(motion.x, vertical, motion.z);
        minion.move(MoverType.SELF, new Vec3(motion.x, vertical, motion.z));
        if (motion.lengthSqr() > 0.0001) {
            // atan2(-x, z) gives Minecraft's yaw convention, where 0 faces +Z.
            minion.setYRot((float) Math.toDegrees(Math.atan2(-motion.x, motion.z)));
        }
    }

    /**
     * Runs once every 20 ticks per soldier, staggered by index times 3. A soldier counts as stuck
     * when it is more than 1.5 blocks from its goal (squared 2.25) but has moved under 0.2 blocks
     * (squared 0.04) since the last check. Each such check adds 20, so two failing checks in a row
     * reach 40 and teleport it.
     */
    private static void updateNecromancerSoldierStuckState(ServerPlayer player, Mob minion, Vec3 desired, long nowTick, int index) {
        if (nowTick % 20L != (index * 3L) % 20L) return;
        double lastX = minion.getPersistentData().getDoubleOr("welvenia_necro_soldier_last_x", minion.getX());
        double lastZ = minion.getPersistentData().getDoubleOr("welvenia_necro_soldier_last_z", minion.getZ());
        double moved = (minion.getX() - lastX) * (minion.getX() - lastX) + (minion.getZ() - lastZ) * (minion.getZ() - lastZ);
        double remaining = (desired.x - minion.getX()) * (desired.x - minion.getX()) + (desired.z - minion.getZ()) * (desired.z - minion.getZ());
        int stuckTicks = minion.getPersistentData().getIntOr("welvenia_necro_soldier_stuck_ticks", 0);
        // Still far from the goal but barely moved since the last check
        if (remaining > 2.25 && moved < 0.04) {
            stuckTicks += 20;
        } else {
            stuckTicks = 0;
        }
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_x", minion.getX());
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_z", minion.getZ());
        minion.getPersistentData().putInt("welvenia_necro_soldier_stuck_ticks", stuckTicks);
        if (stuckTicks >= 40) {
            teleportNecromancerSoldier(player, minion, desired);
        }
    }

    /**
     * Resets the stuck tracking so the next check measures from the new position.
     */
    private static void teleportNecromancerSoldier(ServerPlayer player, Mob minion, Vec3 desired) {
        minion.setPos(desired.x, desired.y, desired.z);
        minion.setDeltaMovement(Vec3.ZERO);
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_x", desired.x);
        minion.getPersistentData().putDouble("welvenia_necro_soldier_last_z", desired.z);
        minion.getPersistentData().putInt("welvenia_necro_soldier_stuck_ticks", 0);
        particlesAt(player, desired.add(0.0, Math.max(0.5, minion.getBbHeight() * 0.45), 0.0), ParticleTypes.SOUL, 6);
    }

    private static void spawnNecromancerScytheSweep(ServerPlayer player, Vec3 left, Vec3 forward, int index) {
        spawnDruidStaticVisual(player, Welvenia.NECRO_SCYTHE_VISUAL.get(), left, player.getYRot(), 18);
        spawnRing(player, left, 1.7, ParticleTypes.SOUL_FIRE_FLAME, 10);
    }

    /**
     * Four hands stand 90 degrees apart on a 0.78 radius around the point, raised 0.55, each
     * turned to its own angle.
     */
    private static void spawnNecromancerChainCage(ServerPlayer player, Vec3 forward, int lifeTicks) {
        int links = 4;
        for (int i = 0; i < links; i++) {
            double angle = Math.PI * 2.0 * i / links;
            Vec3 place = forward.add(Math.cos(angle) * 0.78, 0.55, Math.sin(angle) * 0.78);
            spawnDruidStaticVisual(player, Welvenia.NECRO_GHOST_HAND_VISUAL.get(), place, (float) Math.toDegrees(angle), lifeTicks);
        }
        spawnRing(player, forward, 1.0, ParticleTypes.END_ROD, 10);
    }

    /**
     * Hand distance cycles through 0.35, 0.57 and 0.79 of the radius. A radius of 3 gives 1.05,
     * 1.71 and 2.37. The ring is at least 1.2 wide.
     */
    private static void spawnNecromancerGhostHands(ServerPlayer player, Vec3 center, double radius, int lifeTicks) {
        int hands = 7;
        for (int i = 0; i < hands; i++) {
            double angle = Math.PI * 2.0 * i / hands;
            double distance = radius * (0.35 + (i % 3) * 0.22);
            Vec3 place = center.add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            spawnDruidStaticVisual(player, Welvenia.NECRO_GHOST_HAND_VISUAL.get(), place, (float) Math.toDegrees(angle), lifeTicks);
        }
        spawnRing(player, center, Math.max(1.2, radius * 0.85), ParticleTypes.PORTAL, 16);
    }

    private static void spawnNecromancerSoulPath(ServerPlayer player, Vec3 start, Vec3 end, int souls, int ticks) {
        // Draws 2 to 3 orbs whatever the soul count. Travel is ticks minus 4, clamped to 8..24, so
        // 20 ticks gives 16.
        int visuals = Math.max(2, Math.min(3, souls));
        int travel = Math.max(8, Math.min(24, ticks - 4));
        for (int i = 0; i < visuals; i++) {
            int launch = i * 3;
            // Orb i launches 3*i ticks late, so its lifetime adds the launch delay plus 4 ticks to
            // outlive its flight.
            WelveniaStaticVisualEntity visual = spawnDruidStaticVisual(player, Welvenia.NECRO_SOUL_ORB_VISUAL.get(), start, player.getYRot(), travel + launch + 4);
            visual.setSoulFlight(start, end, travel, launch);
        }
    }

    private static List<ServerPlayer> getPlayersAroundPoint(ServerPlayer player, Vec3 center, double radius) {
        ServerLevel level = player.level();
        AABB area = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
        // The box is only a cheap prefilter. The distance test to the entity's feet makes the area
        // a sphere.
        return level.getEntitiesOfClass(ServerPlayer.class, area, target -> target.isAlive() && target.position().distanceTo(center) <= radius);
    }

    private static List<LivingEntity> getEnemiesAroundPoint(ServerPlayer player, Vec3 center, double radius) {
        ServerLevel level = player.level();
        AABB area = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
        return level.getEntitiesOfClass(LivingEntity.class, area, target -> target != player && target.isAlive() && target instanceof Enemy && !isNecromancerSoldier(target) && target.position().distanceTo(center) <= radius);
    }

    public static void onSoulLineKill(ServerPlayer player, LivingEntity dead) {
        Welvenia.Job job = Welvenia.getJob(player);
        if (!isSoulLineJob(job)) {
            return;
        }
        int baseAmount = soulValueFor(dead);
        long now = player.level().getGameTime();
        if (job == Welvenia.Job.SOUL_REAPER) {
            // The Reaper absorbs directly with no remnant, and only from Enemy kills that are not
            // necromancer soldiers. The other soul-line jobs spawn a remnant for any kill.
            if (!(dead instanceof Enemy) || isNecromancerSoldier(dead)) return;
            if (WelveniaReaperCombat.consumeMarkedKill(player, dead)) {
                baseAmount = Math.min(5, baseAmount + 2);
            }
            tryAbsorbSoulRemnant(player, baseAmount);
            return;
        }
        int marked = player.getPersistentData().getIntOr("welvenia_soul_mark_target", -1);
        long markedUntil = player.getPersistentData().getLongOr("welvenia_soul_mark_until", 0L);
        // The mark is cleared only when it is used. An expired mark stays in the data until it is
        // overwritten.
        if (dead.getId() == marked && now <= markedUntil) {
            // The bonus is capped at 5. A 2-soul kill becomes 4, and a 5-soul kill stays 5.
            baseAmount = Math.min(5, baseAmount + 2);
            player.getPersistentData().remove("welvenia_soul_mark_target");
            player.getPersistentData().remove("welvenia_soul_mark_until");
        }
        spawnSoulRemnant(player, dead, baseAmount);
    }

    public static int getSoulStored(ServerPlayer player) {
        if (!isSoulLineJob(Welvenia.getJob(player))) {
            return 0;
        }
        // The read value is clamped to the current job's capacity. After a switch to a smaller
        // job, the raw count stays above capacity until the next write. Non-soul-line jobs always
        // read 0.
        return Math.max(0, Math.min(getSoulCapacity(player), player.getPersistentData().getIntOr("welvenia_soul_stored", 0)));
    }

    public static int getSoulCapacity(ServerPlayer player) {
        return switch (Welvenia.getJob(player)) {
            case SOUL_EATER -> 5;
            case SOUL_BINDER -> 10;
            case SOUL_REAPER -> 15;
            default -> 0;
        };
    }

    public static boolean tryAbsorbSoulRemnant(ServerPlayer player, int amount) {
        if (!isSoulLineJob(Welvenia.getJob(player))) return false;
        int capacity = getSoulCapacity(player);
        int stored = getSoulStored(player);
        // A full store returns false before anything changes, so a full player gets no heal, MP or
        // message.
        if (capacity <= 0 || stored >= capacity) return false;
        int safeAmount = Math.max(1, amount);
        // The gain is at least 1 and never more than the free room. For example, with capacity 10,
        // 8 stored and an amount of 5, the gain is 2 and the total becomes 10. An amount of 0 or
        // less still counts as 1.
        int gained = Math.max(1, Math.min(safeAmount, capacity - stored));
        int next = stored + gained;
        player.getPersistentData().putInt("welvenia_soul_stored", next);
        if (Welvenia.getJob(player) == Welvenia.Job.SOUL_EATER) {
            // A Soul Eater heals 0.9 and gains 2 MP per soul, so 3 souls give 2.7 health and 6 MP.
            // A Binder gets 1 MP per soul and a Reaper gets neither.
            player.heal(0.9f * gained);
            Welvenia.setCurrentMp(player, Math.min(Welvenia.getMaxMp(player), Welvenia.getCurrentMp(player) + gained * 2));
        } else if (Welvenia.getJob(player) == Welvenia.Job.SOUL_BINDER) {
            Welvenia.setCurrentMp(player, Math.min(Welvenia.getMaxMp(player), Welvenia.getCurrentMp(player) + gained));
        }
        spawnSoulAbsorbVfx(player, gained);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("영혼 +" + gained + "  [" + next + "/" + capacity + "]").withStyle(Welvenia.getJob(player) == Welvenia.Job.SOUL_REAPER ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA, ChatFormatting.BOLD)), true);
        return true;
    }

    /**
     * The tiers use max health, not current health: 180+ gives 5, 80+ gives 3, 40+ gives 2 and
     * anything lower gives 1.
     */
    private static int soulValueFor(LivingEntity entity) {
        float health = entity.getMaxHealth();
        if (health >= 180) return 5;
        if (health >= 80) return 3;
        if (health >= 40) return 2;
        return 1;
    }

    /**
     * Lifetimes are 45, 30, 20 and 15 seconds at 20 ticks per second, with the same tiers as
     * soulValueFor.
     */
    private static int soulLifetimeTicksFor(LivingEntity entity) {
        float health = entity.getMaxHealth();
        if (health >= 180) return 45 * 20;
        if (health >= 80) return 30 * 20;
        if (health >= 40) return 20 * 20;
        return 15 * 20;
    }

    // Picks the remnant model from the dead entity's class name
    private static Item soulVisualFor(LivingEntity entity, int value) {
        // Any value of 4 or more uses the greater model, including a marked 2-soul kill raised to
        // 4.
        if (value >= 4) return Welvenia.SOUL_REMNANT_GREATER_VISUAL.get();
        String type = entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        // Substring checks run in order, so creeper wins over the beast list, and anything
        // unmatched falls back to humanoid.
        if (type.contains("creeper")) return Welvenia.SOUL_REMNANT_CREEPER_VISUAL.get();
        if (type.contains("spider") || type.contains("wolf") || type.contains("hog")
                || type.contains("pig") || type.contains("cow") || type.contains("sheep")
                || type.contains("slime") || type.contains("silverfish") || type.contains("endermite")) {
            return Welvenia.SOUL_REMNANT_BEAST_VISUAL.get();
        }
        return Welvenia.SOUL_REMNANT_HUMANOID_VISUAL.get();
    }

    private static void spawnSoulRemnant(ServerPlayer player, LivingEntity dead, int value) {
        ServerLevel level = player.level();
        WelveniaSoulRemnantEntity remnant = new WelveniaSoulRemnantEntity(Welvenia.SOUL_REMNANT_ENTITY.get(), level);
        // The remnant sits at 28% of the body height, but never lower than 0.35. A 1.8-tall body
        // gives 0.504.
        Vec3 pos = dead.position().add(0.0, Math.max(0.35, dead.getBbHeight() * 0.28), 0.0);
        remnant.setPos(pos.x, pos.y, pos.z);
        remnant.setYRot(dead.getYRot());
        remnant.setItem(new ItemStack(soulVisualFor(dead, value)));
        remnant.configureSoul(player, value, soulLifetimeTicksFor(dead));
        level.addFreshEntity(remnant);
    }

    private static boolean requireSouls(ServerPlayer player, int required) {
        int stored = getSoulStored(player);
        if (stored >= required) return true;
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("저장된 영혼이 부족합니다.  [" + stored + "/" + required + "]").withStyle(ChatFormatting.DARK_PURPLE)), true);
        return false;
    }

    private static void consumeSouls(ServerPlayer player, int amount) {
        int stored = getSoulStored(player);
        // The clamped stored value is used, so any excess over capacity is dropped on write. A
        // negative amount spends nothing and the result never goes below 0.
        player.getPersistentData().putInt("welvenia_soul_stored", Math.max(0, stored - Math.max(0, amount)));
    }

    private static int pullSoulRemnants(ServerPlayer player, double radius, int max) {
        List<WelveniaSoulRemnantEntity> remnants = player.level().getEntitiesOfClass(WelveniaSoulRemnantEntity.class,
                player.getBoundingBox().inflate(radius), entity -> entity.isAlive() && entity.canBeCollectedBy(player));
        int pulled = 0;
        for (WelveniaSoulRemnantEntity remnant : remnants.stream()
                .sorted(Comparator.comparingDouble(player::distanceToSqr) )
                .toList()) {
            if (pulled >= max) break;
            remnant.beginPull(player);
            pulled++;
        }
        return pulled;
    }

    private static LivingEntity getSoulEnemyInFront(ServerPlayer player, double range, double radius) {
        return getTargetsInFront(player, range, radius).stream()
                .filter(entity -> entity instanceof Enemy)
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    private static void soulEaterDevour(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int pulled = pullSoulRemnants(player, 10.0, 8);
        // The fallback applies only when nothing was pulled and a soul is stored: 1 soul buys 3
        // health and 6 MP.
        if (pulled <= 0 && getSoulStored(player) > 0) {
            consumeSouls(player, 1);
            player.heal(3.0f);
            Welvenia.setCurrentMp(player, Math.min(Welvenia.getMaxMp(player), Welvenia.getCurrentMp(player) + 6));
        }
        spawnSoulAbsorbVfx(player, Math.max(1, pulled));
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0, 0.25, 0), 1.7f, 16, Math.max(1, pulled));
    }

    private static void soulEaterSoulShard(ServerPlayer player, Skill skill) {
        // The soul and target checks run before prepareSkill, so a missing target returns before
        // it.
        if (!requireSouls(player, 1)) return;
        LivingEntity target = getSoulEnemyInFront(player, 11.0, 0.45);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("영혼 파편을 던질 대상이 없습니다.").withStyle(ChatFormatting.GRAY)), true);
            return;
        }
        if (!prepareSkill(player, skill)) return;
        consumeSouls(player, 1);
        Vec3 start = player.getEyePosition().add(horizontalLook(player).scale(0.45));
        Vec3 end = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        spawnSoulShardPath(player, start, end, 5, 14);
        damageMagic(player, target, 8.0f, true);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.emit(player, skill, 1, start, end, 0.65f, 12, 0);
    }

    private static void soulEaterHungryStep(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) return;
        Vec3 look = horizontalLook(player);
        Vec3 start = player.position();
        // Push only changes velocity, so the targets below are found from the pre-dash position.
        player.push(look.x * 1.75, 0.08, look.z * 1.75);
        for (LivingEntity target : getTargetsInFront(player, 4.8, 0.15).stream().filter(entity -> entity instanceof Enemy).toList()) {
            damageMagic(player, target, 5.5f, true);
        }
        for (int i = 0; i < 4; i++) {
            Vec3 particle = start.add(look.scale(0.7 + i * 0.9)).add(0.0, 0.55, 0.0);
            spawnDruidStaticVisual(player, Welvenia.SOUL_SHARD_VISUAL.get(), particle, player.getYRot(), 10 + i * 2);
        }
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.emit(player, skill, 1, start.add(0.0, 0.8, 0.0), start.add(look.scale(4.5)).add(0.0, 0.8, 0.0), 1.1f, 14, 0);
    }

    private static void soulEaterEndlessHunger(ServerPlayer player, Skill skill) {
        // Spends at most 3 souls. Effects last 120 + 20 per soul ticks, so 3 souls gives 180.
        // Speed II needs 3 souls and Absorption II needs 2.
        int stored = Math.min(3, getSoulStored(player));
        if (stored <= 0) {
            // Called only for its shortage message, since stored is 0 here.
            requireSouls(player, 1);
            return;
        }
        if (!prepareSkill(player, skill)) return;
        consumeSouls(player, stored);
        player.heal(2.0f * stored);
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 120 + stored * 20, stored >= 3 ? 1 : 0, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 120 + stored * 20, 0, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 120 + stored * 20, stored >= 2 ? 1 : 0, false, true));
        for (int i = 0; i < 6; i++) {
            // Six points 60 degrees apart, at alternating heights of 0.65 and 1.0.
            double angle = (Math.PI * 2.0 * i) / 6.0;
            Vec3 particle = player.position().add(Math.cos(angle) * 1.15, 0.65 + (i % 2) * 0.35, Math.sin(angle) * 1.15);
            spawnDruidStaticVisual(player, Welvenia.SOUL_SHARD_VISUAL.get(), particle, (float) Math.toDegrees(angle), 24);
        }
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0, 0.15, 0), 1.7f, 22, stored);
    }

    private static void soulBinderSoulChain(ServerPlayer player, Skill skill) {
        if (!requireSouls(player, 1)) return;
        LivingEntity target = getSoulEnemyInFront(player, 10.0, 0.35);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("영혼 사슬을 묶을 대상이 없습니다.").withStyle(ChatFormatting.GRAY)), true);
            return;
        }
        if (!prepareSkill(player, skill)) return;
        consumeSouls(player, 1);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 4, false, true));
        damageMagic(player, target, 5.0f, true);
        spawnSoulChainCage(player, target.position(), 4, 74);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.emit(player, skill, 1, player.position().add(0.0, 1.0, 0.0), target.position().add(0.0, 0.8, 0.0), 1.4f, 22, 0);
    }

    private static void soulBinderSoulPrison(ServerPlayer player, Skill skill) {
        if (!requireSouls(player, 2)) return;
        // The cage centre is 4.5 blocks ahead on the horizontal look and is fixed before
        // prepareSkill.
        Vec3 center = player.position().add(horizontalLook(player).scale(4.5));
        if (!prepareSkill(player, skill)) return;
        consumeSouls(player, 2);
        spawnSoulChainCage(player, center, 8, 100);
        for (LivingEntity target : getEnemiesAroundPoint(player, center, 3.2)) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 90, 5, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 90, 0, false, true));
            damageMagic(player, target, 6.0f, true);
        }
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 1, center.add(0.0, 0.08, 0.0), 3.2f, 24, 0);
    }

    private static void soulBinderBoundSpirit(ServerPlayer player, Skill skill) {
        if (!requireSouls(player, 2)) return;
        if (!prepareSkill(player, skill)) return;
        consumeSouls(player, 2);
        // The previous spirit is discarded first, so the stored id always refers to the newest
        // one.
        discardDruidVisual(player, "welvenia_soul_bound_spirit_entity");
        Vec3 look = horizontalLook(player);
        // This is the look vector turned 90 degrees in the horizontal plane.
        Vec3 side = new Vec3(-look.z, 0.0, look.x);
        // Spirit floats slightly behind and beside the player
        Vec3 pos = player.position().subtract(look.scale(0.7)).add(side.scale(0.65)).add(0.0, 0.7, 0.0);
        WelveniaStaticVisualEntity visual = spawnDruidStaticVisual(player, Welvenia.SOUL_BOUND_SPIRIT_VISUAL.get(), pos, player.getYRot(), 220);
        player.getPersistentData().putInt("welvenia_soul_bound_spirit_entity", visual.getId());
        player.getPersistentData().putInt("welvenia_soul_bound_spirit_ticks", 220);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 1, pos, 0.7f, 20, 0);
    }

    private static void soulBinderSoulCollection(ServerPlayer player, Skill skill) {
        if (!prepareSkill(player, skill)) return;
        int pulled = pullSoulRemnants(player, 18.0, 16);
        if (pulled <= 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("회수할 영혼 잔재가 주변에 없습니다.").withStyle(ChatFormatting.GRAY)), true);
        }
        // The absorb effect is drawn for at least 2 souls, even when nothing was pulled.
        spawnSoulAbsorbVfx(player, Math.max(2, pulled));
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
        WelveniaLegacyVfx.point(player, skill, 1, player.position().add(0.0, 0.25, 0.0), 2.4f, 20, Math.max(2, pulled));
    }

    private static void soulReaperCrescent(ServerPlayer player, Skill skill) {
        if (!WelveniaReaperCombat.canCast(player) || !prepareSkill(player, skill)) return;
        WelveniaReaperCombat.cast(player, 1, 1, null);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void soulReaperSoulBurst(ServerPlayer player, Skill skill) {
        int cost = WelveniaReaperSouls.BURST_COST;
        // Short-circuit order keeps prepareSkill and the soul spend from running unless canCast
        // and the soul check both pass.
        if (!WelveniaReaperCombat.canCast(player) || !requireSouls(player, cost) || !prepareSkill(player, skill)) return;
        consumeSouls(player, cost);
        WelveniaReaperCombat.cast(player, 2, cost, null);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void soulReaperDeathMark(ServerPlayer player, Skill skill) {
        if (!WelveniaReaperCombat.canCast(player)) return;
        LivingEntity target = getTargetsInFront(player, 12.0, 0.45).stream()
                .filter(candidate -> WelveniaReaperCombat.markTarget(player, candidate))
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (target == null) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.reaper.no_mark_target")).withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (!prepareSkill(player, skill)) return;
        WelveniaReaperCombat.cast(player, 3, 0, target);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void soulReaperProcession(ServerPlayer player, Skill skill) {
        if (!WelveniaReaperCombat.canCast(player) || !prepareSkill(player, skill)) return;
        WelveniaReaperCombat.cast(player, 4, 4, null);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    private static void soulReaperFinalHarvest(ServerPlayer player, Skill skill) {
        int cost = WelveniaReaperSouls.HARVEST_COST;
        if (!WelveniaReaperCombat.canCast(player) || !requireSouls(player, cost) || !prepareSkill(player, skill)) return;
        consumeSouls(player, cost);
        WelveniaReaperCombat.cast(player, 5, cost, null);
        showSkill(player, skill, skill.getRank(Welvenia.getLevel(player)));
    }

    static boolean usingSkillDamage(ServerPlayer player) {
        // Either flag being nonzero marks the damage as skill damage.
        return player.getPersistentData().getIntOr("welvenia_skill_magic_damage", 0) != 0
                || player.getPersistentData().getIntOr("welvenia_skill_ignore_iframes", 0) != 0;
    }

    static boolean reaperDamage(ServerPlayer player, LivingEntity target, float damage) {
        // Absorption is counted too, so a hit that only strips absorption still reports true.
        float before = target.getHealth() + target.getAbsorptionAmount();
        damageMagic(player, target, damage, true);
        return target.getHealth() + target.getAbsorptionAmount() < before;
    }

    static void reaperRestoreSoul(ServerPlayer player) {
        reaperRestoreSouls(player, 1);
    }

    /**
     * Only a living soul reaper gains souls, and a non-positive amount does nothing. Each call
     * adds at most 15, and the total never exceeds capacity. With capacity 40, stored 35 and
     * amount 20, the result is 40.
     */
    static void reaperRestoreSouls(ServerPlayer player, int amount) {
        if (Welvenia.getJob(player) != Welvenia.Job.SOUL_REAPER || !player.isAlive() || amount <= 0) {
            return;
        }

        int capacity = getSoulCapacity(player);
        int amountToAdd = Math.min(15, amount);

        int stored = getSoulStored(player);

        player.getPersistentData().putInt(
                "welvenia_soul_stored",
                Math.min(capacity, stored + amountToAdd)
        );
    }

    /**
     * Runs per player tick. Jobs outside the soul line lose all stored souls, the mark and the
     * bound spirit.
     */
    private static void tickSoulLineSystems(ServerPlayer player) {
        Welvenia.Job job = Welvenia.getJob(player);

        if (!isSoulLineJob(job)) {
            player.getPersistentData().putInt("welvenia_soul_stored", 0);
            player.getPersistentData().remove("welvenia_soul_mark_target");
            player.getPersistentData().remove("welvenia_soul_mark_until");
            discardDruidVisual(player, "welvenia_soul_bound_spirit_entity");
            player.getPersistentData().putInt("welvenia_soul_bound_spirit_ticks", 0);
            return;
        }

        int capacity = getSoulCapacity(player);
        int stored = player.getPersistentData().getIntOr("welvenia_soul_stored", 0);

        // Trims the stored souls if capacity has dropped below what is held.
        if (stored > capacity) {
            player.getPersistentData().putInt("welvenia_soul_stored", capacity);
        }

        long now = player.level().getGameTime();
        long markUntil = player.getPersistentData().getLongOr("welvenia_soul_mark_until", 0L);

        // An end tick of 0 means no mark, so only a real, passed end tick clears the mark.
        if (markUntil > 0L && now > markUntil) {
            player.getPersistentData().remove("welvenia_soul_mark_target");
            player.getPersistentData().remove("welvenia_soul_mark_until");
        }

        int spiritTicks = player.getPersistentData().getIntOr("welvenia_soul_bound_spirit_ticks", 0);

        if (spiritTicks <= 0) {
            discardDruidVisual(player, "welvenia_soul_bound_spirit_entity");
            return;
        }

        WelveniaStaticVisualEntity spirit = getDruidVisual(player, "welvenia_soul_bound_spirit_entity");

        // The spirit entity is gone, so the remaining ticks are zeroed and the spirit is not
        // restarted.
        if (spirit == null) {
            player.getPersistentData().putInt("welvenia_soul_bound_spirit_ticks", 0);
            return;
        }

        Vec3 look = horizontalLook(player);
        // The look direction rotated 90 degrees about the vertical axis, so the spirit floats
        // behind and to one side of the player.
        Vec3 side = new Vec3(-look.z, 0.0, look.x);
        Vec3 pos = player.position()
                .subtract(look.scale(0.7))
                .add(side.scale(0.65))
                .add(0.0, 0.70 + Math.sin(now * 0.16) * 0.08, 0.0);

        spirit.setPos(pos.x, pos.y, pos.z);
        spirit.setYRot(player.getYRot());

        player.getPersistentData().putInt("welvenia_soul_bound_spirit_ticks", spiritTicks - 1);

        // Fires once every 20 game ticks. It hits the nearest enemy within 8 blocks of the player
        // for 3.3 magic damage and ignores invulnerability frames.
        if (now % 20L == 0L) {
            LivingEntity target = getEnemiesAroundPoint(player, player.position(), 8.0D)
                    .stream()
                    .min(Comparator.comparingDouble(player::distanceToSqr))
                    .orElse(null);

            if (target != null) {
                damageMagic(player, target, 3.3F, true);
                WelveniaLegacyVfx.emit(player, Skill.SOUL_BINDER_BOUND_SPIRIT, 3, pos.add(0.0, 0.45, 0.0), target.position().add(0.0, target.getBbHeight() * 0.5, 0.0), 0.65F, 12, 0);

                spawnSoulShardPath(player, pos.add(0.0, 0.45, 0.0), target.position().add(0.0, target.getBbHeight() * 0.5, 0.0), 3, 10);
            }
        }
    }

    private static void spawnSoulAbsorbVfx(
            ServerPlayer player,
            int souls
    ) {
        // Shards are clamped to 3..6. One soul gives 3, and five souls give 6 rather than 7.
        int shards = Math.max(3, Math.min(6, souls + 2));
        Vec3 target = player.position().add(0.0, 1.1, 0.0);

        for (int i = 0; i < shards; i++) {
            double angle = Math.PI * 2.0D * i / shards;
            Vec3 start = player.position()
                    .add(Math.cos(angle) * 1.15D, 0.4D + (i % 3) * 0.18D, Math.sin(angle) * 1.15D);

            WelveniaStaticVisualEntity shard = spawnDruidStaticVisual(
                    player,
                    Welvenia.SOUL_SHARD_VISUAL.get(),
                    start,
                    (float) Math.toDegrees(angle),
                    18 + i * 2
            );

            shard.setSoulFlight(start, target, 12, i * 2);
        }
    }

    private static void spawnSoulShardPath(
            ServerPlayer player,
            Vec3 start,
            Vec3 target,
            int count,
            int travelTicks
    ) {
        // Clamps to 2..4 shards and 8..24 travel ticks. Each shard stays alive 4 ticks past its
        // delayed arrival.
        int shards = Math.max(2, Math.min(4, count));
        int duration = Math.max(8, Math.min(24, travelTicks));

        for (int i = 0; i < shards; i++) {
            int delay = i * 2;

            WelveniaStaticVisualEntity shard = spawnDruidStaticVisual(
                    player,
                    Welvenia.SOUL_SHARD_VISUAL.get(),
                    start,
                    player.getYRot(),
                    duration + delay + 4
            );

            shard.setSoulFlight(start, target, duration, delay);
        }
    }

    private static void spawnSoulChainCage(
            ServerPlayer player,
            Vec3 center,
            int links,
            int lifetimeTicks
    ) {
        // Always at least 4 links, even when fewer are requested.
        int count = Math.max(4, links);

        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            Vec3 pos = center.add(Math.cos(angle) * 1.05D, 0.15D, Math.sin(angle) * 1.05D);

            spawnDruidStaticVisual(
                    player,
                    Welvenia.SOUL_CHAIN_VISUAL.get(),
                    pos,
                    (float) Math.toDegrees(angle),
                    lifetimeTicks
            );
        }

        // spawnRing lifts points by 1.0, so this ring sits one block above the cage center, just
        // outside the 1.05 chain radius.
        spawnRing(player, center, 1.25D, ParticleTypes.SOUL_FIRE_FLAME, 12);
    }

    private static void spawnHealerRingAt(ServerPlayer player, Vec3 center, double radius, double y, int points, ParticleOptions particle) {
        ServerLevel level = player.level();
        // Always at least 4 points. The y argument is an offset from the center, not an absolute
        // height.
        int safePoints = Math.max(4, points);
        for (int i = 0; i < safePoints; i++) {
            double angle = Math.PI * 2.0D * i / safePoints;
            level.sendParticles(particle, center.x + Math.cos(angle) * radius, center.y + y, center.z + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnHealerCross(ServerPlayer player, Vec3 center, double width, ParticleOptions particle) {
        spawnLineBetween(player, center.add(-width, 0.0D, 0.0D), center.add(width, 0.0D, 0.0D), particle, 0.18D);
        spawnLineBetween(player, center.add(0.0D, -width, 0.0D), center.add(0.0D, width, 0.0D), particle, 0.18D);
    }

    private static void spawnHealerPillar(ServerPlayer player, Vec3 center, double height, ParticleOptions particle) {
        spawnLineBetween(player, center.add(0.0D, 0.1D, 0.0D), center.add(0.0D, height, 0.0D), particle, 0.22D);
        spawnHealerRingAt(player, center, 0.70D, 0.15D, 16, particle);
    }

    private static void spawnHealerSpiral(ServerPlayer player, Vec3 center, double radius, double height, int points, ParticleOptions particle) {
        ServerLevel level = player.level();
        int safePoints = Math.max(8, points);
        for (int i = 0; i < safePoints; i++) {
            double t = i / (double) safePoints;
            double y = center.y + 0.15D + height * t;
            // Three full turns over the height. The radius swells from 0.72 of the given radius at
            // the ends to the full radius midway.
            double angle = t * Math.PI * 6.0D;
            double currentRadius = radius * (0.72D + 0.28D * Math.sin(t * Math.PI));
            level.sendParticles(particle, center.x + Math.cos(angle) * currentRadius, y, center.z + Math.sin(angle) * currentRadius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnHealerDome(ServerPlayer player, Vec3 center, double radius, ParticleOptions particle) {
        spawnHealerRingAt(player, center, radius, 0.25D, 28, particle);
        spawnHealerRingAt(player, center, radius * 0.82D, radius * 0.45D, 24, particle);
        spawnHealerRingAt(player, center, radius * 0.52D, radius * 0.78D, 18, particle);
        // The pillar is never taller than 3.2 blocks, whatever the dome radius.
        spawnHealerPillar(player, center, Math.min(3.2D, radius), particle);
    }

    private static void damagePhysical(ServerPlayer player, LivingEntity target, float amount, boolean ignoreIFrames) {
        damagePhysical(player, target, amount, ignoreIFrames, 0.0F);
    }

    private static void damagePhysical(ServerPlayer player, LivingEntity target, float amount, boolean ignoreIFrames, float armorPenetration) {
        damageTarget(player, target, amount, false, ignoreIFrames, armorPenetration);
    }

    /**
     * The elemental effect triggers only when the hit actually lowered health.
     */
    private static void damageElement(ServerPlayer player, LivingEntity target, float amount, boolean ignoreIFrames, int element) {
        float before = target.getHealth();
        damageMagic(player, target, amount, ignoreIFrames);
        if (target.getHealth() < before) {
            WelveniaAscension.elementalHit(player, target, element);
        }
    }

    static boolean ascensionDamage(ServerPlayer player, LivingEntity target, float amount, boolean magic) {
        return ascensionDamage(player, target, amount, magic, 0.20F);
    }

    /**
     * Routes damage by job and reports whether health dropped. The magic flag is not passed to the
     * archer or rogue routes.
     */
    static boolean ascensionDamage(ServerPlayer player, LivingEntity target, float amount, boolean magic, float armorPenetration) {
        float before = target.getHealth();
        switch (Welvenia.getJob(player)) {
            case ARCHER -> archerDamage(player, target, amount, true, armorPenetration);
            case ROGUE -> rogueDamage(player, target, amount, true, 0.0F, 0.0F, armorPenetration);
            case HEALER -> damageTarget(
                    player,
                    target,
                    healerHolyDamage(player, amount),
                    magic,
                    true,
                    armorPenetration
            );
            case SOUL_REAPER -> {
                float reaperDamage = WelveniaReaperCombat.markedDamage(
                        player,
                        target,
                        amount
                );

                damageTarget(
                        player,
                        target,
                        reaperDamage,
                        magic,
                        true,
                        armorPenetration
                );
            }
            default -> damageTarget(player, target, amount, magic, true, armorPenetration);
        }
        return target.getHealth() < before;
    }

    static void ascensionShown(ServerPlayer player, Skill skill) {
        showSkill(player, skill, 1);
    }

    static int ascensionSouls(ServerPlayer player) {
        return getSoulStored(player);
    }

    static void ascensionSpendSouls(ServerPlayer player, int amount) {
        consumeSouls(player, amount);
    }

    static List<Mob> ascensionSoldiers(ServerPlayer player) {
        List<Mob> result = new ArrayList<>();
        for (String key : necroMinionKeys()) {
            int id = player.getPersistentData().getIntOr(key, 0);
            // Id 0 means the slot is empty. The contains check stops one mob stored under two keys
            // from being listed twice.
            if (id > 0 && player.level().getEntity(id) instanceof Mob mob
                    && mob.isAlive() && isActiveNecromancerSoldier(player, mob)
                    && !result.contains(mob)) {
                result.add(mob);
            }
        }
        return result;
    }

    static void ascensionMoveSoldier(ServerPlayer player, Mob soldier, Vec3 target) {
        if (isActiveNecromancerSoldier(player, soldier)) teleportNecromancerSoldier(player, soldier, target);
    }

    /**
     * Returns the health actually removed, never negative. This path respects invulnerability
     * frames and has no armor penetration.
     */
    static float awakenedDamage(ServerPlayer player, LivingEntity target, float amount, boolean magic) {
        float before = target.getHealth();
        damageTarget(player, target, amount, magic, false, 0.0F);
        return Math.max(0.0F, before - target.getHealth());
    }

    static void awakenedHeal(ServerPlayer player, ServerPlayer target, float healthAmount, float outputCap) {
        float healed = healerHealingAmount(player, healthAmount);
        // Healer scaling is applied first, then the result is capped by outputCap.
        target.heal(Math.min(outputCap, healed));
    }

    private static void damageMagic(ServerPlayer player, LivingEntity target, float amount, boolean ignoreIFrames) {
        damageTarget(player, target, amount, true, ignoreIFrames, 0.0F);
    }

    /**
     * All skill damage ends up here. Order matters: the blessing bonus is applied first, then the
     * bow adjustment for non-magic hits, and only then are the per-hit flags written.
     */
    private static void damageTarget(ServerPlayer player, LivingEntity target, float amount, boolean magic, boolean ignoreIFrames, float armorPenetration) {
        ServerLevel level = player.level();
        long blessingUntil = player.getPersistentData().getLongOr("welvenia_healer_blessing_until", 0L);
        // The blessing is active only while game time is strictly below the stored end tick. An
        // absent key reads as 0, so it never applies.
        if (level.getGameTime() < blessingUntil) {
            amount *= player.getPersistentData().getIntOr("welvenia_healer_blessing_rank", 1) >= 2 ? 1.15F : 1.10F;
        }
        if (!magic) amount = WelveniaEndgameGear.bowSkill(player, target, amount);

        // Flags stay set only for the duration of this hit.
        player.getPersistentData().putInt("welvenia_skill_magic_damage", magic ? 1 : 0);
        player.getPersistentData().putInt("welvenia_skill_ignore_iframes", ignoreIFrames ? 1 : 0);
        // Penetration is clamped to 0..1 and stored as an integer in ten-thousandths. For example,
        // 0.20 is stored as 2000, and 1.5 becomes 10000.
        int clamped = Math.round(Math.max(0.0F, Math.min(1.0F, armorPenetration)) * 10_000.0F);
        player.getPersistentData().putInt("welvenia_skill_armor_penetration", clamped);
        // The finally block zeroes the flags even if hurtServer throws. Otherwise a failed hit
        // would leave magic, i-frame or penetration state on the player for the next ordinary
        // attack.
        try {
            target.hurtServer(level, player.damageSources().playerAttack(player), amount);
        } finally {
            player.getPersistentData().putInt("welvenia_skill_magic_damage", 0);
            player.getPersistentData().putInt("welvenia_skill_ignore_iframes", 0);
            player.getPersistentData().putInt("welvenia_skill_armor_penetration", 0);
        }
    }

    private static void healPlayer(ServerPlayer player, float amount) {
        player.heal(amount);
        particlesAt(player, player.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.HEART, 10);
    }

    /**
     * The box is only a coarse filter, and true distance decides. The center player counts too
     * when alive.
     */
    private static List<ServerPlayer> getPlayersAround(ServerPlayer center, double radius) {
        return center.level().getEntitiesOfClass(
                ServerPlayer.class,
                center.getBoundingBox().inflate(radius),
                other -> other.isAlive() && center.distanceTo(other) <= radius
        );
    }

    /**
     * minDot is the cosine of the allowed half-angle. For example, 0.5 admits targets within 60
     * degrees of the look direction. Results are sorted nearest first by distance to the player's
     * position.
     */
    private static List<LivingEntity> getTargetsInFront(ServerPlayer player, double range, double minDot) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle().normalize();
        return level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(range), target -> {
            if (target == player || !target.isAlive() || isNecromancerSoldier(target)) return false;
            if (!player.hasLineOfSight(target)) return false;
            Vec3 targetVector = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).subtract(player.getEyePosition());
            // Skips a target at the eye itself, since normalizing a zero vector has no direction.
            if (targetVector.lengthSqr() < 0.001D) return false;
            if (targetVector.length() > range) return false;
            return look.dot(targetVector.normalize()) >= minDot;
        }).stream().sorted(Comparator.comparingDouble(player::distanceToSqr)).toList();
    }

    private static LivingEntity getNearestTargetInFront(ServerPlayer player, double range, double minDot) {
        List<LivingEntity> targets = getTargetsInFront(player, range, minDot);
        if (targets.isEmpty()) return null;
        return targets.getFirst();
    }

    /**
     * Returns the living entity whose inflated box the start-to-end segment enters earliest, or
     * null. Earliness is compared as a fraction of the path, not per entity distance.
     */
    private static LivingEntity getFirstLivingAlongPath(ServerPlayer player, Vec3 start, Vec3 end, double blockRadius) {
        ServerLevel level = player.level();
        double minX = Math.min(start.x, end.x) - blockRadius;
        double minY = Math.min(start.y, end.y) - blockRadius;
        double minZ = Math.min(start.z, end.z) - blockRadius;
        double maxX = Math.max(start.x, end.x) + blockRadius;
        double maxY = Math.max(start.y, end.y) + blockRadius;
        double maxZ = Math.max(start.z, end.z) + blockRadius;

        var area = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        List<LivingEntity> livingList = level.getEntitiesOfClass(LivingEntity.class, area, living -> living != player && living.isAlive());
        if (livingList.isEmpty()) return null;

        Vec3 pathVector = end.subtract(start);
        double pathLength = pathVector.length();

        // On a near-zero path there is no direction to sample, so only the start point is tested.
        if (pathLength < 0.001D) {
            for (LivingEntity living : livingList) {
                if (living.getBoundingBox().inflate(blockRadius).contains(start)) return living;
            }
            return null;
        }

        // Samples about every 0.2 blocks with at least 2 steps. A 1.0-block path gives 5 steps and
        // 6 points, including both ends.
        int steps = Math.max(2, (int) Math.ceil(pathLength / 0.20D));
        LivingEntity hitTarget = null;
        double hitDistance = Double.MAX_VALUE;

        for (LivingEntity living : livingList) {
            var box = living.getBoundingBox().inflate(blockRadius);
            for (int step = 0; step <= steps; step++) {
                double progress = step / (double) steps;
                Vec3 point = start.add(pathVector.scale(progress));

                if (box.contains(point)) {
                    if (progress < hitDistance) {
                        hitDistance = progress;
                        hitTarget = living;
                    }
                    // Only the first sample inside this entity's box matters, so later samples are
                    // skipped.
                    break;
                }
            }
        }

        return hitTarget;
    }

    private static List<LivingEntity> getMageTargets(ServerPlayer player, Vec3 center, double radius) {
        return getLivingAround(player, center, radius).stream().filter(player::hasLineOfSight).toList();
    }

    private static List<LivingEntity> getLivingAround(ServerPlayer player, Vec3 center, double radius) {
        ServerLevel level = player.level();
        var box = new AABB(
                center.x - radius,
                center.y - radius,
                center.z - radius,
                center.x + radius,
                center.y + radius,
                center.z + radius
        );
        // The cube is a coarse filter, and the final test is a sphere measured to the entity's
        // feet.
        return level.getEntitiesOfClass(LivingEntity.class, box, living -> living != player && living.isAlive() && living.position().distanceTo(center) <= radius);
    }

    private static void swing(ServerPlayer player) {
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        // Looking straight up or down has no horizontal part, so +Z is used instead.
        if (horizontal.lengthSqr() < 0.001D) return new Vec3(0.0D, 0.0D, 1.0D);
        return horizontal.normalize();
    }

    private static void particlesAt(ServerPlayer player, Vec3 pos, ParticleOptions particle, int count) {
        ServerLevel level = player.level();
        level.sendParticles(particle, pos.x, pos.y, pos.z, count, 0.30D, 0.30D, 0.30D, 0.08D);
    }

    private static void spawnFrontSweep(ServerPlayer player, double distance) {
        Vec3 look = player.getLookAngle().normalize();
        particlesAt(player, player.getEyePosition().add(look.scale(distance)).add(0.0D, -0.35D, 0.0D), ParticleTypes.SWEEP_ATTACK, 2);
    }

    private static void spawnLineForward(ServerPlayer player, double distance, ParticleOptions particle) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = player.getEyePosition().add(look.scale(distance));
        spawnLineTo(player, end, particle);
    }

    private static void spawnLineTo(ServerPlayer player, Vec3 end, ParticleOptions particle) {
        ServerLevel level = player.level();
        Vec3 start = player.getEyePosition();
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 0.1D) return;

        Vec3 direction = delta.normalize();
        // Points are 0.5 apart. Length 3.3 gives 6 steps and 7 points, reaching 3.0 along the
        // line. Lines shorter than 0.1 draw nothing.
        int steps = Math.max(1, (int) (length * 2.0D));

        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.add(direction.scale(i * 0.5D));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnRing(ServerPlayer player, Vec3 center, double radius, ParticleOptions particle, int points) {
        ServerLevel level = player.level();
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / points;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            level.sendParticles(particle, x, center.y + 1.0D, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static Vec3 mageSideVector(Vec3 direction) {
        Vec3 side = new Vec3(-direction.z, 0.0D, direction.x);
        // A vertical direction has no horizontal perpendicular, so +X is used instead.
        if (side.lengthSqr() < 0.001D) return new Vec3(1.0D, 0.0D, 0.0D);
        return side.normalize();
    }

    private static void spawnMageHelix(ServerPlayer player, Vec3 start, Vec3 end, ParticleOptions particle, double radius, double turns, int points) {
        if (points <= 0) return;
        ServerLevel level = player.level();
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 0.05D) return;

        Vec3 forward = delta.normalize();
        Vec3 side = mageSideVector(forward);
        Vec3 vertical = new Vec3(
                -forward.y * side.z,
                forward.z * side.x - forward.x * side.z,
                forward.y * side.x
        );

        // Falls back to straight up when the computed axis degenerates.
        if (vertical.lengthSqr() < 0.001D) vertical = new Vec3(0.0D, 1.0D, 0.0D);
        vertical = vertical.normalize();

        // Inclusive loop, so points + 1 particles are drawn, covering both endpoints.
        for (int i = 0; i <= points; i++) {
            double t = i / (double) points;
            double angle = Math.PI * 2.0D * turns * t;
            Vec3 point = start
                    .add(forward.scale(length * t))
                    .add(side.scale(Math.cos(angle) * radius))
                    .add(vertical.scale(Math.sin(angle) * radius));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnMageRadialBurst(ServerPlayer player, Vec3 center, ParticleOptions particle, int points, double radius) {
        if (points <= 0) return;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / points;
            // Ray heights cycle through -0.35, 0 and +0.35.
            double yOffset = ((i % 3) - 1) * 0.35D;
            Vec3 point = center.add(Math.cos(angle) * radius, yOffset, Math.sin(angle) * radius);
            spawnLineBetween(player, center, point, particle, 0.42D);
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

    /**
     * Every caller passes the rank it cast at, so the name shown on the action bar carries II or
     * III for the higher ranks.
     */
    private static void showSkill(ServerPlayer player, Skill skill, int rank) {
        String suffix = rank >= 3 ? " III" : rank == 2 ? " II" : "";
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(skill.getDisplayName())
                .append(suffix).withStyle(ChatFormatting.AQUA)), true);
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

    /**
     * Each row lists a numeric id, a short key, a translation key, a Korean display name, a Job, a
     * SkillType, five ints and a WeaponRule. Every id and every short key appears only once in
     * this enum. Short keys carry no job prefix, so a new row must not reuse a key from any other
     * job. values() and ordinal() follow declaration order, not id order. Inserting or moving a
     * row changes the ordinal of every row after it.
     *
     * Lookups below scan values() linearly, so ids and command names are expected to be unique.
     * When two constants share one, the one declared first wins.
     */
    public enum Skill {
        /**
         * The translation key is always "skill.welvenia." plus a job segment plus "." plus the
         * short key. The segment follows the row's Job, not the id block: WRAITH rows use
         * "wraith", SOUL_BINDER rows use "soul_binder". A new row must keep the three parts in
         * step.
         */
        WARRIOR_SLASH(101, "slash", "skill.welvenia.warrior.slash", "검 휘두르기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 1, 3, 0, 3, 20, WeaponRule.SWORD),
        WARRIOR_HEAVY_STRIKE(102, "heavy_strike", "skill.welvenia.warrior.heavy_strike", "강타", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 5, 12, 0, 8, 50, WeaponRule.SWORD),
        /**
         * Rows are ordered within a job by the first int after the SkillType, not by id. Here id
         * 106 (value 7) sits between 102 (value 5) and 103 (value 10). Code that needs id order
         * must sort explicitly.
         */
        WARRIOR_SWORD_MASTERY(106, "sword_mastery", "skill.welvenia.warrior.sword_mastery", "검술 숙련", Welvenia.Job.WARRIOR, SkillType.PASSIVE, 7, 28, 47, 0, 0, WeaponRule.SWORD),
        WARRIOR_DASH_SLASH(103, "dash_slash", "skill.welvenia.warrior.dash_slash", "돌진 베기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 10, 22, 0, 10, 70, WeaponRule.SWORD),
        WARRIOR_SPIN_SLASH(104, "spin_slash", "skill.welvenia.warrior.spin_slash", "회전 베기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 15, 33, 0, 12, 80, WeaponRule.SWORD),
        /**
         * On PASSIVE rows the last two ints are always 0. The mastery passives here carry 47 in
         * the third int, where most other rows have 0.
         */
        WARRIOR_VITALITY(107, "warrior_vitality", "skill.welvenia.warrior.warrior_vitality", "전사의 체력", Welvenia.Job.WARRIOR, SkillType.PASSIVE, 18, 42, 0, 0, 0, WeaponRule.NONE),
        /**
         * Some ACTIVE rows have 0 in the second and third ints while the earlier rows of the job
         * do not. A zero there does not by itself distinguish a row's SkillType.
         */
        WARRIOR_COMBO_SLASH(105, "combo_slash", "skill.welvenia.warrior.combo_slash", "연속 베기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 20, 0, 0, 15, 100, WeaponRule.SWORD),
        WARRIOR_SWORD_WAVE(108, "sword_wave", "skill.welvenia.warrior.sword_wave", "검기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 25, 38, 0, 12, 80, WeaponRule.SWORD),
        WARRIOR_EARTH_SPLIT(109, "earth_split", "skill.welvenia.warrior.earth_split", "대지 가르기", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 30, 0, 0, 16, 120, WeaponRule.SWORD),
        WARRIOR_FIGHTING_SPIRIT(110, "fighting_spirit", "skill.welvenia.warrior.fighting_spirit", "투지", Welvenia.Job.WARRIOR, SkillType.PASSIVE, 35, 0, 0, 0, 0, WeaponRule.NONE),
        WARRIOR_SHATTER(111, "shatter", "skill.welvenia.warrior.shatter", "파쇄", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 40, 0, 0, 18, 140, WeaponRule.SWORD),
        WARRIOR_STORM_COMBO(112, "storm_combo", "skill.welvenia.warrior.storm_combo", "폭풍 연격", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 45, 0, 0, 22, 160, WeaponRule.SWORD),
        WARRIOR_FLASH(113, "flash", "skill.welvenia.warrior.flash", "일섬", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 50, 0, 0, 30, 240, WeaponRule.SWORD),

        MAGE_MAGIC_BOLT(201, "magic_bolt", "skill.welvenia.mage.magic_bolt", "마력탄", Welvenia.Job.MAGE, SkillType.ACTIVE, 1, 3, 0, 5, 20, WeaponRule.MAGE_STAFF),
        MAGE_FIREBALL(202, "fireball", "skill.welvenia.mage.fireball", "화염구", Welvenia.Job.MAGE, SkillType.ACTIVE, 5, 12, 0, 10, 60, WeaponRule.MAGE_STAFF),
        MAGE_MAGIC_MASTERY(206, "magic_mastery", "skill.welvenia.mage.magic_mastery", "마력 숙련", Welvenia.Job.MAGE, SkillType.PASSIVE, 7, 28, 47, 0, 0, WeaponRule.NONE),
        MAGE_ICE_ARROW(203, "ice_arrow", "skill.welvenia.mage.ice_arrow", "얼음 화살", Welvenia.Job.MAGE, SkillType.ACTIVE, 10, 22, 0, 8, 50, WeaponRule.MAGE_STAFF),
        MAGE_LIGHTNING(204, "lightning", "skill.welvenia.mage.lightning", "번개", Welvenia.Job.MAGE, SkillType.ACTIVE, 15, 0, 0, 10, 60, WeaponRule.MAGE_STAFF),
        MAGE_MANA_CIRCULATION(207, "mana_circulation", "skill.welvenia.mage.mana_circulation", "마나 순환", Welvenia.Job.MAGE, SkillType.PASSIVE, 18, 42, 0, 0, 0, WeaponRule.NONE),
        MAGE_FIRE_BURST(205, "fire_burst", "skill.welvenia.mage.fire_burst", "화염 폭발", Welvenia.Job.MAGE, SkillType.ACTIVE, 20, 33, 0, 20, 160, WeaponRule.MAGE_STAFF),
        MAGE_CHAIN_LIGHTNING(208, "chain_lightning", "skill.welvenia.mage.chain_lightning", "연쇄 번개", Welvenia.Job.MAGE, SkillType.ACTIVE, 25, 38, 0, 14, 100, WeaponRule.MAGE_STAFF),
        MAGE_FREEZING_FIELD(209, "freezing_field", "skill.welvenia.mage.freezing_field", "빙결 지대", Welvenia.Job.MAGE, SkillType.ACTIVE, 30, 0, 0, 16, 120, WeaponRule.MAGE_STAFF),
        MAGE_OVERCHARGE(210, "overcharge", "skill.welvenia.mage.overcharge", "과충전", Welvenia.Job.MAGE, SkillType.PASSIVE, 35, 0, 0, 0, 0, WeaponRule.NONE),
        MAGE_MANA_RAMPAGE(211, "mana_rampage", "skill.welvenia.mage.mana_rampage", "마력 폭주", Welvenia.Job.MAGE, SkillType.ACTIVE, 40, 0, 0, 18, 200, WeaponRule.MAGE_STAFF),
        MAGE_METEOR(212, "meteor", "skill.welvenia.mage.meteor", "메테오", Welvenia.Job.MAGE, SkillType.ACTIVE, 45, 0, 0, 30, 240, WeaponRule.MAGE_STAFF),
        MAGE_ELEMENTAL_RAMPAGE(213, "elemental_rampage", "skill.welvenia.mage.elemental_rampage", "원소 폭주", Welvenia.Job.MAGE, SkillType.ACTIVE, 50, 0, 0, 40, 320, WeaponRule.MAGE_STAFF),

        ARCHER_POWER_SHOT(301, "power_shot", "skill.welvenia.archer.power_shot", "강화 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 1, 3, 0, 3, 20, WeaponRule.BOW),
        ARCHER_RAPID_SHOT(302, "rapid_shot", "skill.welvenia.archer.rapid_shot", "연속 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 5, 12, 0, 6, 50, WeaponRule.BOW),
        ARCHER_ARCHERY_MASTERY(306, "archery_mastery", "skill.welvenia.archer.archery_mastery", "궁술 숙련", Welvenia.Job.ARCHER, SkillType.PASSIVE, 7, 28, 47, 0, 0, WeaponRule.BOW),
        ARCHER_BACKSTEP_SHOT(303, "backstep_shot", "skill.welvenia.archer.backstep_shot", "후퇴 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 10, 22, 0, 7, 70, WeaponRule.BOW),
        ARCHER_PIERCING_ARROW(304, "piercing_arrow", "skill.welvenia.archer.piercing_arrow", "관통 화살", Welvenia.Job.ARCHER, SkillType.ACTIVE, 15, 38, 0, 6, 50, WeaponRule.BOW),
        ARCHER_HAWK_EYE(307, "hawk_eye", "skill.welvenia.archer.hawk_eye", "매의 눈", Welvenia.Job.ARCHER, SkillType.PASSIVE, 18, 42, 0, 0, 0, WeaponRule.NONE),
        ARCHER_ARROW_RAIN(305, "arrow_rain", "skill.welvenia.archer.arrow_rain", "화살비", Welvenia.Job.ARCHER, SkillType.ACTIVE, 20, 33, 0, 12, 100, WeaponRule.BOW),
        ARCHER_WEAKPOINT_SHOT(308, "weakpoint_shot", "skill.welvenia.archer.weakpoint_shot", "약점 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 25, 0, 0, 15, 140, WeaponRule.BOW),
        ARCHER_BINDING_ARROW(309, "binding_arrow", "skill.welvenia.archer.binding_arrow", "속박 화살", Welvenia.Job.ARCHER, SkillType.ACTIVE, 30, 0, 0, 10, 100, WeaponRule.BOW),
        ARCHER_HUNTER_FOCUS(310, "hunter_focus", "skill.welvenia.archer.hunter_focus", "사냥꾼의 집중", Welvenia.Job.ARCHER, SkillType.PASSIVE, 35, 0, 0, 0, 0, WeaponRule.NONE),
        ARCHER_SNIPE(311, "snipe", "skill.welvenia.archer.snipe", "저격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 40, 0, 0, 18, 160, WeaponRule.BOW),
        ARCHER_STORM_SHOT(312, "storm_shot", "skill.welvenia.archer.storm_shot", "폭풍 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 45, 0, 0, 25, 200, WeaponRule.BOW),
        ARCHER_UNERRING_ARROW(313, "unerring_arrow", "skill.welvenia.archer.unerring_arrow", "필중의 화살", Welvenia.Job.ARCHER, SkillType.ACTIVE, 50, 0, 0, 30, 240, WeaponRule.BOW),

        ROGUE_QUICK_SLASH(401, "quick_slash", "skill.welvenia.rogue.quick_slash", "빠른 베기", Welvenia.Job.ROGUE, SkillType.ACTIVE, 1, 3, 0, 3, 15, WeaponRule.DAGGER),
        ROGUE_DOUBLE_SLASH(402, "double_slash", "skill.welvenia.rogue.double_slash", "이중 베기", Welvenia.Job.ROGUE, SkillType.ACTIVE, 5, 12, 0, 5, 35, WeaponRule.DAGGER),
        ROGUE_DAGGER_MASTERY(406, "dagger_mastery", "skill.welvenia.rogue.dagger_mastery", "단검 숙련", Welvenia.Job.ROGUE, SkillType.PASSIVE, 7, 28, 47, 0, 0, WeaponRule.DAGGER),
        ROGUE_SHADOW_MOVEMENT(403, "shadow_movement", "skill.welvenia.rogue.shadow_movement", "그림자 이동", Welvenia.Job.ROGUE, SkillType.ACTIVE, 10, 22, 0, 6, 45, WeaponRule.DAGGER),
        ROGUE_AMBUSH(404, "ambush", "skill.welvenia.rogue.ambush", "기습", Welvenia.Job.ROGUE, SkillType.ACTIVE, 15, 0, 0, 8, 60, WeaponRule.DAGGER),
        ROGUE_AGILITY(407, "agility", "skill.welvenia.rogue.agility", "민첩", Welvenia.Job.ROGUE, SkillType.PASSIVE, 18, 42, 0, 0, 0, WeaponRule.NONE),
        ROGUE_BLADE_FLURRY(405, "blade_flurry", "skill.welvenia.rogue.blade_flurry", "칼날 난무", Welvenia.Job.ROGUE, SkillType.ACTIVE, 20, 33, 0, 12, 100, WeaponRule.DAGGER),
        ROGUE_VITAL_STRIKE(408, "vital_strike", "skill.welvenia.rogue.vital_strike", "급소 찌르기", Welvenia.Job.ROGUE, SkillType.ACTIVE, 25, 38, 0, 8, 60, WeaponRule.DAGGER),
        ROGUE_SMOKE(409, "smoke", "skill.welvenia.rogue.smoke", "연막", Welvenia.Job.ROGUE, SkillType.ACTIVE, 30, 0, 0, 8, 120, WeaponRule.NONE),
        ROGUE_ASSASSIN_SENSE(410, "assassin_sense", "skill.welvenia.rogue.assassin_sense", "암살자의 감각", Welvenia.Job.ROGUE, SkillType.PASSIVE, 35, 0, 0, 0, 0, WeaponRule.NONE),
        ROGUE_SHADOW_ASSAULT(411, "shadow_assault", "skill.welvenia.rogue.shadow_assault", "그림자 습격", Welvenia.Job.ROGUE, SkillType.ACTIVE, 40, 0, 0, 14, 120, WeaponRule.DAGGER),
        ROGUE_SHADOW_FLURRY(412, "shadow_flurry", "skill.welvenia.rogue.shadow_flurry", "그림자 난무", Welvenia.Job.ROGUE, SkillType.ACTIVE, 45, 0, 0, 18, 160, WeaponRule.DAGGER),
        ROGUE_ASSASSINATION(413, "assassination", "skill.welvenia.rogue.assassination", "암살", Welvenia.Job.ROGUE, SkillType.ACTIVE, 50, 0, 0, 24, 200, WeaponRule.DAGGER),

        HEALER_HEAL(501, "heal", "skill.welvenia.healer.heal", "치유", Welvenia.Job.HEALER, SkillType.ACTIVE, 1, 3, 0, 6, 40, WeaponRule.HEALER_STAFF),
        HEALER_HOLY_LIGHT(502, "holy_light", "skill.welvenia.healer.holy_light", "성스러운 빛", Welvenia.Job.HEALER, SkillType.ACTIVE, 5, 12, 0, 6, 30, WeaponRule.HEALER_STAFF),
        HEALER_DIVINE_MASTERY(506, "divine_mastery", "skill.welvenia.healer.divine_mastery", "신성력 숙련", Welvenia.Job.HEALER, SkillType.PASSIVE, 7, 28, 47, 0, 0, WeaponRule.NONE),
        HEALER_SHIELD(503, "shield", "skill.welvenia.healer.shield", "보호막", Welvenia.Job.HEALER, SkillType.ACTIVE, 10, 22, 0, 8, 100, WeaponRule.HEALER_STAFF),
        HEALER_AREA_HEAL(504, "area_heal", "skill.welvenia.healer.area_heal", "광역 치유", Welvenia.Job.HEALER, SkillType.ACTIVE, 15, 33, 0, 12, 100, WeaponRule.HEALER_STAFF),
        /**
         * Id 507 is ACTIVE, while 107, 207, 307 and 407 are PASSIVE. An id's position within its
         * hundred block therefore does not fix its SkillType.
         */
        HEALER_BLESSING(507, "blessing", "skill.welvenia.healer.blessing", "축복", Welvenia.Job.HEALER, SkillType.ACTIVE, 18, 42, 0, 10, 160, WeaponRule.HEALER_STAFF),
        HEALER_CLEANSE(505, "cleanse", "skill.welvenia.healer.cleanse", "정화", Welvenia.Job.HEALER, SkillType.ACTIVE, 20, 38, 0, 8, 80, WeaponRule.HEALER_STAFF),
        HEALER_HEALING_FIELD(508, "healing_field", "skill.welvenia.healer.healing_field", "치유의 영역", Welvenia.Job.HEALER, SkillType.ACTIVE, 25, 0, 0, 14, 120, WeaponRule.HEALER_STAFF),
        HEALER_JUDGEMENT_LIGHT(509, "judgement_light", "skill.welvenia.healer.judgement_light", "심판의 빛", Welvenia.Job.HEALER, SkillType.ACTIVE, 30, 0, 0, 15, 100, WeaponRule.HEALER_STAFF),
        HEALER_SAVING_HAND(510, "saving_hand", "skill.welvenia.healer.saving_hand", "구원의 손길", Welvenia.Job.HEALER, SkillType.PASSIVE, 35, 0, 0, 0, 0, WeaponRule.NONE),
        HEALER_SANCTUARY(511, "sanctuary", "skill.welvenia.healer.sanctuary", "성역", Welvenia.Job.HEALER, SkillType.ACTIVE, 40, 0, 0, 18, 160, WeaponRule.HEALER_STAFF),
        HEALER_LIFE_PRAYER(512, "life_prayer", "skill.welvenia.healer.life_prayer", "생명의 기도", Welvenia.Job.HEALER, SkillType.ACTIVE, 45, 0, 0, 22, 200, WeaponRule.HEALER_STAFF),
        HEALER_RESURRECTION(513, "resurrection", "skill.welvenia.healer.resurrection", "부활", Welvenia.Job.HEALER, SkillType.ACTIVE, 50, 0, 0, 30, 600, WeaponRule.HEALER_STAFF),

        /**
         * Druid rows have nonzero second and third ints on every early entry (for example 20 and
         * 40 at value 1). Their WeaponRule is always NONE. The block runs 601 to 608, and 607 is
         * declared before 605 and 606.
         */
        DRUID_THORN_VINE(601, "thorn_vine", "skill.welvenia.druid.thorn_vine", "가시덩굴", Welvenia.Job.DRUID, SkillType.ACTIVE, 1, 20, 40, 5, 50, WeaponRule.NONE),
        DRUID_NATURE_HEAL(602, "nature_heal", "skill.welvenia.druid.nature_heal", "자연의 치유", Welvenia.Job.DRUID, SkillType.ACTIVE, 5, 25, 45, 8, 160, WeaponRule.NONE),
        DRUID_ROOT(603, "root", "skill.welvenia.druid.root", "뿌리", Welvenia.Job.DRUID, SkillType.ACTIVE, 10, 30, 50, 10, 180, WeaponRule.NONE),
        DRUID_WOLF_FORM(604, "wolf_form", "skill.welvenia.druid.wolf_form", "늑대의 형상", Welvenia.Job.DRUID, SkillType.ACTIVE, 15, 30, 50, 10, 240, WeaponRule.NONE),
        DRUID_ANCIENT_TREE(607, "ancient_tree", "skill.welvenia.druid.ancient_tree", "고대의 나무", Welvenia.Job.DRUID, SkillType.ACTIVE, 25, 40, 55, 16, 440, WeaponRule.NONE),
        DRUID_BEAR_FORM(605, "bear_form", "skill.welvenia.druid.bear_form", "곰의 형상", Welvenia.Job.DRUID, SkillType.ACTIVE, 30, 45, 60, 12, 320, WeaponRule.NONE),
        DRUID_TIGER_FORM(606, "tiger_form", "skill.welvenia.druid.tiger_form", "호랑이의 형상", Welvenia.Job.DRUID, SkillType.ACTIVE, 40, 50, 60, 12, 280, WeaponRule.NONE),
        DRUID_WILD_INCARNATION(608, "wild_incarnation", "skill.welvenia.druid.wild_incarnation", "야생의 화신", Welvenia.Job.DRUID, SkillType.ACTIVE, 50, 55, 60, 22, 900, WeaponRule.NONE),

        /**
         * The 7xx block spans three Jobs: UNDERTAKER (701-704), WRAITH (705-708) and NECROMANCER
         * (709-713). A row's Job cannot be derived from the hundreds digit of its id.
         */
        UNDERTAKER_FUNERAL_SCYTHE(701, "funeral_scythe", "skill.welvenia.undertaker.funeral_scythe", "장송의 낫", Welvenia.Job.UNDERTAKER, SkillType.ACTIVE, 1, 0, 0, 4, 30, WeaponRule.NONE),
        UNDERTAKER_TOMBSTONE(702, "tombstone", "skill.welvenia.undertaker.tombstone", "묘비", Welvenia.Job.UNDERTAKER, SkillType.ACTIVE, 5, 0, 0, 7, 80, WeaponRule.NONE),
        UNDERTAKER_COFFIN_CHAIN(703, "coffin_chain", "skill.welvenia.undertaker.coffin_chain", "관의 사슬", Welvenia.Job.UNDERTAKER, SkillType.ACTIVE, 10, 0, 0, 9, 120, WeaponRule.NONE),
        UNDERTAKER_FUNERAL_BELL(704, "funeral_bell", "skill.welvenia.undertaker.funeral_bell", "장례 종", Welvenia.Job.UNDERTAKER, SkillType.ACTIVE, 15, 0, 0, 12, 160, WeaponRule.NONE),
        /**
         * Translation keys for these rows use the "wraith" segment, matching Job.WRAITH, even
         * though the ids continue the undertaker numbering.
         */
        WRAITH_FORM(705, "wraith_form", "skill.welvenia.wraith.wraith_form", "망령화", Welvenia.Job.WRAITH, SkillType.ACTIVE, 20, 0, 0, 10, 160, WeaponRule.NONE),
        WRAITH_SOUL_BOLT(706, "soul_bolt", "skill.welvenia.wraith.soul_bolt", "혼령탄", Welvenia.Job.WRAITH, SkillType.ACTIVE, 24, 0, 0, 8, 50, WeaponRule.NONE),
        WRAITH_GHOST_HANDS(707, "ghost_hands", "skill.welvenia.wraith.ghost_hands", "원혼의 손", Welvenia.Job.WRAITH, SkillType.ACTIVE, 28, 0, 0, 12, 140, WeaponRule.NONE),
        WRAITH_SOUL_REAP(708, "soul_reap", "skill.welvenia.wraith.soul_reap", "영혼 수확", Welvenia.Job.WRAITH, SkillType.ACTIVE, 35, 0, 0, 14, 160, WeaponRule.NONE),
        /**
         * Necromancer rows start at first-int value 40 and keep rising within the 7xx block,
         * continuing the sequence the undertaker and wraith rows began.
         */
        NECROMANCER_RAISE_BONES(709, "raise_bones", "skill.welvenia.necromancer.raise_bones", "사령 귀속", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 40, 0, 0, 14, 160, WeaponRule.NONE),
        NECROMANCER_CORPSE_EXPLOSION(710, "corpse_explosion", "skill.welvenia.necromancer.corpse_explosion", "시체 폭발", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 43, 0, 0, 12, 120, WeaponRule.NONE),
        NECROMANCER_LIFE_DRAIN(711, "life_drain", "skill.welvenia.necromancer.life_drain", "생명력 흡수", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 46, 0, 0, 14, 80, WeaponRule.NONE),
        NECROMANCER_ARMY_OF_DEAD(712, "army_of_dead", "skill.welvenia.necromancer.army_of_dead", "망자의 군세", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 48, 0, 0, 24, 360, WeaponRule.NONE),
        NECROMANCER_DEATH_DOMINION(713, "death_dominion", "skill.welvenia.necromancer.death_dominion", "죽음의 지배", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 50, 0, 0, 30, 800, WeaponRule.NONE),
        /**
         * This is the only ACTIVE row whose fourth int is 0. Code reading that column must accept
         * zero on an active row.
         */
        SOUL_EATER_DEVOUR(801, "soul_devour", "skill.welvenia.soul_eater.soul_devour", "영혼 포식", Welvenia.Job.SOUL_EATER, SkillType.ACTIVE, 1, 0, 0, 0, 40, WeaponRule.NONE),
        SOUL_EATER_SOUL_SHARD(802, "soul_shard", "skill.welvenia.soul_eater.soul_shard", "영혼 파편", Welvenia.Job.SOUL_EATER, SkillType.ACTIVE, 5, 0, 0, 5, 40, WeaponRule.NONE),
        SOUL_EATER_HUNGRY_STEP(803, "hungry_step", "skill.welvenia.soul_eater.hungry_step", "탐식의 도약", Welvenia.Job.SOUL_EATER, SkillType.ACTIVE, 10, 0, 0, 6, 70, WeaponRule.NONE),
        SOUL_EATER_ENDLESS_HUNGER(804, "endless_hunger", "skill.welvenia.soul_eater.endless_hunger", "끝없는 허기", Welvenia.Job.SOUL_EATER, SkillType.ACTIVE, 15, 0, 0, 10, 180, WeaponRule.NONE),
        /**
         * The 8xx block spans SOUL_EATER (801-804), SOUL_BINDER (805-808) and SOUL_REAPER
         * (809-813), mirroring the three-job split of the 7xx block.
         */
        SOUL_BINDER_SOUL_CHAIN(805, "soul_chain", "skill.welvenia.soul_binder.soul_chain", "영혼 사슬", Welvenia.Job.SOUL_BINDER, SkillType.ACTIVE, 20, 0, 0, 8, 80, WeaponRule.NONE),
        SOUL_BINDER_SOUL_PRISON(806, "soul_prison", "skill.welvenia.soul_binder.soul_prison", "영혼 감옥", Welvenia.Job.SOUL_BINDER, SkillType.ACTIVE, 24, 0, 0, 12, 160, WeaponRule.NONE),
        SOUL_BINDER_BOUND_SPIRIT(807, "bound_spirit", "skill.welvenia.soul_binder.bound_spirit", "속박된 영혼", Welvenia.Job.SOUL_BINDER, SkillType.ACTIVE, 28, 0, 0, 12, 220, WeaponRule.NONE),
        SOUL_BINDER_SOUL_COLLECTION(808, "soul_collection", "skill.welvenia.soul_binder.soul_collection", "영혼 회수", Welvenia.Job.SOUL_BINDER, SkillType.ACTIVE, 35, 0, 0, 8, 120, WeaponRule.NONE),
        /**
         * Soul reaper rows here continue the 8xx numbering. Later soul reaper rows use ids in the
         * 9xx block (922-924, 946-948), so one Job's ids are not contiguous.
         */
        SOUL_REAPER_CRESCENT(809, "reaper_crescent", "skill.welvenia.soul_reaper.reaper_crescent", "사신의 초승달", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 40, 0, 0, 10, 70, WeaponRule.NONE),
        SOUL_REAPER_SOUL_BURST(810, "soul_burst", "skill.welvenia.soul_reaper.soul_burst", "혼백 폭발", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 43, 0, 0, 14, 140, WeaponRule.NONE),
        SOUL_REAPER_DEATH_MARK(811, "death_mark", "skill.welvenia.soul_reaper.death_mark", "사신의 표식", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 46, 0, 0, 12, 160, WeaponRule.NONE),
        SOUL_REAPER_PROCESSION(812, "soul_procession", "skill.welvenia.soul_reaper.soul_procession", "망혼 행렬", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 48, 0, 0, 20, 260, WeaponRule.NONE),
        SOUL_REAPER_FINAL_HARVEST(813, "final_harvest", "skill.welvenia.soul_reaper.final_harvest", "최후의 수확", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 50, 0, 0, 30, 700, WeaponRule.NONE),

        /**
         * The 9xx block mixes all Jobs and is grouped by job in triples. These first triples use
         * first-int values 55, 65 and 80. The id alone does not determine the Job.
         */
        WARRIOR_CRESCENT_FOLLOW(901, "crescent_follow", "skill.welvenia.warrior.crescent_follow", "반월 추격", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 55, 0, 0, 10, 100, WeaponRule.SWORD),
        WARRIOR_IRON_REPRISAL(902, "iron_reprisal", "skill.welvenia.warrior.iron_reprisal", "철벽 반격", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 65, 0, 0, 11, 230, WeaponRule.SWORD),
        WARRIOR_DIVINE_BLADE(903, "divine_blade", "skill.welvenia.warrior.divine_blade", "신의 검", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 80, 0, 0, 16, 600, WeaponRule.SWORD),
        /**
         * The mage triple keeps WeaponRule.MAGE_STAFF like the earlier mage actives. Only the
         * rogue smoke row and passives break a weapon job's weapon rule.
         */
        MAGE_ELEMENT_BREAK(904, "element_break", "skill.welvenia.mage.element_break", "원소 파열", Welvenia.Job.MAGE, SkillType.ACTIVE, 55, 0, 0, 11, 110, WeaponRule.MAGE_STAFF),
        MAGE_REFRACTION_VEIL(905, "refraction_veil", "skill.welvenia.mage.refraction_veil", "굴절 장막", Welvenia.Job.MAGE, SkillType.ACTIVE, 65, 0, 0, 12, 250, WeaponRule.MAGE_STAFF),
        MAGE_TRIUNE_COLLAPSE(906, "triune_collapse", "skill.welvenia.mage.triune_collapse", "삼원성 붕괴", Welvenia.Job.MAGE, SkillType.ACTIVE, 80, 0, 0, 16, 640, WeaponRule.MAGE_STAFF),
        ARCHER_WEDGE_SHOT(907, "wedge_shot", "skill.welvenia.archer.wedge_shot", "쐐기 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 55, 0, 0, 9, 100, WeaponRule.BOW),
        ARCHER_GRAPPLE_STEP(908, "grapple_step", "skill.welvenia.archer.grapple_step", "닻줄 도약", Welvenia.Job.ARCHER, SkillType.ACTIVE, 65, 0, 0, 11, 180, WeaponRule.BOW),
        ARCHER_STAR_PIERCER(909, "star_piercer", "skill.welvenia.archer.star_piercer", "낙성 관통", Welvenia.Job.ARCHER, SkillType.ACTIVE, 80, 0, 0, 16, 560, WeaponRule.BOW),
        ROGUE_SCAR_CUT(910, "scar_cut", "skill.welvenia.rogue.scar_cut", "흔적 절개", Welvenia.Job.ROGUE, SkillType.ACTIVE, 55, 0, 0, 9, 100, WeaponRule.DAGGER),
        ROGUE_HOLLOW_STEP(911, "hollow_step", "skill.welvenia.rogue.hollow_step", "허상 이탈", Welvenia.Job.ROGUE, SkillType.ACTIVE, 65, 0, 0, 10, 190, WeaponRule.DAGGER),
        ROGUE_ECLIPSE_VERDICT(912, "eclipse_verdict", "skill.welvenia.rogue.eclipse_verdict", "월식 처단", Welvenia.Job.ROGUE, SkillType.ACTIVE, 80, 0, 0, 15, 580, WeaponRule.DAGGER),
        HEALER_HALO_ECHO(913, "halo_echo", "skill.welvenia.healer.halo_echo", "성흔 회향", Welvenia.Job.HEALER, SkillType.ACTIVE, 55, 0, 0, 9, 100, WeaponRule.HEALER_STAFF),
        HEALER_PURIFYING_CIRCLE(914, "purifying_circle", "skill.welvenia.healer.purifying_circle", "정화 결계", Welvenia.Job.HEALER, SkillType.ACTIVE, 65, 0, 0, 12, 280, WeaponRule.HEALER_STAFF),
        HEALER_DAWN_BASTION(915, "dawn_bastion", "skill.welvenia.healer.dawn_bastion", "새벽의 성채", Welvenia.Job.HEALER, SkillType.ACTIVE, 80, 0, 0, 16, 680, WeaponRule.HEALER_STAFF),
        /**
         * Druid, necromancer and soul reaper rows in the 9xx block keep WeaponRule.NONE like their
         * earlier rows.
         */
        DRUID_ROOT_FANG(916, "root_fang", "skill.welvenia.druid.root_fang", "뿌리의 송곳니", Welvenia.Job.DRUID, SkillType.ACTIVE, 55, 0, 0, 9, 100, WeaponRule.NONE),
        DRUID_BARK_OATH(917, "bark_oath", "skill.welvenia.druid.bark_oath", "나무껍질 맹세", Welvenia.Job.DRUID, SkillType.ACTIVE, 65, 0, 0, 10, 250, WeaponRule.NONE),
        DRUID_HEART_OF_WOOD(918, "heart_of_wood", "skill.welvenia.druid.heart_of_wood", "숲의 심장", Welvenia.Job.DRUID, SkillType.ACTIVE, 80, 0, 0, 16, 640, WeaponRule.NONE),
        NECROMANCER_GRAVE_COMMAND(919, "grave_command", "skill.welvenia.necromancer.grave_command", "사령의 지령", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 55, 0, 0, 9, 120, WeaponRule.NONE),
        NECROMANCER_LEGION_RECALL(920, "legion_recall", "skill.welvenia.necromancer.legion_recall", "군단 회수", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 65, 0, 0, 10, 220, WeaponRule.NONE),
        NECROMANCER_GRAVE_CROWN(921, "grave_crown", "skill.welvenia.necromancer.grave_crown", "묘왕의 봉인", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 80, 0, 0, 16, 620, WeaponRule.NONE),
        /**
         * Ids 922-924 belong to SOUL_REAPER even though they follow the necromancer triple
         * directly. This is why ids are not grouped by Job.
         */
        SOUL_REAPER_SOUL_HOOK(922, "soul_hook", "skill.welvenia.soul_reaper.soul_hook", "혼백 갈고리", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 55, 0, 0, 9, 110, WeaponRule.NONE),
        SOUL_REAPER_SOUL_MANTLE(923, "soul_mantle", "skill.welvenia.soul_reaper.soul_mantle", "혼백 장막", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 65, 0, 0, 10, 240, WeaponRule.NONE),
        SOUL_REAPER_TWILIGHT_GUILLOTINE(924, "twilight_guillotine", "skill.welvenia.soul_reaper.twilight_guillotine", "황혼의 단두대", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 80, 0, 0, 16, 660, WeaponRule.NONE),

        /**
         * This second 9xx run uses first-int values 60, 70 and 75 and is declared after the
         * 55/65/80 run. Within one Job, declaration order is therefore not sorted by that value
         * across the whole enum. For warrior, values() yields 55, 65, 80 and then 60, 70, 75.
         */
        WARRIOR_RALLY_CRY(925, "rally_cry", "skill.welvenia.warrior.rally_cry", "전열 함성", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 60, 0, 0, 11, 140, WeaponRule.SWORD),
        WARRIOR_TWIN_FAULT(926, "twin_fault", "skill.welvenia.warrior.twin_fault", "쌍갈래 단층", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 70, 0, 0, 13, 180, WeaponRule.SWORD),
        WARRIOR_IRON_TETHER(927, "iron_tether", "skill.welvenia.warrior.iron_tether", "철쇄 견인", Welvenia.Job.WARRIOR, SkillType.ACTIVE, 75, 0, 0, 14, 210, WeaponRule.SWORD),
        MAGE_ELEMENT_RELAY(928, "element_relay", "skill.welvenia.mage.element_relay", "원소 전이", Welvenia.Job.MAGE, SkillType.ACTIVE, 60, 0, 0, 10, 125, WeaponRule.MAGE_STAFF),
        MAGE_GRAVITY_KNOT(929, "gravity_knot", "skill.welvenia.mage.gravity_knot", "중력 매듭", Welvenia.Job.MAGE, SkillType.ACTIVE, 70, 0, 0, 14, 220, WeaponRule.MAGE_STAFF),
        MAGE_AURORA_LANCE(930, "aurora_lance", "skill.welvenia.mage.aurora_lance", "오로라 창", Welvenia.Job.MAGE, SkillType.ACTIVE, 75, 0, 0, 15, 240, WeaponRule.MAGE_STAFF),
        ARCHER_SNARE_MINE(931, "snare_mine", "skill.welvenia.archer.snare_mine", "덫촉 사격", Welvenia.Job.ARCHER, SkillType.ACTIVE, 60, 0, 0, 10, 170, WeaponRule.BOW),
        ARCHER_TRIDENT_VOLLEY(932, "trident_volley", "skill.welvenia.archer.trident_volley", "삼각 포위", Welvenia.Job.ARCHER, SkillType.ACTIVE, 70, 0, 0, 13, 170, WeaponRule.BOW),
        ARCHER_HAWK_TRACE(933, "hawk_trace", "skill.welvenia.archer.hawk_trace", "매의 추적", Welvenia.Job.ARCHER, SkillType.ACTIVE, 75, 0, 0, 15, 220, WeaponRule.BOW),
        ROGUE_RETURNING_EDGE(934, "returning_edge", "skill.welvenia.rogue.returning_edge", "귀환 칼날", Welvenia.Job.ROGUE, SkillType.ACTIVE, 60, 0, 0, 10, 140, WeaponRule.DAGGER),
        ROGUE_SIDELONG_FANG(935, "sidelong_fang", "skill.welvenia.rogue.sidelong_fang", "옆그림자 찌르기", Welvenia.Job.ROGUE, SkillType.ACTIVE, 70, 0, 0, 12, 195, WeaponRule.DAGGER),
        ROGUE_NIGHT_KNOT(936, "night_knot", "skill.welvenia.rogue.night_knot", "밤의 매듭", Welvenia.Job.ROGUE, SkillType.ACTIVE, 75, 0, 0, 14, 230, WeaponRule.DAGGER),
        HEALER_SILVER_RELAY(937, "silver_relay", "skill.welvenia.healer.silver_relay", "은빛 중계", Welvenia.Job.HEALER, SkillType.ACTIVE, 60, 0, 0, 10, 140, WeaponRule.HEALER_STAFF),
        HEALER_DAYBREAK_LANCE(938, "daybreak_lance", "skill.welvenia.healer.daybreak_lance", "여명의 창", Welvenia.Job.HEALER, SkillType.ACTIVE, 70, 0, 0, 13, 180, WeaponRule.HEALER_STAFF),
        HEALER_LIFE_ANCHOR(939, "life_anchor", "skill.welvenia.healer.life_anchor", "생명의 닻", Welvenia.Job.HEALER, SkillType.ACTIVE, 75, 0, 0, 14, 260, WeaponRule.HEALER_STAFF),
        DRUID_SAP_SIPHON(940, "sap_siphon", "skill.welvenia.druid.sap_siphon", "생명의 수액", Welvenia.Job.DRUID, SkillType.ACTIVE, 60, 0, 0, 10, 130, WeaponRule.NONE),
        DRUID_CANOPY_SPIRAL(941, "canopy_spiral", "skill.welvenia.druid.canopy_spiral", "수관 회오리", Welvenia.Job.DRUID, SkillType.ACTIVE, 70, 0, 0, 12, 195, WeaponRule.NONE),
        DRUID_BRIAR_RAMPART(942, "briar_rampart", "skill.welvenia.druid.briar_rampart", "가시 방벽", Welvenia.Job.DRUID, SkillType.ACTIVE, 75, 0, 0, 14, 240, WeaponRule.NONE),
        NECROMANCER_GRAVE_LANTERN(943, "grave_lantern", "skill.welvenia.necromancer.grave_lantern", "묘지 횃불", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 60, 0, 0, 10, 135, WeaponRule.NONE),
        NECROMANCER_WRAITH_VOLLEY(944, "wraith_volley", "skill.welvenia.necromancer.wraith_volley", "망령 쐐기", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 70, 0, 0, 13, 200, WeaponRule.NONE),
        NECROMANCER_OSSUARY_RITE(945, "ossuary_rite", "skill.welvenia.necromancer.ossuary_rite", "납골 의식", Welvenia.Job.NECROMANCER, SkillType.ACTIVE, 75, 0, 0, 15, 260, WeaponRule.NONE),
        SOUL_REAPER_CINDER_HARVEST(946, "cinder_harvest", "skill.welvenia.soul_reaper.cinder_harvest", "혼불 수확", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 60, 0, 0, 10, 130, WeaponRule.NONE),
        SOUL_REAPER_SOUL_DASH(947, "soul_dash", "skill.welvenia.soul_reaper.soul_dash", "혼류 질주", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 70, 0, 0, 12, 200, WeaponRule.NONE),
        /**
         * The semicolon ends the constant list. Any field, constructor or method of Skill must
         * come after it, and any new row must go before it.
         */
        SOUL_REAPER_SOUL_TRADE(948, "soul_trade", "skill.welvenia.soul_reaper.soul_trade", "혼백 교환", Welvenia.Job.SOUL_REAPER, SkillType.ACTIVE, 75, 0, 0, 14, 240, WeaponRule.NONE);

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
