/*
 * Builds the three player-facing guide pages about artifacts as fixed Korean text, each a
 * WelveniaGuideCatalog.Page made of a title and a list of lines. The pages cover how to open the
 * artifact screen and the equip rules, which bosses drop artifacts along with the mercy chalice's
 * source, recipe and shield condition, and the two artifacts earned by finishing stories.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaArtifactGuide {
    /**
     * Figures in the text, such as level 80 and +6% max health for the chalice, match
     * artifact_mercy_chalice in WelveniaArtifactContent.ALL, so changing one side means updating
     * the other.
     */
    static List<WelveniaGuideCatalog.Page> pages() {
        return List.of(new WelveniaGuideCatalog.Page(
                "아티팩트 · 세 개의 선택",
                List.of("E 인벤토리의 아티팩트 버튼을 누르세요. 아이템 우클릭 또는 /welvenia artifacts 명령어로도 열 수 있습니다.",
                        "소지품에서 아티팩트를 선택한 뒤 원하는 슬롯을 누르거나 장착 버튼을 사용하세요.",
                        "전용 슬롯 세 칸에 장착한 아티팩트만 효과를 줍니다. 같은 종류는 동시에 하나만 장착할 수 있습니다.",
                        "장착에는 표시된 Welvenia 레벨이 필요합니다. 장착 해제 시 소지품에 빈칸이 필요합니다.",
                        "장착한 아티팩트는 사망해도 유지됩니다. 일반 소지품의 사망 규칙은 그대로 적용됩니다.",
                        "아티팩트를 바꿔도 고유 효과의 재사용 시간은 초기화되지 않습니다. 최대 체력 증가는 즉시 회복을 주지 않습니다."
                )),
                new WelveniaGuideCatalog.Page(
                "아티팩트 · 보상과 자비의 성배",
                List.of(
                        "백골거미, 숲의 군주 우르칸, 볼가, 일곱 악마, 네라크와 에레미아가 고유 아티팩트를 하나씩 떨어뜨립니다.",
                        "플레이어가 처치에 관여한 실제 보스에게서 획득합니다. 환영과 소환 병사는 아티팩트를 주지 않습니다.",
                        "자비의 성배는 자비의 천사 에레미아의 확정 드롭입니다. 12장 메인스토리 또는 완료 후 K → 고요한 자비의 성역에서 도전하세요.",
                        "자비의 성배: 정제 영혼 결정 4개 + 금 주괴 2개 + 가스트 눈물 2개 + 불사의 토템 1개. 작업대 무정형 조합입니다.",
                        "자비의 성배는 Lv.80 장비입니다. 최대 체력 +6%, 위기 시 잠깐 피해를 흡수하는 보호막을 만듭니다.",
                        "적의 공격을 버티고 체력이 35% 이하로 떨어져야 보호막이 생깁니다. 이미 받은 피해를 되돌리거나 즉사기를 막지는 않습니다.",
                        "G 가이드의 조합법 탭에서 성배 재료를 확인하세요. 아티팩트 상세 정보에는 각 아이템의 획득처와 효과가 표시됩니다."
                )),
                new WelveniaGuideCatalog.Page("아티팩트 · 옛길의 전리품",
                List.of("옛 돌다리에서 새벽의 선봉장 이야기를 마치면 새벽깃 브로치를 받습니다. 피해를 준 적에게 4초 안에 반격하면 더 강하게 되받아칩니다.",
                        "별이 멎은 관측소의 오르벨을 쓰러뜨리고 천장 별자리를 완성하면 오르벨의 별실 감개를 받습니다. 같은 적에게 첫 타격 1~3초 뒤 다시 피해를 주면 MP가 회복됩니다.",
                        "이미 완료한 이야기는 다시 할 필요가 없습니다. 인벤토리에 빈칸을 두면 보상을 받습니다. 생성 알 연습전은 이야기 보상을 지급하지 않습니다."
                ))
        );
    }

    private WelveniaArtifactGuide() {
    }
}
