package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * This mod id must match the namespace given to createItems, so every path below registers as
 * welvenia:<path>.
 */
@Mod("welvenia")
public final class Welvenia {
    // 물건 등록소
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");

    /**
     * Every WelveniaStaff receives one of these as its last argument. The old wooden, usable
     * magic and refined arcane staffs take MAGE. The old cleric, usable healing and refined holy
     * staffs take HEALER.
     */
    private enum StaffRole {
        MAGE,
        HEALER
    }

    private static final class MeteorVisualItem extends Item {
        private MeteorVisualItem(Properties properties) {
            super(properties);
        }

        /**
         * NeoForge removes an item entity of this item from the ground after this many ticks,
         * instead of the default 6000. At 20 ticks per second, 200 ticks is 10 seconds, so dropped
         * meteor visuals clear quickly.
         */
        @Override
        public int getEntityLifespan(ItemStack itemStack, Level level) {
            return 200;
        }
    }

    /**
     * This has the same 200-tick ground lifespan as MeteorVisualItem. The two classes are
     * separate, so changing one value leaves the other group of visuals unaffected.
     */
    private static final class SkillVisualItem extends Item {
        private SkillVisualItem(Properties properties) {
            super(properties);
        }

        @Override
        public int getEntityLifespan(ItemStack itemStack, Level level) {
            return 200;
        }
    }


    /**
     * sword() adds the damage argument to the material's bonus. With iron's 2.0 bonus and the
     * player's base of 1, 3.0F gives 6 attack damage, the same as a vanilla iron sword. Speed is
     * added to the base 4.0, so 4.0 - 1.7 = 2.3 attacks per second, against 1.6 for a sword at
     * -2.4. Durability comes from the iron material here, not from an explicit durability() call.
     */
    public static final DeferredItem<Item> USABLE_IRON_DAGGER = ITEMS.registerItem(
            "usable_iron_dagger",
            properties -> new WelveniaDagger(
                    properties.sword(
                            ToolMaterial.IRON,
                            3.0F,
                            -1.7F
                    ),
                    "\uc4f8\ub9cc\ud55c \ub2e8\uac80",
                    "tooltip.welvenia.rarity.uncommon",
                    ChatFormatting.GREEN,
                    20,
                    "\ubb34\uac8c \uc911\uc2ec\uacfc \ub0a0\uc744 \ub2e4\ub4ec\uc5b4 \ube60\ub974\uac8c \uc5f0\uc18d \uacf5\uaca9\ud558\uae30 \uc88b\uc740 \ub2e8\uac80."
            )
    );
    /**
     * This gives 4.0F + 2.0 + 1 = 7 attack damage and 4.0 - 1.6 = 2.4 attacks per second, one step
     * above the usable dagger on both counts.
     */
    public static final DeferredItem<Item> REFINED_IRON_DAGGER = ITEMS.registerItem(
            "refined_iron_dagger",
            properties -> new WelveniaDagger(
                    properties.sword(
                            ToolMaterial.IRON,
                            4.0F,
                            -1.6F
                    ),
                    "\uc815\uc81c\ub41c \uc554\uc0b4\ub2e8\uac80",
                    "tooltip.welvenia.rarity.rare",
                    ChatFormatting.BLUE,
                    40,
                    "\uc5b4\ub450\uc6b4 \uac15\ucca0\uacfc \ubd89\uc740 \uc7a5\uc2dd\uc744 \uc0ac\uc6a9\ud55c \uc815\uc81c\ub41c \uc554\uc0b4\uc6a9 \ub2e8\uac80."
            )
    );

    /**
     * durability() sets the maximum damage and also limits the stack to one item. The rarity key,
     * the color and the number after them move together in every tier: common with WHITE and 1,
     * uncommon with GREEN and 20, rare with BLUE and 40. Staff durability steps by 80 per tier:
     * 160, 240, 320.
     */
    public static final DeferredItem<Item> OLD_WOODEN_STAFF = ITEMS.registerItem(
            "old_wooden_staff",
            properties -> new WelveniaStaff(
                    properties.durability(160),
                    "\ub0a1\uc740 \ub098\ubb34 \uc9c0\ud321\uc774",
                    "tooltip.welvenia.rarity.common",
                    ChatFormatting.WHITE,
                    1,
                    "\ub9c8\ub825\uc758 \uac00\ub2a5\uc131\uc774 \uae43\ub4e0 \ud3c9\ubc94\ud55c \ub098\ubb34 \uc9c0\ud321\uc774.",
                    StaffRole.MAGE
            )
    );

