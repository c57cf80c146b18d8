/*
 * Defines chapter 9 of the story as static, read-only data: one chapter header, a list of targets
 * and an ordered list of steps. Each step points at a target by its id string, so the two lists
 * must stay in sync. All three constants are built once at class load, and the two private helpers
 * fill in the values that repeat across entries.
 */
package org.welvenia.welvenia;

import java.util.List;

public final class WelveniaChapterNineCatalog {
    /**
     * The chapter number 9 here is also hard-coded in target(), step() and the directly built
     * vigil step, so renumbering the chapter means changing all four places.
     */
    public static final WelveniaChapterCatalog.Chapter CHAPTER = new WelveniaChapterCatalog.Chapter(
        9,
        "빛 아래 지워진 이름들",
        "백금성도 칼리온 · 기억 정원 · 백색 대성당",
        "pride_idol",
        "아우렐의 전쟁 기록을 따라 완전함을 숭배하는 성도에 도착한다. 지워진 시민의 이름과 성녀의 거짓 질서를 조사한다.",
        "우상이 무너지고 칼리온의 명부에 시민의 이름이 돌아온다. 추방자의 이름이 봉인된 기록은 아직 닫혀 있다."
    );

    /**
     * Stamps every target with chapter 9, so entries below only supply id, display name and a type
     * string such as CLUE, NPC or ARENA.
     */
    private static WelveniaChapterCatalog.Target target(String id, String name, String type) {
        return new WelveniaChapterCatalog.Target(id, 9, name, type);
    }

    /**
     * Every targetId used in STEPS appears here; calion_gatekeeper is shared by two steps
     * (c9_gatekeeper and c9_gatekeeper_free), so one target may back several steps. List.of
     * returns an immutable list, so the catalog cannot be changed at runtime.
     */
    public static final List<WelveniaChapterCatalog.Target> TARGETS = List.of(
        target("calion_gate", "백금성도 칼리온 남문", "CLUE"),
        target("calion_gatekeeper", "성문지기 미라", "NPC"),
        target("calion_pledge", "백금 광장의 서약 비문", "CLUE"),
        target("calion_innkeeper", "여관주인 오린", "NPC"),
        target("calion_archivist", "기록관 세이라", "NPC"),
        target("calion_register", "이름이 지워진 시민 명부", "CLUE"),
        target("calion_healer", "치유사 르웬", "NPC"),
        target("calion_west_seal", "기억 정원 서쪽 기념비", "CLUE"),
        target("calion_east_seal", "기억 정원 동쪽 기념비", "CLUE"),
        target("calion_veil", "대성당 계단의 마지막 서약", "CLUE"),
        target("calion_basilica", "백색 대성당 정문", "CLUE"),
        target("calion_vigil", "성녀상 앞의 긴 침묵", "CLUE"),
        target("pride_story_arena", "백색의 우상 · 백색 대성당 성소", "ARENA"),
        target("calion_recovered_record", "성소에 남은 전쟁의 증언", "CLUE"),
        target("calion_departure", "이름을 되찾은 시민 명부", "CLUE")
    );

    /**
     * Each line in lines is a "speaker|text" pair split by a pipe, for example "미라|…" or "플레이어|…";
     * steps with no lines, such as c9_enter and c9_boss, get an empty list.
     */
    private static WelveniaChapterCatalog.Step step(
        String id,
        WelveniaChapterCatalog.Kind kind,
        String targetId,
        String description,
        String... lines
    ) {
        // Fixes the trailing arguments to false, 0 and an empty list for every step built here.
        // List.of(lines) copies the varargs into an immutable list and throws NullPointerException
        // if any line is null.
        return new WelveniaChapterCatalog.Step(id, 9, kind, targetId, description, List.of(lines), false, 0, List.of());
    }

