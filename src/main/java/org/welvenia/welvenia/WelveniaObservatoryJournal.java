/*
 * Picks the observatory chapter's journal page for a player from their story state and the level
 * they are in, then expands it into a WelveniaChapterView. view chooses a page id, a target key
 * and marker coordinates; page turns these into translation keys under one prefix. Inside the
 * observatory each state has its own page; outside, completion comes first, then the road,
 * Stillmere and a travel fallback.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

final class WelveniaObservatoryJournal {
    private static final String PREFIX = "journal.welvenia.observatory.";

    static WelveniaChapterView view(ServerPlayer player) {
        // Only states 1, 2 and 3 have their own pages; inside, any other value falls through to
        // the "deer" page.
        int state = WelveniaObservatoryStory.state(player);
        if (WelveniaObservatoryStory.inside(player.level())) {
            if (state == 3) {
                return page("exit", "arch", 0, 65, 78, true, false);
            }
            if (state == 2) {
                return page("ending", "ceiling", 0, 65, 58, true, false);
            }
            if (state == 1) {
                return page("orbel", "dome", 0, 65, 58, true, false);
            }
            return page("deer", "gallery", 0, 65, 19, true, false);
        }
        // Checked before the level tests, so a finished player sees "complete" wherever they are
        // outside.
        if (state == 3) {
            return page("complete", "", 0, 0, 0, false, false);
        }
        if (WelveniaDawnRoad.isRoad(player.level())) {
            return page("fork", "stone", -5, 65, 93, true, false);
        }
        if (WelveniaStillmereWorld.isStillmere(player.level())) {
            return page("gate", "gate", 0, 64, -10, true, false);
        }
        // Only this fallback sets canTravel, giving "DAWN_TRAVEL", and it shows no marker.
        return page("travel", "town", 0, 0, 0, false, true);
    }

    private static WelveniaChapterView page(String id, String target, int x, int y, int z,
                                             boolean marker, boolean canTravel) {
        // An id of "deer" gives the goal key "journal.welvenia.observatory.deer.goal". An empty
        // target leaves the target key empty.
        return new WelveniaChapterView("observatory." + id, 12, PREFIX + "title",
                PREFIX + id + ".goal",
                target.isEmpty() ? "" : PREFIX + "target." + target,
                marker, x, y, z, PREFIX + id + ".hint",
                canTravel ? "DAWN_TRAVEL" : "NONE", 0, 0, 0, true, true,
                false, List.of());
    }

    private WelveniaObservatoryJournal() {
    }
}
