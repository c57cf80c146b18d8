/*
 * Builds the story's fixed data once, when the class initializes, as unmodifiable lists: chapters,
 * interaction targets, ordered main-quest steps and side quests. Steps point to targets by target
 * id and to chapters by chapter number. The static block runs after every list exists, builds an
 * id lookup for targets, and rejects the data if a target id or step id repeats, a step names an
 * unknown target, or step chapters go backwards or skip one. chapter() and bossFor() turn a step's
 * chapter number into chapter data, and index() turns a step id into its list position, which
 * callers can treat as story progress.
 */
package org.welvenia.welvenia;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * This class is the static story data for all chapters: chapters, interaction targets, ordered
 * main-quest steps and side quests. Chapters 1 to 5 are written out here, and chapters 6 to 12 are
 * appended from their own catalogs. The static block checks the combined data when the class
 * loads.
 */
public final class WelveniaChapterCatalog {
    /**
     * Private and empty so the class is only used through its static members.
     */
    private WelveniaChapterCatalog() {
    }

    /**
     * Step kind, which decides how a step is completed. In the steps listed here, WAIT steps carry
     * a night flag and a tick count, the one PUZZLE step carries an input sequence, and each BOSS
     * step points at a target whose kind is ARENA.
     */
    public enum Kind { TALK, INVESTIGATE, VISIT, WAIT, PUZZLE, BOSS }
    /**
     * One chapter per entry. Here boss is an id string that the arena target reuses as a prefix
     * (lucerina and lucerina_arena), and bossFor returns it for single-boss chapters. arc and
     * ending are display text.
     */
    public record Chapter(int number, String title, String region, String boss, String arc, String ending) { }
    /**
     * An interaction point owned by one chapter. kind is a plain String rather than Kind; the
     * entries written here use NPC, CLUE and ARENA. The id is the key for TARGET_BY_ID and for
     * Step.target.
     */
    public record Target(String id, int chapter, String label, String kind) { }
    /**
     * One main-quest step. target must be a TARGETS id, and the static block checks this. Each
     * lines entry joins a speaker label and its text with '|', as in "이장|사람들이…". waitTicks matches
     * the objective text: 100 for a five-second watch and 60 for a three-second one, so 20 per
     * second. sequence is empty unless the step is a puzzle, as in c2_candles with 3, 1, 7.
     */
    public record Step(String id, int chapter, Kind kind, String target, String objective, List<String> lines, boolean night, int waitTicks, List<String> sequence) { }
    /**
     * A side quest unlocked by chapter progress. afterBoss is either empty or a boss id from
     * CHAPTERS, for example sq11 uses letheia, the chapter 2 boss. afterAct is set only on sq23.
     * The static block does not check side quests against chapters or bosses.
     */
    public record SideQuest(String id, String title, int minimumChapter, String afterBoss, boolean afterAct, String discovery) { }

