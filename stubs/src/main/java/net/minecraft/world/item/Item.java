// Stand-in for the host's net.minecraft.world.item.Item (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    /** Block -> its item, filled by BlockItem. */
    static final java.util.Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new java.util.HashMap<>();

    private final Holder.Reference<Item> builtInRegistryHolder = Holder.Reference.createIntrusive(this);
    private final DataComponentMap components;
    private final Item craftingRemainingItem;
    private final String descriptionPrefix;
    final EntityType<?> spawnEggType;

    public Item(Properties properties) {
        this.components = properties.components.build();
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.descriptionPrefix = properties.descriptionPrefix;
        this.spawnEggType = properties.spawnEggType;
        // The host constructor rejects properties without an id; this stub accepts them, and
        // getDescriptionId and toString then report the item as unregistered.
        if (properties.id != null) builtInRegistryHolder.bindKey(properties.id);
    }

    public static Item byBlock(net.minecraft.world.level.block.Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    public Holder.Reference<Item> builtInRegistryHolder() { return builtInRegistryHolder; }

    public DataComponentMap components() { return components; }

    public int getDefaultMaxStackSize() { return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    @Override
    public Item asItem() { return this; }

    /**
     * Always true in this stub, ignoring the flags; the host checks that the item's required
     * features are among the enabled ones.
     */
    public boolean isEnabled(FeatureFlagSet enabledFeatures) { return true; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public Item getCraftingRemainder() { return craftingRemainingItem; }

    /** "item.<namespace>.<path>" ("block." for block items), from the id the item was registered under. */
    public String getDescriptionId() {
        return builtInRegistryHolder.unwrapKey()
                .map(key -> descriptionPrefix + "." + key.identifier().getNamespace() + "." + key.identifier().getPath().replace('/', '.'))
                .orElse(descriptionPrefix + ".unregistered");
    }

    public Component getName() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) {
        Component name = stack.get(DataComponents.ITEM_NAME);
        return name != null ? name : getName();
    }

    /**
     * Food never starts being eaten here: this stub's food() sets no consumable component and this
     * method returns PASS for it, whereas the host begins eating on use.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable != null) {
            // Wearing it swaps it with what the slot held, like the host's equip-on-use.
            EquipmentSlot slot = equippable.slot();
            ItemStack worn = player.getItemBySlot(slot);
            player.setItemSlot(slot, stack.copy());
            player.setItemInHand(hand, worn.copy());
            return InteractionResult.SUCCESS;
        }
        if (stack.has(DataComponents.BLOCKS_ATTACKS)) {
            // A blocking item (a shield) is raised and held while the button is down.
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return stack.has(DataComponents.FOOD) ? ItemUseAnimation.EAT : ItemUseAnimation.NONE;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return stack.has(DataComponents.FOOD) ? 32 : stack.has(DataComponents.BLOCKS_ATTACKS) ? 72000 : 0;
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) { return false; }

    /**
     * Only removes one item from a food stack; the host's consume step also feeds the entity and
     * applies the item's effects, which this method does not do.
     */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (stack.has(DataComponents.FOOD)) stack.consume(1, entity);
        return stack;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, EquipmentSlot slot) {
    }

    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    /**
     * Always false here; the host shows the glint for enchanted stacks.
     */
    public boolean isFoil(ItemStack stack) { return false; }

    /** Ticks a dropped stack of this item stays on the ground (NeoForge hook). */
    public int getEntityLifespan(ItemStack stack, Level level) { return 6000; }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return builtInRegistryHolder.unwrapKey().map(k -> k.identifier().toString()).orElse("unregistered_item");
    }

    /** What a tooltip is built with (registries and tick rate of the level it shows in). */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        default HolderLookup.Provider registries() { return null; }

        default float tickRate() { return 20.0F; }

        static TooltipContext of(Level level) {
            if (level == null) return EMPTY;
            return new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() { return level.registryAccess(); }
            };
        }
    }

    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE)
                .set(DataComponents.RARITY, Rarity.COMMON)
                .set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
                .set(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT);
        private Item craftingRemainingItem;
        private ResourceKey<Item> id;
        private String descriptionPrefix = "item";
        private EntityType<?> spawnEggType;

        public Properties() {
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }

        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        public Properties fireResistant() {
            return component(DataComponents.DAMAGE_RESISTANT,
                    TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace("is_fire")));
        }

        public Properties enchantable(int value) { return component(DataComponents.ENCHANTABLE, value); }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public Properties equippable(EquipmentSlot slot) { return component(DataComponents.EQUIPPABLE, new Equippable(slot, null)); }

        /** A sword of the material: its durability, base attack damage (plus the material bonus) and speed. */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            durability(material.durability());
            enchantable(material.enchantmentValue());
            return attributes(ItemAttributeModifiers.builder()
                    .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                            attackDamage + material.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID,
                            attackSpeed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .build());
        }

        /** Armor of the material for the slot: durability, defence attributes and the equippable slot. */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            durability(type.getDurability(material.durability()));
            enchantable(material.enchantmentValue());
            attributes(material.createAttributes(type));
            return component(DataComponents.EQUIPPABLE, new Equippable(type.getSlot(), material.assetId()));
        }

        public Properties spawnEgg(EntityType<?> type) {
            this.spawnEggType = type;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.descriptionPrefix = "block";
            return this;
        }

        public Properties useItemDescriptionPrefix() {
            this.descriptionPrefix = "item";
            return this;
        }
    }
}
