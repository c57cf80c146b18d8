/*
 * Defines and registers every Welvenia armor item and a few plain sigil items. During class setup
 * makePieces builds the fixed Piece list; the static block then registers each piece as an
 * ArmorPiece, indexes it in BY_ID, and adds sigil items to REGISTERED. The lookup helpers read
 * these maps, and item() needs registration to have run. ArmorPiece builds its armor attributes
 * from the piece's material plus two one-off bonuses, blocks right-click equipping below the
 * required level, and builds the tooltip. All registered items are listed in the Combat creative
 * tab.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaArmorContent {
    /**
     * level is the required player level; durability goes to ArmorMaterial; head, chest, legs and
     * feet are defense per slot; toughness is armor toughness.
     */
    public record Tier(String id, int level, int durability, int head, int chest, int legs, int feet, float toughness) {}
    /**
     * id is the registry name; family names the repair tag, equipment asset and lore keys; level
     * is the required player level.
     */
    public record Piece(String id, String family, int level, ArmorType type, ArmorMaterial material) {}

    /**
     * Order sets the order of each family's four pieces in PIECES and in registration.
     */
    public static final List<ArmorType> PARTS = List.of(
            ArmorType.HELMET, ArmorType.CHESTPLATE, ArmorType.LEGGINGS, ArmorType.BOOTS);

    /**
     * Each tier gives four pieces with ids such as "ironbound_chestplate", which has 4 defense and
     * requires level 20.
     */
    public static final List<Tier> TIERS = List.of(
            new Tier("trailguard", 10, 10, 1, 2, 2, 1, 0F),
            new Tier("ironbound", 20, 14, 2, 4, 3, 1, 0F),
            new Tier("runewarden", 30, 18, 2, 5, 3, 2, 0F),
            new Tier("dusksteel", 40, 23, 2, 5, 5, 2, 0F),
            new Tier("frostwatch", 50, 28, 2, 6, 5, 2, 0.25F),
            new Tier("dawnguard", 60, 34, 3, 6, 5, 2, 0.5F),
            new Tier("meridian", 70, 40, 3, 7, 6, 2, 0.75F),
            new Tier("astralforged", 80, 46, 3, 8, 6, 3, 1F));

    static final String AWAKENED_VEIL = "awakened_lucerina_veil";
    /**
     * True for ids such as "awakened_lucerina_veil_boots"; the bare prefix without an underscore
     * suffix gives false.
     */
    static boolean awakenedVeil(String id) {
        return id.startsWith(AWAKENED_VEIL + "_");
    }

    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("welvenia");
    /**
     * Insertion order is kept, so items() and the creative tab list armor pieces first, then
     * sigils, then demon set sigils.
     */
    private static final Map<String, DeferredItem<Item>> REGISTERED = new LinkedHashMap<>();
    public static final List<Piece> PIECES = makePieces();
    /**
     * Static fields are set in text order, so ITEMS, REGISTERED, PIECES and BY_ID are all filled
     * before the static block below runs.
     */
    private static final Map<String, Piece> BY_ID = new LinkedHashMap<>();

    static {
        for (Piece piece : PIECES) {
            BY_ID.put(piece.id, piece);
            // The factory builds the ArmorPiece later, when the deferred register fires;
            // REGISTERED holds only the handle.
            REGISTERED.put(piece.id, ITEMS.registerItem(
                    piece.id,
                    properties -> new ArmorPiece(properties, piece)));
        }
        // Plain items with no armor behavior, registered under these fixed ids.
        for (String sigil : List.of(
                "armor_reinforcement_pattern",
                "bulga_iron_seal",
                "armory_ward_crest",
                "veil_echo_thread")) {
            REGISTERED.put(sigil, ITEMS.registerSimpleItem(sigil));
        }
        for (WelveniaDemonArmorSet set : WelveniaDemonArmorSet.values()) {
            REGISTERED.put(set.sigil(), ITEMS.registerSimpleItem(set.sigil()));
        }
    }

    /**
     * Toughness and knockback resistance are passed through as given.
     */
    private static ArmorMaterial material(
            String family,
            int durability,
            Map<ArmorType, Integer> defense,
            float toughness,
            float knockbackResistance) {
        // Every family needs a welvenia:repairs/<family> item tag and a welvenia:armor/<family>
        // equipment asset. Enchantability is fixed at 14.
        return new ArmorMaterial(
                durability,
                defense,
                14,
                SoundEvents.ARMOR_EQUIP_IRON,
                toughness,
                knockbackResistance,
                TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("welvenia", "repairs/" + family)),
                ResourceKey.create(EquipmentAssets.ROOT_ID,
                        Identifier.fromNamespaceAndPath("welvenia", "armor/" + family)));
    }

  private static List<Piece> makePieces() {
        ArrayList<Piece> output = new ArrayList<>();
        for (Tier tier : TIERS) {
            ArmorMaterial material = material(
                    tier.id,
                    tier.durability,
                    Map.of(
                            ArmorType.HELMET, tier.head,
                            ArmorType.CHESTPLATE, tier.chest,
                            ArmorType.LEGGINGS, tier.legs,
                            ArmorType.BOOTS, tier.feet),
                    tier.toughness,
                    0F);
            for (ArmorType part : PARTS) {
                output.add(new Piece(
                        tier.id + "_" + part.getName(),
                        tier.id,
                        tier.level,
                        part,
                        material));
            }
        }
        // Single-slot families: each material's defense map holds only the slot its piece uses.
        output.add(new Piece(
                "boneweaver_boots",
                "boneweaver",
                5,
                ArmorType.BOOTS,
                material("boneweaver", 13, Map.of(ArmorType.BOOTS, 1), 0F, 0F)));
        output.add(new Piece(
                "bulga_iron_helmet",
                "bulga_iron",
                20,
                ArmorType.HELMET,
                material("bulga_iron", 20, Map.of(ArmorType.HELMET, 2), 0F, 0.05F)));
        output.add(new Piece(
                "armory_ward_chestplate",
                "armory_ward",
                28,
                ArmorType.CHESTPLATE,
                material("armory_ward", 23, Map.of(ArmorType.CHESTPLATE, 5), 0.5F, 0.1F)));

        for (WelveniaDemonArmorSet set : WelveniaDemonArmorSet.values()) {
            ArmorMaterial material = material(
                    set.family,
                    set.durability,
                    Map.of(
                            ArmorType.HELMET, set.helmet,
                            ArmorType.CHESTPLATE, set.chestplate,
                            ArmorType.LEGGINGS, set.leggings,
                            ArmorType.BOOTS, set.boots),
                    set.toughness,
                    0F);
            for (ArmorType part : PARTS) {
                output.add(new Piece(
                        set.family + "_" + part.getName(),
                        set.family,
                        set.level,
                        part,
                        material));
            }
        }

        // The material, and so the repair tag and equipment asset, use the awakened name, while
        // the pieces below take Lucerina's family. That makes tooltip lore and set lines look up
        // Lucerina's keys.
        ArmorMaterial awakenedMaterial = material(
                AWAKENED_VEIL,
                50,
                Map.of(
                        ArmorType.HELMET, 3,
                        ArmorType.CHESTPLATE, 8,
                        ArmorType.LEGGINGS, 6,
                        ArmorType.BOOTS, 3),
                1F,
                0F);
        for (ArmorType part : PARTS) {
            output.add(new Piece(
                    AWAKENED_VEIL + "_" + part.getName(),
                    WelveniaDemonArmorSet.LUCERINA.family,
                    80,
                    part,
                    awakenedMaterial));
        }
        // Returns an unmodifiable copy, so PIECES cannot change after setup.
        return List.copyOf(output);
    }

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    /**
     * An unknown id throws NullPointerException with the id as its message; get() needs the
     * register to have fired.
     */
    public static Item item(String id) {
        return Objects.requireNonNull(REGISTERED.get(id), id).get();
    }

    public static Stream<Item> items() {
        return REGISTERED.values().stream().map(item -> item.get());
    }

    public static Piece find(String id) {
        return BY_ID.get(id);
    }

    /**
     * Returns null for any stack whose item is not an ArmorPiece.
     */
    public static Piece piece(ItemStack stack) {
        return stack.getItem() instanceof ArmorPiece armor ? armor.piece : null;
    }

    /**
     * The argument is looked up as a piece id through find, not as a family. "bulga_iron_helmet"
     * checks the head slot for that exact item, while a family string such as "trailguard" matches
     * no id and returns false.
     */
    public static boolean wears(Player player, String family) {
        Piece wanted = find(family);
        return wanted != null
                && player.getItemBySlot(wanted.type.getSlot()).is(item(family));
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            items().forEach(event::accept);
        }
    }

    private static final class ArmorPiece
            extends Item
            implements Welvenia.LevelRestrictedEquipment {
        final Piece piece;

        ArmorPiece(Properties properties, Piece piece) {
            super(properties(properties, piece));
            this.piece = piece;
        }

        /**
         * humanoidArmor sets up the armor item, then attributes replaces the modifiers with the
         * material's set for this slot. Bulga iron helmet adds 4% total attack damage while worn
         * on the head, and boneweaver boots add 2% total movement speed on the feet.
         */
        private static Properties properties(Properties properties, Piece piece) {
            properties.humanoidArmor(piece.material, piece.type);
            ItemAttributeModifiers modifiers = piece.material.createAttributes(piece.type);
            if (piece.id.equals("bulga_iron_helmet")) {
                modifiers = modifiers.withModifierAdded(
                        Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(
                                Identifier.fromNamespaceAndPath("welvenia", "bulga_iron_vigor"),
                                0.04D,
                                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.HEAD);
            }
            if (piece.id.equals("boneweaver_boots")) {
                modifiers = modifiers.withModifierAdded(
                        Attributes.MOVEMENT_SPEED,
                        new AttributeModifier(
                                Identifier.fromNamespaceAndPath("welvenia", "boneweaver_stride"),
                                0.02D,
                                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                        EquipmentSlotGroup.FEET);
            }
            return properties.attributes(modifiers);
        }

        @Override
        public int getRequiredLevel() {
            return piece.level;
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // The level check runs only on the server; the client falls through to super.use, so
            // the inventory is re-sent to undo any equip the client predicted.
            if (player instanceof ServerPlayer serverPlayer
                    && Welvenia.getLevel(serverPlayer) < piece.level) {
                serverPlayer.sendOverlayMessage(Component.translatable(
                        "armor.welvenia.level_denied",
                        getName(serverPlayer.getItemInHand(hand)),
                        piece.level));
                serverPlayer.inventoryMenu.sendAllDataToRemote();
                return InteractionResult.FAIL;
            }
            return super.use(level, player, hand);
        }

        @Override
        public void appendHoverText(
                ItemStack stack,
                TooltipContext context,
                TooltipDisplay display,
                Consumer<Component> output,
                TooltipFlag flag) {
            // Tooltip order: required level, endgame gear lines, lore, then any family effect, set
            // bonus and awakened lines, and finally the guide hint.
            output.accept(Component.translatable("tooltip.welvenia.required_level", piece.level)
                    .withStyle(ChatFormatting.GRAY));
            WelveniaEndgameGear.armorTooltip(piece, output);
            output.accept(Component.translatable("armor.welvenia." + piece.family + ".lore")
                    .withStyle(ChatFormatting.DARK_GRAY));
            // Only these three single-piece families have an effect line.
            if (piece.family.equals("boneweaver")
                    || piece.family.equals("bulga_iron")
                    || piece.family.equals("armory_ward")) {
                output.accept(Component.translatable("armor.welvenia." + piece.family + ".effect")
                        .withStyle(ChatFormatting.AQUA));
            }
            // Families with a demon set show its two-piece and four-piece bonus lines.
            WelveniaDemonArmorSet set = WelveniaDemonArmorSet.forFamily(piece.family);
            if (set != null) {
                output.accept(Component.translatable(set.key("two")).withStyle(ChatFormatting.AQUA));
                output.accept(Component.translatable(set.key("four")).withStyle(ChatFormatting.GOLD));
            }
            if (awakenedVeil(piece.id)) {
                output.accept(Component.translatable("armor.welvenia.awakened_veil.effect")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            output.accept(Component.translatable("armor.welvenia.guide_hint")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    private WelveniaArmorContent() {
    }
}
