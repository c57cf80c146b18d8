/*
 * Works out the boss bar name for the two Queen's Aspects, showing health on a larger encounter
 * scale as "current / max" after the translated name. internalScale gives the native-to-encounter
 * ratio, and updateBar converts the entity's real health by the inverse ratio. The last shown pair
 * is cached per bar so the name is rebuilt only when a shown number changes.
 */
package org.welvenia.welvenia;

import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;

/** Boss-bar health label for the two Queen's Aspects, scaled to encounter-sized
 *  numbers. It never stores a second health pool: the entity's real health remains authoritative. */
final class WelveniaQueenVitality {
    /**
     * Native health and encounter-sized numbers; a ratio of 780 to 4_200 means 1 real health shows
     * as about 5.38.
     */
    private static final int ROSE_NATIVE = 780;
    private static final int ROSE_ENCOUNTER = 4_200;
    private static final int MOON_NATIVE = 860;
    private static final int MOON_ENCOUNTER = 4_800;

    /**
     * Last shown {now, max} per bar; weak keys let an entry go once nothing else holds the bar.
     */
    private static final WeakHashMap<ServerBossEvent, int[]> labels = new WeakHashMap<>();

    private WelveniaQueenVitality() {}

    static float internalScale(WelveniaQueensAspectEntity boss) {
        if (boss instanceof WelveniaAwakenedLucerinaEntity) {
            // 780 / 4200 is about 0.186 and 860 / 4800 about 0.179; other entities get 1.
            return ROSE_NATIVE / (float) ROSE_ENCOUNTER;
        }
        if (boss instanceof WelveniaEclipseLetheiaEntity) {
            return MOON_NATIVE / (float) MOON_ENCOUNTER;
        }
        return 1F;
    }

    static synchronized void updateBar(WelveniaQueensAspectEntity boss,
            ServerBossEvent bar) {
        boolean rose = boss instanceof WelveniaAwakenedLucerinaEntity;
        if (!rose && !(boss instanceof WelveniaEclipseLetheiaEntity)) return;
        int max = rose ? ROSE_NATIVE : MOON_NATIVE;
        int encounter = rose ? ROSE_ENCOUNTER : MOON_ENCOUNTER;
        // With max health 780 the shown max is 4_200, and at health 390 the shown value is 2_100;
        // ceil keeps any health above 0 shown as at least 1.
        int shownMax = (int) Math.ceil(boss.getMaxHealth() * (double) encounter / max);
        int shownNow = Math.clamp((int) Math.ceil(boss.getHealth()
                * (double) encounter / max), 0, shownMax);
        int[] last = labels.get(bar);
        // An unchanged pair returns early, so the name is not rebuilt and resent every step.
        if (last != null && last[0] == shownNow && last[1] == shownMax) return;
        if (last == null) { last = new int[2]; labels.put(bar, last); }
        last[0] = shownNow;
        last[1] = shownMax;
        bar.setName(Component.translatable(rose
                ? "entity.welvenia.awakened_lucerina" : "entity.welvenia.eclipse_letheia")
                .append("  " + shownNow + " / " + shownMax));
    }
}
