/*
 * Holds the fixed content of chapter 8 as static data: one chapter record, the map targets the
 * chapter places, and the ordered quest steps, each tied to a target by id. Both helpers stamp
 * chapter number 8 onto every entry so the lists cannot mix in another chapter. The boss lookup at
 * the end picks between the corridor warden and the chapter-wide boss based on which step is asked
 * about.
 */
package org.welvenia.welvenia;

import java.util.List;

public final class WelveniaChapterEightCatalog {
    /**
     * Built first, so the boss fallback at the end of the class can read from it.
     */
    public static final WelveniaChapterCatalog.Chapter CHAPTER = new WelveniaChapterCatalog.Chapter(
            8,
            "왕이 멈춘 마지막 한 시간",
            "시계도시 아우렐 · 태엽 회랑 · 자정의 왕좌",
            "eoran",
            "항구에서 얻은 항로를 따라, 전쟁의 마지막 한 시간을 되풀이하는 도시와 그 시간을 붙잡은 인간 왕의 진실을 찾는다.",
            "왕이 놓아준 시간 속에서 아우렐의 종이 다시 울린다. 사라진 전쟁 기록에는 추방자의 날개가 남아 있다."
    );
    /**
     * Fills in the chapter number so each entry below only gives an id, a display name and a kind
     * string (CLUE, NPC or ARENA).
     */
    private static WelveniaChapterCatalog.Target t(String id, String name, String kind) {
        return new WelveniaChapterCatalog.Target(id, 8, name, kind);
    }
    /**
     * Every location used in STEPS appears here as an id. aurel_watchmaker is used by two steps,
     * and the two ARENA entries are the locations of the two BOSS steps. List.of makes the list
     * immutable and rejects null entries.
     */
    public static final List<WelveniaChapterCatalog.Target> TARGETS = List.of(
            t("aurel_gate", "시계도시 아우렐 입구", "CLUE"),
            t("aurel_watchmaker", "시계공 리젤", "NPC"),
            t("aurel_fountain", "공중에 멈춘 분수", "CLUE"),
            t("aurel_innkeeper", "여관지기 토반", "NPC"),
            t("aurel_ledger", "마지막 대피 장부", "CLUE"),
            t("aurel_causeway", "태엽 회랑으로 가는 길", "CLUE"),
            t("clockwork_warden_arena", "태엽대장 브라딘 · 회랑의 관문", "ARENA"),
            t("aurel_warden_record", "브라딘의 낡은 명령서", "CLUE"),
            t("aurel_survivor", "기록관 세인", "NPC"),
            t("aurel_west_dial", "서쪽 시침 장치", "CLUE"),
            t("aurel_east_dial", "동쪽 분침 장치", "CLUE"),
            t("aurel_escapement", "왕좌 앞 탈진기", "CLUE"),
            t("aurel_vigil", "정지한 초침을 기다리는 자리", "CLUE"),
            t("aurel_memory", "왕의 마지막 기억", "CLUE"),
            t("eoran_arena", "시간에 갇힌 왕 에오란 · 자정의 왕좌", "ARENA"),
            t("aurel_pendulum", "다시 움직이는 왕의 추", "CLUE"),
            t("aurel_departure", "해방된 전쟁 기록", "CLUE")
    );

