/*
 * Supplies the fixed guide content for the Nerakh boss encounter as one WelveniaGuideCatalog.Page
 * with a Korean title and seven paragraphs, covering entry, attack patterns, the phase change,
 * cutscene skipping, defeat and rewards.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaNerakhGuide {
    /**
     * Builds a new immutable list on each call, so callers cannot modify the page list or its
     * paragraph list.
     */
    static List<WelveniaGuideCatalog.Page> pages() {
        return List.of(
                new WelveniaGuideCatalog.Page(
                        "심연의 관문 · 네라크",
                        List.of(
                                "80레벨에 K → 말라붙은 심연 신전을 선택하세요. 기존 메인 스토리와 별개의 도전 던전입니다. 마른 중앙 회랑을 지나 관문지기에게 접근하면 전투가 시작됩니다.",
                                "왕관 지느러미가 빛나는 순서대로 세 물길이 발사됩니다. 앞다리 내려찍기는 두 번, 낮은 수압파는 바깥으로 이동합니다. 지면에 나타난 예고와 물결의 위치를 보세요.",
                                "역류가 시작되면 앞쪽 중앙에 머무르지 마세요. 물이 입으로 빨려 들어간 뒤 중앙을 물어뜯으며, 양옆에는 마른 회피 공간이 남습니다.",
                                "체력 55%에서 얼굴 갑각이 벗어지며 두 번째 단계로 전환합니다. 짧은 정적 후 역류가 터지고, 넓은 소용돌이 패턴이 추가됩니다.",
                                "등장·변신·처치 컷신은 Space 또는 Esc를 길게 눌러 건너뛸 수 있습니다. 컷신 동안 손에 든 무기와 방패는 보이지 않습니다.",
                                "전투에서 쓰러지면 던전 보스가 정리되고 기존 재도전 메뉴를 사용할 수 있습니다. K의 나가기로 원래 장소에 돌아갈 수 있습니다.",
                                "심연의 갑각핵 1개를 제작 칸에 놓으면 정제 영혼 결정 32개를 얻습니다. 던전 경험치는 기존과 같이 50%로 지급됩니다."
                        )
                )
        );
    }

    /**
     * The private constructor keeps this static holder from being instantiated.
     */
    private WelveniaNerakhGuide() {
    }
}
