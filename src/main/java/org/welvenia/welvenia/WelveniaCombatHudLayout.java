package org.welvenia.welvenia;

/**
 * Where the combat HUD's panels sit on a GUI of the given size. The vitals panel takes the top
 * left corner with the held weapon's meter under it, and the five skill slots stand at the bottom
 * right, above the vanilla status rows. Under 240 by 144 everything is zero, so nothing is drawn
 * and the vanilla hearts stay.
 */
record WelveniaCombatHudLayout(int slot, int gap, Rect vitals, Rect skills, Rect weapon) {
    private static final Rect NONE = new Rect(0, 0, 0, 0);

    /** right() is the first column past the rectangle. */
    record Rect(int x, int y, int w, int h) {
        int right() { return x + w; }
    }

    /**
     * Slots are 20 wide with a gap of 4, so the row is 116 wide; each slot is 10 taller than wide
     * for its key label. The row's bottom stays 52 above the screen edge, clear of the hotbar,
     * the experience bar and the food and armor rows.
     */
    static WelveniaCombatHudLayout of(int width, int height) {
        if (width < 240 || height < 144) return new WelveniaCombatHudLayout(0, 0, NONE, NONE, NONE);
        int slot = 20, gap = 4, row = 5 * slot + 4 * gap;
        Rect vitals = new Rect(4, 4, 110, 43);
        return new WelveniaCombatHudLayout(slot, gap, vitals,
                new Rect(width - 4 - row, height - 52 - (slot + 10), row, slot + 10),
                new Rect(4, vitals.y() + vitals.h() + 4, vitals.w(), 26));
    }
}
