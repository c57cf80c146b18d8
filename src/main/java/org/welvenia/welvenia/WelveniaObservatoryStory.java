/*
 * Runs a one-player story instance in a separate dimension, with each player's stage kept as an
 * integer (approach, dome, ending, complete) in their persistent data. Once the dawn road is
 * finished, a lodestone and sign are built near it; using either calls enter, which moves the
 * player into the dimension, sets a visit flag and creates a Run for that level. The server tick
 * then drives the Run: it ejects anyone who isn't its owner, spawns the deer and then the orbel,
 * and plays the finale. defeated advances the stage. Dimension-change, logout, clone, respawn and
 * load handlers keep the Run, the flags and reloaded mobs consistent.
 */
package org.welvenia.welvenia;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaObservatoryStory {
  public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("welvenia", "still_observatory"));
  /**
   * Stage values stored under SAVE; each one is only reached from the one before it, through
   * defeated or finale.
   */
  public static final int APPROACH = 0;
  public static final int DOME = 1;
  public static final int ENDING = 2;
  public static final int COMPLETE = 3;
  /**
   * SAVE holds the stage number, VISIT marks a player let in through enter, and MARK tags spawned
   * mobs so load can reject them after a reload.
   */
  static final String SAVE = "FateboundStillObservatoryProgressV1";
  static final String VISIT = "WelveniaStillObservatoryVisit";
  static final String MARK = "WelveniaStillObservatoryActor";
  static final BlockPos STONE = new BlockPos(-5, 65, 93);
  static final BlockPos SIGN = new BlockPos(-7, 65, 93);
  /**
   * One Run per observatory level, so the instance has at most one owner at a time; weak keys let
   * an unloaded level's entry be collected.
   */
  private static final Map<ServerLevel, Run> RUNS = new WeakHashMap<>();
  /**
   * Records that stone has already built the lodestone and sign in a level, so it can skip
   * rebuilding them.
   */
  private static final Map<ServerLevel, Boolean> STONES = new WeakHashMap<>();

  public static boolean inside(Level level) { return level != null && level.dimension().equals(DIMENSION); }
  /**
   * Clamps corrupted values into range; a stored 7 reads as COMPLETE and -1 reads as APPROACH.
   */
  public static int state(ServerPlayer p) { return Math.clamp(p.getPersistentData().getIntOr(SAVE, 0), 0, 3); }

  private static boolean eligible(ServerPlayer p) { return WelveniaDawnStory.completed(p) && WelveniaDawnRoad.eligible(p); }
  private static void journal(ServerPlayer p) { WelveniaDawnStory.updateJournal(p); }
  private static void mark(ServerPlayer p, int value) { p.getPersistentData().putInt(SAVE, value); journal(p); }

  private static Component t(String key) { return Component.translatable("story.welvenia.observatory." + key); }
  private static void tell(ServerPlayer p, String key) {
    Component message = t(key).copy().withStyle(ChatFormatting.AQUA);
    p.sendOverlayMessage(message);
    p.sendSystemMessage(message);
  }

  /**
   * Per-instance state: the owner, the two live story mobs, a tick count, the finale progress and
   * the earliest game time for the next spawn.
   */
  private static final class Run {
    final UUID owner;
    WelveniaObservatoryMob deer;
    WelveniaObservatoryMob orbel;
    int age;
    int endingTicks;
    long nextSpawn;
    Run(ServerPlayer p) { owner = p.getUUID(); }
    /**
     * Removes whichever mobs still exist and nulls both fields, so a later step sees them as
     * missing.
     */
    void discard() {
      WelveniaObservatoryMob[] mobs = {deer, orbel};
      for (WelveniaObservatoryMob mob : mobs) if (mob != null && !mob.isRemoved()) mob.discard();
      deer = null;
      orbel = null;
    }
  }

  private static boolean active(ServerPlayer p) { return p != null && p.isAlive() && !p.isSpectator(); }

  /**
   * Drops the Run only when the given player owns it, so one player leaving can't end another
   * player's instance.
   */
  private static void dropRun(ServerLevel level, UUID player) {
    Run run = RUNS.get(level);
    if (run != null && run.owner.equals(player)) {
      RUNS.remove(level);
      run.discard();
    }
  }

  /**
   * A Run whose owner has gone or is no longer in this level is cleared before the check. Any
   * other active player in the level who still carries VISIT also counts as an occupant.
   */
  private static boolean hasOther(ServerLevel level, ServerPlayer p) {
    Run run = RUNS.get(level);
    if (run != null && !run.owner.equals(p.getUUID())) {
      ServerPlayer owner = level.getServer().getPlayerList().getPlayer(run.owner);
      if (active(owner) && owner.level() == level) return true;
      dropRun(level, run.owner);
    }
    for (ServerPlayer player : level.players())
      if (player != p && active(player) && player.getPersistentData().getBooleanOr(VISIT, false)) return true;
    return false;
  }

  private static void stone(ServerLevel level) {
    // Rebuilds only when the level isn't cached or either block has been replaced. Each block gets
    // a support block placed under it, and flag 3 makes every change update neighbours and
    // clients.
    if (STONES.containsKey(level) && level.getBlockState(STONE).is(Blocks.LODESTONE) && level.getBlockState(SIGN).is(Blocks.SPRUCE_SIGN)) return;
    level.setBlock(STONE.below(), Blocks.CHISELED_DEEPSLATE.defaultBlockState(), 3);
    level.setBlock(STONE, Blocks.LODESTONE.defaultBlockState(), 3);
    level.setBlock(SIGN.below(), Blocks.COBBLESTONE.defaultBlockState(), 3);
    level.setBlock(SIGN, Blocks.SPRUCE_SIGN.defaultBlockState(), 3);
    if (level.getBlockEntity(SIGN) instanceof SignBlockEntity sign) {
      SignText text = new SignText();
      for (int i = 0; i < 4; i++) text = text.setMessage(i, t("sign." + i));
      sign.setText(text, true);
      sign.setText(text, false);
      sign.setWaxed(true);
    }
    STONES.put(level, true);
  }

  @SubscribeEvent
  public static void bank(PlayerTickEvent.Post event) {
    // Runs once every 20 ticks per player, and only on the dawn road within 38 blocks of the stone
    // (38² = 1444).
    if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 0 || !active(p)) return;
    ServerLevel level = p.level();
    if (!WelveniaDawnRoad.isRoad(level) || p.distanceToSqr(-4.5, 65.0, 93.5) > 1_444) return;
    if (!WelveniaDawnRoad.finished(level) || !eligible(p)) return;
    stone(level);
    // Using tickCount % 40 makes the particle and hint fire on every second pass. The hint only
    // shows within 6 blocks (36 = 6²).
    if (p.tickCount % 40 == 0) level.sendParticles(p, ParticleTypes.END_ROD, false, false, -4.5, 66.09, 93.5, 1, .12, .08, .12, .005);
    if (p.distanceToSqr(-4.5, 65.5, 93.5) < 36 && p.tickCount % 40 == 0)
      p.sendOverlayMessage(t("stone_hint"));
  }

  @SubscribeEvent
  public static void useStone(PlayerInteractEvent.RightClickBlock event) {
    // Only the main hand is handled, so one click triggers one entry. Cancelling the event stops
    // the vanilla action on the lodestone or sign.
    if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer p) || !WelveniaDawnRoad.isRoad(p.level()) || !(event.getPos().equals(STONE) || event.getPos().equals(SIGN))) return;
    event.setCanceled(true);
    event.setCancellationResult(InteractionResult.SUCCESS);
    enter(p);
  }

  /**
   * Returns 1 after a successful entry and 0 otherwise. The player must be within 7 blocks of the
   * stone's centre (49 = 7²).
   */
  public static int enter(ServerPlayer p) {
    if (!active(p) || !WelveniaDawnRoad.isRoad(p.level()) || !WelveniaDawnRoad.finished(p.level()) || p.distanceToSqr(Vec3.atCenterOf(STONE)) > 49) return 0;
    if (!eligible(p)) { p.sendOverlayMessage(t("sealed")); return 0; }
    if (!WelveniaChapterReturn.ready(p)) return 0;
    ServerLevel level = p.level().getServer().getLevel(DIMENSION);
    if (level == null) { tell(p, "unavailable"); return 0; }
    if (hasOther(level, p)) { tell(p, "occupied"); return 0; }
    WelveniaObservatoryLayout.ensure(level);
    Vec3 entry = WelveniaObservatoryLayout.ENTRY;
    // The layout's entry point is converted to whole blocks, with x and z floored and y truncated.
    // A failed arrive leaves the player's flags and the Run untouched.
    if (!WelveniaChapterTravel.arrive(p, level, new WelveniaVillageLayout.Pos((int) Math.floor(entry.x), (int) entry.y, (int) Math.floor(entry.z)), 0)) return 0;
    // VISIT is set only after arrival, so the tick handler treats this player as the rightful
    // visitor rather than ejecting them.
    p.getPersistentData().putBoolean(VISIT, true);
    start(level, p, false);
    return 1;
  }

  /**
   * Replaces any existing Run. joined is true when the tick handler restarts a visitor who has no
   * Run, for example after relogging.
   */
  private static void start(ServerLevel level, ServerPlayer p, boolean joined) {
    Run old = RUNS.remove(level);
    if (old != null) old.discard();
    Run run = new Run(p);
    RUNS.put(level, run);
    int state = state(p);
    // Checkpoint z: 57.5 for ENDING or COMPLETE, 36.5 when rejoining during DOME, otherwise 0.5. A
    // fresh entry in the first two stages isn't moved, so the player stays where arrive placed
    // them.
    double z = state >= ENDING ? 57.5 : joined && state == DOME ? 36.5 : .5;
    if (joined || state >= ENDING) p.teleportTo(level, .5, 65, z, java.util.Set.of(), 0, 0, true);
    // A completed player sees the finished ending (step 72); any other stage resets the
    // constellation to step 0.
    if (state == COMPLETE) WelveniaObservatoryLayout.ending(level, 72);
    else WelveniaObservatoryLayout.constellation(level, 0);
    tell(p, state == APPROACH ? "arrive" : state == DOME ? "dome_hint" : state == ENDING ? "look_up" : "visit");
    journal(p);
  }

  /**
   * Returns null when creation fails or the level rejects the entity. step then retries after its
   * 30-tick delay.
   */
  private static WelveniaObservatoryMob spawn(ServerLevel level, ServerPlayer p, boolean orbel) {
    EntityType<?> type = orbel ? WelveniaObservatoryContent.ORBEL.get() : WelveniaObservatoryContent.STAR_DEER.get();
    WelveniaObservatoryMob mob = (WelveniaObservatoryMob) type.create(level, EntitySpawnReason.EVENT);
    if (mob == null) return null;
    mob.setPos(orbel ? WelveniaObservatoryLayout.ORBEL : WelveniaObservatoryLayout.DEER);
    mob.setYRot(180);
    mob.setYBodyRot(180);
    mob.setYHeadRot(180);
    mob.getPersistentData().putBoolean(MARK, true);
    mob.configureStory(p);
    if (mob instanceof WelveniaOrbelEntity o) o.setPosts(WelveniaObservatoryLayout.POSTS);
    return level.addFreshEntity(mob) ? mob : null;
  }

  public static void defeated(ServerPlayer p, WelveniaObservatoryMob mob) {
    // Only the Run owner's own story actor counts, and only in this dimension.
    if (!inside(p.level()) || !active(p) || !mob.isStoryActor() || !p.getUUID().equals(mob.encounterOwner())) return;
    Run run = RUNS.get(p.level());
    if (run == null || !run.owner.equals(p.getUUID()) || mob.level() != p.level()) return;
    int state = state(p);
    // The deer moves APPROACH to DOME and the orbel moves DOME to ENDING; any other pairing of mob
    // and stage is ignored. endingTicks is reset so the finale starts from zero.
    if (state == APPROACH && run.deer == mob) { run.deer = null; mark(p, DOME); tell(p, "dome_hint"); }
    else if (state == DOME && run.orbel == mob) { run.orbel = null; run.endingTicks = 0; mark(p, ENDING); tell(p, "look_up"); }
  }

  /**
   * Called once per tick during ENDING. ticks is taken before the increment, so the first call
   * sees 0.
   */
  private static void finale(ServerLevel level, Run run, ServerPlayer p) {
    int ticks = run.endingTicks++;
    // Advances the ending visuals at ticks 0, 12 and so on up to 72, seven steps in all. The chime
    // pitch rises from .64 to .64 + 72/96 = 1.39.
    if (ticks % 12 == 0 && ticks <= 72) {
      WelveniaObservatoryLayout.ending(level, ticks);
      Vec3 roof = WelveniaObservatoryLayout.CEILING;
      level.playSound(null, roof.x, roof.y, roof.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, 1.55F, .64F + ticks / 96F);
    }
    // Reaching 72 sets COMPLETE, so step never calls finale again and the core is given only once.
    // If the inventory is full, the core is dropped at the player.
    if (ticks == 72) {
      mark(p, COMPLETE);
      ItemStack core = new ItemStack(WelveniaAstralContent.CORE.get());
      if (!p.getInventory().add(core)) p.drop(core, false);
      tell(p, "charted");
      WelveniaTrailArtifactRewards.reconcile(p);
    }
  }

  /**
   * Order matters: the bounds reset comes first, then the exit zone behind the entry, and only
   * then the stage logic.
   */
  private static void step(ServerLevel level, ServerPlayer p, Run run) {
    run.age++;
    // Outside the playable bounds: put the player back at the checkpoint for their stage.
    if (p.getY() < 57 || Math.abs(p.getX() - .5) > 32 || p.getZ() < -6 || p.getZ() > 86) {
      p.teleportTo(level, .5, 65, state(p) >= ENDING ? 57.5 : (state(p) == DOME ? 36.5 : .5), java.util.Set.of(), 0, 0, true);
      return;
    }
    // Standing within 4 blocks of the centre line, at z ≤ -2 and above y 63, counts as walking out
    // through the entrance.
    if (Math.abs(p.getX() - .5) <= 4 && p.getZ() <= -2 && p.getY() > 63) { WelveniaChapterReturn.leave(p); return; }
    int state = state(p);
    if (state == APPROACH) {
      // During APPROACH the gallery past z 37 is closed, and the player is put back at z 31.5
      // facing yaw 180. The deer appears only after z 8.
      if (p.getZ() >= 37) { p.teleportTo(level, .5, 65, 31.5, java.util.Set.of(), 180, 0, true); p.sendOverlayMessage(t("gallery_wait")); }
      if (p.getZ() < 8) return;
      // The 30-tick nextSpawn gate limits respawn attempts after a failed or removed spawn to
      // about one every 1.5 seconds.
      if ((run.deer == null || run.deer.isRemoved()) && level.getGameTime() >= run.nextSpawn) {
        run.nextSpawn = level.getGameTime() + 30;
        run.deer = spawn(level, p, false);
        if (run.deer != null) tell(p, "deer_hint");
      }
    } else if (state == DOME) {
      // The orbel spawns once the player reaches z 38. Entering the central strip past z 76 before
      // the dome is cleared sends them back to z 69.5.
      if (p.getZ() >= 38 && (run.orbel == null || run.orbel.isRemoved()) && level.getGameTime() >= run.nextSpawn) {
        run.nextSpawn = level.getGameTime() + 30;
        run.orbel = spawn(level, p, true);
      }
      if (p.getZ() > 76 && Math.abs(p.getX() - .5) < 7) {
        p.teleportTo(level, .5, 65, 69.5, java.util.Set.of(), 180, 0, true);
        p.sendOverlayMessage(t("dome_wait"));
      }
    } else if (state == ENDING) finale(level, run, p);
    else if (p.distanceToSqr(WelveniaObservatoryLayout.EXIT) <= 2.7 * 2.7) WelveniaChapterReturn.leave(p);
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    // Runs every server tick. A Run whose owner is offline, dead, spectating or in another level
    // is cleared first.
    ServerLevel level = event.getServer().getLevel(DIMENSION);
    if (level == null) return;
    Run existing = RUNS.get(level);
    if (existing != null) {
      ServerPlayer owner = event.getServer().getPlayerList().getPlayer(existing.owner);
      if (!active(owner) || owner.level() != level) dropRun(level, existing.owner);
    }
    // Iterates over a copy, because leave and teleport can change the level's player list
    // mid-loop.
    for (ServerPlayer p : List.copyOf(level.players())) {
      if (!active(p)) continue;
      Run run = RUNS.get(level);
      boolean visitor = p.getPersistentData().getBooleanOr(VISIT, false);
      // Anyone without VISIT, anyone other than the Run owner, and a visitor no longer eligible
      // when no Run exists is told why and sent back. This happens every 10 ticks rather than on
      // every tick.
      if (!visitor || (run == null && !eligible(p)) || (run != null && !run.owner.equals(p.getUUID()))) {
        if (p.tickCount % 10 == 0) {
          tell(p, run != null ? "occupied" : "sealed");
          WelveniaChapterReturn.leave(p);
        }
        continue;
      }
      // A returning visitor with no Run gets a new one via start with joined true, which also
      // moves them to their stage's checkpoint.
      if (run == null) {
        WelveniaObservatoryLayout.ensure(level);
        start(level, p, true);
        run = RUNS.get(level);
      }
      step(level, p, run);
    }
  }

  @SubscribeEvent
  public static void left(PlayerEvent.PlayerChangedDimensionEvent event) {
    // Leaving the dimension clears the player's Run and VISIT flag, so re-entry needs the stone
    // again.
    if (!(event.getEntity() instanceof ServerPlayer p) || !event.getFrom().equals(DIMENSION)) return;
    ServerLevel level = p.level().getServer().getLevel(DIMENSION);
    if (level != null) dropRun(level, p.getUUID());
    p.getPersistentData().remove(VISIT);
    journal(p);
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    // Only the Run is dropped here; VISIT is kept, so the tick handler rebuilds the instance when
    // the player logs back in.
    if (event.getEntity() instanceof ServerPlayer p && inside(p.level())) dropRun(p.level(), p.getUUID());
  }

  @SubscribeEvent
  public static void clone(PlayerEvent.Clone event) {
    CompoundTag oldData = event.getOriginal().getPersistentData();
    // Copies the stage to the new player entity; VISIT isn't copied here.
    if (oldData.contains(SAVE)) event.getEntity().getPersistentData().putInt(SAVE, oldData.getIntOr(SAVE, 0));
  }

  @SubscribeEvent
  public static void respawn(PlayerRespawnPositionEvent event) {
    // Sends players who die inside back to the dawn road gate instead, but only when the road is
    // finished and the gate spot passes the safety check.
    if (event.isFromEndFight() || !(event.getEntity() instanceof ServerPlayer p) || !inside(p.level()) || !p.getPersistentData().getBooleanOr(VISIT, false)) return;
    ServerLevel dawn = p.level().getServer().getLevel(WelveniaDawnRoad.DIMENSION);
    BlockPos gate = new BlockPos(0, 65, 91);
    if (dawn == null || !WelveniaDawnRoad.finished(dawn)) return;
    // Loads chunk (0, 5), which holds the gate at z 91 (91 >> 4 = 5), before the safety check
    // reads its blocks. The player arrives facing yaw 55.
    dawn.getChunk(0, 5);
    if (WelveniaChapterTravel.safe(dawn, gate)) {
      event.setTeleportTransition(new TeleportTransition(dawn, Vec3.atBottomCenterOf(gate), Vec3.ZERO, 55, 0, TeleportTransition.DO_NOTHING));
    }
  }

  @SubscribeEvent
  public static void load(EntityJoinLevelEvent event) {
    // Story mobs reloaded from disk are rejected; step spawns fresh ones for the active Run
    // instead.
    if (event.loadedFromDisk() && inside(event.getLevel()) && event.getEntity().getPersistentData().getBooleanOr(MARK, false)) event.setCanceled(true);
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent event) { RUNS.clear(); STONES.clear(); }
  private WelveniaObservatoryStory() {}
}
