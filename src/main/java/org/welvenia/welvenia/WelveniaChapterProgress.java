/*
 * Holds one player's position in the ordered step list of WelveniaChapterCatalog and enforces how
 * that position may move. A cursor of -1 means not started, and a cursor equal to the step count
 * means finished. A step of one of the kinds TALK or INVESTIGATE, and WAIT or PUZZLE once its
 * condition is met, opens as paged dialogue; VISIT and BOSS steps advance directly. The step
 * methods return a Result describing the outcome, and snapshot and restore convert the state to
 * and from a saved record tagged with SCHEMA. A save with an unknown schema, or an unfinished save
 * naming an unknown step, restores as incompatible, after which start, interact, tickAt, choose,
 * continueDialogue and defeat all return IGNORED.
 */
package org.welvenia.welvenia;

public final class WelveniaChapterProgress {
    /**
     * Written into every snapshot; restore accepts schemas 1 through this value.
     */
    public static final int SCHEMA = 8;
    /**
     * Dialogue lines per page, and pages() rounds up, so a step with 7 lines has 3 pages.
     */
    public static final int PAGE_LINES = 3;

    public enum Result {
        IGNORED,
        OPENED,
        ADVANCED,
        WAITING,
        PUZZLE_PROGRESS,
        WRONG_ORDER,
        FINISHED
    }

    public record Snapshot(
            int schema,
            String stepId,
            boolean started,
            boolean finished,
            boolean opened,
            int page,
            int waitTicks,
            int puzzle,
            int pauseTicks) {}

    /**
     * -1 before start, STEPS.size() once finished, and otherwise the index of the current step.
     */
    private int cursor = -1;
    private boolean opened;
    private int page;
    private int waitTicks;
    private int puzzle;
    private int pauseTicks;
    /**
     * Set to false only by restore and never set back to true afterwards.
     */
    private boolean compatible = true;

    public static WelveniaChapterProgress restore(Snapshot snapshot) {
        WelveniaChapterProgress progress = new WelveniaChapterProgress();
        if (snapshot.schema() < 1 || snapshot.schema() > SCHEMA) {
            progress.compatible = false;
            return progress;
        }
        if (!snapshot.started()) {
            return progress;
        }
        // A finished save from schemas 1 to 7 is put back at a chapter entry step instead of the
        // end. For example, schema 3 resumes at c8_enter; only a schema-8 finished save stays
        // finished.
        if (snapshot.finished()) {
            progress.cursor = switch (snapshot.schema()) {
                case 1 -> WelveniaChapterCatalog.index("c6_enter");
                case 2 -> WelveniaChapterCatalog.index("c7_enter");
                case 3 -> WelveniaChapterCatalog.index("c8_enter");
                case 4 -> WelveniaChapterCatalog.index("c9_enter");
                case 5 -> WelveniaChapterCatalog.index("c10_enter");
                case 6 -> WelveniaChapterCatalog.index("c11_enter");
                case 7 -> WelveniaChapterCatalog.index("c12_enter");
                default -> WelveniaChapterCatalog.STEPS.size();
            };
        } else {
            // An unfinished save whose step id is no longer in the catalog cannot be placed, so
            // the progress is marked incompatible.
            progress.cursor = WelveniaChapterCatalog.index(snapshot.stepId());
            if (progress.cursor < 0) {
                progress.compatible = false;
                return progress;
            }
        }
        WelveniaChapterCatalog.Step current = progress.current();
        progress.opened = current != null && snapshot.opened() && !current.lines().isEmpty();
        // Saved values are clamped to what the restored step allows; for example, a saved page 5
        // on a step with 2 pages restores as page 1.
        progress.page = progress.opened
                ? Math.max(0, Math.min(progress.pages() - 1, snapshot.page())) : 0;
        progress.waitTicks = current == null ? 0
                : Math.max(0, Math.min(current.waitTicks(), snapshot.waitTicks()));
        progress.puzzle = current == null ? 0
                : Math.max(0, Math.min(current.sequence().size(), snapshot.puzzle()));
        // A PUZZLE or WAIT step may only be open once its sequence or wait is complete, so a save
        // that says otherwise is closed again.
        if (current != null && progress.opened
                && (current.kind() == WelveniaChapterCatalog.Kind.PUZZLE
                && progress.puzzle < current.sequence().size()
                || current.kind() == WelveniaChapterCatalog.Kind.WAIT
                && progress.waitTicks < current.waitTicks())) {
            progress.opened = false;
            progress.page = 0;
        }
        // Capped at 1200 ticks, the same bound that defeat applies.
        progress.pauseTicks = Math.max(0, Math.min(1200, snapshot.pauseTicks()));
        return progress;
    }