    /**
     * Entries are listed in the order shown, from c9_enter to c9_departure. c9_vigil is the only
     * step built with the Step constructor rather than step(), because it needs 80 instead of the
     * default 0 in the eighth argument; it still repeats chapter 9, false and an empty list by
     * hand.
     */
    public static final List<WelveniaChapterCatalog.Step> STEPS = List.of(
        step("c9_enter", WelveniaChapterCatalog.Kind.VISIT, "calion_gate", "아우렐의 기록을 따라 H → 마을 이동에서 백금성도 칼리온으로 간다. 권장 Lv.70."),
        step("c9_gatekeeper", WelveniaChapterCatalog.Kind.TALK, "calion_gatekeeper", "남문 안쪽 서편의 성문지기 미라에게 전쟁 기록을 보여준다.",
            "미라|아우렐의 봉인이군요. 그런 기록을 가진 사람이 아직 남아 있었네요.",
            "플레이어|여기라면 지워진 전쟁의 다음 장을 찾을 수 있다고 들었습니다.",
            "미라|중앙 광장의 비문부터 읽어보세요. 그리고… 이곳에선 자기 이름을 쉽게 내주지 마세요."),
        step("c9_pledge", WelveniaChapterCatalog.Kind.INVESTIGATE, "calion_pledge", "분수 동쪽의 서약 비문을 조사한다.",
            "기록|완전한 빛 아래 결함은 없다. 다른 이름도, 다른 기억도, 다른 의지도 없다.",
            "플레이어|환영의 인사치곤 이상하군. 사람을 지키는 서약이 아니야."),
        step("c9_innkeeper", WelveniaChapterCatalog.Kind.TALK, "calion_innkeeper", "광장 서쪽 여관의 오린에게 사라진 이름들을 묻는다.",
            "오린|방은 많습니다. 그런데 누가 묵었는지 장부를 쓰려 하면 이름이 생각나지 않아요.",
            "오린|위쪽 동편의 큰 기록관으로 가보세요. 세이라라면 무언가 남겨뒀을 겁니다."),
        step("c9_archivist", WelveniaChapterCatalog.Kind.TALK, "calion_archivist", "중앙 계단을 올라 동쪽 기록관의 세이라를 만난다.",
            "세이라|시민 명부에서 이름이 사라지면, 그 사람의 과거도 함께 잊힙니다.",
            "세이라|성녀는 그것을 결함을 고치는 일이라고 불러요. 하지만 지워진 사람들은 모두 전쟁의 증인을 알고 있었어요."),
        step("c9_register", WelveniaChapterCatalog.Kind.INVESTIGATE, "calion_register", "기록관 안쪽에서 지워진 시민 명부를 읽는다.",
            "기록|같은 날 사라진 이름들 사이에 아우렐의 대피 장부와 같은 인장이 남아 있다.",
            "기록|추방자를 목격한 증언은 세 겹의 서약으로 덮여 있다. 이름, 기억, 그리고 스스로 선택할 의지.",
            "플레이어|내 이름을 찾기 전에, 이 사람들의 이름부터 돌려줘야겠어."),
        step("c9_healer", WelveniaChapterCatalog.Kind.TALK, "calion_healer", "아래층 서쪽 치유소의 르웬에게 기억 정원의 서약을 묻는다.",
            "르웬|서쪽 기념비에는 이름을, 동쪽에는 기억을 맡겼습니다. 마지막 서약은 대성당 계단에 있어요.",
            "르웬|성녀는 누구도 다르게 살아갈 필요가 없다고 했죠. 그 말이 축복인 줄 알았어요."),
        step("c9_west_seal", WelveniaChapterCatalog.Kind.INVESTIGATE, "calion_west_seal", "윗마을 서쪽 기억 정원의 기념비에서 이름의 서약을 해제한다.",
            "기록|지워졌던 글자들이 잠시 떠오른다. 서로 다른 수백 개의 이름이다.",
            "플레이어|다른 이름을 가졌다는 게 결함일 리 없지."),
        step("c9_east_seal", WelveniaChapterCatalog.Kind.INVESTIGATE, "calion_east_seal", "동쪽 기념비에서 기억의 서약을 해제한다.",
            "기록|도시의 기억에 균열이 생긴다. 사람들은 성녀를 만나기 전의 아침을 떠올리기 시작한다.",
            "플레이어|완벽한 기억보다, 아프더라도 자기 기억이 나아."),
        step("c9_veil", WelveniaChapterCatalog.Kind.INVESTIGATE, "calion_veil", "북쪽 큰 계단 위에서 마지막 서약을 조사한다.",
            "기록|남은 서약은 단 하나의 선택을 요구한다. 네 이름과 기억을 완전한 신에게 맡기겠는가.",
            "플레이어|아니. 잃어버린 이름도, 앞으로 살아갈 방식도 내가 찾고 정하겠어.",
            "기록|백색 대성당 안에서 세 개의 집행 칼날이 울린다."),
        step("c9_basilica", WelveniaChapterCatalog.Kind.VISIT, "calion_basilica", "넓은 중앙 계단을 따라 백색 대성당 정문으로 들어간다."),
        new WelveniaChapterCatalog.Step("c9_vigil", 9, WelveniaChapterCatalog.Kind.WAIT, "calion_vigil", "중앙 통로의 성녀상을 바라보며 4초 동안 기다린다.", List.of(
            "기록|조각상이라 생각했던 얼굴에 미소가 번진다. 도시는 그 미소를 신의 대답이라 믿었다.",
            "플레이어|이제 직접 대답해. 당신이 지워버린 이름들에 대해서."
        ), false, 80, List.of()),
        step("c9_boss", WelveniaChapterCatalog.Kind.BOSS, "pride_story_arena", "성소 안쪽으로 들어가 백색의 우상을 쓰러뜨린다. 절반 체력에서 변신하는 백금룡의 입과 앞발을 경계하자."),
        step("c9_recovered_record", WelveniaChapterCatalog.Kind.INVESTIGATE, "calion_recovered_record", "대성당 북쪽 제단 옆에 남은 전쟁의 증언을 조사한다.",
            "기록|전쟁의 증인은 남겨두었다. 추방자를 단지 적이라고 부를 수 없었던 이유와, 그를 지상으로 보낸 자의 인장을.",
            "기록|그러나 추방자의 이름이 적힌 문장에는 아직 다른 봉인이 남아 있다.",
            "플레이어|또 누군가 지워둔 기록이군. 그래도 이제, 그날을 기억하는 사람이 있었다는 건 알았어."),
        step("c9_gatekeeper_free", WelveniaChapterCatalog.Kind.TALK, "calion_gatekeeper", "남문 광장의 미라에게 시민들의 이름이 돌아왔음을 전한다.",
            "미라|사람마다 부르는 이름이 다 달라요. 이렇게 시끄러운 도시였는지 잊고 있었네요.",
            "플레이어|그 소리를 다시 지우게 두지 마세요.",
            "미라|당신도 꼭 자신의 이름을 찾으세요. 그 이름이 무엇이든, 이 성문은 기억할 거예요."),
        step("c9_departure", WelveniaChapterCatalog.Kind.INVESTIGATE, "calion_departure", "분수 서쪽의 복구된 명부를 읽어 칼리온의 이야기를 마친다.",
            "기록|빈칸으로 남았던 명부에 시민의 이름이 돌아온다. 마지막에는 지워진 전쟁의 인장이 새로 그려져 있다.",
            "플레이어|완전한 신이 아니라, 끝까지 기억하려는 사람들이 남았구나.",
            "기록|다음 여정의 단서는 아직 봉인되어 있다. 모험가는 되찾은 이름들의 도시를 뒤로하고 하늘을 올려다본다.")
    );

    /**
     * The private constructor stops instances from being created; the class is only a holder for
     * its static constants.
     */
    private WelveniaChapterNineCatalog() {}
}
