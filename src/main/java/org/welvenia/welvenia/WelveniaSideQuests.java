/*
 * Runs a quest system loaded from a bundled JSON catalog, keeping each player's progress as NBT in
 * the player's persistent data under one root compound keyed by quest id. Each quest record has
 * these fields: status (0 not accepted, 1 in progress, 2 waiting to report, 3 claimed), stage,
 * count, choice, discovered and resetEpoch. Every ten ticks the player tick creates or reuses
 * tagged marker entities near authored anchors: stage -1 is the giver and stages 0 and up are
 * objectives. The tick also runs stay or sneak timers and spawns owned encounter mobs. Interaction
 * events route clicks on markers, or on the prop block under them, to dialogue or investigation,
 * and death events count kills. A weak per-level cache holds recently seen markers and mobs so
 * they can still be found outside the search box.
 */
package org.welvenia.welvenia;

import com.google.gson.Gson;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registered on the game event bus by mod id, so every public static method marked with
 * SubscribeEvent is called by NeoForge. All state lives in player NBT, entity NBT and the static
 * cache.
 */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSideQuests {
    /**
     * One quest step. kind is compared against KILL, GATHER, CHOICE, WAIT, SNEAK, INVESTIGATE and
     * VISIT. count means an item amount for GATHER, kills for KILL and ticks for WAIT and SNEAK
     * (the journal divides it by 20 to show seconds). An empty anchor means the step has no
     * marker, and an empty spawn means kills of any listed mob type count instead of owned spawns.
     */
    record Stage(String kind, String anchor, String label, String text, int count, String item,
                 List<String> mobs, String spawn, boolean night, boolean npc, int role, List<String> choices) {}
    /**
     * reward is an item id, or empty for no item. gold is paid as gold nuggets and xp goes through
     * the mod's quest experience grant.
     */
    record Quest(String id, String giver, String anchor, String intro, String finish, List<Stage> steps,
                 String reward, int rewardCount, int xp, int gold) {}
    /**
     * Loaded once in the static initializer, so any catalog error thrown by definitions makes the
     * class fail to initialize.
     */
    static final List<Quest> QUESTS = definitions();
    private static List<Quest> definitions() {
        // The resource path is absolute on the class path. A null stream means the file is not
        // packaged.
        try (InputStream in = WelveniaSideQuests.class.getResourceAsStream("/data/welvenia/side_quests.json")) {
            if (in == null) throw new IllegalStateException("Missing side quest definitions");
            // Gson builds the records directly from a JSON array. Wrapping the result in List.of
            // makes the catalog unmodifiable.
            List<Quest> quests = List.of(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Quest[].class));
            // The catalog must hold exactly 23 quests with 23 distinct ids. A duplicate id would
            // make quest() return only the first match.
            if (quests.size() != 23 || quests.stream().map(Quest::id).distinct().count() != 23L)
                throw new IllegalStateException("Invalid side quest catalog");
            // Each quest needs at least one step and a chapter catalog entry, so later calls to
            // meta, title and home can rely on a non-null result.
            for (Quest q : quests) if (q.steps().isEmpty() || meta(q) == null)
                throw new IllegalStateException("Invalid side quest " + q.id());
            return quests;
        } catch (IOException ex) { throw new IllegalStateException(ex); }
    }

    /**
     * Root compound key in player persistent data. Each quest's compound sits under it beside an
     * int "schema".
     */
    static final String SAVE = "FateboundSideQuestsV1";
    /**
     * Holds the "questId:stage" key on marker entities. Its presence is what the click handlers
     * look for.
     */
    static final String MARKER = "WelveniaSideMarker";
    /**
     * Player UUID string stamped on spawned encounter mobs, so kills and resets only affect the
     * owning player's mobs.
     */
    static final String OWNER = "WelveniaSideOwner";
    /**
     * Stage key stamped on spawned encounter mobs, matching key(q, stage) of the stage that
     * spawned them.
     */
    static final String ENCOUNTER = "WelveniaSideEncounter";
    /**
     * Maps each level to a map from key to entity. It holds marker keys and "enemy:owner:tag:uuid"
     * keys for spawned mobs. Entries can go stale, so readers recheck isAlive, level and tag
     * before use. Weak level keys let an unloaded level drop its entry.
     */
    private static final Map<ServerLevel, Map<String, Entity>> RECENT = new WeakHashMap<>();

    private WelveniaSideQuests() {}

    /**
     * Drops all cached entity references when the server stops, so no entity outlives its server
     * through the cache.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) { RECENT.clear(); }

    /**
     * Linear search over the catalog. An unknown id gives null, which talk, accept, choose and
     * show check before doing anything.
     */
    static Quest quest(String id) { return QUESTS.stream().filter(q -> q.id().equals(id)).findFirst().orElse(null); }
    /**
     * Finds the chapter catalog entry with the same id. For quests that passed definitions the
     * result is never null.
     */
    static WelveniaChapterCatalog.SideQuest meta(Quest q) {
        return WelveniaChapterCatalog.SIDE_QUESTS.stream().filter(x -> x.id().equals(q.id())).findFirst().orElse(null);
    }
    /**
     * Returns a copy, so edits made by callers persist only through save(). A missing quest gives
     * an empty compound, which reads as status 0 and stage 0.
     */
    static CompoundTag state(ServerPlayer p, Quest q) { return p.getPersistentData().getCompoundOrEmpty(SAVE).getCompoundOrEmpty(q.id()).copy(); }
    /**
     * A missing schema defaults to 1, so new players are valid. Any other stored value blocks
     * saving, ticking and every permitted() check.
     */
    static boolean valid(ServerPlayer p) { return p.getPersistentData().getCompoundOrEmpty(SAVE).getIntOr("schema", 1) == 1; }
    /**
     * Silently does nothing for an unsupported schema. Otherwise it copies the root, stamps schema
     * 1, replaces this quest's compound and writes the whole root back.
     */
    static void save(ServerPlayer p, Quest q, CompoundTag s) {
        if (!valid(p)) return;
        CompoundTag root = p.getPersistentData().getCompoundOrEmpty(SAVE).copy(); root.putInt("schema", 1); root.put(q.id(), s); p.getPersistentData().put(SAVE, root);
    }
    /**
     * Region numbers are 1 village, 2 Erdia, 3 dry village, 4 kingdom and 0 for any other level.
     * They are compared against home().
     */
    static int region(ServerPlayer p) {
        return WelveniaVillageWorld.isVillage(p.level()) ? 1 : WelveniaErdiaWorld.isErdia(p.level()) ? 2 :
                WelveniaDryVillageWorld.isDryVillage(p.level()) ? 3 : WelveniaKingdomWorld.isKingdom(p.level()) ? 4 : 0;
    }
    /**
     * The quest's minimum chapter capped at 4, so it lands in the same numbering as region(). For
     * example, minimum chapter 6 gives home 4, so that quest's markers are only handled while the
     * player is in the kingdom level.
     */
    static int home(Quest q) { return Math.min(4, meta(q).minimumChapter()); }
    /**
     * Gates all progress. The player must have a valid save, be alive and not spectating, have
     * chapters unlocked, and have this quest's side entry unlocked in the loaded chapter state.
     */
    static boolean permitted(ServerPlayer p, Quest q) {
        return valid(p) && p.isAlive() && !p.isSpectator() && WelveniaChapters.unlocked(p) &&
                WelveniaChapters.load(p).sideUnlocked(meta(q));
    }
    /**
     * Returns a step only while status is 1 and the stage index is in range. Both before
     * acceptance and after the last step (status 2 with stage equal to the step count) this
     * returns null.
     */
    static Stage current(Quest q, CompoundTag s) {
        int i = s.getIntOr("stage", 0);
        return s.getIntOr("status", 0) == 1 && i >= 0 && i < q.steps().size() ? q.steps().get(i) : null;
    }
    /**
     * For example, quest sq05 stage 0 gives "sq05:0". The giver uses stage -1, giving "sq05:-1",
     * and the ":-1" suffix is how interact and tick recognise givers.
     */
    static String key(Quest q, int stage) { return q.id() + ":" + stage; }

    /**
     * Moves to the next step and resets per-step progress. Stepping past the last index sets
     * status 2: with 3 steps, stage 2 becomes 3 and status becomes 2. The state is saved before
     * the old stage's marker is cleaned up.
     */
    static void advance(ServerPlayer p, Quest q, CompoundTag s) {
        int next = s.getIntOr("stage", 0) + 1; s.putInt("stage", next); s.putInt("count", 0);
        if (next >= q.steps().size()) s.putInt("status", 2);
        save(p, q, s); cleanup(p, q, next - 1);
        // When status is 2 the ternary never evaluates steps().get(next), which would be out of
        // range.
        tell(p, title(q) + " · " + (s.getIntOr("status", 0) == 2 ? "완료 보고: " + q.giver() : q.steps().get(next).label()));
    }

    /**
     * Removes the marker of a finished stage, but only while the player is in the quest's home
     * region and the stage has an anchor.
     */
    static void cleanup(ServerPlayer p, Quest q, int stage) {
        if (region(p) != home(q) || q.steps().get(stage).anchor().isEmpty()) return;
        ServerLevel level = p.level();
        // Markers are shared per level. If another player in this level is still on the same
        // stage, the marker is left for them.
        if (level.players().stream().anyMatch(other -> other != p && state(other, q).getIntOr("status", 0) == 1 &&
                state(other, q).getIntOr("stage", 0) == stage)) return;
        Entity marker = marker(level, key(q, stage), anchor(q, q.steps().get(stage).anchor()));
        if (marker == null) return;
        // Non-NPC markers recorded their prop block position in SideX, SideY and SideZ. The block
        // is removed only if it still is this stage's prop, so a player-changed block is left
        // alone.
        if (!(marker instanceof WelveniaVillageNpcEntity)) {
            CompoundTag data = marker.getPersistentData();
            BlockPos at = new BlockPos(data.getIntOr("SideX", 0), data.getIntOr("SideY", 0), data.getIntOr("SideZ", 0));
            if (level.getBlockState(at).is(prop(q, stage))) level.removeBlock(at, false);
        }
        // For sq11 the dreaming resident is woken, renamed and untagged instead of removed.
        // Returning here also keeps its decorations.
        if (q.id().equals("sq11") && marker instanceof WelveniaVillageNpcEntity n) {
            n.dreaming(false); n.getPersistentData().remove(MARKER);
            n.setCustomName(Component.literal("깨어난 주민")); return;
        }
        WelveniaSideQuestDecorations.clear(level, marker.blockPosition(), key(q, stage));
        marker.discard();
    }

    static String title(Quest q) { return meta(q).title(); }

    /**
     * Plain gray system chat line, used for all progress notices.
     */
    static void tell(ServerPlayer p, String s) { p.sendSystemMessage(Component.literal(s).withStyle(ChatFormatting.GRAY)); }

    /**
     * Sends a gold clickable label. Clicking it runs the given command as the clicking player.
     */
    static void button(ServerPlayer p, String label, String command) {
        p.sendSystemMessage(Component.literal("[" + label + "]").withStyle(ChatFormatting.GOLD)
                .withStyle(style -> style.withClickEvent(new ClickEvent.RunCommand(command))));
    }

    /**
     * Resolves an anchor id to a block position. A giver binding wins when its anchor matches id.
     * Four special anchors have fixed coordinates. Everything else is looked up in the layout of
     * the quest's home region, using the point's approach position.
     */
    static BlockPos anchor(Quest q, String id) {
        // Canonical side-quest givers are real authored actors; their binding is the spatial source of truth.
        WelveniaSideGivers.Binding binding = WelveniaSideGivers.binding(q.id());
        if (binding != null && binding.anchor().equals(id))
            return WelveniaVillageWorld.pos(binding.position());
        if (id.equals("starter_mine")) return new BlockPos(108, 58, 94);
        if (id.equals("dry_mine")) return new BlockPos(76, 58, 84);
        if (id.equals("secret_room")) return new BlockPos(-37, 52, -128);
        if (id.equals("sewer")) return WelveniaVillageWorld.pos(WelveniaKingdomLayout.SEWER_START);
        // An unknown anchor is an error; there is no fallback map point.
        WelveniaVillageLayout.StoryPoint resolved = switch (home(q)) {
            case 1 -> WelveniaVillageLayout.point(id);
            case 2 -> WelveniaErdiaLayout.point(id);
            case 3 -> WelveniaDryVillageLayout.point(id);
            default -> WelveniaKingdomLayout.point(id);
        };
        if (resolved == null) throw new IllegalStateException("Missing authored side quest anchor: " + id);
        return WelveniaVillageWorld.pos(resolved.approach());
    }

    /**
     * Searches a 45-block cube around the anchor (the block's box inflated by 22) for a live
     * entity carrying this key, and refreshes the cache when it finds one.
     */
    static Entity marker(ServerLevel level, String key, BlockPos around) {
        Map<String, Entity> cache = RECENT.computeIfAbsent(level, ignored -> new HashMap<>());
        Entity e = level.getEntitiesOfClass(Entity.class, new AABB(around).inflate(22), x -> x.isAlive() &&
                key.equals(x.getPersistentData().getStringOr(MARKER, ""))).stream().findFirst().orElse(null);
        if (e != null) { cache.put(key, e); return e; }
        // Falls back to the cached entity, which can have moved out of the search box, such as a
        // walking scout or resident. It is only accepted if it is still alive, in this level and
        // still tagged with the key.
        e = cache.get(key);
        if (e != null && e.isAlive() && e.level() == level && key.equals(e.getPersistentData().getStringOr(MARKER, ""))) return e;
        cache.remove(key); return null;
    }

    /**
     * Searches rings of radius 3 to 12 around at, each with 8 directions 45 degrees apart and
     * turned by seed steps, trying heights 0, +1, -1, +2 and -2. It returns the first spot that
     * meets all the checks below, or null.
     */
    static BlockPos safe(ServerLevel level, BlockPos at, int seed) {
        for (int radius = 3; radius <= 12; radius++) for (int k = 0; k < 8; k++) {
            // Example: seed 5 and k 0 give an angle of 5π/4. At radius 3 that rounds to an offset
            // of (-2, 0, -2).
            double angle = (k + seed) * Math.PI / 4.0;
            BlockPos b = at.offset((int) Math.round(Math.cos(angle) * radius), 0, (int) Math.round(Math.sin(angle) * radius));
            for (int dy : new int[]{0, 1, -1, 2, -2}) {
                BlockPos p = b.above(dy);
                // A spot needs two air blocks above a block with a collision shape. It must be
                // free of living entities and markers, and no cached entity may be in the same or
                // a face-adjacent block (squared distance under 2). A collider ray from one block
                // above the origin to one block above the spot must not hit anything, so markers
                // do not appear behind walls.
                if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir() &&
                        !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty() &&
                        level.getEntitiesOfClass(Entity.class, new AABB(p).inflate(0.4), e -> e.isAlive() &&
                                (e instanceof LivingEntity || e.getPersistentData().contains(MARKER))).isEmpty() &&
                        RECENT.getOrDefault(level, Map.of()).values().stream()
                                .noneMatch(e -> e.isAlive() && e.blockPosition().distSqr(p) < 2) &&
                        level.clip(new ClipContext(Vec3.atBottomCenterOf(at).add(0, 1, 0), Vec3.atBottomCenterOf(p).add(0, 1, 0),
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty())).getType() ==
                                HitResult.Type.MISS) return p;
            }
        }
        return null;
    }

    /**
     * Returns the marker for a stage, reusing or adopting one before spawning a new one, or null
     * if none can be placed. Stage -1 is the giver, and its NPC flag comes from the giver registry
     * instead of the caller.
     */
    static Entity create(ServerLevel level, Quest q, int stage, boolean npc) {
        if (stage < 0) npc = WelveniaSideGivers.isNpc(q.id());
        boolean battle = stage >= 0 && q.steps().get(stage).kind().equals("KILL"); String key = key(q, stage);
        String source = stage < 0 ? q.anchor() : q.steps().get(stage).anchor();
        // The site is prepared before the anchor is resolved and before any placement search runs
        // around it.
        WelveniaSideQuestSites.prepare(level, q.id(), stage); BlockPos origin = anchor(q, source);
        WelveniaSideGivers.Binding binding = stage < 0 && npc ? WelveniaSideGivers.binding(q.id()) : null;
        // A bound giver is never spawned. An authored resident matching the binding, and not used
        // as a chapter target, is tagged with the key and origin and cached. With no such resident
        // the result is null.
        if (binding != null) {
            List<Entity> residents = WelveniaAuthoredActors.matching(level, origin, binding.tag(), binding.resident());
            Entity resident = residents.stream().filter(e -> e instanceof WelveniaVillageNpcEntity &&
                    !e.getPersistentData().contains("WelveniaChapterTarget")).findFirst().orElse(null);
            if (resident == null) return null;
            CompoundTag data = resident.getPersistentData(); data.putString(MARKER, key);
            data.putInt("SideX", origin.getX()); data.putInt("SideY", origin.getY()); data.putInt("SideZ", origin.getZ());
            resident.setCustomNameVisible(true); RECENT.computeIfAbsent(level, ignored -> new HashMap<>()).put(key, resident);
            return resident;
        }
        Entity existing = marker(level, key, origin); boolean scout = q.id().equals("sq05") && stage == 0;
        // An existing marker of the wrong kind counts as legacy: a non-NPC where an NPC is
        // expected, or a non-goblin for the sq05 stage 0 scout. It is only discarded after its
        // replacement is added.
        Entity legacy = existing != null && ((npc && !(existing instanceof WelveniaVillageNpcEntity)) || (scout && !(existing instanceof WelveniaGoblinEntity))) ? existing : null;
        if (legacy != null) existing = null;
        if (existing != null) {
            // Done once per non-mob marker, guarded by the SideAppearanceV155 flag. A barrel at
            // the recorded spot becomes the stage prop. For display-only stages a barrel or
            // matching prop is removed instead.
            if (!(existing instanceof Mob) && !existing.getPersistentData().getBooleanOr("SideAppearanceV155", false)) {
                CompoundTag data = existing.getPersistentData(); BlockPos oldAt = new BlockPos(data.getIntOr("SideX",0), data.getIntOr("SideY",0), data.getIntOr("SideZ",0));
                BlockState oldBlock = level.getBlockState(oldAt); if (oldBlock.is(Blocks.BARREL) || (WelveniaSideQuestVisuals.displayOnly(q.id(), stage) && oldBlock.is(prop(q, stage)))) {
                    if (WelveniaSideQuestVisuals.displayOnly(q.id(), stage)) level.removeBlock(oldAt, false);
                    else level.setBlock(oldAt, prop(q, stage).defaultBlockState(), 3);
                }
                data.putBoolean("SideAppearanceV155", true);
            }
            // Battle stages show no prop and no name on a non-mob marker, so fights happen around
            // an unlabeled point.
            if (battle && !(existing instanceof Mob)) {
                CompoundTag data = existing.getPersistentData(); BlockPos at = new BlockPos(data.getIntOr("SideX",0), data.getIntOr("SideY",0), data.getIntOr("SideZ",0));
                if (level.getBlockState(at).is(Blocks.BARREL) || level.getBlockState(at).is(prop(q, stage))) level.removeBlock(at, false);
                existing.setCustomNameVisible(false);
            }
            WelveniaSideQuestDecorations.ensure(level, existing, q.id(), stage); return existing;
        }
        // The seed is the numeric part of the id plus the stage, so quests place markers in
        // different directions. For example, "sq05" at stage -1 gives 4.
        BlockPos at = safe(level, origin, Integer.parseInt(q.id().substring(2)) + stage); if (at == null) return null;
        Entity created;
        if (scout) {
            // The sq05 scout is a goblin with no AI. Only moveScout moves it. The chapter
            // encounter tag marks it as a side scout.
            WelveniaGoblinEntity n = Welvenia.GOBLIN_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
            if (n == null) return null; n.setNoAi(true); n.setPersistenceRequired();
            n.getPersistentData().putString("WelveniaChapterEncounter", "side:scout"); created = n;
        } else if (npc) {
            WelveniaVillageNpcEntity n = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND);
            if (n == null) return null; n.role(stage < 0 ? giverRole(q) : q.steps().get(stage).role()); n.dreaming(q.id().equals("sq11") && stage == 1);
            created = n;
        } else {
            // An invisible, gravity-free marker armor stand loaded from NBT tags acts as an unseen
            // anchor for the prop block.
            ArmorStand n = EntityTypes.ARMOR_STAND.create(level, EntitySpawnReason.COMMAND); if (n == null) return null;
            CompoundTag tags = new CompoundTag(); tags.putBoolean("Marker", true); tags.putBoolean("Invisible", true); tags.putBoolean("NoGravity", true);
            n.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tags)); created = n;
        }
        // Mobs stand on the found spot. Non-mob markers are raised one block because the prop
        // block fills the spot itself. All markers are invulnerable and silent.
        created.setPos(at.getX() + 0.5, at.getY() + (created instanceof Mob ? 0 : 1), at.getZ() + 0.5); created.setInvulnerable(true); created.setSilent(true);
        created.setCustomName(Component.literal(stage < 0 ? q.giver() : q.steps().get(stage).label()));
        // The name is hidden on battle stages. SideX, SideY and SideZ record the prop position for
        // cleanup and click matching.
        created.setCustomNameVisible(!battle); created.getPersistentData().putString(MARKER, key);
        created.getPersistentData().putInt("SideX", at.getX()); created.getPersistentData().putInt("SideY", at.getY()); created.getPersistentData().putInt("SideZ", at.getZ());
        // If the level rejects the entity, null is returned before the legacy marker or any block
        // is touched.
        if (!level.addFreshEntity(created)) return null;
        if (legacy != null) { CompoundTag old = legacy.getPersistentData(); BlockPos oldAt = new BlockPos(old.getIntOr("SideX",0), old.getIntOr("SideY",0), old.getIntOr("SideZ",0));
            if (!(legacy instanceof Mob) && (level.getBlockState(oldAt).is(Blocks.BARREL) || level.getBlockState(oldAt).is(prop(q, stage)))) level.removeBlock(oldAt, false);
            WelveniaSideQuestDecorations.clear(level, oldAt, key); legacy.discard(); }
        // The prop block is only placed for non-battle, non-mob markers whose stage is not
        // display-only.
        if (!battle && !(created instanceof Mob) && !WelveniaSideQuestVisuals.displayOnly(q.id(), stage)) level.setBlock(at, prop(q, stage).defaultBlockState(), 3);
        RECENT.computeIfAbsent(level, ignored -> new HashMap<>()).put(key, created);
        // Lays out 8 ores beside the sq02 first-stage marker. i % 4 gives x offsets 3 to 6 and i /
        // 4 gives z offsets 2 to 3. The first row is iron and the second coal, so i = 5 places
        // coal at (+4, 0, +3). Only air blocks are replaced.
        if (q.id().equals("sq02") && stage == 0) for (int i = 0; i < 8; i++) {
            BlockPos ore = at.offset(3 + i % 4, 0, 2 + i / 4); if (level.getBlockState(ore).isAir())
                level.setBlock(ore, (i < 4 ? Blocks.IRON_ORE : Blocks.COAL_ORE).defaultBlockState(), 3); }
        WelveniaSideQuestDecorations.ensure(level, created, q.id(), stage); return created;
    }

    /**
     * True only in the home region, for a stage with an anchor whose marker exists within 6 blocks
     * (squared distance 36).
     */
    static boolean close(ServerPlayer p, Quest q, int stage) {
        if (region(p) != home(q)) return false; String source = stage < 0 ? q.anchor() : q.steps().get(stage).anchor();
        if (source.isEmpty()) return false; Entity marker = marker(p.level(), key(q, stage), anchor(q, source));
        return marker != null && p.distanceToSqr(marker) < 36;
    }

    /**
     * Opens the giver dialogue, returning 0 unless the player is near the giver marker. The first
     * visit while permitted and unaccepted sets discovered, which makes the quest show up in
     * show() and the journal.
     */
    static int talk(ServerPlayer p, Quest q) {
        if (q == null || !close(p, q, -1)) return 0; CompoundTag s = state(p, q); int status = s.getIntOr("status", 0); Stage step = current(q, s);
        boolean available = permitted(p, q); if (available && status == 0) { s.putBoolean("discovered", true); save(p, q, s); }
        // The action tells the client which button to offer. sq06 turns into a shop once claimed,
        // and in-progress gather and choice steps get their own actions.
        String action = !available ? "LOCKED" : status == 0 ? "ACCEPT" : status == 2 ? "CLAIM" :
                status == 3 ? (q.id().equals("sq06") ? "SHOP" : "DONE") :
                step != null && step.kind().equals("GATHER") ? "GATHER" : step != null && step.kind().equals("CHOICE") ? "CHOICE" : "INFO";
        // Dialogue lines are ordered text, then objective, then detail. The reward line is added
        // as its own line when fewer than three exist, or appended to the third.
        ArrayList<String> lines = new ArrayList<>(); lines.add(!available ? "이 마을의 이야기를 더 진행하면 부탁을 맡길 수 있어." : status == 3 ? q.finish() : q.intro());
        // Choices are listed as 1-based numbers, while choose() takes 0-based indexes.
        if (step != null) { String objective = step.label(); if (step.kind().equals("GATHER")) objective += " · " + inventory(p, step.item()) + "/" + step.count();
            lines.add(objective); String detail = step.text() + WelveniaSideQuestLayout.routeHint(step.anchor());
            if (step.kind().equals("CHOICE")) for (int i = 0; i < step.choices().size(); i++) detail += "\n" + (i + 1) + " · " + step.choices().get(i);
            lines.add(detail); }
        if (!q.reward().isEmpty()) {
            String reward = "보상 아이템 · " + new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(q.reward()))).getHoverName().getString() + " × " + q.rewardCount();
            if (lines.size() < 3) lines.add(reward);
            else lines.set(2, lines.get(2) + "\n" + reward);
        }
        // The view carries the saved stage, the quest's region chapter and whether it is claimed.
        // respond() rejects requests whose expected stage differs from the saved stage.
        PacketDistributor.sendToPlayer(p, new WelveniaChapterNetwork.View(WelveniaChapterNetwork.SIDE_DIALOGUE, new WelveniaChapterView(q.id(), meta(q).minimumChapter(), q.giver(), title(q), q.id(), false,
                0, 0, 0, "보상 · 경험치 " + q.xp() + " / 금조각 " + q.gold(), action, 0, 1, s.getIntOr("stage", 0), true, status == 3, false, lines)));
        return 1;
    }

    /**
     * Entry point for dialogue buttons. It requires permission, nearness to the giver and a
     * matching stage, so a stale button from an earlier stage does nothing.
     */
    static int respond(ServerPlayer p, String id, String action, int expectedStage) {
        Quest q = quest(id); if (q == null || !permitted(p, q) || !close(p, q, -1)) return 0; CompoundTag s = state(p, q);
        if (s.getIntOr("stage", 0) != expectedStage) return 0; if (action.equals("accept")) return accept(p, q); if (action.equals("claim")) return claim(p, q);
        if (action.startsWith("choice:")) {
            // "choice:N" passes N as a 0-based index. A non-number returns 0 instead of throwing.
            try { return choose(p, q, Integer.parseInt(action.substring(7))); } catch (NumberFormatException ignored) { return 0; }
        }
        if (action.equals("shop")) {
            if (state(p, q).getIntOr("status", 0) == 3 && q.id().equals("sq06")) { shop(p, q); return 1; } return 0;
        }
        // Reloads state. If the items are not there yet the dialogue is shown again. Otherwise the
        // items are taken, the step advances and the refreshed dialogue is sent.
        if (action.equals("gather")) {
            CompoundTag s2 = state(p, q); Stage step = current(q, s2); if (step == null || !step.kind().equals("GATHER")) return 0;
            if (inventory(p, step.item()) < step.count()) return talk(p, q);
            consume(p, step.item(), step.count()); advance(p, q, s2); return talk(p, q);
        }
        return 0;
    }

    /**
     * Only moves status 0 to 1. A second accept returns 0. sq02 hands out its starting tools on
     * acceptance.
     */
    static int accept(ServerPlayer p, Quest q) {
        if (q == null || !close(p, q, -1)) return 0; if (!permitted(p, q)) {
            tell(p, "이 의뢰는 마을의 이야기를 더 진행하면 열려."); return 0; }
        CompoundTag s = state(p, q); if (s.getIntOr("status", 0) != 0) return 0; s.putInt("status", 1); s.putInt("stage", 0); s.putInt("count", 0);
        save(p, q, s); if (q.id().equals("sq02")) { give(p, "minecraft:stone_pickaxe", 1); give(p, "minecraft:torch", 4); } show(p, q); return 1;
    }

    /**
     * choice is a 0-based index checked against the current CHOICE step's list. It is stored for
     * claim() to read.
     */
    static int choose(ServerPlayer p, Quest q, int choice) {
        if (q == null || !close(p, q, -1)) return 0; if (!permitted(p, q)) {
            tell(p, "이 의뢰는 마을의 이야기를 더 진행하면 열려."); return 0; }
        CompoundTag s = state(p, q); Stage step = current(q, s); if (step == null || !step.kind().equals("CHOICE") || choice < 0 ||
                choice >= step.choices().size()) return 0; s.putInt("choice", choice); advance(p, q, s); return 1;
    }
    /**
     * Status is set to 3 and saved before any reward is given, so a repeated claim finds status 3
     * and returns 0.
     */
    static int claim(ServerPlayer p, Quest q) {
        CompoundTag s = state(p, q); if (!permitted(p, q) || !close(p, q, -1) || s.getIntOr("status", 0) != 2) return 0;
        s.putInt("status", 3); save(p, q, s); Welvenia.grantQuestExp(p, q.xp()); give(p, "minecraft:gold_nugget", q.gold());
        if (!q.reward().isEmpty()) give(p, q.reward(), q.rewardCount());
        if (q.id().equals("sq03")) give(p, "welvenia:wolf_pelt", 3);
        // Four quests add one reputation point: to the village counter when home is 3, otherwise
        // to the kingdom counter. sq19 only adds it for choice 0, and its choice 1 pays 3 gold
        // ingots instead.
        if (Set.of("sq12", "sq13", "sq18", "sq19").contains(q.id())) {
            String rep = home(q) == 3 ? "SideVillageReputation" : "SideKingdomReputation";
            if (!q.id().equals("sq19") || s.getIntOr("choice", 0) == 0)
                p.getPersistentData().putInt(rep, p.getPersistentData().getIntOr(rep, 0) + 1);
        }
        if (q.id().equals("sq13") && s.getIntOr("choice", 0) == 1) give(p, "minecraft:book", 1);
        if (q.id().equals("sq19") && s.getIntOr("choice", 0) == 1) give(p, "minecraft:gold_ingot", 3);
        if (q.id().equals("sq05")) p.getPersistentData().putBoolean("SideGoblinCampKnown", true);
        tell(p, q.finish()); tell(p, "보상 · 경험치 " + q.xp() + " / 금조각 " + q.gold());
        if (!q.reward().isEmpty()) p.sendSystemMessage(Component.literal("획득 · ").append(new ItemStack(
                BuiltInRegistries.ITEM.getValue(Identifier.parse(q.reward()))).getHoverName())
                .append(" × " + q.rewardCount()).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Totals the count of matching stacks in every slot the player inventory reports.
     */
    static int inventory(ServerPlayer p, String id) {
        var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id)); int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) { ItemStack s = p.getInventory().getItem(i); if (s.is(item)) n += s.getCount(); }
        return n;
    }
    /**
     * Takes from the first matching slots onward until count is used up. If fewer items exist it
     * takes what is there, so callers check inventory() first.
     */
    static void consume(ServerPlayer p, String id, int count) {
        var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        for (int i = 0; i < p.getInventory().getContainerSize() && count > 0; i++) { ItemStack s = p.getInventory().getItem(i);
            if (s.is(item)) { int take = Math.min(count, s.getCount()); s.shrink(take); count -= take; } }
        p.getInventory().setChanged();
    }

    /**
     * An unknown id resolves to air and throws. Amounts are split into max-size stacks, so 70 gold
     * nuggets become 64 and 6. A stack that does not fit is dropped at the player. n of 0 or less
     * gives nothing.
     */
    static void give(ServerPlayer p, String id, int n) {
        var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == Items.AIR) throw new IllegalStateException("Missing reward " + id);
        while (n > 0) { int take = Math.min(n, item.getDefaultMaxStackSize()); ItemStack stack = new ItemStack(item, take);
            if (!p.getInventory().add(stack)) p.drop(stack, false); n -= take; }
    }

    /**
     * Returns 0 for quests that are neither discovered nor accepted, keeping them hidden.
     */
    static int show(ServerPlayer p, Quest q) {
        if (q == null || (!state(p, q).getBooleanOr("discovered", false) && state(p, q).getIntOr("status", 0) == 0)) return 0;
        CompoundTag s = state(p, q); tell(p, title(q) + " · " + (s.getIntOr("status", 0) == 0 ? "의뢰인과 대화해 수락" :
                s.getIntOr("status", 0) == 3 ? "완료" : s.getIntOr("status", 0) == 2 ? "의뢰인에게 보고" :
                        current(q, s) == null ? "기록 보존 중" :
                        current(q, s).label() + " " + s.getIntOr("count", 0) + "/" + current(q, s).count()));
        // Points at the current stage's anchor, or at the giver's once no step with an anchor is
        // active. A found marker's real block replaces the anchor, since placement can sit up to
        // 12 blocks away.
        Stage step = current(q, s); String anchorId = step != null && !step.anchor().isEmpty() ? step.anchor() : q.anchor();
        BlockPos at = anchor(q, anchorId); Entity marker = marker(p.level(), step != null && !step.anchor().isEmpty() ? key(q, s.getIntOr("stage", 0)) : key(q, -1), at);
        if (marker != null) at = marker.blockPosition();
        tell(p, "목적지 · " + at.getX() + " / " + at.getY() + " / " + at.getZ() + " · " + WelveniaChapterCatalog.chapter(meta(q).minimumChapter()).region());
        return 1;
    }

    /**
     * Lists discovered or accepted quests three per page. Pages are the ceiling of visible / 3, at
     * least 1, and the requested page is clamped. With 7 visible quests there are 3 pages, and a
     * request for page 10 shows page index 2 with only the seventh quest.
     */
    static WelveniaChapterView journalView(ServerPlayer p, int requested) {
        List<Quest> visible = QUESTS.stream().filter(candidate -> state(p, candidate).getIntOr("status", 0) > 0 ||
                state(p, candidate).getBooleanOr("discovered", false)).toList();
        int pages = Math.max(1, (visible.size() + 2) / 3); int page = Math.max(0, Math.min(pages - 1, requested));
        ArrayList<String> lines = new ArrayList<>();
        for (int i = page * 3; i < Math.min(visible.size(), page * 3 + 3); i++) {
            Quest q = visible.get(i); CompoundTag s = state(p, q); Stage step = current(q, s); int status = s.getIntOr("status", 0);
            String statusText = status == 0 ? "미수락" : status == 3 ? "완료" : status == 2 ? "보고 대기" : "진행 중";
            // Timer stages show seconds. count 130 of 200 ticks shows "6/10초" through integer
            // division.
            String objective = step == null ? "의뢰인과 대화" : step.label(); if (step != null && step.kind().equals("GATHER"))
                objective += " · " + inventory(p, step.item()) + "/" + step.count(); else if (step != null && (step.kind().equals("WAIT") || step.kind().equals("SNEAK")))
                objective += " · " + s.getIntOr("count", 0) / 20 + "/" + step.count() / 20 + "초";
            else if (step != null && step.kind().equals("KILL")) objective += " · " + s.getIntOr("count", 0) + "/" + step.count();
            String source = step != null && !step.anchor().isEmpty() ? step.anchor() : q.anchor(); BlockPos at = anchor(q, source);
            // Marker lookups only run in the home region. Elsewhere the authored anchor
            // coordinates are shown.
            if (region(p) == home(q)) { Entity marker = marker(p.level(), step != null && !step.anchor().isEmpty() ? key(q, s.getIntOr("stage", 0)) : key(q, -1), at); if (marker != null) at = marker.blockPosition(); }
            String note = status == 3 ? q.finish() : q.intro(); if (step != null && !step.text().isEmpty()) note += " " + step.text();
            if (step != null) note += WelveniaSideQuestLayout.routeHint(source);
            if (step != null && step.night()) note += " 밤에 조사할 수 있다.";
            // Each line packs 11 pipe-separated fields, so free text containing "|" would shift
            // the fields that follow it.
            lines.add(String.join("|", q.id(), title(q), WelveniaChapterCatalog.chapter(meta(q).minimumChapter()).region(),
                    statusText, q.giver(), objective, at.getX() + " / " + at.getY() + " / " + at.getZ(), note,
                    "보상 · 경험치 " + q.xp() + " / 금조각 " + q.gold(), q.reward(), Integer.toString(q.rewardCount())));
        }
        return new WelveniaChapterView("side", 0, "사이드 의뢰", visible.size() + "개 발견", "", false, 0, 0, 0,
                "마을 평판 " + p.getPersistentData().getIntOr("SideVillageReputation", 0) + " / 왕국 평판 " +
                        p.getPersistentData().getIntOr("SideKingdomReputation", 0), "SIDE", page, pages, 0, true, false, false, lines);
    }
    /**
     * The command entry opens the first page.
     */
    public static int journal(ServerPlayer p) { return journal(p, 0); }
    static int journal(ServerPlayer p, int page) { PacketDistributor.sendToPlayer(p, new WelveniaChapterNetwork.View(WelveniaChapterNetwork.SIDES, journalView(p, page))); return 1; }

    /**
     * Handles clicks on stage markers. For each quest whose current stage key matches the clicked
     * marker, and while the player is near it, investigate and visit steps advance at once and
     * other kinds only print progress.
     */
    static void observe(ServerPlayer p, Entity entity) {
        String markerKey = entity.getPersistentData().getStringOr(MARKER, "");
        for (Quest q : QUESTS) {
            CompoundTag s = state(p, q); Stage step = current(q, s);
            if (step == null || !permitted(p, q) || !markerKey.equals(key(q, s.getIntOr("stage", 0))) || !close(p, q, s.getIntOr("stage", 0))) continue;
            // A night-only step seen by day stops the whole scan, so later quests sharing the
            // marker are not processed on this click.
            if (step.night() && !WelveniaChapters.isNight(p)) { tell(p, "밤에 다시 조사하자."); return; }
            if (step.kind().equals("INVESTIGATE") || step.kind().equals("VISIT")) { tell(p, step.text()); advance(p, q, s);
                if (q.id().equals("sq21")) tell(p, "수로의 밸브를 돌려 물을 뺀 뒤, 전투 지점의 단서를 조사하자."); }
            else show(p, q);
        }
    }

    /**
     * High priority and cancelled with SUCCESS, so the vanilla interaction with a marker does not
     * also run. Only main-hand clicks count, avoiding double handling.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void entity(PlayerInteractEvent.EntityInteract e) {
        if (e.getHand() != InteractionHand.MAIN_HAND || !(e.getEntity() instanceof ServerPlayer p) ||
                !e.getTarget().getPersistentData().contains(MARKER)) return;
        e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS); interact(p, e.getTarget());
    }

    /**
     * Giver keys end in ":-1" and open dialogue. Any other key is checked against stage progress.
     */
    static void interact(ServerPlayer p, Entity e) {
        String markerKey = e.getPersistentData().getStringOr(MARKER, ""); if (markerKey.endsWith(":-1")) talk(p, quest(markerKey.split(":")[0]));
        else observe(p, e);
    }

    /**
     * Clicking a prop block counts as clicking its marker. Markers within 2 blocks are matched by
     * their recorded position, and the click is cancelled so the block's own use, such as opening
     * a chest or lectern, does not happen.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void block(PlayerInteractEvent.RightClickBlock e) {
        if (e.getHand() != InteractionHand.MAIN_HAND || !(e.getEntity() instanceof ServerPlayer p)) return;
        for (Entity marker : p.level().getEntitiesOfClass(Entity.class, new AABB(e.getPos()).inflate(2),
                x -> x.getPersistentData().contains(MARKER))) {
            CompoundTag d = marker.getPersistentData();
            if (!e.getPos().equals(new BlockPos(d.getIntOr("SideX",0), d.getIntOr("SideY",0), d.getIntOr("SideZ",0)))) continue;
            e.setCanceled(true); e.setCancellationResult(InteractionResult.SUCCESS); interact(p, marker); return;
        }
    }

    /**
     * Copies the quest save and the side flags from the old player entity when the player is
     * cloned, so respawning keeps progress and reputation.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        CompoundTag old = e.getOriginal().getPersistentData();
        for (String name : List.of(SAVE, "SideVillageReputation", "SideKingdomReputation", "SideGoblinCampKnown"))
            if (old.contains(name)) p.getPersistentData().put(name, old.get(name).copy());
    }

    /**
     * A region whose world reports it is not finished, or any level outside the four regions, gets
     * no marker creation or purging.
     */
    static boolean mapReady(ServerPlayer p) {
        ServerLevel level = p.level();
        return switch (region(p)) {
            case 1 -> WelveniaVillageWorld.finished(level);
            case 2 -> WelveniaErdiaWorld.finished(level);
            case 3 -> WelveniaDryVillageWorld.finished(level);
            case 4 -> WelveniaKingdomWorld.finished(level);
            default -> false;
        };
    }

    /**
     * Runs every tick. While the player sneaks within 6 blocks of the sq05 scout, it walks 0.08
     * blocks per tick toward the forest_trade anchor, but only while still within 18 blocks of its
     * origin (squared 324).
     */
    static void moveScout(ServerPlayer p) {
        Quest q = quest("sq05"); CompoundTag s = state(p, q); Stage step = current(q, s);
        if (step == null || !step.kind().equals("SNEAK") || region(p) != 1 || !permitted(p, q) ||
                !p.isShiftKeyDown()) return;
        ServerLevel level = p.level(); BlockPos origin = anchor(q, step.anchor()); Entity marker = marker(level, key(q, 0), origin);
        if (!(marker instanceof WelveniaGoblinEntity) || p.distanceToSqr(marker) > 36 ||
                marker.blockPosition().distSqr(origin) > 324) return;
        long now = level.getGameTime();
        // The game-time stamp lets the scout move once per tick even when several sneaking players
        // are near it.
        if (marker.getPersistentData().getLongOr("SideScoutTick", -1L) == now) return;
        marker.getPersistentData().putLong("SideScoutTick", now);
        Vec3 direction = Vec3.atBottomCenterOf(anchor(q, "forest_trade")).subtract(marker.position()).multiply(1, 0, 1).normalize().scale(0.08);
        Vec3 next = marker.position().add(direction); BlockPos floor = BlockPos.containing(next).below();
        // It only steps onto a block with a collision shape and into free space, so it stops at
        // walls and drops. The yaw uses the game's convention of -atan2(x, z) in degrees.
        if (!level.getBlockState(floor).getCollisionShape(level, floor).isEmpty() &&
                level.noCollision(marker, marker.getBoundingBox().move(direction))) {
            marker.setPos(next); marker.setYRot((float)-Math.toDegrees(Math.atan2(direction.x, direction.z)));
        }
    }

    /**
     * Zeroes a running wait or sneak count, so timers have to be filled without a break. Saving
     * only when the count is non-zero avoids writing every sample.
     */
    static void resetTimer(ServerPlayer p, Quest q, CompoundTag s, Stage step) {
        if (step != null && (step.kind().equals("WAIT") || step.kind().equals("SNEAK")) && s.getIntOr("count", 0) != 0) {
            s.putInt("count", 0); save(p, q, s);
        }
    }

    /**
     * Scout movement runs every tick. Everything else runs on ticks divisible by 10, which is why
     * sampleTimer adds 10 per sample.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!valid(p)) return;
        moveScout(p); if (p.tickCount % 10 != 0) return; ServerLevel level = p.level(); boolean ready = mapReady(p);
        // Within 48 blocks, giver markers of bound quests that are not the bound resident are
        // purged along with their prop and decorations. This keeps only the authored resident as
        // giver. Chapter targets are skipped.
        if (ready) {
            for (Entity entity : level.getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(48), e ->
                    e.getPersistentData().getStringOr(MARKER, "").endsWith(":-1"))) {
                String id = entity.getPersistentData().getStringOr(MARKER, "").split(":")[0];
                WelveniaSideGivers.Binding binding = WelveniaSideGivers.binding(id);
                if (binding == null || entity.getPersistentData().contains("WelveniaChapterTarget") ||
                        binding.resident().equals(entity.getPersistentData().getStringOr(binding.tag(), ""))) continue;
                if (!(entity instanceof Mob)) {
                    CompoundTag data = entity.getPersistentData(); BlockPos at = new BlockPos(data.getIntOr("SideX", 0),
                            data.getIntOr("SideY", 0), data.getIntOr("SideZ", 0)); Quest q = quest(id);
                    if (q != null && (level.getBlockState(at).is(Blocks.BARREL) || level.getBlockState(at).is(prop(q, -1)))) level.removeBlock(at, false);
                    WelveniaSideQuestDecorations.clear(level, at, key(q, -1));
                }
                entity.discard();
            }
        }
        for (Quest q : QUESTS) {
            CompoundTag s = state(p, q); Stage step = current(q, s);
            // Bound NPC givers are created within 64 blocks (squared 4096) even before the quest
            // is permitted, so the giver exists and its dialogue can report the lock.
            if (ready && region(p) == home(q) && WelveniaSideGivers.isNpc(q.id()) &&
                    p.blockPosition().distSqr(anchor(q, q.anchor())) < 4096) create(level, q, -1, true);
            // Anywhere progress cannot run, a running timer is dropped instead of paused.
            if (!ready || region(p) != home(q) || !permitted(p, q)) {
                resetTimer(p, q, s, step);
                continue;
            }
            BlockPos source = anchor(q, q.anchor());
            if (p.blockPosition().distSqr(source) < 4096) create(level, q, -1, WelveniaSideGivers.isNpc(q.id()));
            if (step == null || step.anchor().isEmpty()) continue;
            BlockPos at = anchor(q, step.anchor());
            if (p.blockPosition().distSqr(at) > 4096) {
                resetTimer(p, q, s, step);
                continue;
            }
            Entity marker = create(level, q, s.getIntOr("stage", 0), step.npc());
            if (marker == null) {
                resetTimer(p, q, s, step);
                continue;
            }
            // The 20-tick check inside the 10-tick path shows particles on every second sample,
            // and only within 32 blocks (squared 1024).
            if (p.tickCount % 20 == 0 && p.distanceToSqr(marker) < 1024)
                level.sendParticles(p, ParticleTypes.END_ROD, false, false, marker.getX(),
                        marker.getY() + 0.35, marker.getZ(), 2, 0.12, 0.16, 0.12, 0.002);
            boolean near = p.distanceToSqr(marker) < 36;
            // Within 16 blocks of its anchor (squared 256) the sq03 hunter follows the player,
            // stopping within 4 blocks (squared 16).
            if (q.id().equals("sq03")) {
                Entity hunter = marker(level, key(q, -1), source);
                if (hunter instanceof WelveniaVillageNpcEntity n && p.blockPosition().distSqr(source) < 256) {
                    n.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.22);
                    if (p.distanceToSqr(n) > 16) n.getNavigation().moveTo(p, 1.0); else n.getNavigation().stop();
                }
            }
            if (step.kind().equals("WAIT") || step.kind().equals("SNEAK")) {
                sampleTimer(p, q, s, step, near);
            } else if (step.kind().equals("KILL") && !step.spawn().isEmpty() && p.distanceToSqr(marker) < 576) spawn(p, q, step, s, marker);
        }
    }

    /**
     * Each 10-tick sample adds 10 while near, and while sneaking for SNEAK steps. Otherwise it
     * resets to 0. A count of 200 needs 20 samples in a row, or 10 seconds.
     */
    static void sampleTimer(ServerPlayer p, Quest q, CompoundTag s, Stage step, boolean near) {
        int count = near && (!step.kind().equals("SNEAK") || p.isShiftKeyDown()) ? s.getIntOr("count", 0) + 10 : 0;
        s.putInt("count", count); save(p, q, s); if (count >= step.count()) advance(p, q, s);
    }

    /**
     * Timers restart from zero on every login, even if the player logged out mid-wait.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            for (Quest q : QUESTS) {
                CompoundTag s = state(p, q);
                resetTimer(p, q, s, current(q, s));
            }
        }
    }

    /**
     * Role ids handed to the spawned giver NPC. Unlisted quests use role 3.
     */
    static int giverRole(Quest q) {
        return switch (q.id()) {
            case "sq06" -> 1; case "sq02" -> 2; case "sq17","sq21" -> 5; case "sq03" -> 4;
            case "sq15" -> 9; case "sq18","sq20" -> 10; default -> 3;
        };
    }

    /**
     * Picks the prop block under a marker. Checks run in order, so quest-specific rules win over
     * the KILL rule: sq08 stays chiseled stone bricks in battle, and sq22 uses a lectern only at
     * stage 1.
     */
    static Block prop(Quest q, int stage) {
        if (q.id().equals("sq04")) return Blocks.WATER_CAULDRON;
        if (q.id().equals("sq05") && stage == 1) return Blocks.CAMPFIRE;
        if (Set.of("sq09", "sq10", "sq13", "sq19", "sq23").contains(q.id())) return Blocks.LECTERN;
        if (q.id().equals("sq22") && stage == 1) return Blocks.LECTERN;
        if (q.id().equals("sq15")) return Blocks.STAINED_GLASS.red(); if (q.id().equals("sq08")) return Blocks.CHISELED_STONE_BRICKS;
        if (stage >= 0 && q.steps().get(stage).kind().equals("KILL")) return Blocks.CHISELED_STONE_BRICKS;
        return switch (q.id()) {
            case "sq01" -> Blocks.FLOWER_POT; case "sq02" -> Blocks.ANVIL; case "sq07" -> Blocks.WOOL.pick(DyeColor.PINK);
            case "sq11" -> Blocks.AMETHYST_BLOCK; case "sq14","sq18" -> Blocks.LANTERN; case "sq16","sq17","sq21" -> Blocks.CHEST;
            // Barrel is the default prop, and create and the giver purge also treat any barrel at
            // a recorded spot as a leftover prop to remove.
            case "sq20" -> Blocks.GRINDSTONE; case "sq22" -> Blocks.CHISELED_STONE_BRICKS; default -> Blocks.BARREL;
        };
    }

    /**
     * Keeps the stage's owned encounter at full size. Alive mobs are those found within 256 blocks
     * of the marker plus matching cached ones, collected in a set so none is counted twice. All
     * must have this stage tag, this owner and the current reset epoch.
     */
    static void spawn(ServerPlayer p, Quest q, Stage step, CompoundTag state, Entity marker) {
        ServerLevel level = p.level(); String tag = key(q, state.getIntOr("stage", 0)); String owner = p.getStringUUID();
        HashSet<Mob> alive = new HashSet<>(level.getEntitiesOfClass(Mob.class, new AABB(marker.blockPosition()).inflate(256),
                e -> e.isAlive() && tag.equals(e.getPersistentData().getStringOr(ENCOUNTER, "")) &&
                        owner.equals(e.getPersistentData().getStringOr(OWNER, "")) &&
                        e.getPersistentData().getLongOr("SideResetEpoch", 0L) == state.getLongOr("resetEpoch", 0L)));
        Map<String, Entity> cache = RECENT.computeIfAbsent(level, ignored -> new HashMap<>());
        cache.entrySet().removeIf(entry -> entry.getKey().startsWith("enemy:") && !entry.getValue().isAlive());
        for (Entity entity : cache.values()) if (entity instanceof Mob mob && mob.isAlive() && mob.level() == level &&
                tag.equals(mob.getPersistentData().getStringOr(ENCOUNTER, "")) && owner.equals(mob.getPersistentData().getStringOr(OWNER, "")) &&
                mob.getPersistentData().getLongOr("SideResetEpoch", 0L) == state.getLongOr("resetEpoch", 0L)) alive.add(mob);
        // Example: count 5 with 2 kills and 1 alive gives 2 new spawns. Zero or less spawns
        // nothing.
        int remaining = step.count() - state.getIntOr("count", 0) - alive.size();
        if (remaining <= 0) return;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(step.spawn())); if (type == null) return;
        // Spawns center on the recorded prop position, falling back to the marker's block. Seeds
        // start at 4 so mobs take different directions from the marker's own placement.
        CompoundTag data = marker.getPersistentData(); BlockPos origin = new BlockPos(
                data.getIntOr("SideX", marker.blockPosition().getX()), data.getIntOr("SideY", marker.blockPosition().getY()),
                data.getIntOr("SideZ", marker.blockPosition().getZ())); int accepted = 0;
        for (int i = 0; i < remaining; i++) { Entity e = type.create(level, EntitySpawnReason.COMMAND); if (!(e instanceof Mob mob)) continue;
            BlockPos pos = safe(level, origin, i + 4); if (pos == null) continue; mob.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            mob.getPersistentData().putString(ENCOUNTER, tag); mob.getPersistentData().putString("WelveniaChapterEncounter", "side:" + tag);
            mob.getPersistentData().putString(OWNER, owner); mob.getPersistentData().putLong("SideResetEpoch", state.getLongOr("resetEpoch", 0L));
            mob.setCustomName(Component.literal(step.label())); mob.setCustomNameVisible(true); mob.setPersistenceRequired();
            // A mob is added only where it does not collide, then cached under an enemy key.
            // accepted counts successful spawns.
            if (level.noCollision(mob) && level.addFreshEntity(mob)) { cache.put("enemy:" + owner + ":" + tag + ":" + mob.getStringUUID(), mob); accepted++; } }
        // When nothing spawned and none are alive, the player is told on the action bar at most
        // once per 200 ticks. The timestamp is kept per owner on the marker.
        if (accepted == 0 && alive.isEmpty() && level.getGameTime() - data.getLongOr("SideSpawnNotice_" + owner, -200L) >= 200L) {
            data.putLong("SideSpawnNotice_" + owner, level.getGameTime()); p.sendSystemMessage(Component.literal(
                    "전투 대상이 들어설 공간을 찾고 있어. 주변의 빈 공간을 확인해줘."), true);
        }
    }

    /**
     * Credits deaths to players in the same level within 48 blocks (squared 2304). The player must
     * own the mob, the mob must be the sewer boss, or the player must be the damage source's
     * entity.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (!(e.getEntity().level() instanceof ServerLevel level)) return;
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.distanceToSqr(e.getEntity()) > 2304) continue;
            boolean own = e.getEntity().getPersistentData().getStringOr(OWNER, "").equals(p.getStringUUID());
            boolean sewer = e.getEntity().getPersistentData().getBooleanOr("WelveniaArcadiaSewerBoss", false);
            if (!own && !sewer && e.getSource().getEntity() != p) continue;
            String mob = BuiltInRegistries.ENTITY_TYPE.getKey(e.getEntity().getType()).toString();
            for (Quest q : QUESTS) {
                if (!permitted(p, q) || region(p) != home(q)) continue;
                CompoundTag s = state(p, q); Stage step = current(q, s);
                if (step == null || !step.kind().equals("KILL") || !step.mobs().contains(mob) ||
                        p.blockPosition().distSqr(anchor(q, step.anchor())) > 4096) continue;
                // For spawn-based stages only the player's own mob with this stage's tag counts,
                // and its reset epoch must match, so mobs left from before a reset are ignored.
                if (!step.spawn().isEmpty() && !(key(q, s.getIntOr("stage", 0))
                        .equals(e.getEntity().getPersistentData().getStringOr(ENCOUNTER, "")) && own)) continue;
                if (!step.spawn().isEmpty() && e.getEntity().getPersistentData().getLongOr("SideResetEpoch", 0L)
                        != s.getLongOr("resetEpoch", 0L)) continue;
                if (q.id().equals("sq21") && !e.getEntity().getPersistentData().getBooleanOr("WelveniaArcadiaSewerBoss", false)) continue;
                // The per-player, per-stage flag on the dead entity stops the same death from
                // counting twice if the event fires again for it.
                String flag = "SideKill_" + p.getStringUUID() + "_" + key(q, s.getIntOr("stage", 0));
                if (e.getEntity().getPersistentData().getBooleanOr(flag, false)) continue;
                e.getEntity().getPersistentData().putBoolean(flag, true);
                int count = s.getIntOr("count", 0) + 1; s.putInt("count", count); save(p, q, s);
                if (count >= step.count()) advance(p, q, s);
                else p.sendSystemMessage(Component.literal(title(q) + " · " + count + "/" + step.count()), true);
            }
        }
    }

    /**
     * Magic means magic damage types, the listed wraith and Letheia entities as attackers, or a
     * player whose current damage the skills code treats as magic.
     */
    static boolean magic(DamageSource source) {
        return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) ||
                source.getEntity() instanceof WelveniaLetheiaEntity ||
                source.getEntity() instanceof WelveniaVillageWraithEntity ||
                source.getEntity() instanceof WelveniaBellWraithEntity ||
                source.getEntity() instanceof ServerPlayer caster && WelveniaSkills.isMagicDamage(caster);
    }

    /**
     * An offhand bell echo charm cuts incoming magic damage by a tenth: 10 becomes 9.
     */
    @SubscribeEvent
    public static void ward(LivingIncomingDamageEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && p.getOffhandItem().is(Welvenia.BELL_ECHO_CHARM.get()) && magic(e.getSource()))
            e.setAmount(e.getAmount() * 0.9f);
    }

    /**
     * Lists four clickable trades that each run the trade command. trade() charges the 4 nuggets
     * shown on the labels.
     */
    static void shop(ServerPlayer p, Quest q) {
        tell(p, "수레 상점 · 20% 할인 · 금조각으로 거래"); for (String id : List.of("old_iron_sword","old_iron_dagger","old_hunting_bow","belltower_echo_shard"))
            button(p, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("welvenia", id))).getHoverName().getString() + " · 금조각 4개", "/welvenia side trade " + id);
    }

    /**
     * Only in-progress or report-pending quests can be reset. Claimed quests are refused so
     * rewards cannot be earned twice.
     */
    static int reset(ServerPlayer p, Quest q) {
        if (q == null) { tell(p, "없는 의뢰 ID야. 예: /welvenia side reset sq06"); return 0; }
        if (!valid(p)) { tell(p, "지원하지 않는 저장 형식이라 초기화하지 않았어."); return 0; }
        CompoundTag old = state(p, q); int status = old.getIntOr("status", 0);
        if (status == 3) { tell(p, "이미 보상을 받은 의뢰는 초기화할 수 없어."); return 0; }
        if (status != 1 && status != 2) { tell(p, "진행 중이거나 보고 대기 중인 의뢰만 초기화할 수 있어."); return 0; }
        // The fresh record has status 0, so the player must accept again. Raising resetEpoch makes
        // old encounter mobs stop counting. The previous record is kept as a backup with its own
        // backup removed, so backups never nest.
        CompoundTag fresh = new CompoundTag(); fresh.putBoolean("discovered", true); fresh.putLong("resetEpoch", old.getLongOr("resetEpoch", 0L) + 1L);
        CompoundTag backup = old.copy(); backup.remove("resetBackup"); fresh.put("resetBackup", backup); save(p, q, fresh);
        // Owned encounter mobs are discarded in the quest's home level, found within 256 blocks of
        // each stage anchor or in the cache by their quest id prefix.
        MinecraftServer server = p.level().getServer(); var dimension = switch (home(q)) { case 1 -> WelveniaVillageWorld.DIMENSION; case 2 -> WelveniaErdiaWorld.DIMENSION;
            case 3 -> WelveniaDryVillageWorld.DIMENSION; default -> WelveniaKingdomWorld.DIMENSION; };
        ServerLevel level = server.getLevel(dimension);
        if (level != null) {
            HashSet<Entity> owned = new HashSet<>(); Map<String, Entity> cache = RECENT.getOrDefault(level, Map.of());
            for (int i = 0; i < q.steps().size(); i++) { Stage step = q.steps().get(i); if (step.anchor().isEmpty()) continue;
                String stageKey = key(q, i); owned.addAll(level.getEntitiesOfClass(Entity.class, new AABB(anchor(q, step.anchor())).inflate(256), candidate ->
                        stageKey.equals(candidate.getPersistentData().getStringOr(ENCOUNTER, "")) && p.getStringUUID().equals(candidate.getPersistentData().getStringOr(OWNER, "")))); }
            for (Entity entity : cache.values()) if (entity.getPersistentData().getStringOr(ENCOUNTER, "").startsWith(q.id() + ":") &&
                    p.getStringUUID().equals(entity.getPersistentData().getStringOr(OWNER, ""))) owned.add(entity);
            for (Entity entity : owned) entity.discard();
        }
        // cleanup only acts while the player is in the home region and no other player there is on
        // that stage. Otherwise the markers stay.
        for (int i = 0; i < q.steps().size(); i++) cleanup(p, q, i);
        tell(p, title(q) + " 초기화 완료 · 의뢰인과 다시 대화해서 수락해줘. 다른 의뢰 기록은 유지돼.");
        return 1;
    }

    /**
     * Only for a claimed sq06, near its giver, for one of the four listed items, with at least 4
     * gold nuggets. The nuggets are taken before the item is given.
     */
    static int trade(ServerPlayer p, String id) {
        Quest q = quest("sq06"); if (!Set.of("old_iron_sword","old_iron_dagger","old_hunting_bow","belltower_echo_shard").contains(id) ||
                state(p, q).getIntOr("status", 0) != 3 || !permitted(p, q) || !close(p, q, -1) || inventory(p, "minecraft:gold_nugget") < 4) return 0;
        consume(p, "minecraft:gold_nugget", 4); give(p, "welvenia:" + id, 1); return 1;
    }

    /**
     * Registers /welvenia side (journal page 0) with reset, show, accept, choose and trade
     * subcommands. The choose argument is limited to 0 or 1 before choose() checks it against the
     * step's choices.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("welvenia").then(Commands.literal("side")
                .executes(c -> journal(c.getSource().getPlayerOrException()))
                .then(Commands.literal("reset").then(Commands.argument("id", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(QUESTS.stream().map(Quest::id), builder))
                        .executes(c -> reset(c.getSource().getPlayerOrException(), quest(StringArgumentType.getString(c, "id"))))))
                .then(Commands.literal("show").then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> show(c.getSource().getPlayerOrException(), quest(StringArgumentType.getString(c, "id"))))))
                .then(Commands.literal("accept").then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> accept(c.getSource().getPlayerOrException(), quest(StringArgumentType.getString(c, "id"))))))
                .then(Commands.literal("choose").then(Commands.argument("id", StringArgumentType.word())
                        .then(Commands.argument("choice", IntegerArgumentType.integer(0, 1)).executes(c -> choose(
                                c.getSource().getPlayerOrException(), quest(StringArgumentType.getString(c, "id")),
                                IntegerArgumentType.getInteger(c, "choice"))))))
                .then(Commands.literal("trade").then(Commands.argument("item", StringArgumentType.word())
                        .executes(c -> trade(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "item")))))));
    }
}
