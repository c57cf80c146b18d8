/*
 * Holds the static text of an in-game guide for the demon armor sets. pages() builds a fixed list
 * of titled pages, each with its own lines, and source() maps an item id to a single drop-location
 * line. Both methods are static and keep no state. The drop lines in source() repeat the first
 * line of each boss page word for word, so editing one without the other leaves the guide and the
 * item source text out of step.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaDemonArmorGuide {
    /**
     * Builds a new immutable list of nine pages on every call. The first page covers the awakening
     * trial and the second covers the seven sets in general. The remaining pages cover one set
     * each, in the same order as the WelveniaDemonArmorSet constants from level 18 to 80. List.of
     * rejects null elements, so every title and line here must be non-null.
     */
    static List<WelveniaGuideCatalog.Page> pages() {
        return List.of(new WelveniaGuideCatalog.Page(
                "방어구 각성 · 장막의 시련",
                List.of("Lv.80과 루세리나 처치 기록이 필요합니다. K → 루세리나 · 장막의 시련.",
                        "환영이 사라진 자리에 금이 생깁니다. 0.7초 뒤 금을 따라 베기가 지나갑니다.",
                        "체력 25%의 장막 처형: 5초 안에 청록색 원으로 들어가세요. 원 바깥은 치명적입니다.",
                        "잔영의 실 2개를 받습니다. 보강 도안 + 기존 매혹의 장막 같은 부위 + 실 1개로 각성하세요.",
                        "기존 부위와 각성 부위를 같이 입어도 같은 세트로 셉니다. 각성 4부위의 후방 가속은 보랏빛 분신을 남깁니다.")
        ), new WelveniaGuideCatalog.Page(
                "방어구 · 일곱 악마 세트",
                List.of(
                    "일곱 악마의 방어구는 투구·흉갑·각반·장화 4부위입니다. 같은 세트 2부위와 4부위에서 효과가 열립니다.",
                    "플레이어가 처치에 관여한 악마는 고유 인장을 2개씩 떨어뜨립니다. 이미 처치했다면 K의 해당 던전에서 다시 도전하세요.",
                    "대장장이 작업대: 방어구 보강 도안 + 기본 방어구 같은 부위 + 악마 인장 1개. 이름·마법부여·손상을 보존합니다.",
                    "서로 다른 악마의 장비를 2부위씩 섞어 두 가지 2세트 효과를 사용할 수 있습니다. 효과는 적대 몬스터와의 전투에서 적용됩니다."
                )
        ), new WelveniaGuideCatalog.Page(
                "루세리나 · 매혹의 장막 (Lv.18)",
                List.of(
                    "루세리나 처치 시 2개 · K → 속삭임의 지하성소 (권장 Lv.18)",
                    "2세트 · 후방 근접 피해 +8%",
                    "4세트 · 후방 근접 적중 시 이동 속도 +18%, 3초 (재사용 8초)"
                )
        ), new WelveniaGuideCatalog.Page(
                "레테아 · 몽환 사슬 (Lv.26)",
                List.of(
                    "레테아 처치 시 2개 · K → 몽환의 봉인실 (권장 Lv.26)",
                    "2세트 · 적에게 피해를 주면 MP 4 회복 (재사용 6초)",
                    "4세트 · 적중 지점 3.5블록 내 최대 4마리 감속 3초 (재사용 12초)"
                )
        ), new WelveniaGuideCatalog.Page(
                "벨그라스 · 혈금의 금고 (Lv.34)",
                List.of(
                    "벨그라스 처치 시 2개 · K → 황금 서약의 정원 (권장 Lv.34)",
                    "2세트 · 체력 60% 이상일 때 몬스터 피해 6% 감소",
                    "4세트 · 피격 후 체력 35% 이하라면 최대 체력 6% 회복 (최대 HP 6, 재사용 20초)"
                )
        ), new WelveniaGuideCatalog.Page(
                "그리모스 · 허기의 턱갑 (Lv.42)",
                List.of(
                    "그리모스 처치 시 2개 · K → 허기의 제단 (권장 Lv.42)",
                    "2세트 · 근접 적중 피해의 7% 흡혈 (최대 HP 2, 재사용 3초)",
                    "4세트 · 체력 35% 이하인 적에게 근접 피해 +16%"
                )
        ), new WelveniaGuideCatalog.Page(
                "이벨리아 · 질투의 거울 (Lv.60)",
                List.of(
                    "이벨리아 처치 시 2개 · K → 이벨리아 · 성소 재도전 (권장 Lv.60)",
                    "2세트 · 몬스터 투사체 피해 10% 감소",
                    "4세트 · 피격 후 6초 내 가해 몬스터를 반격하면 피해 +18% (재사용 12초)"
                )
        ), new WelveniaGuideCatalog.Page(
                "오만 · 백금의 쌍룡 (Lv.70)",
                List.of(
                    "오만 처치 시 2개 · K → 백금의 성소 (권장 Lv.70)",
                    "2세트 · 10블록 이상 떨어진 적에게 화살 피해 +8%",
                    "4세트 · 같은 적 원거리 화살 3번째 적중 피해 +20% (8초 누적, 재사용 7초)"
                )
        ), new WelveniaGuideCatalog.Page(
                "분노 · 잿불의 철갑 (Lv.80)",
                List.of(
                    "분노 처치 시 2개 · K → 잿불 전쟁터 (권장 Lv.80)",
                    "2세트 · 근접 적중 시 몬스터 피해 3% 경감, 4초 (최대 3중첩, 9%)",
                    "4세트 · 3중첩일 때 경감률 15% 및 밀림 저항 +20%"
                )
        ));
    }

    /**
     * Maps a namespaced item id to a line describing where the item drops. Returns null for ids
     * outside the "welvenia:" namespace or not listed. A null id throws. For example,
     * "welvenia:grimos_maw_sigil" gives the Grimos line.
     */
    static String source(String id) {
        // The prefix check runs before substring, so the switch always sees the text that follows
        // the nine-character "welvenia:" prefix.
        if (!id.startsWith("welvenia:")) return null;
        // These labels follow WelveniaDemonArmorSet.sigil(), which is the family plus "_sigil". A
        // new set needs its own case here or its sigil gets no source line.
        return switch (id.substring("welvenia:".length())) {
            case "lucerina_veil_sigil" ->
                    "루세리나 처치 시 2개 · K → 속삭임의 지하성소 (권장 Lv.18)";
            case "letheia_chain_sigil" ->
                    "레테아 처치 시 2개 · K → 몽환의 봉인실 (권장 Lv.26)";
            case "belgras_vault_sigil" ->
                    "벨그라스 처치 시 2개 · K → 황금 서약의 정원 (권장 Lv.34)";
            case "grimos_maw_sigil" ->
                    "그리모스 처치 시 2개 · K → 허기의 제단 (권장 Lv.42)";
            case "ivelia_glass_sigil" ->
                    "이벨리아 처치 시 2개 · K → 이벨리아 · 성소 재도전 (권장 Lv.60)";
            case "pride_wyrm_sigil" ->
                    "오만 처치 시 2개 · K → 백금의 성소 (권장 Lv.70)";
            case "wrath_ember_sigil" ->
                    "분노 처치 시 2개 · K → 잿불 전쟁터 (권장 Lv.80)";
            // The thread does not follow the family plus "_sigil" pattern, so
            // WelveniaDemonArmorSet.forSigil() never matches it. Its line names the level 80
            // Lucerina trial rather than a boss dungeon.
            case "veil_echo_thread" ->
                    "K → 루세리나 · 장막의 시련(Lv.80) 최종 처치 보상 2개";
            // Any suffix not listed above also yields null, just like a foreign namespace, so
            // callers cannot tell the two cases apart.
            default -> null;
        };
    }

    /**
     * The private constructor blocks instantiation from outside, leaving the class as a holder for
     * its static methods.
     */
    private WelveniaDemonArmorGuide() {}
}
