/*
 * Defines chapter seven as constant data: one chapter header, the places and characters it uses,
 * and the ordered steps that make up its story. Each step names its target by a string that
 * matches an id in TARGETS, so the two lists must be edited together. Talk steps point at "NPC"
 * targets, investigate, visit and wait steps point at "CLUE" targets, and the boss step points at
 * the single "ARENA" target. All data is built once, in declaration order, when the class is first
 * initialised, and every list is an unmodifiable List.of result.
 */
package org.welvenia.welvenia;

import java.util.List;
import org.welvenia.welvenia.WelveniaChapterCatalog.Chapter;
import org.welvenia.welvenia.WelveniaChapterCatalog.Kind;
import org.welvenia.welvenia.WelveniaChapterCatalog.Step;
import org.welvenia.welvenia.WelveniaChapterCatalog.Target;

/**
 * Holds only static constants; the private constructor at the end keeps it from being
 * instantiated.
 */
public final class WelveniaChapterSevenCatalog {
    /**
     * The chapter number 7 here must match the 7 given to every Target and Step below, which
     * repeat it rather than read it from this object.
     */
    public static final Chapter CHAPTER = new Chapter(
            7,
            "누구에게도 돌아가지 않는 기도",
            "추방자의 항구 · 선망의 성당",
            "ivelia",
            "추방자의 항구에서 사라진 목소리와 재능을 조사하고, 축복을 가장한 질투의 악마 이벨리아와 맞선다.",
            "이벨리아의 가시가 꺾이고 항구의 노래와 손길이 돌아온다. 등대지기가 보관한 오래된 항로가 다음 여정을 가리킨다."
    );

    /**
     * Thirteen entries. Ids must stay unique and must keep matching the target strings in STEPS:
     * harbor_keeper is used by three steps, and harbor_master, harbor_singer and harbor_healer by
     * two each. The last argument is a kind tag written as a plain string, not the Kind enum the
     * steps use.
     */
    public static final List<Target> TARGETS = List.of(
            new Target("harbor_gate", 7, "추방자의 항구 · 남쪽 부두", "CLUE"),
            new Target("harbor_master", 7, "항만장 네리스", "NPC"),
            new Target("harbor_manifest", 7, "세관의 오래된 입항 장부", "CLUE"),
            new Target("harbor_singer", 7, "가수 리아", "NPC"),
            new Target("harbor_stage", 7, "소리가 나지 않는 무대", "CLUE"),
            new Target("harbor_healer", 7, "치유사 마렌", "NPC"),
            new Target("harbor_offerings", 7, "가시에 묶인 봉헌물", "CLUE"),
            new Target("harbor_keeper", 7, "등대지기 오웬", "NPC"),
            new Target("harbor_beacon", 7, "등대 위 바다를 비추는 빛", "CLUE"),
            new Target("harbor_procession", 7, "성당 앞 축복의 서약", "CLUE"),
            new Target("harbor_vows", 7, "선망의 성당 · 기도의 문", "CLUE"),
            new Target("ivelia_arena", 7, "선망의 성녀, 이벨리아", "ARENA"),
            new Target("harbor_reclaimed", 7, "성당 뒤 돌아온 봉헌물", "CLUE")
    );

    /**
     * Shortcut for the common step shape. It fixes the chapter at 7 and fills the last three
     * constructor slots with false, 0 and an empty list, so a step only needs to pass its id,
     * kind, target, goal and dialogue. Each dialogue line is written as "speaker|text", and the
     * speaker "플레이어" marks the player's own lines.
     */
    private static Step s(String id, Kind kind, String target, String goal, String... lines) {
        // List.of copies the varargs into an unmodifiable list. Calls with no lines, such as
        // c7_enter and c7_boss, get an empty list, and a null line would throw while the class
        // initialises.
        return new Step(id, 7, kind, target, goal, List.of(lines), false, 0, List.of());
    }

