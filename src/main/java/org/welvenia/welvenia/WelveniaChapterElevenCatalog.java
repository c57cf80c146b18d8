/*
 * Holds the fixed story data for chapter 11: one Chapter record, the targets the player interacts
 * with, and an ordered list of steps that point at those targets by id. The helpers t and s fill
 * in the chapter number 11 and default values, so entries only list what differs. Every step's
 * targetId matches an id in TARGETS, and varhen_captain is used by two steps, c11_captain and
 * c11_captain_free.
 */
package org.welvenia.welvenia;

import java.util.List;

/**
 * Final, with a private constructor, so it only exposes static constants and cannot be subclassed
 * or instantiated.
 */
public final class WelveniaChapterElevenCatalog {

    /**
     * The chapter number 11 must agree with the value that t and s stamp on every target and step
     * below. The remaining arguments are the chapter title, the location line, the id string
     * "wrath_warlord", the opening text and the closing text.
     */
    public static final WelveniaChapterCatalog.Chapter CHAPTER = new WelveniaChapterCatalog.Chapter(
            11, "전쟁이 끝나지 않는 성채", "잿불 성채 바르헨 · 추모 광장 · 분노의 전쟁터",
            "wrath_warlord",
            "세르네에서 이어진 좌표는 전쟁이 끝난 뒤에도 분노가 사라지지 않는 성채를 가리킨다. 주민을 지키고 일곱 번째 악마와 대면한다.",
            "분노의 군주가 쓰러지고 바르헨의 전쟁 북이 멎는다. 주민은 복수 대신 살아남은 이들의 이름을 기록한다. 추방자의 정체와 봉인 안쪽의 문장은 아직 밝혀지지 않았다.");

    /**
     * Fixes the chapter to 11 so target entries cannot carry a mismatched chapter number. The type
     * strings used in this file are CLUE, NPC and ARENA.
     */
    private static WelveniaChapterCatalog.Target t(String id, String name, String type) {
        return new WelveniaChapterCatalog.Target(id, 11, name, type);
    }

    /**
     * List.of builds an unmodifiable list and rejects null elements. All thirteen target ids here
     * are distinct.
     */
    public static final List<WelveniaChapterCatalog.Target> TARGETS = List.of(
            t("varhen_gate", "잿불 성채 바르헨 성문", "CLUE"),
            t("varhen_captain", "수비대장 카엘", "NPC"),
            t("varhen_infirmary", "치료소의 식지 않는 상처", "CLUE"),
            t("varhen_healer", "치유사 세라", "NPC"),
            t("varhen_forge", "대장장이 브란", "NPC"),
            t("varhen_ward_west", "서쪽 방호 화로", "CLUE"),
            t("varhen_ward_east", "동쪽 방호 화로", "CLUE"),
            t("varhen_memorial", "추모 광장의 이름석", "CLUE"),
            t("varhen_bridge", "잿불 연결교", "CLUE"),
            t("varhen_war_record", "마지막 전령의 전쟁 기록", "CLUE"),
            t("wrath_story_arena", "분노의 군주 · 잿불 전쟁터", "ARENA"),
            t("varhen_cooling_core", "식어가는 분노의 흔적", "CLUE"),
            t("varhen_departure", "성문에 놓인 새 추모 기록", "CLUE"));

    /**
     * Covers the common step shape, and callers pass only the dialogue lines as varargs. Each line
     * is written as "speaker|text". When no lines are given, as for c11_enter, c11_bridge and
     * c11_boss, the step gets an empty list.
     */
    private static WelveniaChapterCatalog.Step s(String stepId, WelveniaChapterCatalog.Kind kind,
                                                  String targetId, String description, String... lines) {
        // List.of copies the varargs into an unmodifiable list and throws if any line is null. The
        // last three arguments are always false, 0 and an empty list for steps built through this
        // helper.
        return new WelveniaChapterCatalog.Step(stepId, 11, kind, targetId, description, List.of(lines),
                false, 0, List.of());
    }

