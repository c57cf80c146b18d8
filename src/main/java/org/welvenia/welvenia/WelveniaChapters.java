/*
 * Drives each player's twelve-chapter story on the server. Progress is stored as a compound in the
 * player's persistent data. Every entry point (commands, right-clicks on marker entities or
 * blocks, the periodic player tick, boss damage and boss death) runs the same cycle: load, a ready
 * check, one call on the progress object, save, and then dispatch of the result to messages,
 * rewards, level moves and network updates. Story locations are entities tagged with a catalog
 * target id. Boss fights are living entities tagged with their step, the marker they were summoned
 * at and the players who belong to them. view turns the stored state into what the client journal
 * shows, and tell throttles repeated overlay notices.
 */
package org.welvenia.welvenia;

import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Server orchestration for the twelve-chapter campaign. */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaChapters {
    /**
     * Key of the compound under the player's persistent data that holds the serialized progress;
     * load, save, clone and reset all use it.
     */
    static final String SAVE = "FateboundChaptersV1";
    /**
     * Persistent-data key on marker entities whose string value is the catalog target id they
     * stand for. The interaction handlers treat any entity carrying this key as a story point.
     */
    static final String MARKER = "WelveniaChapterTarget";
    /**
     * Key on a boss entity naming the chapter step its fight belongs to. Enrollment and death
     * credit both compare it with the player's current step id.
     */
    static final String ENCOUNTER = "WelveniaChapterEncounter";
    /**
     * Key on a boss entity holding the UUID string of the marker it was summoned at, so a later
     * summon at the same marker joins the running fight instead of spawning another.
     */
    static final String SITE = "WelveniaChapterSite";
    /**
     * Prefix joined with a player UUID to form a per-player membership flag on the boss entity;
     * only members are credited when it dies.
     */
    private static final String MEMBERS = "WelveniaChapterMember_";
    /**
     * Set on a boss entity once its death has been credited, so a second death event for the same
     * entity grants nothing.
     */
    private static final String CREDITED = "WelveniaChapterCredited";
    /**
     * Long holding the day index (overworld clock divided by 24000) of the first night watch. A
     * value below zero, including the -1 default, means no watch is recorded.
     */
    private static final String FIRST_NIGHT = "WelveniaChapterFirstNight";
    /**
     * Last overlay notice per player, used by tell to suppress repeats. Weak keys let an entry
     * disappear once its player object is no longer referenced elsewhere.
     */
    private static final WeakHashMap<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();

    /**
     * Text of the last notice sent and the player's tickCount at the moment it was sent.
     */
    private record Notice(String text, int tick) {
    }
    private WelveniaChapters() {
    }

    /**
     * Rebuilds progress from the stored compound. A missing compound reads as empty, so every
     * field falls back to its default (schema 1, empty step id, false flags, zero counters), and
     * restore decides what that state means. Fields are read by the same short keys that save
     * writes.
     */
    static WelveniaChapterProgress load(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().getCompoundOrEmpty(SAVE);
        return WelveniaChapterProgress.restore(new WelveniaChapterProgress.Snapshot(tag.getIntOr("schema", 1),
                tag.getStringOr("step", ""), tag.getBooleanOr("started", false), tag.getBooleanOr("finished", false),
                tag.getBooleanOr("opened", false), tag.getIntOr("page", 0), tag.getIntOr("wait", 0),
                tag.getIntOr("puzzle", 0), tag.getIntOr("pause", 0)));
    }

    /**
     * Writes a fresh compound that replaces the previous one. Progress that is not compatible is
     * never written, so a record this code cannot read stays untouched in the player data.
     */
    static void save(ServerPlayer player, WelveniaChapterProgress progress) {
        if (!progress.compatible()) return;
        WelveniaChapterProgress.Snapshot state = progress.snapshot();
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", state.schema());
        tag.putString("step", state.stepId());
        tag.putBoolean("started", state.started());
        tag.putBoolean("finished", state.finished());
        tag.putBoolean("opened", state.opened());
        tag.putInt("page", state.page());
        tag.putInt("wait", state.waitTicks());
        tag.putInt("puzzle", state.puzzle());
        tag.putInt("pause", state.pauseTicks());
        player.getPersistentData().put(SAVE, tag);
    }

    /**
     * Copies story data from the replaced player entity to the new one: per-step reward flags for
     * chapters six, seven, eight, ten, eleven and twelve, the harbor-arrival flag, the progress
     * compound, the first-night day and the return compound. Each key is copied only when present
     * on the old entity, so a missing key stays missing instead of turning into false or -1.
     * Compounds are copied rather than shared.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Only server players carry chapter data that needs moving.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var original = event.getOriginal().getPersistentData();
        // Reward keys are rebuilt from each catalog's step ids, so only flags whose step id
        // appears in that catalog are carried over.
        for (var step : WelveniaChapterSixCatalog.STEPS) {
            String key = "WelveniaChapter6Reward_" + step.id();
            if (original.contains(key)) {
                player.getPersistentData().putBoolean(key, original.getBooleanOr(key, false));
            }
        }
        for (var step : WelveniaChapterSevenCatalog.STEPS) {
            String key = "WelveniaChapter7Reward_" + step.id();
            if (original.contains(key)) {
                player.getPersistentData().putBoolean(key, original.getBooleanOr(key, false));
            }
        }
        for (var step : WelveniaChapterEightCatalog.STEPS) {
            String key = "WelveniaChapter8Reward_" + step.id();
            if (original.contains(key)) {
                player.getPersistentData().putBoolean(key, original.getBooleanOr(key, false));
            }
        }
        for (var step : WelveniaChapterTenCatalog.STEPS) {
            String key = "WelveniaChapter10Reward_" + step.id();
            if (original.contains(key)) {
                player.getPersistentData().putBoolean(key, original.getBooleanOr(key, false));
            }
        }
        for (var step : WelveniaChapterElevenCatalog.STEPS) {
            String key = "WelveniaChapter11Reward_" + step.id();
            if (original.contains(key)) {
                player.getPersistentData().putBoolean(key, original.getBooleanOr(key, false));
            }
        }
        for (var step : WelveniaChapterTwelveCatalog.STEPS) {
            String key = "WelveniaChapter12Reward_" + step.id();
            if (original.contains(key)) {
                player.getPersistentData().putBoolean(key, original.getBooleanOr(key, false));
            }
        }
        if (original.contains("WelveniaHarborArrivalSeen")) {
            player.getPersistentData().putBoolean(
                    "WelveniaHarborArrivalSeen",
                    original.getBooleanOr("WelveniaHarborArrivalSeen", false));
        }
        // The progress compound is copied, so the new entity does not share a mutable tag with the
        // old one.
        if (original.contains(SAVE)) {
            player.getPersistentData().put(SAVE, original.getCompoundOrEmpty(SAVE).copy());
        }
        if (original.contains(FIRST_NIGHT)) {
            player.getPersistentData().putLong(FIRST_NIGHT, original.getLongOr(FIRST_NIGHT, -1L));
        }
        if (original.contains("WelveniaChapterReturn")) {
            player.getPersistentData().put(
                    "WelveniaChapterReturn",
                    original.getCompoundOrEmpty("WelveniaChapterReturn").copy());
        }
    }

    /**
     * On login, only a player who has started the campaign gets the reminder about the journal
     * key.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && load(player).started()) {
            tell(player, "H키 · 모험 기록 이어보기");
        }
    }

    /**
     * Story progress is blocked while any of the twelve boss story networks reports the player
     * locked; all twelve must report unlocked for this to return true.
     */
    static boolean unlocked(ServerPlayer player) {
        return !WelveniaLucerinaStoryNetwork.playerLocked(player)
                && !WelveniaLetheiaStoryNetwork.playerLocked(player)
                && !WelveniaDemonBossStoryNetwork.playerLocked(player)
                && !WelveniaArteonStoryNetwork.playerLocked(player)
                && !WelveniaVaelithStoryNetwork.playerLocked(player)
                && !WelveniaIveliaStoryNetwork.playerLocked(player)
                && !WelveniaEoranStoryNetwork.playerLocked(player)
                && !WelveniaPrideStoryNetwork.playerLocked(player)
                && !WelveniaAstralStoryNetwork.playerLocked(player)
                && !WelveniaWrathStoryNetwork.playerLocked(player)
                && !WelveniaNerakhStoryNetwork.playerLocked(player)
                && !WelveniaEremiaStoryNetwork.playerLocked(player);
    }

    /**
     * Gate used before any mutation, and the order of checks matters. An incompatible record is
     * reported first and blocks. A dead or spectating player is refused without a message. A pause
     * or a story lock gets the wait-for-the-scene message. The method returns true only when none
     * of these apply.
     */
    static boolean ready(ServerPlayer player, WelveniaChapterProgress progress) {
        if (!progress.compatible()) {
            tell(player, "이 진행 기록은 현재 버전에서 읽을 수 없어. 기록을 보존했으니 최신 통합본을 확인해줘.");
            return false;
        }
        if (!player.isAlive() || player.isSpectator()) return false;
        if (progress.paused() || !unlocked(player)) {
            tell(player, "현재 장면이 끝나면 다음 이야기를 이어갈 수 있어.");
            return false;
        }
        return true;
    }

    /**
     * Starts the campaign from a command or button. When ready fails, an UPDATE is still sent so
     * the client journal reflects the refusal. Otherwise the progress is saved, the act title is
     * shown unless start reported IGNORED, and the journal opens either way; journal's result is
     * returned.
     */
    public static int start(ServerPlayer player) {
        WelveniaChapterProgress progress = load(player);
        if (!ready(player, progress)) {
            WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.UPDATE);
            return 0;
        }
        WelveniaChapterProgress.Result result = progress.start();
        save(player, progress);
        if (result != WelveniaChapterProgress.Result.IGNORED) tell(player, "ACT I — 움직이기 시작한 운명");
        return journal(player);
    }

    /**
     * Opens the journal on the client unless the record is incompatible. In that case ready is
     * called only for its explanatory message, and 0 is returned.
     */
    public static int journal(ServerPlayer player) {
        WelveniaChapterProgress progress = load(player);
        if (!progress.compatible()) {
            ready(player, progress);
            return 0;
        }
        WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.JOURNAL);
        return 1;
    }

    /**
     * Builds the journal view from a fresh load. With no current step and an unfinished campaign,
     * the first catalog step is shown. A finished campaign is handed to the dawn journal before
     * anything that needs a step. The position prefers a live marker within 256 blocks, then the
     * layout point of whichever story level the player is in, then the origin.
     */
    static WelveniaChapterView view(ServerPlayer player) {
        WelveniaChapterProgress progress = load(player);
        WelveniaChapterCatalog.Step step = progress.current();
        if (step == null && !progress.finished()) step = WelveniaChapterCatalog.STEPS.get(0);
        if (progress.finished()) return WelveniaDawnJournal.view(player);
        Entity marker = nearestMarker(player, step.target(), 256.0);
        // Each layout is consulted only inside its own level. Outside every listed level the point
        // is null, and the view reports no location unless a marker was found.
        WelveniaVillageLayout.StoryPoint point = WelveniaVillageWorld.isVillage(player.level())
                ? WelveniaVillageLayout.point(step.target())
                : WelveniaErdiaWorld.isErdia(player.level()) ? WelveniaErdiaLayout.point(step.target())
                : WelveniaDryVillageWorld.isDryVillage(player.level()) ? WelveniaDryVillageLayout.point(step.target())
                : WelveniaKingdomWorld.isKingdom(player.level()) ? WelveniaKingdomLayout.point(step.target())
                : WelveniaSilvermereWorld.isSilvermere(player.level()) ? WelveniaSilvermereLayout.point(step.target())
                : WelveniaHarborWorld.isHarbor(player.level()) ? WelveniaHarborLayout.point(step.target())
                : WelveniaAurelWorld.isAurel(player.level()) ? WelveniaAurelLayout.point(step.target())
                : WelveniaCalionWorld.isCalion(player.level()) ? WelveniaCalionLayout.point(step.target())
                : WelveniaSerneWorld.isSerne(player.level()) ? WelveniaSerneLayout.point(step.target())
                : WelveniaVarhenWorld.isVarhen(player.level()) ? WelveniaVarhenLayout.point(step.target())
                : WelveniaStillmereWorld.isStillmere(player.level()) ? WelveniaStillmereLayout.point(step.target())
                : null;
        // The dry village converts layout points with its own storyPosition; every other layout
        // anchor goes through the village world's pos conversion.
        BlockPos position = marker != null ? anchor(marker) : point != null
                ? (WelveniaDryVillageWorld.isDryVillage(player.level())
                ? WelveniaDryVillageWorld.storyPosition(point)
                : WelveniaVillageWorld.pos(point.anchor())) : new BlockPos(0, 0, 0);
        // The hint comes from the first matching branch, so blocking states win over step-specific
        // hints, and the night-watch checks come before the generic WAIT and night hints. For
        // example, a c1_second_night step with no FIRST_NIGHT record shows the missing-record hint
        // even at night.
        String hint;
        if (!progress.compatible()) {
            hint = "현재 버전에서 읽을 수 없는 기록이다. 기존 기록은 보존되어 있다.";
        } else if (progress.paused() || !unlocked(player)) {
            hint = "보스의 마지막 장면이 끝나면 이어갈 수 있다.";
        } else if (!progress.started()) {
            hint = "모험을 시작한 뒤 마을 이장에게 말을 걸자.";
        } else if (step.id().equals("c1_second_night") && player.getPersistentData()
                .getLongOr(FIRST_NIGHT, -1L) < 0L) {
            hint = "첫 감시 날짜 기록이 없다. 진행 기록을 확인해야 한다.";
        } else if (step.id().equals("c1_second_night") && !nightAllowed(player, step)) {
            hint = "첫 감시와 다른 날의 밤에 돌아오자. 같은 밤에는 진행되지 않는다.";
        } else if (step.kind() == WelveniaChapterCatalog.Kind.WAIT) {
            // Converts ticks to seconds with integer division, so 600 and 610 wait ticks both read
            // as 30 seconds. The wait-for-night prefix is added only for night steps while isNight
            // is false.
            hint = (step.night() && !isNight(player) ? "밤을 기다린 뒤, " : "") + "감시 표식에서 8블록 이내에 머물며 "
                    + step.waitTicks() / 20 + "초 동안 지켜보자.";
        } else if (step.night() && !isNight(player)) {
            hint = "밤에 이 지점으로 돌아와 조사하자.";
        } else if (step.kind() == WelveniaChapterCatalog.Kind.PUZZLE) {
            // Ends with the number of correct choices so far over the sequence length, for example
            // 2/4. Chapter ten uses the alignment wording; every other chapter uses the candle
            // wording.
            hint = (step.chapter() == 10
                    ? "정렬대 가까이에서 별 → 달 → 해 순서로 응답하자. 정렬 "
                    : "시계탑의 3시 17분을 떠올리자. 촛대 ") + progress.puzzle()
                    + "/" + step.sequence().size();
        } else if (step.chapter() == 6 && step.kind() == WelveniaChapterCatalog.Kind.BOSS) {
            hint = "회랑 중앙 봉인을 조사한 뒤, 열린 문 안쪽 큰 빛나는 원으로 들어가자. 공격 전에 검의 방향과 바닥의 빛을 확인하자.";
        } else if (step.chapter() == 8 && step.kind() == WelveniaChapterCatalog.Kind.BOSS) {
            hint = "광장을 지나 북쪽 회랑과 왕좌로 걸어가자. 고정된 금빛 예고를 피한 뒤 공격하자. 사망 후 돌아오면 재도전 메뉴가 열린다.";
        } else if (step.chapter() == 12 && step.kind() == WelveniaChapterCatalog.Kind.BOSS) {
            hint = "북쪽 예배당 입구에서 전투 시작을 선택하자. 금빛 예고와 날개의 움직임을 보고 피하자. 사망 후 입구로 돌아오면 재도전 메뉴가 열린다.";
        } else if (step.chapter() == 11 && step.kind() == WelveniaChapterCatalog.Kind.BOSS) {
            hint = "연결교 너머 잿불 전쟁터에 들어가자. 대검의 궤적과 붉은 바닥 예고를 피한 뒤 빈틈을 노리자. 사망 후 돌아오면 재도전 메뉴가 열린다.";
        } else if (step.chapter() == 10 && step.kind() == WelveniaChapterCatalog.Kind.BOSS) {
            hint = step.id().equals("c10_midboss")
                    ? "정렬대 서쪽의 중계소 전투대로 들어가자. 바닥에 고정된 공격 예고를 피하자. 사망 후 돌아오면 재도전 메뉴가 열린다."
                    : "연결교를 건너 북쪽 천구 관측대 안으로 들어가자. 등장 장면 뒤 오르디온과 싸우고, 별빛의 고리 사이에서 안전한 틈을 찾자. 사망 후 돌아오면 재도전 메뉴가 열린다.";
        } else if (step.chapter() == 9 && step.kind() == WelveniaChapterCatalog.Kind.BOSS) {
            hint = "대성당 중앙 통로에서 안쪽 성소로 들어가자. 등장 장면 뒤 백색의 우상과 싸우고, 절반 체력에서 변신하는 백금룡을 경계하자. 사망 후 돌아오면 재도전 메뉴가 열린다.";
        } else if (step.chapter() == 7 && step.kind() == WelveniaChapterCatalog.Kind.BOSS) {
            hint = "성당 현관에서 북쪽 안쪽 성소까지 걸어 들어가자. 등장 장면 뒤 전투가 시작된다. 바닥의 원을 피하고 기도 석상 4개를 부수자.";
        } else if (WelveniaErdiaWorld.isErdia(player.level()) && step.id().equals("c2_boss")) {
            hint = "교회 지하 계단을 내려가 성소 안쪽으로 들어가면 레테아와 마주한다.";
        } else if (WelveniaVillageWorld.isVillage(player.level()) && step.id().equals("c1_boss")) {
            hint = "여관 안쪽 전투실에 들어가면 루세리나와 마주한다.";
        } else if (WelveniaDryVillageWorld.isDryVillage(player.level()) && step.id().equals("c3_boss")) {
            hint = "생명 저장고 바닥의 빛나는 원 안으로 들어가면 벨그라스와 마주한다.";
        } else if (WelveniaDryVillageWorld.isDryVillage(player.level()) && step.id().equals("c3_store")) {
            hint = "저장고 입구 왼쪽, 빛나는 원으로 표시된 붉은 수정의 유리 겉면을 우클릭하자. 조사를 마치면 안쪽 마법진에서 전투가 시작된다.";
        } else if (WelveniaDryVillageWorld.isDryVillage(player.level()) && step.id().equals("c3_tribute")) {
            hint = "공물을 거두는 집 안에서 영주의 사병을 우클릭해 말을 걸자.";
        } else if (WelveniaKingdomWorld.isKingdom(player.level()) && step.id().equals("c4_boss")) {
            hint = "숲의 동굴 계단을 내려가 빛나는 전투 구역에 들어가면 그리모스와 마주한다.";
        } else if (WelveniaKingdomWorld.isKingdom(player.level()) && step.id().equals("c5_boss")) {
            hint = "금지된 기록보관소 안쪽의 빛나는 원으로 들어가면 아르테온과 마주한다.";
        } else if (WelveniaKingdomWorld.isKingdom(player.level()) && step.id().equals("c5_lever")) {
            hint = "왕실 열쇠를 얻은 방의 서쪽 레버를 우클릭하자. 조사를 마치면 벽이 열리고 지하 계단이 드러난다.";
        } else {
            // The fallback wording depends on whether the travel helper counts the level as a
            // story level.
            hint = WelveniaChapterTravel.story(player.level())
                    ? "NPC나 빛나는 단서가 놓인 사물을 우클릭해 진행하자."
                    : "NPC 또는 이름표 아래 조사대를 우클릭해 진행하자.";
        }
        List<String> lines = List.of();
        if (progress.opened()) {
            int start = progress.page() * 3;
            lines = step.lines().subList(start, Math.min(step.lines().size(), start + 3));
        }
        // Covers pause, story lock and incompatible records, and forces the view kind to NONE
        // below.
        boolean blocked = progress.paused() || !unlocked(player) || !progress.compatible();
        // True when no marker was found within 256 blocks and the player is outside the level that
        // hosts the current step's chapter; chapters four and five share the kingdom level. A
        // nearby marker overrides this, so a marker bound in another level still counts.
        boolean villageBlocked = marker == null && ((step.chapter() == 1
                && !WelveniaVillageWorld.isVillage(player.level()))
                || (step.chapter() == 2 && !WelveniaErdiaWorld.isErdia(player.level()))
                || (step.chapter() == 3
                && !WelveniaDryVillageWorld.isDryVillage(player.level()))
                || ((step.chapter() == 4 || step.chapter() == 5)
                && !WelveniaKingdomWorld.isKingdom(player.level()))
                || (step.chapter() == 6
                && !WelveniaSilvermereWorld.isSilvermere(player.level()))
                || (step.chapter() == 7
                && !WelveniaHarborWorld.isHarbor(player.level()))
                || (step.chapter() == 8
                && !WelveniaAurelWorld.isAurel(player.level()))
                || (step.chapter() == 9
                && !WelveniaCalionWorld.isCalion(player.level()))
                || (step.chapter() == 10
                && !WelveniaSerneWorld.isSerne(player.level()))
                || (step.chapter() == 11
                && !WelveniaVarhenWorld.isVarhen(player.level()))
                || (step.chapter() == 12
                && !WelveniaStillmereWorld.isStillmere(player.level())));
        // Replaces whatever hint was chosen above, but only when the view is not already blocked.
        // Chapter one falls through to the default text.
        if (villageBlocked && !blocked) {
            hint = switch (step.chapter()) {
                case 2 -> "에르디아에 들어가 멈춘 시계탑과 교회의 단서를 조사하자.";
                case 3 -> "메마른 마을에서 공물 수레를 따라 언덕의 저택과 지하 감옥을 조사하자.";
                case 4 -> "아르카디아 왕국의 운송대와 식량 창고를 조사하고 숲의 동굴을 찾아가자.";
                case 5 -> "아르카디아의 왕실 전령을 만나 왕궁의 소환과 숨겨진 기록을 조사하자.";
                case 6 -> "실버메르 영지에서 귀족의 아들과 거울에 붙잡힌 기억을 조사하자. H 마을 이동의 다음 페이지에서 갈 수 있어.";
                case 7 -> "H → 마을 이동의 추방자의 항구로 가자. 부두의 항만장부터 만나 주민들과 성녀의 축복을 조사하자.";
                case 8 -> "H → 마을 이동에서 시계도시 아우렐로 가자. 입구 광장 서쪽의 시계공 리젤부터 만나자.";
                case 9 -> "H → 마을 이동에서 백금성도 칼리온으로 가자. 남문 안쪽의 성문지기 미라부터 만나자.";
                case 10 -> "H → 마을 이동에서 천문마을 세르네로 가자. 산문 안쪽의 안내인 네라에게 별자리 좌표를 보여주자.";
                case 11 -> "H → 마을 이동에서 잿불 성채 바르헨으로 가자. 성문 안쪽의 수비대장 카엘을 만나자.";
                case 12 -> "H → 마을 이동에서 고요의 마을로 가자. 광장 서쪽의 치료사 마렌을 만나자.";
                default -> "시작 마을로 들어가 이장과 여관의 단서를 이어서 조사하자.";
            };
        }
        // Kind precedence: NONE when blocked, DIALOGUE while lines are open, VILLAGE when the
        // player is in the wrong level, START before the campaign begins, and otherwise the step
        // kind's name.
        String kind = blocked
                ? "NONE"
                : !lines.isEmpty()
                ? "DIALOGUE"
                : villageBlocked ? "VILLAGE"
                : !progress.started() ? "START" : step.kind().name();
        // The boolean after the target label tells the client whether the position is real; when
        // it is false, the coordinates are the origin fallback.
        return new WelveniaChapterView(step.id(), step.chapter(),
                WelveniaChapterCatalog.chapter(step.chapter()).title(), step.objective(),
                WelveniaChapterCatalog.TARGET_BY_ID.get(step.target()).label(), marker != null
                || point != null, position.getX(), position.getY(), position.getZ(), hint,
                kind, progress.page(), progress.pages(), progress.puzzle(), progress.started(), false,
                blocked, lines);
    }

    /**
     * Prints the title and ending of each chapter whose number is at most the completed count, so
     * three completed chapters list chapters one to three. When none are done, a notice is printed
     * instead.
     */
    public static int history(ServerPlayer player) {
        WelveniaChapterProgress progress = load(player);
        for (WelveniaChapterCatalog.Chapter chapter : WelveniaChapterCatalog.CHAPTERS) {
            if (chapter.number() <= progress.completedChapters()) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                        chapter.number() + "장 · " + chapter.title() + "\n" + chapter.ending())
                        .withStyle(net.minecraft.ChatFormatting.GOLD)));
            }
        }
        if (progress.completedChapters() == 0) tell(player, "아직 완료한 챕터가 없어.");
        return 1;
    }

    /**
     * Sends an overlay message unless this player received the same text under 60 ticks ago. A
     * suppressed call does not refresh the stored tick: with a text sent at tick 100, a repeat at
     * 130 is dropped and the next repeat at 160 or later is sent. A different text is always sent
     * and becomes the new last notice.
     */
    static void tell(ServerPlayer player, String message) {
        Notice last = NOTICES.get(player);
        if (last == null || !last.text().equals(message)
                || player.tickCount - last.tick() >= 60) {
            NOTICES.put(player, new Notice(message, player.tickCount));
            player.sendOverlayMessage(WelveniaText.component(message)
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
        }
    }

    /**
     * Asks the client to show the dialogue only while a dialogue is open on an existing step.
     */
    private static void showPage(ServerPlayer player, WelveniaChapterProgress progress) {
        if (!progress.opened() || progress.current() == null) return;
        WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.DIALOGUE);
    }

    /**
     * Advances or closes the open dialogue for the given target and page. The current step is
     * captured before the call so dispatch can compare chapters before and after, and progress is
     * saved before dispatch. An IGNORED result gets an extra UPDATE so the client resyncs, and the
     * method returns 0.
     */
    public static int continueDialogue(ServerPlayer player, String target, int page) {
        WelveniaChapterProgress progress = load(player);
        if (!ready(player, progress)) {
            WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.UPDATE);
            return 0;
        }
        WelveniaChapterCatalog.Step before = progress.current();
        WelveniaChapterProgress.Result result = progress.continueDialogue(target, page);
        save(player, progress);
        dispatch(player, progress, before, result);
        if (result == WelveniaChapterProgress.Result.IGNORED) {
            WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.UPDATE);
        }
        return result == WelveniaChapterProgress.Result.IGNORED ? 0 : 1;
    }

    /**
     * Turns a progress result into side effects. OPENED shows the dialogue page. ADVANCED and
     * FINISHED announce a completed chapter when the chapter number changed or the campaign ended,
     * send an UPDATE, move the player between story levels on specific transitions, and pay
     * per-step rewards keyed by the step that just finished. They also name the next objective
     * while still inside the same chapter. Other results do nothing here.
     */
    private static void dispatch(ServerPlayer player, WelveniaChapterProgress progress,
                                 WelveniaChapterCatalog.Step before, WelveniaChapterProgress.Result result) {
        if (result == WelveniaChapterProgress.Result.OPENED) showPage(player, progress);
        if (result == WelveniaChapterProgress.Result.ADVANCED || result == WelveniaChapterProgress.Result.FINISHED) {
            if (before != null && (progress.finished() || progress.chapterNumber() != before.chapter())) {
                tell(player, before.chapter() + "장 완료 · H키로 다음 이야기 확인");
            }
            WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.UPDATE);
            // Finishing c2_candles while in Erdia opens the seal there.
            if (before != null && before.id().equals("c2_candles")
                    && WelveniaErdiaWorld.isErdia(player.level())) {
                WelveniaErdiaWorld.openSeal(player.level());
            }
            // Level moves fire only while the player is still in the level of the chapter just
            // finished, so a transition completed elsewhere does not move them.
            if (before != null && before.chapter() == 1 && progress.chapterNumber() == 2
                    && WelveniaVillageWorld.isVillage(player.level())) {
                WelveniaErdiaWorld.enter(player);
            }
            if (before != null && before.chapter() == 2 && progress.chapterNumber() == 3
                    && WelveniaErdiaWorld.isErdia(player.level())) {
                WelveniaDryVillageWorld.enter(player);
            }
            if (before != null && before.chapter() == 3 && progress.chapterNumber() == 4
                    && WelveniaDryVillageWorld.isDryVillage(player.level())) {
                WelveniaKingdomWorld.enter(player, 4);
            }
            // These three are called on every advance and decide for themselves whether the new
            // progress concerns them.
            WelveniaKingdomWorld.progressed(player, progress);
            WelveniaSilvermereWorld.progressed(player, progress);
            WelveniaHarborWorld.progressed(player, progress);
            if (before != null && before.chapter() == 6) {
                rewardChapterSix(player, before);
            }
            if (before != null && before.chapter() == 7) {
                rewardChapterSeven(player, before);
            }
            if (before != null && before.chapter() == 8) {
                rewardChapterEight(player, before);
            }
            if (before != null && before.chapter() == 10) {
                rewardChapterTen(player, before);
            }
            if (before != null && before.chapter() == 11) {
                rewardChapterEleven(player, before);
            }
            if (before != null && before.chapter() == 12) {
                rewardChapterTwelve(player, before);
            }
            // Finishing c6_departure while in Silvermere moves the player on to the harbor.
            if (before != null && before.id().equals("c6_departure")
                    && WelveniaSilvermereWorld.isSilvermere(player.level())) {
                WelveniaHarborWorld.enter(player);
            }
            // Not shown while paused, after the last step, or when the chapter changed, since the
            // completion notice covers that case.
            if (!progress.paused() && before != null && !progress.finished()
                    && progress.chapterNumber() == before.chapter()) {
                tell(player, "다음 목표 · "
                        + WelveniaChapterCatalog.TARGET_BY_ID.get(progress.current().target()).label()
                        + "  |  H 모험 기록");
            }
        }
    }

    /**
     * Pays each chapter-six step once. The flag named after the step is checked first, and it is
     * set only when the step has a nonzero reward, before the experience is granted. For example,
     * finishing c6_ledger grants 1200 once; a second finish finds the flag and returns. Unlisted
     * steps get nothing and no flag.
     */
    private static void rewardChapterSix(ServerPlayer player, WelveniaChapterCatalog.Step step) {
        String key = "WelveniaChapter6Reward_" + step.id();
        if (player.getPersistentData().getBooleanOr(key, false)) return;
        int reward = switch (step.id()) {
            case "c6_ledger", "c6_well", "c6_confront" -> 1_200;
            case "c6_past", "c6_oath" -> 900;
            case "c6_heir_free" -> 1_800;
            case "c6_departure" -> 4_000;
            default -> 0;
        };
        if (reward == 0) return;
        player.getPersistentData().putBoolean(key, true);
        Welvenia.grantQuestExp(player, reward);
        if (step.id().equals("c6_departure")) {
            // The memoir goes into the inventory when there is room; otherwise it is dropped at
            // the player.
            ItemStack memoir = new ItemStack(Welvenia.RECOVERED_MEMOIR.get());
            if (!player.getInventory().add(memoir)) player.drop(memoir, false);
            tell(player, "6장 완료 · 돌아온 이름들의 기록 획득 · 레벨 상한 80");
        }
    }

    /**
     * Same one-time pattern as chapter six with chapter-seven amounts; for example, c7_route
     * grants 2000. The departure step adds a completion notice but no item.
     */
    private static void rewardChapterSeven(ServerPlayer player,
                                          WelveniaChapterCatalog.Step step) {
        String key = "WelveniaChapter7Reward_" + step.id();
        if (player.getPersistentData().getBooleanOr(key, false)) return;
        int reward = switch (step.id()) {
            case "c7_manifest", "c7_stage", "c7_offerings" -> 1_100;
            case "c7_testimony", "c7_procession" -> 1_400;
            case "c7_reclaimed", "c7_singer_free", "c7_healer_free" -> 1_500;
            case "c7_route" -> 2_000;
            case "c7_departure" -> 4_500;
            default -> 0;
        };
        if (reward == 0) return;
        player.getPersistentData().putBoolean(key, true);
        Welvenia.grantQuestExp(player, reward);
        if (step.id().equals("c7_departure")) {
            tell(player, "7장 완료 · 항구의 노래가 돌아왔다 · 이벨리아 재도전은 K 던전에서 선택할 수 있어.");
        }
    }

    /**
     * One-time chapter-eight rewards, flagged per step; c8_departure grants 4200 and shows the
     * completion notice.
     */
    private static void rewardChapterEight(
            ServerPlayer player, WelveniaChapterCatalog.Step step) {
        String key = "WelveniaChapter8Reward_" + step.id();
        if (player.getPersistentData().getBooleanOr(key, false)) return;
        int reward = switch (step.id()) {
            case "c8_watchmaker", "c8_fountain", "c8_innkeeper" -> 1_400;
            case "c8_ledger", "c8_warden_record", "c8_survivor" -> 2_000;
            case "c8_west", "c8_east", "c8_escapement" -> 1_800;
            case "c8_vigil", "c8_memory" -> 2_000;
            case "c8_pendulum", "c8_watchmaker_free" -> 2_400;
            case "c8_departure" -> 4_200;
            default -> 0;
        };
        if (reward == 0) return;
        player.getPersistentData().putBoolean(key, true);
        Welvenia.grantQuestExp(player, reward);
        if (step.id().equals("c8_departure")) {
            tell(player, "8장 완료 · 아우렐의 종이 다시 울린다 · 최대 레벨 80");
        }
    }

    /**
     * One-time chapter-ten rewards; each relay step grants 2600 and the departure step 6000.
     */
    private static void rewardChapterTen(
            ServerPlayer player, WelveniaChapterCatalog.Step step) {
        String key = "WelveniaChapter10Reward_" + step.id();
        if (player.getPersistentData().getBooleanOr(key, false)) return;
        int reward = switch (step.id()) {
            case "c10_ranger", "c10_reservoir", "c10_innkeeper" -> 2_000;
            case "c10_observer", "c10_logbook" -> 2_400;
            case "c10_west_relay", "c10_east_relay", "c10_north_relay" -> 2_600;
            case "c10_alignment", "c10_observatory" -> 3_000;
            case "c10_restored_sky", "c10_ranger_free" -> 3_600;
            case "c10_departure" -> 6_000;
            default -> 0;
        };
        if (reward == 0) return;
        player.getPersistentData().putBoolean(key, true);
        Welvenia.grantQuestExp(player, reward);
        if (step.id().equals("c10_departure")) {
            tell(player, "10장 완료 · 세르네의 산길이 열렸다 · 최대 레벨 80 · 오르디온 재도전은 K 던전에서 선택할 수 있어.");
        }
    }

    /**
     * One-time chapter-eleven rewards; the departure step grants 6500 and shows the completion
     * notice.
     */
    private static void rewardChapterEleven(
            ServerPlayer player, WelveniaChapterCatalog.Step step) {
        String key = "WelveniaChapter11Reward_" + step.id();
        if (player.getPersistentData().getBooleanOr(key, false)) return;
        int reward = switch (step.id()) {
            case "c11_infirmary", "c11_healer", "c11_forge" -> 2_400;
            case "c11_ward_west", "c11_ward_east", "c11_memorial" -> 2_800;
            case "c11_war_record" -> 3_200;
            case "c11_cooling_core", "c11_captain_free" -> 3_800;
            case "c11_departure" -> 6_500;
            default -> 0;
        };
        if (reward == 0) return;
        player.getPersistentData().putBoolean(key, true);
        Welvenia.grantQuestExp(player, reward);
        if (step.id().equals("c11_departure")) {
            tell(player, "11장 완료 · 바르헨의 전쟁이 끝났다 · 분노의 군주 재도전은 K 던전에서 선택할 수 있어.");
        }
    }

    /**
     * One-time chapter-twelve rewards; only the four listed steps and the departure step pay.
     */
    private static void rewardChapterTwelve(
            ServerPlayer player, WelveniaChapterCatalog.Step step) {
        String key = "WelveniaChapter12Reward_" + step.id();
        if (player.getPersistentData().getBooleanOr(key, false)) return;
        int reward = switch (step.id()) {
            case "c12_healer" -> 2_400;
            case "c12_infirmary", "c12_apothecary", "c12_testimony" -> 3_000;
            case "c12_departure" -> 6_500;
            default -> 0;
        };
        if (reward == 0) return;
        player.getPersistentData().putBoolean(key, true);
        Welvenia.grantQuestExp(player, reward);
        if (step.id().equals("c12_departure")) {
            tell(player, "12장 완료 · 고요의 마을에 목소리가 돌아왔다 · 에레미아 재도전은 K 던전에서 선택할 수 있어.");
        }
    }

    /**
     * Night is clock time from 13000 up to but not including 23000 within a 24000-tick day, and
     * only in levels where the chapter clock applies; elsewhere it is never night. A clock of
     * 37000 wraps to 13000 and counts as night, and floorMod keeps negative clocks in range.
     */
    static boolean isNight(ServerPlayer player) {
        if (!WelveniaVillageWorld.chapterClock(player.level())) return false;
        long time = Math.floorMod(player.level().getOverworldClockTime(), 24_000L);
        return time >= 13_000L && time < 23_000L;
    }

    /**
     * Non-night steps always pass, and night steps need night now. c1_second_night also needs a
     * first watch recorded on an earlier day. With the watch on day 3 (clock 72000 to 95999), a
     * clock of 96000 gives day 4 and passes, while any time on day 3 fails.
     */
    private static boolean nightAllowed(
            ServerPlayer player, WelveniaChapterCatalog.Step step) {
        if (step == null || !step.night()) return true;
        if (!isNight(player)) return false;
        if (!step.id().equals("c1_second_night")) return true;
        long first = player.getPersistentData().getLongOr(FIRST_NIGHT, -1L);
        long today = Math.floorDiv(player.level().getOverworldClockTime(), 24_000L);
        return first >= 0L && today > first;
    }

    /**
     * Position the marker stands for, read from its ChapterX/Y/Z tags; an entity without them
     * falls back to its current block position. Markers raised one block still anchor at the
     * original block.
     */
    static BlockPos anchor(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return new BlockPos(tag.getIntOr("ChapterX", entity.blockPosition().getX()),
                tag.getIntOr("ChapterY", entity.blockPosition().getY()),
                tag.getIntOr("ChapterZ", entity.blockPosition().getZ()));
    }

    /**
     * Closest live entity tagged with the target within the radius. The box query is a cube, so
     * the squared-distance check trims it to a sphere. A distance equal to the radius counts, and
     * on equal distances the entity visited last wins. Returns null when none qualify.
     */
    static Entity nearestMarker(ServerPlayer player, String target, double radius) {
        Entity best = null;
        double bestDistance = radius * radius;
        for (Entity entity : player.level().getEntitiesOfClass(Entity.class,
                player.getBoundingBox().inflate(radius),
                candidate -> candidate.isAlive()
                        && target.equals(candidate.getPersistentData()
                        .getStringOr(MARKER, "")))) {
            double distance = player.distanceToSqr(entity);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Command path for interacting, which needs a marker for the target within 8 blocks.
     */
    public static int interact(ServerPlayer player, String target) {
        Entity marker = nearestMarker(player, target, 8.0);
        if (marker == null) {
            tell(player, "먼저 해당 NPC나 조사 지점 가까이 이동해줘.");
            return 0;
        }
        return interactMarker(player, marker);
    }

    /**
     * Shared handler for clicks and commands. Interaction is refused without a message while any
     * listed level is not ready, when the marker's target is unknown, or when the marker is more
     * than 8 blocks away (64 squared). An unstarted player gets the journal instead, and a player
     * on another step is told the current target.
     */
    static int interactMarker(ServerPlayer player, Entity marker) {
        if (!WelveniaSilvermereWorld.interactionReady(player)
                || !WelveniaHarborWorld.interactionReady(player)
                || !WelveniaAurelWorld.interactionReady(player)
                || !WelveniaCalionWorld.interactionReady(player)
                || !WelveniaSerneWorld.interactionReady(player)
                || !WelveniaVarhenWorld.interactionReady(player)
                || !WelveniaStillmereWorld.interactionReady(player)) return 0;
        // The target is read from the clicked marker itself, so any tagged entity is checked
        // against the catalog before use.
        String target = marker.getPersistentData().getStringOr(MARKER, "");
        if (!WelveniaChapterCatalog.TARGET_BY_ID.containsKey(target)
                || player.distanceToSqr(marker) > 64.0) return 0;
        WelveniaChapterProgress progress = load(player);
        if (!progress.started()) {
            return journal(player);
        }
        if (!ready(player, progress)) return 0;
        WelveniaChapterCatalog.Step step = progress.current();
        if (step == null || !step.target().equals(target)) {
            tell(player, "현재 목표 · " + (step == null ? "모험 완료"
                    : WelveniaChapterCatalog.TARGET_BY_ID.get(step.target()).label())
                    + "  |  H 모험 기록");
            return 0;
        }
        // An open dialogue is shown again rather than interacted with again, so repeated clicks do
        // not skip pages.
        if (progress.opened()) {
            showPage(player, progress);
            return 1;
        }
        if (!nightAllowed(player, step)) {
            tell(player, step.id().equals("c1_second_night")
                    ? "첫 감시 이후, 다음 날 밤에 다시 돌아와야 해."
                    : "밤이 되면 이 지점에서 다시 확인할 수 있어.");
            return 0;
        }
        // Progress is saved before the kind-specific client message and before dispatch, which
        // receives the step that was current before the call.
        WelveniaChapterProgress.Result result =
                progress.interact(target, isNight(player));
        save(player, progress);
        // Boss steps open the journal, where the fight is started. Puzzles reopen it for the next
        // choice, and WAIT steps print the stay-nearby rule.
        if (step.kind() == WelveniaChapterCatalog.Kind.BOSS) {
            WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.JOURNAL);
        } else if (step.kind() == WelveniaChapterCatalog.Kind.PUZZLE
                && !progress.opened()) {
            showPuzzle(player, step, progress);
        } else if (step.kind() == WelveniaChapterCatalog.Kind.WAIT
                && !progress.opened()) {
            tell(player, "표식에서 8블록 이내 · " + step.waitTicks() / 20 + "초 동안 지켜보자.");
        }
        dispatch(player, progress, step, result);
        return 1;
    }

    /**
     * Reopens the journal so the player can enter the next puzzle choice.
     */
    private static void showPuzzle(
            ServerPlayer player, WelveniaChapterCatalog.Step step,
            WelveniaChapterProgress progress) {
        WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.JOURNAL);
    }

    /**
     * Records one puzzle choice, accepted only during a puzzle step and within 8 blocks of its
     * marker. WRONG_ORDER adds a reminder of the expected order. Like PUZZLE_PROGRESS, it reopens
     * the journal. Completion and rewards go through dispatch.
     */
    public static int candle(ServerPlayer player, String candle) {
        WelveniaChapterProgress progress = load(player);
        if (!ready(player, progress)) return 0;
        WelveniaChapterCatalog.Step step = progress.current();
        if (step == null || step.kind() != WelveniaChapterCatalog.Kind.PUZZLE
                || nearestMarker(player, step.target(), 8.0) == null) return 0;
        WelveniaChapterProgress.Result result =
                progress.choose(step.target(), candle, isNight(player));
        save(player, progress);
        // Erdia gets its own feedback after every choice, whatever the result.
        if (WelveniaErdiaWorld.isErdia(player.level())) {
            WelveniaErdiaWorld.puzzleFeedback(player, progress);
        }
        if (result == WelveniaChapterProgress.Result.WRONG_ORDER) {
            tell(player, step.chapter() == 10
                    ? "정렬이 처음으로 돌아갔다. 중계 기록의 별 → 달 → 해 순서를 떠올려보자."
                    : "장치가 처음으로 돌아갔다. 시계탑에서 본 3시 17분을 떠올려보자.");
        }
        if (result == WelveniaChapterProgress.Result.PUZZLE_PROGRESS
                || result == WelveniaChapterProgress.Result.WRONG_ORDER) {
            showPuzzle(player, step, progress);
        }
        dispatch(player, progress, step, result);
        return result == WelveniaChapterProgress.Result.IGNORED ? 0 : 1;
    }

    /**
     * Right-clicking any entity tagged as a marker is consumed here, so the vanilla interaction
     * does not run. Only the main hand is handled, so one click does not fire the story twice.
     */
    @SubscribeEvent
    public static void entityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (!event.getTarget().getPersistentData().contains(MARKER)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        interactMarker(player, event.getTarget());
    }

    /**
     * A right-clicked block near a marker counts as its clue when it is the marker's anchor, the
     * block above the anchor in story levels, or a dry-village clue hit. NPC markers and
     * dry-village NPC-only markers are skipped because they are clicked directly. The first
     * matching marker consumes the click; otherwise the click proceeds normally.
     */
    @SubscribeEvent
    public static void blockInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        for (Entity entity : player.level().getEntitiesOfClass(Entity.class,
                player.getBoundingBox().inflate(8.0),
                nearby -> nearby.isAlive()
                        && nearby.getPersistentData().contains(MARKER))) {
            boolean clue = anchor(entity).equals(event.getPos())
                    || (WelveniaChapterTravel.story(player.level())
                    && anchor(entity).above().equals(event.getPos()))
                    || WelveniaDryVillageWorld.clueHit(
                    player.level(), entity, event.getPos());
            if (clue && !"NPC".equals(entity.getPersistentData()
                    .getStringOr("ChapterKind", ""))
                    && !WelveniaDryVillageWorld.npcOnly(
                    player.level(), entity)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                interactMarker(player, entity);
                return;
            }
        }
    }

    /**
     * Runs every 10 ticks per player. Progress is left alone while the player is in one of the
     * listed levels and that level's finished check is false. Paused progress counts its pause
     * down and announces when the story can resume. Boss steps enroll the player in nearby fights,
     * and VISIT and WAIT steps report presence and night to tickAt.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 10 != 0) return;
        if (WelveniaSilvermereWorld.isSilvermere(player.level())
                && !WelveniaSilvermereWorld.finished(player.level())) return;
        if (WelveniaHarborWorld.isHarbor(player.level())
                && !WelveniaHarborWorld.finished(player.level())) return;
        if (WelveniaAurelWorld.isAurel(player.level())
                && !WelveniaAurelWorld.finished(player.level())) return;
        if (WelveniaCalionWorld.isCalion(player.level())
                && !WelveniaCalionWorld.finished(player.level())) return;
        if (WelveniaSerneWorld.isSerne(player.level())
                && !WelveniaSerneWorld.finished(player.level())) return;
        if (WelveniaVarhenWorld.isVarhen(player.level())
                && !WelveniaVarhenWorld.finished(player.level())) return;
        if (WelveniaStillmereWorld.isStillmere(player.level())
                && !WelveniaStillmereWorld.finished(player.level())) return;
        WelveniaChapterProgress progress = load(player);
        if (!progress.compatible() || !progress.started() || progress.finished()) return;
        if (progress.paused()) {
            // The pause advances by 10 because this handler runs once every 10 ticks.
            boolean ready = progress.tickPause(10);
            save(player, progress);
            if (ready) {
                WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.UPDATE);
                tell(player, "이야기를 이어갈 수 있어 · H 모험 기록");
            }
            return;
        }
        if (!player.isAlive() || player.isSpectator() || !unlocked(player)) return;
        WelveniaChapterCatalog.Step step = progress.current();
        // Any live entity within 48 blocks whose encounter id equals the current step enrolls this
        // player, so players near a fight join without having to deal damage.
        if (step.kind() == WelveniaChapterCatalog.Kind.BOSS) {
            for (LivingEntity living : player.level().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(48.0),
                    candidate -> candidate.isAlive() && step.id().equals(
                            candidate.getPersistentData().getStringOr(ENCOUNTER, "")))) {
                enroll(living, player);
            }
            return;
        }
        if (step.kind() != WelveniaChapterCatalog.Kind.VISIT
                && step.kind() != WelveniaChapterCatalog.Kind.WAIT) return;
        // WAIT needs the player within 8 blocks of the marker and VISIT within 5. An empty target
        // string tells tickAt the player is away.
        double radius = step.kind() == WelveniaChapterCatalog.Kind.WAIT ? 8.0 : 5.0;
        WelveniaChapterProgress.Result result = progress.tickAt(
                nearestMarker(player, step.target(), radius) == null ? "" : step.target(),
                nightAllowed(player, step) && isNight(player), 10);
        // When the first night watch opens its dialogue, today's day index is stored for the
        // second-night check.
        if (step.id().equals("c1_night_watch")
                && result == WelveniaChapterProgress.Result.OPENED) {
            player.getPersistentData().putLong(FIRST_NIGHT,
                    Math.floorDiv(player.level().getOverworldClockTime(), 24_000L));
        }
        save(player, progress);
        dispatch(player, progress, step, result);
    }

    /**
     * Maps a boss entity to the id used by the catalog and by credit. Lucerina counts only when
     * not an illusion, the astral mob only as a warden, and clock entities only when their kind is
     * a boss. Anything else returns an empty string, which death treats as not a boss.
     */
    static String bossId(LivingEntity entity) {
        if (entity instanceof WelveniaEremiaEntity) return "eremia";
        if (entity instanceof WelveniaNerakhEntity) return "nerakh";
        if (entity instanceof WelveniaWrathEntity) return "wrath_warlord";
        if (entity instanceof WelveniaAstralEntity) return "astral_sentinel";
        if (entity instanceof WelveniaAstralMobEntity mob && mob.isWarden()) {
            return "star_warden";
        }
        if (entity instanceof WelveniaPrideEntity) return "pride_idol";
        if (entity instanceof WelveniaLucerinaEntity lucerina
                && !lucerina.isIllusion()) return "lucerina";
        if (entity instanceof WelveniaLetheiaEntity) return "letheia";
        if (entity instanceof WelveniaBelgrasEntity) return "belgras";
        if (entity instanceof WelveniaGrimosEntity) return "grimos";
        if (entity instanceof WelveniaArteonEntity) return "arteon";
        if (entity instanceof WelveniaVaelithEntity) return "vaelith";
        if (entity instanceof WelveniaIveliaEntity) return "ivelia";
        if (entity instanceof WelveniaClockEntity clock && clock.kind().boss()) {
            return clock.kind().id;
        }
        return "";
    }

    /**
     * True only when this player's membership flag on the entity is set.
     */
    static boolean enrolled(LivingEntity entity, ServerPlayer player) {
        return entity.getPersistentData().getBooleanOr(
                MEMBERS + player.getUUID(), false);
    }

    /**
     * Clears membership by storing false rather than removing the key.
     */
    static void leaveEncounter(LivingEntity entity, ServerPlayer player) {
        entity.getPersistentData().putBoolean(
                MEMBERS + player.getUUID(), false);
    }

    /**
     * Marks the player as a fight member only when their current step is the boss step named by
     * the entity's encounter tag, they are alive and not spectating, they are in the same level
     * within 48 blocks, and the retry rules do not block them. Progress is loaded fresh, so
     * offering enrollment to a player on another step does nothing.
     */
    private static void enroll(LivingEntity entity, ServerPlayer player) {
        WelveniaChapterProgress progress = load(player);
        WelveniaChapterCatalog.Step step = progress.current();
        if (!progress.compatible() || step == null
                || step.kind() != WelveniaChapterCatalog.Kind.BOSS
                || player.isSpectator() || !player.isAlive()
                || player.level() != entity.level()
                || player.distanceToSqr(entity) > 48.0 * 48.0
                || !step.id().equals(entity.getPersistentData()
                .getStringOr(ENCOUNTER, ""))
                || WelveniaBossRetry.blockedMember(player, entity)) return;
        entity.getPersistentData().putBoolean(MEMBERS + player.getUUID(), true);
    }

    /**
     * Any hit that takes health from an encounter entity enrolls the attacking player, subject to
     * enroll's checks.
     */
    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() > 0.0F
                && event.getEntity().getPersistentData().contains(ENCOUNTER)
                && event.getSource().getEntity() instanceof ServerPlayer player) {
            enroll(event.getEntity(), player);
        }
    }

    /**
     * LOWEST priority lets other handlers cancel the death first, and a cancelled death is
     * ignored. Credit needs a known boss id, an encounter tag naming a catalog step whose kind is
     * BOSS and whose boss matches, and no earlier credit. CREDITED is set before any player is
     * processed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.isCanceled()
                || !(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity entity = event.getEntity();
        CompoundTag tag = entity.getPersistentData();
        String bossId = bossId(entity);
        String stepId = tag.getStringOr(ENCOUNTER, "");
        if (bossId.isEmpty() || WelveniaChapterCatalog.index(stepId) < 0
                || tag.getBooleanOr(CREDITED, false)) return;
        WelveniaChapterCatalog.Step bossStep =
                WelveniaChapterCatalog.STEPS.get(WelveniaChapterCatalog.index(stepId));
        if (bossStep.kind() != WelveniaChapterCatalog.Kind.BOSS
                || !WelveniaChapterCatalog.bossFor(bossStep).equals(bossId)) return;
        tag.putBoolean(CREDITED, true);
        // Ticks of the post-fight pause passed to defeat. Bosses listed with 0 get no pause, and
        // any unlisted boss uses the demon boss story's duration.
        int pause = switch (bossId) {
            case "lucerina" -> WelveniaLucerinaStory.duration(4);
            case "letheia" -> WelveniaLetheiaStory.duration(4);
            case "arteon" -> WelveniaArteonStory.duration(4);
            case "vaelith", "eoran", "clockwork_warden", "pride_idol", "star_warden",
                 "astral_sentinel", "wrath_warlord", "eremia" -> 0;
            case "ivelia" -> WelveniaIveliaStory.duration(2);
            default -> WelveniaDemonBossStory.duration(4);
        };
        // Each player in the level is first offered enrollment, then credited only when still on
        // this step, alive, not spectating, within 64 blocks and a member. Enrollment reaches only
        // 48 blocks, so a member who joined earlier and drifted to 60 blocks is still credited.
        for (ServerPlayer player : level.players()) {
            enroll(entity, player);
            WelveniaChapterProgress progress = load(player);
            WelveniaChapterCatalog.Step current = progress.current();
            if (current == null || !current.id().equals(stepId) || !player.isAlive()
                    || player.isSpectator() || player.distanceToSqr(entity) > 64.0 * 64.0
                    || !tag.getBooleanOr(MEMBERS + player.getUUID(), false)) continue;
            WelveniaChapterProgress.Result result = progress.defeat(bossId, pause);
            save(player, progress);
            // The level changes below run once for each player whose defeat was not IGNORED.
            if (result != WelveniaChapterProgress.Result.IGNORED) {
                tell(player, "보스전 완료 · 마지막 장면이 끝나면 다음 단서를 확인하자.");
                if (bossId.equals("eremia")
                        && WelveniaStillmereWorld.isStillmere(level)) {
                    WelveniaStillmereWorld.liberate(level);
                }
                if (bossId.equals("letheia") && WelveniaErdiaWorld.isErdia(level)) {
                    WelveniaErdiaWorld.awaken(level);
                }
                if (bossId.equals("belgras") && WelveniaDryVillageWorld.isDryVillage(level)) {
                    WelveniaDryVillageWorld.liberate(level);
                }
                if (bossId.equals("grimos") && WelveniaKingdomWorld.isKingdom(level)) {
                    WelveniaKingdomWorld.flag(level, 1);
                }
                if (bossId.equals("arteon") && WelveniaKingdomWorld.isKingdom(level)) {
                    WelveniaKingdomWorld.flag(level, 16);
                }
                if (bossId.equals("ivelia") && WelveniaHarborWorld.isHarbor(level)) {
                    WelveniaHarborWorld.reconcile(level, progress);
                }
                WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.UPDATE);
            }
        }
    }

    /**
     * Public entry that starts or joins the current boss fight without retry handling.
     */
    public static int encounter(ServerPlayer player) {
        return encounter(player, false);
    }

    static int retryEncounter(ServerPlayer player) {
        return encounter(player, true);
    }

    /**
     * Starts or joins the boss fight of the current step. After the readiness gates, the player
     * must stand inside the arena for the step's chapter, and a marker for the step must be within
     * 48 blocks. A running fight tied to that marker within 96 blocks is joined; otherwise a new
     * boss spawns at the marker's anchor. Returns 1 when joined or spawned and 0 on every refusal.
     */
    private static int encounter(ServerPlayer player, boolean retry) {
        if (!WelveniaSilvermereWorld.interactionReady(player)
                || !WelveniaHarborWorld.interactionReady(player)
                || !WelveniaAurelWorld.interactionReady(player)
                || !WelveniaCalionWorld.interactionReady(player)
                || !WelveniaSerneWorld.interactionReady(player)
                || !WelveniaVarhenWorld.interactionReady(player)
                || !WelveniaStillmereWorld.interactionReady(player)) return 0;
        WelveniaChapterProgress progress = load(player);
        if (!ready(player, progress)) return 0;
        WelveniaChapterCatalog.Step step = progress.current();
        if (step == null || step.kind() != WelveniaChapterCatalog.Kind.BOSS) {
            tell(player, "현재 보스전 단계가 아니야.");
            return 0;
        }
        if (WelveniaVillageWorld.isVillage(player.level())
                && step.id().equals("c1_boss")
                && !WelveniaVillageLayout.insideArena(
                player.getX(), player.getY(), player.getZ())) {
            tell(player, "여관 안쪽 전투실로 들어가줘.");
            return 0;
        }
        if (WelveniaErdiaWorld.isErdia(player.level())
                && step.id().equals("c2_boss")
                && !WelveniaErdiaLayout.insideArena(
                player.getX(), player.getY(), player.getZ())) {
            tell(player, "교회 지하 성소 안쪽으로 들어가줘.");
            return 0;
        }
        if (WelveniaDryVillageWorld.isDryVillage(player.level())
                && step.id().equals("c3_boss")
                && !WelveniaDryVillageLayout.insideArena(
                player.getX(), player.getY(), player.getZ())) {
            tell(player, "저택 지하 생명 저장고의 전투 구역으로 들어가줘.");
            return 0;
        }
        // Kingdom arenas are chosen by the chapter's boss, which covers both chapters four and
        // five.
        if (WelveniaKingdomWorld.isKingdom(player.level())
                && step.chapter() >= 4 && !WelveniaKingdomLayout.arena(
                WelveniaChapterCatalog.chapter(step.chapter()).boss(),
                player.getX(), player.getY(), player.getZ())) {
            tell(player, "빛나는 전투 구역 안으로 들어가줘.");
            return 0;
        }
        if (step.chapter() == 6 && (!WelveniaSilvermereWorld.isSilvermere(player.level())
                || !WelveniaSilvermereLayout.arena(
                player.getX(), player.getY(), player.getZ()))) {
            tell(player, "회랑 안쪽의 큰 빛나는 원으로 들어가줘.");
            return 0;
        }
        if (step.chapter() == 7 && (!WelveniaHarborWorld.isHarbor(player.level())
                || !WelveniaHarborLayout.arena(
                player.getX(), player.getY(), player.getZ()))) {
            tell(player, "추방자의 항구 성당 안쪽의 원형 성소로 걸어 들어가줘.");
            return 0;
        }
        if (step.chapter() == 8 && (!WelveniaAurelWorld.isAurel(player.level())
                || !WelveniaAurelLayout.arena(WelveniaChapterCatalog.bossFor(step), player.getX(),
                player.getY(), player.getZ()))) {
            tell(player, "아우렐의 해당 전투 구역으로 걸어 들어가줘.");
            return 0;
        }
        if (step.chapter() == 9 && (!WelveniaCalionWorld.isCalion(player.level())
                || !WelveniaCalionLayout.arena(player.getX(), player.getY(), player.getZ()))) {
            tell(player, "백색 대성당의 안쪽 성소로 걸어 들어가줘.");
            return 0;
        }
        if (step.chapter() == 10 && (!WelveniaSerneWorld.isSerne(player.level())
                || !WelveniaSerneLayout.arena(WelveniaChapterCatalog.bossFor(step), player.getX(),
                player.getY(), player.getZ()))) {
            tell(player, "세르네의 해당 전투 구역 안으로 걸어 들어가줘.");
            return 0;
        }
        if (step.chapter() == 11
                && (!WelveniaVarhenWorld.isVarhen(
                        player.level())
                || !WelveniaVarhenLayout.arena(
                WelveniaChapterCatalog.bossFor(step),
                player.getX(), player.getY(), player.getZ()))) {
            tell(player, "연결교 너머의 잿불 전쟁터 안으로 걸어 들어가줘.");
            return 0;
        }
        if (step.chapter() == 12
                && (!WelveniaStillmereWorld.isStillmere(
                        player.level())
                || !WelveniaStillmereLayout.arena(
                WelveniaChapterCatalog.bossFor(step),
                player.getX(), player.getY(), player.getZ()))) {
            tell(player, "고요의 마을 북쪽 예배당 입구로 걸어 들어가줘.");
            return 0;
        }
        Entity marker = nearestMarker(player, step.target(), 48.0);
        if (marker == null) {
            tell(player, "해당 보스의 전투 지점으로 이동해줘.");
            return 0;
        }
        // The retry helper can veto the attempt; a true result ends it here.
        if (WelveniaBossRetry.guard(player, marker, step, retry)) return 0;
        // The marker UUID identifies the site, so two markers for the same step run separate
        // fights.
        String site = marker.getUUID().toString();
        for (LivingEntity existing : player.level().getEntitiesOfClass(LivingEntity.class,
                marker.getBoundingBox().inflate(96.0),
                candidate -> candidate.isAlive()
                        && step.id().equals(candidate.getPersistentData()
                        .getStringOr(ENCOUNTER, ""))
                        && site.equals(candidate.getPersistentData()
                        .getStringOr(SITE, "")))) {
            // Narrows the cube query to a 96-block sphere around the marker.
            if (existing.distanceToSqr(marker) > 96.0 * 96.0) continue;
            WelveniaBossRetry.storyStarted(player, marker, step.id());
            enroll(existing, player);
            // Joining also records the story start for this player and returns before any spawn.
            tell(player, "진행 중인 보스전에 참여했어.");
            return 1;
        }
        ServerLevel level = player.level();
        // The boss type comes from the step's catalog boss id; an id without a case throws instead
        // of returning a boss.
        LivingEntity boss = switch (WelveniaChapterCatalog.bossFor(step)) {
            case "lucerina" ->
                    new WelveniaLucerinaEntity((EntityType)
                            Welvenia.LUCERINA_ENTITY.get(), level);
            case "letheia" ->
                    new WelveniaLetheiaEntity((EntityType)
                            Welvenia.LETHEIA_ENTITY.get(), level);
            case "belgras" ->
                    new WelveniaBelgrasEntity((EntityType)
                            Welvenia.BELGRAS_ENTITY.get(), level);
            case "grimos" ->
                    new WelveniaGrimosEntity((EntityType)
                            Welvenia.GRIMOS_ENTITY.get(), level);
            case "arteon" ->
                    new WelveniaArteonEntity((EntityType)
                            Welvenia.ARTEON_ENTITY.get(), level);
            case "vaelith" ->
                    new WelveniaVaelithEntity((EntityType)
                            Welvenia.VAELITH_ENTITY.get(), level);
            case "ivelia" ->
                    new WelveniaIveliaEntity((EntityType)
                            Welvenia.IVELIA_ENTITY.get(), level);
            case "clockwork_warden" ->
                    new WelveniaClockEntity(WelveniaClockContent.type(
                            WelveniaClockRoster.WARDEN), level);
            case "eoran" ->
                    new WelveniaClockEntity(WelveniaClockContent.type(
                            WelveniaClockRoster.EORAN), level);
            case "pride_idol" ->
                    new WelveniaPrideEntity((EntityType)
                            WelveniaPrideContent.IDOL.get(), level);
            case "star_warden" ->
                    new WelveniaAstralMobEntity((EntityType)
                            WelveniaAstralMobsContent.WARDEN.get(), level);
            case "astral_sentinel" ->
                    new WelveniaAstralEntity((EntityType)
                            WelveniaAstralContent.SENTINEL.get(), level);
            case "eremia" ->
                    new WelveniaEremiaEntity((EntityType)
                            WelveniaEremiaContent.EREMIA.get(), level);
            case "wrath_warlord" ->
                    new WelveniaWrathEntity((EntityType)
                            WelveniaWrathContent.WARLORD.get(), level);
            default -> throw new IllegalStateException("Unknown chapter boss");
        };
        BlockPos position = anchor(marker);
        // The boss is centred on the anchor block horizontally, with its feet at the anchor's Y.
        boss.setPos(position.getX() + 0.5, position.getY(), position.getZ() + 0.5);
        // Collision is checked before tagging and adding, so a blocked site spawns nothing and
        // leaves no half-tagged entity.
        if (!level.noCollision(boss)) {
            tell(player, "보스가 들어설 공간이 부족해. 전투 지점을 확인해줘.");
            return 0;
        }
        // Tags are written before addFreshEntity, so they are present from the boss's first tick
        // in the level.
        boss.getPersistentData().putString(ENCOUNTER, step.id());
        boss.getPersistentData().putString(SITE, site);
        if (!level.addFreshEntity(boss)) {
            tell(player, "보스 소환이 허용되지 않았어. 다시 시도할 수 있어.");
            return 0;
        }
        WelveniaBossRetry.storyStarted(player, marker, step.id());
        // Every player in the level is offered enrollment; enroll keeps only those on this step
        // within 48 blocks.
        for (ServerPlayer summonedBeside : level.players()) {
            enroll(boss, summonedBeside);
        }
        // Bosses with an introduction scene start it for the summoning player.
        if (boss instanceof WelveniaIveliaEntity ivelia) {
            ivelia.beginIntroduction(player);
        }
        if (boss instanceof WelveniaClockEntity clock
                && clock.kind() == WelveniaClockRoster.EORAN) {
            clock.beginIntroduction(player);
        }
        if (boss instanceof WelveniaPrideEntity pride) {
            pride.beginIntroduction(player);
        }
        if (boss instanceof WelveniaAstralEntity astral) {
            astral.beginIntroduction(player);
        }
        if (boss instanceof WelveniaWrathEntity wrath) {
            wrath.beginIntroduction(player);
        }
        if (boss instanceof WelveniaEremiaEntity eremia) {
            eremia.beginIntroduction(player);
        }
        tell(player, WelveniaChapterCatalog.chapter(step.chapter()).title() + " · 보스전 시작");
        return 1;
    }

    /**
     * Called when Ivelia's scene ends for a player. Only a credited c7_boss entity and a member
     * player qualify. If that player is paused on c7_reclaimed, the pause countdown advances by
     * 1200 ticks at once, then progress is saved and the client updated.
     */
    static void iveliaSceneEnded(WelveniaIveliaEntity entity,
                                 ServerPlayer player) {
        CompoundTag tag = entity.getPersistentData();
        if (!tag.getStringOr(ENCOUNTER, "").equals("c7_boss")
                || !tag.getBooleanOr(CREDITED, false)
                || !tag.getBooleanOr(MEMBERS + player.getUUID(),
                false)) return;
        WelveniaChapterProgress progress = load(player);
        if (progress.current() != null
                && progress.current().id().equals("c7_reclaimed")
                && progress.paused()) {
            progress.tickPause(1200);
            save(player, progress);
            WelveniaChapterNetwork.send(
                    player, WelveniaChapterNetwork.UPDATE);
        }
    }

    /**
     * Places a marker and, for clue targets, a lectern when the block is air.
     */
    static Entity createMarker(ServerLevel level, WelveniaChapterCatalog.Target target,
                               BlockPos position) {
        return createMarker(level, target, position, true);
    }

    /**
     * NPC targets become a persistent village NPC with the role for the target id. Every other
     * kind becomes an invisible, gravity-free marker armor stand. Both are invulnerable, silent
     * and named with the target label, and they carry the target id, kind and anchor coordinates
     * in persistent data. Returns null when the entity cannot be created or added.
     */
    static Entity createMarker(ServerLevel level,
                               WelveniaChapterCatalog.Target target,
                               BlockPos position, boolean replaceBlock) {
        Entity entity;
        if (target.kind().equals("NPC")) {
            WelveniaVillageNpcEntity npc =
                    Welvenia.VILLAGE_NPC_ENTITY.get().create(
                            level, EntitySpawnReason.COMMAND);
            if (npc == null) return null;
            npc.role(WelveniaVillageNpcEntity.roleFor(target.id()));
            npc.setNoAi(false);
            npc.setPersistenceRequired();
            entity = npc;
        } else {
            ArmorStand stand = EntityTypes.ARMOR_STAND.create(
                    level, EntitySpawnReason.COMMAND);
            if (stand == null) return null;
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("Marker", true);
            tag.putBoolean("Invisible", true);
            tag.putBoolean("NoGravity", true);
            stand.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), tag));
            entity = stand;
            if (replaceBlock && target.kind().equals("CLUE")
                    && level.getBlockState(position).isAir()) {
                // Flag 3 notifies neighbours and sends the change to clients. Only air is
                // replaced, so existing blocks are kept.
                level.setBlock(position, Blocks.LECTERN.defaultBlockState(), 3);
            }
        }
        // Non-NPC markers sit one block above the anchor, over the clue block, while the stored
        // ChapterY keeps the anchor itself.
        entity.setPos(position.getX() + 0.5, position.getY()
                + (target.kind().equals("NPC") ? 0 : 1), position.getZ() + 0.5);
        entity.setInvulnerable(true);
        entity.setSilent(true);
        entity.setCustomName(WelveniaText.component(target.label()));
        entity.setCustomNameVisible(true);
        CompoundTag tag = entity.getPersistentData();
        tag.putString(MARKER, target.id());
        tag.putString("ChapterKind", target.kind());
        tag.putInt("ChapterX", position.getX());
        tag.putInt("ChapterY", position.getY());
        tag.putInt("ChapterZ", position.getZ());
        return level.addFreshEntity(entity) ? entity : null;
    }

    /**
     * Places a marker three blocks ahead of the player on the horizontal plane. Looking straight
     * up or down leaves almost no horizontal part, so +Z is used instead. For example, standing at
     * (10.2, 64, 5.7) facing east gives the raw point (13.2, 64, 5.7) and the block (13, 64, 5). A
     * duplicate at the same anchor within 8 blocks is refused.
     */
    public static int bind(ServerPlayer player, String target) {
        WelveniaChapterCatalog.Target data = WelveniaChapterCatalog.TARGET_BY_ID.get(target);
        if (data == null) return 0;
        Vec3 facing = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (facing.lengthSqr() < 0.001) facing = new Vec3(0.0, 0.0, 1.0);
        facing = facing.normalize();
        Vec3 raw = player.position().add(facing.scale(3.0));
        // Flooring keeps negative coordinates correct; a plain cast would turn -0.5 into 0 instead
        // of -1.
        BlockPos position = new BlockPos((int) Math.floor(raw.x), (int) Math.floor(raw.y),
                (int) Math.floor(raw.z));
        for (Entity entity : player.level().getEntitiesOfClass(Entity.class,
                player.getBoundingBox().inflate(8.0),
                nearby -> target.equals(nearby.getPersistentData().getStringOr(MARKER, "")))) {
            if (anchor(entity).equals(position)) {
                tell(player, "이미 이곳에 같은 이야기 지점이 있어.");
                return 0;
            }
        }
        // The block above the anchor must be air, because non-NPC markers stand there.
        if (!player.level().getBlockState(position.above()).isAir()) {
            tell(player, "이야기 지점 위에 공간이 필요해.");
            return 0;
        }
        if (createMarker(player.level(), data, position) == null) return 0;
        tell(player, data.label() + " 배치 완료 · "
                + position.getX() + " / " + position.getY() + " / " + position.getZ());
        return 1;
    }

    /**
     * Discards every marker for the target within 8 blocks and reports the count. Blocks placed
     * with a marker, such as lecterns, remain.
     */
    public static int unbind(ServerPlayer player, String target) {
        int removed = 0;
        for (Entity entity : player.level().getEntitiesOfClass(Entity.class,
                player.getBoundingBox().inflate(8.0),
                nearby -> target.equals(nearby.getPersistentData().getStringOr(MARKER, "")))) {
            if (player.distanceToSqr(entity) <= 64.0) {
                entity.discard();
                removed++;
            }
        }
        tell(player, "주변의 이야기 표식 " + removed + "개를 제거했어. 배경 블록은 그대로야.");
        return removed;
    }

    /**
     * Removes only the progress compound and the first-night day. Reward flags stay, so replaying
     * the campaign does not pay the same steps again.
     */
    public static int reset(ServerPlayer player) {
        player.getPersistentData().remove(SAVE);
        player.getPersistentData().remove(FIRST_NIGHT);
        tell(player, "이 플레이어의 챕터 진행을 초기화했어.");
        WelveniaChapterNetwork.send(player, WelveniaChapterNetwork.UPDATE);
        return 1;
    }

    /**
     * Lists each catalog target of the given chapter as id and label. A chapter with no targets
     * lists nothing but still returns 1.
     */
    public static int targets(ServerPlayer player, int chapter) {
        for (WelveniaChapterCatalog.Target target : WelveniaChapterCatalog.TARGETS) {
            if (target.chapter() != chapter) continue;
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(target.id()
                    + " · " + target.label()).withStyle(net.minecraft.ChatFormatting.GRAY)));
        }
        return 1;
    }
}
