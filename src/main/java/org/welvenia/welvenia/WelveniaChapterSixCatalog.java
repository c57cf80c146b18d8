/*
 * Holds chapter six of the story as fixed data: one Chapter header, fifteen Targets and seventeen
 * Steps. Each Step names a Target by its id string, and every step target used here appears in
 * TARGETS. All of it is built once, when the class is initialised, and exposed as public static
 * constants, so callers read it and never construct it. Steps are stored in a single List, so any
 * code that walks them sees them in exactly the order written below.
 */
package org.welvenia.welvenia;

import java.util.List;

/**
 * Final, with a private constructor, so the class only carries static constants and cannot be
 * subclassed or instantiated.
 */
public final class WelveniaChapterSixCatalog {
    /**
     * Passes chapter number 6, the Korean title, the location line, the identifier "vaelith", and
     * two summary strings: the first describes the chapter's setup and the second its resolution
     * and the next lead.
     */
    public static final WelveniaChapterCatalog.Chapter CHAPTER = new WelveniaChapterCatalog.Chapter(
            6, "거울에 빼앗긴 이름", "실버메르 영지 · 기억의 회랑", "vaelith",
            "귀족 라인하르트의 아들을 따라, 거울 속에 빼앗긴 주민들의 기억과 자신의 이름을 찾는다.",
            "깨진 반영의 주인이 쓰러지고 기억들이 주인에게 돌아간다. 추방자의 항구가 다음 단서다.");

    /**
     * Each Target carries an id, the chapter number 6, a display name and a category string; the
     * only categories used are CLUE, NPC and ARENA. Step targets refer to these ids, so renaming
     * one here without changing the matching Step breaks that link. silvermere_heir is shared by
     * three TALK steps (c6_heir, c6_confront and c6_heir_free). List.of returns an unmodifiable
     * list and rejects null entries.
     */
    public static final List<WelveniaChapterCatalog.Target> TARGETS = List.of(
            new WelveniaChapterCatalog.Target("silvermere_gate", 6, "실버메르 영지 입구", "CLUE"),
            new WelveniaChapterCatalog.Target("silvermere_warden", 6, "경비대장 오르빈", "NPC"),
            new WelveniaChapterCatalog.Target("silvermere_portraits", 6, "이름이 지워진 초상화", "CLUE"),
            new WelveniaChapterCatalog.Target("silvermere_valet", 6, "집사 미렌", "NPC"),
            new WelveniaChapterCatalog.Target("silvermere_heir", 6, "귀족의 아들 에드릭", "NPC"),
            new WelveniaChapterCatalog.Target("silvermere_ledger", 6, "거래 장부와 찢긴 편지", "CLUE"),
            new WelveniaChapterCatalog.Target("silvermere_gardener", 6, "정원사 로웬", "NPC"),
            new WelveniaChapterCatalog.Target("silvermere_well", 6, "기억을 비추는 우물", "CLUE"),
            new WelveniaChapterCatalog.Target("silvermere_gallery", 6, "기억의 회랑 입구", "CLUE"),
            new WelveniaChapterCatalog.Target("silvermere_past", 6, "과거를 품은 서쪽 거울", "CLUE"),
            new WelveniaChapterCatalog.Target("silvermere_oath", 6, "맹세를 품은 동쪽 거울", "CLUE"),
            new WelveniaChapterCatalog.Target("silvermere_watch", 6, "회랑 중앙의 봉인", "CLUE"),
            new WelveniaChapterCatalog.Target("vaelith_arena", 6, "깨진 반영의 주인 · 깨진 반영의 홀", "ARENA"),
            new WelveniaChapterCatalog.Target("silvermere_memory", 6, "돌아온 기억의 파편", "CLUE"),
            new WelveniaChapterCatalog.Target("silvermere_departure", 6, "추방자의 항구를 가리키는 기록", "CLUE")
    );

    /**
     * Shorthand for the common Step shape: it fixes the chapter number at 6, the boolean at false,
     * the int at 0 and the last list at empty, so only the id, kind, target, goal and dialogue
     * vary. A step that needs any other value for those fixed fields must call the Step
     * constructor directly, as c6_watch does.
     */
    private static WelveniaChapterCatalog.Step s(String id, WelveniaChapterCatalog.Kind kind,
            String target, String goal, String... lines) {
        // List.of copies the varargs array into an unmodifiable list and throws on a null line.
        // Calling s with no lines gives an empty list, which is the case for c6_enter, c6_gallery
        // and c6_boss. Each line puts a speaker label before a "|" and the spoken text after it,
        // for example "기록|...".
        return new WelveniaChapterCatalog.Step(id, 6, kind, target, goal, List.of(lines), false, 0, List.of());
    }