    /**
     * Chapters 6 to 12 must be appended in this order, because chapter(n) reads by position.
     */
    public static final List<Chapter> CHAPTERS = Stream.concat(List.of(
            new Chapter(1, "사라져버린 여인들을 찾아라", "시작 마을 · 외딴 여관", "lucerina", "실종 사건을 조사하다 악마의 거래와 붙잡힌 영혼을 발견한다.", "영혼들이 풀려나지만 루세리나가 알아본 영혼의 정체는 밝혀지지 않는다."),
            new Chapter(2, "멈춰버린 마을", "에르디아 · 교회 지하 성소", "letheia", "시간이 멈춘 듯한 마을에서 주민들이 꿈에 붙잡혀 있음을 알아낸다.", "꿈의 속박이 풀리고 마을이 깨어난다. 악마들은 같은 영혼을 알아보기 시작한다."),
            new Chapter(3, "생명을 빼앗는 자", "메마른 마을 · 벨그라스의 저택", "belgras", "공물과 채무를 빌미로 빼앗긴 사람들을 따라 생명 저장고에 도달한다.", "붉은 수정의 힘이 꺼지고 감옥의 주민들이 가족에게 돌아간다."),
            new Chapter(4, "왕국을 뒤덮는 탐욕의 그림자", "아르카디아 · 왕실 창고 · 숲의 동굴", "grimos", "사라지는 식량의 흔적을 따라 무엇이든 삼키는 악마의 둥지를 찾는다.", "식량 운송이 재개되지만 왕궁에서는 모험가의 영혼을 조사하고 있다."),
            new Chapter(5, "왕국의 숨겨진 진실", "아르카디아 왕궁 · 금지된 기록보관소", "arteon", "왕궁이 감춘 전쟁과 천계의 기록을 찾다가 마지막 왕명을 지키는 기사를 만난다.", "부서진 천사의 깃털을 쥔 모험가는 자신의 정체를 직접 찾기로 결심한다. 답은 아직 없다."))
            .stream(),
            List.of(WelveniaChapterSixCatalog.CHAPTER,
                    WelveniaChapterSevenCatalog.CHAPTER,
                    WelveniaChapterEightCatalog.CHAPTER,
                    WelveniaChapterNineCatalog.CHAPTER,
                    WelveniaChapterTenCatalog.CHAPTER,
                    WelveniaChapterElevenCatalog.CHAPTER,
                    WelveniaChapterTwelveCatalog.CHAPTER).stream()).toList();
    /**
     * Target ids must stay unique across this list and the seven appended catalogs, or class
     * loading fails.
     */
    public static final List<Target> TARGETS = Stream.concat(List.of(
            new Target("village_elder", 1, "마을 이장", "NPC"),
            new Target("inn_entrance", 1, "외딴 여관 입구", "CLUE"),
            new Target("innkeeper", 1, "여관 주인", "NPC"),
            new Target("inn_tracks", 1, "여관 뒷문 · 바퀴 자국", "CLUE"),
            new Target("inn_pendant", 1, "검게 변색된 목걸이", "CLUE"),
            new Target("inn_watch", 1, "여관 감시 지점", "CLUE"),
            new Target("forest_trade", 1, "숲속 거래 흔적", "CLUE"),
            new Target("lucerina_arena", 1, "루세리나 · 여관 전투 지점", "ARENA"),
            new Target("freed_souls", 1, "해방된 영혼의 흔적", "CLUE"),
            new Target("erdia_gate", 2, "에르디아 입구", "CLUE"),
            new Target("erdia_clock", 2, "시계탑 · 3시 17분", "CLUE"),
            new Target("erdia_well", 2, "멈춘 우물의 물방울", "CLUE"),
            new Target("erdia_guard", 2, "에르디아 경비대장", "NPC"),
            new Target("church_rune", 2, "교회 · 검은 마법진", "CLUE"),
            new Target("church_candles", 2, "교회 촛대 장치", "CLUE"),
            new Target("dream_sanctum", 2, "꿈을 묶는 지하 성소", "CLUE"),
            new Target("letheia_arena", 2, "레테아 · 꿈의 성소", "ARENA"),
            new Target("erdia_oldman", 2, "꿈에서 깨어난 노인", "NPC"),
            new Target("dry_village_gate", 3, "메마른 마을 입구", "CLUE"),
            new Target("dry_merchant", 3, "빈 상점의 상인", "NPC"),
            new Target("tribute_house", 3, "공물을 빼앗긴 집", "CLUE"),
            new Target("dry_elder", 3, "메마른 마을의 노인", "NPC"),
            new Target("tribute_cart", 3, "철창을 실은 공물 수레", "CLUE"),
            new Target("mansion_entrance", 3, "벨그라스의 저택 입구", "CLUE"),
            new Target("prisoner", 3, "저택 감옥의 주민", "NPC"),
            new Target("life_store", 3, "붉은 생명 저장고", "CLUE"),
            new Target("belgras_arena", 3, "벨그라스 · 생명 저장고", "ARENA"),
            new Target("royal_convoy", 4, "왕국 식량 수송대", "CLUE"),
            new Target("convoy_soldier", 4, "식량 수송대 병사", "NPC"),
            new Target("arcadia_gate", 4, "아르카디아 성문", "CLUE"),
            new Target("food_store", 4, "왕실 식량창고의 발톱 자국", "CLUE"),
            new Target("devoured_forest", 4, "뽑힌 나무와 부서진 마차", "CLUE"),
            new Target("grimos_nest", 4, "그리모스의 둥지 입구", "CLUE"),
            new Target("grimos_arena", 4, "그리모스 · 동굴 공동", "ARENA"),
            new Target("arcadia_soldier", 4, "아르카디아 병사", "NPC"),
            new Target("royal_messenger", 5, "왕실 병사", "NPC"),
            new Target("palace_reception", 5, "왕궁 응접실", "CLUE"),
            new Target("royal_noble", 5, "고위 귀족", "NPC"),
            new Target("palace_soldier", 5, "오래된 전쟁을 들은 병사", "NPC"),
            new Target("palace_library", 5, "왕궁 도서관의 빈 서가", "CLUE"),
            new Target("royal_librarian", 5, "왕궁 사서", "NPC"),
            new Target("palace_watch", 5, "왕궁 야간 잠입 지점", "CLUE"),
            new Target("royal_key", 5, "왕실 문양의 오래된 열쇠", "CLUE"),
            new Target("hidden_lever", 5, "숨겨진 레버", "CLUE"),
            new Target("forbidden_archive", 5, "금지된 기록보관소", "CLUE"),
            new Target("exile_record", 5, "천계 추방 사건 기록", "CLUE"),
            new Target("arteon_arena", 5, "아르테온 · 기록보관소", "ARENA"),
            new Target("broken_feather", 5, "부서진 천사의 깃털이 남은 자리", "CLUE"),
            new Target("unnamed_knight", 5, "이름을 밝히지 않은 왕국 기사", "NPC"),
            new Target("palace_outlook", 5, "밤의 왕궁을 바라보는 길", "CLUE")).stream(),
            List.of(WelveniaChapterSixCatalog.TARGETS, WelveniaChapterSevenCatalog.TARGETS, WelveniaChapterEightCatalog.TARGETS,
                    WelveniaChapterNineCatalog.TARGETS, WelveniaChapterTenCatalog.TARGETS, WelveniaChapterElevenCatalog.TARGETS,
                    WelveniaChapterTwelveCatalog.TARGETS).stream().flatMap(List::stream)).toList();
    /**
     * List order is story order, and index() returns these positions. A step id must appear once,
     * but a target may serve several steps. In chapter 1, village_elder is used by
     * c1_elder_request, c1_report and c1_farewell, and inn_watch by both night waits. Chapters 6
     * to 12 are appended after c5_epilogue in catalog order, so their chapter numbers must
     * continue from 5 without gaps.
     */
    public static final List<Step> STEPS = Stream.concat(List.of(
            new Step("c1_elder_request", 1, Kind.TALK, "village_elder", "마을 이장의 실종 사건 의뢰를 듣는다.",
                    List.of("이장|사람들이 사라지고 있어. 전부 마을 외곽의 여관에 묵었던 사람들이야.",
                            "플레이어|제가 조사해보겠습니다. 아직 살아 있는 사람이 있을지도 모르니까요."), false, 0, List.of()),
            new Step("c1_visit_inn", 1, Kind.VISIT, "inn_entrance", "마을 외곽의 여관을 찾아간다.", List.of(), false, 0, List.of()),
            new Step("c1_innkeeper", 1, Kind.TALK, "innkeeper", "여관 주인에게 실종자에 대해 묻는다.",
                    List.of("플레이어|최근 여기서 사람들이 사라지고 있다고 들었습니다.",
                            "여관 주인|모른다고 했잖소. 영업 방해하지 말고 나가시오.",
                            "플레이어|……수상한데."), false, 0, List.of()),
            new Step("c1_tracks", 1, Kind.INVESTIGATE, "inn_tracks", "여관 뒷문의 마차 바퀴 자국을 조사한다.",
                    List.of("기록|새로 생긴 바퀴 자국은 여관 뒷문에서 숲으로 이어진다. 일정 지점부터 흔적이 사라져 있다.",
                            "플레이어|평범한 납치는 아닌 것 같은데."), false, 0, List.of()),
            new Step("c1_pendant", 1, Kind.INVESTIGATE, "inn_pendant", "풀숲에서 실종자의 목걸이를 찾는다.",
                    List.of("기록|여성용 목걸이 일부가 검게 변색되어 있다. 손에 쥐자 불길한 기운이 느껴진다.",
                            "플레이어|이건……."), false, 0, List.of()),
            new Step("c1_night_watch", 1, Kind.WAIT, "inn_watch", "밤에 여관 감시 지점에서 5초 동안 기다린다.",
                    List.of("기록|여관 창문의 불이 꺼지고, 주인이 자루 두 개를 실은 수레를 끌고 나왔다."), true, 100, List.of()),
            new Step("c1_trade", 1, Kind.INVESTIGATE, "forest_trade", "폐허에서 여관 주인과 악마의 거래를 목격한다.",
                    List.of("여관 주인|약속대로 두 명입니다.", "???|어제도 둘. 오늘도 둘. 난 원하는 걸 받고, 아저씨는 원하는 걸 얻고.",
                            "플레이어|악마와 거래하고 있었던 건가."), true, 0, List.of()),
            new Step("c1_report", 1, Kind.TALK, "village_elder", "이장에게 거래를 보고하고 수호 부적의 단서를 받는다.",
                    List.of("플레이어|여관 주인이 사람들을 악마에게 넘기고 있습니다.",
                            "이장|악마는 평범한 몬스터가 아닐세. 그래도 가겠다면 이 오래된 수호 부적을 가지고 가게.",
                            "플레이어|살아 있다면 구하고, 이미 죽었다면 적어도 끝내줘야죠."), false, 0, List.of()),
            new Step("c1_second_night", 1, Kind.WAIT, "inn_watch", "두 번째 밤의 여관으로 돌아가 3초 동안 상황을 살핀다.",
                    List.of("기록|여관의 불은 꺼졌고 손님과 주인이 보이지 않는다. 안쪽에서 웃음소리가 들린다."), true, 60, List.of()),
            new Step("c1_boss", 1, Kind.BOSS, "lucerina_arena", "색욕의 악마 루세리나를 쓰러뜨린다.", List.of(), false, 0, List.of()),
            new Step("c1_souls", 1, Kind.INVESTIGATE, "freed_souls", "여관에 남은 영혼의 흔적을 확인한다.",
                    List.of("기록|루세리나의 속박이 사라진다. 붙잡혔던 영혼들이 마지막 빛을 남기고 떠난다.",
                            "플레이어|내 영혼에 대체 뭘 본 거지?"), false, 0, List.of()),
            new Step("c1_farewell", 1, Kind.TALK, "village_elder", "이장에게 사건의 결말을 전하고 여행을 계속한다.",
                    List.of("기록|다음 날, 플레이어는 마을을 떠난다. 이장은 멀리서 손을 흔든다.",
                            "기록|다른 마을에는 검은 안개가 퍼지고 있다. 모든 것이 멈춘 채 잠들어 있다."), false, 0, List.of()),
            new Step("c2_enter", 2, Kind.VISIT, "erdia_gate", "에르디아의 멈춘 거리에 들어간다.", List.of(), false, 0, List.of()),
            new Step("c2_clock", 2, Kind.INVESTIGATE, "erdia_clock", "3시 17분에 멈춘 시계탑을 조사한다.",
                    List.of("기록|중앙 시계탑은 3시 17분에 멈췄다. 주민들은 숨을 쉬지만 깨어나지 않고 희미하게 웃고 있다.",
                            "플레이어|죽은 건 아닌데……."), false, 0, List.of()),
            new Step("c2_well", 2, Kind.INVESTIGATE, "erdia_well", "공중에 멈춘 물방울과 마을의 경계를 확인한다.",
                    List.of("기록|물방울을 건드리자 잠깐 흔들리다가 다시 멈췄다. 마을 밖에서는 시간이 흐른다.",
                            "플레이어|이 마을만 무언가에 붙잡혀 있는 거야."), false, 0, List.of()),
            new Step("c2_guard", 2, Kind.TALK, "erdia_guard", "움직일 수 있는 경비대장에게 사건을 듣는다.",
                    List.of("경비대장|새벽 세 시쯤 검은 안개가 퍼졌어. 사람들은 하나둘 쓰러졌지.",
                            "경비대장|교회에서 받은 마력 저항 부적 덕분에 아직 버티고 있네.",
                            "플레이어|나도 이장이 준 비슷한 부적이 있어요. 교회부터 조사하겠습니다."), false, 0, List.of()),
            new Step("c2_church", 2, Kind.INVESTIGATE, "church_rune", "카펫 아래의 검은 마법진을 조사한다.",
                    List.of("기록|카펫 아래에서 검은 마법진이 드러난다. 주변의 촛대들이 지하 봉인과 연결되어 있다.",
                            "기록|촛대에 새겨진 단서는 시계탑의 시간, 3 · 1 · 7이다."), false, 0, List.of()),
            new Step("c2_candles", 2, Kind.PUZZLE, "church_candles", "촛대를 3 → 1 → 7 순서로 작동시킨다.",
                    List.of("기록|마법진이 사라지고 지하로 내려가는 입구가 열린다. 검은 안개가 흘러나온다."),
                    false, 0, List.of("3", "1", "7")),
            new Step("c2_guard_leave", 2, Kind.TALK, "erdia_guard", "경비대장에게 주민을 지켜달라고 부탁한다.",
                    List.of("경비대장|같이 가지.", "플레이어|마을 사람들을 지켜주세요. 이런 일은 처음이 아닙니다."), false, 0, List.of()),
            new Step("c2_sanctum", 2, Kind.VISIT, "dream_sanctum", "주민들의 꿈과 이어진 지하 성소에 들어간다.", List.of(), false, 0, List.of()),
            new Step("c2_boss", 2, Kind.BOSS, "letheia_arena", "나태의 악마 레테아를 쓰러뜨린다.", List.of(), false, 0, List.of()),
            new Step("c2_awaken", 2, Kind.TALK, "erdia_guard", "깨어난 에르디아로 돌아가 경비대장에게 보고한다.",
                    List.of("기록|검은 실들이 끊어진다. 물방울이 떨어지고 시계가 움직이며 사람들은 눈을 뜬다.",
                            "경비대장|……드디어 마을이 깨어났군."), false, 0, List.of()),
            new Step("c2_oldman", 2, Kind.TALK, "erdia_oldman", "죽은 아내의 꿈에서 깨어난 노인의 이야기를 듣는다.",
                    List.of("노인|……그래. 꿈은 꿈이지. 나도 이제 살아야지.",
                            "기록|어두운 공간에서 일곱 빛 중 두 개가 꺼졌다. 누군가는 다시 나타난 영혼을 이야기한다."), false, 0, List.of()),
            new Step("c3_enter", 3, Kind.VISIT, "dry_village_gate", "메마른 마을에 들어간다.", List.of(), false, 0, List.of()),
            new Step("c3_merchant", 3, Kind.TALK, "dry_merchant", "빈 상점의 상인에게 마을의 사정을 묻는다.",
                    List.of("상인|팔 게 있어야 장사를 하지. 흉년이면 차라리 낫지.",
                            "기록|멀리서 사병들이 공물을 요구하는 고함이 들린다."), false, 0, List.of()),
            new Step("c3_tribute", 3, Kind.INVESTIGATE, "tribute_house", "사람을 공물로 데려가려던 사병들의 흔적을 확인한다.",
                    List.of("사병|가축도 없고 돈도 없어? 그럼 사람은 있네.", "플레이어|사람을 공물로 가져가는 게 마을 일이야?",
                            "기록|사병들의 횡포를 막은 모험가 앞에서 주민들은 언덕의 저택을 가리킨다."), false, 0, List.of()),
            new Step("c3_elder", 3, Kind.TALK, "dry_elder", "새 영주가 요구해 온 공물과 실종자에 대해 듣는다.",
                    List.of("노인|돈, 곡식, 가축. 그리고 사람. 공물을 내지 못한 집에서는 한 명씩 데려갔네.",
                            "플레이어|돌아온 사람은요?", "기록|아무도 대답하지 않는다. 모두 언덕의 저택을 바라본다."), false, 0, List.of()),
            new Step("c3_cart", 3, Kind.INVESTIGATE, "tribute_cart", "저택으로 향한 공물 수레의 흔적을 추적한다.",
                    List.of("기록|곡식과 금화 사이에 철창이 놓여 있다. 안에는 두 명의 주민이 갇혀 있다.",
                            "기록|수레는 사병들의 검문을 통과해 저택으로 들어갔다."), false, 0, List.of()),
            new Step("c3_mansion", 3, Kind.VISIT, "mansion_entrance", "저택으로 들어가 지하 감옥을 찾는다.", List.of(), false, 0, List.of()),
            new Step("c3_prison", 3, Kind.TALK, "prisoner", "창백해진 주민에게 생명 저장고의 위치를 듣는다.",
                    List.of("주민|도…… 도와주세요. 저 아래에서 사람들의 생명을 빼앗습니다.",
                            "플레이어|여기서 무슨 짓을 하는 거죠?"), false, 0, List.of()),
            new Step("c3_store", 3, Kind.INVESTIGATE, "life_store", "인간의 형상이 갇힌 붉은 수정과 마법진을 확인한다.",
                    List.of("기록|붉은 수정마다 인간의 형상이 갇혀 있다. 모든 수정이 중앙 마법진과 연결되어 있다.",
                            "플레이어|마을 사람들한테서 빼앗은 건가."), false, 0, List.of()),
            new Step("c3_boss", 3, Kind.BOSS, "belgras_arena", "인색의 악마 벨그라스를 쓰러뜨린다.", List.of(), false, 0, List.of()),
            new Step("c3_return", 3, Kind.TALK, "dry_elder", "풀려난 주민들이 돌아온 마을에서 사건을 마무리한다.",
                    List.of("기록|저택의 붉은빛이 사라지고 감옥의 주민들이 회복한다. 가족들이 다시 만난다.",
                            "기록|어두운 공간에서 세 번째 빛이 꺼진다. 다음 그림자는 끝없는 굶주림이다."), false, 0, List.of()),
            new Step("c4_convoy", 4, Kind.VISIT, "royal_convoy", "습격 흔적이 남은 왕국 식량 수송대를 찾아간다.", List.of(), false, 0, List.of()),
            new Step("c4_soldier", 4, Kind.TALK, "convoy_soldier", "병사에게 사라지는 왕국 식량에 대해 듣는다.",
                    List.of("병사|아르카디아로 식량을 운반하고 있습니다. 하지만 왕국에 들어오는 식량이 계속 사라집니다.",
                            "병사|창고 벽의 흔적을 보면 사람이 한 짓이 아닙니다."), false, 0, List.of()),
            new Step("c4_arcadia", 4, Kind.VISIT, "arcadia_gate", "식량난을 겪는 아르카디아에 들어간다.", List.of(), false, 0, List.of()),
            new Step("c4_warehouse", 4, Kind.INVESTIGATE, "food_store", "창고 벽의 발톱 자국과 검은 액체를 조사한다.",
                    List.of("기록|문은 멀쩡하지만 벽은 뚫려 있다. 발톱 자국과 검은 액체가 뜯긴 식량 자루 곁에 남아 있다.",
                            "플레이어|문으로 들어온 게 아니네요. 부수고 들어왔어."), false, 0, List.of()),
            new Step("c4_forest", 4, Kind.INVESTIGATE, "devoured_forest", "숲의 식량 자루와 거대한 발톱 흔적을 추적한다.",
                    List.of("기록|나무는 뿌리째 뽑혔다. 동굴에는 짐승과 몬스터의 뼈, 부서진 마차가 쌓여 있다.",
                            "플레이어|점점 커지는데……."), false, 0, List.of()),
            new Step("c4_nest", 4, Kind.VISIT, "grimos_nest", "씹는 소리가 들리는 동굴의 공동에 들어간다.", List.of(), false, 0, List.of()),
            new Step("c4_boss", 4, Kind.BOSS, "grimos_arena", "식욕의 악마 그리모스를 쓰러뜨린다.", List.of(), false, 0, List.of()),
            new Step("c4_report", 4, Kind.TALK, "arcadia_soldier", "도시로 돌아가 식량난의 원인이 사라졌음을 알린다.",
                    List.of("병사|정말 감사합니다. 왕국에서 당신을 만나고 싶어 하는 사람이 있을 겁니다.",
                            "플레이어|누굽니까?", "병사|왕국의 귀족입니다.", "기록|왕궁의 보고서에는 네 악마가 같은 모험가에게 토벌되었다고 적혀 있다."), false, 0, List.of()),
            new Step("c5_summons", 5, Kind.TALK, "royal_messenger", "왕궁의 부름을 받는다.",
                    List.of("왕실 병사|왕궁에서 당신을 찾고 있습니다.", "플레이어|그리모스 사건 때문입니까?"), false, 0, List.of()),
            new Step("c5_palace", 5, Kind.VISIT, "palace_reception", "왕궁 응접실로 들어간다.", List.of(), false, 0, List.of()),
            new Step("c5_noble", 5, Kind.TALK, "royal_noble", "네 악마와 영혼에 대해 알고 있는 귀족을 만난다.",
                    List.of("귀족|색욕의 루세리나. 나태의 레테아. 인색의 벨그라스. 식욕의 그리모스.",
                            "귀족|악마들이 죽기 전에 자네의 영혼에 대해 무언가 말하지 않았나?",
                            "플레이어|……그걸 어떻게 알고 있습니까?", "귀족|쓸데없는 질문을 했군. 잊어주게. 오늘은 왕궁에서 쉬도록 하게."), false, 0, List.of()),
            new Step("c5_war", 5, Kind.TALK, "palace_soldier", "공식 기록이 사라진 오래된 전쟁에 대해 묻는다.",
                    List.of("왕궁 병사|이 왕국이 큰 전쟁을 겪었다는 이야기가 있습니다. 이상하게도 공식 기록이 거의 없지요.",
                            "플레이어|누구와 싸웠습니까?", "왕궁 병사|그건 모르겠습니다."), false, 0, List.of()),
            new Step("c5_library", 5, Kind.INVESTIGATE, "palace_library", "악마와 천계의 기록이 사라진 도서관을 조사한다.",
                    List.of("기록|수많은 역사서 사이에도 악마와 천계에 관한 기록은 거의 없다.",
                            "플레이어|이 정도 규모 도서관인데 하나도 없다고?"), false, 0, List.of()),
            new Step("c5_librarian", 5, Kind.TALK, "royal_librarian", "사서에게 금서와 왕궁 지하의 단서를 듣는다.",
                    List.of("사서|예전에는 있었네. 악마, 천계, 그리고 오래전 전쟁에 관한 기록.",
                            "사서|왕명으로 모두 금서가 되었지.", "사서|……왕궁 지하."), false, 0, List.of()),
            new Step("c5_night", 5, Kind.WAIT, "palace_watch", "밤에 순찰을 살피며 5초 동안 기다린다.",
                    List.of("기록|순찰병들이 지나간다. 잠긴 방 안쪽에서 왕실 문양의 오래된 열쇠가 빛난다."), true, 100, List.of()),
            new Step("c5_key", 5, Kind.INVESTIGATE, "royal_key", "왕실 문양의 열쇠를 확인한다.",
                    List.of("기록|오래된 열쇠의 왕실 문양은 봉인된 방의 잠금장치와 같다."), false, 0, List.of()),
            new Step("c5_lever", 5, Kind.INVESTIGATE, "hidden_lever", "숨겨진 레버를 작동시켜 지하 계단을 찾는다.",
                    List.of("기록|벽이 열리고 오래된 계단이 나타난다.", "플레이어|찾았다."), false, 0, List.of()),
            new Step("c5_archive", 5, Kind.VISIT, "forbidden_archive", "왕실 봉인과 쇠사슬이 걸린 기록보관소로 내려간다.", List.of(), false, 0, List.of()),
            new Step("c5_record", 5, Kind.INVESTIGATE, "exile_record", "천계에서 추방되고 기억을 잃은 존재의 기록을 읽는다.",
                    List.of("기록|오래전, 천계에서 한 존재가 추방되었다. 지상으로 떨어진 그는 모든 기억을 잃었다.",
                            "기록|그의 기억은 봉인되었다. 그러나 그의 영혼만큼은 소멸시키지 못하였다.",
                            "기록|그 영혼이 다시 깨어나는 날……",
                            "플레이어|왜 하필 여기서 찢겨 있는 거야……."), false, 0, List.of()),
            new Step("c5_boss", 5, Kind.BOSS, "arteon_arena", "잊혀진 왕실기사 아르테온의 마지막 왕명을 끝낸다.", List.of(), false, 0, List.of()),
            new Step("c5_feather", 5, Kind.INVESTIGATE, "broken_feather", "아르테온이 남긴 깃털과 익숙한 신성력을 확인한다.",
                    List.of("기록|깃털 끝은 검게 타 있다. 희미한 신성력이 남았고, 손에 쥐자 이상하게 익숙한 느낌이 든다.",
                            "플레이어|날 알고 있었던 건가?"), false, 0, List.of()),
            new Step("c5_knight", 5, Kind.TALK, "unnamed_knight", "왕국 최강기사에게 왕국이 감춘 진실을 묻는다.",
                    List.of("???|진실을 알게 되면 네가 지금까지 믿었던 모든 것이 무너질 수도 있다.",
                            "플레이어|그래도 알아낼 겁니다. 당신들이 아무리 숨겨도.",
                            "???|다음에 다시 만나게 된다면. 그때 이름을 알려주지."), false, 0, List.of()),
            new Step("c5_epilogue", 5, Kind.INVESTIGATE, "palace_outlook", "깃털을 쥐고 왕궁을 바라보며 1~5장의 여정을 마무리한다.",
                    List.of("왕|그 아이가 자신이 누구인지 알아서는 안 된다.",
                            "플레이어|그렇게까지 숨기고 싶다면, 내가 직접 알아내겠어.",
                            "기록|다음 단서: 왕국 귀족의 아들을 조사하라. 실버메르 영지에서 그를 찾아라."), false, 0, List.of()))
            .stream(),
            List.of(WelveniaChapterSixCatalog.STEPS, WelveniaChapterSevenCatalog.STEPS, WelveniaChapterEightCatalog.STEPS,
                    WelveniaChapterNineCatalog.STEPS, WelveniaChapterTenCatalog.STEPS, WelveniaChapterElevenCatalog.STEPS,
                    WelveniaChapterTwelveCatalog.STEPS).stream().flatMap(List::stream)).toList();
    /**
     * Written out in full here, with nothing appended from the later chapter catalogs.
     * minimumChapter runs from 1 to 5 in this list. Every entry whose discovery is revisit names
     * an afterBoss (letheia, belgras or arteon), which ties the quest to that chapter's fight.
     * Entries found through npc or object leave afterBoss empty.
     */
    public static final List<SideQuest> SIDE_QUESTS = List.of(
            new SideQuest("sq01", "사라진 목걸이", 1, "", false, "npc"),
            new SideQuest("sq02", "대장장이의 부탁", 1, "", false, "npc"),
            new SideQuest("sq03", "겁쟁이 사냥꾼", 1, "", false, "npc"),
            new SideQuest("sq04", "우물 속의 소리", 1, "", false, "object"),
            new SideQuest("sq05", "고블린은 어디서 오는가", 1, "", false, "object"),
            new SideQuest("sq06", "망가진 수레", 1, "", false, "npc"),
            new SideQuest("sq07", "남겨진 장난감", 2, "", false, "npc"),
            new SideQuest("sq08", "끝나지 않는 종소리", 2, "", false, "object"),
            new SideQuest("sq09", "행복했던 꿈", 2, "", false, "object"),
            new SideQuest("sq10", "잠들지 못한 자", 2, "", false, "npc"),
            new SideQuest("sq11", "깨어난 뒤에도", 2, "letheia", false, "revisit"),
            new SideQuest("sq12", "굶주린 가족", 3, "", false, "npc"),
            new SideQuest("sq13", "빚", 3, "", false, "object"),
            new SideQuest("sq14", "돌아오지 않는 아버지", 3, "", false, "npc"),
            new SideQuest("sq15", "붉은 수정", 3, "belgras", false, "revisit"),
            new SideQuest("sq16", "빈 저택", 3, "belgras", false, "revisit"),
            new SideQuest("sq17", "도둑맞은 식량", 4, "", false, "npc"),
            new SideQuest("sq18", "신입 기사의 하루", 4, "", false, "npc"),
            new SideQuest("sq19", "뒷골목의 거래", 4, "", false, "object"),
            new SideQuest("sq20", "잃어버린 검", 4, "", false, "npc"),
            new SideQuest("sq21", "지하수로의 괴물", 4, "", false, "npc"),
            new SideQuest("sq22", "이름 없는 무덤", 5, "", false, "object"),
            new SideQuest("sq23", "찢겨진 기록", 5, "arteon", true, "revisit"));
    /**
     * A blank final that the static block assigns exactly once. Static initializers run in text
     * order, so TARGETS, STEPS and the other lists are already built when the block fills this
     * field.
     */
    public static final Map<String, Target> TARGET_BY_ID;
    static {
        // A temporary map used to catch duplicate ids during insertion. The public field gets an
        // immutable copy of it afterwards.
        Map<String, Target> targets = new LinkedHashMap<>();
        // Map.put returns the value it replaced. A non-null result means an earlier target already
        // used this id, for example two entries both named inn_watch. An exception thrown here
        // during static initialization surfaces as ExceptionInInitializerError, and any later use
        // of the class then fails with NoClassDefFoundError.
        for (Target target : TARGETS) if (targets.put(target.id(), target) != null) throw new IllegalStateException("Duplicate target");
        // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so the
        // insertion order of the LinkedHashMap is lost. Code that needs targets in story order
        // should iterate TARGETS instead.
        TARGET_BY_ID = Map.copyOf(targets);
        // Tracks step ids seen so far. Step ids and target ids are checked in separate sets, so
        // the check here never compares a step id against a target id.
        Set<String> ids = new HashSet<>();
        // Starting at 1 means the first step may be in chapter 1 or 2. Trace: chapters 1, 1, 2
        // pass. With lastChapter at 1, a chapter 3 step fails because 3 > 1 + 1. After lastChapter
        // becomes 2, a chapter 1 step fails because 1 < 2. This also means a chapter cannot be
        // left with no steps between two chapters that have them.
        int lastChapter = 1;
        // The loop follows list order, so the chapter check compares each step only with the step
        // before it.
        for (Step step : STEPS) {
            // HashSet.add returns false for an id already seen, which catches duplicate step ids.
            // The target lookup depends on TARGET_BY_ID having been filled above, so the two loops
            // cannot swap places. For example, c1_boss passes because lucerina_arena is in
            // TARGETS.
            if (!ids.add(step.id()) || !TARGET_BY_ID.containsKey(step.target())) throw new IllegalStateException("Invalid step");
            // This ordering rule is what lets callers treat a step's list position as story
            // progress. Steps from the chapter six to twelve catalogs go through the same
            // check, so their chapters must continue the sequence.
            if (step.chapter() < lastChapter || step.chapter() > lastChapter + 1) throw new IllegalStateException("Chapter order");
            // Updated only after the step passes, so the next comparison uses the chapter of the
            // last accepted step.
            lastChapter = step.chapter();
        }
    }

