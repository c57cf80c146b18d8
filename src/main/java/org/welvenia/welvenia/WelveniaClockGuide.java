/*
 * Supplies two fixed guide pages as WelveniaGuideCatalog.Page objects, each made of a title and a
 * list of paragraphs. The first page covers the chapter 8 clock city and its fights. The second
 * covers the raised level cap, dungeon experience, crafting conversions and boss retries.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaClockGuide {

	static List<WelveniaGuideCatalog.Page> pages() {
		return List.of(
				new WelveniaGuideCatalog.Page(
						"8장 · 시계도시 아우렐",
						List.of(
								"7장 마지막 항로 기록을 읽은 뒤 H → 마을 이동에서 아우렐로 갑니다. 기존 7장 완료 저장도 8장 첫 목표로 이어집니다. 권장 Lv.60~70입니다.",
								"입구 광장 서쪽의 시계공 리젤을 만나세요. 마을에서 북쪽 태엽 회랑으로 걸어가면 일반몹 4종과 중간보스 태엽대장 브라딘을 만납니다.",
								"에오란의 2페이즈에는 세 방향 시침이 예고 순서대로 내려칩니다. 시계 중심의 푸른 원이나 금빛 회랑 사이로 피하세요.",
								"시간에 갇힌 왕 에오란은 악마가 아닌 인간 왕입니다. 시계추 고리의 안쪽은 안전하며, 시간차 공격과 돌진은 예고된 위치를 벗어나 피할 수 있습니다."
						)
				),
				new WelveniaGuideCatalog.Page(
						"레벨 확장 · 던전 경험치",
						List.of(
								"최대 레벨이 60에서 70으로 늘었습니다. 기존 레벨·능력치·직업·저장 데이터는 유지됩니다. 60레벨부터 다시 경험치를 얻을 수 있습니다.",
								"선택 던전 안의 몹 처치 경험치는 기존의 50%입니다. K 던전의 보스 EXP도 실제 지급량입니다. 필드 처치와 이야기 퀘스트 경험치는 줄어들지 않습니다.",
								"황동 태엽 조각 3개로 정제 영혼 결정 1개, 왕의 마지막 추 1개로 결정 12개를 만듭니다. G → 조합법에서 확인하세요.",
								"중간보스와 왕 모두 체력바와 사망 후 재도전을 지원합니다. 원래 장소로 돌아오면 재도전 메뉴가 열립니다. 컷신은 ESC를 길게 눌러 건너뛸 수 있습니다."
						)
				)
		);
	}

	private WelveniaClockGuide() {
	}
}
