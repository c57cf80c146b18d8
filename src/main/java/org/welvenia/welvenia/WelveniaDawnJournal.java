/*
 * Picks the journal page for the dawn bridge interlude from the player's story state and level,
 * testing cases in a fixed order where the first match wins; page wraps each result as a chapter
 * 12 view.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

final class WelveniaDawnJournal {
	private WelveniaDawnJournal() {
	}

	static WelveniaChapterView view(ServerPlayer player) {
		int state = WelveniaDawnStory.state(player);
		boolean road = WelveniaDawnRoad.isRoad(player.level());
		// State 2 with eligibility hands off to the observatory journal before any location check,
		// so it wins even inside Stillmere.
		if (state == 2 && WelveniaDawnRoad.eligible(player)) {
			return WelveniaObservatoryJournal.view(player);
		}
		if (WelveniaStillmereWorld.isStillmere(player.level())) {
			return page("gate", false, "광장에서 흰 아치로 돌아가 마을 밖으로 걸어 나가자.", "고요의 마을 · 흰 아치",
					0, 64, -10, "아치 중앙에서 북쪽(Z가 줄어드는 방향)으로 걸어가면 옛길로 이어진다.", false);
		}
		// Off the road level, the ending, duel and meeting pages are never reached; the player
		// gets the travel page with zero coordinates.
		if (!road) {
			return page("travel", false, "마을 이동에서 고요의 마을을 선택하자. 돌다리로 가는 옛길은 마을 밖에 있다.", "고요의 마을",
					0, 0, 0, "12장 완료 · 마을에 도착하면 흰 아치 밖으로 걸어 나가자.", true);
		}
		if (state == 3) {
			return page("ending", false, "다리 건너편의 아이를 지켜보자. 기사에게 전할 말이 남아 있다.", "돌다리 건너편",
					4, 65, 75, "아이의 마지막 말을 들으면 기사가 길을 비켜 준다.", false);
		}
		if (WelveniaDawnStory.dueling(player)) {
			return page("duel", false, "기사가 지키던 새벽의 결투를 끝내자.", "", 0, 0, 0,
					"부러진 검이 멈추면 발을 옮기자. 길어진 칼날이 방금 지나간 길을 되짚는다.", false);
		}
		if (state == 1) {
			return page("meet", false, "돌다리의 기사에게 다가가 우클릭해 말을 걸자.", "돌다리의 기사", 0, 65, 42,
					"‘다리 위로 들어간다’를 선택할 때만 결투가 시작된다. 물러났다가 다시 도전해도 된다.", false);
		}
		return page("watch", false, "옛길을 따라 돌다리 앞까지 걸어가자. 붉은 목도리의 아이가 건너는 모습을 지켜보자.", "새벽의 옛길 · 돌다리 앞", 0, 65, 34,
				"기사가 보이는 다리 입구에 머물자. 지켜보는 동안에는 전투가 시작되지 않는다.", false);
	}

	private static WelveniaChapterView page(String id, boolean complete, String body, String subtitle,
			int x, int y, int z, String hint, boolean travel) {
		// A subtitle shows only when it is non-empty and the page is not the travel page, so the
		// duel page's empty subtitle stays hidden.
		boolean hasSubtitle = !subtitle.isEmpty() && !travel;
		return new WelveniaChapterView("dawn.bridge." + id, 12,
				complete ? "막간 완료 · 되감기는 돌다리" : "막간 · 되감기는 돌다리",
				body, subtitle, hasSubtitle, x, y, z, hint, travel ? "DAWN_TRAVEL" : "NONE", 0, 0, 0,
				true, true, false, List.of());
	}
}