    /**
     * Chapters 8 and 10 get their boss per step from their own catalogs. Every other chapter has a
     * single boss, taken from its Chapter record.
     */
    public static String bossFor(Step step) { return step.chapter() == 8 ? WelveniaChapterEightCatalog.boss(step) : step.chapter() == 10 ? WelveniaChapterTenCatalog.boss(step) : chapter(step.chapter()).boss(); }
    /**
     * Looks up by list position, not by comparing Chapter.number. It works only while CHAPTERS
     * stays in order 1, 2, 3 and so on, and the static block checks steps but not this list. Valid
     * input is 1 to CHAPTERS.size(). For 0 or a larger number, List.get throws
     * IndexOutOfBoundsException, so chapter(1) returns the lucerina chapter and chapter(0) throws.
     */
    public static Chapter chapter(int number) { return CHAPTERS.get(number - 1); }

    /**
     * Linear scan over STEPS that returns the step's position, or -1 when no step has that id.
     * Step ids are unique, so the first match is the only one. Chapter 1 has twelve steps, so
     * index("c1_elder_request") is 0 and index("c2_enter") is 12.
     */
    public static int index(String id) {
        // The stored id is the receiver of equals, so a null argument simply matches nothing and
        // the method returns -1.
        for (int i = 0; i < STEPS.size(); i++) if (STEPS.get(i).id().equals(id)) return i;
        // A valid index is never negative, so -1 tells callers the id was not found.
        return -1;
    }
}
