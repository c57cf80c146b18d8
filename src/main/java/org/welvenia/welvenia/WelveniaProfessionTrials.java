/*
 * Holds a fixed table of hidden trials, each tying a master and a boss to a job from 6 to 12 and
 * to a prerequisite job, where 0 means none. The lookups scan the table in order and return null
 * when nothing matches. eligible and credits take a possibly null trial and return false for it.
 */
package org.welvenia.welvenia;

import java.util.List;
import java.util.function.IntPredicate;

public final class WelveniaProfessionTrials {
    public record Trial(String id, String master, int job, int prerequisite, String title, String boss, String bossName) {}

    /**
     * The prerequisites form chains: grave goes 7, 8, 9 and soul goes 10, 11, 12, while druid and
     * the first trial of each chain need nothing.
     */
    public static final List<Trial> ALL = List.of(
            new Trial("druid", "forest", 6, 0, "숲의 맹약", "ancient_bear", "숲의 군주 우르칸"),
            new Trial("undertaker", "grave", 7, 0, "종소리 뒤의 안식", "belltower_wraith", "종탑의 망령"),
            new Trial("wraith", "grave", 8, 7, "갑옷에 갇힌 혼", "ancient_armor_lord", "고대의 갑옷"),
            new Trial("necromancer", "grave", 9, 8, "피의 속박을 끊다", "bloodstained_armor", "피에 물든 갑옷"),
            new Trial("souleater", "soul", 10, 0, "깊은 곳의 굶주림", "mine_predator", "광산 포식자"),
            new Trial("soulbinder", "soul", 11, 10, "물 아래의 결속", "sewer_predator", "수로의 포식자"),
            new Trial("soulreaper", "soul", 12, 11, "영혼을 거두는 자", "grimos", "그리모스 · 폭식과 파괴의 거신"));

    public static Trial byId(String id) { return ALL.stream().filter(trial -> trial.id().equals(id)).findFirst().orElse(null); }

    public static Trial byJob(int job) { return ALL.stream().filter(trial -> trial.job() == job).findFirst().orElse(null); }

    public static boolean eligible(Trial trial, IntPredicate owns) {
        // The predicate decides whether the player owns the prerequisite job. For example, wraith
        // asks about job 7.
        return trial != null && (trial.prerequisite() == 0 || owns.test(trial.prerequisite()));
    }

    /**
     * A boss kill counts only in phase 1, only from a trial source, and only when the trial's boss
     * id equals the active boss.
     */
    public static boolean credits(Trial trial, int phase, String activeBoss, boolean trialSource) {
        return trial != null && phase == 1
                && trialSource && trial.boss().equals(activeBoss);
    }

    private WelveniaProfessionTrials() {}
}
