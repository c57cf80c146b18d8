/*
 * Immutable snapshot of chapter screen state, sent to players inside network views.
 */
package org.welvenia.welvenia;

import java.util.List;

/** Read-only chapter interface state. */
public record WelveniaChapterView(String stepId, int chapter, String title, String objective, String target,
    boolean hasTarget, int x, int y, int z, String condition, String action, int page, int pages, int puzzle,
    boolean started, boolean finished, boolean paused, List<String> lines) {
    /**
     * List.copyOf makes lines unmodifiable and rejects null lists or elements.
     */
    public WelveniaChapterView {lines = List.copyOf(lines);}
    public boolean hasDialogue(){return !lines.isEmpty();}
}
