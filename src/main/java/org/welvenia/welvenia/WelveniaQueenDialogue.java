/*
 * Speaks a Queen's chat lines to nearby players: an intro, a single half-health line, alternating
 * cast lines and a defeat line. The Queen's persistent data holds one-shot flags and the game
 * times of her last story and cast lines, so each line fires once or on a cooldown. tick runs
 * every server AI step of the entity, and death runs from tickDeath. say returns whether anyone
 * received the line, and a flag or timestamp is stored only on success, so a line nobody heard is
 * tried again on a later tick.
 */
package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class WelveniaQueenDialogue {
    /**
     * Flags and times are stored in the Queen's persistent data, except LAST_HEARD, which is
     * stored on each player.
     */
    private static final String INTRO = "Fatebound289QueenGreeted";
    private static final String HALF = "Fatebound289QueenHalf";
    private static final String END = "Fatebound289QueenFarewell";
    private static final String NEXT_B = "Fatebound289QueenSecondLine";
    private static final String LAST_CAST = "Fatebound289QueenLastCast";
    private static final String LAST_STORY = "Fatebound289QueenLastStory";
    private static final String LAST_HEARD = "Fatebound289QueenChatAt";

    private WelveniaQueenDialogue() {}

    /**
     * Returns true if the time was never set (which also avoids now minus MIN_VALUE overflowing),
     * if it lies in the future, or once the gap has passed; for example prior 100, now 124 and gap
     * 24 is ready.
     */
    private static boolean ready(long now, long prior, long gap) {
        return prior == Long.MIN_VALUE || prior > now || now - prior >= gap;
    }

    static void tick(WelveniaQueensAspectEntity queen, ServerLevel level) {
        if (!queen.isAlive()) return;
        // 784 is 28 squared, so talking needs a live, non-creative, non-spectator target within 28
        // blocks in the same level.
        if (!(queen.getTarget() instanceof ServerPlayer player)
                || player.level() != level || !player.isAlive()
                || player.isCreative() || player.isSpectator()
                || player.distanceToSqr(queen) > 784D) return;

        var tags = queen.getPersistentData();
        long time = level.getGameTime();
        long story = tags.getLongOr(LAST_STORY, Long.MIN_VALUE);
        // Nothing else can be said until the intro has reached someone.
        if (!tags.getBooleanOr(INTRO, false)) {
            if (say(level, queen, "intro", false)) {
                tags.putBoolean(INTRO, true);
                tags.putLong(LAST_STORY, time);
            }
            return;
        }
        // Returning here even when the line is not said holds back the cast lines until the
        // half-health line is delivered, at least 20 ticks after the last story line.
        if (!tags.getBooleanOr(HALF, false)
                && queen.getHealth() <= queen.getMaxHealth() * .5F) {
            if (ready(time, story, 20) && say(level, queen, "half", false)) {
                tags.putBoolean(HALF, true);
                tags.putLong(LAST_STORY, time);
            }
            return;
        }
        // Cast lines start only on the first tick (age 0) of a normal windup beat, not a return
        // windup, 24 ticks after a story line and 360 after the previous cast line.
        if (queen.beat() != 1 || queen.age() != 0 || queen.returnWindup()
                || !ready(time, story, 24)
                || !ready(time, tags.getLongOr(LAST_CAST, Long.MIN_VALUE), 360))
            return;
        boolean b = tags.getBooleanOr(NEXT_B, false);
        // The key flips only when the line is said, so the lines go a, b, a, and so on.
        if (say(level, queen, b ? "cast_b" : "cast_a", true)) {
            tags.putBoolean(NEXT_B, !b);
            tags.putLong(LAST_CAST, time);
        }
    }

    static void death(WelveniaQueensAspectEntity queen, int dyingTicks) {
        // deathTime is still 0 on the first tickDeath call, and the END flag keeps the defeat line
        // to a single attempt.
        if (!(queen.level() instanceof ServerLevel level) || dyingTicks != 0) return;
        var tags = queen.getPersistentData();
        if (tags.getBooleanOr(END, false)) return;
        tags.putBoolean(END, true);
        say(level, queen, "defeat", false);
    }

    /**
     * Sends to each live, non-spectator player within 32 blocks (1_024 is 32 squared); an
     * announced line also skips players who heard one within 80 ticks, and stamps the time on
     * those who receive it.
     */
    private static boolean say(ServerLevel level, WelveniaQueensAspectEntity queen,
            String line, boolean announce) {
        boolean rose = queen instanceof WelveniaAwakenedLucerinaEntity;
        if (!(rose || queen instanceof WelveniaEclipseLetheiaEntity)) return false;
        // Builds a key such as dialogue.welvenia.queens.rose.intro, styled purple for rose and
        // aqua for moon.
        MutableComponent text = Component.translatable("dialogue.welvenia.queens."
                + (rose ? "rose." : "moon.") + line)
                .withStyle(rose ? ChatFormatting.LIGHT_PURPLE
                        : ChatFormatting.AQUA);
        long time = level.getGameTime();
        boolean any = false;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()
                    || player.distanceToSqr(queen) > 1_024D) continue;
            if (announce && !ready(time, player.getPersistentData()
                    .getLongOr(LAST_HEARD, Long.MIN_VALUE), 80L)) continue;
            player.sendSystemMessage(text);
            if (announce) player.getPersistentData().putLong(LAST_HEARD, time);
            any = true;
        }
        return any;
    }
}
