/*
 * Runs the server side of jobs: basic jobs are picked at the village job mentor, and hidden jobs
 * are unlocked through per-trial stages stored in a compound under the player's persistent data. A
 * trial moves from stage 0 to 1 when accepted, gains a clue flag when its site is inspected,
 * reaches 2 when its boss dies, and reaches 3 when claimed. Talking to a mentor sends a view and
 * opens a session, and the client's button presses come back through respond, which checks that
 * session before changing any stage. Each second the player tick migrates old data, removes
 * retired side-quest entities, keeps mentor NPCs present near the player and shows route guidance.
 * All edits go through the copy that data returns and take effect only when save writes it back.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registered on the game event bus, so every static method marked SubscribeEvent below is called
 * for its event; the class holds no instance state.
 */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaProfessions {
    /**
     * SAVE is the key of the profession compound, MENTOR is the NPC tag holding a master key, and
     * CREDIT plus a player UUID marks a boss that this player has damaged.
     */
    static final String SAVE = "FateboundProfessionV1", MENTOR = "WelveniaCareerMentor", CREDIT = "WelveniaCareerParticipant";
    /**
     * Per-player conversation sessions; they are cleared when the server stops and closed when the
     * player logs out, so none outlives its owner.
     */
    private static final WelveniaProfessionSessions<ServerLevel> SESSIONS = new WelveniaProfessionSessions<>();
    // Packs each hidden trial's stage (0-3) into two bits, starting at job 6.
    static int bits(ServerPlayer player) {
        int result = 0; CompoundTag data = data(player);
        // Any stored stage outside 0..3 is packed as 0. For example, job 8 at stage 2 adds 2 <<
        // ((8 - 6) * 2) = 32.
        for (WelveniaProfessionTrials.Trial trial : WelveniaProfessionTrials.ALL) result |= (data.getIntOr(trial.id(), 0) < 0 || data.getIntOr(trial.id(), 0) > 3 ? 0 : data.getIntOr(trial.id(), 0)) << (trial.job() - 6) * 2;
        return result;
    }
    static boolean prepared(ServerPlayer player, WelveniaProfessionTrials.Trial trial) { return data(player).getBooleanOr(trial.id() + ":clue", false); }
    // One bit per hidden trial whose clue has been found.
    static int clueBits(ServerPlayer player) {
        int result = 0;
        // For example, a found clue for job 7 sets bit 1, which has the value 2.
        for (WelveniaProfessionTrials.Trial trial : WelveniaProfessionTrials.ALL) if (prepared(player, trial)) result |= 1 << trial.job() - 6;
        return result;
    }
    static void migrate(ServerPlayer player) {
        // Runs on login and once a second from the tick handler. The flowVersion check turns every
        // later call into a no-op. Trials already past stage 0 get their clue flag set, so earlier
        // progress counts as prepared.
        if (!valid(player)) return; CompoundTag data = data(player); if (data.getIntOr("flowVersion", 0) >= 2) return;
        for (WelveniaProfessionTrials.Trial trial : WelveniaProfessionTrials.ALL) if (data.getIntOr(trial.id(), 0) > 0) data.putBoolean(trial.id() + ":clue", true);
        data.putInt("flowVersion", 2); save(player, data);
    }
    /**
     * Opens a new session for this player and master, stamped with the level and game time. The
     * returned string is placed in each view that is sent.
     */
    static String begin(ServerPlayer player, String master) { return SESSIONS.open(player.getUUID(), master, player.level(), player.level().getGameTime()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { SESSIONS.clear(); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SESSIONS.close(event.getEntity().getUUID()); }
    /**
     * Returns a copy; an absent compound gives an empty one, so reads default and edits are lost
     * unless passed to save.
     */
    static CompoundTag data(ServerPlayer p) { return p.getPersistentData().getCompoundOrEmpty(SAVE).copy(); }
    /**
     * A missing schema counts as 1. Any other value blocks saving and every handler that checks
     * valid.
     */
    static boolean valid(ServerPlayer p) { return data(p).getIntOr("schema", 1) == 1; }
    /**
     * Replaces the whole stored compound, so the caller must pass the full data, not a partial
     * one.
     */
    static void save(ServerPlayer p, CompoundTag data) { if (valid(p)) { data.putInt("schema", 1); p.getPersistentData().put(SAVE, data); } }
    /**
     * A job counts as unlocked only when its trial is at stage 3; a job with no trial is never
     * unlocked.
     */
    static boolean unlocked(ServerPlayer p, int job) { WelveniaProfessionTrials.Trial trial = WelveniaProfessionTrials.byJob(job); return trial != null && data(p).getIntOr(trial.id(), 0) == 3; }
    /**
     * Any key that is not a hidden master, including "normal" and "journal", gets the default
     * mentor name.
     */
    static String name(String master) { return switch (master) { case "forest" -> "숲의 인도자 에린"; case "grave" -> "안식의 수호자 모르"; case "soul" -> "영혼의 관찰자 세라"; default -> "전직관 아델"; }; }
    static Entity nearby(ServerPlayer p, String master) {
        if (!p.isAlive() || p.isSpectator()) return null;
        // The box is inflated by 6 and the squared-distance test of 36 trims its corners to a
        // 6-block sphere; the first match is returned, in no set order.
        return p.level().getEntitiesOfClass(WelveniaVillageNpcEntity.class, p.getBoundingBox().inflate(6), e -> e.isAlive() && master.equals(e.getPersistentData().getStringOr(MENTOR, "")) && p.distanceToSqr(e) <= 36).stream().findFirst().orElse(null);
    }

    /**
     * Jobs 1 to 5 need only the normal mentor nearby. Any other id needs its trial unlocked and
     * that trial's master nearby.
     */
    static boolean canChoose(ServerPlayer player, Welvenia.Job job) {
        if (!valid(player)) return false;
        int id = job.getId();
        if (id >= 1 && id <= 5) return nearby(player, "normal") != null;
        WelveniaProfessionTrials.Trial trial = WelveniaProfessionTrials.byJob(id);
        return trial != null && unlocked(player, id) && nearby(player, trial.master()) != null;
    }

    /**
     * Picks the page a mentor view opens on. The normal mentor opens on the current basic job,
     * where page = id - 1, or else page 0. A hidden master scans stage 2, then 1, then 0 among its
     * eligible trials, then falls back to the page of the current job, then to 0. For example,
     * with trials at stages 1 and 2, the stage-2 trial's index wins.
     */
    static int preferred(ServerPlayer p, String master) {
        if (master.equals("normal")) { int id = Welvenia.getJob(p).getId(); return id >= 1 && id <= 5 ? id - 1 : 0; }
        List<WelveniaProfessionTrials.Trial> trials = WelveniaProfessionTrials.ALL.stream().filter(t -> t.master().equals(master)).toList();
        CompoundTag data = data(p);
        for (int stage : new int[]{2, 1, 0}) for (int i = 0; i < trials.size(); i++) {
            WelveniaProfessionTrials.Trial trial = trials.get(i);
            if (data.getIntOr(trial.id(), 0) == stage && WelveniaProfessionTrials.eligible(trial, job -> unlocked(p, job))) return i;
        }
        for (int i = 0; i < trials.size(); i++) if (trials.get(i).job() == Welvenia.getJob(p).getId()) return i;
        return 0;
    }

    static void send(ServerPlayer player, String master, int page) {
        boolean normal = master.equals("normal");
        List<WelveniaProfessionTrials.Trial> trials = WelveniaProfessionTrials.ALL.stream().filter(trial -> trial.master().equals(master)).toList();
        // The normal mentor always has 5 pages (jobs 1 to 5). A master with no trials sends
        // nothing.
        int count = normal ? 5 : trials.size(); if (count == 0) return;
        // Clamps the page, so page 7 with 3 trials shows page 2 and a negative page shows 0.
        int current = Math.max(0, Math.min(page, count - 1));
        PacketDistributor.sendToPlayer(player, new WelveniaChapterNetwork.View(WelveniaChapterNetwork.PROFESSION, new WelveniaChapterView(begin(player, master), 0, name(master), normal ? "직업 선택" : trials.get(current).title(), master, false, bits(player), clueBits(player), 0, "전직 / 히든 직업 시련", normal ? "NORMAL" : "TRIAL", current, count, Welvenia.getJob(player).getId(), true, false, false, List.of(WelveniaProfessionCatalog.voice(master)))));
    }

    /**
     * Handles one button press from a mentor or journal view. A session must still resolve for
     * this player and master. Actions that don't fit the trial's current stage are dropped
     * silently, while refresh always resends the view.
     */
    static void respond(ServerPlayer player, String master, int page, String action) {
        if (!valid(player)) return;
        WelveniaProfessionSessions.Session session = SESSIONS.resolve(player.getUUID(), master, player.level(), player.level().getGameTime());
        if (session == null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("대화가 끝났어. 전직관이나 스승에게 다시 말을 걸어줘.")), true); return;
        }
        String current = session.master();
        // Journal pages index the list of trials past stage 0, in the same order that journal
        // builds them.
        if (current.equals("journal")) {
            // Leave works only while the player is in the career world; otherwise it falls through
            // to the page checks.
            if (action.equals("leave") && WelveniaCareerWorld.inside(player.level())) { WelveniaCareerWorld.leave(player); return; }
            if (action.equals("refresh")) { journal(player, page); return; }
            List<WelveniaProfessionTrials.Trial> started = WelveniaProfessionTrials.ALL.stream().filter(trial -> data(player).getIntOr(trial.id(), 0) > 0).toList();
            if (page < 0 || page >= started.size()) return;
            WelveniaProfessionTrials.Trial trial = started.get(page);
            // Travel and guide are separate checks, and any other action does nothing.
            if (action.equals("travel")) WelveniaCareerWorld.enter(player, trial); if (action.equals("guide")) track(player, trial);
            return;
        }
        // The mentor must still be within 6 blocks. If it isn't, the session is closed, so later
        // presses fail until the player talks to the mentor again.
        if (nearby(player, current) == null) { SESSIONS.close(player.getUUID()); player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("전직관이나 스승 가까이에서 다시 대화해줘.")), true); return; }
        if (action.equals("refresh")) { send(player, current, page); return; }
        // Pages 0 to 4 map to jobs 1 to 5, and the view is resent to show the new job.
        if (current.equals("normal")) { if (page >= 0 && page < 5 && action.equals("select")) { Welvenia.chooseJob(player, Welvenia.Job.fromId(page + 1)); send(player, current, page); } return; }
        List<WelveniaProfessionTrials.Trial> trials = WelveniaProfessionTrials.ALL.stream().filter(trial -> trial.master().equals(current)).toList();
        if (page < 0 || page >= trials.size()) return;
        WelveniaProfessionTrials.Trial trial = trials.get(page);
        // An ineligible trial only gets the guide's hint and a fresh view; its stage is left as it
        // was.
        if (!WelveniaProfessionTrials.eligible(trial, job -> unlocked(player, job))) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(WelveniaProfessionGuide.next(trial, 0, false, false)))); send(player, current, page); return;
        }
        CompoundTag data = data(player); int stage = data.getIntOr(trial.id(), 0);
        // Entering the trial world needs stage 1 and a found clue.
        if (action.equals("travel") && stage == 1 && prepared(player, trial)) { WelveniaCareerWorld.enter(player, trial); return; }
        if (action.equals("guide")) { track(player, trial); return; }
        if (action.equals("accept") && stage == 0) {
            // Accepting clears any old clue flag, so the site must be inspected after acceptance.
            // The new trial also becomes the tracked one.
            data.putInt(trial.id(), 1); data.putBoolean(trial.id() + ":clue", false); data.putString("tracked", trial.id()); save(player, data);
            // subList(0, 4) throws unless the guide returns at least four lines.
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(trial.title() + " · 수락\n" + String.join("\n", WelveniaProfessionGuide.lines(trial, 1, false, true).subList(0, 4)))));
            send(player, current, page);
        } else if (action.equals("claim") && stage == 2) {
            // The tracked marker is removed only if it points at this trial.
            data.putInt(trial.id(), 3); if (data.getStringOr("tracked", "").equals(trial.id())) data.remove("tracked"); save(player, data);
            Welvenia.chooseJob(player, Welvenia.Job.fromId(trial.job()));
            send(player, current, page);
        } else if (action.equals("select") && stage == 3) {
            Welvenia.chooseJob(player, Welvenia.Job.fromId(trial.job()));
            send(player, current, page);
        }
    }

    /**
     * Entry point for the command, returning 1 as its success count. The start page is the tracked
     * trial, which inside the career world is the arena's trial, then the first trial at stage 2,
     * then the first at stage 1, then page 0.
     */
    public static int journal(ServerPlayer player) {
        List<WelveniaProfessionTrials.Trial> started = WelveniaProfessionTrials.ALL.stream().filter(trial -> data(player).getIntOr(trial.id(), 0) > 0).toList();
        String tracked = WelveniaCareerWorld.inside(player.level()) ? player.getPersistentData().getStringOr("WelveniaCareerArenaTrial", "") : data(player).getStringOr("tracked", "");
        for (int i = 0; i < started.size(); i++) if (started.get(i).id().equals(tracked)) return journal(player, i);
        for (int i = 0; i < started.size(); i++) if (data(player).getIntOr(started.get(i).id(), 0) == 2) return journal(player, i);
        for (int i = 0; i < started.size(); i++) if (data(player).getIntOr(started.get(i).id(), 0) == 1) return journal(player, i);
        return journal(player, 0);
    }

    static int journal(ServerPlayer player, int requested) {
        List<WelveniaProfessionTrials.Trial> started = WelveniaProfessionTrials.ALL.stream().filter(trial -> data(player).getIntOr(trial.id(), 0) > 0).toList();
        // With no started trials, count is still 1, so page 0 shows the hint line added below.
        int count = Math.max(1, started.size()), current = Math.max(0, Math.min(requested, count - 1));
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < started.size(); i++) {
            WelveniaProfessionTrials.Trial trial = started.get(i); int stage = data(player).getIntOr(trial.id(), 0);
            // Stage 1 shows the boss goal once the clue is found, and otherwise that the
            // investigation is under way. Stage 2 awaits a report, and stage 3 reads as unlocked.
            lines.add(trial.title() + " · " + (stage == 1 ? prepared(player, trial) ? trial.bossName() + " 처치 0/1" : "단서 조사 중" : stage == 2 ? "완료 보고 대기" : "해금 완료") + " · 스승: " + name(trial.master()));
        }
        if (lines.isEmpty()) lines.add("일반 직업은 마을 입구의 전직관에게 바로 선택해요. 히든 시련은 숲의 폐허, 교회 동쪽 폐정원, 마른 우물 서쪽의 스승에게 받아요.");
        // The view mode is ARENA inside the career world and JOURNAL elsewhere.
        PacketDistributor.sendToPlayer(player, new WelveniaChapterNetwork.View(WelveniaChapterNetwork.PROFESSION, new WelveniaChapterView(begin(player, "journal"), 0, "히든 직업 시련", "발견한 기록", "journal", false, bits(player), clueBits(player), 0, "진행 / 해금 기록", WelveniaCareerWorld.inside(player.level()) ? "ARENA" : "JOURNAL", current, count, Welvenia.getJob(player).getId(), true, false, false, lines)));
        return 1;
    }
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        // getPlayerOrException makes the command fail for a source that is not a player.
        event.getDispatcher().register(Commands.literal("welvenia").then(Commands.literal("profession").executes(c -> journal(c.getSource().getPlayerOrException()))));
    }
    /**
     * Main hand only. It opens the view when the clicked entity carries a master tag and a mentor
     * with that tag is within 6 blocks. Cancelling with SUCCESS stops the default entity
     * interaction.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)) return;
        String master = event.getTarget().getPersistentData().getStringOr(MENTOR, "");
        if (!master.isEmpty() && nearby(player, master) != null) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); send(player, master, preferred(player, master)); }
    }

    @SubscribeEvent public static void damage(LivingDamageEvent.Post event) {
        // Only real health loss caused by a player counts; for example, damage fully absorbed
        // gives no credit.
        if (event.getHealthDamage() <= 0 || !(event.getSource().getEntity() instanceof ServerPlayer player) || !(event.getEntity().level() instanceof ServerLevel level) || !valid(player)) return;
        if (!BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).getNamespace().equals("welvenia")) return;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).getPath();
        if (WelveniaProfessionTrials.ALL.stream().noneMatch(trial -> trial.boss().equals(id))) return;
        // The credit tag lets death credit players who hit the boss without landing the killing
        // blow.
        event.getEntity().getPersistentData().putBoolean(CREDIT + "_" + player.getStringUUID(), true);
    }
    /**
     * Lowest priority plus the cancel check means credit is given only for a death that no other
     * listener prevented.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).getPath();
        if (!BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).getNamespace().equals("welvenia")) return;
        if (WelveniaProfessionTrials.ALL.stream().noneMatch(trial -> trial.boss().equals(id))) return;
        for (ServerPlayer player : level.players()) {
            // Credit needs a living, non-spectator player within 96 blocks, compared as a squared
            // distance.
            if (!valid(player) || !player.isAlive() || player.isSpectator() || player.distanceToSqr(event.getEntity()) > 96 * 96) continue;
            boolean owner = event.getSource().getEntity() == player || event.getEntity().getPersistentData().getBooleanOr(CREDIT + "_" + player.getStringUUID(), false);
            // Inside the career world, only the player named as the arena owner on the boss is
            // credited.
            if (!owner || WelveniaCareerWorld.inside(level) && !player.getStringUUID().equals(event.getEntity().getPersistentData().getStringOr("WelveniaCareerArenaOwner", ""))) continue;
            // The defeated flag is set even with no trial in progress; inspect later reads it to
            // skip the fight.
            CompoundTag data = data(player); data.putBoolean("defeated:" + id, true);
            // The trials' credits check decides which trials advance. Each matching trial with a
            // found clue moves to stage 2 and becomes tracked.
            for (WelveniaProfessionTrials.Trial trial : WelveniaProfessionTrials.ALL) if (prepared(player, trial) && WelveniaProfessionTrials.credits(trial, data.getIntOr(trial.id(), 0), id, true)) {
                data.putInt(trial.id(), 2); data.putString("tracked", trial.id());
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(trial.title() + " · 시련 완료\n" + String.join("\n", WelveniaProfessionGuide.lines(trial, 2, true, true).subList(0, 3)))));
            }
            // Saved once per player after every trial has been checked.
            save(player, data);
        }
    }
    static boolean resident(Entity e) { CompoundTag d = e.getPersistentData(); return d.contains("WelveniaChapterTarget") || d.contains("WelveniaVillageResident") || d.contains("WelveniaErdiaResident") || d.contains("WelveniaDryResident") || d.contains("WelveniaArcadiaResident"); }
    /**
     * Clears entities left by retired side quests. Marked residents just lose the marker, and
     * their name is hidden unless they are a chapter target. Other marked entities are discarded.
     * A marker of the form "quest:step" on a non-mob also removes its prop block when the block at
     * the stored Side position still matches.
     */
    static void retire(ServerLevel level, Entity e) {
        CompoundTag d = e.getPersistentData(); String marker = d.getStringOr("WelveniaSideMarker", "");
        if (!marker.isEmpty()) {
            if (resident(e)) {
                d.remove("WelveniaSideMarker"); if (!d.contains("WelveniaChapterTarget")) e.setCustomNameVisible(false); return;
            }
            String[] parts = marker.split(":"); WelveniaRetiredQuests.LegacyQuest quest = WelveniaRetiredQuests.quest(parts[0]);
            if (quest != null && parts.length == 2 && !(e instanceof Mob)) try {
                int step = Integer.parseInt(parts[1]);
                // Steps from -1 up to, but not including, the quest's step count are accepted; any
                // other value leaves the block untouched.
                if (step >= -1 && step < quest.steps().size()) {
                    BlockPos pos = new BlockPos(d.getIntOr("SideX", 0), d.getIntOr("SideY", 0), d.getIntOr("SideZ", 0));
                    if (level.getBlockState(pos).is(WelveniaRetiredQuests.prop(quest, step))) level.removeBlock(pos, false);
                }
            } catch (NumberFormatException ignored) {}
            e.discard(); return;
        }
        // Without a marker, visual entities are discarded, as are encounter entities that have an
        // owner.
        if (d.contains("WelveniaSideVisual") || !d.getStringOr("WelveniaSideEncounter", "").isEmpty() && !d.getStringOr("WelveniaSideOwner", "").isEmpty()) e.discard();
    }
    /**
     * If retire discarded the entity, the join is cancelled so it never enters the level.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent event) { if (event.getLevel() instanceof ServerLevel level) { retire(level, event.getEntity()); if (event.getEntity().isRemoved()) event.setCanceled(true); } }
    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        // Does its work only on ticks that are a multiple of 20, which is once a second at 20
        // ticks per second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return; migrate(player); WelveniaCareerWorld.border(player); ServerLevel level = player.level();
        // Guidance runs every 100 ticks; each such tick is also a multiple of 20.
        if (player.tickCount % 100 == 0 && valid(player) && player.isAlive() && !player.isSpectator()) guidance(player);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(96), e -> e.getPersistentData().contains("WelveniaSideMarker") || e.getPersistentData().contains("WelveniaSideVisual") || e.getPersistentData().contains("WelveniaSideEncounter"))) retire(level, entity);
        if (!WelveniaRetiredQuests.mapReady(player)) return;
        // Regions 1 to 3 use their own village entry; any other region uses ENTRY4 of the kingdom
        // layout.
        WelveniaVillageLayout.Pos entry = switch (WelveniaRetiredQuests.region(player)) { case 1 -> WelveniaVillageLayout.ENTRY; case 2 -> WelveniaErdiaLayout.ENTRY; case 3 -> WelveniaDryVillageLayout.ENTRY; default -> WelveniaKingdomLayout.ENTRY4; };
        // The normal mentor stands 4 blocks toward negative x from the entry.
        ensure(level, player, "normal", WelveniaVillageWorld.pos(entry).offset(-4, 0, 0));
        for (WelveniaVillageNpcEntity e : level.getEntitiesOfClass(WelveniaVillageNpcEntity.class, player.getBoundingBox().inflate(96), e -> WelveniaHiddenSites.master(e.getPersistentData().getStringOr(MENTOR, "")) != null)) {
            // Only masters of the player's current region are pulled back to their stations.
            WelveniaHiddenSites.Master m = WelveniaHiddenSites.master(e.getPersistentData().getStringOr(MENTOR, "")); if (m.region() == WelveniaRetiredQuests.region(player)) relocate(level, e, WelveniaVillageWorld.pos(m.station()));
        }
        for (WelveniaHiddenSites.Master m : WelveniaHiddenSites.MASTERS) if (m.region() == WelveniaRetiredQuests.region(player)) ensure(level, player, m.id(), WelveniaVillageWorld.pos(m.station()));
        if (!valid(player) || !player.isAlive() || player.isSpectator()) return;
        for (WelveniaProfessionTrials.Trial trial : WelveniaProfessionTrials.ALL) {
            WelveniaHiddenSites.Clue c = WelveniaHiddenSites.clue(trial.id());
            // A clue site sparkles for a trial at stage 1 whose clue is not yet found, when the
            // site is in the player's region and within 24 blocks. Because the particles are sent
            // with the player argument, only this player sees them.
            if (data(player).getIntOr(trial.id(), 0) == 1 && !prepared(player, trial) && c.region() == WelveniaRetiredQuests.region(player)) {
                BlockPos pos = WelveniaVillageWorld.pos(c.block()); if (player.blockPosition().distSqr(pos) > 24 * 24) continue;
                level.sendParticles(player, ParticleTypes.END_ROD, false, false, pos.getX() + .5, pos.getY() + 1.8, pos.getZ() + .5, 3, .12, .15, .12, .003);
            }
        }
    }

    /**
     * Leaves an NPC within 5 blocks of the target alone (a squared distance of 25). Otherwise it
     * searches rings of radius 0 to 3 for a two-high air gap over a solid floor with no collisions
     * and no other living entity, and moves the NPC to the first such spot. If no spot fits, the
     * NPC stays where it is.
     */
    static void relocate(ServerLevel level, WelveniaVillageNpcEntity entity, BlockPos target) {
        if (entity.blockPosition().distSqr(target) <= 25) return;
        for (int radius = 0; radius <= 3; radius++) for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            // The Chebyshev test keeps only the ring's edge cells: radius 1 tries 8 cells and
            // radius 3 tries 24.
            if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue; BlockPos pos = target.offset(x, 0, z);
            if (level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir() && !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()) {
                Vec3 offset = Vec3.atBottomCenterOf(pos).subtract(entity.position());
                if (!level.noCollision(entity, entity.getBoundingBox().move(offset)) || !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(.4), e -> e != entity && e.isAlive()).isEmpty()) continue;
                entity.setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
                WelveniaAuthoredActors.remember(level, entity);
                return;
            }
        }
    }

    /**
     * Low priority and main hand only. The first trial whose clue the guide reports as inspectable
     * takes the click, cancels the normal block use and sets the clue flag. The new stage comes
     * from afterClue, which is told whether the boss was already beaten, either through this data
     * or through chapter progress.
     */
    @SubscribeEvent(priority = EventPriority.LOW) public static void inspect(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player) || !valid(player) || !player.isAlive() || player.isSpectator() || !WelveniaRetiredQuests.mapReady(player)) return;
        for (WelveniaProfessionTrials.Trial trial : WelveniaProfessionTrials.ALL) {
            WelveniaHiddenSites.Clue clue = WelveniaHiddenSites.clue(trial.id());
            BlockPos block = WelveniaVillageWorld.pos(clue.block());
            if (!WelveniaHiddenSites.inspectable(clue, data(player).getIntOr(trial.id(), 0), prepared(player, trial), WelveniaRetiredQuests.region(player), player.blockPosition().distSqr(block), event.getPos().distSqr(block))) continue;
            event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
            CompoundTag data = data(player); data.putBoolean(trial.id() + ":clue", true);
            boolean beaten = data.getBooleanOr("defeated:" + trial.boss(), false) || WelveniaChapters.load(player).bossCleared(trial.boss());
            data.putInt(trial.id(), WelveniaProfessionGuide.afterClue(data.getIntOr(trial.id(), 0), beaten)); save(player, data);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(clue.discovery() + "\n" + String.join("\n", WelveniaProfessionGuide.lines(trial, data.getIntOr(trial.id(), 0), true, true)))));
            return;
        }
    }
    /**
     * Only trials at stage 1 or 2 can be tracked; other stages return without saving.
     */
    static void track(ServerPlayer player, WelveniaProfessionTrials.Trial trial) {
        CompoundTag data = data(player);
        if (data.getIntOr(trial.id(), 0) <= 0 || data.getIntOr(trial.id(), 0) >= 3) return;
        data.putString("tracked", trial.id()); save(player, data);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("길 안내를 켰어. H → 히든 시련에서 언제든 목표를 다시 확인할 수 있어.")), true);
    }
    /**
     * Shows a hint for the tracked trial on the action bar. Stage 1 and 2 inside the arena, and
     * stage 1 with the clue found, get fixed hints. Otherwise stage 2 points to the master's
     * station and stage 1 to the clue block, naming the region when the player is in a different
     * one.
     */
    static void guidance(ServerPlayer player) {
        CompoundTag data = data(player); WelveniaProfessionTrials.Trial trial = WelveniaProfessionTrials.byId(data.getStringOr("tracked", ""));
        if (trial == null) return; int stage = data.getIntOr(trial.id(), 0);
        if (stage <= 0 || stage >= 3 || WelveniaCareerWorld.preparing(player)) return;
        if (WelveniaCareerWorld.inside(player.level())) { player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(stage == 2 ? "시련 완료 · H → 히든 시련 → 시련 나가기 → 스승에게 보고" : "목표 · " + trial.bossName() + " 처치 · 귀환석 우클릭으로 나가기")), true); return; }
        if (stage == 1 && prepared(player, trial)) { player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("단서 조사 완료 · H → 히든 시련 → 시련 입장")), true); return; }
        WelveniaHiddenSites.Clue clue = WelveniaHiddenSites.clue(trial.id()); WelveniaHiddenSites.Master master = WelveniaHiddenSites.master(trial.master());
        WelveniaVillageLayout.Pos target = stage == 2 ? master.station() : clue.block(); int region = stage == 2 ? master.region() : clue.region(); String name = stage == 2 ? name(trial.master()) : clue.name();
        if (WelveniaRetiredQuests.region(player) != region) { player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("목표 · " + WelveniaHiddenSites.region(region) + " / " + name + " · H → 마을 이동")), true); return; }
        // Horizontal distance, rounded up. For example, dx 3 and dz 4 gives 5, which is at most 6,
        // so the close-range hint is shown instead of coordinates.
        int dx = target.x() - player.getBlockX(), dz = target.z() - player.getBlockZ(), distance = (int)Math.ceil(Math.hypot(dx, dz));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(name + " · " + WelveniaProfessionGuide.bearing(dx, dz) + " " + distance + "블록 · " + (distance <= 6 ? stage == 2 ? "스승 우클릭 후 보고" : "빛나는 지점 우클릭" : WelveniaProfessionGuide.coordinates(target)))), true);
    }
    static void ensure(ServerLevel level, ServerPlayer player, String master, BlockPos preferred) {
        // Only acts within 64 blocks of the station, so mentors are created only near players.
        if (player.blockPosition().distSqr(preferred) > 64 * 64) return;
        List<Entity> found = WelveniaAuthoredActors.matching(level, preferred, MENTOR, master);
        // Keeps the first matching NPC, reapplies its setup and, for hidden masters, pulls it back
        // to the station. Other matching NPCs are discarded, and matches that aren't village NPCs
        // are ignored.
        if (!found.isEmpty()) { WelveniaVillageNpcEntity kept = null; for (Entity e : found) if (e instanceof WelveniaVillageNpcEntity npc) { if (kept == null) { kept = npc; configure(npc, master); if (WelveniaHiddenSites.master(master) != null) relocate(level, npc, preferred); } else e.discard(); } return; }
        // The entity is built first; if no free spot is found below, it is never added to the
        // level.
        WelveniaVillageNpcEntity entity = Welvenia.VILLAGE_NPC_ENTITY.get().create(level, EntitySpawnReason.COMMAND); if (entity == null) return;
        for (int radius = 0; radius <= 3; radius++) for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue; BlockPos pos = preferred.offset(x, 0, z);
            if (level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir() && !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()) {
                // The position is set before noCollision, so the check tests the candidate spot.
                entity.setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5); if (!level.noCollision(entity) || !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(.4), e -> e.isAlive()).isEmpty()) continue;
                configure(entity, master); WelveniaAuthoredActors.add(level, entity); return;
            }
        }
    }
    /**
     * Roles 13 to 15 are the hidden masters and 12 is the default. The MENTOR tag written here is
     * what nearby and interact look for.
     */
    static void configure(WelveniaVillageNpcEntity entity, String master) { entity.role(switch (master) { case "forest" -> 13; case "grave" -> 14; case "soul" -> 15; default -> 12; }); entity.setCustomName(WelveniaText.component(name(master))); entity.setCustomNameVisible(true); entity.getPersistentData().putString(MENTOR, master); }
    /**
     * Copies the profession compound from the old player entity to the new one when the player
     * entity is cloned.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { if (event.getEntity() instanceof ServerPlayer player && event.getOriginal().getPersistentData().contains(SAVE)) player.getPersistentData().put(SAVE, event.getOriginal().getPersistentData().get(SAVE).copy()); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !valid(player)) return; migrate(player);
        // A player whose current job is a hidden one that is not yet unlocked gets it marked
        // unlocked.
        WelveniaProfessionTrials.Trial trial = WelveniaProfessionTrials.byJob(Welvenia.getJob(player).getId()); if (trial == null || unlocked(player, trial.job())) return;
        CompoundTag data = data(player); data.putInt(trial.id(), 3); data.putBoolean(trial.id() + ":clue", true);
        // Walks the prerequisite chain until it reaches 0, marking each parent unlocked with its
        // clue found.
        for (int prerequisite = trial.prerequisite(); prerequisite != 0; prerequisite = WelveniaProfessionTrials.byJob(prerequisite).prerequisite()) { WelveniaProfessionTrials.Trial parent = WelveniaProfessionTrials.byJob(prerequisite); data.putInt(parent.id(), 3); data.putBoolean(parent.id() + ":clue", true); }
        save(player, data);
    }

    @SubscribeEvent public static void legacyCharm(LivingIncomingDamageEvent event) {
        // With the charm in the offhand, damage from magic, from the listed wraith or Letheia
        // entities, or from a player whose current skill counts as magic is cut to 90%; for
        // example, 10 becomes 9.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.getOffhandItem().is(Welvenia.BELL_ECHO_CHARM.get())) return;
        if (event.getSource().is(DamageTypes.MAGIC) || event.getSource().is(DamageTypes.INDIRECT_MAGIC) || event.getSource().getEntity() instanceof WelveniaLetheiaEntity || event.getSource().getEntity() instanceof WelveniaVillageWraithEntity || event.getSource().getEntity() instanceof WelveniaBellWraithEntity || event.getSource().getEntity() instanceof ServerPlayer caster && WelveniaSkills.isMagicDamage(caster)) event.setAmount(event.getAmount() * .9F);
    }

    private WelveniaProfessions() {}
}
