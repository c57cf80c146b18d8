/*
 * Tracks which dialogue line of the latest chapter view is shown and whether a request is pending.
 * An accepted view resets the line to 0 unless it carries the same step id, page and lines, and
 * every accepted view clears the pending flag. While the flag is set, moving between lines is
 * refused, so a caller sets it before sending and relies on the next accept, or on retry, to
 * release it.
 */
package org.welvenia.welvenia;

public final class WelveniaChapterPresentation {
    private WelveniaChapterView view;
    private int line;
    private boolean waiting;

    public record Speech(String speaker, String text, int color, String role) {}

    public WelveniaChapterView view() {
        return view;
    }

    public int line() {
        return line;
    }

    public boolean waiting() {
        return waiting;
    }

    public void accept(WelveniaChapterView next) {
        boolean sameText = view != null
                && view.stepId().equals(next.stepId())
                && view.page() == next.page()
                && view.lines().equals(next.lines());
        if (!sameText) {
            line = 0;
        }
        view = next;
        waiting = false;
    }

    public Speech speech() {
        if (view == null || !view.hasDialogue()) {
            return new Speech("기록", "", 0xFFC1CCD7, "장면 기록");
        }
        String text = view.lines().get(Math.min(line, view.lines().size() - 1));
        // Text before the first '|' is the speaker. Without a separator the whole line becomes the
        // body, spoken by the default speaker "기록".
        int separator = text.indexOf('|');
        String speaker = separator < 0 ? "기록" : text.substring(0, separator);
        String body = separator < 0 ? text : text.substring(separator + 1);
        // The short name is replaced before the role checks, so it gets the generic other-speaker
        // colour under its longer display name.
        if (speaker.equals("이장")) {
            speaker = "마을 이장";
        }
        if (speaker.equals("플레이어")) {
            return new Speech(speaker, body, 0xFF7ADBD1, "내 대사");
        }
        if (speaker.equals("기록")) {
            return new Speech(speaker, body, 0xFFC1CCD7, "장면 기록");
        }
        return new Speech(speaker, body, 0xFFE7BC76, "상대의 대사");
    }

    public boolean nextLine() {
        if (waiting || view == null || !view.hasDialogue()
                || line + 1 >= view.lines().size()) {
            return false;
        }
        line++;
        return true;
    }

    public boolean previousLine() {
        // Unlike nextLine, this needs no view: it only checks the waiting flag and the lower
        // bound.
        if (waiting || line == 0) {
            return false;
        }
        line--;
        return true;
    }

    public boolean beginRequest() {
        if (waiting) {
            return false;
        }
        waiting = true;
        return true;
    }

    public void retry() {
        waiting = false;
    }

    public void clear() {
        view = null;
        line = 0;
        waiting = false;
    }
}
