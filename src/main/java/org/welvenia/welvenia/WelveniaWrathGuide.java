/*
 * Supplies the two fixed guide pages for the wrath chapter, one on travelling through the chapter
 * and one on the boss's attacks, each as a title plus Korean text lines; the figures in the text
 * are literal strings and are not read from any code constant.
 */
package org.welvenia.welvenia;

import java.util.List;

/**
 * Player-facing guide text for the wrath chapter. The level 80 it names is the same minimum that
 * WelveniaWrathRelic.allowed checks before the relic works.
 */
final class WelveniaWrathGuide {

    /**
     * Builds new immutable lists with List.of on every call, so callers cannot change the returned
     * pages or their lines.
     */
    static List<WelveniaGuideCatalog.Page> pages() {
        return List.of(new WelveniaGuideCatalog.Page("11장 · 잿불 성채 바르헨",
                List.of("세르네의 이야기를 마친 뒤 H → 마을 이동에서 잿불 성채 바르헨으로 향하세요. 권장 레벨과 최대 레벨은 80입니다.",
                        "성채 안에는 여관, 대장간, 치료소와 주민들의 집이 있습니다. H에 표시되는 현재 목표를 따라 주민과 대화하고 전장의 흔적을 조사하세요.",
                        "마을 북쪽 연결교 너머의 전투대에서 일곱 악마 중 마지막인 분노의 군주와 맞섭니다. 마을과 보스 전투 구역은 분리되어 있습니다.",
                        "전투에서 쓰러지면 보스는 정리됩니다. 해당 전투 장소로 돌아가 재도전 메뉴에서 다시 시작하세요. 마을의 귀환석이나 H → 마을 이동으로 돌아갈 수 있습니다.")),
                new WelveniaGuideCatalog.Page("분노의 군주 · 흑갑주 광전사",
                        List.of("대검을 높이 들면 길게 뻗는 직선 예고 밖으로 피하세요. 횡베기는 세 번 이어지므로 마지막 공격까지 방향을 확인하세요.",
                                "분노의 균열은 플레이어 주변에 고정된 원을 터뜨립니다. 몸을 낮추고 도약할 때는 착지 원에서 벗어나세요.",
                                "체력이 55%에 도달하면 두 번째 단계가 시작됩니다. 교차 참격은 방향을 바꾸어 두 번, 분노의 파동은 안쪽부터 바깥쪽으로 세 번 이어집니다.",
                                "지면의 예고와 같은 범위에 피해가 발생합니다. 공격이 끝난 뒤 대검을 회수하는 틈에 반격하세요.",
                                "등장·각성·처치 컷신에서는 손에 든 무기와 방패가 숨겨집니다. Space / Esc를 길게 누르면 건너뛰기에 투표합니다.",
                                "분노의 심핵 1개를 작업대에 놓으면 정제 영혼 결정 32개를 얻습니다. K의 반복 던전은 본편 진행과 분리되며 경험치는 50%만 지급됩니다.")));
    }

    /**
     * Private constructor so the class is only used through its static method.
     */
    private WelveniaWrathGuide() {}
}
