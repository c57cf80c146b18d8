/*
 * Draws a paged list of chapter destinations and turns clicks on it into travel requests to the
 * server. Each render pass clears and rebuilds the hits list of clickable rectangles, so
 * mouseClicked only reacts to regions drawn in the latest frame. Picking a row sends TRAVEL_TO
 * with its chapter number, and the footer can send TRAVEL_RETURN. The page field is shared by the
 * footer buttons, the arrow keys and the renderer, which clamps it to the current page count.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

final class WelveniaTravelScreen extends Screen {
    private final String condition;
    private final int current;
    private final boolean canReturn;
    private final List<Hit> hits = new ArrayList<>();
    private int page;

    /**
     * A clickable rectangle recorded during rendering, with what it runs on a left click.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}
    WelveniaTravelScreen(WelveniaChapterView view) {
        super(WelveniaText.component("마을 이동"));
        condition = view.condition();
        current = view.chapter();
        canReturn = view.hasTarget();
    }
    /**
     * Closes itself on any tick while the story client reports that it is blocking.
     */
    public void tick() { if (WelveniaEremiaStoryClient.blocking()) onClose(); }
    public boolean isPauseScreen() { return false; }
    public boolean isInGameUi() { return true; }
    public void extractBackground(GuiGraphicsExtractor extractor, int mouseX, int mouseY,
            float partialTick) {}

    private void text(GuiGraphicsExtractor extractor, String s, int x, int y, int maxWidth, int color) {
        // Cuts the string to fit maxWidth, using at least 1 pixel so a narrow panel never passes a
        // zero or negative width, and draws it without a shadow.
        extractor.text(font, WelveniaText.text(font.plainSubstrByWidth(WelveniaText.text(s),
                Math.max(1, maxWidth))), x, y, color, false);
    }
    private void go(int chapter) {
        ClientPacketDistributor.sendToServer(new WelveniaChapterNetwork.Action(WelveniaChapterNetwork.TRAVEL_TO, "", 0,
                Integer.toString(chapter)));
        onClose();
    }
    @Override public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY,
            float partialTick) {
        // Cleared first so regions from an earlier page or screen size can no longer be clicked.
        hits.clear();
        WelveniaTravelCatalog.Layout layout = WelveniaTravelCatalog.layout(this.width, this.height);
        int x = layout.x(), y = layout.y(), w = layout.width(), h = layout.height();
        extractor.fill(0, 0, this.width, this.height, 0xAD060910);
        WelveniaPixelUi.frame(extractor, x, y, w, h);
        // In compact mode no hits are added, so clicks fall through to the base screen.
        if (layout.compact()) {
            if (w >= 40 && h >= 40) {
                text(extractor, "마을 이동", x + 8, y + 8, w - 16, 0xFFE7BC76);
                text(extractor, "GUI 크기를 줄여 주세요", x + 8, y + 24, w - 16, 0xFFADB8C5);
            }
            return;
        }
        text(extractor, "마을 이동 · " + (page + 1) + " / " + layout.pages(), x + 16, y + 12, w - 32, 0xFFE7BC76);
        text(extractor, condition, x + 16, y + 30, w - 32, 0xFFADB8C5);
        // Clamps the page after a resize changes the page count; with 2 rows page index 5 is
        // valid, but once rows grow to 4 there are only 3 pages and it becomes 2.
        page = Math.max(0, Math.min(page, layout.pages() - 1));
        for (int row = 0; row < layout.rows(); row++) {
            // The list index is page times rows plus row, so the last page can stop early; with 5
            // rows, page index 2 shows only entries 10 and 11.
            int index = page * layout.rows() + row;
            if (index >= WelveniaTravelCatalog.DESTINATIONS.size()) break;
            WelveniaTravelCatalog.Destination d = WelveniaTravelCatalog.DESTINATIONS.get(index);
            int rowY = layout.rowY(row);
            boolean hover = mouseX >= x + 12 && mouseX < x + w - 12 && mouseY >= rowY && mouseY < rowY + 45;
            WelveniaPixelUi.button(extractor, x + 12, rowY, w - 24, 45, d.chapter() == current, true, hover);
            extractor.fill(x + 12, rowY, x + 15, rowY + 45, 0xFFD8B77B);
            text(extractor, d.name() + (d.chapter() == current ? " · 현재 위치" : ""), x + 23, rowY + 5, w - 46, 0xFFD8B77B);
            text(extractor, d.subtitle(), x + 23, rowY + 18, w - 46, 0xFFF0F0EB);
            text(extractor, d.description(), x + 23, rowY + 31, w - 46, 0xFFADB8C5);
            // Registered over the same rectangle that was drawn and tested for hover, so hover and
            // click agree.
            hits.add(new Hit(x + 12, rowY, w - 24, 45, () -> go(d.chapter())));
        }
        int footer = layout.footerY();
        // These buttons only move page; the next render clamps and redraws it.
        if (page > 0) button(extractor, x + 16, footer, 50, "이전",
                () -> page--);
        if (page + 1 < layout.pages()) button(extractor, x + w - 66, footer, 50, "다음",
                () -> page++);
        if (canReturn) button(extractor, x + w / 2 - 40, footer, 80, "원래 세계", () -> {
            ClientPacketDistributor.sendToServer(new WelveniaChapterNetwork.Action(WelveniaChapterNetwork.TRAVEL_RETURN, "", 0, ""));
            onClose();
        });
        // Without a return target, a note takes the place of the centre button.
        if (!canReturn) {
            text(extractor, "복귀 기록 없음", x + w / 2 - 40, footer + 6, 80, 0xFFADB8C5);
        }
        text(extractor, "기록 유지 · ← / → 목록 · ESC 닫기", x + 16, y + h - 12, w - 32, 0xFFADB8C5);
    }

    private void button(GuiGraphicsExtractor extractor, int x, int y, int w, String label,
            Runnable action) {
        WelveniaPixelUi.button(extractor, x, y, w, 21, false, true, false);
        text(extractor, label, x + 6, y + 6, w - 12, 0xFFE7BC76);
        hits.add(new Hit(x, y, w, 21, action));
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled, and the first hit in draw order wins; a double click is
        // consumed without running the action again.
        if (event.button() == 0) for (Hit hit : hits) if (event.x() >= hit.x() && event.x() < hit.x() + hit.w()
                && event.y() >= hit.y() && event.y() < hit.y() + hit.h()) {
            if (!doubleClick) hit.action().run();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }
    @Override public boolean keyPressed(KeyEvent event) {
        // Left / right arrow keys page through the destination list
        if (event.key() == 263 || event.key() == 262) {
            // Uses a fresh layout so the upper bound matches the current screen size.
            page = Math.max(0, Math.min(WelveniaTravelCatalog.layout(width, height).pages() - 1,
                    page + (event.key() == 262 ? 1 : -1)));
            return true;
        }
        // Escape and the H and V keys, by their GLFW codes, close the screen.
        if (event.isEscape() || event.key() == 72 || event.key() == 86) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }
}