    /**
     * Every id carries the c6_ prefix, and the kinds used are VISIT, TALK, INVESTIGATE, WAIT and
     * BOSS. Only c6_watch bypasses s: it passes 80 in the int slot where s would pass 0, and its
     * goal text describes a four-second wait.
     */
    public static final List<WelveniaChapterCatalog.Step> STEPS = List.of(
            s("c6_enter", WelveniaChapterCatalog.Kind.VISIT, "silvermere_gate",
                    "H → 마을 이동의 다음 페이지에서 실버메르 영지로 들어간다."),
            s("c6_warden", WelveniaChapterCatalog.Kind.TALK, "silvermere_warden",
                    "영지 입구의 경비대장 오르빈에게 귀족의 아들을 묻는다.",
                    "오르빈|라인하르트 경의 아들 말인가? 저택에 머물고 있네. 주민들의 이름을 잊기 시작한 것도 그가 돌아온 뒤였지.",
                    "플레이어|왕궁에서 만난 귀족의 아들…. 그가 다음 단서였어.",
                    "오르빈|중앙길 끝의 저택으로 가게. 거울에는 오래 눈을 맞추지 말고."),
            s("c6_portraits", WelveniaChapterCatalog.Kind.INVESTIGATE, "silvermere_portraits",
                    "저택 1층 서쪽 전시대의 지워진 초상화를 우클릭한다.",
                    "기록|초상화의 얼굴은 남아 있는데 이름만 긁혀 있다. 금속판에 비친 모습은 한 박자 늦게 움직인다.",
                    "플레이어|천계의 기록처럼, 이번엔 사람들의 이름이 지워지고 있어."),
            s("c6_valet", WelveniaChapterCatalog.Kind.TALK, "silvermere_valet",
                    "저택 1층 집사 미렌에게 말을 걸어 2층으로 가는 길을 듣는다.",
                    "미렌|도련님은 2층 중앙 응접실에 계십니다. 오른쪽 계단으로 올라가세요.",
                    "미렌|도련님은 어릴 때 제 이름을 하루에도 몇 번씩 부르셨습니다. 이제는 거울에 비친 자신 말고는 아무도 보지 않으시네요."),
            s("c6_heir", WelveniaChapterCatalog.Kind.TALK, "silvermere_heir",
                    "오른쪽 계단으로 올라가 귀족의 아들 에드릭을 만난다.",
                    "에드릭|왕궁에서 왔군. 아버지가 봉인했던 회랑을 내가 열었어. 그 뒤로 사람들의 이름이 사라지기 시작했지.",
                    "플레이어|당신의 아버지는 내 영혼을 알고 있었습니다. 사라진 기록이 어디로 갔습니까?",
                    "에드릭|서쪽 서재의 장부나 읽어. 그 안에는 네가 원하는 대답이 있을지도 모르지."),
            s("c6_ledger", WelveniaChapterCatalog.Kind.INVESTIGATE, "silvermere_ledger",
                    "저택 1층 서쪽 서재의 빛나는 장부를 조사한다.",
                    "기록|장부의 주인은 이름을 잃은 귀족 검객이다. 기억을 보존하려던 의식은 그를 거울의 저주에 묶었다.",
                    "기록|찢긴 편지: 추방된 자를 알아본다면 그의 깃털을 회랑으로 가져와라.",
                    "플레이어|아르테온의 깃털을 노리고 있었군. 정원사에게 거울의 출처를 물어봐야겠어."),
            s("c6_gardener", WelveniaChapterCatalog.Kind.TALK, "silvermere_gardener",
                    "저택 왼쪽 정원의 온실에서 정원사 로웬을 만난다.",
                    "로웬|회랑의 거울들이 온 날, 우물이 하늘 대신 사람들의 기억을 비추기 시작했어요.",
                    "로웬|온실 뒤 우물의 테두리를 만져보세요. 제 딸이 저를 알아보지 못하는 이유가 거기 있어요."),
            s("c6_well", WelveniaChapterCatalog.Kind.INVESTIGATE, "silvermere_well",
                    "온실 뒤 기억의 우물 테두리를 우클릭한다.",
                    "기록|우물에 한 소년이 비친다. 누구에게도 선택받지 못할까 두려워하던 에드릭의 어린 시절이다.",
                    "???|잊히고 싶지 않다면 기억을 여기에 남겨라. 회랑은 네 이름을 영원히 간직하리라.",
                    "플레이어|기억을 가둔 회랑의 저주…. 에드릭이 무엇을 깨웠는지 직접 확인해야겠어."),
            s("c6_confront", WelveniaChapterCatalog.Kind.TALK, "silvermere_heir",
                    "저택 2층의 에드릭에게 우물에서 본 거래를 묻는다.",
                    "에드릭|나도 잊힐까 두려웠어. 거울에 기억을 남기면 영원히 사라지지 않을 줄 알았지…!",
                    "플레이어|그렇다고 다른 사람들의 기억을 가져갈 수는 없습니다.",
                    "에드릭|…회랑으로 가. 서쪽 거울에 과거, 동쪽 거울에 맹세가 묶여 있어. 그걸 풀어야 놈을 만날 수 있어."),
            s("c6_gallery", WelveniaChapterCatalog.Kind.VISIT, "silvermere_gallery",
                    "저택 밖 오른쪽 정원길을 따라 북쪽 기억의 회랑으로 간다."),
            s("c6_past", WelveniaChapterCatalog.Kind.INVESTIGATE, "silvermere_past",
                    "회랑 왼쪽의 빛나는 거울을 우클릭해 과거의 봉인을 푼다.",
                    "기록|얼굴이 없는 주민들의 기억이 거울 밖으로 번진다. 서쪽 봉인의 빛이 돌아온다."),
            s("c6_oath", WelveniaChapterCatalog.Kind.INVESTIGATE, "silvermere_oath",
                    "회랑 오른쪽 거울을 우클릭해 맹세의 봉인을 푼다.",
                    "기록|장부의 이름을 묶던 맹세가 풀린다. 동쪽 봉인의 빛이 돌아온다.",
                    "플레이어|두 봉인을 풀었어. 중앙의 빛나는 원에서 반영이 갈라지기를 기다리자."),
            new WelveniaChapterCatalog.Step("c6_watch", 6, WelveniaChapterCatalog.Kind.WAIT, "silvermere_watch",
                    "회랑 중앙의 빛나는 원에서 4초 동안 기다린다.",
                    java.util.List.of(
                            "기록|부서진 깃털에서 빛이 번지고 회랑의 거울들이 갈라진다. 안쪽의 길이 열린다.",
                            "깨진 반영의 주인|돌아온 영혼이여. 네 얼굴도… 이 회랑에 남겨 두어라."),
                    false, 80, List.of()),
            s("c6_boss", WelveniaChapterCatalog.Kind.BOSS, "vaelith_arena",
                    "열린 회랑 안쪽의 큰 빛나는 원에서 깨진 반영의 주인을 쓰러뜨린다. 빛나는 부채꼴·돌진 통로·원을 피하고 공격 뒤 빈틈에 반격하자."),
            s("c6_memory", WelveniaChapterCatalog.Kind.INVESTIGATE, "silvermere_memory",
                    "전투실 뒤 제단의 돌아온 기억을 조사한다.",
                    "기록|검은 거울에 갇혔던 이름들이 빛이 되어 영지로 돌아간다.",
                    "기록|추방 직전의 목소리: 왕국 북쪽의 항구로 가라. 네 이름을 기억하는 자가 아직 살아 있다.",
                    "플레이어|목소리의 주인을 찾으면, 내 기억을 되찾을 수 있어."),
            s("c6_heir_free", WelveniaChapterCatalog.Kind.TALK, "silvermere_heir",
                    "저택 2층의 에드릭에게 기억이 돌아왔음을 알린다.",
                    "에드릭|미렌… 로웬…. 이름을 부르니까 그 사람들의 얼굴이 떠올라. 지키려던 기억을 내가 가둬 버렸구나.",
                    "플레이어|잊은 사람들에게 직접 돌아가세요. 기억은 거울이 아니라 그 사람들과 나누는 겁니다.",
                    "에드릭|항구의 기록은 회랑 뒤 제단에 남아 있어. 적어도 그 길은 내가 감추지 않을게."),
            s("c6_departure", WelveniaChapterCatalog.Kind.INVESTIGATE, "silvermere_departure",
                    "회랑 뒤 제단의 항구 기록을 읽고 6장을 마무리한다.",
                    "기록|돌아온 이름들의 기록과 추방자의 항로를 손에 넣었다. 영지의 사람들은 서로를 다시 알아본다.",
                    "플레이어|이제 북쪽으로 간다. 내가 누구였는지는, 내가 직접 확인하겠어.",
                    "기록|6장 완료. 다음 단서: 왕국 북쪽 추방자의 항구. 항구로 이동해 다음 이야기를 이어가자.")
    );

    /**
     * Blocks instantiation; all access goes through the static fields.
     */
    private WelveniaChapterSixCatalog() {}
}
