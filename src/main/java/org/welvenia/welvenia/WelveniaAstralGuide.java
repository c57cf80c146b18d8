/*
 * Supplies the in-game guide text for chapter 10 and the Ordion boss as two
 * WelveniaGuideCatalog.Page entries, each a Korean title with a list of paragraphs. pages() builds
 * and returns them as an immutable list on every call.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaAstralGuide {
	/**
	 * The page order here is the order in which the pages are returned.
	 */
	static List<WelveniaGuideCatalog.Page> pages() {
		return List.of(
			new WelveniaGuideCatalog.Page("10장 · 별이 돌아오지 않는 산", List.of(
				"칼리온의 복구된 명부를 읽어 9장을 완료한 뒤 H → 마을 이동에서 세르네로 향하세요. 최대 레벨은 80입니다.",
				"세르네는 주민과 여관, 작업장, 관측소가 있는 이야기 마을입니다. 마을 밖 폐쇄된 관측로에서 새 몬스터가 나타납니다.",
				"H의 현재 목표를 따라 주민들을 만나고 세 관측 중계기를 조사하세요. 문지기를 쓰러뜨린 뒤 관측소의 중심으로 들어갑니다.",
				"떠도는 성광은 거리를 벌려 공격하고, 판암 포복체는 낮게 달려듭니다. 별매듭 수호병의 준비 동작을 보고 측면으로 피하세요.",
				"관측소 문지기는 중간보스입니다. 성해의 파수자 오르디온은 악마가 아닌 고대의 수호병기입니다."
			)),
			new WelveniaGuideCatalog.Page("오르디온 · 성해의 파수자", List.of(
				"전투 중 체력이 55%에 도달하면 수호기의 궤도가 열리며 두 번째 전투 단계가 시작됩니다. 변환 중 추가 피해로 단계를 건너뛸 수 없습니다.",
				"공격 전에 나타나는 별빛 경계와 안전 구역을 확인하세요. 공격이 끝난 뒤 노출된 중심핵을 노리세요.",
				"등장·전환·처치 장면에서는 화면 안내에 따라 건너뛸 수 있습니다. 컷씬에서 손의 무기와 방패는 숨겨집니다.",
				"정지한 관측핵 1개를 작업대에 놓으면 정제 영혼 결정 24개를 얻습니다. K → 성해 관측소는 별도의 반복 도전 던전이며 경험치 보상은 50%입니다.",
				"마을의 귀환석이나 H → 마을 이동을 통해 원래 월드로 돌아갈 수 있습니다. 전투에서 쓰러졌다면 해당 전투 장소에서 다시 도전하세요."
			))
		);
	}

	/**
	 * Static access only.
	 */
	private WelveniaAstralGuide() {}
}