    public Snapshot snapshot() {
        // Before start and after finishing there is no current step, so the id is empty. restore
        // never reads it in those cases, because it checks started and finished first.
        return new Snapshot(SCHEMA,
                current() == null ? "" : current().id(),
                started(), finished(), opened, page,
                waitTicks, puzzle, pauseTicks);
    }

    public boolean compatible() {
        return compatible;
    }

    public boolean started() {
        return cursor >= 0;
    }

    public boolean finished() {
        return cursor == WelveniaChapterCatalog.STEPS.size();
    }

    public boolean opened() {
        return opened;
    }

    public boolean paused() {
        return pauseTicks > 0;
    }

    public int page() {
        return page;
    }

    public int waitTicks() {
        return waitTicks;
    }

    public int puzzle() {
        return puzzle;
    }

    public int pauseTicks() {
        return pauseTicks;
    }

    public WelveniaChapterCatalog.Step current() {
        return cursor >= 0 && cursor < WelveniaChapterCatalog.STEPS.size()
                ? WelveniaChapterCatalog.STEPS.get(cursor) : null;
    }

    /**
     * Returns 0 before start and the full chapter count once finished.
     */
    public int chapterNumber() {
        return current() != null ? current().chapter()
                : finished() ? WelveniaChapterCatalog.CHAPTERS.size() : 0;
    }

    public int completedChapters() {
        // For example, while the player is in chapter 3, chapters 1 and 2 count as done.
        return finished() ? WelveniaChapterCatalog.CHAPTERS.size()
                : Math.max(0, chapterNumber() - 1);
    }

    public int pages() {
        return current() == null ? 0
                : (current().lines().size() + PAGE_LINES - 1) / PAGE_LINES;
    }

    public boolean completed(String stepId) {
        int target = WelveniaChapterCatalog.index(stepId);
        // A step counts as completed only after the cursor has moved past it. An unknown id has
        // index -1 and is never completed.
        return target >= 0 && cursor > target;
    }

    public boolean bossCleared(String bossId) {
        // The first BOSS step for this boss id alone decides the answer.
        for (WelveniaChapterCatalog.Step step : WelveniaChapterCatalog.STEPS) {
            if (step.kind() == WelveniaChapterCatalog.Kind.BOSS
                    && WelveniaChapterCatalog.bossFor(step).equals(bossId)) {
                return completed(step.id());
            }
        }
        return false;
    }

    public boolean sideUnlocked(WelveniaChapterCatalog.SideQuest quest) {
        return compatible && started()
                && chapterNumber() >= quest.minimumChapter()
                && (quest.afterBoss().isEmpty() || bossCleared(quest.afterBoss()))
                && (!quest.afterAct() || finished());
    }

    public Result start() {
        if (!compatible || started()) {
            return Result.IGNORED;
        }
        cursor = 0;
        return Result.ADVANCED;
    }

    private boolean at(String target, boolean night) {
        // Shared gate for interact and choose. Any pause blocks both, the target must match the
        // current step, and night-only steps also need night.
        return compatible && current() != null && !paused()
                && current().target().equals(target)
                && (!current().night() || night);
    }