    /**
     * Steps are listed in story order, from entering the gate through the boss to the closing
     * record. c11_war_record is built with the Step constructor directly because it needs 80 where
     * s would pass 0. It is the only WAIT step, and its description asks the player to listen for
     * 4 seconds.
     */
    public static final List<WelveniaChapterCatalog.Step> STEPS = List.of(
            s("c11_enter", WelveniaChapterCatalog.Kind.VISIT, "varhen_gate",
                    "H → 마을 이동에서 잿불 성채 바르헨으로 간다. 권장 Lv.80 · 세르네 이야기 완료 후 진행."),
            s("c11_captain", WelveniaChapterCatalog.Kind.TALK, "varhen_captain",
                    "성문 안쪽의 수비대장 카엘에게 전쟁터에서 들려오는 북소리를 묻는다.",
                    "카엘|전쟁은 끝났어. 그런데 북쪽 전쟁터의 북은 매일 같은 시간에 다시 울리지.",
                    "카엘|그 소리를 들은 사람은 자신이 잃은 것만 떠올려. 친구에게도 칼을 들게 돼.",
                    "플레이어|먼저 주민부터 지키겠어. 치료소와 대장간을 둘러볼게."),
            s("c11_infirmary", WelveniaChapterCatalog.Kind.INVESTIGATE, "varhen_infirmary",
                    "성채 동쪽 치료소에서 식지 않는 상처의 흔적을 조사한다.",
                    "기록|치료 붕대에는 붉은 열이 남아 있다. 북소리가 울릴 때마다 오래된 상처에서 같은 빛이 번진다.",
                    "플레이어|상처가 다시 생기는 게 아니야. 남겨진 분노가 계속 상처를 깨우고 있어."),
            s("c11_healer", WelveniaChapterCatalog.Kind.TALK, "varhen_healer",
                    "치유사 세라에게 주민을 진정시킬 방법을 듣는다.",
                    "세라|고통을 없애주겠다는 목소리가 들린대요. 누구를 미워해야 하는지도 그 목소리가 정해주죠.",
                    "세라|브란이 성채의 방호 화로를 고쳤어요. 두 화로를 밝히면 적어도 주민들이 그 소리를 피할 수 있어요."),
            s("c11_forge", WelveniaChapterCatalog.Kind.TALK, "varhen_forge",
                    "서쪽 대장간의 브란에게 방호 화로를 밝히는 방법을 배운다.",
                    "브란|이 불은 사람을 태우는 불이 아니야. 바깥의 메아리를 밀어내는 오래된 방호 장치지.",
                    "브란|북문 서쪽과 동쪽 화로를 차례로 살려줘. 그리고 추모 광장에 들러. 우리가 지키는 게 뭔지 잊지 말아야 해."),
            s("c11_ward_west", WelveniaChapterCatalog.Kind.INVESTIGATE, "varhen_ward_west",
                    "북문 서쪽 방호 화로를 밝힌다.",
                    "기록|화로에 따뜻한 빛이 돌아온다. 성채 서쪽을 흔들던 전쟁의 메아리가 멀어진다.",
                    "플레이어|서쪽은 안정됐어. 동쪽 화로도 밝혀야 해."),
            s("c11_ward_east", WelveniaChapterCatalog.Kind.INVESTIGATE, "varhen_ward_east",
                    "북문 동쪽 방호 화로를 밝힌다.",
                    "기록|두 화로의 빛이 성채를 감싼다. 치료소에서 들리던 비명이 잦아들고 주민들이 서로의 이름을 부른다.",
                    "플레이어|이제 북쪽으로 가도 주민들은 버틸 수 있어."),
            s("c11_memorial", WelveniaChapterCatalog.Kind.INVESTIGATE, "varhen_memorial",
                    "추모 광장에서 지워지지 않은 사람들의 이름을 읽는다.",
                    "기록|이 돌에는 승리한 군주의 이름이 없다. 병사, 치료사, 아이를 구한 이웃의 이름이 나란히 남아 있다.",
                    "플레이어|누군가의 복수가 아니라, 이 사람들이 돌아갈 내일을 위해 싸워야 해."),
            s("c11_bridge", WelveniaChapterCatalog.Kind.VISIT, "varhen_bridge",
                    "북문의 넓은 연결교를 건너 잿불 전쟁터 앞까지 간다."),
            new WelveniaChapterCatalog.Step("c11_war_record", 11,
                    WelveniaChapterCatalog.Kind.WAIT, "varhen_war_record",
                    "연결교 끝 전령의 기록 앞에서 4초 동안 전쟁의 메아리를 듣는다.",
                    List.of(
                            "기록|우리가 원한 것은 전쟁의 끝이었다. 그러나 분노의 군주는 끝없는 싸움만을 약속했다.",
                            "분노의 군주|분노를 놓으면, 네가 잃은 모든 것이 아무 의미도 없어질 것이다.",
                            "플레이어|잃은 사람들을 기억하는 데 끝없는 전쟁은 필요 없어."),
                    false, 80, List.of()),
            s("c11_boss", WelveniaChapterCatalog.Kind.BOSS, "wrath_story_arena",
                    "잿불 전쟁터에서 일곱 번째 악마, 분노의 군주를 쓰러뜨린다. 검의 궤적과 붉은 바닥 예고를 확인하고 공격 뒤의 빈틈을 노리자."),
            s("c11_cooling_core", WelveniaChapterCatalog.Kind.INVESTIGATE, "varhen_cooling_core",
                    "전쟁터 뒤편에서 식어가는 분노의 흔적을 조사한다.",
                    "기록|붉은 균열이 잦아들고 북소리가 완전히 멈춘다. 남겨진 것은 누군가에게 향하던 명령이 아닌 조용한 잿가루뿐이다.",
                    "플레이어|일곱 번째 악마도 쓰러졌어. 하지만 내 이름을 가린 봉인은 아직 남아 있군."),
            s("c11_captain_free", WelveniaChapterCatalog.Kind.TALK, "varhen_captain",
                    "성문으로 돌아가 카엘에게 전쟁의 메아리가 끝났음을 알린다.",
                    "카엘|부상자들이 잠들었어. 복수를 외치던 사람도 곁에 있는 사람의 손을 잡았지.",
                    "플레이어|화로를 계속 지켜줘. 두려움이 돌아오더라도 서로를 적으로 만들지 않도록.",
                    "카엘|그렇게 하지. 성문의 새 기록에 오늘 살아 돌아온 사람들의 이름도 남겨둘게."),
            s("c11_departure", WelveniaChapterCatalog.Kind.INVESTIGATE, "varhen_departure",
                    "성문 옆의 새 추모 기록을 읽어 바르헨의 이야기를 마친다.",
                    "기록|바르헨의 전쟁은 오늘 끝났다. 죽은 이를 기억하고, 살아 있는 이를 지키는 성채로 남는다.",
                    "플레이어|분노가 멎은 자리에서도 내 여정은 이어져. 이제 봉인 안쪽의 답을 찾아야겠어.",
                    "기록|일곱 악마와의 대면이 끝났다. 추방자의 정체와 남은 봉인의 진실은 다음 여정에 남겨진다.")
    );

    /**
     * Private so the class is never instantiated; callers read CHAPTER, TARGETS and STEPS
     * statically.
     */
    private WelveniaChapterElevenCatalog() {
    }
}
