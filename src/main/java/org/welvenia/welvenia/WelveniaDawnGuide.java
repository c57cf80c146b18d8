/*
 * Supplies the guide catalog with one fixed page of four paragraphs on reaching and approaching
 * the stone bridge outside the village.
 */
package org.welvenia.welvenia;

import java.util.List;

final class WelveniaDawnGuide {
	static List<WelveniaGuideCatalog.Page> pages() {
		return List.of(
				new WelveniaGuideCatalog.Page("길 위의 이야기 · 고요의 마을 바깥",
						List.of("12장을 마무리하고 치료사 마렌과 마지막 대화를 나누면, 고요의 마을 정문 바깥길로 나갈 수 있습니다. 이미 12장을 마쳤다면 마렌과 다시 대화할 필요가 없습니다.",
								"광장에서 처음 마을에 들어왔던 성문 쪽으로 돌아가세요. 성문을 지나 바깥길을 따라 걸으면 안개 속에 돌다리가 보입니다.",
								"다리 앞에서 잠시 기다려 보세요. 누군가 지나는 모습을 지켜보거나 그대로 돌아갈 수 있습니다. 직접 들어가기로 하기 전에는 전투가 시작되지 않습니다.",
								"크리에이티브에서 ‘새벽의 선봉장 생성 알’을 검색해 바닥에 사용하면 기사와 따로 결투할 수 있습니다. 이 결투는 돌다리 이야기의 진행도에 영향을 주지 않습니다.")));
	}

	/**
	 * Private constructor keeps this static-only holder from being instantiated.
	 */
	private WelveniaDawnGuide() {
	}
}
