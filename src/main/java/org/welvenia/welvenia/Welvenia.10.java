package org.welvenia.welvenia;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.Mod;

@Mod("welvenia")
public final class Welvenia {

    /**
     * Lets every Welvenia equipment class expose its level requirement through one type, whatever
     * item base class it extends.
     */
    private interface LevelRestrictedEquipment {
        int getRequiredLevel();
    }

    private static final class WelveniaGrukShield extends Item implements LevelRestrictedEquipment {
        private final String displayName;
        private final int requiredLevel;
        private final String description;

        private WelveniaGrukShield(Properties properties, String displayName, int requiredLevel, String description) {
            // Default blocking is 72% of incoming damage plus 2 flat.
            this(properties, displayName, requiredLevel, description, 0.72F, 2);
        }

        private WelveniaGrukShield(Properties properties, String displayName, int requiredLevel, String description,
                                    float blockFraction, int flatBlock) {
            // The blocking component gives a 0.18 second delay before blocking takes effect and
            // scales the disable cooldown by 0.55. It reduces every damage type within a 90 degree
            // arc in front by flatBlock plus blockFraction times the damage, capped at the damage
            // taken. With the defaults, a 10 damage hit is reduced by 2 + 7.2 = 9.2. Hits under 3
            // damage cost the shield no durability.
            super(properties.component(
                    DataComponents.BLOCKS_ATTACKS,
                    new BlocksAttacks(
                            0.18F,
                            0.55F,
                            List.of(new BlocksAttacks.DamageReduction(
                                    90.0F,
                                    Optional.empty(),
                                    flatBlock,
                                    blockFraction
                            )),
                            new BlocksAttacks.ItemDamageFunction(3.0F, 1.0F, 0.55F),
                            Optional.empty(),
                            Optional.of(SoundEvents.SHIELD_BLOCK),
                            Optional.of(SoundEvents.SHIELD_BREAK)
                    )
            ));
            this.displayName = displayName;
            this.requiredLevel = requiredLevel;
            this.description = description;
        }

