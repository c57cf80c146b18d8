/*
 * Static profession catalog: five basic careers with display text, keys for advanced jobs 6 to 12,
 * and helpers that read each advanced job's trial status from one packed int to decide whether a
 * trial's prerequisite is met. Master ids select dialogue, region and story text, and each lookup
 * returns a fallback string for an unknown id.
 */
package org.welvenia.welvenia;

import java.util.List;

public final class WelveniaProfessionCatalog {
    public record Career(int job, String key, String role, String description,
                         String strengths, String skills, int color) {}

    /**
     * Entries must stay in job order 1 to 5, because jobKey reads BASIC.get(job - 1).
     */
    public static final List<Career> BASIC = List.of(
            new Career(1, "warrior", "근접 / 전선 유지",
                    "적과 정면으로 맞서며 검의 흐름으로 전장을 여는 전사.",
                    "근접 압박 · 검기 · 지면 공격", "검기와 대지 가르기", -2054549),
            new Career(2, "mage", "마법 / 범위 공격",
                    "마력을 집중해 강력한 주문으로 적의 진형을 무너뜨리는 마법사.",
                    "마법 공격 · 광역 기술 · MP 운용", "주문과 범위 마법", -6378262),
            new Career(3, "archer", "원거리 / 집중 사격",
                    "거리를 유지하며 표식과 집중으로 목표를 추적하는 궁수.",
                    "사냥 표식 · 집중 · 원거리 압박", "연속 사격과 화살비", -7222364),
            new Career(4, "rogue", "기동 / 빈틈 공략",
                    "그림자와 암살 표식을 활용해 결정적인 순간을 노리는 도적.",
                    "암살 표식 · 그림자 연계 · 기동력", "그림자 기술과 단검 공격", -4153890),
            new Career(5, "healer", "회복 / 전투 지원",
                    "회복과 지원으로 자신과 동료의 전투를 이어주는 힐러.",
                    "회복 · 지원 · 생존 보조", "치유와 지원 기술", -1780071)
    );

    public static String jobKey(int job) {
        return job >= 1 && job <= 5 ? BASIC.get(job - 1).key() : switch (job) {
            case 6 -> "druid";
            case 7 -> "undertaker";
            case 8 -> "wraith";
            case 9 -> "necromancer";
            case 10 -> "soul_eater";
            case 11 -> "soul_binder";
            case 12 -> "soul_reaper";
            default -> "none";
        };
    }

    /**
     * Unknown ids give an empty string, and as with any Java string switch a null argument throws
     * NullPointerException.
     */
    public static String chain(String prerequisite) {
        return switch (prerequisite) {
            case "forest" -> "드루이드";
            case "grave" -> "장의사 → 망령 → 네크로맨서";
            case "soul" -> "소울이터 → 소울바인더 → 소울리퍼";
            default -> "";
        };
    }

    /**
     * Two bits per advanced job, job 6 in bits 0–1 up to job 12 in bits 12–13; shift binds tighter
     * than &, so job 8 reads (packed >> 4) & 3, and jobs outside 6..12 read 0.
     */
    public static int packedStatus(int packed, int job) {
        return job < 6 || job > 12 ? 0 : packed >> ((job - 6) * 2) & 3;
    }

    /**
     * A prerequisite of 0 means none; otherwise that job's two-bit status must be 3, the top
     * value, and a null trial is never eligible.
     */
    public static boolean eligible(WelveniaProfessionTrials.Trial trial, int packed) {
        return trial != null && (trial.prerequisite() == 0 || packedStatus(packed, trial.prerequisite()) == 3);
    }

    /**
     * 0 and any value outside 1..3 share the default label.
     */
    public static String status(int status) {
        return switch (status) {
            case 1 -> "시련 진행 중";
            case 2 -> "보고 대기";
            case 3 -> "해금 완료";
            default -> "시련 미수락";
        };
    }

    /**
     * Returns a fixed label when WelveniaHiddenSites has no master for the id.
     */
    public static String masterRegion(String masterId) {
        var master = WelveniaHiddenSites.master(masterId);
        return master == null ? "마을 입구" : master.place();
    }

    public static String voice(String masterId) {
        return switch (masterId) {
            case "forest" -> "숲을 지배하려 하지 마라. 그 숨결을 듣고, 네 힘으로 그 앞에 설 자격을 증명해라.";
            case "grave" -> "끝난 삶을 돌아보는 일은 힘보다 책임을 요구하지. 혼을 다룰 준비가 되었는가?";
            case "soul" -> "영혼을 삼키는 힘과 영혼을 지키는 힘은 한 끗 차이다. 네가 어느 길을 걷는지 보겠다.";
            default -> "무엇을 들었느냐보다, 어떻게 싸우고 싶은지가 중요하지. 네 길을 직접 골라봐.";
        };
    }

    public static String story(String masterId) {
        return switch (masterId) {
            case "druid" -> "상처 입은 숲에는 아직 거친 생명이 숨 쉰다. 숲의 군주와 맞서고 돌아와라. 그 승리로 숲의 힘을 받아들일 자격을 증명해라.";
            case "undertaker" -> "종탑에 남은 울림은 떠나지 못한 혼의 흔적이다. 종탑의 망령을 쓰러뜨리고, 그곳에 다시 침묵을 돌려놓아라.";
            case "wraith" -> "안식을 배웠다면 이제 속박을 보아라. 고대의 갑옷에 남은 집념과 맞서 네 혼이 흔들리지 않음을 증명해라.";
            case "necromancer" -> "혼을 부르는 자는 그 부름의 무게를 견뎌야 한다. 피에 물든 갑옷의 속박을 끊고 마지막 가르침을 받으러 돌아와라.";
            case "souleater" -> "갱도 깊숙한 곳의 굶주림과 마주해라. 광산 포식자를 쓰러뜨리고 그 힘에 먹히지 않은 채 돌아와라.";
            case "soulbinder" -> "흩어진 힘을 삼키기만 해서는 부족하다. 수로의 포식자와 맞서 네 힘을 붙잡고 다스릴 자격을 증명해라.";
            case "soulreaper" -> "탐욕의 끝에서 네 힘이 누구를 위한 것인지 드러난다. 그리모스를 쓰러뜨리고 영혼을 거두는 자의 길을 완성해라.";
            default -> "";
        };
    }

    private WelveniaProfessionCatalog() {}
}