    /**
     * The list order is the story order: 18 steps running from arriving at the harbour gate,
     * through the clues and the boss, to the farewell at the docks. The two WAIT steps, c7_beacon
     * and c7_vows, call the Step constructor directly because they need 60 in the slot that s()
     * sets to 0. Their goal text asks the player to wait three seconds. Step ids share the c7_
     * prefix and must stay unique, since a target alone does not tell steps apart; c7_keeper,
     * c7_testimony and c7_route all point at harbor_keeper.
     */
    public static final List<Step> STEPS = List.of(
            s("c7_enter", Kind.VISIT, "harbor_gate",
                    "H → 마을 이동에서 추방자의 항구로 향한다. 남쪽 부두에서 이야기가 시작된다."),
            s("c7_master", Kind.TALK, "harbor_master",
                    "부두의 항만장 네리스에게 실버메르에서 찾은 항로를 보여준다.",
                    "네리스|그 문양… 등대지기가 오래 기다리던 배의 표식이군요. 하지만 지금은 항구 전체가 닫혔어요.",
                    "플레이어|제 이름을 기억하는 사람이 이곳에 있다고 들었습니다.",
                    "네리스|먼저 서쪽 세관의 입항 장부를 봐주세요. 성녀가 온 날부터 항구가 이상해졌거든요."),
            s("c7_manifest", Kind.INVESTIGATE, "harbor_manifest",
                    "서쪽 세관 안의 빛나는 입항 장부를 조사한다.",
                    "기록|오래된 항로 끝에 추방자의 깃털 문양이 남아 있다. 최근 장에는 흰 베일을 쓴 성녀의 입항이 기록되어 있다.",
                    "기록|성녀의 축복 이후: 가수의 노래, 치유사의 손길, 장인의 솜씨가 하나씩 사라졌다.",
                    "플레이어|실버메르에서는 이름을 잃었어. 이곳에서는 그 사람만의 힘을 빼앗고 있군."),
            s("c7_singer", Kind.TALK, "harbor_singer",
                    "광장 동쪽 무대에서 목소리를 잃은 가수 리아를 만난다.",
                    "리아|말은 할 수 있어요. 그런데 노래하려고 하면… 제가 부르던 노래가 아닌 것 같아요.",
                    "리아|성녀님은 아무 대가도 바라지 않는다고 했어요. 축복만 받으면 누구에게나 사랑받을 거라고.",
                    "플레이어|당신이 노래하던 무대를 살펴보겠습니다."),
            s("c7_stage", Kind.INVESTIGATE, "harbor_stage",
                    "무대 뒤의 소리 없는 악기를 조사한다.",
                    "기록|낡은 악보에 리아의 이름이 적혀 있다. 그 위를 가느다란 검은 가시가 덮고 있다.",
                    "???|왜 그 목소리에만 모두가 귀를 기울이지?",
                    "플레이어|누군가의 시기심이 남아 있어. 치유사도 같은 일을 겪었을까?"),
            s("c7_healer", Kind.TALK, "harbor_healer",
                    "서쪽 골목 진료소의 치유사 마렌에게 축복에 관해 묻는다.",
                    "마렌|제 손은 멀쩡해요. 상처 앞에서 아무 힘도 나오지 않을 뿐이죠. 그날 성녀의 손을 잡은 뒤부터요.",
                    "마렌|돌려달라고 부탁하러 갔지만, 광장의 봉헌대에서 막혔어요. 우리가 바친 선물에 가시가 자라났어요.",
                    "플레이어|축복이 아니라 빼앗는 의식이었군요. 봉헌물을 확인하겠습니다."),
            s("c7_offerings", Kind.INVESTIGATE, "harbor_offerings",
                    "광장 북쪽 봉헌대의 가시와 선물들을 조사한다.",
                    "기록|악보, 붕대, 조각칼… 주민들이 감사하며 바친 물건들이 성당으로 뻗은 가시에 묶여 있다.",
                    "플레이어|사람들의 사랑과 재능을 자신에게 모으고 있어. 등대지기는 성녀가 오기 전을 기억하겠지."),
            s("c7_keeper", Kind.TALK, "harbor_keeper",
                    "동쪽 돌계단으로 등대 전망대에 올라 등대지기 오웬을 만난다.",
                    "오웬|그 깃털을 들고 올 사람을 기다렸네. 오래전, 이름을 남기지 않은 여행자가 이 항로를 맡겼지.",
                    "오웬|하지만 지금 자네에게 넘기면 성녀가 빼앗을 게야. 사람들의 시선이 자신 말고 다른 곳으로 향하는 것을 견디지 못하거든.",
                    "오웬|전망대의 빛 곁에서 바다를 보게. 성당에서 뻗어 나온 것이 보일 걸세."),
            new Step(
                    "c7_beacon", 7, Kind.WAIT, "harbor_beacon",
                    "등대 전망대의 빛나는 지점에서 3초 동안 항구를 살핀다.",
                    List.of(
                            "기록|등대의 빛 속에서 초록빛 실들이 드러난다. 주민들의 봉헌물에서 시작된 실이 성당 안으로 이어진다.",
                            "플레이어|흰 베일 아래 숨은 건 성녀가 아니야. 이 항구의 모든 사랑을 독차지하려는 악마다."
                    ),
                    false, 60, List.of()
            ),
            s("c7_testimony", Kind.TALK, "harbor_keeper",
                    "오웬에게 초록빛 실과 성녀의 정체를 묻는다.",
                    "오웬|이벨리아. 사람들은 선망의 성녀라 부르지만, 그 이름을 속삭이는 것은 질투의 악마일세.",
                    "오웬|성당 앞 서약을 끊고 기도의 문으로 가게. 빼앗긴 재능을 흉내 내니, 자신의 힘과 닮은 공격을 조심하게.",
                    "플레이어|제 기억도, 이 사람들의 힘도 당신 것이 아닙니다. 직접 돌려받겠습니다."),
            s("c7_procession", Kind.INVESTIGATE, "harbor_procession",
                    "북쪽 길 끝 성당 앞의 축복 서약을 조사한다.",
                    "기록|서약의 마지막 줄: 네가 받은 사랑을 내게. 네가 가진 재능을 내게. 너를 택한 운명까지 내게.",
                    "플레이어|누구도 이런 것을 약속한 적 없어.",
                    "기록|깃털의 빛이 거짓 서약을 태운다. 성당 안에서 기도 소리가 멎는다."),
            new Step(
                    "c7_vows", 7, Kind.WAIT, "harbor_vows",
                    "성당 정면의 열린 현관으로 들어가 빛나는 기도의 문 앞에서 3초 동안 기다린다.",
                    List.of(
                            "이벨리아|또 너를 기다리는 사람들이 생겼구나. 너는… 이번에도 선택받았네.",
                            "플레이어|이 항구의 것을 돌려줘. 사람들의 마음은 네가 가둘 수 있는 게 아니야.",
                            "기록|안쪽의 가시 장막이 갈라진다. 성당 뒤 넓은 성소에서 이벨리아가 기다리고 있다."
                    ),
                    false, 60, List.of()
            ),
            s("c7_boss", Kind.BOSS, "ivelia_arena",
                    "성당 안쪽 원형 성소로 걸어 들어가 질투의 악마 이벨리아를 쓰러뜨린다. 석상 4개를 부수면 큰 기도를 끊을 수 있다."),
            s("c7_reclaimed", Kind.INVESTIGATE, "harbor_reclaimed",
                    "성소 뒤 제단의 돌아온 봉헌물을 조사한다.",
                    "기록|가시가 부서지고 악보와 붕대, 조각칼에서 초록빛이 흩어진다. 빼앗긴 힘은 항구의 주인들에게 돌아간다.",
                    "플레이어|그녀는 내 영혼을 알고 있었어. 하지만 그 대답을 위해 누군가의 것을 빼앗을 수는 없지."),
            s("c7_singer_free", Kind.TALK, "harbor_singer",
                    "광장 무대로 돌아가 리아의 노래가 돌아왔는지 확인한다.",
                    "리아|돌아왔어요… 제 목소리가. 누구에게나 사랑받는 노래가 아니어도 괜찮아요.",
                    "리아|제 노래를 기다려준 사람들이 여기 있으니까요.",
                    "기록|오래 멎었던 무대에서 첫 음이 울린다. 항구의 주민들이 하나둘 고개를 든다."),
            s("c7_healer_free", Kind.TALK, "harbor_healer",
                    "진료소의 마렌에게 봉헌물이 돌아왔음을 전한다.",
                    "마렌|상처가 아물고 있어요. 제 힘으로 누군가를 도울 수 있다는 게… 이렇게 고마운 일이었네요.",
                    "플레이어|당신의 손길을 기다리던 사람들에게 돌아가세요."),
            s("c7_route", Kind.TALK, "harbor_keeper",
                    "등대 전망대에서 오웬이 보관한 추방자의 항로를 받는다.",
                    "오웬|약속을 지킬 때가 됐군. 그 여행자는 자네가 자기 이름을 찾으러 돌아올 거라고 했네.",
                    "오웬|북해 너머로 이어진 항로일세. 그날 배에 올랐던 사람의 이름은 지워졌지만, 목적지는 남아 있어.",
                    "플레이어|이번에는 제가 이 길을 선택하겠습니다. 기다려주셔서 감사합니다."),
            s("c7_departure", Kind.TALK, "harbor_master",
                    "남쪽 부두의 네리스에게 돌아가 항구의 이야기를 마무리한다.",
                    "네리스|이제 배를 고치고 다시 항해할 수 있겠어요. 이 항구는 당신이 돌아올 자리를 남겨둘게요.",
                    "기록|7장 완료. 항구의 목소리와 재능이 돌아왔다. 추방자의 항로를 품은 모험가는 다음 여정을 준비한다.",
                    "기록|다음 지역은 이후 업데이트에서 이어진다. H → 마을 이동으로 지금까지의 마을을 다시 찾을 수 있다."
            )
    );

    /**
     * Private so the class cannot be instantiated, because it holds only static constants.
     */
    private WelveniaChapterSevenCatalog() {}
}
