/*
 * Holds the static data for chapter 10: one chapter record, sixteen targets and seventeen steps,
 * built through two small factory helpers that fix the chapter number at 10. Steps point at
 * targets by id string, so every step's target must match an id in TARGETS; each of the sixteen
 * targets is used by at least one step. The boss method maps a step to a boss id: the mid-boss
 * step gets its own id, and every other step gets the chapter's.
 */
package org.welvenia.welvenia;

import java.util.List;

public final class WelveniaChapterTenCatalog {
    /**
     * The 10 here must agree with the 10 passed by t, by s and by the two direct Step
     * constructions in STEPS; changing only one leaves the records disagreeing. The boss()
     * accessor of this record supplies the fallback used by boss below.
     */
    public static final WelveniaChapterCatalog.Chapter CHAPTER = new WelveniaChapterCatalog.Chapter(10, "별이 돌아오지 않는 산", "천문마을 세르네 · 별자리 중계소 · 성해 관측소", "astral_sentinel", "칼리온의 봉인 바깥에 떠오른 별자리 좌표를 따라 산마을로 향한다. 주민을 가둔 관측소의 오래된 보호 명령을 조사한다.", "오르디온의 잘못된 보호 명령이 멈추고 세르네의 산길이 열린다. 추방자의 이름과 마지막 악마의 행방은 여전히 봉인되어 있다.");
    /**
     * Always stamps chapter 10. The type is a free string; the values used here are CLUE, NPC and
     * ARENA.
     */
    private static WelveniaChapterCatalog.Target t(String id, String title, String type){ return new WelveniaChapterCatalog.Target(id, 10, title, type); }
    /**
     * List.of gives an unmodifiable list and rejects null entries. serne_ranger is the one target
     * shared by two TALK steps, c10_ranger and c10_ranger_free.
     */
    public static final List<WelveniaChapterCatalog.Target> TARGETS = List.of(
            t("serne_gate", "천문마을 세르네 산문", "CLUE"), t("serne_ranger", "산길 안내인 네라", "NPC"),
            t("serne_reservoir", "별빛이 멈춘 저수조", "CLUE"), t("serne_innkeeper", "여관주인 토린", "NPC"),
            t("serne_observer", "관측사 이렌", "NPC"), t("serne_logbook", "관측사의 중계 기록", "CLUE"),
            t("serne_west_relay", "서쪽 별의 중계석", "CLUE"), t("serne_east_relay", "동쪽 달의 중계석", "CLUE"),
            t("serne_north_relay", "북쪽 해의 중계석", "CLUE"), t("serne_alignment", "세 문양의 정렬대", "CLUE"),
            t("star_warden_arena", "관측소 문지기 · 중계소 전투대", "ARENA"), t("serne_bridge", "성해 관측소 연결교", "CLUE"),
            t("serne_observatory", "관측소의 멈춘 천구", "CLUE"), t("astral_story_arena", "성해의 파수자 · 천구 관측대", "ARENA"),
            t("serne_restored_sky", "움직이기 시작한 별자리판", "CLUE"), t("serne_departure", "산길 끝의 새 관측 기록", "CLUE"));
    /**
     * Wraps the trailing dialogue strings in List.of, so a step with no lines, like the VISIT and
     * BOSS steps, gets an empty list. It fixes the last three Step arguments at false, 0 and an
     * empty list. The two steps that need other values build Step directly. Each line is written
     * as a speaker label, a '|' and the spoken text.
     */
    private static WelveniaChapterCatalog.Step s(String id, WelveniaChapterCatalog.Kind kind, String target, String text, String... lines){ return new WelveniaChapterCatalog.Step(id,10,kind,target,text,List.of(lines),false,0,List.of()); }
    /**
     * Entries follow the story from the gate to the departure record; the three relays come west,
     * east, north, before the alignment, as the logbook text says. Only the alignment PUZZLE step
     * has a non-empty final list, star, moon, sun, in the order its text asks for. Only the
     * observatory WAIT step has a nonzero int, 80, and its text speaks of four seconds.
     */
    public static final List<WelveniaChapterCatalog.Step> STEPS = List.of(
            s("c10_enter", WelveniaChapterCatalog.Kind.VISIT, "serne_gate", "칼리온에서 얻은 봉인의 바깥 별자리 좌표를 따라 H → 마을 이동에서 천문마을 세르네로 간다. 권장 Lv.70~80."),
            s("c10_ranger", WelveniaChapterCatalog.Kind.TALK, "serne_ranger", "산문 안쪽에서 산길 안내인 네라에게 봉인의 좌표를 보여준다.",
                    "네라|세르네의 옛 관측 좌표네요. 산문이 닫힌 뒤로는 별을 보러 오는 사람도 없었어요.",
                    "플레이어|봉인의 속은 아직 읽을 수 없어. 바깥에 남은 이 좌표부터 확인하려고 왔어.",
                    "네라|저수조의 별빛부터 보세요. 저 빛이 멈춘 날, 산길도 같은 자리로 돌아오기 시작했어요."),
            s("c10_reservoir", WelveniaChapterCatalog.Kind.INVESTIGATE, "serne_reservoir", "마을의 저수조에 고정된 별빛을 조사한다.",
                    "기록|물결은 움직이지만 수면의 별자리는 흔들리지 않는다. 빛의 선이 산 위 관측소로 이어진다.",
                    "플레이어|하늘이 멈춘 게 아니야. 관측소가 같은 하늘을 계속 비추고 있어."),
            s("c10_innkeeper", WelveniaChapterCatalog.Kind.TALK, "serne_innkeeper", "여관의 토린에게 산길을 떠나지 못한 주민들의 이야기를 듣는다.",
                    "토린|짐을 챙겨 산을 내려갔는데, 해 질 무렵 같은 여관 앞에 서 있더군요. 모두가 그랬어요.",
                    "토린|관측소는 원래 눈보라에서 우리를 지켜줬어요. 이렌은 그 장치가 아직 재난이 끝난 걸 모른대요."),
            s("c10_observer", WelveniaChapterCatalog.Kind.TALK, "serne_observer", "마을 관측실의 이렌에게 오래된 보호 장치의 명령을 묻는다.",
                    "이렌|오르디온은 이 산을 지키는 고대의 파수자예요. 악마가 아니라, 별의 움직임으로 길을 여는 수호 장치죠.",
                    "이렌|부서진 중계석 때문에 위험 신호가 반복되고 있어요. 파수자는 모두를 구한다는 명령으로 마을을 가뒀어요.",
                    "이렌|책상 위 기록을 읽고 세 중계석을 복구해주세요. 정상 신호를 보내면 관측소로 가는 길이 열릴 거예요."),
            s("c10_logbook", WelveniaChapterCatalog.Kind.INVESTIGATE, "serne_logbook", "이렌의 중계 기록에서 안전한 복구 순서를 읽는다.",
                    "기록|서쪽 별, 동쪽 달, 북쪽 해. 각 중계석의 빛을 되살린 뒤 정렬대에서 별 → 달 → 해 순서로 응답한다.",
                    "기록|틀린 응답은 정렬만 초기화한다. 주민에게 해를 주거나 복구한 중계석을 훼손하지 않는다.",
                    "플레이어|별, 달, 해. 먼저 세 곳의 신호부터 돌려놓자."),
            s("c10_west_relay", WelveniaChapterCatalog.Kind.INVESTIGATE, "serne_west_relay", "마을 북서쪽 중계석에서 별의 신호를 복구한다.",
                    "기록|돌 틈에 갇힌 빛이 풀린다. 첫 번째 신호가 정상 궤도로 돌아간다.",
                    "플레이어|별의 신호는 돌아왔어. 다음은 동쪽의 달이야."),
            s("c10_east_relay", WelveniaChapterCatalog.Kind.INVESTIGATE, "serne_east_relay", "북동쪽 중계석에서 달의 신호를 복구한다.",
                    "기록|끊어졌던 은빛 고리가 이어진다. 되풀이되던 위험 경보에 짧은 틈이 생긴다.",
                    "플레이어|마지막은 북쪽의 해. 이제 관측소에도 변화가 보이는군."),
            s("c10_north_relay", WelveniaChapterCatalog.Kind.INVESTIGATE, "serne_north_relay", "북쪽 중계석에서 해의 신호를 복구한다.",
                    "기록|세 빛이 중계소의 정렬대로 모인다. 산길을 가렸던 장막이 희미해진다.",
                    "플레이어|신호는 모두 돌아왔어. 정렬대에서 순서대로 응답하자."),
            new WelveniaChapterCatalog.Step("c10_alignment", 10, WelveniaChapterCatalog.Kind.PUZZLE, "serne_alignment", "정렬대 가까이에서 H 기록의 별 → 달 → 해 버튼을 순서대로 누른다.", List.of("기록|세 문양이 하나의 궤도로 정렬된다. 연결교의 잠금이 풀리지만, 관측소 문지기가 외부 접근을 차단한다.", "플레이어|복구 신호는 전달됐어. 이제 관측소 문지기를 넘어 관측소로 가야겠군."), false, 0, List.of("star","moon","sun")),
            s("c10_midboss", WelveniaChapterCatalog.Kind.BOSS, "star_warden_arena", "중계소 서쪽 전투대에서 관측소 문지기를 제압한다. 바닥에 고정되는 빛의 경로를 먼저 확인하자."),
            s("c10_bridge", WelveniaChapterCatalog.Kind.VISIT, "serne_bridge", "관측소 문지기가 멈춘 뒤 북쪽 연결교를 건너 성해 관측소로 향한다."),
            new WelveniaChapterCatalog.Step("c10_observatory", 10, WelveniaChapterCatalog.Kind.WAIT, "serne_observatory", "관측소 입구의 멈춘 천구 앞에서 4초 동안 신호를 관찰한다.", List.of("기록|오래된 명령이 반복된다. 재난 종료 미확인. 주민 보호를 위해 모든 출구를 폐쇄한다.", "플레이어|사람들은 살아 있어. 이제 그들을 밖으로 보내줘.", "기록|대답 대신 거대한 천구의 고리가 움직인다. 파수자의 핵이 방문자를 향한다."), false, 80, List.of()),
            s("c10_boss", WelveniaChapterCatalog.Kind.BOSS, "astral_story_arena", "천구 관측대에서 성해의 파수자 오르디온을 멈춘다. 고정된 별빛 예고와 고리 사이의 안전한 틈을 확인하자."),
            s("c10_restored_sky", WelveniaChapterCatalog.Kind.INVESTIGATE, "serne_restored_sky", "관측대 뒤쪽에서 다시 움직이는 별자리판을 조사한다.",
                    "기록|반복되던 위험 경보가 꺼진다. 천구는 지금의 하늘을 비추고, 산 아래로 이어지는 길이 제자리를 찾는다.",
                    "기록|봉인 바깥의 좌표가 새로운 방향을 가리킨다. 이름이 적힌 안쪽 문장은 여전히 읽을 수 없다.",
                    "플레이어|네가 지키려던 사람들에게 돌아갈 길이 생겼어. 이제 쉬어도 돼."),
            s("c10_ranger_free", WelveniaChapterCatalog.Kind.TALK, "serne_ranger", "산문의 네라에게 돌아가 길이 열렸음을 확인한다.",
                    "네라|아래 마을에서 온 짐수레가 도착했어요. 정말 산을 내려갔다가 다시 돌아올 수 있어요.",
                    "플레이어|관측소는 아직 남아 있어. 다음에는 사람들의 목소리도 들을 수 있도록 고쳐줘.",
                    "네라|이렌과 함께 해볼게요. 당신이 다시 올 때는 우리 별을 제대로 보여드릴게요."),
            s("c10_departure", WelveniaChapterCatalog.Kind.INVESTIGATE, "serne_departure", "산문 옆의 새 관측 기록을 읽어 세르네의 이야기를 마친다.",
                    "기록|세르네의 첫 새 관측 기록. 재난은 끝났으며, 보호받는 이들은 스스로 길을 선택한다.",
                    "플레이어|봉인의 다음 좌표가 보이는군. 아직 내 이름은 없지만, 가야 할 길은 있어.",
                    "기록|다음 여정은 열린 산길 너머로 이어진다. 마지막 악마와 봉인의 진실은 아직 모습을 드러내지 않는다.")
    );
    /**
     * Matches on the step id alone, so s must not be null. For example, a step with id c10_midboss
     * yields star_warden. c10_boss, and any non-BOSS step, falls through to CHAPTER.boss().
     */
    public static String boss(WelveniaChapterCatalog.Step s){ return s.id().equals("c10_midboss") ? "star_warden" : CHAPTER.boss(); }
    /**
     * The private constructor stops instances, since the class only exposes static constants and
     * methods.
     */
    private WelveniaChapterTenCatalog(){}
}
