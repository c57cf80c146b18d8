/*
 * Client-side chapter screen that shows either story dialogue or the adventure journal, driven by
 * View payloads from the server and the shared READING presentation state. receive() stores each
 * payload in READING, resets the paging of an open instance when the content changed, and then
 * opens, swaps, closes or defers a screen. clientTick() replays a deferred mode once no other
 * screen is open, and turns presses of the H key into a journal-open request. Every frame,
 * extractRenderState rebuilds the list of controls, so mouse clicks and the Enter/Space shortcut
 * act on the buttons drawn in the latest frame. Button actions send Action packets through
 * request(), and tick() retries a request that has been waiting too long.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaChapterScreen extends Screen {
    /**
     * Toggle key, bound to H by default. consumeClick() in clientTick only reports presses once
     * registerKeys has added this mapping.
     */
    private static final KeyMapping OPEN = new KeyMapping(
            "key.welvenia.chapters",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            KeyMapping.Category.MISC
    );
    /**
     * Static, so every screen instance reads the same view, line position and waiting flag, and
     * they outlive a closed screen. In this class it is cleared only in clientTick, when the
     * player or level is gone.
     */
    private static final WelveniaChapterPresentation READING = new WelveniaChapterPresentation();
    private static final int PAPER = 0xFFF0F0EB;
    private static final int MUTED = 0xFFADB8C5;
    private static final int GOLD = 0xFFE7BC76;
    /**
     * -1 means nothing is pending. Otherwise it holds a View mode that arrived while a foreign
     * screen was open; clientTick opens that mode later.
     */
    private static int pendingMode = -1;

    /**
     * Fixed for the lifetime of the instance. Switching between dialogue and journal always builds
     * a new screen.
     */
    private final boolean dialogue;
    /**
     * Index of the page of wrapped speech text. receive() resets it when the content changed, and
     * drawDialogue clamps it to the current page count.
     */
    private int textPage;
    /**
     * Journal row page. receive() resets it, and drawJournal clamps it into the valid range.
     */
    private int journalPage;
    /**
     * Counts ticks only while READING is waiting for a server reply.
     */
    private int waitTicks;
    /**
     * Set by a Space/Enter press and cleared on release, so held-key repeats do not run the
     * primary action again.
     */
    private boolean advanceHeld;
    /**
     * Chosen during rendering. It stays null when a frame draws no primary button, and keyPressed
     * then does nothing for Space/Enter.
     */
    private Control keyboardPrimary;
    /**
     * Replaces the key hint in the footer while non-empty. receive() clears it when any payload
     * arrives.
     */
    private String localNotice = "";
    /**
     * Rebuilt on every frame, so its positions always match what was drawn last.
     */
    private final List<Control> controls = new ArrayList<>();

    private WelveniaChapterScreen(boolean dialogue) {
        super(WelveniaText.component(dialogue ? "이야기" : "모험 기록"));
        this.dialogue = dialogue;
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        // Delegates to receive(), which itself checks that a player and level exist before
        // touching any state.
        event.register(WelveniaChapterNetwork.View.TYPE, (payload, context) ->
                receive(payload));
    }

    static void receive(WelveniaChapterNetwork.View view) {
        Minecraft minecraft = Minecraft.getInstance();
        // Payloads that arrive without a world are dropped, and READING is not updated.
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        // Side-dialogue and side-list modes are not shown by this screen and leave READING
        // untouched.
        if (view.mode() == WelveniaChapterNetwork.SIDE_DIALOGUE || view.mode() == WelveniaChapterNetwork.SIDES) {
            return;
        }
        // Profession and travel views replace whatever screen is open. They bypass READING and
        // pendingMode.
        if (view.mode() == WelveniaChapterNetwork.PROFESSION) {
            minecraft.gui.setScreen(new WelveniaProfessionScreen(view.state()));
            return;
        }
        if (view.mode() == WelveniaChapterNetwork.TRAVEL) {
            minecraft.gui.setScreen(new WelveniaTravelScreen(view.state()));
            return;
        }
        WelveniaChapterView previous = READING.view();
        WelveniaChapterView state = view.state();
        // Compares against the previous view before it is replaced. For example, the same stepId
        // with page 1 turning into page 2 counts as changed, while an identical resend does not,
        // so the reader keeps its place.
        boolean changed = previous == null || !previous.stepId().equals(state.stepId())
                || previous.page() != state.page()
                || !previous.lines().equals(state.lines());
        READING.accept(state);
        // A deferred dialogue request is dropped once the new state has no dialogue left to show.
        if (pendingMode == WelveniaChapterNetwork.DIALOGUE && !state.hasDialogue()) {
            pendingMode = -1;
        }
        Screen current = minecraft.gui.screen();
        // An open chapter screen keeps running but has its timeout and notice reset. Its pages go
        // back to 0 only for changed content.
        if (current instanceof WelveniaChapterScreen chapters) {
            if (changed) {
                chapters.textPage = 0;
                chapters.journalPage = 0;
            }
            chapters.waitTicks = 0;
            chapters.localNotice = "";
            // An UPDATE that ends the dialogue closes an open dialogue screen instead of leaving
            // it with nothing to read.
            if (chapters.dialogue && !state.hasDialogue() && view.mode() == WelveniaChapterNetwork.UPDATE) {
                minecraft.gui.setScreen(null);
                return;
            }
        }
        // && binds tighter than ||, so this skips every UPDATE and any DIALOGUE view without
        // dialogue. Those only refresh the state and never open a screen.
        if (view.mode() == WelveniaChapterNetwork.UPDATE || view.mode() == WelveniaChapterNetwork.DIALOGUE && !state.hasDialogue()) {
            return;
        }
        // Another screen other than chat is in front, so the mode is remembered and clientTick
        // opens it after that screen closes.
        if (current != null && !(current instanceof WelveniaChapterScreen) && !(current instanceof ChatScreen)) {
            pendingMode = view.mode();
            return;
        }
        boolean wantedDialogue = view.mode() == WelveniaChapterNetwork.DIALOGUE;
        // The wanted mode is already open, so it is kept as is and its page state is not lost.
        if (current instanceof WelveniaChapterScreen chapters && chapters.dialogue == wantedDialogue) {
            return;
        }
        pendingMode = -1;
        minecraft.gui.setScreen(new WelveniaChapterScreen(wantedDialogue));
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the world drops the stored view and any deferred opening.
        if (minecraft.player == null || minecraft.level == null) {
            READING.clear();
            pendingMode = -1;
            return;
        }
        // Replays a deferred mode only when no screen is open and a view has been stored.
        if (pendingMode >= 0 && minecraft.gui.screen() == null && READING.view() != null) {
            // Falls back to the journal if the dialogue has ended since the mode was deferred.
            boolean wantedDialogue = pendingMode == WelveniaChapterNetwork.DIALOGUE && READING.view().hasDialogue();
            pendingMode = -1;
            minecraft.gui.setScreen(new WelveniaChapterScreen(wantedDialogue));
        }
        // Drains every queued press. A press closes an open chapter screen, asks the server for
        // the journal when no screen is open, and is ignored under any other screen.
        while (OPEN.consumeClick()) {
            if (minecraft.gui.screen() instanceof WelveniaChapterScreen) {
                minecraft.gui.setScreen(null);
            } else if (minecraft.gui.screen() == null) {
                ClientPacketDistributor.sendToServer(new WelveniaChapterNetwork.Action(WelveniaChapterNetwork.OPEN_JOURNAL, "", 0, ""));
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    public boolean isInGameUi() {
        return true;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // 배경은 extractRenderState에서 직접 채운다.
    }

    @Override
    public void tick() {
        // Checked every tick, so the screen closes as soon as WelveniaEremiaStoryClient.blocking()
        // reports true.
        if (WelveniaEremiaStoryClient.blocking()) {
            onClose();
            return;
        }
        if (!READING.waiting()) {
            return;
        }
        waitTicks++;
        // After 100 ticks of waiting, READING.retry() is called, the counter restarts, and the
        // footer tells the player to press again.
        if (waitTicks >= 100) {
            READING.retry();
            waitTicks = 0;
            localNotice = "응답이 늦어지고 있어. 다시 눌러줘.";
        }
    }

    /**
     * Worked example for a dialogue screen 400 wide: min(640, max(100, 376)) gives a width of 376.
     * With 3 speech lines the height is 111 + 36 = 147, then capped to the screen height minus 24.
     * Dialogue panels sit 12 pixels above the bottom edge, while journal panels are centred.
     */
    private Box panel() {
        int width = Math.min(dialogue ? 640 : 470, Math.max(100, this.width - 24));
        int height = dialogue
                ? 111 + Math.min(5, speechLineCount(width)) * 12
                : 278;
        height = Math.min(height, Math.max(100, this.height - 24));
        int x = (this.width - width) / 2;
        int y = dialogue ? this.height - height - 12 : (this.height - height) / 2;
        return new Box(x, y, width, height);
    }

    /**
     * Returns the largest wrapped line count over all lines of the view, never less than 2. Each
     * line contributes only the text after its first '|', or the whole line when it has none. It
     * wraps at panelWidth - 36, the same width drawDialogue uses, and panel() caps the result at
     * 5.
     */
    private int speechLineCount(int panelWidth) {
        int lines = 2;
        if (READING.view() == null) {
            return lines;
        }
        for (String line : READING.view().lines()) {
            int separator = line.indexOf('|');
            String rawSpeech = separator < 0 ? line : line.substring(separator + 1);
            lines = Math.max(lines, font.split(
                    WelveniaText.text(WelveniaText.component(rawSpeech)), panelWidth - 36).size());
        }
        return lines;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        WelveniaChapterView view = READING.view();
        // Nothing is drawn, and no controls exist, until the first view has arrived.
        if (view == null) {
            return;
        }
        // Clearing here means clicks and keys can only reach buttons that exist in this frame.
        controls.clear();
        keyboardPrimary = null;
        Box panel = panel();
        graphics.fill(0, 0, width, height, dialogue ? 0x38000000 : 0x80060910);
        WelveniaPixelUi.frame(graphics, panel.x(), panel.y(), panel.width(), panel.height());
        Minecraft minecraft = Minecraft.getInstance();
        // For chapter 3 this gives "CHAPTER 03" followed by the separator and the title.
        String title = (dialogue ? "CHAPTER " + String.format("%02d", view.chapter()) : "모험 기록")
                + "  /  " + journalText(view.title());
        WelveniaJournalLayout layout = new WelveniaJournalLayout(
                panel.width(), panel.height(), font.width(WelveniaText.text(title)), font.lineHeight);
        int rule = dialogue ? 27 : layout.divider;
        graphics.fill(panel.x() + 12, panel.y() + rule,
                panel.x() + panel.width() - 12, panel.y() + rule + 1, 0xFF39434F);
        // In the unstacked journal, 204 + 26 pixels on the right are reserved so the title does
        // not run under the three header buttons.
        int textWidth = dialogue || layout.stacked ? panel.width() - 32 : panel.width() - 204 - 26;
        fitted(graphics, title, panel.x() + 16, panel.y() + (!dialogue && layout.stacked ? 7 : 12),
                textWidth, GOLD);
        // Worked example for an unstacked panel 470 wide: the three header buttons start at
        // offsets 266, 324 and 388 with widths 52, 58 and 66, so the last one ends 16 pixels from
        // the right edge.
        if (!dialogue) {
            int actionY = panel.y() + (layout.stacked ? 22 : 4);
            int actionWidth = layout.stacked ? (panel.width() - 40) / 3 : 52;
            int guideWidth = layout.stacked ? (panel.width() - 40) / 3 : 58;
            int mapWidth = layout.stacked ? panel.width() - 32 - actionWidth - guideWidth - 8 : 66;
            int mapX = layout.stacked ? panel.x() + 16 + actionWidth + guideWidth + 8 : panel.x() + panel.width() - 82;
            add(layout.stacked ? panel.x() + 16 : panel.x() + panel.width() - 204, actionY,
                    actionWidth, "던전", true, () -> {
                        onClose();
                        WelveniaDungeonScreen.open();
                    }, GOLD);
            // The guide screen is given this screen as its argument.
            add(layout.stacked ? panel.x() + 20 + actionWidth : panel.x() + panel.width() - 146,
                    actionY, guideWidth, "가이드", true,
                    () -> minecraft.gui.setScreen(new WelveniaGuideScreen(this)), GOLD);
            // Disabled while a request is pending.
            add(mapX, actionY, mapWidth, "마을 이동", !READING.waiting(), this::openTravel, GOLD);
        }
        // A dialogue screen whose view has no dialogue falls back to drawing the journal.
        if (dialogue && view.hasDialogue()) {
            drawDialogue(graphics, panel, view);
        } else {
            drawJournal(graphics, panel, view, layout);
        }
        // Drawn after the content so the buttons appear on top.
        for (Control control : controls) {
            drawControl(graphics, control, mouseX, mouseY);
        }
        String hint = localNotice.isEmpty()
                ? dialogue ? "Enter / Space 다음  ·  ESC 닫기" : "G 가이드 · V 마을 이동 · H / ESC 닫기"
                : localNotice;
        fitted(graphics, hint, panel.x() + 16, panel.y() + panel.height() - 15,
                panel.width() - 32, MUTED);
    }

    private void drawDialogue(GuiGraphicsExtractor graphics, Box panel, WelveniaChapterView view) {
        WelveniaChapterPresentation.Speech speech = READING.speech();
        // The speaker tag is the name width plus 20 pixels of padding, never more than half the
        // panel.
        int speakerWidth = Math.min(font.width(WelveniaText.text(speech.speaker())) + 20, panel.width() / 2);
        WelveniaPixelUi.inset(graphics, panel.x() + 16, panel.y() + 35, speakerWidth, 18);
        fitted(graphics, speech.speaker(), panel.x() + 26, panel.y() + 40, speakerWidth - 20, speech.color());
        fitted(graphics, speech.role(), panel.x() + 25 + speakerWidth, panel.y() + 40,
                panel.width() - speakerWidth - 41, MUTED);

        // Lines spoken under this exact speaker name get their accent bar on the right edge. All
        // other speakers get it on the left.
        int accentX = speech.speaker().equals("플레이어")
                ? panel.x() + panel.width() - 5
                : panel.x() + 3;
        graphics.fill(accentX, panel.y() + 36, accentX + 2, panel.y() + panel.height() - 36, speech.color());
        List<FormattedCharSequence> lines = font.split(WelveniaText.text(
                WelveniaText.component(speech.text())), panel.width() - 36);
        int textTop = panel.height() < 130 ? 56 : 64;
        // Example: a panel 147 high uses textTop 64, giving (147 - 64 - 47) / 12 = 3 rows per
        // page. Seven wrapped lines then make ceil(7 / 3) = 3 pages.
        int pageSize = Math.max(1, (panel.height() - textTop - 47) / 12);
        int pages = Math.max(1, (lines.size() + pageSize - 1) / pageSize);
        // Clamps the page in case the text got shorter or the panel was resized since the last
        // frame.
        textPage = Math.min(textPage, pages - 1);
        for (int row = textPage * pageSize; row < Math.min(lines.size(), (textPage + 1) * pageSize); row++) {
            graphics.text(font, WelveniaText.text(lines.get(row)), panel.x() + 18,
                    panel.y() + textTop + (row - textPage * pageSize) * 12, PAPER, false);
        }
        int actionY = panel.y() + panel.height() - 42;
        // Steps back through the text pages first. On page 0 it moves to the previous line, if
        // READING allows that.
        add(panel.x() + 16, actionY, 52, "이전",
                !READING.waiting() && (textPage > 0 || READING.line() > 0), () -> {
                    if (textPage > 0) {
                        textPage--;
                    } else if (READING.previousLine()) {
                        textPage = 0;
                    }
                }, MUTED);
        // The label shows what the button will do: keep waiting, show more of this line, finish
        // the chapter page, or go to the next line.
        String label = READING.waiting() ? "이어가는 중…"
                : textPage + 1 < pages ? "계속 읽기"
                : READING.line() + 1 >= view.lines().size() && view.page() + 1 >= view.pages()
                ? "이야기 계속" : "다음 대사";
        int primaryWidth = Math.min(118, panel.width() - 100);
        // Advances the text page, then the line. Past the last line it asks the server to
        // CONTINUE. Registering it as keyboardPrimary lets Enter/Space trigger it.
        keyboardPrimary = add(panel.x() + panel.width() - primaryWidth - 16, actionY,
                primaryWidth, label, !READING.waiting(), () -> {
                    if (textPage + 1 < pages) {
                        textPage++;
                    } else if (READING.nextLine()) {
                        textPage = 0;
                    } else {
                        request(WelveniaChapterNetwork.CONTINUE, "");
                    }
                }, speech.color());
        if (panel.width() >= 300) {
            int sequence = view.page() * 3 + READING.line() + 1;
            fitted(graphics, "대사 " + sequence, panel.x() + 80, actionY + 7,
                    panel.width() - primaryWidth - 114, MUTED);
        }
    }

    private void drawJournal(GuiGraphicsExtractor graphics, Box panel, WelveniaChapterView view,
            WelveniaJournalLayout layout) {
        // Every row is built first and paged afterwards, so wrapping decides how many pages there
        // are.
        List<Row> rows = new ArrayList<>();
        append(rows, "현재 목표", GOLD, panel.width() - 36);
        append(rows, journalText(view.objective()), PAPER, panel.width() - 36);
        // The number of rows taken by the objective heading and text, which cardBottom uses to
        // size the highlighted card.
        int honorHeaderRows = rows.size();
        // Steps with these prefixes keep showing their destination even after they are finished.
        boolean honorShowsCompletedTarget = view.stepId().startsWith("dawn.bridge.")
                || view.stepId().startsWith("observatory.");
        append(rows, "", MUTED, panel.width() - 36);
        // A blank target hides the destination block entirely. Coordinates appear only when the
        // view has a target point.
        if (!view.target().isBlank() && (!view.finished() || honorShowsCompletedTarget)) {
            append(rows, "목적지 · " + journalText(view.target()), GOLD, panel.width() - 36);
            if (view.hasTarget()) {
                append(rows, "좌표  " + view.x() + " / " + view.y() + " / " + view.z(),
                        MUTED, panel.width() - 36);
            } else if (!honorShowsCompletedTarget) {
                append(rows, "이 구역에 목표 지점이 배치되어 있지 않다.", MUTED,
                        panel.width() - 36);
            }
            append(rows, "", MUTED, panel.width() - 36);
        }
        append(rows, "진행 조건", GOLD, panel.width() - 36);
        append(rows, journalText(view.condition()), PAPER, panel.width() - 36);
        int rowsPerPage = layout.count;
        int pageCount = layout.pages(rows.size());
        // Keeps the page within 0 to pageCount - 1 after the row count shrinks.
        journalPage = Math.clamp(journalPage, 0, pageCount - 1);
        int start = journalPage * rowsPerPage;
        int end = Math.min(rows.size(), start + rowsPerPage);
        // A non-positive result means the card does not reach onto this page, so it is not drawn.
        int cardBottom = layout.cardBottom(start, rows.size(), honorHeaderRows);
        if (cardBottom > 0) {
            int cardTop = panel.y() + layout.cardTop();
            int bottom = panel.y() + cardBottom;
            graphics.fill(panel.x() + 12, cardTop,
                    panel.x() + panel.width() - 12, bottom, 0xFF302E29);
            graphics.fill(panel.x() + 12, cardTop, panel.x() + 14, bottom, 0xFFD8B77B);
        }
        for (int i = start; i < end; i++) {
            graphics.text(font, rows.get(i).text(), panel.x() + 18,
                    panel.y() + layout.y(i - start), rows.get(i).color(), false);
        }
        int actionY = panel.y() + layout.footerTop;
        if (pageCount > 1) {
            // Page arrows exist only when the rows need more than one page. Each arrow is disabled
            // at its end of the range.
            add(panel.x() + 16, actionY, 22, "<", journalPage > 0, () -> journalPage--, MUTED);
            add(panel.x() + 42, actionY, 22, ">", journalPage + 1 < pageCount, () -> journalPage++, MUTED);
        }
        boolean honorComplete = view.stepId().startsWith("dawn.bridge.")
                || view.stepId().startsWith("observatory.");
        // The primary button is left out only for these honour steps when the action is NONE.
        boolean hasPrimary = !(honorComplete && view.action().equals("NONE"));
        int primaryWidth = Math.min(140, panel.width() - 96);
        // Positions are relative to the panel's left edge. PUZZLE uses width - 126, which fits
        // three 34-pixel buttons spaced 38 apart and ending 16 pixels from the right. Without a
        // primary button, the space up to width - 16 goes to the secondary button.
        int primaryX = view.action().equals("PUZZLE")
                ? panel.width() - 14 - 112
                : hasPrimary ? panel.width() - 16 - primaryWidth : panel.width() - 16;
        // Example: width 470, one page, primaryWidth 140 gives primaryX 314 and 314 - 16 - 6 = 292
        // available, so the width is 88. Below 62 pixels the hidden-trial button is not drawn at
        // all.
        int secondaryLeft = pageCount > 1 ? 72 : 16;
        int secondaryAvailable = primaryX - secondaryLeft - 6;
        int secondaryWidth = Math.min(88, secondaryAvailable);
        if (secondaryWidth >= 62) {
            add(panel.x() + secondaryLeft, actionY, secondaryWidth, "히든 시련", !READING.waiting(), () -> {
                onClose();
                ClientPacketDistributor.sendToServer(new WelveniaChapterNetwork.Action(WelveniaChapterNetwork.OPEN_SIDE, "", 0, ""));
            }, GOLD);
        }
        if (view.action().equals("PUZZLE")) {
            // Chapter 10 uses word answers and every other chapter uses numbers. The loop copies
            // each one into answer because the lambda cannot capture the changing i.
            String[] answers = view.chapter() == 10 ? new String[]{"star", "moon", "sun"} : new String[]{"1", "3", "7"};
            String[] labels = view.chapter() == 10 ? new String[]{"별", "달", "해"} : new String[]{"1", "3", "7"};
            for (int i = 0; i < 3; i++) {
                String answer = answers[i];
                add(panel.x() + panel.width() - 126 + i * 38, actionY, 34, labels[i],
                        !READING.waiting(), () -> request(WelveniaChapterNetwork.CANDLE, answer), GOLD);
            }
        } else if (hasPrimary) {
            // Picks the label by action first, then by chapter for VILLAGE. Every chapter from 4
            // up to 5 shares one label.
            String label = view.action().equals("DAWN_TRAVEL") ? "마을 목록 열기"
                    : view.action().equals("VILLAGE")
                    ? view.chapter() == 12 ? "고요의 마을 입장"
                    : view.chapter() == 11 ? "바르헨 입장"
                    : view.chapter() == 10 ? "세르네 입장"
                    : view.chapter() == 9 ? "칼리온 입장"
                    : view.chapter() == 8 ? "아우렐 입장"
                    : view.chapter() == 7 ? "추방자의 항구 입장"
                    : view.chapter() == 6 ? "실버메르 입장"
                    : view.chapter() >= 4 ? "아르카디아 입장"
                    : view.chapter() == 3 ? "메마른 마을 입장"
                    : view.chapter() == 2 ? "에르디아 입장" : "마을 입장"
                    : view.action().equals("START") ? "모험 시작"
                    : view.hasDialogue() ? "대화 이어보기"
                    : view.action().equals("BOSS") ? "전투 시작 / 참여"
                    : "목표 확인";
            // Drawn but disabled when the action is NONE.
            keyboardPrimary = add(panel.x() + primaryX, actionY, primaryWidth,
                    READING.waiting() ? "확인 중…" : label,
                    !READING.waiting() && !view.action().equals("NONE"), () -> {
                        if (view.action().equals("DAWN_TRAVEL")) {
                            openTravel();
                            return;
                        }
                        // A journal with pending dialogue opens the dialogue screen locally and
                        // sends no request.
                        if (view.hasDialogue()) {
                            Minecraft.getInstance().gui.setScreen(
                                    new WelveniaChapterScreen(true));
                            return;
                        }
                        // Any action that is not START, VILLAGE or BOSS is sent as INTERACT.
                        int type = view.action().equals("START") ? WelveniaChapterNetwork.START
                                : view.action().equals("VILLAGE") ? WelveniaChapterNetwork.ENTER_VILLAGE
                                : view.action().equals("BOSS") ? WelveniaChapterNetwork.ENCOUNTER
                                : WelveniaChapterNetwork.INTERACT;
                        request(type, "");
                        // Only encounters close the screen after sending. Other requests stay open
                        // and show the waiting label.
                        if (type == WelveniaChapterNetwork.ENCOUNTER) {
                            onClose();
                        }
                    }, GOLD);
        }
    }

    /**
     * Values with this prefix are treated as translation keys and resolved. All other text is
     * shown unchanged.
     */
    private static String journalText(String value) {
        return value.startsWith("journal.welvenia.observatory.")
                ? Component.translatable(value).getString()
                : value;
    }

    /**
     * An empty value adds one space row so spacer lines still take up a row. Otherwise each
     * wrapped segment becomes its own row in the same colour.
     */
    private void append(List<Row> rows, String value, int color, int width) {
        if (value.isEmpty()) {
            rows.add(new Row(WelveniaText.component(" ").getVisualOrderText(), color));
            return;
        }
        for (FormattedCharSequence sequence : font.split(WelveniaText.text(
                WelveniaText.component(value)), width)) {
            rows.add(new Row(sequence, color));
        }
    }

    /**
     * Sends nothing when there is no view or READING refuses to begin a request. Sending the
     * stepId and page ties the action to the state the player saw, and resetting waitTicks starts
     * the timeout from this send.
     */
    private void request(int type, String data) {
        WelveniaChapterView view = READING.view();
        if (view == null || !READING.beginRequest()) {
            return;
        }
        waitTicks = 0;
        ClientPacketDistributor.sendToServer(new WelveniaChapterNetwork.Action(
                type, view.stepId(), view.page(), data));
    }

    /**
     * Every control is 22 pixels high. The control is returned so callers can keep it as
     * keyboardPrimary.
     */
    private Control add(int x, int y, int width, String label, boolean enabled, Runnable action, int color) {
        Control control = new Control(new Box(x, y, width, 22), label, enabled, action, color);
        controls.add(control);
        return control;
    }

    /**
     * Hover highlighting applies only to enabled controls, and gold controls get the accented
     * button style. The label is cut to the box width minus 10 and centred horizontally.
     */
    private void drawControl(GuiGraphicsExtractor graphics, Control control, int mouseX, int mouseY) {
        Box box = control.box();
        boolean hovered = control.enabled() && inside(box, mouseX, mouseY);
        WelveniaPixelUi.button(graphics, box.x(), box.y(), box.width(), box.height(),
                control.color() == GOLD, control.enabled(), hovered);
        graphics.fill(box.x() + 3, box.y() + box.height() - 2,
                box.x() + box.width() - 3, box.y() + box.height() - 1,
                control.enabled() ? control.color() : 0xFF46515F);
        String label = font.plainSubstrByWidth(WelveniaText.text(control.label()), box.width() - 10);
        graphics.text(font, WelveniaText.text(label),
                box.x() + (box.width() - font.width(WelveniaText.text(label))) / 2,
                box.y() + 7, control.enabled() ? control.color() : 0xFF657383, false);
    }

    /**
     * Cuts the text to fit the width rather than wrapping it. Math.max keeps the width at least 1
     * when the panel is very narrow.
     */
    private void fitted(GuiGraphicsExtractor graphics, String value, int x, int y, int width, int color) {
        graphics.text(font, WelveniaText.text(font.plainSubstrByWidth(
                WelveniaText.text(value), Math.max(1, width))), x, y, color, false);
    }

    /**
     * The box is half-open: the right and bottom edges count as outside.
     */
    private static boolean inside(Box box, double x, double y) {
        return x >= box.x() && y >= box.y()
                && x < box.x() + box.width() && y < box.y() + box.height();
    }

    // 모서리를 깎은 사각형을 세 겹의 fill로 채운다.
    private static void rounded(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        // The first fill leaves 3 pixels cut off each side of the top and bottom rows, the second
        // covers rows 1 to height - 2 with a 1-pixel inset, and the third covers the full width
        // from row 3 to height - 4.
        graphics.fill(x + 3, y, x + width - 3, y + height, color);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, color);
        graphics.fill(x, y + 3, x + width, y + height - 3, color);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0) {
            return super.mouseClicked(event, doubleClick);
        }
        if (doubleClick) {
            return true;
        }
        for (Control control : controls) {
            if (inside(control.box(), event.x(), event.y())) {
                if (control.enabled()) {
                    control.action().run();
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Closes first, then asks the server. receive() opens WelveniaTravelScreen when a TRAVEL view
     * arrives.
     */
    private void openTravel() {
        onClose();
        ClientPacketDistributor.sendToServer(new WelveniaChapterNetwork.Action(WelveniaChapterNetwork.OPEN_TRAVEL, "", 0, ""));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!dialogue && event.key() == GLFW.GLFW_KEY_G) {
            minecraft.gui.setScreen(new WelveniaGuideScreen(this));
            return true;
        }
        if (!dialogue && event.key() == GLFW.GLFW_KEY_V && !READING.waiting()) {
            openTravel();
            return true;
        }
        if (event.isEscape() || event.key() == GLFW.GLFW_KEY_H) {
            onClose();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_SPACE || event.key() == GLFW.GLFW_KEY_ENTER) {
            if (!advanceHeld && keyboardPrimary != null && keyboardPrimary.enabled()) {
                keyboardPrimary.action().run();
            }
            advanceHeld = true;
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_SPACE || event.key() == GLFW.GLFW_KEY_ENTER) {
            advanceHeld = false;
            return true;
        }
        return super.keyReleased(event);
    }

    private record Box(int x, int y, int width, int height) {
    }

    private record Row(FormattedCharSequence text, int color) {
    }

    /**
     * enabled is a snapshot taken when the frame was drawn, so clicks follow what the player saw.
     */
    private record Control(Box box, String label, boolean enabled, Runnable action, int color) {
    }
}