    public static final DeferredItem<Item> USABLE_MAGIC_STAFF = ITEMS.registerItem(
            "usable_magic_staff",
            properties -> new WelveniaStaff(
                    properties.durability(240),
                    "\uc4f8\ub9cc\ud55c \ub9c8\ub825 \uc9c0\ud321\uc774",
                    "tooltip.welvenia.rarity.uncommon",
                    ChatFormatting.GREEN,
                    20,
                    "\ub9c8\ub825\uc774 \uc548\uc815\uc801\uc73c\ub85c \ud750\ub974\ub3c4\ub85d \ubcf4\uac15\ub41c \uc9c0\ud321\uc774.",
                    StaffRole.MAGE
            )
    );

    public static final DeferredItem<Item> REFINED_ARCANE_STAFF = ITEMS.registerItem(
            "refined_arcane_staff",
            properties -> new WelveniaStaff(
                    properties.durability(320),
                    "\uc815\uc81c\ub41c \ub9c8\ub3c4 \uc9c0\ud321\uc774",
                    "tooltip.welvenia.rarity.rare",
                    ChatFormatting.BLUE,
                    40,
                    "\uc815\uc81c\ub41c \ub9c8\ub825\uc11d\uacfc \uae08\uc18d \uc7a5\uc2dd\uc73c\ub85c \uc644\uc131\ub41c \ub9c8\ub3c4 \uc9c0\ud321\uc774.",
                    StaffRole.MAGE
            )
    );

    /**
     * Bow durability steps by 96 per tier: 192, 288, 384. Each value is 1.2 times the staff of the
     * same tier, for example 160 × 1.2 = 192.
     */
    public static final DeferredItem<Item> OLD_HUNTING_BOW = ITEMS.registerItem(
            "old_hunting_bow",
            properties -> new WelveniaBow(
                    properties.durability(192),
                    "\ub0a1\uc740 \uc0ac\ub0e5\ud65c",
                    "tooltip.welvenia.rarity.common",
                    ChatFormatting.WHITE,
                    1,
                    "\uc624\ub798 \uc0ac\uc6a9\ud574 \ub0a1\uc558\uc9c0\ub9cc \uc544\uc9c1 \uc81c \uc5ed\ud560\uc744 \ud558\ub294 \uc0ac\ub0e5\ud65c."
            )
    );

    public static final DeferredItem<Item> USABLE_LONGBOW = ITEMS.registerItem(
            "usable_longbow",
            properties -> new WelveniaBow(
                    properties.durability(288),
                    "\uc4f8\ub9cc\ud55c \uc7a5\uad81",
                    "tooltip.welvenia.rarity.uncommon",
                    ChatFormatting.GREEN,
                    20,
                    "\uae08\uc18d \ubcf4\uac15\uacfc \ub2e8\ub2e8\ud55c \ud65c\ub300\ub85c \uc0ac\uac70\ub9ac\uc640 \uc548\uc815\uc131\uc774 \uc88b\uc544\uc9c4 \uc7a5\uad81."
            )
    );

    public static final DeferredItem<Item> REFINED_BATTLE_BOW = ITEMS.registerItem(
            "refined_battle_bow",
            properties -> new WelveniaBow(
                    properties.durability(384),
                    "\uc815\uc81c\ub41c \uc804\ud22c\ud65c",
                    "tooltip.welvenia.rarity.rare",
                    ChatFormatting.BLUE,
                    40,
                    "\uc815\uad50\ud55c \ubcf4\uac15\uc7ac\uc640 \uc791\uc740 \ub9c8\ub825\uc11d\uc744 \uc0ac\uc6a9\ud55c \uc2e4\uc804\uc6a9 \uc804\ud22c\ud65c."
            )
    );

    /**
     * Healer staffs repeat the mage staffs' durability, rarity key, color and number tier for
     * tier. Only the StaffRole argument differs.
     */
    public static final DeferredItem<Item> OLD_CLERIC_STAFF = ITEMS.registerItem(
            "old_cleric_staff",
            properties -> new WelveniaStaff(
                    properties.durability(160),
                    "\ub0a1\uc740 \uc131\uc9c1\ubd09",
                    "tooltip.welvenia.rarity.common",
                    ChatFormatting.WHITE,
                    1,
                    "\uc791\uc740 \uc2e0\uc131\uc11d\uc774 \ub2ec\ub9b0 \uc18c\ubc15\ud55c \uc131\uc9c1\uc790\uc758 \uc9c0\ud321\uc774.",
                    StaffRole.HEALER
            )
    );

