/*
 * Supplies the armor section of the in-game guide as Korean text. pages() builds two pages: one on
 * level tiers and reinforcement, one on the three mid-boss armor pieces and where their materials
 * come from. source() turns an item key into a one-line note on where the item comes from. It
 * first strips the welvenia: prefix, then gives any id that WelveniaArmorContent.find recognizes a
 * shared crafting line, and otherwise checks a switch over three material ids.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaArmorGuide {

    /**
     * Builds a fresh unmodifiable List.of on each call. The page order here is the order the two
     * pages are handed to the catalog.
     */
    static List<WelveniaGuideCatalog.Page> pages() {
        return List.of(
                new WelveniaGuideCatalog.Page("방어구 · 성장과 보강", List.of(
                        "기본 방어구는 Lv.10 / 20 / 30 / 40 / 50 / 60 / 70 / 80의 8단계이며, 각 단계에 투구·흉갑·각반·장화가 있습니다. 모든 직업이 착용할 수 있습니다.",
                        "Lv.10 여행길 방어구는 제작대에서 가죽·멧돼지 가죽·늑대 털가죽·실로 만듭니다. G → 조합법 → 장비 목록에서 정확한 재료를 확인하세요.",
                        "이후 단계는 대장장이 작업대에서 보강 도안 + 이전 단계의 같은 부위 + 단계별 재료로 강화합니다. 마법부여·이름·기존 손상 수치를 보존합니다.",
                        "보강 도안은 종이 2개 + 실 1개 + 철 조각 1개 + 정제 영혼 결정 1개로 4장 제작합니다. 보강할 때 한 장을 소모합니다.",
                        "요구 레벨보다 낮으면 착용한 방어구가 소지품으로 돌아옵니다. 소지품이 가득 차면 발밑에 떨어지니 공간을 확보하세요.",
                        "특수 방어구는 고유 효과가 있는 한 부위 장비입니다. 기본 장비와 자유롭게 섞어 입고, 필요한 전투 역할에 맞춰 선택하세요."
                )),
                new WelveniaGuideCatalog.Page("방어구 · 중간보스 특수 장비", List.of(
                        "뼈실 장화(Lv.5): 이동 속도 +2%, 거미줄의 수평·수직 감속 완화. 보강 도안 + 가죽 장화 + 백골거미 맹독핵으로 보강합니다.",
                        "불가의 철갑 투구(Lv.20): 공격력 +4%, 밀림 저항 +5%. 보강 도안 + 철테 투구 + 불가의 철인장으로 보강합니다.",
                        "고대 병기고의 수호흉갑(Lv.28): 밀림 저항 +10%, 방패로 막는 자세에서 적대 몬스터에게 받는 피해 5% 감소. 보강 도안 + 철테 흉갑 + 병기고 수호문장으로 보강합니다.",
                        "불가의 철인장과 병기고 수호문장은 플레이어가 처치에 관여한 해당 보스에게서 확정 획득합니다. 네크로맨서 병사에게서는 얻을 수 없습니다.",
                        "K → 철갑 투기장(권장 Lv.20) / 잊힌 병기고(권장 Lv.28)에서 해당 보스에 다시 도전할 수 있습니다. 백골거미 던전의 권장 레벨은 5입니다."
                ))
        );
    }

    /**
     * Returns null rather than an empty string when no line applies, so callers must treat null as
     * no source note.
     */
    static String source(String key) {
        // Keys outside the welvenia namespace have no source line.
        if (!key.startsWith("welvenia:")) return null;
        String id = key.substring("welvenia:".length());
        // The armor lookup runs before the switch, so every recognized armor piece shares one
        // generic line. For example, "welvenia:boneweaver_boots" becomes "boneweaver_boots" and
        // gets the crafting note if find returns a piece.
        if (WelveniaArmorContent.find(id) != null) {
            return "방어구 제작·보강 · G 조합법에서 부위별 재료와 작업대 확인. 보강은 마법부여·이름·손상을 보존합니다.";
        }
        return switch (id) {
            case "armor_reinforcement_pattern" -> "제작대 · 종이 2개 + 실 + 철 조각 + 정제 영혼 결정 → 보강 도안 4장";
            case "bulga_iron_seal" -> "불가 처치 보상 · K 철갑 투기장, 권장 Lv.20 · 플레이어 관여 처치에서 확정 획득";
            case "armory_ward_crest" -> "고대 갑옷 군주 처치 보상 · K 잊힌 병기고, 권장 Lv.28 · 플레이어 관여 처치에서 확정 획득";
            // Unlisted welvenia ids get no source line.
            default -> null;
        };
    }

    private WelveniaArmorGuide() {}
}
