/*
 * Supplies fixed Korean-language guide text for one boss encounter as two ordered
 * WelveniaGuideCatalog.Page values, each a title plus its paragraphs. The first page covers
 * reaching and retrying the fight, its mid-fight phase change, cutscenes and rewards. The second
 * describes six attack patterns and how to avoid each. The class keeps no state, so pages() can be
 * called at any time.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaEremiaGuide {
    /**
     * An empty private constructor blocks instantiation, leaving the static pages() as the only
     * entry point.
     */
    private WelveniaEremiaGuide() {
    }

    /**
     * The pages come back in the order written, chapter page first; List.of yields unmodifiable
     * lists, so callers cannot alter the text.
     */
    static List<WelveniaGuideCatalog.Page> pages() {
        return List.of(
                new WelveniaGuideCatalog.Page(
                        "12장 · 자비의 천사 에레미아",
                        List.of(
                                "11장 완료 후 H → 마을 이동 → 고요의 마을에서 메인스토리를 이어가세요. 전투 권장 레벨은 80입니다. 주민들의 침묵을 조사하세요. 에레미아는 일곱 천사 중 첫 번째입니다.",
                                "K → 고요한 자비의 성역에서는 이야기 진행과 별개로 에레미아에게 도전할 수 있습니다. 입장에 80레벨이 필요하며, 던전 경험치는 50%로 지급됩니다.",
                                "처음에는 여섯 날개를 접은 채 황금 요람을 안고 있습니다. 체력 55%에서 요람을 내려놓고 세 쌍의 날개를 펼치며, 성역 분할과 완전한 사면이 추가됩니다.",
                                "등장·날개 개방·처치 컷신이 있습니다. Space 또는 Esc를 길게 눌러 건너뛰세요. 컷신 중 손에 든 무기·방패와 자신의 몸은 화면에 나오지 않습니다.",
                                "전투에서 쓰러지면 보스가 정리되고 재도전할 수 있습니다. 재도전 던전은 K → 나가기로 원래 장소에 돌아갈 수 있습니다.",
                                "플레이어가 처치에 관여한 실제 에레미아는 자비의 성배 아티팩트를 반드시 떨어뜨립니다. 환영과 소환 병사는 성배를 주지 않습니다. 기존 작업대 제작법도 유지됩니다.",
                                "자비의 파편 1개를 제작 칸에 놓으면 정제 영혼 결정 32개가 됩니다. 성배는 전용 아티팩트 슬롯에 장착해야 효과를 줍니다."
                        )
                ),
                new WelveniaGuideCatalog.Page(
                        "에레미아 · 여섯 가지 자비",
                        List.of(
                                "고요한 축복: 청록빛 지면 세 곳이 잠깐 치유합니다. 한 시전당 최대 HP 4를 회복하지만, 빛 안에 2초(40틱) 연속 머무르면 둔화와 피해를 받습니다. 안식 경고가 나오면 빛 밖으로 나가세요.",
                                "후광 단죄: 후광을 기울인 뒤 정면의 넓은 부채꼴을 한 번 벱니다. 바닥 예고가 끝나기 전에 옆이나 등 뒤로 피하고, 팔을 거두는 동안 반격하세요.",
                                "자비의 깃: 빛나는 세 직선이 왼쪽·중앙·오른쪽 순서로 발사됩니다. 각 직선은 준비한 방향에 고정되므로 다음 깃의 예고를 보고 옆으로 이동하세요.",
                                "성역 분할: 2단계에서 세 번 연속 지면을 가릅니다. 비어 있는 안전 통로가 보스 기준 왼쪽 → 오른쪽 → 중앙으로 이동합니다. 첫 회피 뒤에도 다음 통로를 확인하세요.",
                                "요람의 파문: 요람을 중심으로 낮은 고리가 바깥으로 퍼집니다. 고리가 발밑에 닿을 때 뛰어넘거나, 충분히 멀리 떨어지세요. 2단계에서는 내려놓은 요람이 중심입니다.",
                                "완전한 사면: 2단계에서 넓은 빛이 두 번 터집니다. 밝은 바닥 사이에 남은 안전 부채꼴로 이동하세요. 두 번째 폭발은 안전 방향이 90도 바뀌므로 다시 예고를 읽어야 합니다."
                        )
                )
        );
    }
}