    public static final DeferredItem<Item> USABLE_HEALING_STAFF = ITEMS.registerItem(
            "usable_healing_staff",
            properties -> new WelveniaStaff(
                    properties.durability(240),
                    "\uc4f8\ub9cc\ud55c \uce58\uc720\ubd09",
                    "tooltip.welvenia.rarity.uncommon",
                    ChatFormatting.GREEN,
                    20,
                    "\uce58\uc720 \ub9c8\ub825\uc744 \uc548\uc815\uc801\uc73c\ub85c \ubaa8\uc73c\ub294 \uace0\ub9ac\uc640 \uc2e0\uc131\uc11d\uc774 \ub2ec\ub9b0 \uce58\uc720\ubd09.",
                    StaffRole.HEALER
            )
    );

    public static final DeferredItem<Item> REFINED_HOLY_STAFF = ITEMS.registerItem(
            "refined_holy_staff",
            properties -> new WelveniaStaff(
                    properties.durability(320),
                    "\uc815\uc81c\ub41c \uc2e0\uc131\ubd09",
                    "tooltip.welvenia.rarity.rare",
                    ChatFormatting.BLUE,
                    40,
                    "\uc740\ube5b \ubd09\uc2e0\uacfc \uc808\uc81c\ub41c \uae08\uc7a5 \uc7a5\uc2dd\uc73c\ub85c \uc644\uc131\ub41c \uc2e0\uc131\ubd09.",
                    StaffRole.HEALER
            )
    );

    /**
     * The constructor reference receives the Properties supplied by registerItem, which already
     * carry this entry's id, and passes them through unchanged. Both meteor sizes share
     * MeteorVisualItem and therefore the same 200-tick lifespan.
     */
    public static final DeferredItem<Item> SMALL_METEOR_VISUAL =
            ITEMS.registerItem("small_meteor_visual", MeteorVisualItem::new);

    public static final DeferredItem<Item> GREAT_METEOR_VISUAL =
            ITEMS.registerItem("great_meteor_visual", MeteorVisualItem::new);

