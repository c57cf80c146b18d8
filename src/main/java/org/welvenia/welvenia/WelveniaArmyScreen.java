/*
 * Shows the player's stored summons in up to twelve numbered slots: a list that scrolls four rows
 * at a time, a preview stage and a detail column for the selected slot, and a footer with resource
 * counts and three action buttons. A client payload handler builds a new screen from each
 * ArmyDataPayload. If this screen is already open, the handler carries over the selected slot and
 * scroll offset. Drawing and click handling both call getLayout, so they always work on the same
 * rectangles. The only state is data, selectedSlot, pendingReleaseSlot and scrollOffset. Actions
 * are sent to the server, and the shown counts change only when a new payload replaces the screen.
 */
package org.welvenia.welvenia;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Dist.CLIENT limits this subscriber, and with it the payload handler registration, to the client
 * distribution.
 */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaArmyScreen extends Screen {
    /**
     * Colors are 32-bit ARGB with alpha in the top byte, so a 0xFF prefix means fully opaque.
     */
    private static final int COLOR_PANEL = 0xFF202725;
    private static final int COLOR_INNER = 0xFF131B1B;
    private static final int COLOR_DEEP = 0xFF131B1B;
    private static final int COLOR_GOLD = 0xFFD8B77B;
    private static final int COLOR_GOLD_DIM = 0xFF44515D;
    private static final int COLOR_TEXT = 0xFFEEEAE0;
    private static final int COLOR_SUBTEXT = 0xFFACBAB1;
    private static final int COLOR_PURPLE = 0xFFD06CFF;
    private static final int COLOR_PURPLE_DIM = 0xFF704081;
    private static final int COLOR_TEAL = 0xFF66D4C8;
    private static final int COLOR_RED = 0xFFE66D6D;
    private static final int COLOR_BLUE = 0xFF68A9FF;
    private static final int COLOR_CRIMSON = 0xFFFF5265;
    private static final int COLOR_CRIMSON_DIM = 0xFF6E2734;
    private static final int COLOR_BOSS_GOLD = 0xFFFFD36A;
    /**
     * Twelve slots with four visible rows leave eight positions to scroll past. At offset 8 the
     * list shows slots 9 to 12.
     */
    private static final int VISIBLE_ROWS = 4;
    private static final int MAX_SCROLL_OFFSET = 8;
    /**
     * drawTexture assumes this square source size and scales it to whatever pixel size a caller
     * asks for.
     */
    private static final int ARMY_TEXTURE_SIZE = 64;
    // Boss showcase textures are drawn from a 128x128 source.
    private static final int BOSS_SHOWCASE_TEXTURE_SIZE = 128;

    /**
     * armyTexture expands each path under the welvenia namespace, so "portraits/minecraft/witch"
     * becomes textures/gui/army/portraits/minecraft/witch.png.
     */
    private static final Identifier PORTRAIT_WITCH = armyTexture("portraits/minecraft/witch");
    private static final Identifier PORTRAIT_SKELETON = armyTexture("portraits/minecraft/skeleton");
    private static final Identifier PORTRAIT_ZOMBIE = armyTexture("portraits/minecraft/zombie");
    private static final Identifier PORTRAIT_DROWNED = armyTexture("portraits/minecraft/drowned");
    private static final Identifier PORTRAIT_SPIDER = armyTexture("portraits/minecraft/spider");
    private static final Identifier PORTRAIT_CREEPER = armyTexture("portraits/minecraft/creeper");
    private static final Identifier PORTRAIT_ENDERMAN = armyTexture("portraits/minecraft/enderman");
    private static final Identifier PORTRAIT_WARDEN = armyTexture("portraits/minecraft/warden");
    private static final Identifier PORTRAIT_EVOKER = armyTexture("portraits/minecraft/evoker");
    private static final Identifier PORTRAIT_PILLAGER = armyTexture("portraits/minecraft/pillager");
    private static final Identifier PORTRAIT_VINDICATOR = armyTexture("portraits/minecraft/vindicator");
    private static final Identifier PORTRAIT_WOLF = armyTexture("portraits/minecraft/wolf");
    private static final Identifier PORTRAIT_GRUK = armyTexture("portraits/welvenia/gruk");
    private static final Identifier PORTRAIT_BELL_WRAITH = armyTexture("portraits/welvenia/belltower_wraith");

    /**
     * portraitTexture falls back to these when no keyword in the type id matches a portrait.
     */
    private static final Identifier FALLBACK_MELEE = armyTexture("fallback/melee");
    private static final Identifier FALLBACK_RANGED = armyTexture("fallback/ranged");
    private static final Identifier FALLBACK_MAGIC = armyTexture("fallback/magic");
    private static final Identifier FALLBACK_SUPPORT = armyTexture("fallback/support");
    private static final Identifier FALLBACK_ELITE = armyTexture("fallback/elite");
    private static final Identifier FALLBACK_BOSS = armyTexture("fallback/boss");

    /**
     * Frames are picked by power tier in frameTexture: 80 and above, 45 and above, 25 and above,
     * and everything lower.
     */
    private static final Identifier FRAME_NORMAL = armyTexture("frames/normal");
    private static final Identifier FRAME_ADVANCED = armyTexture("frames/advanced");
    private static final Identifier FRAME_RARE = armyTexture("frames/rare");
    private static final Identifier FRAME_BOSS = armyTexture("frames/boss");

    /**
     * Glows follow the same power tiers as frames. Below 25 power there is no glow at all.
     */
    private static final Identifier GLOW_BLUE = armyTexture("effects/glow_blue");
    private static final Identifier GLOW_PURPLE = armyTexture("effects/glow_purple");
    private static final Identifier GLOW_RED = armyTexture("effects/glow_red");
    /**
     * The rune circle is drawn behind the preview stage whether or not a slot is selected.
     */
    private static final Identifier RUNE_CIRCLE = armyTexture("preview/rune_circle");

    // Large showcase art for specific boss summons, shown in the preview panel.
    private static final Identifier BOSS_WARDEN_SHOWCASE = armyTexture("preview/boss_warden_showcase");
    private static final Identifier BOSS_GRUK_SHOWCASE = armyTexture("preview/boss_gruk_showcase");
    private static final Identifier BOSS_BELL_WRAITH_SHOWCASE = armyTexture("preview/boss_belltower_wraith_showcase");

    /**
     * Server snapshot of the army. It is assigned only in the constructor, so fresh data always
     * arrives as a whole new screen.
     */
    private WelveniaSkills.ArmyDataPayload data;
    /**
     * One-based slot number of the highlighted entry, where 0 means nothing is selected.
     */
    private int selectedSlot;
    /**
     * Slot armed by a first click on release. It is 0 when nothing is armed, and it is cleared by
     * row selection and by the summon and recall buttons.
     */
    private int pendingReleaseSlot;
    /**
     * Number of slots scrolled past, kept in 0..MAX_SCROLL_OFFSET, so the first visible slot is
     * scrollOffset + 1.
     */
    private int scrollOffset;

    /**
     * Selects the first filled entry in list order, which need not be the lowest slot number.
     */
    public WelveniaArmyScreen(WelveniaSkills.ArmyDataPayload data) {
        super(WelveniaText.component("WELVENIA ARMY"));
        this.data = data;
        this.selectedSlot = firstFilledSlot(data.entries());
        this.pendingReleaseSlot = 0;
        // Scrolls so the selection sits on the bottom row. For example, slot 7 gives offset 3,
        // which shows slots 4 to 7.
        this.scrollOffset = initialScrollOffset(this.selectedSlot);
    }

    /**
     * Each ArmyDataPayload from the server opens this screen or rebuilds it.
     */
    @SubscribeEvent
    public static void registerClientPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        event.register(
                WelveniaSkills.ArmyDataPayload.TYPE,
                (payload, context) -> {
                    Minecraft minecraft = Minecraft.getInstance();

                    // Outside a world there is no player, and the payload is dropped without
                    // opening anything.
                    if (minecraft.player == null) {
                        return;
                    }

                    // When this screen is already showing, the new screen inherits the old
                    // selection and scroll position so a refresh does not jump the list.
                    if (minecraft.gui.screen() instanceof WelveniaArmyScreen current) {
                        int selectedSlot = current.selectedSlot;
                        int scrollOffset = current.scrollOffset;
                        WelveniaArmyScreen screen = new WelveniaArmyScreen(payload);

                        // The old selection is kept only if that slot still holds a filled entry.
                        // Otherwise the constructor's first filled slot stands.
                        if (screen.entryForSlot(selectedSlot) != null && !screen.entryForSlot(selectedSlot).typeId().isBlank()) {
                            screen.selectedSlot = selectedSlot;
                        }

                        // The scroll is clamped first and then nudged to reveal the selection. For
                        // example, an old offset of 2 with a fallback selection of slot 9 becomes
                        // offset 5.
                        screen.scrollOffset = clampScrollOffset(scrollOffset);
                        screen.ensureSelectedVisible();
                        minecraft.gui.setScreen(screen);
                        return;
                    }

                    // Any other current screen, or none, is replaced by a new army screen.
                    minecraft.gui.setScreen(new WelveniaArmyScreen(payload));
                }
        );
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 0 (left) is handled here. Every other button goes straight to the default
        // handling.
        if (event.button() != 0) {
            return super.mouseClicked(event, doubleClick);
        }

        double mouseX = event.x();
        double mouseY = event.y();
        // The hit tests run in a fixed order, and the first region that contains the point
        // consumes the click: close, tabs, scroll arrows, rows, then action buttons.
        Layout layout = getLayout();

        if (inside(mouseX, mouseY, layout.close.x, layout.close.y, layout.close.width, layout.close.height)) {
            onClose();
            return true;
        }

        // Only tabs 0 and 2 react. Clicks on the other tabs fall through to the later checks and
        // finally to super.
        Rect characterTab = getTabRect(layout, 0);

        if (inside(mouseX, mouseY, characterTab.x, characterTab.y, characterTab.width, characterTab.height)) {
            Minecraft.getInstance().gui.setScreen(new WelveniaCharacterScreen());
            return true;
        }

        Rect skillTab = getTabRect(layout, 2);

        if (inside(mouseX, mouseY, skillTab.x, skillTab.y, skillTab.width, skillTab.height)) {
            // The skill tab does not open a screen locally. It sends a request to the server with
            // the argument 1.
            ClientPacketDistributor.sendToServer(new WelveniaSkills.SkillBookRequestPayload(1));
            return true;
        }

        Rect upButton = getScrollButtonRect(layout, true);

        if (inside(mouseX, mouseY, upButton.x, upButton.y, upButton.width, upButton.height)) {
            // Each arrow click moves one slot. At the limits the clamp turns the click into a
            // no-op, but it is still consumed.
            scrollOffset = clampScrollOffset(scrollOffset - 1);
            return true;
        }

        Rect downButton = getScrollButtonRect(layout, false);

        if (inside(mouseX, mouseY, downButton.x, downButton.y, downButton.width, downButton.height)) {
            scrollOffset = clampScrollOffset(scrollOffset + 1);
            return true;
        }

        // Mirrors the row loop in drawArmyList, so the clickable rows match the drawn ones.
        for (int visiblePosition = 0; visiblePosition < VISIBLE_ROWS; visiblePosition++) {
            int slot = scrollOffset + visiblePosition + 1;

            // With the offset capped at 8, the last visible slot is 12, and this guard keeps the
            // loop from going past it.
            if (slot > 12) {
                break;
            }

            Rect row = getArmyRowRect(layout, visiblePosition);

            if (inside(mouseX, mouseY, row.x, row.y, row.width, row.height)) {
                WelveniaSkills.ArmyEntryData entry = entryForSlot(slot);

                // Clicking an empty row consumes the click but leaves the selection unchanged.
                if (entry != null && !entry.typeId().isBlank()) {
                    selectedSlot = slot;
                    // Changing the selection disarms any pending release so the confirm state
                    // cannot carry to another slot.
                    pendingReleaseSlot = 0;
                    ensureSelectedVisible();
                }

                return true;
            }
        }

        // The action buttons respond only when the selected slot holds a filled entry.
        WelveniaSkills.ArmyEntryData selected = selectedEntry();

        if (selected == null || selected.typeId().isBlank()) {
            return super.mouseClicked(event, doubleClick);
        }

        Rect assign = getActionButtonRect(layout, 0);

        if (inside(mouseX, mouseY, assign.x, assign.y, assign.width, assign.height)) {
            pendingReleaseSlot = 0;

            // Same conditions as the enabled flag in drawFooter: the entry is idle, fewer than
            // five are active, and at least one essence remains.
            if (!selected.active()
                    && data.activeCount() < 5
                    && data.essence() > 0) {
                sendAction(WelveniaSkills.ArmyActionPayload.SUMMON, selected.slot());
            }

            // The click is consumed even when the summon conditions fail, so a disabled button
            // never passes the click on to super.
            return true;
        }

        Rect recall = getActionButtonRect(layout, 1);

        if (inside(mouseX, mouseY, recall.x, recall.y, recall.width, recall.height)) {
            pendingReleaseSlot = 0;

            if (selected.active()) {
                sendAction(WelveniaSkills.ArmyActionPayload.RECALL, selected.slot());
            }

            return true;
        }

        Rect release = getActionButtonRect(layout, 2);

        if (inside(mouseX, mouseY, release.x, release.y, release.width, release.height)) {
            // The first click arms the release, a second click on the same slot confirms it.
            if (pendingReleaseSlot == selected.slot()) {
                sendAction(WelveniaSkills.ArmyActionPayload.RELEASE, selected.slot());
                // Disarming after sending means the next release needs two clicks again.
                pendingReleaseSlot = 0;
            } else {
                pendingReleaseSlot = selected.slot();
            }

            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Fire-and-forget: the local data stays as it was, and results show only when a new
     * ArmyDataPayload reaches the handler above.
     */
    private static void sendAction(int action, int slot) {
        ClientPacketDistributor.sendToServer(new WelveniaSkills.ArmyActionPayload(action, slot));
    }

    /**
     * Draws the outer frame and the four inset panels. The content drawn in extractRenderState
     * lands inside them because both methods compute the same layout.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);

        Layout layout = getLayout();

        WelveniaPixelUi.frame(graphics, layout.left, layout.top, layout.width, layout.height);
        panel(graphics, layout.armyList);
        panel(graphics, layout.preview);
        panel(graphics, layout.detail);
        panel(graphics, layout.footer);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Every section reads the same layout object, and super is called last so whatever it
        // draws sits above the custom content.
        Layout layout = getLayout();

        drawTabs(graphics, layout, mouseX, mouseY);
        drawArmyList(graphics, layout, mouseX, mouseY);
        drawPreview(graphics, layout);
        drawDetail(graphics, layout);
        drawFooter(graphics, layout, mouseX, mouseY);
        drawClose(graphics, layout, mouseX, mouseY);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawTabs(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        // Five tab labels in order. Index 4 is this screen and is always drawn active, and only
        // indexes 0 and 2 have click handlers.
        String[] labels = new String[]{
                "캐릭터 정보",
                "장비",
                "스킬",
                "퀘스트",
                "군단 관리"
        };

        for (int position = 0; position < labels.length; position++) {
            Rect tab = getTabRect(layout, position);
            boolean active = position == 4;
            boolean available = position == 0 || position == 2 || position == 4;
            String label = labels[position];

            boolean hovered = inside(mouseX, mouseY, tab.x, tab.y, tab.width, tab.height);
            WelveniaPixelUi.button(graphics, tab.x, tab.y, tab.width, tab.height, active, available, hovered);

            // Unavailable tabs get a flat gray, the active tab gold, and other available tabs
            // normal text color.
            int textColor = available ? active ? COLOR_GOLD : COLOR_TEXT : 0xFF66707E;
            graphics.centeredText(
                    font,
                    WelveniaText.text(WelveniaText.component(label)),
                    tab.x + tab.width / 2,
                    tab.y + 8,
                    textColor
            );
        }
    }

    private void drawArmyList(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        int storedCount = storedCount();

        graphics.text(
                font,
                WelveniaText.text(WelveniaText.component("저장된 사령")),
                layout.armyList.x + 10,
                layout.armyList.y + 8,
                COLOR_GOLD
        );

        // Right-aligned by subtracting the measured width from the panel's right edge, less a 10
        // px margin.
        String countText = storedCount + "/12";
        graphics.text(
                font,
                WelveniaText.text(WelveniaText.component(countText)),
                layout.armyList.x + layout.armyList.width - font.width(WelveniaText.text(countText)) - 10,
                layout.armyList.y + 8,
                COLOR_SUBTEXT
        );

        // A 1 px gold divider under the header, at the same offset used by the preview and detail
        // panels.
        graphics.fill(
                layout.armyList.x + 8,
                layout.armyList.y + 25,
                layout.armyList.x + layout.armyList.width - 8,
                layout.armyList.y + 26,
                COLOR_GOLD_DIM
        );

        for (int visiblePosition = 0; visiblePosition < VISIBLE_ROWS; visiblePosition++) {
            int slot = scrollOffset + visiblePosition + 1;

            if (slot > 12) {
                break;
            }

            WelveniaSkills.ArmyEntryData entry = entryForSlot(slot);
            Rect rowRect = getArmyRowRect(layout, visiblePosition);
            boolean filled = entry != null && !entry.typeId().isBlank();
            // Requires a filled entry, so a selection that points at an emptied slot is not
            // highlighted.
            boolean selected = filled && slot == selectedSlot;
            boolean hovered = inside(mouseX, mouseY, rowRect.x, rowRect.y, rowRect.width, rowRect.height);
            boolean boss = filled && isBoss(entry);

            // Priority is selected, then hovered-and-filled, then the base color, with boss
            // entries using their own shades in the first two cases.
            int rowColor = selected
                    ? boss ? 0xE34A2030 : 0xE33E294B
                    : hovered && filled
                    ? boss ? 0xD1321D28 : 0xD1252230
                    : 0xC9141922;

            graphics.fill(rowRect.x, rowRect.y, rowRect.x + rowRect.width, rowRect.y + rowRect.height, rowColor);
            outline(
                    graphics,
                    rowRect.x,
                    rowRect.y,
                    rowRect.width,
                    rowRect.height,
                    selected
                    ? boss ? COLOR_CRIMSON : COLOR_PURPLE
                    : 0xFF303846
            );

            // Boss rows get a crimson accent strip so they stand apart at a glance.
            if (boss) {
                graphics.fill(rowRect.x + 1, rowRect.y + 1, rowRect.x + 3, rowRect.y + rowRect.height - 1,
                        selected ? COLOR_CRIMSON : COLOR_CRIMSON_DIM);
            }

            // Two-digit zero-padded slot number under Locale.ROOT, so slot 3 prints as "03"
            // whatever the user's locale.
            String slotLabel = String.format(Locale.ROOT, "%02d", slot);
            graphics.text(
                    font,
                    WelveniaText.text(WelveniaText.component(slotLabel)),
                    rowRect.x + 6,
                    rowRect.y + 7,
                    filled ? COLOR_GOLD_DIM : 0xFF4A5260
            );

            if (!filled) {
                graphics.text(
                        font,
                        WelveniaText.text(WelveniaText.component("빈 슬롯")),
                        rowRect.x + 31,
                        rowRect.y + 7,
                        0xFF58616F
                );
            } else {
                // Portrait is the row height minus 8, clamped to 18..24. A 36 px row gives 24, and
                // a 28 px row gives 20.
                int portraitSize = Math.max(18, Math.min(24, rowRect.height - 8));
                int portraitX = rowRect.x + 23;
                int portraitY = rowRect.y + (rowRect.height - portraitSize) / 2;

                drawArmyPortrait(graphics, entry, portraitX, portraitY, portraitSize, false);

                // statusWidth reserves room for the active label on the lower line only. The name
                // line instead reserves space for the tier label.
                int textX = portraitX + portraitSize + 5;
                int statusWidth = entry.active() ? 42 : 0;
                // Reserves 48 + 7 px at the right for the tier text, with a floor of 20. For
                // example, row x 100, width 180 and textX 152 give 100 + 180 - 55 - 152 = 73 px.
                int availableTextWidth = Math.max(20, rowRect.x + rowRect.width - 48 - 7 - textX);
                String name = fitText(entry.name(), availableTextWidth);
                graphics.text(font, WelveniaText.text(WelveniaText.component(name)), textX, rowRect.y + 5, COLOR_TEXT);

                String tier = gradeName(entry.power());
                // Tier text is right-aligned 7 px in from the row's right edge.
                int tierX = rowRect.x + rowRect.width - font.width(WelveniaText.text(tier)) - 7;
                graphics.text(font, WelveniaText.text(WelveniaText.component(tier)), tierX, rowRect.y + 5, gradeColor(entry.power()));

                // The type label shares the lower line with the status text, so its width excludes
                // statusWidth.
                String typeText = fitText(typeLabel(entry.typeId()), Math.max(20, rowRect.x + rowRect.width - 7 - textX - statusWidth));
                graphics.text(font, WelveniaText.text(WelveniaText.component(typeText)), textX, rowRect.y + rowRect.height - 12, COLOR_SUBTEXT);

                if (entry.active()) {
                    String statusText = "출전 중";
                    graphics.text(
                            font,
                            WelveniaText.text(WelveniaText.component(statusText)),
                            rowRect.x + rowRect.width - font.width(WelveniaText.text(statusText)) - 7,
                            rowRect.y + rowRect.height - 12,
                            COLOR_TEAL
                    );
                }
            }
        }

        // The scroll arrows and track are drawn after the rows.
        drawScrollControls(graphics, layout, mouseX, mouseY);
    }

    private void drawPreview(GuiGraphicsExtractor graphics, Layout layout) {
        WelveniaSkills.ArmyEntryData selected = selectedEntry();

        graphics.text(
                font,
                WelveniaText.text(WelveniaText.component("선택된 사령")),
                layout.preview.x + 10,
                layout.preview.y + 8,
                COLOR_GOLD
        );

        graphics.fill(
                layout.preview.x + 8,
                layout.preview.y + 25,
                layout.preview.x + layout.preview.width - 8,
                layout.preview.y + 26,
                COLOR_GOLD_DIM
        );

        // The stage geometry is worked upward from the panel bottom.
        int contentX = layout.preview.x + 10;
        int contentY = layout.preview.y + 32;
        int contentWidth = layout.preview.width - 20;
        int contentHeight = layout.preview.height - 42;
        int stageTop = contentY + 16 + 8;
        int stageBottom = layout.preview.y + layout.preview.height - 15;
        int infoLineY = stageBottom - 18;
        int typeLineY = infoLineY - 13;
        int centerName = typeLineY - 13;
        int stageHeight = Math.max(36, centerName - 8 - stageTop);
        int centerX = contentX + contentWidth / 2;
        int centerY = stageTop + stageHeight / 2;

        graphics.fill(contentX, stageTop, contentX + contentWidth, stageTop + stageHeight, COLOR_DEEP);
        outline(graphics, contentX, stageTop, contentWidth, stageHeight, 0xFF323B49);
        // A blank type id counts as empty, so a stale selection on an emptied slot shows the
        // prompt instead of a portrait.
        boolean heroBoss = selected != null && !selected.typeId().isBlank() && isBoss(selected);

        if (heroBoss) {
            drawBossPreviewBackdrop(graphics, contentX, stageTop, contentWidth, stageHeight);
        }

        // Rune size is the smaller of the stage size and a cap (148 for bosses, 132 otherwise),
        // floored at 48. A 268 by 77 stage gives min(258, 71) = 71. The floor can make the rune
        // larger than a very short stage.
        int runeSize = Math.max(48, Math.min(Math.min(contentWidth - 10, stageHeight - 6), heroBoss ? 148 : 132));
        drawTexture(
                graphics,
                RUNE_CIRCLE,
                centerX - runeSize / 2,
                centerY - runeSize / 2,
                runeSize
        );

        // The empty case still shows the rune circle and returns before any tier, name or status
        // text is drawn.
        if (selected == null || selected.typeId().isBlank()) {
            graphics.centeredText(font, WelveniaText.text(WelveniaText.component("사령을 선택하세요")), centerX, centerY - 4, COLOR_SUBTEXT);
            return;
        }

        String tier = gradeName(selected.power());

        // Bosses get the framed badge from drawBossBadge. Other entries get their tier in
        // brackets, colored by grade.
        if (heroBoss) {
            drawBossBadge(graphics, centerX, contentY + 1, tier);
        } else {
            graphics.centeredText(font, WelveniaText.text(WelveniaText.component("[ " + tier + " ]")), centerX, contentY + 2, gradeColor(selected.power()));
        }

        // Same clamp pattern as the rune with caps of 124 and 108. The 268 by 77 stage gives
        // min(238, 63) = 63.
        int portraitSize = Math.max(42, Math.min(Math.min(contentWidth - 30, stageHeight - 14), heroBoss ? 124 : 108));
        // Non-null only for the three ids recognised by bossShowcaseTexture, and it is used only
        // when heroBoss is also true.
        Identifier showcase = bossShowcaseTexture(selected);

        // Boss summons with dedicated showcase art draw it large and centered;
        // everything else uses its regular portrait.
        if (heroBoss && showcase != null) {
            // Showcase art is capped at 112 px and lifted 6 px above center.
            int showcaseSize = Math.min(portraitSize, 112);
            drawBossShowcase(graphics, showcase, centerX - showcaseSize / 2, centerY - showcaseSize / 2 - 6, showcaseSize);
        } else {
            drawArmyPortrait(graphics, selected, centerX - portraitSize / 2, centerY - portraitSize / 2, portraitSize, true);
        }

        graphics.centeredText(
                font,
                WelveniaText.text(WelveniaText.component(fitText(selected.name(), contentWidth - 12))),
                centerX,
                centerName,
                heroBoss ? COLOR_BOSS_GOLD : COLOR_TEXT
        );

        graphics.centeredText(
                font,
                WelveniaText.text(WelveniaText.component(typeLabel(selected.typeId()))),
                centerX,
                typeLineY,
                COLOR_SUBTEXT
        );

        // Status text and color both follow entry.active(), matching the teal marker on the list
        // row.
        String statusText = selected.active() ? "현재 군단에 출전 중" : "군단 저장소에서 대기 중";
        graphics.centeredText(
                font,
                WelveniaText.text(WelveniaText.component(statusText)),
                centerX,
                infoLineY,
                selected.active() ? COLOR_TEAL : COLOR_PURPLE
        );

        // The flavor line sits on stageBottom itself, below the stage box.
        graphics.centeredText(
                font,
                WelveniaText.text(WelveniaText.component(heroBoss ? bossFlavorText(selected) : "죽은 자는 군주의 명령을 따른다.")),
                centerX,
                stageBottom,
                heroBoss ? 0xFFFF8C9B : 0xFFC888D9
        );
    }

    /**
     * Power 80 is the boss threshold, shared by gradeName, gradeColor, frameTexture, glowTexture
     * and portraitTexture.
     */
    private static boolean isBoss(WelveniaSkills.ArmyEntryData entry) {
        return entry != null && entry.power() >= 80;
    }

    /**
     * Substring match, so any id containing "warden" counts, in any namespace.
     */
    private static boolean isWarden(WelveniaSkills.ArmyEntryData entry) {
        return entry != null && entry.typeId() != null
                && entry.typeId().toLowerCase(Locale.ROOT).contains("warden");
    }

    /**
     * Matches only the exact path "gruk", either bare or after any namespace, so an id such as
     * "gruk_scout" does not match.
     */
    private static boolean isGruk(WelveniaSkills.ArmyEntryData entry) {
        if (entry == null || entry.typeId() == null) {
            return false;
        }

        String id = entry.typeId().toLowerCase(Locale.ROOT);
        return id.endsWith(":gruk") || id.equals("gruk");
    }

    /**
     * Same exact-path rule as isGruk, and it also rejects any id containing "_echo" anywhere,
     * namespace included.
     */
    private static boolean isBellWraith(WelveniaSkills.ArmyEntryData entry) {
        if (entry == null || entry.typeId() == null) {
            return false;
        }

        String id = entry.typeId().toLowerCase(Locale.ROOT);
        return (id.endsWith(":belltower_wraith") || id.equals("belltower_wraith"))
                && !id.contains("_echo");
    }

    /**
     * Checked in order warden, gruk, bell wraith. A null result makes drawPreview use the normal
     * portrait.
     */
    private static Identifier bossShowcaseTexture(WelveniaSkills.ArmyEntryData entry) {
        if (isWarden(entry)) {
            return BOSS_WARDEN_SHOWCASE;
        }

        if (isGruk(entry)) {
            return BOSS_GRUK_SHOWCASE;
        }

        if (isBellWraith(entry)) {
            return BOSS_BELL_WRAITH_SHOWCASE;
        }

        return null;
    }

    /**
     * Warden has no branch here and shares the default line with every other boss.
     */
    private static String bossFlavorText(WelveniaSkills.ArmyEntryData entry) {
        if (isGruk(entry)) {
            return "죽어서도 약탈대장의 호령은 멈추지 않는다.";
        }

        if (isBellWraith(entry)) {
            return "멎은 종소리 뒤에서도 망령은 다시 울린다.";
        }

        return "죽음조차 군주의 명령을 거역하지 못한다.";
    }

    /**
     * The badge is the measured text width plus 14 px, centered on centerX and 14 px tall starting
     * 2 px above y, with a 1 px gold strip inside its top edge.
     */
    private void drawBossBadge(GuiGraphicsExtractor graphics, int centerX, int y, String tier) {
        String stripped = "◆  " + tier + "  ◆";
        int badgeWidth = font.width(WelveniaText.text(stripped)) + 14;
        int badgeLeft = centerX - badgeWidth / 2;

        graphics.fill(badgeLeft, y - 2, badgeLeft + badgeWidth, y + 12, 0xD6451520);
        outline(graphics, badgeLeft, y - 2, badgeWidth, 14, COLOR_CRIMSON_DIM);
        graphics.fill(badgeLeft + 2, y, badgeLeft + badgeWidth - 2, y + 1, COLOR_BOSS_GOLD);
        graphics.centeredText(font, WelveniaText.text(WelveniaText.component(stripped)), centerX, y, COLOR_CRIMSON);
    }

    /**
     * A translucent tint, two side bars and eight 1 px strokes forming corner brackets around the
     * stage.
     */
    private void drawBossPreviewBackdrop(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x341D0710);
        graphics.fill(x + 2, y + 2, x + 4, y + height - 2, 0x906E2734);
        graphics.fill(x + width - 4, y + 2, x + width - 2, y + height - 2, 0x906E2734);

        // Bracket arms are width / 6 clamped to 8..18, so a 268 px stage gives 44 and then 18.
        int corner = Math.max(8, Math.min(18, width / 6));
        int accent = 0xB0A97738;
        graphics.fill(x + 4, y + 4, x + 4 + corner, y + 5, accent);
        graphics.fill(x + 4, y + 4, x + 5, y + 4 + corner, accent);
        graphics.fill(x + width - 4 - corner, y + 4, x + width - 4, y + 5, accent);
        graphics.fill(x + width - 5, y + 4, x + width - 4, y + 4 + corner, accent);
        graphics.fill(x + 4, y + height - 5, x + 4 + corner, y + height - 4, accent);
        graphics.fill(x + 4, y + height - 4 - corner, x + 5, y + height - 4, accent);
        graphics.fill(x + width - 4 - corner, y + height - 5, x + width - 4, y + height - 4, accent);
        graphics.fill(x + width - 5, y + height - 4 - corner, x + width - 4, y + height - 4, accent);

        // Time advances in 120 ms steps, so the embers move without any per-frame state.
        long time = System.currentTimeMillis() / 120L;

        int spanX = Math.max(8, width - 18);
        int spanY = Math.max(8, height - 18);

        // Drifting embers, animated from the wall clock.
        for (int index = 0; index < 10; index++) {
            // Each ember moves right at 1 to 3 px per step (index % 3 + 1) and wraps within spanX.
            // With index 1, time 100 and spanX 250, the ember sits at (37 + 200) % 250 = 237. Long
            // math avoids int overflow on the time product.
            int px = x + 9 + (int) ((index * 37L + time * (index % 3 + 1)) % spanX);
            // Vertically every ember rises 2 px per step from the bottom and wraps after spanY.
            // The index * 23 term staggers their starting heights.
            int py = y + height - 9 - (int) ((index * 23L + time * 2L) % spanY);
            graphics.fill(px, py, px + 2, py + 2, (index & 1) == 0 ? 0xB0FF5265 : 0x90D06CFF);
        }
    }

    /**
     * The red glow is padded by max(7, size / 7) on each side, so a 112 px showcase gets a 144 px
     * glow offset by 16.
     */
    private void drawBossShowcase(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int size) {
        int glowSize = size + Math.max(7, size / 7) * 2;
        drawTexture(graphics, GLOW_RED, x - (glowSize - size) / 2, y - (glowSize - size) / 2, glowSize);
        // The showcase art is scaled from its 128 px source, while the glow and frame use the 64
        // px default.
        drawTextureSized(graphics, texture, x, y, size, BOSS_SHOWCASE_TEXTURE_SIZE);
        drawTexture(graphics, FRAME_BOSS, x, y, size);

        // Nicks are max(3, size / 18) px each way from the vertical center, so 112 px gives 12 px
        // tall marks, 3 px wide, straddling the left and right edges.
        int nickHalf = Math.max(3, size / 18);
        graphics.fill(x - 2, y + size / 2 - nickHalf, x + 1, y + size / 2 + nickHalf, COLOR_CRIMSON);
        graphics.fill(x + size - 1, y + size / 2 - nickHalf, x + size + 2, y + size / 2 + nickHalf, COLOR_CRIMSON);
    }

    private static Identifier armyTexture(String relativePath) {
        return Identifier.fromNamespaceAndPath("welvenia", "textures/gui/army/" + relativePath + ".png");
    }

    /**
     * The first match wins, so exact gruk and bell wraith ids are checked before any substring
     * test. Ids are lowercased and a null id becomes empty.
     */
    private static Identifier portraitTexture(WelveniaSkills.ArmyEntryData entry) {
        String id = entry.typeId() == null ? "" : entry.typeId().toLowerCase(Locale.ROOT);

        if (id.endsWith(":gruk") || id.equals("gruk")) return PORTRAIT_GRUK;
        if (id.endsWith(":belltower_wraith") || id.equals("belltower_wraith")) return PORTRAIT_BELL_WRAITH;
        if (id.contains("witch")) return PORTRAIT_WITCH;
        if (id.contains("drowned")) return PORTRAIT_DROWNED;
        if (id.contains("skeleton")) return PORTRAIT_SKELETON;
        if (id.contains("zombie")) return PORTRAIT_ZOMBIE;
        if (id.contains("spider")) return PORTRAIT_SPIDER;
        if (id.contains("creeper")) return PORTRAIT_CREEPER;
        if (id.contains("enderman")) return PORTRAIT_ENDERMAN;
        if (id.contains("warden")) return PORTRAIT_WARDEN;
        if (id.contains("evoker")) return PORTRAIT_EVOKER;
        if (id.contains("pillager")) return PORTRAIT_PILLAGER;
        if (id.contains("vindicator")) return PORTRAIT_VINDICATOR;
        if (id.contains("wolf")) return PORTRAIT_WOLF;

        // Unmatched ids fall back by power tier first, and below 45 by the category text that
        // typeLabel returns.
        if (entry.power() >= 80) return FALLBACK_BOSS;
        if (entry.power() >= 45) return FALLBACK_ELITE;

        String type = typeLabel(entry.typeId());
        if (type.startsWith("원거리")) return FALLBACK_RANGED;
        if (type.startsWith("마법")) return FALLBACK_MAGIC;
        if (type.contains("지원")) return FALLBACK_SUPPORT;
        return FALLBACK_MELEE;
    }

    private static Identifier frameTexture(int power) {
        if (power >= 80) return FRAME_BOSS;
        if (power >= 45) return FRAME_RARE;
        if (power >= 25) return FRAME_ADVANCED;
        return FRAME_NORMAL;
    }

    private static Identifier glowTexture(int power) {
        if (power >= 80) return GLOW_RED;
        if (power >= 45) return GLOW_PURPLE;
        if (power >= 25) return GLOW_BLUE;
        return null;
    }

    /**
     * Layers are drawn back to front: glow, portrait, frame. Only callers passing strongGlow get
     * the glow, and entries under 25 power never do.
     */
    private void drawArmyPortrait(GuiGraphicsExtractor graphics, WelveniaSkills.ArmyEntryData entry, int x, int y, int size, boolean strongGlow) {
        if (entry == null || entry.typeId().isBlank() || size <= 0) {
            return;
        }

        Identifier glow = glowTexture(entry.power());

        if (glow != null && strongGlow) {
            // Glow padding is max(5, size / 8) per side, so a 108 px portrait gets 13 px each way
            // and a 134 px glow.
            int glowSize = size + Math.max(5, size / 8) * 2;
            drawTexture(graphics, glow, x - (glowSize - size) / 2, y - (glowSize - size) / 2, glowSize);
        }

        drawTexture(graphics, portraitTexture(entry), x, y, size);
        drawTexture(graphics, frameTexture(entry.power()), x, y, size);
    }

    private static void drawTexture(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int size) {
        drawTextureSized(graphics, texture, x, y, size, ARMY_TEXTURE_SIZE);
    }

    /**
     * Draws the whole sourceSize square of the texture scaled to size px at (x, y).
     */
    private static void drawTextureSized(
            GuiGraphicsExtractor graphics,
            Identifier texture,
            int x,
            int y,
            int size,
            int sourceSize
    ) {
        if (texture == null || size <= 0 || sourceSize <= 0) {
            return;
        }

        // For example, a 24 px portrait from a 64 px source uses scale 0.375.
        float scale = (float) size / (float) sourceSize;

        // The push and pop pair keeps the translate and scale from affecting later drawing.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);

        // The u,v origin is 0,0 and the region, texture width and texture height all equal
        // sourceSize, so the full image is sampled once.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                0,
                0,
                0.0F,
                0.0F,
                sourceSize,
                sourceSize,
                sourceSize,
                sourceSize
        );

        graphics.pose().popMatrix();
    }

    /**
     * Two concentric square outlines, a cross and four dots. With radius 30 the outer square is 60
     * px and the inner 42 px.
     */
    private void drawProjectionRunes(GuiGraphicsExtractor graphics, int centerX, int centerY, int radius) {
        int outer = radius * 2;
        int inner = Math.max(20, outer - 18);

        outline(graphics, centerX - outer / 2, centerY - outer / 2, outer, outer, 0x705F3678);
        outline(graphics, centerX - inner / 2, centerY - inner / 2, inner, inner, 0x8051A69E);
        graphics.fill(centerX - radius, centerY, centerX + radius, centerY + 1, 0x704E2D60);
        graphics.fill(centerX, centerY - radius, centerX + 1, centerY + radius, 0x70519C96);

        for (int offset : new int[]{-2, -1, 1, 2}) {
            int px = centerX + offset * radius / 3;
            // Dots sit at ±radius/3 and ±2·radius/3 horizontally. Even offsets go up by radius/3
            // and odd offsets go down, and for -1, (-1 & 1) is 1, so it counts as odd.
            int py = centerY + (((offset & 1) == 0 ? -1 : 1) * radius / 3);
            graphics.fill(px - 2, py - 2, px + 3, py + 3, offset > 0 ? 0xB05BCEBF : 0xB0C05AE6);
        }
    }

    private void drawDetail(GuiGraphicsExtractor graphics, Layout layout) {
        WelveniaSkills.ArmyEntryData selected = selectedEntry();

        graphics.text(
                font,
                WelveniaText.text(WelveniaText.component("사령 정보")),
                layout.detail.x + 10,
                layout.detail.y + 8,
                COLOR_GOLD
        );

        graphics.fill(
                layout.detail.x + 8,
                layout.detail.y + 25,
                layout.detail.x + layout.detail.width - 8,
                layout.detail.y + 26,
                COLOR_GOLD_DIM
        );

        // With no filled selection the panel shows only its header, divider and one message.
        if (selected == null || selected.typeId().isBlank()) {
            graphics.text(
                    font,
                    WelveniaText.text(WelveniaText.component("선택된 사령이 없습니다.")),
                    layout.detail.x + 10,
                    layout.detail.y + 36,
                    COLOR_SUBTEXT
            );
            return;
        }

        int contentLeft = layout.detail.x + 10;
        int contentRight = layout.detail.x + layout.detail.width - 10;
        int contentWidth = Math.max(36, contentRight - contentLeft);
        int startY = layout.detail.y + 34;
        int maxY = layout.detail.y + layout.detail.height - 8;
        // Portrait size is a quarter of the content width clamped to 28..38, so 140 px gives 35.
        int highlightSize = Math.max(28, Math.min(38, contentWidth / 4));

        drawArmyPortrait(graphics, selected, contentLeft, startY, highlightSize, false);

        boolean boss = isBoss(selected);

        int identityX = contentLeft + highlightSize + 7;
        int identityMaxWidth = Math.max(24, contentRight - identityX);
        // The boss badge is its text width plus 8 px. The name loses that width plus a 4 px gap so
        // the two never overlap.
        int bossBadgeWidth = boss ? font.width(WelveniaText.text("보스")) + 8 : 0;
        int nameMaxWidth = Math.max(20, identityMaxWidth - bossBadgeWidth - (boss ? 4 : 0));
        graphics.text(font, WelveniaText.text(WelveniaText.component(fitText(selected.name(), nameMaxWidth))), identityX, startY + 2, boss ? COLOR_BOSS_GOLD : COLOR_TEXT);

        if (boss) {
            int bossBadgeRight = contentRight;
            int bossBadgeLeft = bossBadgeRight - bossBadgeWidth;
            graphics.fill(bossBadgeLeft, startY, bossBadgeRight, startY + 11, 0xB5451520);
            outline(graphics, bossBadgeLeft, startY, bossBadgeWidth, 11, COLOR_CRIMSON_DIM);
            graphics.centeredText(font, WelveniaText.text(WelveniaText.component("보스")), bossBadgeLeft + bossBadgeWidth / 2, startY + 1, COLOR_CRIMSON);
        }

        graphics.text(font, WelveniaText.text(WelveniaText.component(fitText(typeLabel(selected.typeId()), identityMaxWidth))), identityX, startY + 15, COLOR_SUBTEXT);

        int portraitBottom = startY + highlightSize;
        int rowGap = 7;
        int y = portraitBottom + rowGap;
        // Spreads seven line heights over the space below the portrait, clamped to 10..16. 120 px
        // gives (120 - 8) / 7 = 16, and for anything under 74 px the height of 74 is used, giving
        // 9, which is raised to 10.
        int lineHeight = Math.max(10, Math.min(16, (Math.max(74, maxY - y) - 8) / 7));

        drawDetailLine(graphics, contentLeft, contentRight, y, "등급", gradeName(selected.power()), gradeColor(selected.power()));
        y += lineHeight;
        drawDetailLine(graphics, contentLeft, contentRight, y, "전투력", Integer.toString(selected.power()), boss ? COLOR_BOSS_GOLD : COLOR_GOLD);
        y += lineHeight;
        drawDetailLine(graphics, contentLeft, contentRight, y, "체력", healthGrade(selected.power()), COLOR_TEXT);
        y += lineHeight;
        drawDetailLine(graphics, contentLeft, contentRight, y, "공격력", attackGrade(selected.power()), COLOR_TEXT);
        y += lineHeight;
        drawDetailLine(graphics, contentLeft, contentRight, y, "상태", selected.active() ? "출전" : "대기", selected.active() ? COLOR_TEAL : COLOR_SUBTEXT);

        // The separator goes just below the last stat line but is pulled up so two more lines and
        // 4 px still fit above maxY. It is skipped if that would put it at or above startY.
        int separatorY = y + lineHeight - 3;
        if (separatorY > startY) {
            separatorY = Math.min(separatorY, maxY - lineHeight * 2 - 4);
        }
        if (separatorY > startY) {
            graphics.fill(contentLeft, separatorY, contentRight, separatorY + 1, boss ? 0xFF61313A : 0xFF343D4A);
        }

        // The origin line starts after whichever is lower, one line further down or 4 px past the
        // separator.
        y = Math.max(y + lineHeight, separatorY + 4);
        // The origin and trait lines are drawn only when they fit, so short panels simply drop
        // them.
        if (y <= maxY - lineHeight) {
            drawDetailLine(graphics, contentLeft, contentRight, y, "원형", originLabel(selected.typeId()), COLOR_TEXT);
        }
        y += lineHeight;

        if (y <= maxY - 8) {
            drawWrappedDetailLine(graphics, contentLeft, contentRight, y, maxY, "특성", traitText(selected), COLOR_PURPLE, 2);
        }
    }

    /**
     * The label sits at the left, and each wrapped value line is right-aligned to contentRight.
     * Lines stop once one would start below maxY minus a font line.
     */
    private void drawWrappedDetailLine(GuiGraphicsExtractor graphics, int contentLeft, int contentRight, int y, int maxY, String label, String value, int color, int maxLines) {
        graphics.text(font, WelveniaText.text(WelveniaText.component(label)), contentLeft, y, COLOR_SUBTEXT);

        // Value width is the content width minus the label and a 16 px gap, floored at 24.
        int textWidth = Math.max(24, contentRight - contentLeft - font.width(WelveniaText.text(label)) - 16);
        java.util.List<String> lines = wrapText(value, textWidth, maxLines);
        int lineHeight = font.lineHeight + 2;

        for (int index = 0; index < lines.size(); index++) {
            int lineY = y + index * lineHeight;
            if (lineY > maxY - font.lineHeight) {
                break;
            }

            String line = lines.get(index);
            graphics.text(font, WelveniaText.text(WelveniaText.component(line)), contentRight - font.width(WelveniaText.text(line)), lineY, color);
        }
    }

    /**
     * Returns an empty list for blank text or non-positive limits, and a single line when
     * everything fits.
     */
    private java.util.List<String> wrapText(String text, int maxWidth, int maxLines) {
        String normalized = WelveniaText.text(text);

        if (normalized == null || normalized.isBlank() || maxWidth <= 0 || maxLines <= 0) {
            return java.util.List.of();
        }

        if (font.width(WelveniaText.text(normalized)) <= maxWidth) {
            return java.util.List.of(normalized);
        }

        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        String rest = normalized.trim();

        while (!rest.isEmpty() && lines.size() < maxLines) {
            if (font.width(WelveniaText.text(rest)) <= maxWidth) {
                lines.add(rest);
                rest = "";
                break;
            }

            // Shrinks one character at a time until the prefix fits. That is one width measurement
            // per dropped character.
            int cut = rest.length();

            while (cut > 1 && font.width(WelveniaText.text(rest.substring(0, cut))) > maxWidth) {
                cut--;
            }

            // Backs off to the last space at or before cut. A space at index 0 is ignored so the
            // line never becomes empty that way.
            int lastSpace = rest.lastIndexOf(' ', cut);

            if (lastSpace > 0) {
                cut = lastSpace;
            }

            String line = rest.substring(0, cut).trim();

            // If trimming left nothing, at least one character is taken so the loop always makes
            // progress.
            if (line.isEmpty()) {
                line = rest.substring(0, Math.max(1, cut));
                cut = Math.max(1, cut);
            }

            rest = rest.substring(Math.min(cut, rest.length())).trim();

            // The last allowed line absorbs the remainder, truncated with an ellipsis.
            if (lines.size() == maxLines - 1 && !rest.isEmpty()) {
                line = fitText((line + " " + rest).trim(), maxWidth);
                rest = "";
            }

            lines.add(line);
        }

        return lines;
    }

    /**
     * The label goes at the left and the value is right-aligned, truncated with an ellipsis to the
     * width left after the label and a 16 px gap.
     */
    private void drawDetailLine(GuiGraphicsExtractor graphics, int contentLeft, int contentRight, int y, String label, String value, int color) {
        graphics.text(font, WelveniaText.text(WelveniaText.component(label)), contentLeft, y, COLOR_SUBTEXT);
        int valueMax = Math.max(24, contentRight - contentLeft - font.width(WelveniaText.text(label)) - 16);
        String fitted = fitText(value, valueMax);
        graphics.text(font, WelveniaText.text(WelveniaText.component(fitted)), contentRight - font.width(WelveniaText.text(fitted)), y, color);
    }

    private void drawFooter(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        int storedCount = storedCount();
        int leftPadding = 9;
        // The left half of the footer, but at least 210 px, holds the resource cards. The buttons
        // start 8 px to its right, and getActionButtonRect repeats this same arithmetic.
        int resourceWidth = Math.max(210, layout.footer.width * 50 / 100);
        int actionsX = layout.footer.x + resourceWidth + 8;
        int actionsWidth = layout.footer.x + layout.footer.width - leftPadding - actionsX;

        graphics.text(
                font,
                WelveniaText.text(WelveniaText.component("군단 현황")),
                layout.footer.x + leftPadding,
                layout.footer.y + 7,
                COLOR_GOLD
        );

        int cardY = layout.footer.y + 25;
        // Three equal cards. A 600 px footer gives resourceWidth 300, so each card is (300 - 18) /
        // 3 = 94 px.
        int cardWidth = Math.max(165, resourceWidth - leftPadding * 2) / 3;
        drawResourceCell(graphics, layout.footer.x + leftPadding, cardY, cardWidth, "사령 정수", data.essence() + "/5");
        drawResourceCell(graphics, layout.footer.x + leftPadding + cardWidth, cardY, cardWidth, "저장 군단", storedCount + "/12");
        drawResourceCell(graphics, layout.footer.x + leftPadding + cardWidth * 2, cardY, cardWidth, "출전 군세", data.activeCount() + "/5");

        WelveniaSkills.ArmyEntryData selected = selectedEntry();

        for (int action = 0; action < 3; action++) {
            Rect button = getActionButtonRect(layout, action);
            boolean hovered = inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
            String label;
            boolean enabled;

            // The enabled flags repeat the checks in mouseClicked, so a button drawn enabled does
            // something when clicked.
            if (action == 0) {
                label = "소환";
                enabled = selected != null
                        && !selected.typeId().isBlank()
                        && !selected.active()
                        && data.activeCount() < 5
                        && data.essence() > 0;
            } else if (action == 1) {
                label = "회수";
                enabled = selected != null && !selected.typeId().isBlank() && selected.active();
            } else {
                // The release button shows its confirm label only while the armed slot equals the
                // current selection. Requiring selectedSlot > 0 stops the unarmed state 0 from
                // matching an empty selection.
                label = pendingReleaseSlot == selectedSlot && selectedSlot > 0 ? "확정?" : "해방";
                enabled = selected != null && !selected.typeId().isBlank();
            }

            WelveniaPixelUi.button(graphics, button.x, button.y, button.width, button.height, action == 0, enabled, hovered);
            graphics.centeredText(font, WelveniaText.text(WelveniaText.component(label)), button.x + button.width / 2, button.y + 11, enabled ? COLOR_TEXT : 0xFF626B78);
        }

        String hint = pendingReleaseSlot == selectedSlot && selectedSlot > 0
                ? "한 번 더 누르면 영구 해방"
                : "소환 시 사령 정수 1 소비";

        // The hint sits at y + 43, just below the buttons (y + 8, 30 tall), and is drawn only in
        // footers at least 54 px tall.
        if (layout.footer.height >= 54) {
            int messageY = layout.footer.y + 43;
            graphics.text(
                    font,
                    WelveniaText.text(WelveniaText.component(fitText(hint, Math.max(40, actionsWidth)))),
                    actionsX,
                    messageY,
                    pendingReleaseSlot == selectedSlot && selectedSlot > 0 ? COLOR_RED : COLOR_SUBTEXT
            );
        }
    }

    private void drawClose(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        boolean hovered = inside(mouseX, mouseY, layout.close.x, layout.close.y, layout.close.width, layout.close.height);

        graphics.fill(
                layout.close.x,
                layout.close.y,
                layout.close.x + layout.close.width,
                layout.close.y + layout.close.height,
                hovered ? 0xE6502A32 : 0xB51B202A
        );

        outline(
                graphics,
                layout.close.x,
                layout.close.y,
                layout.close.width,
                layout.close.height,
                hovered ? COLOR_RED : 0xFF4A5260
        );

        graphics.centeredText(
                font,
                WelveniaText.text(WelveniaText.component("X")),
                layout.close.x + layout.close.width / 2,
                layout.close.y + 5,
                COLOR_TEXT
        );
    }

    /**
     * Each card is drawn 4 px narrower than its step, leaving a gap between neighbours, with a 40
     * px minimum.
     */
    private void drawResourceCell(GuiGraphicsExtractor graphics, int x, int y, int width, String label, String value) {
        int cardWidth = Math.max(40, width - 4);
        int cardHeight = 30;

        graphics.fill(x, y, x + cardWidth, y + cardHeight, 0x8F111721);
        outline(graphics, x, y, cardWidth, cardHeight, 0xFF303846);
        graphics.centeredText(font, WelveniaText.text(WelveniaText.component(label)), x + cardWidth / 2, y + 4, COLOR_SUBTEXT);
        graphics.centeredText(font, WelveniaText.text(WelveniaText.component(value)), x + cardWidth / 2, y + 17, COLOR_PURPLE);
    }

    /**
     * The arrows show as enabled only when the offset can still move that way. Clicks at the
     * limits still reach mouseClicked, where the clamp ignores them.
     */
    private void drawScrollControls(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        Rect upButton = getScrollButtonRect(layout, true);
        Rect downButton = getScrollButtonRect(layout, false);

        drawSmallScrollButton(graphics, upButton, "▲", mouseX, mouseY, scrollOffset > 0);
        drawSmallScrollButton(graphics, downButton, "▼", mouseX, mouseY, scrollOffset < MAX_SCROLL_OFFSET);

        int trackX = layout.armyList.x + layout.armyList.width - 7;
        int trackTop = upButton.y + upButton.height + 3;
        int trackBottom = downButton.y - 3;
        int trackHeight = Math.max(8, trackBottom - trackTop);

        graphics.fill(trackX, trackTop, trackX + 2, trackBottom, 0xFF242B35);

        // The thumb takes 4/12 of the track, at least 9 px, and slides in proportion to offset/8.
        // A 120 px track gives a 40 px thumb with 80 px of travel, so offset 4 places it 40 px
        // down.
        int thumbHeight = Math.max(9, trackHeight * VISIBLE_ROWS / 12);
        int thumbTravel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = trackTop + (thumbTravel * scrollOffset / MAX_SCROLL_OFFSET);

        graphics.fill(trackX, thumbY, trackX + 2, thumbY + thumbHeight, COLOR_PURPLE_DIM);
    }

    /**
     * Hover is shown only on enabled arrows.
     */
    private void drawSmallScrollButton(GuiGraphicsExtractor graphics, Rect button, String label, int mouseX, int mouseY, boolean enabled) {
        boolean hovered = enabled && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);

        WelveniaPixelUi.button(graphics, button.x, button.y, button.width, button.height, false, enabled, hovered);
        graphics.centeredText(font, WelveniaText.text(WelveniaText.component(label)), button.x + button.width / 2, button.y + 3, enabled ? COLOR_SUBTEXT : 0xFF4F5763);
    }

    /**
     * Counts filled entries in the payload without checking their slot numbers.
     */
    private int storedCount() {
        int count = 0;

        for (WelveniaSkills.ArmyEntryData entry : data.entries()) {
            if (entry != null && !entry.typeId().isBlank()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Puts the selected slot on the bottom row. Slots 1 to 4 give 0 after clamping, and slot 12
     * gives 8.
     */
    private static int initialScrollOffset(int selectedSlot) {
        if (selectedSlot <= 0) {
            return 0;
        }

        return clampScrollOffset(selectedSlot - VISIBLE_ROWS);
    }

    /**
     * Keeps the offset in 0..8, the range where the four rows stay within slots 1 to 12.
     */
    private static int clampScrollOffset(int offset) {
        return Math.max(0, Math.min(MAX_SCROLL_OFFSET, offset));
    }

    /**
     * Scrolls only as far as needed. A selection above the view goes to the top row and one below
     * goes to the bottom row. For example, offset 0 with slot 6 selected becomes 2, which shows
     * slots 3 to 6.
     */
    private void ensureSelectedVisible() {
        if (selectedSlot <= 0) {
            scrollOffset = clampScrollOffset(scrollOffset);
            return;
        }

        int firstVisible = scrollOffset + 1;
        int lastVisible = scrollOffset + VISIBLE_ROWS;

        if (selectedSlot < firstVisible) {
            scrollOffset = clampScrollOffset(selectedSlot - 1);
        } else if (selectedSlot > lastVisible) {
            scrollOffset = clampScrollOffset(selectedSlot - VISIBLE_ROWS);
        }
    }

    private WelveniaSkills.ArmyEntryData selectedEntry() {
        return entryForSlot(selectedSlot);
    }

    /**
     * Linear search returning the first entry with that slot number. It may return an entry with a
     * blank type, so callers check typeId themselves.
     */
    private WelveniaSkills.ArmyEntryData entryForSlot(int slot) {
        if (slot < 1) {
            return null;
        }

        for (WelveniaSkills.ArmyEntryData entry : data.entries()) {
            if (entry != null && entry.slot() == slot) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Returns 0, meaning no selection, when every entry is null or blank.
     */
    private static int firstFilledSlot(List<WelveniaSkills.ArmyEntryData> entries) {
        for (WelveniaSkills.ArmyEntryData entry : entries) {
            if (entry != null && !entry.typeId().isBlank()) {
                return entry.slot();
            }
        }

        return 0;
    }

    /**
     * Returns blank input as "". Otherwise it drops characters from the end until text plus "..."
     * fits. If even a zero-length prefix fails, only the suffix is returned.
     */
    private String fitText(String value, int maxWidth) {
        String text = WelveniaText.text(value);

        if (text == null || text.isBlank() || maxWidth <= 0) {
            return "";
        }

        if (font.width(WelveniaText.text(text)) <= maxWidth) {
            return text;
        }

        String suffix = "...";
        int end = text.length();

        while (end > 0 && font.width(WelveniaText.text(text.substring(0, end) + suffix)) > maxWidth) {
            end--;
        }

        if (end <= 0) {
            return suffix;
        }

        return text.substring(0, end) + suffix;
    }

    /**
     * Grade tiers share the 80/45/25 thresholds with frames, glows and gradeColor.
     */
    private static String gradeName(int power) {
        if (power >= 80) return "보스";
        if (power >= 45) return "희귀";
        if (power >= 25) return "고급";
        return "일반";
    }

    private static int gradeColor(int power) {
        if (power >= 80) return COLOR_RED;
        if (power >= 45) return COLOR_PURPLE;
        if (power >= 25) return COLOR_BLUE;
        return COLOR_SUBTEXT;
    }

    /**
     * The health and attack labels use their own thresholds. Power 45, for example, is grade "희귀",
     * health "높음" (40 and above) and attack "중상" (25 and above, below 50).
     */
    private static String healthGrade(int power) {
        if (power >= 70) return "매우 높음";
        if (power >= 40) return "높음";
        if (power >= 20) return "보통";
        return "낮음";
    }

    private static String attackGrade(int power) {
        if (power >= 90) return "매우 높음";
        if (power >= 50) return "높음";
        if (power >= 25) return "중상";
        return "보통";
    }

    /**
     * The first match wins, so the exact gruk and bell wraith ids come before substring tests, and
     * any id containing "warden" takes the default soldier label.
     */
    private static String typeLabel(String typeId) {
        String id = typeId == null ? "" : typeId.toLowerCase(Locale.ROOT);

        if (id.endsWith(":gruk") || id.equals("gruk")) return "근접 / 지휘형";
        if (id.endsWith(":belltower_wraith") || id.equals("belltower_wraith")) return "마법 / 망령형";
        if (id.contains("warden")) return "사령 병사";
        if (id.contains("skeleton")) return "원거리 / 해골형";
        if (id.contains("zombie") || id.contains("drowned")) return "근접 / 망자형";
        if (id.contains("spider") || id.contains("wolf")) return "기동 / 야수형";
        if (id.contains("witch")) return "마법 / 지원형";
        if (id.contains("pillager") || id.contains("vindicator")) return "정예 / 인간형";
        return "사령 병사";
    }

    /**
     * Known ids need an exact path match. Anything else shows the part after the first colon with
     * underscores turned into spaces, keeping its original case, so "minecraft:cave_spider" shows
     * "cave spider". If the colon is the last character, the whole id is kept.
     */
    private static String originLabel(String typeId) {
        if (typeId == null || typeId.isBlank()) return "알 수 없음";

        String id = typeId.toLowerCase(Locale.ROOT);
        if (id.endsWith(":gruk") || id.equals("gruk")) return "고블린 약탈대장 그룩";
        if (id.endsWith(":belltower_wraith") || id.equals("belltower_wraith")) return "종탑의 망령";
        if (id.endsWith(":witch") || id.equals("witch")) return "마녀";
        if (id.endsWith(":zombie") || id.equals("zombie")) return "좀비";
        if (id.endsWith(":skeleton") || id.equals("skeleton")) return "스켈레톤";
        if (id.endsWith(":spider") || id.equals("spider")) return "거미";
        if (id.endsWith(":creeper") || id.equals("creeper")) return "크리퍼";
        if (id.endsWith(":enderman") || id.equals("enderman")) return "엔더맨";
        if (id.endsWith(":warden") || id.equals("warden")) return "워든";

        int namespaceIndex = typeId.indexOf(':');
        String name = namespaceIndex >= 0 && namespaceIndex + 1 < typeId.length()
                ? typeId.substring(namespaceIndex + 1)
                : typeId;
        return name.replace('_', ' ');
    }

    /**
     * Calls typeId without a null check, so it relies on the callers' blank check having passed.
     * Keyword order decides ties, and power 80 and above gets the generic boss text.
     */
    private static String traitText(WelveniaSkills.ArmyEntryData entry) {
        String id = entry.typeId().toLowerCase(Locale.ROOT);

        if (id.endsWith(":gruk") || id.equals("gruk")) return "돌진 · 지휘 · 군단 선봉";
        if (id.endsWith(":belltower_wraith") || id.equals("belltower_wraith")) return "망령 파동 · 기억 메아리";
        if (id.contains("warden")) return "강대한 사념 · 충격파";
        if (id.contains("skeleton")) return "원거리 견제 · 군단 집중 사격";
        if (id.contains("spider")) return "고속 추적 · 측면 압박";
        if (id.contains("witch")) return "사령 마법 · 후방 지원";
        if (entry.power() >= 80) return "강대한 사령 · 군단 선봉";
        return "추적 · 포위 · 군단 전투";
    }

    /**
     * Recomputed on every frame and click, so resizing needs no cached state.
     */
    private Layout getLayout() {
        int margin = 8;
        int gap = 6;

        int availableWidth = Math.max(1, width - margin * 2);
        int availableHeight = Math.max(1, height - margin * 2);

        // Panel width is at most 720 and never wider than the screen minus both margins. Height is
        // 68% of the screen clamped to 220..430, then to the available height.
        int panelWidth = Math.min(720, Math.max(360, width - 12));
        panelWidth = Math.min(availableWidth, panelWidth);

        // For example, a 480 by 270 screen gives a 464 by 220 panel at (8, 25), a 22 px tab band,
        // a 48 px footer, content at y 53, and 138 px tall columns.
        int panelHeight = Math.max(220, height * 68 / 100);
        panelHeight = Math.min(availableHeight, Math.min(430, panelHeight));

        int left = Math.max(margin, (width - panelWidth) / 2);
        int top = Math.max(margin, (height - panelHeight) / 2);

        // tabHeight only sets where the content starts. The tabs themselves are always 24 px tall
        // in getTabRect.
        int tabHeight = Math.min(28, Math.max(22, panelHeight / 11));
        int footerHeight = Math.min(60, Math.max(48, panelHeight * 18 / 100));

        int contentTop = top + tabHeight + gap;
        int contentBottom = top + panelHeight - footerHeight - gap;
        int contentHeight = Math.max(72, contentBottom - contentTop);
        int cardHeight = Math.max(96, panelHeight - tabHeight - footerHeight - gap * 2);
        cardHeight = Math.min(cardHeight, contentHeight);

        int contentWidth = panelWidth;
        // In the 464 px example the list is 134 px, the preview 185 px and the detail column 133
        // px, which is above its 111 px minimum, so no adjustment happens.
        int listWidth = contentWidth * 29 / 100;
        int previewWidth = contentWidth * 40 / 100;
        int detailWidth = contentWidth - listWidth - previewWidth - gap * 2;
        int minDetailWidth = Math.min(132, Math.max(96, contentWidth * 24 / 100));

        // The preview column gives up width so the detail column keeps its minimum.
        if (detailWidth < minDetailWidth) {
            int needed = minDetailWidth - detailWidth;
            // The preview never drops below 120 px, so on narrow panels the detail column can
            // still end up under its minimum.
            previewWidth = Math.max(120, previewWidth - needed);
            detailWidth = contentWidth - listWidth - previewWidth - gap * 2;
        }

        Rect armyList = new Rect(left, contentTop, listWidth, cardHeight);
        Rect preview = new Rect(armyList.x + armyList.width + gap, contentTop, previewWidth, cardHeight);
        Rect detail = new Rect(preview.x + preview.width + gap, contentTop, detailWidth, cardHeight);

        int footerY = contentTop + cardHeight + gap;
        // The footer fills from below the columns to the panel bottom or the screen margin,
        // whichever is higher, but it is never shorter than 42 px.
        int footerBottom = Math.min(top + panelHeight, height - margin);
        int footerHeightActual = Math.max(42, footerBottom - footerY);
        Rect footer = new Rect(left, footerY, panelWidth, footerHeightActual);
        // The 18 px close square sits 5 px inside the panel's right edge, 3 px from the top.
        Rect close = new Rect(left + panelWidth - 23, top + 3, 18, 18);

        return new Layout(left, top, panelWidth, panelHeight, armyList, preview, detail, footer, close);
    }

    /**
     * Five equal tabs across the panel width less 44 px, which leaves the right end free for the
     * close button. A 464 px panel gives 84 px tabs.
     */
    private Rect getTabRect(Layout layout, int position) {
        int tabStart = layout.left + 4;
        int tabWidth = (layout.width - 36 - 8) / 5;
        return new Rect(tabStart + position * tabWidth, layout.top + 2, tabWidth, 24);
    }

    /**
     * Rows start 31 px below the list top and are 21 px narrower than the list, leaving a column
     * for the scroll controls.
     */
    private Rect getArmyRowRect(Layout layout, int visiblePosition) {
        int rowGap = 4;
        int rowLeft = layout.armyList.x + 8;
        int rowTop = layout.armyList.y + 31;
        int rowWidth = layout.armyList.width - 8 * 2 - 5;
        int availableHeight = layout.armyList.height - 31 - 8 - rowGap * (VISIBLE_ROWS - 1);
        // Row height is the space left after the header, bottom padding and three gaps, divided by
        // four and clamped to 28..36. A 138 px list gives (138 - 51) / 4 = 21, which is raised to
        // 28.
        int rowHeight = Math.max(28, Math.min(36, availableHeight / VISIBLE_ROWS));

        return new Rect(rowLeft, rowTop + visiblePosition * (rowHeight + rowGap), rowWidth, rowHeight);
    }

    /**
     * Both arrows are 12 px squares in the list's right column, the up arrow just under the header
     * divider and the down arrow 6 px above the bottom.
     */
    private Rect getScrollButtonRect(Layout layout, boolean upButton) {
        int buttonSize = 12;
        int x = layout.armyList.x + layout.armyList.width - buttonSize - 6;
        int y = upButton
                ? layout.armyList.y + 32
                : layout.armyList.y + layout.armyList.height - buttonSize - 6;

        return new Rect(x, y, buttonSize, buttonSize);
    }

    private Rect getActionButtonRect(Layout layout, int actionPosition) {
        int leftPadding = 9;
        int resourceWidth = Math.max(210, layout.footer.width * 50 / 100);
        int actionsX = layout.footer.x + resourceWidth + 8;
        int actionsWidth = layout.footer.x + layout.footer.width - leftPadding - actionsX;
        int gap = 6;
        // Three buttons with 6 px gaps share the action area, each at least 44 px wide. A 464 px
        // footer gives resourceWidth 232, a 215 px action area and 67 px buttons.
        int buttonWidth = Math.max(44, (actionsWidth - gap * 2) / 3);

        return new Rect(actionsX + actionPosition * (buttonWidth + gap), layout.footer.y + 8, buttonWidth, 30);
    }

    private void panel(GuiGraphicsExtractor graphics, Rect rect) {
        WelveniaPixelUi.inset(graphics, rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Half-open bounds, so the right and bottom edges fall outside and touching rectangles never
     * both match one point.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static void outline(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        graphics.outline(x, y, width, height, color);
    }

    private record Rect(int x, int y, int width, int height) {}

    private record Layout(
            int left,
            int top,
            int width,
            int height,
            Rect armyList,
            Rect preview,
            Rect detail,
            Rect footer,
            Rect close
    ) {}
}
