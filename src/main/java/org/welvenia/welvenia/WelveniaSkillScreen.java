/*
 * Client-side skill book screen that shows the player's job skills as a tree, a scrollable detail
 * panel for the selected skill and five equip slots. A press of the skill book key, polled in the
 * client tick handler, sends a request payload to the server, and the screen opens only when a
 * SkillBookDataPayload arrives in the registered handler. When a payload arrives while the screen
 * is open, the handler builds a new screen and copies over the selection, scroll and tab. Every
 * draw and hit test recomputes its geometry from getPanelLayout, so clicks land on the same
 * rectangles that were drawn. Equipping sends a SkillEquipPayload and changes no local state: the
 * slots only change when a new data payload replaces the screen.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.lwjgl.glfw.GLFW;

/**
 * Registers the static handlers for client-side events only: key registration, payload handler
 * registration and the per-tick key poll. Instances are the screen itself, each holding one
 * immutable data snapshot.
 */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaSkillScreen extends Screen {
    /**
     * The same mapping opens the book through onClientTick and closes it through onClientTick or
     * keyPressed, so one key toggles the screen.
     */
    private static final KeyMapping OPEN_SKILL_BOOK = new KeyMapping(
            "key.welvenia.skill_book",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N,
            KeyMapping.Category.MISC
    );

    /**
     * ARGB palette with a full alpha byte, shared by the header, tree nodes, detail panel and slot
     * bar.
     */
    private static final int COLOR_GOLD = 0xFFD8B77B;
    private static final int COLOR_TEXT = 0xFFEEEAE0;
    private static final int COLOR_SUBTEXT = 0xFFACBAB1;
    private static final int COLOR_GOLD_DIM = 0xFF49514B;
    private static final int JADE = 0xFF91D1B6;
    private static final int INK = 0xFF152023;
    private static final int LOCKED = 0xFF9A9E9F;
    private static final int RUST = 0xFFE8AA91;

    /**
     * Pixel offset of the detail text. drawDetailPanel clamps it to 0..maxScroll on every frame it
     * draws content.
     */
    private int scroll;
    /**
     * Written only by drawDetailPanel as content height minus viewport height. mouseScrolled and
     * keyPressed read the value left by the last drawn frame, and while it is 0 they do not
     * scroll.
     */
    private int maxScroll;
    /**
     * Id of the skill whose scroll position is current. When the selection differs,
     * drawDetailPanel resets scroll to 0. The payload handler copies this field so that a refresh
     * showing the same skill keeps its place.
     */
    private int scrollSkill = -1;
    /**
     * Skill textures are blitted at this size and scaled down to the requested icon size in
     * drawSkillIcon.
     */
    private static final int SKILL_ICON_TEXTURE_SIZE = 64;

    /**
     * Server snapshot of job, level and slot contents. It is never mutated, and new data arrives
     * only as a new screen instance.
     */
    private WelveniaSkills.SkillBookDataPayload data;
    /**
     * 0 stands for no selection here: init may fall back to it, and equipSelectedSkill ignores ids
     * of 0 or below.
     */
    private int selectedSkillId;
    /**
     * Chooses which page pageSkills filters to. It only has an effect when hasAdvancedTab is true
     * for the current job.
     */
    private boolean advancedTab;

    /**
     * Returns false unless the given mapping is at its default, shares its key with the skill book
     * mapping, and the skill book mapping has no modifier. In that case it sets the skill book
     * mapping to its default key, rebuilds the key lookup with KeyMapping.resetMapping, and
     * reports true.
     */
    static boolean resolveLegacyDungeonKey(final KeyMapping mapping) {
        if (!mapping.isDefault()
                || !OPEN_SKILL_BOOK.getKey().equals(mapping.getKey())
                || OPEN_SKILL_BOOK.getKeyModifier() != KeyModifier.NONE) {
            return false;
        }
        OPEN_SKILL_BOOK.setKey(OPEN_SKILL_BOOK.getDefaultKey());
        KeyMapping.resetMapping();
        return true;
    }

    /**
     * Resolves a key under the "ui.welvenia.codex." prefix to a plain string with its arguments
     * filled in. For example, label("locked", 30) resolves "ui.welvenia.codex.locked" with
     * argument 30.
     */
    private static String label(final String key, final Object... args) {
        return Component.translatable("ui.welvenia.codex." + key, args).getString();
    }

    /**
     * Slots are numbered 1 to 5 in this screen, but skillKeyLabel takes a zero-based index, so
     * slot 1 maps to index 0.
     */
    private static String slotKey(final int slot) {
        return WelveniaClient.skillKeyLabel(slot - 1).getString();
    }

    /**
     * The selection starts at 0, and init replaces it with a usable skill before the first frame.
     */
    public WelveniaSkillScreen(final WelveniaSkills.SkillBookDataPayload data) {
        super(WelveniaText.component("WELVENIA SKILL TREE"));
        this.data = data;
        this.selectedSkillId = 0;
    }

    @SubscribeEvent
    public static void registerKeyMappings(final RegisterKeyMappingsEvent event) {
        event.register(OPEN_SKILL_BOOK);
    }

    @SubscribeEvent
    public static void registerClientPayloadHandlers(final RegisterClientPayloadHandlersEvent event) {
        // Runs for every skill book payload: it either opens the screen or refreshes it in place.
        event.register(WelveniaSkills.SkillBookDataPayload.TYPE, (payload, context) -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Without a player, such as outside a world, the payload is dropped.
            if (minecraft.player == null) {
                return;
            }

            // Rebuilding keeps the user's view across a data refresh. Selection, detail scroll and
            // its skill id are all carried over so that drawDetailPanel does not reset the scroll.
            if (minecraft.gui.screen() instanceof WelveniaSkillScreen screen) {
                int selected = screen.selectedSkillId;
                WelveniaSkillScreen newScreen = new WelveniaSkillScreen(payload);
                newScreen.selectedSkillId = selected;
                newScreen.scroll = screen.scroll;
                newScreen.scrollSkill = screen.scrollSkill;
                // The advanced tab survives only if the job in the new data still has one, so the
                // view never lands on a page that hasTab says is absent.
                newScreen.advancedTab = screen.advancedTab && newScreen.hasAdvancedTab();
                minecraft.gui.setScreen(newScreen);
            } else {
                // Any other screen, or none, is replaced by a fresh skill book.
                minecraft.gui.setScreen(new WelveniaSkillScreen(payload));
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        while (OPEN_SKILL_BOOK.consumeClick()) {
            // Clicks made outside a world are consumed and discarded.
            if (minecraft.player == null || minecraft.level == null) {
                continue;
            }
            // A press while the book is open closes it.
            if (minecraft.gui.screen() instanceof WelveniaSkillScreen) {
                minecraft.gui.setScreen(null);
                continue;
            }
            // The book never replaces another open screen.
            if (minecraft.gui.screen() != null) {
                continue;
            }

            // Only requests data. The screen appears later, when the server answers with a payload
            // handled above.
            ClientPacketDistributor.sendToServer(
                    new WelveniaSkills.SkillBookRequestPayload(1)
            );
        }
    }

    @Override
    protected void init() {
        super.init();
        WelveniaSkills.Skill selected = WelveniaSkills.Skill.fromId(selectedSkillId);
        if (WelveniaSkills.canJobUseSkill(getJob(), selected)) {
            advancedTab = WelveniaAscensionSpec.forId(selectedSkillId) != null;
            return;
        }
        selectedSkillId = 0;
        advancedTab = false;
        // Slots are scanned in order 1 to 5, so the lowest filled slot wins.
        for (int slot = 1; slot <= 5; slot++) {
            int skillId = data.getSlotSkillId(slot);
            if (WelveniaSkills.Skill.fromId(skillId) != null) {
                selectedSkillId = skillId;
                advancedTab = WelveniaAscensionSpec.forId(skillId) != null;
                return;
            }
        }

        // The fallback is the first skill in tree order, lowest required level then lowest id. An
        // empty tree leaves the selection at 0.
        List<WelveniaSkills.Skill> skills = getTreeSkills(getJob());
        if (!skills.isEmpty()) {
            selectedSkillId = skills.getFirst().getId();
        }
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (event.button() == 0) {
            double mouseX = event.x();
            double mouseY = event.y();
            PanelLayout layout = getPanelLayout();

            // This is the same 20x20 rectangle that drawHeader draws at closeX and closeY.
            if (isInside(mouseX, mouseY, layout.left + layout.width - 34, layout.top + 10, 20, 20)) {
                onClose();
                return true;
            }

            // Switching tabs selects the first skill of the new page, or 0 if the page is empty,
            // so the detail panel never shows a skill from the hidden page.
            if (hasAdvancedTab()) {
                for (int index = 0; index < 2; index++) {
                    Rect tab = skillTab(layout, index);
                    if (isInside(mouseX, mouseY, tab.x, tab.y, tab.width, tab.height)) {
                        advancedTab = index == 1;
                        var nodes = pageSkills();
                        selectedSkillId = nodes.isEmpty() ? 0 : nodes.getFirst().getId();
                        return true;
                    }
                }
            }

            // Nodes are rebuilt with the same layout code used for drawing, so hit areas match
            // what is on screen.
            for (SkillNode node : buildNodes()) {
                if (isInside(mouseX, mouseY, node.x, node.y, node.width, node.height)) {
                    selectedSkillId = node.skill.getId();
                    return true;
                }
            }

            // A slot click equips the selected skill when it is an active skill of this job and
            // the player meets its level. Otherwise it selects whatever skill the slot holds. For
            // example, with a passive skill selected, clicking slot 3 that holds skill X selects X
            // and switches to X's tab.
            for (int slot = 1; slot <= 5; slot++) {
                Rect rect = getSlotRect(slot);
                if (isInside(mouseX, mouseY, rect.x, rect.y, rect.width, rect.height)) {
                    WelveniaSkills.Skill selectedSkill = WelveniaSkills.Skill.fromId(selectedSkillId);

                    if (selectedSkill != null
                            && selectedSkill.getType() == WelveniaSkills.SkillType.ACTIVE
                            && selectedSkill.getJob() == getJob()
                            && data.playerLevel() >= selectedSkill.getRequiredLevel()) {
                        // These checks repeat the guards in equipSelectedSkill, so the else branch
                        // only runs when equipping would be refused.
                        equipSelectedSkill(slot);
                    } else {
                        int equippedSkillId = data.getSlotSkillId(slot);

                        if (WelveniaSkills.Skill.fromId(equippedSkillId) != null) {
                            selectedSkillId = equippedSkillId;
                            advancedTab = WelveniaAscensionSpec.forId(equippedSkillId) != null;
                        }
                    }
                    return true;
                }
            }
        }

        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Sends the equip request only for a positive id naming an active skill of the current job at
     * or below the player's level. Nothing local changes; the slot shows the skill once a new data
     * payload rebuilds the screen.
     */
    private void equipSelectedSkill(final int slot) {
        if (selectedSkillId <= 0) {
            return;
        }

        WelveniaSkills.Skill selectedSkill = WelveniaSkills.Skill.fromId(selectedSkillId);
        if (selectedSkill == null
                || selectedSkill.getType() != WelveniaSkills.SkillType.ACTIVE) {
            return;
        }
        if (selectedSkill.getJob() != getJob()
                || data.playerLevel() < selectedSkill.getRequiredLevel()) {
            return;
        }

        ClientPacketDistributor.sendToServer(
                new WelveniaSkills.SkillEquipPayload(slot, selectedSkillId)
        );
    }

    /**
     * Paints the static chrome behind the content. The tree inset spans left+9 to detailX-5 and
     * the detail inset spans detailX to the right edge minus 9. Both run from top+48 to footerY-5
     * (top+48 plus height footerY-top-53), leaving a 5px gap above the footer rule at footerY.
     */
    public void extractBackground(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        extractTransparentBackground(graphics);

        PanelLayout layout = getPanelLayout();

        int patternedLeft = layout.left;
        int patternedTop = layout.top;
        int patternedWidth = layout.width;
        int patternedHeight = layout.height;

        WelveniaPixelUi.frame(
                graphics,
                patternedLeft,
                patternedTop,
                patternedWidth,
                patternedHeight
        );

        // Header band from top+5 to top+43, with a 1px rule at top+42 drawn next over its bottom
        // row.
        graphics.fill(
                layout.left + 5,
                layout.top + 5,
                layout.left + layout.width - 5,
                layout.top + 43,
                0xFF1C2829
        );
        graphics.fill(
                layout.left + 10,
                layout.top + 42,
                layout.left + layout.width - 10,
                layout.top + 43,
                0xFF6E6851
        );
        WelveniaPixelUi.inset(
                graphics,
                layout.left + 9,
                layout.top + 48,
                layout.detailX - layout.left - 14,
                layout.footerY - layout.top - 53
        );
        WelveniaPixelUi.inset(
                graphics,
                layout.detailX,
                layout.top + 48,
                layout.left + layout.width - 9 - layout.detailX,
                layout.footerY - layout.top - 53
        );
        graphics.fill(
                layout.left + 9,
                layout.footerY,
                layout.left + layout.width - 9,
                layout.footerY + 1,
                0xFF5B625C
        );
    }

    @Override
    public void extractRenderState(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        PanelLayout layout = getPanelLayout();
        drawHeader(graphics, layout, mouseX, mouseY);
        drawTree(graphics, layout, mouseX, mouseY);
        drawDetailPanel(graphics, layout);
        drawSlots(graphics, mouseX, mouseY);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawHeader(
            final GuiGraphicsExtractor graphics,
            final PanelLayout layout,
            final int mouseX,
            final int mouseY
    ) {
        // The close button position must match the hit test in mouseClicked.
        int closeX = layout.left + layout.width - 34;
        int closeY = layout.top + 10;
        int logoX = layout.left + 14;
        int logoY = layout.top + 10;
        int accent = jobAccent(getJob());
        // Pixel-art open book emblem beside the title.
        graphics.fill(logoX, logoY + 4, logoX + 10, logoY + 19, 0xFF897C5B);
        graphics.fill(logoX + 11, logoY + 4, logoX + 21, logoY + 19, 0xFF897C5B);
        graphics.fill(logoX + 1, logoY + 3, logoX + 9, logoY + 16, 0xFFD9CA9D);
        graphics.fill(logoX + 12, logoY + 3, logoX + 20, logoY + 16, 0xFFE9DAB1);
        graphics.fill(logoX + 9, logoY + 5, logoX + 12, logoY + 19, 0xFF625D46);
        graphics.fill(logoX + 15, logoY + 3, logoX + 17, logoY + 11, accent);
        graphics.fill(logoX + 3, logoY + 8, logoX + 7, logoY + 9, 0xFF978B6A);
        graphics.fill(logoX + 3, logoY + 11, logoX + 7, logoY + 12, 0xFF978B6A);

        int textX = logoX + 28;
        String currentJob = WelveniaText.text(jobName(getJob()))
                + " · " + "Lv." + data.playerLevel();
        // The job badge is at least 40px or a third of the panel, but no wider than its text plus
        // 12. For example, panel width 600 and text width 60 give min(max(40, 200), 72) = 72.
        int badgeWidth = Math.min(Math.max(40, layout.width / 3), font.width(currentJob) + 12);
        // The badge is right-aligned 7px left of the close button, and the title may only use the
        // space before the badge.
        int badgeRight = closeX - 7;
        int badgeLeft = badgeRight - badgeWidth;
        int textLimit = badgeLeft - textX - 3;
        graphics.text(
                font,
                fitText(label("title"), textLimit),
                textX,
                logoY + 1,
                COLOR_TEXT,
                false
        );
        // The hint line sits below the 12px badge row, so it may extend to the close button.
        graphics.text(
                font,
                fitText(label("equip_hint"), closeX - textX - 4),
                textX,
                logoY + 16,
                COLOR_SUBTEXT,
                false
        );
        graphics.fill(badgeLeft, logoY, badgeLeft + badgeWidth, logoY + 12, 0xFF2E3A37);
        graphics.fill(badgeLeft, logoY, badgeLeft + 2, logoY + 12, accent);
        graphics.text(
                font,
                fitText(currentJob, badgeWidth - 8),
                badgeLeft + 5,
                logoY + 2,
                JADE,
                false
        );

        // Hover state drives both the button face and the color of the cross.
        boolean closeHovered = isInside(mouseX, mouseY, closeX, closeY, 20, 20);
        WelveniaPixelUi.button(graphics, closeX, closeY, 20, 20, false, true, closeHovered);
        graphics.centeredText(
                font,
                Component.literal("×"),
                closeX + 10,
                closeY + 6,
                closeHovered ? RUST : COLOR_SUBTEXT
        );
    }

    private void drawTree(
            final GuiGraphicsExtractor graphics,
            final PanelLayout layout,
            final int mouseX,
            final int mouseY
    ) {
        // The node list also feeds the learned counter, so both reflect only the current page.
        var nodes = buildNodes();
        if (hasAdvancedTab()) {
            for (int index = 0; index < 2; index++) {
                Rect tab = skillTab(layout, index);
                // Tab index 1 is the advanced page, so a tab is selected when advancedTab matches
                // index == 1.
                boolean selected = advancedTab == (index == 1);
                boolean hovered = isInside(mouseX, mouseY, tab.x, tab.y, tab.width, tab.height);
                WelveniaPixelUi.button(graphics, tab.x, tab.y, tab.width, tab.height, selected, true, hovered);
                if (selected) {
                    graphics.fill(tab.x + 3, tab.y + tab.height - 2,
                            tab.x + tab.width - 3, tab.y + tab.height - 1,
                            jobAccent(getJob()));
                }
                graphics.centeredText(font, Component.translatable(
                                index == 1 ? "gui.welvenia.ascension.advanced"
                                        : "gui.welvenia.ascension.base"),
                        tab.x + tab.width / 2, tab.y + 3,
                        selected ? COLOR_TEXT : COLOR_SUBTEXT);
            }
        } else {
            // Without tabs, a plain heading is drawn, placed higher on short panels.
            graphics.text(font, Component.literal(label("tree")), layout.left + 22,
                    layout.top + (layout.height < 330 ? 50 : 57), COLOR_GOLD);
        }
        // The learned summary is right-aligned to the tree edge, and is drawn only if it fits
        // between the end of the heading or tabs and that edge.
        int rightLimit = layout.treeLeft + layout.treeWidth - 2;
        int headingRight = hasAdvancedTab() ? skillTab(layout, 1).x + skillTab(layout, 1).width + 7
                : layout.treeLeft + font.width(label("tree")) + 14;
        int availableSummary = rightLimit - headingRight;
        // Counts nodes on this page whose required level the player has reached. At level 20, a
        // page of 7 skills with 4 requiring level 20 or less shows 4/7.
        int learnedCount = 0;
        for (SkillNode node : nodes) {
            if (data.playerLevel() >= node.skill.getRequiredLevel()) {
                learnedCount++;
            }
        }
        String summary = label("learned") + "  " + learnedCount + "/" + nodes.size();
        if (!nodes.isEmpty() && availableSummary >= font.width(summary)) {
            graphics.text(font, summary, rightLimit - font.width(summary),
                    layout.treeTop - 13, JADE, false);
        }

        // An empty page shows a centered message and skips lines and nodes.
        if (nodes.isEmpty()) {
            graphics.centeredText(
                    font,
                    WelveniaText.text(WelveniaText.component("표시할 스킬이 없습니다.")),
                    layout.treeLeft + layout.treeWidth / 2,
                    layout.treeTop + layout.treeHeight / 2,
                    COLOR_SUBTEXT
            );
            return;
        }

        // Connectors are drawn only on the base page, whose layout starts with one centered root
        // row.
        if (!advancedTab) {
            drawTreeLines(graphics, nodes, layout);
        }
        for (SkillNode node : nodes) {
            drawSkillNode(graphics, node, mouseX, mouseY);
        }
    }

    /**
     * Draws a 2px vertical spine at the tree's center between the centers of consecutive rows. It
     * then draws a horizontal bar across each row of two or more nodes, joining the centers of its
     * outer nodes.
     */
    private void drawTreeLines(final GuiGraphicsExtractor graphics, final List<SkillNode> nodes,
                               final PanelLayout layout) {
        int axisX = layout.treeLeft + layout.treeWidth / 2;
        // Row indices come from the nodes, deduplicated and sorted, so gaps in numbering cannot
        // produce an empty row lookup.
        List<Integer> rows = nodes.stream().map(node -> node.row).distinct().sorted().toList();
        for (int row = 0; row < rows.size() - 1; row++) {
            int currentRow = rows.get(row);
            int nextRow = rows.get(row + 1);
            List<SkillNode> currentNodes = nodes.stream()
                    .filter(node -> node.row == currentRow)
                    .toList();
            List<SkillNode> nextNodes = nodes.stream()
                    .filter(node -> node.row == nextRow)
                    .toList();
            int start = rowCenterY(currentNodes);
            int end = rowCenterY(nextNodes);
            graphics.fill(axisX - 1, start, axisX + 1, end, COLOR_GOLD_DIM);
        }
        for (int row : rows) {
            List<SkillNode> rowNodes = nodes.stream()
                    .filter(node -> node.row == row)
                    .toList();
            if (rowNodes.size() < 2) {
                continue;
            }
            // Rows reaching here have at least two nodes, so the orElse fallbacks are not reached.
            int left = rowNodes.stream()
                    .mapToInt(node -> node.x + node.width / 2)
                    .min()
                    .orElse(axisX);
            int right = rowNodes.stream()
                    .mapToInt(node -> node.x + node.width / 2)
                    .max()
                    .orElse(axisX);
            int y = rowCenterY(rowNodes);
            graphics.fill(left, y - 1, right, y + 1, COLOR_GOLD_DIM);
        }
    }

    private void drawSkillNode(
            final GuiGraphicsExtractor graphics,
            final SkillNode node,
            final int mouseX,
            final int mouseY
    ) {
        WelveniaSkills.Skill skill = node.skill;
        int left = node.x;
        int top = node.y;
        int width = node.width;
        int height = node.height;

        // 0 means not equipped. Otherwise this is the lowest slot holding the skill.
        int equippedSlot = findSlotForSkill(skill.getId());

        boolean unlocked = data.playerLevel() >= skill.getRequiredLevel();
        boolean selected = skill.getId() == selectedSkillId;
        boolean hovered = isInside(mouseX, mouseY, left, top, width, height);
        boolean passive = skill.getType() == WelveniaSkills.SkillType.PASSIVE;
        // Locked names are grey, equipped unlocked names jade, and others plain text.
        int textColor = unlocked ? (equippedSlot > 0 ? JADE : COLOR_TEXT) : LOCKED;
        int borderColor;
        // Border priority is selected, hovered, equipped, unlocked, locked. The background below
        // puts equipped ahead of hovered instead.
        if (selected) {
            borderColor = COLOR_GOLD;
        } else if (hovered) {
            borderColor = 0xFF9D9E8C;
        } else if (equippedSlot > 0) {
            borderColor = 0xFF618B78;
        } else if (unlocked) {
            borderColor = 0xFF4A5C58;
        } else {
            borderColor = 0xFF3C4647;
        }

        int background = selected ? 0xFF393932
                : equippedSlot > 0 ? 0xFF20342E : hovered ? 0xFF2C3836
                : unlocked ? 0xFF222B2B : 0xFF1C2324;
        graphics.fill(left, top, left + width, top + height, background);
        graphics.outline(left, top, width, height, borderColor);
        if (selected) {
            graphics.fill(left + 1, top + 1, left + 3, top + height - 1, COLOR_GOLD);
        }
        // The icon is at most 20px, fits the node height minus 2, and is a quarter of the width
        // but at least 8. Height 28 and width 136 give 20; height 20 and width 60 give min(20, 18,
        // 15) = 15.
        int iconSize = Math.min(Math.min(20, height - 2), Math.max(8, width / 4));
        int iconX = left + 4;
        int iconY = top + (height - iconSize) / 2;
        drawSkillIcon(graphics, skill, iconX, iconY, iconSize);
        if (!unlocked) {
            graphics.fill(iconX, iconY, iconX + iconSize, iconY + iconSize, 0x880C1518);
        }
        // Text starts 3px after the icon. rightReserved moves left as the lock or badge takes room
        // on the right.
        int textLeft = iconX + iconSize + 3;
        int rightReserved = left + width - 3;
        // A 7x7 padlock built from fills, vertically centered, with an ink keyhole.
        if (!unlocked) {
            int lockX = rightReserved - 7;
            int lockY = top + (height - 7) / 2;
            int glyph = LOCKED;
            graphics.fill(lockX + 1, lockY, lockX + 6, lockY + 1, glyph);
            graphics.fill(lockX + 1, lockY + 1, lockX + 2, lockY + 3, glyph);
            graphics.fill(lockX + 5, lockY + 1, lockX + 6, lockY + 3, glyph);
            graphics.fill(lockX, lockY + 3, lockX + 7, lockY + 7, glyph);
            graphics.fill(lockX + 3, lockY + 4, lockX + 4, lockY + 6, INK);
            rightReserved = lockX - 2;
        } else if (equippedSlot > 0) {
            // Shows the slot's key label, falling back to the slot number when the label is wider
            // than 15px. The badge is capped at a third of the node width.
            String badge = slotKey(equippedSlot);
            if (font.width(badge) > 15) {
                badge = String.valueOf(equippedSlot);
            }
            int badgeWidth = Math.min(width / 3, font.width(badge) + 4);
            int badgeLeft = rightReserved - badgeWidth;
            int badgeHeight = Math.min(11, height - 2);
            int badgeTop = top + (height - badgeHeight) / 2;
            graphics.fill(badgeLeft, badgeTop, rightReserved, badgeTop + badgeHeight, 0xFF364D41);
            graphics.text(
                    font,
                    fitText(badge, badgeWidth - 2),
                    badgeLeft + 2,
                    badgeTop + (badgeHeight - 8) / 2,
                    JADE,
                    false
            );
            rightReserved = badgeLeft - 2;
        }

        String name = skillDisplayName(skill);
        // Nodes at least 24px tall show the name plus a "Lv.N" line, with " · P" added for
        // passives. Shorter nodes show only the name, vertically centered.
        if (height >= 24) {
            graphics.text(font, fitText(name, rightReserved - textLeft), textLeft,
                    top + 4, textColor, false);
            String meta = "Lv." + skill.getRequiredLevel() + (passive ? " · P" : "");
            graphics.text(font, fitText(meta, rightReserved - textLeft), textLeft,
                    top + height - 11, passive ? JADE : COLOR_SUBTEXT, false);
        } else {
            graphics.text(font, fitText(name, rightReserved - textLeft), textLeft,
                    top + Math.max(1, (height - 8) / 2), textColor, false);
        }
    }

    /**
     * Precedence is locked, then equipped (naming the slot key), then passive "auto", otherwise
     * "ready".
     */
    private String skillState(final WelveniaSkills.Skill skill, final int equippedSlot) {
        if (data.playerLevel() < skill.getRequiredLevel()) {
            return label("locked", skill.getRequiredLevel());
        }
        if (equippedSlot > 0) {
            return label("equipped", slotKey(equippedSlot));
        }
        return label(skill.getType() == WelveniaSkills.SkillType.PASSIVE ? "auto" : "ready");
    }

    /**
     * Only ranks 1 to 3 have numerals; any other value shows a dash.
     */
    private static String roman(final int rank) {
        return switch (rank) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            default -> "–";
        };
    }

    /**
     * One wrapped line with its color and its y offset from the top of the scrollable content.
     */
    private record DetailText(FormattedCharSequence text, int color, int offset) {}
    private int addText(final List<DetailText> lines, final String text,
                        final int color, final int width, int offset) {
        for (FormattedCharSequence line : font.split(Component.literal(text),
                Math.max(1, width))) {
            lines.add(new DetailText(line, color, offset));
            offset += 11;
        }
        return offset;
    }
    private void drawDetailPanel(
            final GuiGraphicsExtractor graphics,
            final PanelLayout layout
    ) {
        // Besides drawing, this method owns the scroll state: it resets it when nothing is
        // selected or the selection changes, recomputes maxScroll, and clamps scroll.
        int dx = layout.detailX + 6;
        int rightLimit = layout.left + layout.width - 15;
        int y = layout.top + 53;
        int contentBottom = layout.footerY - 10;
        int width = rightLimit - dx;
        // A detail area under 22px draws nothing and leaves scroll and maxScroll as the last frame
        // set them.
        if (width < 22) {
            return;
        }

        WelveniaSkills.Skill skill =
                WelveniaSkills.Skill.fromId(selectedSkillId);

        graphics.text(
                font,
                fitText(label("detail"), width),
                dx,
                y,
                COLOR_GOLD,
                false
        );

        // Clearing both stops mouseScrolled and keyPressed from scrolling empty content.
        if (skill == null) {
            scroll = 0;
            maxScroll = 0;
            // Nothing selected: reset scrolling and show a hint.
            graphics.text(font, fitText(WelveniaText.text("스킬을 선택하세요."), width),
                    dx, y + 17, COLOR_SUBTEXT, false);
            return;
        }
        // A new selection starts at the top of its text.
        if (scrollSkill != skill.getId()) {
            scroll = 0;
            scrollSkill = skill.getId();
        }
        boolean unlocked = data.playerLevel() >= skill.getRequiredLevel();
        boolean active = skill.getType() == WelveniaSkills.SkillType.ACTIVE;
        int equippedSlot = findSlotForSkill(skill.getId());
        int rank = skill.getRank(data.playerLevel());

        // Detail areas wider than 138px get a 27px icon; narrower ones get 21px.
        int iconSize = width > 138 ? 27 : 21;
        int iconX = dx;
        int iconY = y + 14;
        int headerTextLeft = iconX + iconSize + 5;
        graphics.fill(iconX, iconY, iconX + iconSize, iconY + iconSize, 0xFF2A3532);
        drawSkillIcon(graphics, skill, iconX + 1, iconY + 1, iconSize - 2);
        graphics.outline(iconX, iconY, iconSize, iconSize,
                unlocked ? 0xFF776F52 : 0xFF54605F);
        if (!unlocked) {
            graphics.fill(iconX + 1, iconY + 1, iconX + iconSize - 1,
                    iconY + iconSize - 1, 0x79091114);
        }
        // Names show at most two lines here; longer names are repeated in the scroll area.
        String shownName = WelveniaText.text(skillDisplayName(skill));
        var nameLines = font.split(Component.literal(shownName), Math.max(1, rightLimit - headerTextLeft));
        for (int line = 0; line < Math.min(2, nameLines.size()); line++) {
            graphics.text(font, nameLines.get(line), headerTextLeft,
                    iconY + 1 + line * 10, COLOR_TEXT, false);
        }
        // The header block is as tall as the icon or the shown name lines, whichever is taller. A
        // 27px icon with a two-line name gives max(27, 20) = 27.
        int visibleNameHeight = Math.max(iconSize, Math.min(2, nameLines.size()) * 10);

        y = iconY + visibleNameHeight + 3;
        String state = skillState(skill, equippedSlot);
        // Locked is rust; equipped and passive are jade; an unequipped active skill is subtext
        // grey.
        int stateColor = !unlocked ? RUST : equippedSlot > 0 ? JADE
                : active ? COLOR_SUBTEXT : JADE;
        graphics.fill(dx, y + 1, dx + 3, y + 8, stateColor);
        graphics.text(font, fitText(state, width - 7), dx + 7, y, stateColor, false);

        // If the state line leaves no room above the footer, scrolling is disabled and no body
        // text is laid out.
        int detailTop = y + 14;
        if (contentBottom <= detailTop) {
            scroll = 0;
            maxScroll = 0;
            return;
        }
        // The text width stays 6px short of the right edge, leaving room for the 2px scrollbar.
        int textWidth = Math.max(12, width - 6);
        int offset = 2;
        List<DetailText> lines = new ArrayList<>();

        // A name longer than the two header lines is repeated in full at the top of the scroll
        // content.
        if (nameLines.size() > 2) {
            offset = addText(lines, shownName,
                    COLOR_TEXT, textWidth, offset) + 3;
        }
        // Active skills list MP cost and cooldown. The cost comes from WelveniaBalance using
        // player and required levels. Cooldown ticks divide by 20 ticks per second, so 90 ticks
        // shows "4.5s". Locale.ROOT keeps the decimal point a dot.
        if (active) {
            int mpCost = WelveniaBalance.skillManaCost(skill.getMpCost(),
                    data.playerLevel(), skill.getRequiredLevel());
            String cooldown = String.format(Locale.ROOT, "%.1fs",
                    skill.getCooldownTicks() / 20.0D);
            offset = addText(lines, "MP  " + mpCost, 0xFF9BCBDA, textWidth, offset);
            offset = addText(lines, label("cd") + "  " + cooldown,
                    COLOR_TEXT, textWidth, offset) + 3;
        }
        offset = addText(lines, WelveniaText.text(skillDescription(skill)),
                COLOR_TEXT, textWidth, offset) + 5;
        offset = addText(lines, label("level") + "  Lv."
                + skill.getRequiredLevel(), COLOR_SUBTEXT, textWidth, offset);
        // Druid skills show a translated rank line that includes the rank 2 and rank 3 levels;
        // other jobs show only the numeral.
        String rankValue = skill.getJob() == Welvenia.Job.DRUID
                ? Component.translatable("ui.welvenia.druid.rank_progress",
                        roman(rank), skill.getRank2Level(),
                        skill.getRank3Level()).getString()
                : roman(rank);
        offset = addText(lines, label("rank") + "  " + rankValue,
                COLOR_SUBTEXT, textWidth, offset);
        if (active) {
            offset = addText(lines, label("weapon") + "  "
                    + WelveniaText.text(weaponName(skill.getWeaponRule())),
                    COLOR_SUBTEXT, textWidth, offset);
        }

        // The final offset is the content height. With content 180 and viewport 120, maxScroll is
        // 60, and a stored scroll of 80 is clamped to 60.
        int viewport = contentBottom - detailTop;
        maxScroll = Math.max(0, offset - viewport);
        scroll = Math.clamp(scroll, 0, maxScroll);
        graphics.fill(dx, detailTop - 3, rightLimit, detailTop - 2, 0xFF414D47);
        // The scissor clips partly visible lines to the viewport. Lines lying fully outside it are
        // skipped before drawing.
        graphics.enableScissor(dx, detailTop, rightLimit, contentBottom);
        for (DetailText line : lines) {
            int lineY = detailTop + line.offset - scroll;
            if (lineY + 10 <= detailTop || lineY >= contentBottom) {
                continue;
            }
            graphics.text(font, line.text, dx, lineY, line.color, false);
        }
        graphics.disableScissor();

        // The thumb height is viewport squared over content height, at least 6px. Its top moves
        // linearly with scroll. Viewport 120 and content 180 give an 80px thumb; scroll 30 of 60
        // puts it 40*30/60 = 20px down the track.
        if (maxScroll > 0) {
            int trackHeight = viewport;
            int thumbHeight = Math.min(trackHeight,
                    Math.max(6, trackHeight * trackHeight / Math.max(1, offset)));
            int thumbTop = detailTop + (trackHeight - thumbHeight)
                    * scroll / maxScroll;
            graphics.fill(rightLimit - 2, detailTop,
                    rightLimit, contentBottom, 0xFF35413D);
            graphics.fill(rightLimit - 2, thumbTop,
                    rightLimit, thumbTop + thumbHeight, COLOR_GOLD);
        }
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY,
                                 final double scrollX, final double scrollY) {
        PanelLayout layout = getPanelLayout();
        if (mouseX >= layout.detailX
                && mouseX < layout.left + layout.width - 9
                && mouseY >= layout.top + 48
                && mouseY < layout.footerY
                && maxScroll > 0 && scrollY != 0) {
            int step = (int) Math.copySign(
                    Math.max(1L, Math.round(Math.abs(scrollY) * 21.0D)), scrollY);
            scroll = Math.clamp(scroll - step, 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (OPEN_SKILL_BOOK.matches(event)) {
            onClose();
            return true;
        }
        // Key codes 267 and 266 move the detail text by 42px, twice a wheel step, clamped to the
        // scroll range.
        if (maxScroll > 0 && (event.key() == 267 || event.key() == 266)) {
            scroll = Math.clamp(scroll + (event.key() == 267 ? 42 : -42), 0, maxScroll);
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * The slot bar: a count of filled slots, then five slots, each with a key badge, an icon and
     * the skill name.
     */
    private void drawSlots(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY
    ) {
        PanelLayout layout = getPanelLayout();
        int equipped = 0;
        for (int slot = 1; slot <= 5; slot++) {
            if (WelveniaSkills.Skill.fromId(data.getSlotSkillId(slot)) != null) {
                equipped++;
            }
        }
        graphics.text(
                font,
                fitText(label("slots") + "   " + equipped + "/5", layout.width - 25),
                layout.left + 15,
                layout.footerY + 3,
                COLOR_GOLD,
                false
        );

        for (int slot = 1; slot <= 5; slot++) {
            Rect rect = getSlotRect(slot);
            WelveniaSkills.Skill skill =
                    WelveniaSkills.Skill.fromId(data.getSlotSkillId(slot));
            int sx = rect.x;
            int sy = rect.y;
            int sw = rect.width;
            int sh = rect.height;
            boolean hovered = isInside(mouseX, mouseY, sx, sy, sw, sh);
            // A slot is outlined in gold when it holds the selected skill.
            boolean selected = skill != null && skill.getId() == selectedSkillId;

            graphics.fill(sx, sy, sx + sw, sy + sh,
                    hovered ? 0xFF33423C : skill == null ? 0xFF1A2425 : 0xFF26332E);
            graphics.outline(sx, sy, sw, sh,
                    selected ? COLOR_GOLD : hovered ? JADE : skill == null ? 0xFF424C49 : 0xFF5B7566);
            String slotText = slotKey(slot);
            // The badge is a third of the slot, at least 10px, but no wider than its label plus 6
            // (at least 12). A 100px slot with a 6px label gives min(33, 12) = 12.
            int badgeWidth = Math.min(Math.max(10, sw / 3),
                    Math.max(12, font.width(slotText) + 6));
            int textY = sy + (sh - 8) / 2;
            graphics.fill(sx + 1, sy + 1, sx + badgeWidth, sy + sh - 1,
                    skill == null ? 0xFF303A38 : 0xFF37473E);
            graphics.text(font, fitText(slotText, badgeWidth - 3), sx + 3, textY,
                    skill == null ? COLOR_SUBTEXT : COLOR_GOLD, false);
            int iconX = sx + badgeWidth + 4;
            int maxIconWidth = Math.max(0, sx + sw - 3 - iconX);
            // Empty slots show the empty label, or a short dash when the label does not fit.
            if (skill == null) {
                String emptyText = label("empty");
                if (font.width(emptyText) <= maxIconWidth) {
                    graphics.text(font, emptyText, iconX, textY, COLOR_SUBTEXT, false);
                } else {
                    int dashWidth = Math.min(maxIconWidth, 5);
                    int dashLeft = iconX + Math.max(0, (maxIconWidth - dashWidth) / 2);
                    graphics.fill(dashLeft, textY + 4, dashLeft + dashWidth, textY + 5,
                            LOCKED);
                }
            } else {
                // The icon fits the slot height minus 4, up to 20px and the remaining width. The
                // name is drawn only when at least 22px remain after it.
                int iconSize = Math.min(Math.min(20, sh - 4), maxIconWidth);
                if (iconSize > 0) {
                    drawSkillIcon(graphics, skill, iconX, sy + (sh - iconSize) / 2, iconSize);
                }
                int textX = iconX + iconSize + 3;
                if (sx + sw - 4 - textX >= 22) {
                    graphics.text(font, fitText(skillDisplayName(skill), sx + sw - 4 - textX),
                            textX, textY, COLOR_TEXT, false);
                }
            }
        }
    }

    private boolean hasAdvancedTab() {
        return WelveniaAscensionSpec.hasJob(getJob());
    }

    /**
     * Base and advanced pages split the job's tree skills by whether the skill has an ascension
     * spec, keeping tree order.
     */
    private List<WelveniaSkills.Skill> pageSkills() {
        return getTreeSkills(getJob()).stream()
                .filter(skill -> advancedTab
                        == (WelveniaAscensionSpec.forId(skill.getId()) != null))
                .toList();
    }

    /**
     * The two tabs sit 16px above the tree, are 14px tall with a 4px gap, and their width is half
     * the tree clamped to 42..99. A 300px tree gives 99px tabs, with tab 1 at treeLeft+103.
     */
    private Rect skillTab(final PanelLayout layout, final int index) {
        int tabWidth = Math.min(99, Math.max(42, (layout.treeWidth - 4) / 2));
        return new Rect(layout.treeLeft + index * (tabWidth + 4),
                layout.treeTop - 16, tabWidth, 14);
    }

    /**
     * Lays out the current page top to bottom in tree order. The base page opens with one centered
     * row, then pairs. The advanced page uses pairs only. A pair row with a single node centers
     * it.
     */
    private List<SkillNode> buildNodes() {
        var visibleSkills = pageSkills();
        PanelLayout layout = getPanelLayout();
        ArrayList<SkillNode> nodes = new ArrayList<>();
        if (visibleSkills.isEmpty()) {
            return nodes;
        }

        int firstRowCount = advancedTab ? 0 : 1;
        // Ceiling of the remaining skills over two. Seven base skills give 1 + 3 = 4 rows with 1,
        // 2, 2, 2 nodes. Six give 1 + 3 rows with 1, 2, 2, 1, the last one centered.
        int pairRows = (visibleSkills.size() - firstRowCount + 1) / 2;
        int rowCount = firstRowCount + pairRows;
        boolean compactTree = layout.height < 330
                || layout.width < 600;
        // Rows share the tree height with 1px gaps. Each row is at least 8px and at most 20
        // (compact) or 28.
        int nodeHeight = Math.min(compactTree ? 20 : 28,
                Math.max(8, (layout.treeHeight - 2 - (rowCount - 1)) / rowCount));
        int horizontalPadding = layout.width < 460 ? 2 : 5;
        int gap = layout.width < 460 ? 4 : 12;
        // Two columns fill the tree width minus padding and the center gap, capped at 160 on the
        // advanced page and 136 on the base page, never below 12.
        int nodeWidth = Math.max(12, Math.min(advancedTab ? 160 : 136,
                (layout.treeWidth - horizontalPadding * 2 - gap) / 2));
        // Spacing spreads the rows so the last one ends near the tree bottom. A single row needs
        // no spacing.
        int rowSpacing = rowCount == 1 ? 0
                : Math.max(1, (layout.treeHeight - nodeHeight - 2) / (rowCount - 1));
        int visibleIndex = 0;
        for (int row = 0; row < rowCount; row++) {
            int nodesInRow = row == 0 && firstRowCount == 1
                    ? 1 : Math.min(2, visibleSkills.size() - visibleIndex);
            int y = layout.treeTop + 1 + row * rowSpacing;
            for (int column = 0; column < nodesInRow; column++) {
                int x = nodesInRow == 1
                        ? layout.treeLeft + (layout.treeWidth - nodeWidth) / 2
                        : column == 0 ? layout.treeLeft + horizontalPadding
                        : layout.treeLeft + layout.treeWidth - horizontalPadding - nodeWidth;
                nodes.add(new SkillNode(visibleSkills.get(visibleIndex++), x, y,
                        nodeWidth, nodeHeight, row));
            }
        }
        return nodes;
    }

    /**
     * Recomputed on every call from the current screen size. Example at 854x480: panel 790x404 at
     * (32, 38), not compact, detail width 226, detailX 584, footerY 385, tree at (50, 107) sized
     * 520x270.
     */
    private PanelLayout getPanelLayout() {
        int width = Math.min(790, this.width - 20);
        int height = Math.min(404, this.height - 18);
        int left = (this.width - width) / 2;
        int top = (this.height - height) / 2;
        // Compact mode applies when the panel is shorter than 330 or narrower than 600. It shrinks
        // the detail panel, margins and footer. buildNodes and getSlotRect repeat the same test.
        boolean compact = height < 330 || width < 600;
        int detailWidth = compact
                ? Math.min(160, Math.max(95, width * 2 / 5))
                : Math.min(226, Math.max(190, width / 3));

        int detailX = left + width - detailWidth - 12;
        int footerY = top + height - (compact ? 42 : 57);
        int treeLeft = left + (compact ? 12 : 18);
        int treeTop = top + (compact ? 66 : 69);
        int treeWidth = detailX - treeLeft - (compact ? 8 : 14);
        int treeHeight = footerY - treeTop - (compact ? 6 : 8);

        return new PanelLayout(
                left,
                top,
                width,
                height,
                detailX,
                footerY,
                treeLeft,
                treeTop,
                treeWidth,
                treeHeight
        );
    }

    /**
     * Five equal slots across the panel, with 20px side margins and four 6px gaps. A 790px panel
     * gives (790-40-24)/5 = 145px slots, and slot 3 starts at left+322.
     */
    private Rect getSlotRect(final int slot) {
        PanelLayout layout = getPanelLayout();
        int gap = 6;
        int width = (layout.width - 20 * 2 - gap * 4) / 5;
        int left = layout.left + 20 + (slot - 1) * (width + gap);
        boolean compact = layout.height < 330 || layout.width < 600;
        int top = layout.footerY + (compact ? 15 : 20);

        // Slot height is 16 on panels under 250 tall, 18 when compact, and 27 otherwise.
        return new Rect(left, top, width, layout.height < 250 ? 16 : compact ? 18 : 27);
    }

    /**
     * Skills with an ascension spec, and the listed druid and reaper groups, use the "<translation
     * key>.description" key. Other skills use fixed text, and unlisted ones get a generic passive
     * or active line.
     */
    private static String skillDescription(final WelveniaSkills.Skill skill) {
        if (WelveniaAscensionSpec.forId(skill.getId()) != null) {
            return Component.translatable(skill.getTranslationKey() + ".description")
                    .getString();
        }
        return switch (skill) {
            case WARRIOR_SLASH -> "전방을 빠르게 베어 가까운 적에게 물리 피해를 준다.";
            case WARRIOR_HEAVY_STRIKE -> "검에 힘을 실어 강하게 내려쳐 큰 피해와 넉백을 준다.";
            case WARRIOR_SWORD_MASTERY -> "검 장착 시 피해가 증가한다. II부터 치명타 확률, III에서 치명타 피해까지 강화된다.";
            case WARRIOR_DASH_SLASH -> "전방으로 빠르게 돌진하며 경로의 적을 베어낸다.";
            case WARRIOR_SPIN_SLASH -> "몸을 회전시키며 주변의 적을 한 번에 베어낸다.";
            case WARRIOR_VITALITY -> "최대 HP와 방어력이 증가한다. II에서는 두 수치가 한 단계 더 상승한다.";
            case WARRIOR_COMBO_SLASH -> "짧은 간격으로 세 번 연속 공격해 마지막 타격을 강화한다.";
            case WARRIOR_SWORD_WAVE -> "검끝에서 검기를 날려 전방의 적을 원거리에서 공격한다.";
            case WARRIOR_EARTH_SPLIT -> "지면을 강하게 내려쳐 전방으로 충격을 퍼뜨린다.";
            case WARRIOR_FIGHTING_SPIRIT -> "HP가 낮아질수록 공격력이 단계적으로 증가한다. 위기일수록 전사의 화력이 강해진다.";
            case WARRIOR_SHATTER -> "방어를 깨뜨리는 강력한 일격으로 높은 방어의 적을 압박한다.";
            case WARRIOR_STORM_COMBO -> "폭풍처럼 이어지는 연격으로 짧은 시간에 다수의 타격을 가한다.";
            case WARRIOR_FLASH -> "순식간에 전방을 가르며 지나가 경로의 적에게 치명적인 일격을 남긴다.";
            case MAGE_MAGIC_MASTERY -> "최대 MP와 마법 피해를 높인다. II부터 치명타 확률, III에서 치명타 피해까지 강화된다.";
            case MAGE_MANA_CIRCULATION -> "MP 자연 회복량이 증가한다. II에서는 회복량이 더 늘고 최대 MP도 추가로 증가한다.";
            case MAGE_OVERCHARGE -> "현재 MP 비율이 높을수록 모든 마법 피해가 증가한다. MP를 많이 남길수록 보너스가 커진다.";
            case ARCHER_POWER_SHOT -> "적중한 적에게 사냥 표식을 쌓는 궁수의 기본 사격이다. 표식은 최대 3개까지 중첩된다.";
            case ARCHER_RAPID_SHOT -> "한 대상을 빠르게 3연사한다. 마지막 화살이 강하며 전탄 적중 시 사냥 표식을 추가한다.";
            case ARCHER_ARCHERY_MASTERY -> "활 숙련도가 상승해 궁수 스킬의 기본 피해량이 단계적으로 증가한다.";
            case ARCHER_BACKSTEP_SHOT -> "사격과 동시에 뒤로 뛰어 거리를 벌린다. 적중 시 표식을 쌓고 다음 명중을 잠시 강화한다.";
            case ARCHER_PIERCING_ARROW -> "전방의 적들을 직선으로 관통한다. 표식이 있는 적에게는 방어 관통이 크게 증가한다.";
            case ARCHER_HAWK_EYE -> "사거리 감각이 향상되어 스킬 사거리가 늘고 먼 거리의 적에게 추가 피해를 준다.";
            case ARCHER_ARROW_RAIN -> "표식 대상을 우선 중심으로 잡아 여러 차례 화살비를 내린다. 표식이 많을수록 규모가 커진다.";
            case ARCHER_WEAKPOINT_SHOT -> "대상의 사냥 표식을 모두 소비해 약점을 꿰뚫는다. 표식 3개에서는 피해와 방어 관통이 크게 상승한다.";
            case ARCHER_BINDING_ARROW -> "표식 대상을 우선 추적해 이동을 강하게 제한하고 사냥 표식을 하나 더 쌓는다.";
            case ARCHER_HUNTER_FOCUS -> "활을 든 채 움직임을 멈추면 집중이 쌓인다. 1초와 2초 구간에서 궁수 스킬 피해가 단계적으로 강화된다.";
            case ARCHER_SNIPE -> "짧게 조준한 뒤 초장거리 한 발을 발사한다. 거리, 집중 단계, 소비한 표식 수에 따라 위력이 증가한다.";
            case ARCHER_STORM_SHOT -> "한 번의 폭발 피해가 아니라 여러 차례의 연속 사격을 전방에 퍼붓는다. 마지막 사격은 표식을 남긴다.";
            case ARCHER_UNERRING_ARROW -> "사냥 표식 대상을 최우선으로 추적하는 최종 화살이다. 표식 3개를 소비하면 피해와 방어 관통이 극대화된다.";
            case ROGUE_QUICK_SLASH -> "빠르게 한 번 베고 암살 표식을 쌓는다. 짧은 시간 안에 다시 사용하면 반대 방향의 연계 베기가 강화된다.";
            case ROGUE_DOUBLE_SLASH -> "서로 교차하는 두 번의 단검 베기. 후방에서 적중하면 암살 표식을 더 빠르게 쌓는다.";
            case ROGUE_DAGGER_MASTERY -> "단검 피해와 치명타 성능, 공격 속도를 단계적으로 높이는 도적의 핵심 숙련 패시브다.";
            case ROGUE_SHADOW_MOVEMENT -> "바라보는 방향으로 그림자처럼 순간 이동한다. 짧은 확정 회피와 다음 공격 강화 효과를 얻는다.";
            case ROGUE_AMBUSH -> "표식 대상을 우선 추적해 등 뒤로 파고든 뒤 강하게 베고 암살 표식 2개를 남긴다.";
            case ROGUE_AGILITY -> "이동 속도가 상승하고 적의 공격을 확률적으로 완전히 회피한다. II에서는 이동과 회피 능력이 더 강화된다.";
            case ROGUE_BLADE_FLURRY -> "주변을 빠르게 회전하며 여러 번 베어 다수의 적을 압박한다. 주 대상에는 암살 표식을 남긴다.";
            case ROGUE_VITAL_STRIKE -> "대상의 암살 표식을 모두 소비해 급소를 찌른다. 표식이 많을수록 피해·치명타·방어 관통이 크게 증가한다.";
            case ROGUE_SMOKE -> "연막을 펼쳐 적의 시선을 끊고 잠시 모습을 감춘다. 이동 속도와 회피 기회를 얻고 다음 공격이 강화된다.";
            case ROGUE_ASSASSIN_SENSE -> "적의 뒤를 잡거나 체력이 낮은 적을 공격할 때 치명타 성능이 크게 증가하며 표식 대상의 존재를 감지한다.";
            case ROGUE_SHADOW_ASSAULT -> "전방의 적들을 최대 4명까지 그림자 궤적으로 연속 습격하며 마지막 일격을 강화한다.";
            case ROGUE_SHADOW_FLURRY -> "한 대상을 중심으로 위치를 계속 바꾸며 6회의 그림자 연격을 가하고 마지막에 교차 베기를 남긴다.";
            case ROGUE_ASSASSINATION -> "표식 대상을 우선 지정해 잠시 자취를 감춘 뒤 등 뒤에서 처형한다. 암살 표식 3개에서 위력이 극대화된다.";
            case HEALER_HEAL -> "조준한 부상 아군을 우선 치유하며 대상이 없으면 자신을 회복한다. II에서 회복량이 크게 증가한다.";
            case HEALER_HOLY_LIGHT -> "정확히 조준한 부상 아군에게는 회복 광선, 적에게는 신성 피해를 주는 빛으로 작동한다. II에서 위력이 증가한다.";
            case HEALER_DIVINE_MASTERY -> "모든 회복·보호 효과와 신성 공격의 위력을 단계적으로 높이는 힐러의 핵심 숙련 패시브다.";
            case HEALER_SHIELD -> "조준한 아군 또는 자신에게 흡수 보호막을 부여하고 일정 시간 받는 피해까지 감소시킨다. II에서 보호 성능이 강화된다.";
            case HEALER_AREA_HEAL -> "주변 아군 전체에 즉시 치유 파동을 퍼뜨린다. II에서는 범위와 회복량이 함께 증가한다.";
            case HEALER_BLESSING -> "주변 아군을 축복해 일정 시간 가하는 스킬 피해를 높이고 받는 피해를 줄인다. II에서는 효과와 지속시간이 강화된다.";
            case HEALER_CLEANSE -> "조준한 아군 또는 자신의 상태 효과를 정화하고 체력을 회복한다. II에서는 추가 보호막까지 얻는다.";
            case HEALER_HEALING_FIELD -> "현재 위치에 8초 동안 유지되는 치유의 영역을 펼쳐 안에 있는 아군을 주기적으로 회복한다.";
            case HEALER_JUDGEMENT_LIGHT -> "조준한 적 또는 전방 지점에 표식을 새긴 뒤 잠시 후 거대한 빛기둥을 내려 적을 심판하고 범위 안 아군을 회복한다.";
            case HEALER_SAVING_HAND -> "주변 아군이 치명적인 피해를 받을 때 자동으로 한 번 살려내는 패시브다. 발동 후 긴 재사용 대기시간이 있다.";
            case HEALER_SANCTUARY -> "10초 동안 성역을 펼쳐 내부 아군을 지속 치유하고 보호하며 적에게는 주기적인 신성 피해를 준다.";
            case HEALER_LIFE_PRAYER -> "짧은 기도를 올린 뒤 넓은 범위의 아군을 크게 치유하고 보호막을 부여하는 강력한 파티 회복기다.";
            case HEALER_RESURRECTION -> "조준한 아군 또는 자신에게 60초 동안 부활의 인장을 새긴다. 치명적인 피해를 받으면 인장을 소비해 즉시 생존한다.";
            case DRUID_THORN_VINE, DRUID_NATURE_HEAL, DRUID_ROOT, DRUID_WOLF_FORM,
                    DRUID_ANCIENT_TREE, DRUID_BEAR_FORM, DRUID_TIGER_FORM,
                    DRUID_WILD_INCARNATION -> Component.translatable(
                    skill.getTranslationKey() + ".description").getString();
            case UNDERTAKER_FUNERAL_SCYTHE -> "죽음의 기운으로 장송 낫을 만들어 전방을 크게 베어 여러 적에게 사령 마법 피해를 주고 밀쳐낸다.";
            case UNDERTAKER_TOMBSTONE -> "전방 지점에 실제 묘비를 세워 주변 적에게 피해를 주고 무덤의 기운으로 이동 속도를 낮춘다.";
            case UNDERTAKER_COFFIN_CHAIN -> "조준한 적을 관과 원혼의 손으로 가둬 강한 피해를 주고 잠시 움직이지 못할 정도로 크게 둔화시킨다.";
            case UNDERTAKER_FUNERAL_BELL -> "머리 위에 장례 종을 불러 울린다. 넓은 범위의 적에게 사령 피해와 강한 둔화를 주며 혼령을 드러낸다.";
            case WRAITH_FORM -> "몸을 망령처럼 흐리게 만들어 전방으로 순간 이동하고 지나간 적을 스친다. 잠시 투명화와 이동 속도 증가를 얻는다.";
            case WRAITH_SOUL_BOLT -> "조준한 적에게 실체형 혼령탄을 연속으로 보내 강한 사령 마법 피해를 주고 짧게 둔화시킨다.";
            case WRAITH_GHOST_HANDS -> "전방 지면에서 여러 원혼의 손을 솟아오르게 해 범위 안 적을 붙잡고 강한 둔화와 피해를 준다.";
            case WRAITH_SOUL_REAP -> "거대한 사령 낫으로 전방의 영혼을 한 번에 베어 수확한다. 맞힌 적 수에 따라 자신의 생명력을 회복한다.";
            case NECROMANCER_RAISE_BONES -> "최근 30초 안에 직접 처치한 적의 사령을 귀속한다. 사령 정수 1개를 소비하며 최대 12체까지 군단에 영구 저장된다.";
            case NECROMANCER_CORPSE_EXPLOSION -> "사령 정수 1개와 최근 처치한 적의 시체 흔적을 소비해 그 위치를 폭발시켜 큰 범위 피해와 넉백을 준다.";
            case NECROMANCER_LIFE_DRAIN -> "조준한 적과 영혼의 연결을 만들고 3초 동안 생명력을 반복 흡수해 피해를 주는 동시에 자신을 회복한다.";
            case NECROMANCER_ARMY_OF_DEAD -> "사령 정수 3개를 소비해 저장한 사령 병사 중 최대 5체를 소환한다. 병사는 플레이어를 따라다니며 주변 적을 자동 추적·공격하고, 다시 사용하면 군단을 회수한다.";
            case NECROMANCER_DEATH_DOMINION -> "죽음의 의식진을 펼친다. 저장 군단이 있다면 자동 소환하고 12초 동안 사령 병사의 공격력·공격 속도·추격 속도를 강화하며 주변 적의 생명을 흡수한다.";
            case SOUL_EATER_DEVOUR -> "주변에 남은 영혼 잔재를 자신에게 끌어당겨 포식한다. 잔재가 없으면 저장 영혼 하나를 삼켜 체력과 MP를 회복한다.";
            case SOUL_EATER_SOUL_SHARD -> "저장 영혼 1개를 날카로운 파편으로 압축해 전방 적에게 발사한다. 실체형 영혼 파편이 목표까지 이어진다.";
            case SOUL_EATER_HUNGRY_STEP -> "굶주린 영혼의 힘으로 전방에 도약하며 경로의 적을 찢는다. 영혼 파편 잔상이 이동 경로에 남는다.";
            case SOUL_EATER_ENDLESS_HUNGER -> "저장 영혼을 최대 3개 포식해 즉시 회복하고 이동 속도·공격력·흡수 보호막을 얻는다.";
            case SOUL_BINDER_SOUL_CHAIN -> "저장 영혼 1개를 사슬로 바꾸어 적의 영혼을 묶는다. 피해를 주고 강한 둔화로 이동을 봉쇄한다.";
            case SOUL_BINDER_SOUL_PRISON -> "저장 영혼 2개로 전방에 영혼 감옥을 세운다. 사슬 기둥 안의 적을 약화하고 움직임을 크게 제한한다.";
            case SOUL_BINDER_BOUND_SPIRIT -> "저장 영혼 2개를 속박된 영체로 만들어 곁에 둔다. 일정 시간 주변 적을 자동으로 찾아 영혼탄을 발사한다.";
            case SOUL_BINDER_SOUL_COLLECTION -> "넓은 범위의 영혼 잔재를 한꺼번에 자신에게 회수한다. 소울바인더의 저장 능력을 가장 직접적으로 사용하는 기술이다.";
            case SOUL_REAPER_CRESCENT, SOUL_REAPER_SOUL_BURST,
                    SOUL_REAPER_DEATH_MARK, SOUL_REAPER_PROCESSION,
                    SOUL_REAPER_FINAL_HARVEST -> Component.translatable(
                    skill.getTranslationKey() + ".description").getString();
            default -> skill.getType() == WelveniaSkills.SkillType.PASSIVE
                    ? "레벨 조건을 달성하면 자동으로 적용되는 직업 패시브 스킬이다."
                    : "현재 직업의 액티브 스킬이다. 스킬을 선택한 뒤 아래 슬롯에 장착할 수 있다.";
        };
    }
    /**
     * Resolved from the snapshot on each call, so all checks use the job in the current data.
     */
    private Welvenia.Job getJob() {
        return Welvenia.Job.fromId(data.jobId());
    }

    /**
     * This order, required level then id, drives node placement, the init fallback and tab
     * switching. Upgrade-type skills never appear.
     */
    private static List<WelveniaSkills.Skill> getTreeSkills(final Welvenia.Job job) {
        return Arrays.stream(WelveniaSkills.Skill.values())
                .filter(skill -> WelveniaSkills.canJobUseSkill(job, skill))
                .filter(skill -> skill.getType()
                        != WelveniaSkills.SkillType.UPGRADE)
                .sorted(Comparator
                        .comparingInt(WelveniaSkills.Skill::getRequiredLevel)
                        .thenComparingInt(WelveniaSkills.Skill::getId))
                .toList();
    }

    /**
     * Returns the lowest slot holding the id, or 0 if none holds it.
     */
    private int findSlotForSkill(final int skillId) {
        for (int slot = 1; slot <= 5; slot++) {
            if (data.getSlotSkillId(slot) == skillId) {
                return slot;
            }
        }

        return 0;
    }

    /**
     * Uses the translation only when the current language defines the key, so a missing key never
     * shows a raw key string.
     */
    private static String skillDisplayName(final WelveniaSkills.Skill skill) {
        return Language.getInstance().has(skill.getTranslationKey())
                ? Component.translatable(skill.getTranslationKey()).getString()
                : WelveniaText.text(skill.getDisplayName());
    }

    /**
     * Mostly fixed job names; only the druid name is translated. Unlisted jobs get a default
     * label.
     */
    private static String jobName(final Welvenia.Job job) {
        return switch (job) {
            case WARRIOR -> "전사";
            case MAGE -> "마법사";
            case ARCHER -> "궁수";
            case ROGUE -> "도적";
            case HEALER -> "힐러";
            case DRUID -> Component.translatable("job.welvenia.druid").getString();
            case UNDERTAKER -> "장의사";
            case WRAITH -> "망령";
            case NECROMANCER -> "네크로맨서";
            case SOUL_EATER -> "소울이터";
            case SOUL_BINDER -> "소울바인더";
            case SOUL_REAPER -> "소울리퍼";
            default -> "무직";
        };
    }

    /**
     * Accent used for the logo stripe, the job badge edge and the selected tab underline.
     */
    private static int jobAccent(final Welvenia.Job job) {
        return switch (job) {
            case WARRIOR -> 0xFFD7A84D;
            case MAGE -> 0xFF9B82E8;
            case ARCHER -> 0xFF6FC78C;
            case ROGUE -> 0xFFC7789D;
            case HEALER -> 0xFFE0D08B;
            case DRUID -> 0xFF77D08A;
            case UNDERTAKER -> 0xFF8EA67B;
            case WRAITH -> 0xFF72B8B7;
            case NECROMANCER -> 0xFF9E73D8;
            case SOUL_EATER -> 0xFF62D8CF;
            case SOUL_BINDER -> 0xFF879AF2;
            case SOUL_REAPER -> 0xFFD47AE8;
            default -> 0xFF9EA8B7;
        };
    }

    private static String weaponName(final WelveniaSkills.WeaponRule rule) {
        return switch (rule) {
            case SWORD -> "검 / 바닐라 무기";
            case DAGGER -> "단검 / 바닐라 무기";
            case BOW -> "활 / 바닐라 무기";
            case MAGE_STAFF -> "지팡이 / 무기·막대";
            case HEALER_STAFF -> "성직봉 / 무기·막대";
            default -> "제한 없음";
        };
    }

    /**
     * Ascension skills use a texture named by command name in the ascension folder. Others use a
     * job folder plus a fixed file name, and several jobs share a folder. ARCHER_SNIPE resolves to
     * welvenia:textures/gui/skills/archer/snipe.png. An unmapped job or skill returns null.
     */
    public static Identifier skillIcon(final WelveniaSkills.Skill skill) {
        if (WelveniaAscensionSpec.forId(skill.getId()) != null) {
            return Identifier.fromNamespaceAndPath(
                    "welvenia",
                    "textures/gui/skills/ascension/" + skill.getCommandName() + ".png"
            );
        }
        String folder = switch (skill.getJob()) {
            case WARRIOR -> "warrior";
            case MAGE -> "mage";
            case ARCHER -> "archer";
            case ROGUE -> "rogue";
            case HEALER -> "healer";
            case DRUID -> "druid";
            case UNDERTAKER, WRAITH, NECROMANCER -> "necromancer";
            case SOUL_EATER, SOUL_BINDER, SOUL_REAPER -> "soulbinder";
            default -> null;
        };
        String name = switch (skill) {
            case WARRIOR_SLASH -> "slash";
            case WARRIOR_HEAVY_STRIKE -> "heavy_strike";
            case WARRIOR_SWORD_MASTERY -> "sword_mastery";
            case WARRIOR_DASH_SLASH -> "dash_slash";
            case WARRIOR_SPIN_SLASH -> "spin_slash";
            case WARRIOR_VITALITY -> "warrior_vitality";
            case WARRIOR_COMBO_SLASH -> "combo_slash";
            case WARRIOR_SWORD_WAVE -> "sword_wave";
            case WARRIOR_EARTH_SPLIT -> "earth_split";
            case WARRIOR_FIGHTING_SPIRIT -> "fighting_spirit";
            case WARRIOR_SHATTER -> "shatter";
            case WARRIOR_STORM_COMBO -> "storm_combo";
            case WARRIOR_FLASH -> "flash";
            case MAGE_MAGIC_MASTERY -> "magic_mastery";
            case MAGE_MANA_CIRCULATION -> "mana_circulation";
            case MAGE_OVERCHARGE -> "overcharge";
            case ARCHER_POWER_SHOT -> "power_shot";
            case ARCHER_RAPID_SHOT -> "rapid_shot";
            case ARCHER_ARCHERY_MASTERY -> "archery_mastery";
            case ARCHER_BACKSTEP_SHOT -> "backstep_shot";
            case ARCHER_PIERCING_ARROW -> "piercing_arrow";
            case ARCHER_HAWK_EYE -> "hawk_eye";
            case ARCHER_ARROW_RAIN -> "arrow_rain";
            case ARCHER_WEAKPOINT_SHOT -> "weakpoint_shot";
            case ARCHER_BINDING_ARROW -> "binding_arrow";
            case ARCHER_HUNTER_FOCUS -> "hunter_focus";
            case ARCHER_SNIPE -> "snipe";
            case ARCHER_STORM_SHOT -> "storm_shot";
            case ARCHER_UNERRING_ARROW -> "unerring_arrow";
            case ROGUE_QUICK_SLASH -> "quick_slash";
            case ROGUE_DOUBLE_SLASH -> "double_slash";
            case ROGUE_DAGGER_MASTERY -> "dagger_mastery";
            case ROGUE_SHADOW_MOVEMENT -> "shadow_movement";
            case ROGUE_AMBUSH -> "ambush";
            case ROGUE_AGILITY -> "agility";
            case ROGUE_BLADE_FLURRY -> "blade_flurry";
            case ROGUE_VITAL_STRIKE -> "vital_strike";
            case ROGUE_SMOKE -> "smoke";
            case ROGUE_ASSASSIN_SENSE -> "assassin_sense";
            case ROGUE_SHADOW_ASSAULT -> "shadow_assault";
            case ROGUE_SHADOW_FLURRY -> "shadow_flurry";
            case ROGUE_ASSASSINATION -> "assassination";
            case HEALER_HEAL -> "heal";
            case HEALER_HOLY_LIGHT -> "holy_light";
            case HEALER_DIVINE_MASTERY -> "divine_mastery";
            case HEALER_SHIELD -> "shield";
            case HEALER_AREA_HEAL -> "area_heal";
            case HEALER_BLESSING -> "blessing";
            case HEALER_CLEANSE -> "cleanse";
            case HEALER_HEALING_FIELD -> "healing_field";
            case HEALER_JUDGEMENT_LIGHT -> "judgement_light";
            case HEALER_SAVING_HAND -> "saving_hand";
            case HEALER_SANCTUARY -> "sanctuary";
            case HEALER_LIFE_PRAYER -> "life_prayer";
            case HEALER_RESURRECTION -> "resurrection";
            case DRUID_THORN_VINE -> "thorn_vine";
            case DRUID_NATURE_HEAL -> "nature_heal";
            case DRUID_ROOT -> "root";
            case DRUID_WOLF_FORM -> "wolf_form";
            case DRUID_ANCIENT_TREE -> "ancient_tree";
            case DRUID_BEAR_FORM -> "bear_form";
            case DRUID_TIGER_FORM -> "tiger_form";
            case DRUID_WILD_INCARNATION -> "wild_incarnation";
            case UNDERTAKER_FUNERAL_SCYTHE -> "funeral_scythe";
            case UNDERTAKER_TOMBSTONE -> "tombstone";
            case UNDERTAKER_COFFIN_CHAIN -> "coffin_chain";
            case UNDERTAKER_FUNERAL_BELL -> "funeral_bell";
            case WRAITH_FORM -> "wraith_form";
            case WRAITH_SOUL_BOLT -> "soul_bolt";
            case WRAITH_GHOST_HANDS -> "ghost_hands";
            case WRAITH_SOUL_REAP -> "soul_reap";
            case NECROMANCER_RAISE_BONES -> "raise_bones";
            case NECROMANCER_CORPSE_EXPLOSION -> "corpse_explosion";
            case NECROMANCER_LIFE_DRAIN -> "life_drain";
            case NECROMANCER_ARMY_OF_DEAD -> "army_of_dead";
            case NECROMANCER_DEATH_DOMINION -> "death_dominion";
            case SOUL_EATER_DEVOUR -> "soul_devour";
            case SOUL_EATER_SOUL_SHARD -> "soul_shard";
            case SOUL_EATER_HUNGRY_STEP -> "hungry_step";
            case SOUL_EATER_ENDLESS_HUNGER -> "endless_hunger";
            case SOUL_BINDER_SOUL_CHAIN -> "soul_chain";
            case SOUL_BINDER_SOUL_PRISON -> "soul_prison";
            case SOUL_BINDER_BOUND_SPIRIT -> "bound_spirit";
            case SOUL_BINDER_SOUL_COLLECTION -> "soul_collection";
            case SOUL_REAPER_CRESCENT -> "reaper_crescent";
            case SOUL_REAPER_SOUL_BURST -> "soul_burst";
            case SOUL_REAPER_DEATH_MARK -> "death_mark";
            case SOUL_REAPER_PROCESSION -> "soul_procession";
            case SOUL_REAPER_FINAL_HARVEST -> "final_harvest";
            case MAGE_MAGIC_BOLT -> "magic_bolt";
            case MAGE_FIREBALL -> "fireball";
            case MAGE_ICE_ARROW -> "ice_arrow";
            case MAGE_LIGHTNING -> "lightning";
            case MAGE_FIRE_BURST -> "fire_burst";
            case MAGE_CHAIN_LIGHTNING -> "chain_lightning";
            case MAGE_FREEZING_FIELD -> "freezing_field";
            case MAGE_MANA_RAMPAGE -> "mana_rampage";
            case MAGE_METEOR -> "meteor";
            case MAGE_ELEMENTAL_RAMPAGE -> "elemental_rampage";
            default -> null;
        };
        if (folder == null || name == null) {
            return null;
        }
        return Identifier.fromNamespaceAndPath(
                "welvenia",
                "textures/gui/skills/" + folder + "/" + name + ".png"
        );
    }

    /**
     * Draws nothing for a null icon. Otherwise it scales the 64px texture into the given square:
     * size 20 gives scale 0.3125. Push and pop keep the transform from leaking into later draws.
     */
    private static void drawSkillIcon(
            final GuiGraphicsExtractor graphics,
            final WelveniaSkills.Skill skill,
            final int x,
            final int y,
            final int size
    ) {
        Identifier icon = skillIcon(skill);
        if (icon == null) {
            return;
        }

        float scale = size / (float) SKILL_ICON_TEXTURE_SIZE;
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                icon,
                0,
                0,
                0.0F,
                0.0F,
                SKILL_ICON_TEXTURE_SIZE,
                SKILL_ICON_TEXTURE_SIZE,
                SKILL_ICON_TEXTURE_SIZE,
                SKILL_ICON_TEXTURE_SIZE
        );
        graphics.pose().popMatrix();
    }

    /**
     * Returns the text unchanged if it fits. If not, it removes one character at a time from the
     * end until the prefix plus "..." fits, measuring each length. It returns "" for empty input,
     * a width of 0 or less, or a width too small for the ellipsis alone.
     */
    private String fitText(final String text, final int width) {
        String safeText = WelveniaText.text(text);
        if (safeText == null || safeText.isEmpty() || width <= 0) {
            return "";
        }
        if (font.width(WelveniaText.text(safeText)) <= width) {
            return safeText;
        }
        String ellipsis = "...";
        if (font.width(WelveniaText.text(ellipsis)) >= width) {
            return "";
        }

        int length = safeText.length();
        while (length > 0
                && font.width(WelveniaText.text(safeText.substring(0, length) + ellipsis)) > width) {
            length--;
        }

        return safeText.substring(0, Math.max(0, length)) + ellipsis;
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean isInside(
            final double mouseX,
            final double mouseY,
            final int x,
            final int y,
            final int width,
            final int height
    ) {
        return mouseX >= x
                && mouseX < x + width
                && mouseY >= y
                && mouseY < y + height;
    }

    /**
     * All nodes in a row share y and height, so the first node gives the row center. An empty list
     * yields 0.
     */
    private static int rowCenterY(final List<SkillNode> rowNodes) {
        if (rowNodes.isEmpty()) {
            return 0;
        }
        SkillNode node = rowNodes.getFirst();
        return node.y + node.height / 2;
    }

    /**
     * False keeps the game running while the book is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The node's pixel rectangle plus its row index, which drawTreeLines uses to group nodes.
     */
    private record SkillNode(
            WelveniaSkills.Skill skill,
            int x,
            int y,
            int width,
            int height,
            int row
    ) {}

    /**
     * Absolute screen coordinates for the panel and its tree, detail and footer regions.
     */
    private record PanelLayout(
            int left,
            int top,
            int width,
            int height,
            int detailX,
            int footerY,
            int treeLeft,
            int treeTop,
            int treeWidth,
            int treeHeight
    ) {}

    private record Rect(int x, int y, int width, int height) {}
}