    private Result open() {
        if (opened) {
            return Result.OPENED;
        }
        // A step without lines skips its dialogue and advances straight away.
        if (current().lines().isEmpty()) {
            return advance();
        }
        opened = true;
        page = 0;
        return Result.OPENED;
    }

    private Result advance() {
        // Clears all per-step state. Advancing past the last step makes the cursor equal to
        // STEPS.size(), which finished() treats as done.
        cursor++;
        opened = false;
        puzzle = 0;
        waitTicks = 0;
        page = 0;
        return finished() ? Result.FINISHED : Result.ADVANCED;
    }

    public Result interact(String target, boolean night) {
        if (!at(target, night)) {
            return Result.IGNORED;
        }
        return switch (current().kind()) {
            case TALK, INVESTIGATE -> open();
            case VISIT -> advance();
            // WAIT and PUZZLE steps open only through tickAt and choose, and BOSS steps advance
            // only through defeat; interact just reports their state.
            case WAIT -> opened ? Result.OPENED : Result.WAITING;
            case PUZZLE -> opened ? Result.OPENED : Result.PUZZLE_PROGRESS;
            case BOSS -> Result.WAITING;
        };
    }

    public Result tickAt(String target, boolean night, int ticks) {
        if (current() == null || paused() || opened || !compatible) {
            return Result.IGNORED;
        }
        if (!at(target, night)) {
            // Leaving the target resets the wait, so the whole wait must be spent in a single
            // stay.
            waitTicks = 0;
            return Result.IGNORED;
        }
        if (current().kind() == WelveniaChapterCatalog.Kind.VISIT) {
            return advance();
        }
        if (current().kind() != WelveniaChapterCatalog.Kind.WAIT) {
            return Result.IGNORED;
        }
        // Each call adds 0 to 20 ticks. For example, 90 of 100 plus 15 is capped at 100, and the
        // step's dialogue opens.
        waitTicks = Math.min(current().waitTicks(), waitTicks + Math.max(0, Math.min(20, ticks)));
        return waitTicks >= current().waitTicks() ? open() : Result.WAITING;
    }

    public Result continueDialogue(String stepId, int requestedPage) {
        // requestedPage must equal the current page, so a repeated or stale continue cannot skip a
        // page.
        if (!compatible || paused() || current() == null || !opened
                || !current().id().equals(stepId) || requestedPage != page) {
            return Result.IGNORED;
        }
        if (page + 1 < pages()) {
            page++;
            return Result.OPENED;
        }
        return advance();
    }

    public Result choose(String target, String choice, boolean night) {
        if (!at(target, night)
                || current().kind() != WelveniaChapterCatalog.Kind.PUZZLE
                || opened) {
            return Result.IGNORED;
        }
        // A wrong choice restarts the sequence. For example, with sequence A, B, C, choosing A and
        // then C returns WRONG_ORDER and sets puzzle back to 0.
        if (!current().sequence().get(puzzle).equals(choice)) {
            puzzle = 0;
            return Result.WRONG_ORDER;
        }
        puzzle++;
        return puzzle == current().sequence().size() ? open() : Result.PUZZLE_PROGRESS;
    }

    public Result defeat(String bossId, int pauseFor) {
        if (!compatible || paused() || current() == null
                || current().kind() != WelveniaChapterCatalog.Kind.BOSS
                || !WelveniaChapterCatalog.bossFor(current()).equals(bossId)) {
            return Result.IGNORED;
        }
        Result result = advance();
        // The pause is set after advancing, so it blocks the next step until tickPause counts it
        // down.
        pauseTicks = Math.max(0, Math.min(1200, pauseFor));
        return result;
    }

    public boolean tickPause(int elapsedTicks) {
        if (pauseTicks <= 0) {
            return false;
        }
        // Returns true only on the call that brings an active pause down to 0.
        pauseTicks = Math.max(0, pauseTicks - Math.max(0, elapsedTicks));
        return pauseTicks == 0;
    }
}
