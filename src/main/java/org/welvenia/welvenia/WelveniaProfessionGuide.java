/*
 * Builds the player-facing text for a profession trial: a phase label, a next-step hint and the
 * full guide lines, drawing trial data from WelveniaProfessionTrials and clue and mentor locations
 * from WelveniaHiddenSites. Steps run 0 (not accepted), 1 (clue search, or the boss fight when
 * inArena is true) and 2 (report to the mentor). Any other step value is treated as unlocked.
 * afterClue advances the step, and bearing turns a block offset into a compass word for route
 * hints.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

/**
 * Text and coordinate helpers for the profession hub.
 */
public final class WelveniaProfessionGuide {
    private WelveniaProfessionGuide() {}

    /** Finding the clue moves the trial from step 1 to step 2; any other step is left as is. */
    public static int afterClue(int step, boolean justFound) {
        return step == 1 && justFound ? 2 : step;
    }

    public static String mentor(String id) {
        return switch (id) {
            case "grave" -> "안식의 수호자 모르";
            case "forest" -> "숲의 인도자 에린";
            default -> "영혼의 관찰자 세라";
        };
    }

    /** Formats block coordinates for display. */
    public static String coordinates(WelveniaVillageLayout.Pos pos) {
        return "X " + pos.x() + " · Y " + pos.y() + " · Z " + pos.z();
    }

    public static String phase(int step, boolean inArena) {
        return switch (step) {
            case 0 -> "1 / 4 · 시련 수락";
            // Step 1 covers two phases, split by inArena: phase 2 of 4 outside the arena and phase
            // 3 of 4 inside it.
            case 1 -> inArena ? "3 / 4 · 시련 전투" : "2 / 4 · 단서 조사";
            case 2 -> "4 / 4 · 스승에게 보고";
            default -> "해금 완료";
        };
    }

    public static String next(WelveniaProfessionTrials.Trial t, int step,
                              boolean inArena, boolean unlocked) {
        // A locked trial always gets the prerequisite hint, whatever the step, and that hint names
        // the prerequisite trial's title.
        if (!unlocked)
            return "먼저 「" + WelveniaProfessionTrials.byJob(t.prerequisite()).title() + "」을 스승에게 완료 보고하세요.";
        return switch (step) {
            case 0 -> "[시련 수락]을 누르면 단서 조사부터 시작해요.";
            case 1 -> inArena
                    ? "[시련 입장]을 누르고 전용 공간에서 " + t.bossName() + "에게 도전하세요."
                    : "[길 안내]를 누르고 빛나는 「" + WelveniaHiddenSites.clue(t.id()).name() + "」을 우클릭하세요.";
            case 2 -> "시련에서 나온 뒤 " + mentor(t.master()) + "에게 [보고 / 해금]을 누르세요.";
            default -> "직업을 해금했어요. 같은 스승에게 [전직하기]를 눌러 선택할 수 있어요.";
        };
    }

    /** All guide lines for the given trial and step. */
    public static List<String> lines(WelveniaProfessionTrials.Trial t, int step,
                                     boolean inArena, boolean unlocked) {
        List<String> out = new ArrayList<>();
        out.add("지금 할 일 · " + next(t, step, inArena, unlocked));
        WelveniaHiddenSites.Clue clue = WelveniaHiddenSites.clue(t.id());
        WelveniaHiddenSites.Master master = WelveniaHiddenSites.master(t.master());
        // Clue details appear for step 1 or lower outside the arena, and arena details only for
        // step 1 inside it. Step 0 inside the arena, and step 2 or higher, get only the mentor
        // lines below.
        if (step <= 1 && !inArena) {
            out.add("조사 장소 · " + WelveniaHiddenSites.region(clue.region()) + " / " + clue.name());
            out.add("좌표 · " + coordinates(clue.block()));
            out.add("빛나는 지점에서 6블록 이내로 다가가 그 블록이나 바로 맞닿은 블록을 우클릭하세요. 부수지 않아도 돼요.");
            out.add("[길 안내]를 누르면 화면 아래에 방향과 거리가 표시돼요. 다른 지역이면 H의 마을 이동으로 먼저 이동하세요.");
        } else if (step == 1) {
            out.add("전투 장소 · " + arena(t.id()));
            out.add("H → 히든 시련에서도 [시련 입장]을 누를 수 있어요. 준비 중에는 자리에 머물러 주세요.");
            out.add("보스에게 직접 피해를 주고 처치 순간 살아 있는 상태로 96블록 이내에 머무르세요. 마지막 타격은 필요 없어요.");
            out.add("귀환석 우클릭 또는 [시련 나가기]로 돌아와요. 쓰러져도 시련은 유지되고, 스승 곁으로 복귀해 재도전할 수 있어요.");
        }
        out.add("보고할 스승 · " + mentor(t.master()) + " / " + master.place());
        out.add("스승 좌표 · " + coordinates(master.station()));
        out.add("시련 완료만으로 전직되지는 않아요. 스승에게 보고하고 전직 확인을 누르면 해금과 전직이 함께 이루어져요.");
        out.add("진행 기록 · H 모험 기록 → 히든 시련");
        // Returns an unmodifiable list, so callers cannot add to or change the guide lines.
        return List.copyOf(out);
    }

    public static String arena(String id) {
        return switch (id) {
            case "undertaker" -> "안식의 종실 · 종과 석주의 회랑";
            case "soulbinder" -> "침묵의 저수조 · 깊은 물과 돌다리";
            case "necromancer" -> "피의 제단 · 붉은 성채";
            case "wraith" -> "오래된 서약 · 무너진 성곽";
            case "souleater" -> "심층 공동 · 광맥과 채굴 지지대";
            case "druid" -> "숲의 맹약 · 폐허와 거목의 숲";
            default -> "거신의 잔향 · 폐왕궁의 열주";
        };
    }

    /** Eight-way direction of a block offset (-Z north, +X east). */
    public static String bearing(int dx, int dz) {
        // Without this check, atan2(0, 0) would be 0, and a zero offset would read as north.
        if (dx == 0 && dz == 0) return "도착";
        // atan2(dx, -dz) is the angle clockwise from north, rounded to the nearest eighth of a
        // turn. For example, dx=3, dz=-3 gives π/4, which is index 1 (north-east), and dx=0, dz=5
        // gives π, which is index 4 (south). floorMod wraps negatives, so dx=-1, dz=0 gives -2,
        // which becomes 6 (west).
        int idx = Math.floorMod(
                (int) Math.round(Math.atan2(dx, -dz) / (Math.PI / 4)), 8);
        return new String[]{"북쪽", "북동쪽", "동쪽", "남동쪽", "남쪽",
                "남서쪽", "서쪽", "북서쪽"}[idx];
    }
}
