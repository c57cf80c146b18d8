/*
 * Holds fixed tables of hidden masters and trial clues, each tied to a numeric region and to block
 * positions. Lookups find entries by id or trial name, and inspectable() decides whether a clue
 * can be examined right now. region() turns the same numeric region ids into display names.
 */
package org.welvenia.welvenia;

import java.util.List;

/** 숨겨진 스승의 위치와 시험 단서 데이터다. */
public final class WelveniaHiddenSites {
    public record Master(String id, int region, WelveniaVillageLayout.Pos station, String place) {}
    public record Clue(String trial, int region, WelveniaVillageLayout.Pos block, WelveniaVillageLayout.Pos approach, String name, String discovery) {}

    public static final List<Master> MASTERS = List.of(
            new Master("forest", 1, new WelveniaVillageLayout.Pos(91, 64, 90), "시작 마을 · 숲의 폐허 안쪽"),
            new Master("grave", 2, new WelveniaVillageLayout.Pos(22, 64, -38), "에르디아 · 교회 동쪽의 폐정원"),
            new Master("soul", 3, new WelveniaVillageLayout.Pos(-20, 64, 28), "메마른 마을 · 마른 우물 서쪽"));

    public static final List<Clue> CLUES = List.of(
            new Clue("druid", 1, new WelveniaVillageLayout.Pos(90, 63, 85), new WelveniaVillageLayout.Pos(90, 64, 84), "폐허의 검은 제단", "갈라진 돌 아래에서 약한 맥동이 느껴진다. 숲은 아직 살아 있다. 이제 숲의 군주 앞에 설 차례다."),
            new Clue("undertaker", 2, new WelveniaVillageLayout.Pos(23, 64, -41), new WelveniaVillageLayout.Pos(22, 64, -41), "폐정원의 낮은 돌담", "돌 틈으로 낮은 울림이 스며든다. 혼을 부르는 종은 바깥이 아닌 안에서 울리고 있었다."),
            new Clue("wraith", 2, new WelveniaVillageLayout.Pos(12, 64, -55), new WelveniaVillageLayout.Pos(11, 64, -55), "교회 안쪽의 오래된 서가", "기록에는 육신을 잃고도 갑옷을 놓지 못한 혼이 남아 있다. 집념과 혼을 구분할 시간이 왔다."),
            new Clue("necromancer", 2, new WelveniaVillageLayout.Pos(25, 64, -49), new WelveniaVillageLayout.Pos(24, 64, -49), "폐정원의 이끼 낀 석재", "차가운 돌 위에서 끊어진 서약의 흔적을 읽었다. 피에 묶인 혼을 해방해야 마지막 가르침을 받을 수 있다."),
            new Clue("souleater", 3, new WelveniaVillageLayout.Pos(-16, 64, 28), new WelveniaVillageLayout.Pos(-17, 64, 28), "마른 우물의 서쪽 테두리", "말라붙은 바닥에 희미한 생명의 잔향이 남았다. 그 굶주림을 따라 광산 깊은 곳으로 향하자."),
            new Clue("soulbinder", 3, new WelveniaVillageLayout.Pos(-9, 64, 28), new WelveniaVillageLayout.Pos(-8, 64, 28), "우물 곁의 빈 그릇", "빈 그릇에서 물 아래로 이어지는 기척을 느꼈다. 삼킨 힘을 붙잡으려면 수로의 포식자와 맞서야 한다."),
            new Clue("soulreaper", 4, new WelveniaVillageLayout.Pos(60, 64, 26), new WelveniaVillageLayout.Pos(60, 64, 27), "왕실 창고의 흰 잔해", "먹어도 채워지지 않는 탐욕의 흔적이다. 남은 혼의 목소리를 따라 그리모스의 둥지로 향하자."));

    /**
     * Linear search that returns the first master with an equal id, or null when none matches.
     */
    public static Master master(String id) {
        return MASTERS.stream().filter(master -> master.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Same search over CLUES by trial name; returns null when no clue matches.
     */
    public static Clue clue(String trial) {
        return CLUES.stream().filter(clue -> clue.trial().equals(trial)).findFirst().orElse(null);
    }

    /**
     * True only when the clue exists, tutorialStage is exactly 1, unlocked is false, lobbyRegion
     * equals the clue's region and both distances are within their inclusive limits. For example,
     * distance 36.0 with verticalDistance 2.0 passes, while verticalDistance 2.1 fails.
     */
    public static boolean inspectable(Clue clue, int tutorialStage, boolean unlocked, int lobbyRegion, double distance, double verticalDistance) {
        return clue != null && tutorialStage == 1 && !unlocked
                && lobbyRegion == clue.region() && distance <= 36.0 && verticalDistance <= 2.0;
    }

    /**
     * Ids 1 to 3 have their own names. Every other id falls to the default name, including the 4
     * that the soulreaper clue uses.
     */
    public static String region(int id) {
        return switch (id) {
            case 1 -> "시작 마을";
            case 2 -> "에르디아";
            case 3 -> "메마른 마을";
            default -> "아르카디아";
        };
    }

    private WelveniaHiddenSites() {}
}
