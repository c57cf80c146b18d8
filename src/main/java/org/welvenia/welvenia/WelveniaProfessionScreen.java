/*
 * Shows a client-side picker that lists either five basic careers or a set of hidden trials, and
 * tells the server which entry the player chose. The constructor picks the list from the view:
 * five basic careers when the target is "normal", trials the player holds in journal mode, and
 * otherwise trials whose master matches the target. Each frame, extractRenderState draws the list
 * cards, a paged detail column and footer buttons, and rebuilds the `hits` list of clickable
 * rectangles. The mouse and key handlers act only on those rectangles and on the `confirm` flag.
 * The primary button either calls respond directly or opens a confirmation modal whose own buttons
 * replace every other hit target.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

final class WelveniaProfessionScreen extends Screen {
    /**
     * Colours are ARGB with a fully opaque alpha byte.
     */
    private static final int TEXT = 0xFFEEEAE0, MUTED = 0xFFACBAB1, GOLD = 0xFFD8B77B;
    /**
     * Pairs a clickable rectangle with its action; the set is rebuilt on every frame.
     */
    private record Hit(WelveniaProfessionLayout.Rect box, Runnable action) {}
    private final WelveniaChapterView view;
    private final List<WelveniaProfessionTrials.Trial> trials;
    private final List<Hit> hits = new ArrayList<>();
    /**
     * selected indexes the current list (basic careers or trials), scroll is the first visible
     * list row, and textPage is the visible page of the detail text.
     */
    private int selected, scroll, textPage;
    /**
     * sent is never reset, so a screen sends at most one response packet.
     */
    private boolean confirm, sent;

    WelveniaProfessionScreen(WelveniaChapterView view) {
        super(WelveniaText.component(view.title()));
        this.view = view;
        // In journal mode a trial is kept when its job has a non-zero packed status in view.x();
        // otherwise it is kept when its master equals the view's target.
        this.trials = WelveniaProfessionTrials.ALL.stream()
                .filter(trial -> journal() ? WelveniaProfessionCatalog.packedStatus(view.x(), trial.job()) > 0 : trial.master().equals(view.target()))
                .toList();
        // Clamps the requested page into the list; with 3 trials a page of 9 becomes 2, and an
        // empty list gives 0.
        this.selected = Math.max(0, Math.min(view.page(), Math.max(0, size() - 1)));
    }

    private boolean normal() { return view.target().equals("normal"); }
    private boolean arena() { return view.action().equals("ARENA"); }
    private boolean journal() { return view.target().equals("journal"); }
    private int size() { return normal() ? 5 : trials.size(); }
    /**
     * Basic careers map index 0..4 to job 1..5; an empty trial list yields job 0.
     */
    private int job() { return normal() ? selected + 1 : size() == 0 ? 0 : trials.get(selected).job(); }
    private String careerName(int job) { return Component.translatable("job.welvenia." + WelveniaProfessionCatalog.jobKey(job)).getString(); }
    private int status() { return WelveniaProfessionCatalog.packedStatus(view.x(), job()); }
    // Jobs from 6 upward are hidden; view.y() holds one prepared bit per hidden job.
    private boolean prepared() { return job() < 6 || (view.y() >> (job() - 6) & 1) != 0; }
    /**
     * Basic careers are always eligible; a trial also needs a non-empty list and the catalog's
     * check against view.x().
     */
    private boolean eligible() { return normal() || size() > 0 && WelveniaProfessionCatalog.eligible(trials.get(selected), view.x()); }
    private String title(int index) {
        if (normal()) return Component.translatable("job.welvenia." + WelveniaProfessionCatalog.BASIC.get(index).key()).getString();
        return careerName(trials.get(index).job());
    }
    private int accent() {
        if (normal()) return WelveniaProfessionCatalog.BASIC.get(selected).color();
        return switch (view.target()) { case "forest" -> 0xFF92C5A0; case "grave" -> 0xFFB3ACD2; case "soul" -> 0xFF80BFCA; default -> GOLD; };
    }
    private String state() {
        // view.puzzle() is treated as the player's current job, the same value the header labels
        // as current.
        if (normal()) return job() == view.puzzle() ? "현재 직업" : "일반 직업";
        if (!eligible()) return "선행 시련 필요";
        return WelveniaProfessionGuide.phase(status(), prepared());
    }
    /**
     * Out-of-range values are ignored, so the arrow keys stop at the ends; a real change also
     * resets the text page and closes the modal.
     */
    private void select(int value) { if (value < 0 || value >= size()) return; selected = value; textPage = 0; confirm = false; }
    private void respond(String commit) {
        // Guards against a second packet from repeated clicks before the screen closes.
        if (sent) return;
        sent = true;
        // The packet carries the step id, the selected list index and a commit word such as
        // "select" or "claim".
        ClientPacketDistributor.sendToServer(new WelveniaChapterNetwork.Action(WelveniaChapterNetwork.PROFESSION_RESPONSE, view.stepId(), selected, commit));
        onClose();
    }
    public boolean isPauseScreen() { return false; }
    public boolean isInGameUi() { return true; }
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTicks) {}
    /**
     * Text is cut to fit the width rather than wrapped; the minimum of 1 keeps a narrow panel from
     * passing a zero or negative width.
     */
    private void text(GuiGraphicsExtractor g, String value, int x, int y, int width, int color) { g.text(font, WelveniaText.text(font.plainSubstrByWidth(WelveniaText.text(value), Math.max(1, width))), x, y, color, false); }
    private void rule(GuiGraphicsExtractor g, int x, int y, int width, int color) { g.fill(x, y, x + width, y + 1, color); }
    private void button(GuiGraphicsExtractor g, int x, int y, int w, String label, boolean active, Runnable action) {
        WelveniaPixelUi.button(g, x, y, w, 23, w >= 80, active, false);
        text(g, label, x + 7, y + 8, w - 14, active ? TEXT : MUTED);
        // Inactive buttons are drawn but never clickable, because they add no hit.
        if (active) hits.add(new Hit(new WelveniaProfessionLayout.Rect(x, y, w, 23), action));
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Clearing first means rectangles from an earlier layout or window size can never fire.
        hits.clear();
        var panel = WelveniaProfessionLayout.panel(width, height);
        int x = panel.x(), y = panel.y(), w = panel.width(), h = panel.height();
        g.fill(0, 0, width, height, 0xB0060B12);
        g.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x66000000);
        WelveniaPixelUi.frame(g, x, y, w, h);

        // The compact layout returns before any button is added, so clicks fall through to the
        // default handling.
        if (panel.compact()) {
            if (w >= 20 && h >= 14) {
                text(g, "전직 / 시련", x + 8, y + 8, w - 16, GOLD);
                if (h >= 45) text(g, "GUI 크기를 줄여 주세요", x + 8, y + 25, w - 16, MUTED);
            }
            return;
        }

        text(g, view.title(), x + 16, y + 14, w >= 430 ? w / 2 - 24 : w - 32, GOLD);
        if (w >= 430) text(g, "현재 · " + careerName(view.puzzle()), x + w / 2, y + 14, w / 2 - 16, MUTED);
        text(g, journal() ? "받은 시련과 해금한 직업을 확인한다." : w < 430 ? "현재 직업 · " + careerName(view.puzzle()) : WelveniaProfessionCatalog.voice(view.target()), x + 16, y + 32, w - 32, MUTED);
        rule(g, x + 16, y + 48, w - 32, 0xFF33404C);

        // With nothing to show, only the close button is registered.
        if (size() == 0) {
            text(g, "아직 발견한 시련이 없어.", x + 18, y + 68, w - 36, TEXT);
            text(g, "일반 전직: 마을 입구의 전직관에게 대화", x + 18, y + 86, w - 36, MUTED);
            text(g, "히든 시련: 숲의 폐허 / 교회 동쪽 / 마른 우물", x + 18, y + 104, w - 36, MUTED);
            button(g, x + w - 80, panel.footer(), 64, "닫기", true, this::onClose);
            return;
        }

        var list = panel.list();
        int rows = panel.rows();
        // Scrolls just enough to keep the selection visible, then clamps. Example: 3 rows, 5
        // entries, selected 4 gives scroll 2, and max(0, 5-3) keeps it at 2.
        if (selected < scroll) scroll = selected;
        if (selected >= scroll + rows) scroll = selected - rows + 1;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, size() - rows)));

        // A split layout stacks cards 35 px apart; otherwise only the selected card is shown.
        if (panel.split()) {
            for (int i = scroll; i < Math.min(size(), scroll + rows); i++) card(g, list.x(), list.y() + (i - scroll) * 35, list.w(), i, mx, my);
        } else {
            card(g, list.x(), list.y(), list.w(), selected, mx, my);
        }

        var detail = panel.detail();
        int cardColor = accent();
        text(g, title(selected), detail.x(), detail.y(), detail.w(), cardColor);
        text(g, state(), detail.x(), detail.y() + 17, detail.w(), MUTED);
        rule(g, detail.x(), detail.y() + 33, detail.w(), 0xFF33404C);

        List<String> source = new ArrayList<>();
        if (normal()) {
            WelveniaProfessionCatalog.Career career = WelveniaProfessionCatalog.BASIC.get(selected);
            source.add("지금 할 일 · 아래 [전직하기]를 누르고 확인하면 바로 전직돼요.");
            source.add("일반 직업은 퀘스트나 보스 처치가 필요 없어요.");
            source.add(career.role());
            source.add(career.description());
            source.add("전투 특징 · " + career.strengths());
            source.add("기술 계열 · " + career.skills());
            source.add("레벨과 성장 기록을 유지한 채 선택한 직업으로 변경한다.");
        } else {
            WelveniaProfessionTrials.Trial trial = trials.get(selected);
            source.addAll(WelveniaProfessionGuide.lines(trial, status(), prepared(), eligible()));
            source.add("해금 직업 · " + careerName(trial.job()));
            source.add(WelveniaProfessionCatalog.chain(trial.master()));
            source.add(WelveniaProfessionCatalog.story(trial.id()));
        }

        List<FormattedCharSequence> lines = new ArrayList<>();
        // Each paragraph is wrapped to the detail width and followed by a blank line.
        for (String text : source) {
            lines.addAll(font.split(WelveniaText.text(WelveniaText.component(text)), detail.w()));
            lines.add(WelveniaText.component(" ").getVisualOrderText());
        }
        int lineHeight = 12;
        // Example: a detail height of 200 fits (200-56)/12 = 12 lines, and 25 wrapped lines then
        // make 3 pages.
        int visible = Math.max(1, (detail.h() - 56) / lineHeight);
        int pages = Math.max(1, (lines.size() + visible - 1) / visible);
        // The Down key raises textPage without an upper bound, so it is clamped here once the page
        // count is known.
        textPage = Math.max(0, Math.min(textPage, pages - 1));
        for (int i = textPage * visible; i < Math.min(lines.size(), (textPage + 1) * visible); i++) {
            g.text(font, WelveniaText.text(lines.get(i)), detail.x(), detail.y() + 43 + (i - textPage * visible) * lineHeight, TEXT, false);
        }
        text(g, "설명 " + (textPage + 1) + "/" + pages + " · ↑ / ↓", detail.x(), detail.y() + detail.h() - 10, detail.w(), MUTED);

        int footer = panel.footer();
        button(g, x + 16, footer, 25, "<", selected > 0, () -> select(selected - 1));
        button(g, x + 45, footer, 25, ">", selected + 1 < size(), () -> select(selected + 1));
        text(g, (selected + 1) + " / " + size(), x + 78, footer + 8, Math.min(47, w - 194), MUTED);
        // The page buttons appear only on wide panels; the Up and Down keys work at any width.
        if (w >= 340) {
            button(g, x + 130, footer, 25, "↑", textPage > 0, () -> textPage--);
            button(g, x + 159, footer, 25, "↓", textPage + 1 < pages, () -> textPage++);
        }
        // The label, enabled state, confirmation need and commit value all come from the career
        // flow, based on the current selection's state.
        var action = WelveniaCareerFlow.primary(normal(), status(), prepared(), eligible(), journal(), arena(), job() == view.puzzle());
        button(g, x + w - 116, footer, 100, action.label(), action.enabled(), () -> {
            // Clearing the hits stops the other footer buttons from this frame reacting before the
            // modal is drawn.
            if (action.confirm()) { confirm = true; hits.clear(); } else respond(action.value());
        });
        // Drawn last so it covers the panel, and its hits replace all others.
        if (confirm) modal(g, panel);
    }
    private void card(GuiGraphicsExtractor g, int x, int y, int w, int i, int mx, int my) {
        var rect = new WelveniaProfessionLayout.Rect(x, y, w, 30);
        boolean current = i == selected;
        WelveniaPixelUi.button(g, x, y, w, 30, current, true, rect.contains(mx, my));
        g.fill(x, y, x + 2, y + 30, normal() ? WelveniaProfessionCatalog.BASIC.get(i).color() : GOLD);
        text(g, title(i), x + 9, y + 5, w - 18, current ? TEXT : MUTED);
        // Basic careers have no packed status and use 0.
        int status = normal() ? 0 : WelveniaProfessionCatalog.packedStatus(view.x(), trials.get(i).job());
        // A trial at status 1 whose prepared bit is unset gets its own label; every other trial
        // uses the guide's phase text.
        text(g, normal() ? WelveniaProfessionCatalog.BASIC.get(i).role() : (status == 1 && (view.y() >> (trials.get(i).job() - 6) & 1) == 0) ? "단서 조사 중" : WelveniaProfessionGuide.phase(status, (view.y() >> (trials.get(i).job() - 6) & 1) != 0), x + 9, y + 18, w - 18, MUTED);
        // Every card is clickable, even the one already selected.
        hits.add(new Hit(rect, () -> select(i)));
    }
    private void modal(GuiGraphicsExtractor g, WelveniaProfessionLayout.Panel panel) {
        // Only the modal's cancel and confirm buttons stay clickable while it is open.
        hits.clear();
        var r = panel.confirm();
        int width = r.w(), height = r.h();
        int left = r.x(), top = r.y();
        g.fill(panel.x(), panel.y(), panel.x() + panel.width(), panel.y() + panel.height(), 0xCD071019);
        WelveniaPixelUi.frame(g, left, top, width, height);
        // A trial at status 2 is reported and unlocked; that case sends "claim", and every other
        // case sends "select".
        text(g, status() == 2 && !normal() ? "시련 보고와 직업 해금" : "전직 확인", left + 14, top + 14, width - 28, GOLD);
        text(g, normal() ? title(selected) : title(selected) + " → " + careerName(job()), left + 14, top + 36, width - 28, TEXT);
        var body = font.split(WelveniaText.text(WelveniaText.component("선택한 직업으로 변경한다. 레벨과 성장 기록은 유지된다.")), width - 28);
        // The body is capped at three wrapped lines so it stays above the buttons.
        for (int i = 0; i < Math.min(3, body.size()); i++) g.text(font, WelveniaText.text(body.get(i)), left + 14, top + 57 + i * 12, MUTED, false);
        button(g, left + 14, top + height - 35, 64, "취소", true, () -> { confirm = false; hits.clear(); });
        button(g, left + width - 96, top + height - 35, 82, status() == 2 && !normal() ? "보고 확정" : "전직 확정", true, () -> respond(status() == 2 && !normal() ? "claim" : "select"));
    }
    @Override public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (click.button() == 0) {
            // Only the left button is handled. The first matching rectangle wins, and a double
            // click is consumed without running the action.
            for (Hit hit : hits) if (hit.box().contains(click.x(), click.y())) { if (!doubled) hit.action().run(); return true; }
            // While the modal is open, clicks outside its buttons are swallowed.
            if (confirm) return true;
        }
        return super.mouseClicked(click, doubled);
    }
    @Override public boolean keyPressed(KeyEvent key) {
        // Escape first closes the modal; only without one does it reach the default handling.
        if (key.isEscape()) { if (confirm) { confirm = false; hits.clear(); return true; } return super.keyPressed(key); }
        // With the modal open, all other keys are consumed and ignored.
        if (confirm) return true;
        if (key.key() == GLFW.GLFW_KEY_LEFT || key.key() == GLFW.GLFW_KEY_RIGHT) { select(selected + (key.key() == GLFW.GLFW_KEY_LEFT ? -1 : 1)); return true; }
        if (key.key() == GLFW.GLFW_KEY_UP || key.key() == GLFW.GLFW_KEY_DOWN) { textPage = Math.max(0, textPage + (key.key() == GLFW.GLFW_KEY_UP ? -1 : 1)); return true; }
        // H closes the screen without sending anything.
        if (key.key() == GLFW.GLFW_KEY_H) { onClose(); return true; }
        return super.keyPressed(key);
    }
}
