/*
 * Supplies the guide's Korean text for the weapon expansion in three pages. The pages cover the
 * Lv.15–60 tiers with their shared cooldowns, then late-tier materials with the healing-staff
 * percentages, then the Lv.70–80 upgrade recipes and bonuses.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaArsenalGuide {
    private WelveniaArsenalGuide() {
    }

    /**
     * Returns an immutable list whose page order is fixed by List.of. The Lv.70–80 figures also
     * mirror WelveniaArsenalEffects: healing +36%/+46% equal healing()'s 1.36F/1.46F, magic damage
     * +22%/+28% equal the healing-family 1.22F/1.28F, and bow +46%/+58% equal 1.46F/1.58F.
     */
    static List<WelveniaGuideCatalog.Page> pages() {
        // The levels and percentages quoted here repeat the multipliers in
        // WelveniaArsenalEffects; for example, healing Lv.60 +28% matches 1.28F. Change both
        // together. The shared-cooldown lines describe the per-family keys used there.
        return List.of(
                new WelveniaGuideCatalog.Page("무기 확장 · 성장 단계", List.of(
                        "검·단검·활·마법 지팡이·치유 지팡이에 Lv.15 / 30 / 45 / 60 장비가 추가되었습니다.",
                        "G → 조합법에서 정확한 재료와 획득처를 확인하세요. 새 장비는 이전 단계 무기를 재료로 사용합니다.",
                        "강화 제작은 이전 장비를 소모하고 새 장비를 만듭니다. 기존 내구도·마법부여·이름은 새 장비로 이전되지 않습니다.",
                        "요구 레벨 미만에서는 전용 공격·스킬 효과를 사용할 수 없습니다. 활은 보조 손에서도 사용과 발사가 제한됩니다.",
                        "같은 무기 계열의 발동 효과는 재사용 시간을 공유합니다. 무기를 교체해도 재사용 시간이 초기화되지 않습니다.")),
                new WelveniaGuideCatalog.Page("후반 장비 · 영혼 제련", List.of(
                        "Lv.45 장비에는 새 일반몹과 모르베인의 전리품을, Lv.60 장비에는 모르베인·세라벨·네레즈·이벨리아의 재료를 사용합니다.",
                        "치유 지팡이 회복량: Lv.15 +8% / Lv.30 +14% / Lv.45 +18% / Lv.60 +28%. 치유 스킬에 적용됩니다.",
                        "균열석 방벽은 Lv.30, 일식의 수호 방패는 Lv.60입니다. 전방 방어 성공 시 고유 효과가 발동합니다.",
                        "활 효과는 실제 발사한 활을 기준으로 저장됩니다. 발사 뒤 다른 무기를 들어도 화살의 고유 효과가 유지됩니다.")),
                new WelveniaGuideCatalog.Page("Lv.70~80 · 천문 제련", List.of(
                        "검·단검·활·마법 지팡이·치유봉·방패에 Lv.70과 Lv.80 강화 단계를 추가했습니다. G → 조합법에서 장비별 재료를 확인하세요.",
                        "Lv.70: 같은 계열의 Lv.60 장비 + 황동 태엽 조각 2개 + 백금의 심장 1개 + 성광 파편 2개 + 정제 영혼 결정 2개 + 다이아몬드 1개.",
                        "Lv.80: 같은 계열의 Lv.70 장비 + 정지한 관측핵 1개 + 성광 파편 4개 + 정제 영혼 결정 2개 + 네더라이트 파편 1개.",
                        "황동 태엽 조각은 아우렐의 태엽 몬스터, 백금의 심장은 백색의 우상·백금룡, 성광 파편은 세르네 외곽 몬스터에게서 얻습니다. 관측핵은 오르디온의 전리품입니다.",
                        "극광의 기도봉은 치유량 +36%·마법 피해 +22%, 열린 하늘의 성봉은 치유량 +46%·마법 피해 +28%입니다. 활은 화살 피해가 각각 +46%·+58%입니다.",
                        "고유 효과는 실제 적중·방어 성공 때 발동하며 같은 계열의 재사용 시간을 공유합니다. 강화 제작은 이전 장비를 소모하고 마법부여·이름·내구도를 이전하지 않습니다.")));
    }
}