    /**
     * Every SkillVisualItem entry from here on takes default properties and the 200-tick ground
     * lifespan. Only the registry path tells them apart.
     */
    public static final DeferredItem<Item> MAGIC_BOLT_VISUAL =
            ITEMS.registerItem("magic_bolt_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> FIREBALL_VISUAL =
            ITEMS.registerItem("fireball_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> ICE_ARROW_VISUAL =
            ITEMS.registerItem("ice_arrow_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> MANA_ORB_VISUAL =
            ITEMS.registerItem("mana_orb_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SWORD_WAVE_VISUAL =
            ITEMS.registerItem("sword_wave_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> EARTH_SPLIT_SPIKE_VISUAL =
            ITEMS.registerItem("earth_split_spike_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SHATTER_CORE_VISUAL =
            ITEMS.registerItem("shatter_core_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> STORM_BLADE_VISUAL =
            ITEMS.registerItem("storm_blade_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_WOLF_SPIRIT_VISUAL =
            ITEMS.registerItem("druid_wolf_spirit_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_BEAR_SPIRIT_VISUAL =
            ITEMS.registerItem("druid_bear_spirit_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_TIGER_SPIRIT_VISUAL =
            ITEMS.registerItem("druid_tiger_spirit_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_THORN_VINE_VISUAL =
            ITEMS.registerItem("druid_thorn_vine_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_ROOT_VISUAL =
            ITEMS.registerItem("druid_root_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_HEALING_TOTEM_VISUAL =
            ITEMS.registerItem("druid_healing_totem_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_HEALING_WISP_VISUAL =
            ITEMS.registerItem("druid_healing_wisp_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_ANCIENT_TREE_VISUAL =
            ITEMS.registerItem("druid_ancient_tree_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_SCYTHE_VISUAL =
            ITEMS.registerItem("necro_scythe_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_TOMBSTONE_VISUAL =
            ITEMS.registerItem("necro_tombstone_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_COFFIN_VISUAL =
            ITEMS.registerItem("necro_coffin_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_BELL_VISUAL =
            ITEMS.registerItem("necro_bell_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_SOUL_ORB_VISUAL =
            ITEMS.registerItem("necro_soul_orb_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_GHOST_HAND_VISUAL =
            ITEMS.registerItem("necro_ghost_hand_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_BONE_MINION_VISUAL =
            ITEMS.registerItem("necro_bone_minion_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_BONE_PILE_VISUAL =
            ITEMS.registerItem("necro_bone_pile_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_RITUAL_VISUAL =
            ITEMS.registerItem("necro_ritual_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_REMNANT_HUMANOID_VISUAL =
            ITEMS.registerItem("soul_remnant_humanoid_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_REMNANT_BEAST_VISUAL =
            ITEMS.registerItem("soul_remnant_beast_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_REMNANT_CREEPER_VISUAL =
            ITEMS.registerItem("soul_remnant_creeper_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_REMNANT_GREATER_VISUAL =
            ITEMS.registerItem("soul_remnant_greater_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_SHARD_VISUAL =
            ITEMS.registerItem("soul_shard_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_CHAIN_VISUAL =
            ITEMS.registerItem("soul_chain_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_BOUND_SPIRIT_VISUAL =
            ITEMS.registerItem("soul_bound_spirit_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_REAPER_SCYTHE_VISUAL =
            ITEMS.registerItem("soul_reaper_scythe_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_RITUAL_VISUAL =
            ITEMS.registerItem("soul_ritual_visual", SkillVisualItem::new);

    /**
     * Field drop items get the properties without changes. Each entry supplies its own color and
     * tier label, and these do not follow the weapon rarity keys.
     */
    public static final DeferredItem<Item> SPIDER_SILK_GLAND = ITEMS.registerItem(
            "spider_silk_gland",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\uac70\ubbf8 \uc2e4\uc0d8",
                    ChatFormatting.WHITE,
                    "\uc77c\ubc18 \uc7ac\ub8cc",
                    "\uc9c8\uae34 \uac70\ubbf8\uc904\uc744 \ub9cc\ub4e4\uc5b4\ub0b4\ub294 \uc2e4\uc0d8. \uc77c\ubc18 \uac70\ubbf8\uc5d0\uac8c\uc11c \uc5bb\uc744 \uc218 \uc788\ub2e4."
            )
    );

    public static final DeferredItem<Item> SPIDER_CHITIN = ITEMS.registerItem(
            "spider_chitin",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\uac70\ubbf8 \ud0a4\ud2f4",
                    ChatFormatting.DARK_GREEN,
                    "\uace0\uae09 \uc7ac\ub8cc",
                    "\uac00\ubccd\uace0 \ub2e8\ub2e8\ud55c \uac70\ubbf8\uc758 \uc678\uace8\uaca9 \uc870\uac01."
            )
    );

    public static final DeferredItem<Item> SPIDER_FANG = ITEMS.registerItem(
            "spider_fang",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\uac70\ubbf8 \uc1a1\uacf3\ub2c8",
                    ChatFormatting.GRAY,
                    "\uace0\uae09 \uc7ac\ub8cc",
                    "\ub3c5\uc774 \uc2a4\uba70 \uc788\ub358 \ud754\uc801\uc774 \ub0a8\uc544 \uc788\ub294 \ub0a0\uce74\ub85c\uc6b4 \uc1a1\uacf3\ub2c8."
            )
    );

    public static final DeferredItem<Item> SPIDER_VENOM_SAC = ITEMS.registerItem(
            "spider_venom_sac",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\uac70\ubbf8 \ub3c5\uc8fc\uba38\ub2c8",
                    ChatFormatting.DARK_GREEN,
                    "\ud76c\uadc0 \uc7ac\ub8cc",
                    "\ub3c5\uc131 \uc561\uccb4\uac00 \ub0a8\uc544 \uc788\ub294 \uc791\uc740 \ub3c5\uc8fc\uba38\ub2c8. \ub3d9\uad74\uac70\ubbf8\uac00 \ub354 \uc790\uc8fc \ub0a8\uae34\ub2e4."
            )
    );

    public static final DeferredItem<Item> BONE_SPIDER_CARAPACE = ITEMS.registerItem(
            "bone_spider_carapace",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\ubc31\uace8\uac70\ubbf8\uc758 \uac11\uac01",
                    ChatFormatting.GOLD,
                    "\ud544\ub4dc\ubcf4\uc2a4 \uc7ac\ub8cc",
                    "\uc218\ub9ce\uc740 \uc0ac\ub0e5\uc744 \uacac\ub518 \ubf08\uc218\uc9d1\uac00 \ubc31\uace8\uac70\ubbf8\uc758 \ub450\uaebc\uc6b4 \uac11\uac01."
            )
    );

    public static final DeferredItem<Item> BONE_SPIDER_VENOM_CORE = ITEMS.registerItem(
            "bone_spider_venom_core",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\ubc31\uace8\uac70\ubbf8\uc758 \ub9f9\ub3c5\ud575",
                    ChatFormatting.LIGHT_PURPLE,
                    "\ud544\ub4dc\ubcf4\uc2a4 \ud76c\uadc0 \uc7ac\ub8cc",
                    "\uc624\ub79c \uc138\uc6d4 \uc751\ucd95\ub41c \ub9f9\ub3c5\uc774 \uad73\uc5b4 \ub9cc\ub4e4\uc5b4\uc9c4 \uc704\ud5d8\ud55c \ud575."
            )
    );

    /**
     * The Gruk visuals reuse SkillVisualItem, so they share its 200-tick ground lifespan.
     */
    public static final DeferredItem<Item> GRUK_BODY_VISUAL =
            ITEMS.registerItem("gruk_body_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> GRUK_BOMB_VISUAL =
            ITEMS.registerItem("gruk_bomb_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> GRUK_SHIELD_FLASH_VISUAL =
            ITEMS.registerItem("gruk_shield_flash_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> GRUK_COMMAND_HORN_VISUAL =
            ITEMS.registerItem("gruk_command_horn_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> GRUK_CLEAVER_SLASH_VISUAL =
            ITEMS.registerItem("gruk_cleaver_slash_visual", SkillVisualItem::new);

    /**
     * This gives 5.0F + 2.0 + 1 = 8 attack damage and 4.0 - 1.55 = 2.45 attacks per second, the
     * highest of the daggers. It pairs the rare key with AQUA and 10, while the other rare entries
     * use BLUE and 40.
     */
    public static final DeferredItem<Item> GRUK_RAIDER_DAGGER = ITEMS.registerItem(
            "gruk_raider_dagger",
            properties -> new WelveniaDagger(
                    properties.sword(
                            ToolMaterial.IRON,
                            5.0F,
                            -1.55F
                    ),
                    "\uadf8\ub8e9\uc758 \uc57d\ud0c8 \ub2e8\uac80",
                    "tooltip.welvenia.rarity.rare",
                    ChatFormatting.AQUA,
                    10,
                    "\uace0\ube14\ub9b0 \uc57d\ud0c8\ub300\uc7a5 \uadf8\ub8e9\uc774 \uc218\ub9ce\uc740 \uc57d\ud0c8\ud488\uc744 \ub179\uc5ec \ub9cc\ub4e0 \uac70\uce5c \ub2e8\uac80."
            )
    );

    /**
     * At 420, this is the highest explicit durability in this class. Unlike the weapon entries,
     * this constructor takes no rarity key or color, only the number 10 that the Gruk dagger also
     * uses.
     */
    public static final DeferredItem<Item> GRUK_ROUND_SHIELD = ITEMS.registerItem(
            "gruk_round_shield",
            properties -> new WelveniaGrukShield(
                    properties.durability(420),
                    "\uadf8\ub8e9\uc758 \ucca0\ubcbd \ubc29\ud328",
                    10,
                    "\uc5ec\ub7ec \uacb9\uc758 \ucca0\ud310\uc744 \ub367\ub300 \ub9cc\ub4e0 \uadf8\ub8e9\uc758 \ub465\uadfc \ubc29\ud328. \ud760\uc9d1\ud22c\uc131\uc774\uc9c0\ub9cc \ubbff\uc744 \uc218 \uc5c6\uc744 \ub9cc\ud07c \ub2e8\ub2e8\ud558\ub2e4."
            )
    );

    /**
     * The belltower visuals also reuse SkillVisualItem and its 200-tick lifespan.
     */
    public static final DeferredItem<Item> BELLTOWER_SOUL_ORB_VISUAL =
            ITEMS.registerItem("belltower_soul_orb_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> BELLTOWER_BELL_VISUAL =
            ITEMS.registerItem("belltower_bell_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> BELLTOWER_WAVE_VISUAL =
            ITEMS.registerItem("belltower_wave_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> BELLTOWER_FEAR_MASK_VISUAL =
            ITEMS.registerItem("belltower_fear_mask_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> BELLTOWER_AFTERIMAGE_VISUAL =
            ITEMS.registerItem("belltower_afterimage_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> BELLTOWER_ECHO_SIGIL_VISUAL =
            ITEMS.registerItem("belltower_echo_sigil_visual", SkillVisualItem::new);

    /**
     * The mana shard is built straight from its constructor with default properties, in the same
     * way as the visual entries.
     */
    public static final DeferredItem<Item> BELLTOWER_ECHO_SHARD =
            ITEMS.registerItem("belltower_echo_shard", WelveniaManaShardItem::new);

}
