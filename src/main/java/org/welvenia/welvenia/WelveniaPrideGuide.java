/*
 * Supplies the in-game guide entry for the pride idol boss as one catalog page of Korean text
 * lines covering access, both phases, rewards and crafting.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaPrideGuide {
	/**
	 * Builds a fresh immutable list on each call, holding a single page whose title and five lines
	 * are fixed.
	 */
	static List<WelveniaGuideCatalog.Page> pages() {
		return List.of(new WelveniaGuideCatalog.Page("백색의 우상 · 백금룡", List.of(
				"K → 백금의 성소에서 도전합니다. 최소 Lv.60, 권장 Lv.70입니다. 성소 접근로의 수문장을 처치하면 보스가 깨어납니다.",
				"1페이즈는 부유하는 처형검과 금빛 심판으로 싸우는 백색의 우상입니다. 바닥에 예고된 세 검의 직선과 심판 원을 벗어나세요.",
				"체력이 절반이 되면 같은 보스가 네 발로 서는 백금룡으로 변합니다. 체력은 회복되지 않으며, 변신 장면은 ESC 또는 SPACE를 길게 눌러 건너뛸 수 있습니다.",
				"용의 브레스는 예고한 방향에 고정됩니다. 강하는 바닥의 원에서 벗어나 피하고 착지 후 빈틈에 머리·가슴·앞다리를 공격하세요. 던전 보스 EXP는 2400입니다.",
				"백금의 심장 1개는 정제 영혼 결정 16개로 제작할 수 있습니다. 창작 메뉴의 2D 생성알이나 /welvenia spawnboss pride_idol로도 보스를 확인할 수 있습니다.")));
	}

	private WelveniaPrideGuide() {
	}
}