    /**
     * Covers the common case: the flag is false, the numeric field is 0 and the last list is
     * empty. The varargs dialogue becomes an immutable list, which is empty when no lines are
     * passed, as in the visit and boss steps. Each line takes the form "speaker|text".
     */
    private static WelveniaChapterCatalog.Step s(String id, WelveniaChapterCatalog.Kind kind, String location, String description, String... lines) {
        return new WelveniaChapterCatalog.Step(id, 8, kind, location, description, List.of(lines), false, 0, List.of());
    }
    /**
     * The list order matches the order the quest is played in. For example, the escapement step
     * comes after both dial steps, and its text requires both dials to be released first.
     */
    public static final List<WelveniaChapterCatalog.Step> STEPS = List.of(
            s("c8_enter", WelveniaChapterCatalog.Kind.VISIT, "aurel_gate", "H → 마을 이동에서 시계도시 아우렐로 간다. 권장 Lv.60~70."),
            s("c8_watchmaker", WelveniaChapterCatalog.Kind.TALK, "aurel_watchmaker",
                    "입구 광장 서쪽의 시계공 리젤에게 멈춘 종소리를 묻는다.",
                    "리젤|항구의 등대지기가 보냈군요. 이 도시에선 자정 직전 한 시간이 끝없이 돌아와요.",
                    "플레이어|또 악마의 짓입니까?",
                    "리젤|아니요. 우리 왕이 내린 명령이에요. 아무도 죽지 않게, 마지막 한 시간을 멈추라고."),
            s("c8_fountain", WelveniaChapterCatalog.Kind.INVESTIGATE, "aurel_fountain", "광장 분수의 멈춘 물방울을 조사한다.", "기록|물방울 안에서 같은 대피 행렬이 반복된다. 사람들의 몸은 살아 있지만 내일을 기억하는 이는 없다.", "플레이어|죽음을 막은 게 아니야. 마지막 순간에서 떠나지 못하게 한 거군."),
            s("c8_innkeeper", WelveniaChapterCatalog.Kind.TALK, "aurel_innkeeper", "동쪽 여관의 토반에게 태엽 회랑으로 가는 길을 듣는다.", "토반|왕실 기록관은 북서쪽입니다. 대피 장부를 찾아보세요. 왕이 왜 시간을 묶었는지 남아 있을 겁니다.", "토반|북쪽 회랑은 태엽 병사들의 구역이오. 광장 밖에서는 방심하지 마시오."),
            s("c8_ledger", WelveniaChapterCatalog.Kind.INVESTIGATE, "aurel_ledger", "기록관의 마지막 대피 장부를 읽는다.", "기록|천계와 지상의 전쟁. 왕은 도시를 버리고 성문을 닫으라는 명령을 거부했다.", "기록|누군가의 검은 깃털이 시간을 묶는 심장에 박혀 있다. 악마와의 계약은 기록되어 있지 않다.", "플레이어|아르테온의 깃털과 닮았어. 내가 잃은 기억이 이 전쟁과 이어져 있나?"),
            s("c8_causeway", WelveniaChapterCatalog.Kind.VISIT, "aurel_causeway", "북쪽 길을 따라 태엽 회랑 입구로 간다. 회랑의 새 몹들을 경계하자."),
            s("c8_warden", WelveniaChapterCatalog.Kind.BOSS, "clockwork_warden_arena", "회랑 관문의 태엽대장 브라딘을 쓰러뜨린다. 방패 돌진의 고정된 경로를 피하자."),
            s("c8_warden_record", WelveniaChapterCatalog.Kind.INVESTIGATE, "aurel_warden_record", "관문 뒤 브라딘의 명령서를 조사한다.", "기록|명령: 시민의 대피가 끝날 때까지 누구도 왕좌로 들이지 말라. 발행일은 한 세기 전이다.", "플레이어|아직도 같은 명령을 지키고 있었어…."),
            s("c8_survivor", WelveniaChapterCatalog.Kind.TALK, "aurel_survivor", "회랑 옆 쉼터의 기록관 세인에게 왕좌의 봉인을 묻는다.", "세인|왕은 인간입니다. 도시를 구하려다, 그날의 자신조차 잃은 분이지요.", "세인|서쪽 시침과 동쪽 분침을 풀고 탈진기를 멈추세요. 그러면 왕이 붙잡고 있는 기억에 닿을 수 있습니다."),
            s("c8_west", WelveniaChapterCatalog.Kind.INVESTIGATE, "aurel_west_dial", "회랑 서쪽의 시침 장치를 해제한다.", "기록|첫 고정 장치가 풀린다. 빛의 선이 서쪽 장치에서 왕좌로 이어진다."),
            s("c8_east", WelveniaChapterCatalog.Kind.INVESTIGATE, "aurel_east_dial", "회랑 동쪽의 분침 장치를 해제한다.", "기록|두 번째 고정 장치가 풀린다. 회랑에 멎어 있던 바람이 흐른다."),
            s("c8_escapement", WelveniaChapterCatalog.Kind.INVESTIGATE, "aurel_escapement", "두 장치를 해제한 뒤 왕좌 앞 탈진기를 조사한다.", "기록|황동 톱니가 힘을 잃는다. 그러나 왕이 쥔 마지막 추는 여전히 움직이지 않는다."),
            new WelveniaChapterCatalog.Step("c8_vigil", 8, WelveniaChapterCatalog.Kind.WAIT, "aurel_vigil",
                    "왕좌 앞에서 4초 동안 왕의 기억이 떠오르기를 기다린다.",
                    List.of("기록|전쟁의 마지막 순간이 눈앞에 되살아난다. 왕은 홀로 성문 앞에 서 있었다."),
                    false, 80, List.of()),
            s("c8_memory", WelveniaChapterCatalog.Kind.INVESTIGATE, "aurel_memory", "왕좌 앞의 빛나는 기억을 조사한다.", "에오란|한 시간만 더…. 모두가 성문을 넘을 때까지.", "플레이어|그 한 시간이 백 년이 됐습니다. 백성을 살리고 싶다면 이제 내일로 보내야 해요.", "기록|왕좌로 향하는 중앙길의 빛이 돌아온다. 이곳의 주인은 악마가 아니라 끝내 약속을 놓지 못한 왕이다."),
            s("c8_boss", WelveniaChapterCatalog.Kind.BOSS, "eoran_arena", "자정의 왕좌에 들어가 시간에 갇힌 왕 에오란을 쓰러뜨린다. 금빛 시계추와 지연되는 공격의 예고를 확인하자."),
            s("c8_pendulum", WelveniaChapterCatalog.Kind.INVESTIGATE, "aurel_pendulum", "왕이 놓아준 추를 조사한다.", "에오란|드디어… 다음 시간이 왔구나. 백성들에게, 아침이 왔다고 전해다오.", "기록|추 속에 봉인된 전쟁 기록이 열린다. 지워진 추방자의 얼굴 뒤로, 검게 탄 날개의 문양이 남아 있다."),
            s("c8_watchmaker_free", WelveniaChapterCatalog.Kind.TALK, "aurel_watchmaker", "광장의 리젤에게 돌아가 도시의 시간이 흐르기 시작했음을 알린다.", "리젤|종이 울려요. 똑같은 종소리인데… 이번엔 다음 박자가 들려요.", "플레이어|왕은 끝까지 사람들을 지키고 싶었던 겁니다. 그 사실만은 잊지 말아주세요."),
            s("c8_departure", WelveniaChapterCatalog.Kind.INVESTIGATE, "aurel_departure", "시계공 옆의 해방된 전쟁 기록을 읽어 8장을 마친다.", "기록|왕궁이 지운 전쟁에는 천계의 추방자가 있었다. 그가 누구인지는 기록의 다음 장에 봉인되어 있다.", "플레이어|이제는 피하지 않겠어. 내 이름도, 그날의 진실도.")
    );
    /**
     * Only the step whose id is exactly c8_warden maps to "clockwork_warden". Every other step
     * maps to the chapter's own boss, including c8_boss and steps that are not boss fights. A null
     * step, or a step with a null id, throws a NullPointerException.
     */
    public static String boss(WelveniaChapterCatalog.Step step) {
        return step.id().equals("c8_warden") ? "clockwork_warden" : CHAPTER.boss();
    }
    /**
     * Private, so the class is used only through its static fields and methods.
     */
    private WelveniaChapterEightCatalog() { }
}
