/*
 * Defines the fixed set of Welvenia artifacts, registers one item for each, lists them in the
 * creative tools tab and adds the matching artifact to a Welvenia boss's drops. ALL is the single
 * source: the static block turns each Definition into a registered ArtifactItem keyed by its id.
 * item, items, find and definition all read from ALL or from that map. On use the items only open
 * the artifact screen, and they describe themselves through translated tooltip lines.
 */
package org.welvenia.welvenia;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaArtifactContent {
    /**
     * level is the Welvenia level shown as required. health, damage, speed and crit are
     * fractions, so .06 is +6%. mana is a whole number. boss is an entity type path in the
     * "welvenia" namespace, and an empty boss means no mob drops it.
     */
    public record Definition(String id, int level, int color, double health,
                             double damage, double speed, double crit, int mana,
                             String boss) {
    }

    /**
     * Each id is both the registry name and the REGISTERED key, so ids must stay unique. The
     * non-empty boss paths are distinct, so a kill matches at most one entry, and the two entries
     * with an empty boss are never added to drops by trophies.
     */
    public static final List<Definition> ALL = List.of(
            new Definition("artifact_boneweaver", 5, -1977684, 0, 0, .02, 0, 0, "forest_spider"),
            new Definition("artifact_urcan", 12, -7424136, .04, 0, 0, 0, 0, "ancient_bear"),
            new Definition("artifact_lucerina", 18, -1535299, 0, 0, 0, .02, 0, "lucerina"),
            new Definition("artifact_bulga", 20, -2847911, 0, .025, 0, 0, 0, "bulga"),
            new Definition("artifact_letheia", 26, -4674323, 0, 0, 0, 0, 2, "letheia"),
            new Definition("artifact_belgras", 34, -1064595, .05, 0, 0, 0, 0, "belgras"),
            new Definition("artifact_grimos", 42, -4934531, 0, .03, 0, 0, 0, "grimos"),
            new Definition("artifact_ivelia", 60, -7215149, 0, 0, 0, .025, 0, "ivelia"),
            new Definition("artifact_pride", 70, -534135, 0, .04, 0, 0, 0, "pride_idol"),
            new Definition("artifact_wrath", 80, -1019058, .06, 0, 0, 0, 0, "wrath_warlord"),
            new Definition("artifact_nerakh", 80, -10238768, 0, .04, 0, 0, 0, "nerakh"),
            new Definition("artifact_mercy_chalice", 80, -3413550, .06, 0, 0, 0, 0, "eremia"),
            new Definition("artifact_dawn_clasp", 80, -935529, .04, 0, 0, 0, 0, ""),
            new Definition("artifact_orbel_spindle", 80, -9053220, 0, 0, .03, 0, 0, "")
    );
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("welvenia");
    /**
     * LinkedHashMap keeps the order of ALL, so items() and the creative tab list artifacts in that
     * order.
     */
    private static final Map<String, DeferredItem<Item>> REGISTERED = new LinkedHashMap<>();

    static {
        // Static initializers run in source order, so ALL, ITEMS and REGISTERED already exist
        // here, and the loop finishes when the class first loads, before register hands ITEMS to
        // the bus; moving this block above those fields would leave them null.
        for (Definition definition : ALL) {
            REGISTERED.put(definition.id(), ITEMS.registerItem(definition.id(),
                    properties -> new ArtifactItem(properties, definition)));
        }
    }

    /**
     * Hands the deferred entries to the mod bus; item, items and the creative listener only yield
     * real items after that registration has run.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    public static Item item(String id) {
        // An id not in ALL throws a NullPointerException carrying the id, while find is the lookup
        // that returns null.
        return Objects.requireNonNull(REGISTERED.get(id), id).get();
    }

    public static Stream<Item> items() {
        return REGISTERED.values().stream().map(DeferredItem::get);
    }

    public static Definition find(String id) {
        return ALL.stream().filter(definition -> definition.id().equals(id)).findFirst().orElse(null);
    }

    public static Definition definition(ItemStack stack) {
        // Gives null for an empty stack or any item that is not an ArtifactItem, such as a vanilla
        // sword.
        return !stack.isEmpty() && stack.getItem() instanceof ArtifactItem item
                ? item.definition : null;
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            // All fourteen artifacts go into the tools and utilities tab, in ALL order.
            items().forEach(event::accept);
        }
    }

    /**
     * Adds the artifact bound to a welvenia boss to its drops; illusions and
     * necromancer soldiers drop nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void trophies(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        // LOWEST priority runs this after listeners of higher priority. The guard skips client
        // levels, worlds with the mob drop rule off and deaths not recently hit by a player.
        if (!(entity.level() instanceof ServerLevel level)
                || !level.getGameRules().get(GameRules.MOB_DROPS)
                || !event.isRecentlyHit()
                || WelveniaSkills.isNecromancerSoldier(entity)
                || entity instanceof WelveniaLucerinaEntity lucerina && lucerina.isIllusion()) {
            return;
        }
        Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Bosses are matched by type path within the welvenia namespace: welvenia:ancient_bear
        // matches boss ancient_bear and drops artifact_urcan, while a same-named type from another
        // namespace stops here.
        if (!type.getNamespace().equals("welvenia")) {
            return;
        }
        for (Definition definition : ALL) {
            if (!definition.boss().isEmpty() && definition.boss().equals(type.getPath())) {
                // The drop spawns a quarter block above the entity's feet with the default pickup
                // delay, and the break keeps each kill to one artifact.
                ItemEntity drop = new ItemEntity(level, entity.getX(),
                        entity.getY() + .25D, entity.getZ(), new ItemStack(item(definition.id())));
                drop.setDefaultPickUpDelay();
                event.getDrops().add(drop);
                break;
            }
        }
    }

    private static final class ArtifactItem extends Item {
        final Definition definition;

        ArtifactItem(Properties properties, Definition definition) {
            // Artifacts never stack, and rarity follows the required level: ivelia at 60 is EPIC,
            // grimos at 42 is RARE.
            super(properties.stacksTo(1).rarity(definition.level() >= 60
                    ? Rarity.EPIC : Rarity.RARE));
            this.definition = definition;
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // Only the server opens the screen, but both sides return SUCCESS so the use counts
            // everywhere.
            if (player instanceof ServerPlayer serverPlayer) {
                WelveniaArtifacts.open(serverPlayer);
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> lines, TooltipFlag advanced) {
            // Keys follow the form artifact.welvenia.artifact_urcan.stats, so each Definition
            // needs stats, effect, source and lore entries.
            String root = "artifact.welvenia." + definition.id() + ".";
            // Six lines in fixed order: the shared required-level line with the level as its
            // argument, e.g. 12 for artifact_urcan, then the four per-artifact lines, then the
            // shared equip hint.
            lines.accept(Component.translatable("tooltip.welvenia.required_level",
                    definition.level()).withStyle(ChatFormatting.GRAY));
            lines.accept(Component.translatable(root + "stats").withStyle(ChatFormatting.AQUA));
            lines.accept(Component.translatable(root + "effect").withStyle(ChatFormatting.GOLD));
            lines.accept(Component.translatable(root + "source").withStyle(ChatFormatting.DARK_AQUA));
            lines.accept(Component.translatable(root + "lore").withStyle(ChatFormatting.DARK_GRAY));
            lines.accept(Component.translatable("artifact.welvenia.equip_hint")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private WelveniaArtifactContent() {
    }
}
