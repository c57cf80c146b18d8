/*
 * Holds chapter 12's static data: the chapter record, six targets and seven steps, all given
 * chapter number 12 through the t and s helpers. Steps name targets by id, and every step's target
 * id appears in TARGETS; the healer target serves both the second step and the last.
 */
package org.welvenia.welvenia;

import java.util.List;

/** Chapter 12: Stillmere. */
public final class WelveniaChapterTwelveCatalog {
    /**
     * Number 12, then title, place list, the id "eremia" (which also starts the arena target's id)
     * and two story passages.
     */
    public static final WelveniaChapterCatalog.Chapter CHAPTER = new WelveniaChapterCatalog.Chapter(
        12, "고통이 사라진 마을", "고요의 마을 · 빈 치료소 · 자비의 예배당", "eremia",
        "모든 상처가 나았다는 마을에 도착했다. 주민들은 웃고 있지만 아무도 말을 하지 않는다.",
        "고통과 함께 빼앗겼던 목소리가 돌아왔다. 자비의 천사는 일곱 가운데 첫 번째였다.");
    /**
     * Fixes the chapter at 12 so a target cannot be filed under another chapter.
     */
    private static WelveniaChapterCatalog.Target t(String id, String name, String type){return new WelveniaChapterCatalog.Target(id,12,name,type);}
    /**
     * Types used are CLUE, NPC and ARENA; only the chapel is an ARENA.
     */
    public static final List<WelveniaChapterCatalog.Target> TARGETS = List.of(
        t("stillmere_gate","고요의 마을 정문","CLUE"),t("stillmere_healer","치료사 마렌","NPC"),
        t("stillmere_infirmary","비어 있는 치료 기록","CLUE"),t("stillmere_apothecary","봉인된 약방의 장부","CLUE"),
        t("stillmere_testimony","광장에 남겨진 편지","CLUE"),t("eremia_story_arena","자비의 예배당","ARENA"));
    /**
     * Fills the trailing fields with false, 0 and an empty list; a step given no lines, such as
     * the entry or boss step, gets an empty line list.
     */
    private static WelveniaChapterCatalog.Step s(String id, WelveniaChapterCatalog.Kind k, String tg, String o, String... lines){return new WelveniaChapterCatalog.Step(id,12,k,tg,o,List.of(lines),false,0,List.of());}
    /**
     * Order is visit, talk, three investigations, boss, talk. The first step points the player to
     * the travel menu whose title matches the one WelveniaChapterTravel.menu sends.
     */
    public static final List<WelveniaChapterCatalog.Step> STEPS = List.of(
        s("c12_enter",WelveniaChapterCatalog.Kind.VISIT,"stillmere_gate","H → 마을 이동에서 고요의 마을로 가자. 권장 레벨 80."),
        s("c12_healer",WelveniaChapterCatalog.Kind.TALK,"stillmere_healer","광장 서쪽의 치료사 마렌과 대화하자.",
            "마렌: 천사가 내려온 날, 누구도 아프지 않게 되었어요. 저는 기적이라고 믿었죠.","마렌: 하지만 상처가 아문 사람들은 웃는 얼굴 그대로 멈췄어요. 이름을 불러도 돌아보지 않아요.","마렌: 빈 치료소, 닫힌 약방, 광장에 놓인 편지를 봐 주세요. 천사가 무엇을 치료한 건지 알아야 해요."),
        s("c12_infirmary",WelveniaChapterCatalog.Kind.INVESTIGATE,"stillmere_infirmary","빈 치료소의 마지막 진료 기록을 조사하자.",
            "모든 침대가 정돈되어 있다. 약 냄새만 남았고 환자도 보호자도 없다.","진료 기록: 상처가 닫혔다. 통증 반응 없음. 슬픔에 반응 없음. 기쁨에 반응 없음.","마지막 줄의 필체가 흔들린다. 이것을 회복이라고 불러도 되는가."),
        s("c12_apothecary",WelveniaChapterCatalog.Kind.INVESTIGATE,"stillmere_apothecary","문 닫은 약방 앞에서 봉인된 장부를 조사하자.",
            "약방에는 치료가 필요 없는 마을이라는 봉인이 붙어 있다.","장부: 오늘부터 진통제와 수면제를 거둔다. 천사의 자비 아래에서는 어떤 괴로움도 허용되지 않는다.","환자의 이름 옆에는 병명 대신 두려움, 후회, 그리움이 적혀 있다."),
        s("c12_testimony",WelveniaChapterCatalog.Kind.INVESTIGATE,"stillmere_testimony","광장 나무 아래 남겨진 편지를 읽자.",
            "편지: 딸아, 네가 떠난 날의 슬픔은 내 것이란다. 그것마저 없애면 너를 사랑했던 나도 사라져.","편지: 천사는 내 눈물을 멈추게 해 주겠다고 했다. 나는 아직 울고 싶다고 대답했다.","북쪽 예배당에서 종이 한 번 울린다. 목소리는 부드럽다. 이제는 당신도 쉬어도 됩니다."),
        s("c12_boss",WelveniaChapterCatalog.Kind.BOSS,"eremia_story_arena","북쪽 예배당 입구에서 전투 시작을 선택하고 자비의 천사 에레미아를 쓰러뜨리자."),
        s("c12_departure",WelveniaChapterCatalog.Kind.TALK,"stillmere_healer","목소리가 돌아온 광장으로 돌아가 마렌과 대화하자.",
            "마렌: 누군가는 울고, 누군가는 화를 내고 있어요. 이제야 살아 있는 사람들의 얼굴 같아요.","마렌: 고통을 없애는 것과 사람을 지키는 건 같지 않았네요. 이번에는 곁에서 치료할게요.","예배당의 기록에는 일곱 개의 이름이 있었다. 지워진 자비의 이름 아래, 아직 여섯 천사의 자리가 남아 있다.","마렌: 옛길이 다시 열렸어요. 광장에서 처음 들어왔던 흰 아치로 돌아가 마을 밖으로 걸어 보세요. 저편에 돌다리가 있어요."));
    private WelveniaChapterTwelveCatalog(){}
}