        @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // The level gate only runs on the server. The client still runs super.use, and the
            // server's FAIL result is what rejects the block.
            if (player instanceof ServerPlayer serverPlayer && Welvenia.getLevel(serverPlayer) < requiredLevel) {
                // The boolean true sends this as an action bar message rather than a chat line.
                serverPlayer.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.level_too_low", requiredLevel)
                        .withStyle(ChatFormatting.RED)), true);
                return InteractionResult.FAIL;
            }
            return super.use(level, player, hand);
        }

        @Override public int getRequiredLevel() {
            return requiredLevel;
        }

        /**
         * The name comes from the stored display string, not a translation key, and is the same
         * for every stack.
         */
        @Override public Component getName(ItemStack stack) {
            return WelveniaText.component(displayName);
        }

        @Override public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                              java.util.function.Consumer<Component> lines, TooltipFlag flag) {
            // Tooltip order is shared by all equipment: effects, a blank line, rarity, required
            // level, then the lore line.
            WelveniaEquipmentEffects.tooltip(stack, lines);
            lines.accept(Component.empty());
            // Shields always show the rare tier, whatever their level.
            lines.accept(Component.translatable("tooltip.welvenia.rarity.rare").withStyle(ChatFormatting.AQUA));
            lines.accept(Component.translatable("tooltip.welvenia.required_level", requiredLevel).withStyle(ChatFormatting.GRAY));
            lines.accept(WelveniaText.component(description).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static final class MeteorVisualItem extends Item {
        private MeteorVisualItem(Properties properties) {
            super(properties);
        }

        @Override
        public int getEntityLifespan(ItemStack stack, Level level) {
            // 200 ticks is ten seconds at the normal tick rate, so dropped copies of this item
            // despawn far sooner than ordinary drops.
            return 200;
        }
    }

    private static final class SkillVisualItem extends Item {
        private SkillVisualItem(Properties properties) {
            super(properties);
        }

        @Override
        public int getEntityLifespan(ItemStack stack, Level level) {
            // Same ten second lifespan as the meteor visual item.
            return 200;
        }
    }

    private static final class WelveniaSword extends Item implements LevelRestrictedEquipment {
        private final String displayName, rarityKey;
        private final ChatFormatting rarityColor;
        private final int requiredLevel;
        private final String description;

        private WelveniaSword(Properties properties, String displayName, String rarityKey, ChatFormatting rarityColor,
                               int requiredLevel, String description) {
            super(properties);
            this.displayName = displayName;
            this.rarityKey = rarityKey;
            this.rarityColor = rarityColor;
            this.requiredLevel = requiredLevel;
            this.description = description;
        }

        @Override public int getRequiredLevel() {
            return requiredLevel;
        }

        @Override public Component getName(ItemStack stack) {
            return WelveniaText.component(displayName);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    java.util.function.Consumer<Component> lines, TooltipFlag flag) {
            WelveniaEquipmentEffects.tooltip(stack, lines);
            lines.accept(Component.empty());
            lines.accept(Component.translatable(rarityKey).withStyle(rarityColor));
            lines.accept(Component.translatable("tooltip.welvenia.required_level", requiredLevel)
                    .withStyle(ChatFormatting.GRAY));
            lines.accept(WelveniaText.component(description)
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    private static final class WelveniaDagger extends Item implements LevelRestrictedEquipment {
        private final String displayName, rarityKey;
        private final ChatFormatting rarityColor;
        private final int requiredLevel;
        private final String description;

        private WelveniaDagger(Properties properties, String displayName, String rarityKey, ChatFormatting rarityColor,
                                int requiredLevel, String description) {
            super(properties);
            this.displayName = displayName;
            this.rarityKey = rarityKey;
            this.rarityColor = rarityColor;
            this.requiredLevel = requiredLevel;
            this.description = description;
        }

        @Override public int getRequiredLevel() {
            return requiredLevel;
        }

        @Override public Component getName(ItemStack stack) {
            return WelveniaText.component(displayName);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    java.util.function.Consumer<Component> lines, TooltipFlag flag) {
            WelveniaEquipmentEffects.tooltip(stack, lines);
            lines.accept(Component.empty());
            lines.accept(Component.translatable(rarityKey).withStyle(rarityColor));
            lines.accept(Component.translatable("tooltip.welvenia.required_level", requiredLevel)
                    .withStyle(ChatFormatting.GRAY));
            lines.accept(WelveniaText.component(description)
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    private static final class WelveniaStaff extends Item implements LevelRestrictedEquipment {
        private final String displayName, rarityKey;
        private final ChatFormatting rarityColor;
        private final int requiredLevel; private final String description; private final StaffRole role;
        private WelveniaStaff(Properties p, String name, String rarityKey, ChatFormatting rarityColor, int level, String description, StaffRole role) { super(p); this.displayName=name; this.rarityKey=rarityKey; this.rarityColor=rarityColor; requiredLevel=level; this.description=description; this.role=role; }
        @Override public int getRequiredLevel() { return requiredLevel; }
        public StaffRole getRole() { return role; }
        @Override public Component getName(ItemStack s) { return WelveniaText.component(displayName); }
        @Override public void appendHoverText(ItemStack s, TooltipContext c, TooltipDisplay d, java.util.function.Consumer<Component> l, TooltipFlag f) { WelveniaEquipmentEffects.tooltip(s, l); l.accept(Component.empty()); l.accept(Component.translatable(rarityKey).withStyle(rarityColor)); l.accept(Component.translatable("tooltip.welvenia.required_level", requiredLevel).withStyle(ChatFormatting.GRAY)); l.accept(WelveniaText.component(description).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)); }
    }

    // A vanilla BowItem whose initial use and completed release are both gated by Welvenia level.
    private static final class WelveniaBow extends BowItem implements LevelRestrictedEquipment {
        private final String displayName, rarityKey; private final ChatFormatting rarityColor; private final int requiredLevel; private final String description;
        private WelveniaBow(Properties properties, String name, String rarityKey, ChatFormatting rarityColor, int level, String description) { super(properties); this.displayName=name; this.rarityKey=rarityKey; this.rarityColor=rarityColor; this.requiredLevel=level; this.description=description; }
        @Override public InteractionResult use(Level level, Player player, InteractionHand hand) { if (player instanceof ServerPlayer serverPlayer && Welvenia.getLevel(serverPlayer) < requiredLevel) { serverPlayer.sendSystemMessage(Component.translatable("message.welvenia.level_too_low", requiredLevel), true); return InteractionResult.FAIL; } return super.use(level, player, hand); }
        /**
         * The level is checked again on release, so a draw that the level no longer allows fires
         * nothing.
         */
        @Override public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) { if (user instanceof ServerPlayer serverPlayer && Welvenia.getLevel(serverPlayer) < requiredLevel) { return false; } return super.releaseUsing(stack, level, user, timeLeft); }
        @Override public int getRequiredLevel() { return requiredLevel; }
        @Override public Component getName(ItemStack stack) { return WelveniaText.component(displayName); }
        @Override public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, java.util.function.Consumer<Component> lines, TooltipFlag flag) { WelveniaEquipmentEffects.tooltip(stack, lines); lines.accept(Component.empty()); lines.accept(Component.translatable(rarityKey).withStyle(rarityColor)); lines.accept(Component.translatable("tooltip.welvenia.required_level", requiredLevel).withStyle(ChatFormatting.GRAY)); lines.accept(WelveniaText.component(description).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)); }
    }

    // Subcommand that spends stat points on the given stat: one, all, or a chosen amount.
    private static LiteralArgumentBuilder<CommandSourceStack> statCommand(String name) {
        return Commands.literal(name)
                .executes(context -> spendStat(context.getSource().getPlayerOrException(), name, 1))
                .then(Commands.literal("all")
                        .executes(context -> spendStat(context.getSource().getPlayerOrException(), name, Integer.MAX_VALUE)))
                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 10_000))
                        .executes(context -> spendStat(context.getSource().getPlayerOrException(),
                                name, IntegerArgumentType.getInteger(context, "amount"))));
    }


    public static int spendStat(ServerPlayer player, String stat, int requestedAmount) {
        initializePlayer(player);

        CompoundTag data = player.getPersistentData();
        int freePoints = data.getIntOr("welvenia_stat_points", 0);
        // This check runs before the stat name is matched, so an unknown stat with no free points
        // still gets the "no stat points" message.
        if (freePoints <= 0) {
            player.sendSystemMessage(WelveniaText.rewrite(
                    Component.translatable("message.welvenia.no_stat_points")
                            .withStyle(ChatFormatting.RED)
            ));
            return 0;
        }

        String field;
        String allocatedField;

        switch (stat) {
            case "hp" -> {
                field = "welvenia_hp";
                allocatedField = "welvenia_alloc_hp";
            }
            case "mp" -> {
                field = "welvenia_mp";
                allocatedField = "welvenia_alloc_mp";
            }
            case "attack" -> {
                field = "welvenia_attack";
                allocatedField = "welvenia_alloc_attack";
            }
            case "defense" -> {
                field = "welvenia_defense";
                allocatedField = "welvenia_alloc_defense";
            }
            case "magic" -> {
                field = "welvenia_magic";
                allocatedField = "welvenia_alloc_magic";
            }
            default -> {
                // An unknown stat name changes nothing, sends no message and returns 0 as the
                // command result.
                return 0;
            }
        }

        // Bulk spending can never take more points than are actually available.
        int spend = Math.min(requestedAmount, freePoints);
        // Must be captured before the new stat value is stored and applyDerivedStats runs, or the
        // delta below would always be zero.
        int oldMaxMp = getMaxMp(player);
        // A missing stat defaults to 5 here, matching getHp, getMp and the other getters.
        int newStatValue = data.getIntOr(field, 5) + spend;

        data.putInt(field, newStatValue);
        data.putInt(allocatedField, data.getIntOr(allocatedField, 0) + spend);
        data.putInt("welvenia_stat_points", freePoints - spend);

        applyDerivedStats(player);

        if (field.equals("welvenia_mp")) {
            int newMaxMp = getMaxMp(player);
            // Only an MP spend changes max MP, so current MP rises by the same delta and the
            // player keeps their fill. For example, max MP going from 40 to 46 adds 6 to current
            // MP. The old max has to be read before the stat is written.
            setCurrentMp(player, getCurrentMp(player) + (newMaxMp - oldMaxMp));
        }

        player.sendSystemMessage(WelveniaText.rewrite(
                Component.translatable(
                        "message.welvenia.stat_increased_amount",
                        Component.translatable("stat.welvenia." + stat),
                        spend,
                        newStatValue
                ).withStyle(ChatFormatting.GREEN)
        ));

        // Returns 1 on success and 0 on every early exit, which becomes the command's result
        // count.
        return 1;
    }


    public static int refundStat(ServerPlayer player, String stat, int requestedAmount) {
        initializePlayer(player);
        CompoundTag data = player.getPersistentData();
        final String field;
        final String allocatedField;
        switch (stat) {
            case "hp" -> { field = "welvenia_hp"; allocatedField = "welvenia_alloc_hp"; }
            case "mp" -> { field = "welvenia_mp"; allocatedField = "welvenia_alloc_mp"; }
            case "attack" -> { field = "welvenia_attack"; allocatedField = "welvenia_alloc_attack"; }
            case "defense" -> { field = "welvenia_defense"; allocatedField = "welvenia_alloc_defense"; }
            case "magic" -> { field = "welvenia_magic"; allocatedField = "welvenia_alloc_magic"; }
            default -> { return 0; }
        }

        int allocated = data.getIntOr(allocatedField, 0);
        if (allocated <= 0) {
            return 0;
        }

        // The amount is clamped to at least 1 and at most the allocated points. A zero or negative
        // request still refunds one point.
        int amount = Math.min(Math.max(1, requestedAmount), allocated);
        int baseStat = baseStatForLevel(getLevel(player));
        int currentStat = data.getIntOr(field, baseStat);
        // A stat never drops below the base for the current level, so fewer points than requested
        // can come back. For example, allocated 4, stat 7, base 5 and a request of 10 give an
        // amount of 4, a new stat of 5 and 2 points refunded.
        int newStat = Math.max(baseStat, currentStat - amount);
        int refunded = currentStat - newStat;

        // The stat already sits at the level base, so nothing changes and no message is sent.
        if (refunded <= 0) {
            return 0;
        }

        data.putInt(field, newStat);
        // Only the points actually taken off the stat leave the allocation and return to the pool,
        // which keeps allocation and free points in balance.
        data.putInt(allocatedField, Math.max(0, allocated - refunded));
        data.putInt("welvenia_stat_points", data.getIntOr("welvenia_stat_points", 0) + refunded);
        applyDerivedStats(player);

        if (field.equals("welvenia_mp")) {
            // On refund, current MP is capped at the new maximum rather than reduced by the delta,
            // so a partly drained pool keeps its value when it still fits.
            setCurrentMp(player, Math.min(getCurrentMp(player), getMaxMp(player)));
        }

        return 1;
    }

    private static int resetStats(ServerPlayer player) {
        initializePlayer(player);
        CompoundTag data = player.getPersistentData();

        int hp = data.getIntOr("welvenia_alloc_hp", 0);
        int mp = data.getIntOr("welvenia_alloc_mp", 0);
        int atk = data.getIntOr("welvenia_alloc_attack", 0);
        int def = data.getIntOr("welvenia_alloc_defense", 0);
        int mag = data.getIntOr("welvenia_alloc_magic", 0);

        int total = hp + mp + atk + def + mag;

        // Each stat loses exactly its allocated points and is floored at 5, the same default the
        // getters use for a missing value.
        data.putInt("welvenia_hp", Math.max(5, data.getIntOr("welvenia_hp", 5) - hp));
        data.putInt("welvenia_mp", Math.max(5, data.getIntOr("welvenia_mp", 5) - mp));
        data.putInt("welvenia_attack", Math.max(5, data.getIntOr("welvenia_attack", 5) - atk));
        data.putInt("welvenia_defense", Math.max(5, data.getIntOr("welvenia_defense", 5) - def));
        data.putInt("welvenia_magic", Math.max(5, data.getIntOr("welvenia_magic", 5) - mag));

        data.putInt("welvenia_alloc_hp", 0);
        data.putInt("welvenia_alloc_mp", 0);
        data.putInt("welvenia_alloc_attack", 0);
        data.putInt("welvenia_alloc_defense", 0);
        data.putInt("welvenia_alloc_magic", 0);
        // All allocated points go back to the free pool in one step, after every allocation
        // counter has been zeroed.
        data.putInt("welvenia_stat_points", data.getIntOr("welvenia_stat_points", 0) + total);

        applyDerivedStats(player);
        // Current MP is passed back through setCurrentMp after the derived stats may have changed
        // max MP.
        setCurrentMp(player, getCurrentMp(player));

        player.sendSystemMessage(WelveniaText.rewrite(
                Component.translatable("message.welvenia.resetstats_done", total).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
        ));

        showStats(player);
        return 1;
    }


    private static void showJob(ServerPlayer player) {
        initializePlayer(player);
        player.sendSystemMessage(WelveniaText.rewrite(
                Component.translatable("message.welvenia.current_job", getJobComponent(player))
                        .withStyle(ChatFormatting.GOLD)
        ));
        showJobBonus(player, getJob(player));
    }

    private static void showStats(ServerPlayer player) {
        initializePlayer(player);
        player.sendSystemMessage(WelveniaText.rewrite(
                Component.translatable("message.welvenia.stats_title", getLevel(player), getJobComponent(player))
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
        ));
        // Level 70 is treated as the cap here, so experience progress is shown only below it.
        if (getLevel(player) >= 70) {
            player.sendSystemMessage(WelveniaText.rewrite(
                    Component.translatable("message.welvenia.max_level").withStyle(ChatFormatting.YELLOW)
            ));
        } else {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.exp_status",
                    getExp(player), expNeeded(getLevel(player))).withStyle(ChatFormatting.AQUA)));
        }
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.stats_line",
                getHp(player), getMp(player), getAttack(player), getDefense(player), getMagic(player))));
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.mp_status",
                getCurrentMp(player), getMaxMp(player)).withStyle(ChatFormatting.AQUA)));
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.stat_points",
                getStatPoints(player)).withStyle(ChatFormatting.GREEN)));
    }

    private static void showCombatInfo(ServerPlayer player) {
        initializePlayer(player);
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.combat_title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.current_job",
                getJobComponent(player))));
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.crit_chance",
                (int) Math.round(getCritChance(player) * 100))));
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.mp_status",
                getCurrentMp(player), getMaxMp(player))));
    }

    // Functions used to read saved player data
    public static int getLevel(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_level", 1); }
    public static int getExp(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_exp", 0); }
    public static int getHp(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_hp", 5); }
    public static int getMp(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_mp", 5); }
    public static int getAttack(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_attack", 5); }
    public static int getDefense(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_defense", 5); }
    public static int getMagic(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_magic", 5); }
    public static int getStatPoints(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_stat_points", 0); }


    // Creates custom Welvenia equipment by building the correct item class for the entry's family.
    static Item arsenalItem(Item.Properties properties, WelveniaArsenal.Entry entry) {
        // Entries at level 45 or above are epic, light purple and built on diamond. Lower entries
        // are rare, aqua and built on iron.
        String rarity = entry.level() >= 45 ? "tooltip.welvenia.rarity.epic" : "tooltip.welvenia.rarity.rare";
        ChatFormatting color = entry.level() >= 45 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA;
        // Durability is set here for the staff, bow and shield branches. The sword and dagger
        // branches set it again after sword(), which applies the tool material's durability, so
        // the entry's own value wins.
        Item.Properties stackable = properties.durability(entry.durability());
        return switch (entry.family()) {
            case "sword" -> new WelveniaSword(stackable.sword(entry.level() >= 45 ? ToolMaterial.DIAMOND : ToolMaterial.IRON,
                    entry.damage(), entry.speed()).durability(entry.durability()), entry.name(), rarity, color, entry.level(), entry.lore());
            case "dagger" -> new WelveniaDagger(stackable.sword(entry.level() >= 45 ? ToolMaterial.DIAMOND : ToolMaterial.IRON,
                    entry.damage(), entry.speed()).durability(entry.durability()), entry.name(), rarity, color, entry.level(), entry.lore());
            // "staff" and "healing" share one item class, and only "healing" gets the healer role.
            case "staff", "healing" -> new WelveniaStaff(stackable, entry.name(), rarity, color, entry.level(), entry.lore(), entry.family().equals("healing") ? StaffRole.HEALER : StaffRole.MAGE);
            case "bow" -> new WelveniaBow(stackable, entry.name(), rarity, color, entry.level(), entry.lore());
            // Shields at level 60 or above block 90% plus 4 flat damage. Lower ones block 82% plus
            // 3.
            case "shield" -> new WelveniaGrukShield(stackable, entry.name(), entry.level(), entry.lore(),
                    entry.level() >= 60 ? 0.90F : 0.82F,
                    entry.level() >= 60 ? 4 : 3);
            // An unrecognised family fails loudly with the family name, so a bad entry stops item
            // creation instead of producing a plain item.
            default -> throw new IllegalArgumentException(entry.family());
        };
    }

    private enum StaffRole { MAGE, HEALER }
}
