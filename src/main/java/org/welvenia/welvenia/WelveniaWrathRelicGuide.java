/*
 * Provides one guide page, written in Korean, about the wrath relic: its crafting recipe,
 * awakening at the smithing table, the eight-hit trigger and duration of berserk, the charged
 * ground cut, and what does not build wrath. `pages()` builds the page as an immutable list each
 * time it is called.
 */
package org.welvenia.welvenia;

import java.util.List;

import org.welvenia.welvenia.WelveniaGuideCatalog.Page;

final class WelveniaWrathRelicGuide {
    static List<Page> pages() {
        return List.of(new Page(
            "분노 유물 · 제작과 각성",
            List.of(
                "분노의 유물 대검은 Lv.80 장비입니다. 분노의 심핵 1개 + 정제 영혼 결정 4개 + 네더라이트 주괴 2개 + 블레이즈 막대 + 흑요석을 제작대에 놓으세요.",
                "대장장이 작업대에 네더라이트 강화 형판, 유물 대검, 분노의 심핵을 순서대로 넣으면 각성한 분노의 대검을 얻습니다. 이름과 인챈트 같은 기존 정보는 유지됩니다.",
                "충분히 모은 일반 공격을 적에게 8회 적중하면 10초 동안 폭주합니다. 각성형은 폭주 12초이며 일반 공격 피해 증가량도 커집니다.",
                "폭주 중 우클릭을 0.9초 이상 모았다 놓으면 지면 참격을 사용합니다. 폭주를 소모하며 기본형은 12블록, 각성형은 16블록까지 나아갑니다.",
                "헛스윙, 막힌 공격, 화살과 직업 스킬로 분노가 쌓이지 않습니다. 무기를 바꾸거나 사망하면 분노가 사라집니다. 지면 참격은 벽과 낭떠러지에서 멈추며 지형을 파괴하지 않습니다."
            )
        ));
    }

    private WelveniaWrathRelicGuide() {
    }
}
