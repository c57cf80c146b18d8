/*
 * Picks the main action for a career trial screen and decides whether trial entry is allowed,
 * using only flags the caller passes in. Action holds the label, the command value, whether it is
 * enabled and whether it asks for confirmation.
 */
package org.welvenia.welvenia;

public final class WelveniaCareerFlow {
    public record Action(String label, String value, boolean enabled, boolean confirm) {}

    public static Action primary(boolean inv, int stage, boolean tl, boolean sel, boolean acc, boolean leave, boolean curr) {
        if (leave) return new Action("시련 나가기", "leave", true, false);
        // The checks run in order, so leave wins over all others, and a stage-3 trial not yet
        // accepted offers select even when sel is false.
        if (inv || stage == 3 && !acc) return new Action(curr ? "현재 직업" : "전직하기", "select", !curr, true);
        if (!sel) return new Action("선행 시련 필요", "", false, false);
        if (acc && stage == 3) return new Action("기록 갱신", "refresh", true, false);
        if (stage == 0) return new Action("시련 수락", "accept", !acc, false);
        if (stage == 1) return tl ? new Action("시련 입장", "travel", true, false) : new Action("길 안내", "guide", true, false);
        return acc ? new Action("스승 길 안내", "guide", true, false) : new Action("보고 / 해금", "claim", true, true);
    }

    public static boolean enter(int stage, boolean self, boolean nearby, boolean inv, boolean commit) {
        return stage == 1 && self && nearby && !inv && !commit;
    }

    public static boolean owns(String key, String id) { return key != null && key.equals(id); }

    private WelveniaCareerFlow() {}
}
