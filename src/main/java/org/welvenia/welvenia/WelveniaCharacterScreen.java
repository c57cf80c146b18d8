/*
 * Draws a client-side character sheet and sends stat-allocation, skill-book and army requests to
 * the server. A J key mapping, registered through RegisterKeyMappingsEvent, is polled on every
 * client tick and toggles the screen while a player and level exist. On each frame and each click,
 * getLayout rebuilds the frame and five panel rectangles from the window size. The background pass
 * draws the frame and panel insets, and the render pass fills them with values read from
 * WelveniaClient. mouseClicked reuses the same rect helpers for hit-testing, so what is drawn and
 * what can be clicked stay aligned. The investment box is the only per-screen state, and its
 * number caps how many points each +/- click moves.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaCharacterScreen extends Screen {
    /**
     * Polled by onClientTick through consumeClick; presses only reach it after registerKeyMappings
     * has added it.
     */
    private static final KeyMapping OPEN_CHARACTER = new KeyMapping(
            "key.welvenia.character",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_J,
            KeyMapping.Category.MISC
    );

    /**
     * ARGB palette; the leading FF byte makes each colour fully opaque for fill and text calls.
     */
    private static final int COLOR_DEEP = 0xFF131B1B;
    private static final int COLOR_GOLD = 0xFFD8B77B;
    private static final int COLOR_TEXT = 0xFFEEEAE0;
    private static final int COLOR_SUBTEXT = 0xFFACBAB1;
    private static final int JADE = 0xFF9BD2B9;
    private static final int ROW = 0xFF1C2629;
    private static final int ROW_ALT = 0xFF202C2E;
    private static final int RULE = 0xFF50594F;

    /**
     * Created in init and read back there, so its text survives a rebuild; it is null until the
     * first init, and parseInvestAmount treats that as 1.
     */
    private EditBox investAmountBox;

    /**
     * The screen owns its investment box, which is rebuilt in init; every other value shown is
     * read from WelveniaClient on each frame.
     */
    public WelveniaCharacterScreen() {
        super(WelveniaText.component("WELVENIA CHARACTER"));
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the window is resized, so the old box's text is carried into a new
        // box placed at the new layout position; the first call starts from "1".
        String previousValue = investAmountBox != null ? investAmountBox.getValue() : "1";
        Rect investRect = getInvestAmountRect(getLayout());
        investAmountBox = new EditBox(font, investRect.x(), investRect.y(), investRect.width(), investRect.height(), WelveniaText.component("투자량"));
        // Five digits keep the typed number within 99999, the upper clamp in parseInvestAmount.
        investAmountBox.setMaxLength(5);
        // Strips every non-digit on each edit, so typing "1a2" leaves "12". A value that is
        // already filtered compares equal, so setValue is not called again and the responder
        // cannot loop.
        investAmountBox.setResponder(value -> {
            String filtered = value.replaceAll("[^0-9]", "");
            if (!value.equals(filtered)) {
                investAmountBox.setValue(filtered);
            }
        });
        // A blank carried-over value, such as a box the user cleared, falls back to "1".
        investAmountBox.setValue(previousValue != null && !previousValue.isBlank() ? previousValue : "1");
        addRenderableWidget(investAmountBox);
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_CHARACTER);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // consumeClick drains queued presses one at a time, so two presses in one tick open and
        // then close the screen. Presses made without a player or level are drained and dropped.
        while (OPEN_CHARACTER.consumeClick()) {
            if (minecraft.player == null || minecraft.level == null) {
                continue;
            }
            // The key closes only this screen, and opens it only when no screen is shown, so it
            // never replaces another open screen.
            if (minecraft.gui.screen() instanceof WelveniaCharacterScreen) {
                minecraft.gui.setScreen(null);
            } else if (minecraft.gui.screen() == null) {
                minecraft.gui.setScreen(new WelveniaCharacterScreen());
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button (0) is handled here; other buttons, and clicks outside every hit
        // zone, fall through to the superclass, which routes them to widgets such as the
        // investment box.
        if (event.button() == 0) {
            double mouseX = event.x();
            double mouseY = event.y();
            Layout layout = getLayout();
            Rect close = getCloseRect(layout);
            if (inside(mouseX, mouseY, close.x(), close.y(), close.width(), close.height())) {
                onClose();
                return true;
            }
            // Tab 2 does not switch screens locally; it sends SkillBookRequestPayload(1) to the
            // server. Tabs 1 and 3 have no branch, so clicks on them fall through.
            Rect characterTab = getTabRect(layout, 2);
            if (inside(mouseX, mouseY, characterTab.x(), characterTab.y(), characterTab.width(), characterTab.height())) {
                ClientPacketDistributor.sendToServer(new WelveniaSkills.SkillBookRequestPayload(1));
                return true;
            }
            // Tab 4 swallows the click for every job, but only a necromancer sends the army
            // request, matching the enabled state drawTabs gives it.
            Rect armyTab = getTabRect(layout, 4);
            if (inside(mouseX, mouseY, armyTab.x(), armyTab.y(), armyTab.width(), armyTab.height())) {
                if (WelveniaClient.getHudJobId() == Welvenia.Job.NECROMANCER.getId()) {
                    ClientPacketDistributor.sendToServer(new WelveniaSkills.ArmyRequestPayload(1));
                }
                return true;
            }
            // Both buttons of each of the five rows are tested. Each branch returns true even when
            // nothing is sent, so a click on a disabled button never reaches the superclass.
            for (int index = 0; index < 5; index++) {
                Rect minus = getStatButtonRect(layout, index, false);
                Rect plus = getStatButtonRect(layout, index, true);
                if (inside(mouseX, mouseY, plus.x(), plus.y(), plus.width(), plus.height())) {
                    if (WelveniaClient.getHudStatPoints() > 0) {
                        // Sends the typed amount capped by the available points: with 3 SP and
                        // "10" typed, 3 is sent.
                        sendStatAdjust(index, Math.min(parseInvestAmount(), WelveniaClient.getHudStatPoints()));
                    }
                    return true;
                }
                if (inside(mouseX, mouseY, minus.x(), minus.y(), minus.width(), minus.height())) {
                    if (getAllocatedAmount(index) > 0) {
                        // A removal is sent as a negative amount, capped by the points above the
                        // level base. At level 3 the base is 7, so a value of 12 has 5 allocated,
                        // and typing 10 sends -5.
                        sendStatAdjust(index, -Math.min(parseInvestAmount(), getAllocatedAmount(index)));
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private static void sendStatAdjust(int index, int amount) {
        ClientPacketDistributor.sendToServer(new WelveniaHudSync.StatAdjustPayload(index, amount));
    }

    /**
     * Always returns 1 to 99999. A null box, blank text or text that does not parse all give 1, so
     * a click never sends 0.
     */
    private int parseInvestAmount() {
        if (investAmountBox == null) {
            return 1;
        }
        String value = investAmountBox.getValue();
        if (value == null || value.isBlank()) {
            return 1;
        }
        try {
            return Math.max(1, Math.min(99999, Integer.parseInt(value)));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Draws only the static chrome: a dimmed backdrop, the outer frame, a header strip behind the
     * tabs, and an inset for each of the five panel rects.
     */
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(gui);
        Layout layout = getLayout();
        WelveniaPixelUi.frame(gui, layout.left(), layout.top(), layout.width(), layout.height());
        // The header strip ends 33 px (compact) or 41 px below the frame top, covering the tab
        // row, which is 24 or 30 px tall.
        gui.fill(layout.left() + 5, layout.top() + 5, layout.left() + layout.width() - 5, layout.top() + (layout.height() < 340 ? 33 : 41), 0xF0131822);
        panel(gui, layout.profile().x(), layout.profile().y(), layout.profile().width(), layout.profile().height());
        panel(gui, layout.basic().x(), layout.basic().y(), layout.basic().width(), layout.basic().height());
        panel(gui, layout.ability().x(), layout.ability().y(), layout.ability().width(), layout.ability().height());
        panel(gui, layout.combat().x(), layout.combat().y(), layout.combat().width(), layout.combat().height());
        panel(gui, layout.resource().x(), layout.resource().y(), layout.resource().width(), layout.resource().height());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // The layout is recomputed each frame rather than cached, so after a resize it still
        // matches the rectangles mouseClicked tests.
        Layout layout = getLayout();
        // The job accent tints the portrait marks, the job name, the diamond emblem and any stat
        // bar without a fixed colour.
        int accent = WelveniaClient.getJobAccentColor(WelveniaClient.getHudJobId());
        drawTabs(gui, layout, mouseX, mouseY, accent);
        drawProfile(gui, layout, accent);
        drawBasicStats(gui, layout);
        drawAbilityPanel(gui, layout, mouseX, mouseY, accent);
        drawCombatPanel(gui, layout, accent);
        drawResourcePanel(gui, layout, accent);

        Rect profile = layout.profile();
        Rect resource = layout.resource();
        // The job tooltip zone follows the portrait: min(profile width / 3, 70) + 2 wide and the
        // profile height minus 32 tall, never under 8.
        if (inside(mouseX, mouseY, profile.x() + 7, profile.y() + 19, Math.min(profile.width() / 3, 70) + 2, Math.max(8, profile.height() - 32))) {
            Welvenia.Job job = Welvenia.Job.fromId(WelveniaClient.getHudJobId());
            gui.setTooltipForNextFrame(Component.translatable(job.getTranslationKey()).append(" · ").append(WelveniaText.component(jobFlavor(job))), mouseX, mouseY);
        } else if (inside(mouseX, mouseY, resource.x() + 8, resource.y() + 3, resource.width() - 16, 13)
                && this.font.width(WelveniaText.text(resourceText())) > resource.width() - 102) {
            gui.setTooltipForNextFrame(WelveniaText.component(resourceText()), mouseX, mouseY);
        }
        // The superclass pass draws the registered widgets, including the investment box, over the
        // custom content.
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
    }

    private void drawTabs(GuiGraphicsExtractor gui, Layout layout, int mouseX, int mouseY, int accent) {
        // Tab 0 is this screen and is always active. Because && binds tighter than ||, the
        // necromancer check in the enabled test applies only to tab 4, so tabs 0, 2 and
        // conditionally 4 are enabled, matching mouseClicked. Disabled labels are grey.
        String[] labels = {"캐릭터 정보", "장비", "스킬", "퀘스트", "군단 관리"};
        for (int index = 0; index < labels.length; index++) {
            Rect tab = getTabRect(layout, index);
            boolean active = index == 0;
            boolean enabled = index == 0 || index == 2 || index == 4 && WelveniaClient.getHudJobId() == Welvenia.Job.NECROMANCER.getId();
            boolean hovered = inside(mouseX, mouseY, tab.x(), tab.y(), tab.width(), tab.height());
            WelveniaPixelUi.button(gui, tab.x(), tab.y(), tab.width(), tab.height(), active, enabled, hovered);
            // Labels sit 7 px below the tab top when tabs are the compact 24 px high, and 11 px
            // below otherwise.
            gui.centeredText(this.font, fit(WelveniaText.text(labels[index]), tab.width() - 6), tab.x() + tab.width() / 2,
                    tab.y() + (tab.height() < 28 ? 7 : 11), active ? COLOR_GOLD : enabled ? COLOR_TEXT : 0xFF69717F);
        }
        Rect close = getCloseRect(layout);
        boolean closeHovered = inside(mouseX, mouseY, close.x(), close.y(), close.width(), close.height());
        outline(gui, close.x(), close.y(), close.width(), close.height(), closeHovered ? 0xFF9A5B54 : 0xFF4A515E);
        gui.centeredText(this.font, WelveniaText.text(WelveniaText.component("X")), close.x() + close.width() / 2,
                close.y() + (close.height() < 20 ? 4 : 6), closeHovered ? 0xFFFFA39A : 0xFFB7BDC7);
    }

    /**
     * Trims by pixel width, not by character count. A string that fits is returned as is.
     * Otherwise it is cut to maxWidth minus the ellipsis width and "…" is appended. It returns ""
     * when maxWidth is 0 or less, or when even the ellipsis would not fit.
     */
    private String fit(String value, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        if (this.font.width(value) <= maxWidth) {
            return value;
        }
        int ellipsisWidth = this.font.width("…");
        return maxWidth > ellipsisWidth ? this.font.plainSubstrByWidth(value, maxWidth - ellipsisWidth) + "…" : "";
    }

    /**
     * Draws a 2×6 gold bar at panel.x()+8 and the title 6 px to its right. The title is trimmed to
     * maxWidth - 6, so it stops before whatever the caller places to its right.
     */
    private void section(GuiGraphicsExtractor gui, Rect panel, String title, int y, int maxWidth) {
        int x = panel.x() + 8;
        gui.fill(x, y + 1, x + 2, y + 7, COLOR_GOLD);
        gui.text(this.font, fit(WelveniaText.text(title), maxWidth - 6), x + 6, y, COLOR_GOLD, false);
    }

    private void drawProfile(GuiGraphicsExtractor gui, Layout layout, int accent) {
        Rect profile = layout.profile();
        boolean compact = layout.height() < 340;
        int y = profile.y() + (compact ? 6 : 9);
        String level = "Lv." + WelveniaClient.getHudLevel();
        // The level badge is right-aligned 6 px inside the profile edge, and the section title may
        // use the width up to 11 px before the badge.
        int badgeWidth = this.font.width(level) + 9;
        int badgeX = profile.x() + profile.width() - badgeWidth - 6;
        section(gui, profile, "캐릭터 정보", y, badgeX - profile.x() - 11);
        gui.fill(badgeX, y - 2, badgeX + badgeWidth, y + 9, 0xFF38362C);
        gui.fill(badgeX, y - 2, badgeX + 2, y + 9, COLOR_GOLD);
        gui.text(this.font, level, badgeX + 5, y, COLOR_GOLD, false);

        y += 14;
        int portraitX = profile.x() + 8;
        // The portrait square takes the smallest of: a third of the panel width, a cap of 49
        // (compact) or 70, and the panel height minus 34 or 40 reserved for the header and EXP
        // row. With a non-compact panel 300 wide and 150 tall this gives min(100, 70, 110) = 70.
        int portraitSize = Math.min(profile.width() / 3, Math.min(compact ? 49 : 70, profile.height() - (compact ? 34 : 40)));
        int textX = portraitX + portraitSize + 7;
        int textWidth = profile.x() + profile.width() - textX - 6;

        // The name and job lines span about 23 px, so starting (size - 23) / 2 below the portrait
        // top, and at least 1 px below it, centres them against the portrait.
        int textStart = y + Math.max(1, (portraitSize - 23) / 2);
        gui.fill(portraitX, y, portraitX + portraitSize, y + portraitSize, 0xFF10191A);
        gui.outline(portraitX, y, portraitSize, portraitSize, RULE);
        WelveniaSkills.Skill equipped = firstEquippedSkill();
        // The portrait shows the icon of the first filled skill slot. With no skill, or no icon,
        // it falls back to the diamond emblem, or to nothing when the square is smaller than 14
        // px.
        Identifier icon = equipped == null ? null : WelveniaSkillScreen.skillIcon(equipped);
        if (icon != null && portraitSize > 8) {
            drawIcon(gui, icon, portraitX + 3, y + 3, portraitSize - 6);
        } else if (portraitSize >= 14) {
            // Small diamond emblem when no skill icon is available
            int cx = portraitX + portraitSize / 2;
            int cy = y + portraitSize / 2;
            // Nine one-pixel rows whose half-width shrinks from 4 at the centre row to 0 at the
            // tips. Rows with half-width 3 or 4 are gold and the rest use the accent.
            for (int row = -4; row <= 4; row++) {
                int width = 4 - Math.abs(row);
                gui.fill(cx - width, cy + row, cx + width + 1, cy + row + 1, width >= 3 ? COLOR_GOLD : accent);
            }
        }
        // Accent corner marks are drawn at the top-left, as two strokes, and the bottom-right, as
        // one horizontal stroke. Each is at most 6 px or a quarter of the portrait.
        int mark = Math.min(6, portraitSize / 4);
        gui.fill(portraitX, y, portraitX + mark, y + 1, accent);
        gui.fill(portraitX, y, portraitX + 1, y + mark, accent);
        gui.fill(portraitX + portraitSize - mark, y + portraitSize - 1, portraitX + portraitSize, y + portraitSize, accent);

        var player = Minecraft.getInstance().player;
        Welvenia.Job job = Welvenia.Job.fromId(WelveniaClient.getHudJobId());
        gui.text(this.font, fit(player == null ? "Player" : player.getName().getString(), textWidth), textX,
                textStart, COLOR_TEXT, false);
        gui.text(this.font, fit(Component.translatable(job.getTranslationKey()).getString(), textWidth), textX,
                textStart + 13, accent, false);
        String flavor = WelveniaText.text(jobFlavor(job));
        // The flavour line is placed on the portrait's bottom row without trimming, so it is drawn
        // only when the portrait is at least 50 px and the whole text fits.
        if (portraitSize >= 50 && this.font.width(flavor) <= textWidth) {
            gui.text(this.font, flavor, textX, y + portraitSize - 9, COLOR_SUBTEXT, false);
        }

        int expY = profile.y() + profile.height() - 10;
        int expX = profile.x() + 8;
        // At level 80 and above the row is labelled MAX and the bar is drawn full instead of
        // showing the exp ratio.
        String expLabel = WelveniaClient.getHudLevel() >= 80 ? "MAX" : "EXP";
        gui.text(this.font, expLabel, expX, expY, COLOR_SUBTEXT, false);
        int expBarX = expX + this.font.width(expLabel) + 5;
        int expBarWidth = profile.x() + profile.width() - 8 - expBarX;
        WelveniaPixelUi.gauge(gui, expBarX, expY + 3, expBarWidth, 3,
                WelveniaClient.getHudLevel() >= 80 ? 1.0F : (float) WelveniaClient.getHudExp() / nextLevelExp(), COLOR_GOLD);
    }

    /**
     * The exp needed grows by 50 per level from 100 at level 1: level 1 needs 100 and level 5
     * needs 300. Levels below 1 also use 100.
     */
    private int nextLevelExp() {
        return 100 + Math.max(0, WelveniaClient.getHudLevel() - 1) * 50;
    }

    private void drawBasicStats(GuiGraphicsExtractor gui, Layout layout) {
        boolean compact = layout.height() < 340;
        Rect panel = layout.basic();
        int y = panel.y() + (compact ? 6 : 9);
        section(gui, panel, "현재 전투 능력치", y, panel.width() - 18);

        var player = Minecraft.getInstance().player;
        // Without a player, health 0 over max 1 shows an empty bar and keeps the gauge divisor
        // non-zero.
        float health = player == null ? 0.0F : player.getHealth();
        float maxHealth = player == null ? 1.0F : player.getMaxHealth();
        int mana = WelveniaClient.getHudCurrentMp();
        int maxMana = WelveniaClient.getHudMaxMp();
        String[] labels = {"HP", "MP", "공격력", "마법공격력", "방어력", "치명타 확률"};
        String[] values = {String.format(Locale.ROOT, "%.0f / %.0f", health, maxHealth), mana + " / " + maxMana,
                Integer.toString(WelveniaClient.getHudAttackStat()), Integer.toString(WelveniaClient.getHudMagicStat()),
                Integer.toString(WelveniaClient.getHudDefenseStat()), String.format(Locale.ROOT, "%.1f%%", WelveniaClient.getHudCritPermille() / 10.0)};
        int rowsTop = y + 13;
        int rows = 6;
        // Six rows share the height below the title and are at least 8 px apart; 90 px of room
        // gives 15 px spacing.
        int rowSpacing = Math.max(8, (panel.y() + panel.height() - 2 - rowsTop) / rows);
        for (int index = 0; index < labels.length; index++) {
            int rowY = rowsTop + index * rowSpacing;
            // Values are right-aligned 8 px inside the panel, and each label is trimmed to end 4
            // px before its value.
            int valueX = panel.x() + panel.width() - 8 - this.font.width(values[index]);
            int labelColor = index == 0 ? 0xFFE19C95 : index == 1 ? 0xFF96BAD9 : COLOR_SUBTEXT;
            String label = fit(WelveniaText.text(labels[index]), valueX - (panel.x() + 10) - 4);
            gui.text(this.font, label, panel.x() + 9, rowY, labelColor, false);
            // Only the HP and MP rows get a gauge, placed between label and value. It is at most
            // 88 px wide and skipped below 16 px, and both divisors are held at 1 or more.
            if (index < 2) {
                int gaugeX = panel.x() + 9 + this.font.width(label) + 7;
                int gaugeWidth = Math.min(88, valueX - 7 - gaugeX);
                if (gaugeWidth >= 16) {
                    WelveniaPixelUi.gauge(gui, gaugeX, rowY + 3, gaugeWidth, 3, index == 0 ? health / Math.max(1.0F, maxHealth) : (float) mana / Math.max(1, maxMana), index == 0 ? 0xFFD87F77 : 0xFF71A5C9);
                }
            }
            gui.text(this.font, values[index], valueX, rowY, COLOR_TEXT, false);
        }
    }

    private void drawAbilityPanel(GuiGraphicsExtractor gui, Layout layout, int mouseX, int mouseY, int accent) {
        boolean compact = layout.height() < 340;
        Rect panel = layout.ability();
        Rect investRect = getInvestAmountRect(layout);
        // From right to left, the header holds the investment box, its label, the SP badge, and
        // then the section title, which gets whatever width remains.
        int statPoints = WelveniaClient.getHudStatPoints();
        int y = panel.y() + (compact ? 6 : 9);
        String spText = "SP " + statPoints;
        int spWidth = this.font.width(spText) + 8;
        // Ability panels narrower than 280 px show "×" in place of the full label.
        String investLabel = panel.width() < 280 ? "×" : WelveniaText.text("투자량");
        int investLabelX = investRect.x() - this.font.width(investLabel) - 4;
        int spX = investLabelX - spWidth - 6;
        section(gui, panel, "능력치 분배", y, spX - panel.x() - 11);
        gui.fill(spX, y - 2, spX + spWidth, y + 9, statPoints > 0 ? 0xFF253E37 : ROW);
        gui.text(this.font, spText, spX + 4, y, statPoints > 0 ? JADE : COLOR_SUBTEXT, false);
        gui.text(this.font, investLabel, investLabelX, investRect.y() + (investRect.height() - 8) / 2, COLOR_SUBTEXT, false);

        for (int index = 0; index < 5; index++) {
            Rect row = getStatRowRect(layout, index);
            Rect minus = getStatButtonRect(layout, index, false);
            Rect plus = getStatButtonRect(layout, index, true);
            boolean minusHovered = inside(mouseX, mouseY, minus.x(), minus.y(), minus.width(), minus.height());
            boolean plusHovered = inside(mouseX, mouseY, plus.x(), plus.y(), plus.width(), plus.height());
            int value = getStatValue(index);
            // Shown as a green "+N" next to the value; this also decides whether the minus button
            // is enabled.
            int allocated = getAllocatedAmount(index);
            int textY = row.y() + Math.max(0, (row.height() - 8) / 2);
            gui.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(),
                    inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height()) ? 0xFF2C3938 : index % 2 == 0 ? ROW : ROW_ALT);
            gui.fill(row.x(), row.y() + 1, row.x() + 2, row.y() + row.height() - 1, statColor(index, accent));

            String valueText = Integer.toString(value);
            // The value is right-aligned 6 px left of the minus button, and the label is trimmed
            // to stop 3 px before the value.
            int valueX = minus.x() - this.font.width(valueText) - 6;
            String labelText = WelveniaText.text(statLabel(index));
            int labelX = row.x() + 6;
            gui.text(this.font, fit(labelText, valueX - labelX - 3), labelX, textY, COLOR_TEXT, false);
            if (allocated > 0) {
                String allocatedText = "+" + allocated;
                int allocatedX = valueX - this.font.width(allocatedText) - 7;
                // The "+N" marker is drawn only if it clears the untrimmed label by 6 px;
                // otherwise it is dropped rather than overlapping the label.
                if (allocatedX > labelX + this.font.width(labelText) + 6) {
                    gui.text(this.font, allocatedText, allocatedX, textY, JADE, false);
                }
            }
            gui.text(this.font, valueText, valueX, textY, COLOR_TEXT, false);

            // The enabled states mirror mouseClicked's checks: minus needs allocated points and
            // plus needs SP.
            drawStatButton(gui, minus, "-", allocated > 0, minusHovered);
            drawStatButton(gui, plus, "+", statPoints > 0, plusHovered);
            if (minusHovered || plusHovered) {
                // Previews the same signed amount a click would send. With value 10, 4 SP and 6
                // typed, hovering plus gives 4, shown as "10 → 14" and "SP 4 → 0"; a minus amount
                // is negative, so SP rises. When the amount is 0, only the remaining SP or the
                // current value is shown.
                int actual = plusHovered ? Math.min(parseInvestAmount(), statPoints) : -Math.min(parseInvestAmount(), allocated);
                gui.setTooltipForNextFrame(Component.literal(actual == 0
                        ? (plusHovered ? WelveniaText.text("남은 SP") + ": " + statPoints : labelText + ": " + value)
                        : labelText + "  " + value + " → " + (value + actual) + "   ·   SP " + statPoints + " → " + (statPoints - actual)), mouseX, mouseY);
            }
        }
    }

    /**
     * Draws the glyph as filled pixels rather than text: a 5×1 bar for "-", crossed by a 1×5 bar
     * for "+". Plus is jade, minus is gold, and both are grey when disabled.
     */
    private void drawStatButton(GuiGraphicsExtractor gui, Rect button, String label, boolean enabled, boolean hovered) {
        WelveniaPixelUi.button(gui, button.x(), button.y(), button.width(), button.height(), false, enabled, hovered);
        int texture = !enabled ? 0xFF747E7C : "+".equals(label) ? JADE : COLOR_GOLD;
        int cx = button.x() + button.width() / 2;
        int cy = button.y() + button.height() / 2;
        gui.fill(cx - 2, cy, cx + 3, cy + 1, texture);
        if ("+".equals(label)) {
            gui.fill(cx, cy - 2, cx + 1, cy + 3, texture);
        }
    }

    private void drawCombatPanel(GuiGraphicsExtractor gui, Layout layout, int accent) {
        boolean compact = layout.height() < 340;
        Rect panel = layout.combat();
        int y = panel.y() + (compact ? 6 : 9);
        section(gui, panel, "전투 정보", y, panel.width() - 18);

        var player = Minecraft.getInstance().player;
        String[] labels = {"최대 HP", "최대 MP", "EXP", "치명타", "남은 SP"};
        // The five values line up with the labels above by index. Row 2 (EXP) is drawn gold and
        // row 4 (SP) jade.
        String[] values = {String.format(Locale.ROOT, "%.0f", player == null ? 0.0F : player.getMaxHealth()),
                Integer.toString(WelveniaClient.getHudMaxMp()),
                WelveniaClient.getHudLevel() >= 80 ? "MAX" : WelveniaClient.getHudExp() + " / " + nextLevelExp(),
                String.format(Locale.ROOT, "%.1f%%", WelveniaClient.getHudCritPermille() / 10.0),
                Integer.toString(WelveniaClient.getHudStatPoints())};
        int rowsTop = y + 14;
        // Five rows share the height below the title and are at least 9 px apart.
        int rowSpacing = Math.max(9, (panel.y() + panel.height() - 3 - rowsTop) / 5);
        for (int index = 0; index < labels.length; index++) {
            int rowY = rowsTop + index * rowSpacing;
            int valueX = panel.x() + panel.width() - this.font.width(values[index]) - 8;
            gui.text(this.font, fit(WelveniaText.text(labels[index]), valueX - panel.x() - 11), panel.x() + 8, rowY, COLOR_SUBTEXT, false);
            gui.text(this.font, values[index], valueX, rowY, index == 2 ? COLOR_GOLD : index == 4 ? JADE : COLOR_TEXT, false);
        }
    }

    private void drawResourcePanel(GuiGraphicsExtractor gui, Layout layout, int accent) {
        boolean compact = layout.height() < 340;
        Rect panel = layout.resource();
        int y = panel.y() + (compact ? 5 : 8);
        int jobId = WelveniaClient.getHudJobId();
        boolean druid = jobId == Welvenia.Job.DRUID.getId();
        boolean rogue = jobId == Welvenia.Job.ROGUE.getId();
        // Undertaker and wraith are grouped with necromancer for the gauge colour and essence
        // gauge, though only necromancer shows a minion count.
        boolean necroFamily = jobId == Welvenia.Job.NECROMANCER.getId() || jobId == Welvenia.Job.UNDERTAKER.getId() || jobId == Welvenia.Job.WRAITH.getId();
        String title = druid ? Component.translatable("ui.welvenia.druid.resource").getString() : WelveniaText.text("직업 자원");
        String detail = WelveniaText.text(resourceText());
        section(gui, panel, title, y, panel.width() - 18);
        // The detail text starts after the title's untrimmed width, plus the 14 px bar offset and
        // a 10 px gap, and is trimmed to end 8 px inside the panel.
        int detailX = panel.x() + 14 + this.font.width(title) + 10;
        gui.text(this.font, fit(detail, panel.x() + panel.width() - 8 - detailX), detailX, y, druid ? WelveniaClient.getDruidFormColor() : COLOR_TEXT, false);

        int gaugeY = panel.y() + panel.height() - (compact ? 12 : 15);
        int messageX = panel.x() + 8;
        // Only jobs with a combat resource get a gauge. For other jobs the message keeps the space
        // from the left edge.
        if (isSoulLine() || necroFamily || rogue || druid) {
            int color = isSoulLine() ? 0xFFCAA3DA : necroFamily ? 0xFF96C6AD : rogue ? 0xFFDFAF83 : WelveniaClient.getDruidFormColor();
            int gaugeX = panel.x() + 9;
            // The gauge is a fifth of the panel width, capped at 68 px.
            int gaugeW = Math.min(68, panel.width() / 5);
            if (druid) {
                WelveniaPixelUi.gauge(gui, gaugeX, gaugeY + 2, gaugeW, 4, WelveniaClient.getDruidFormDurationRatio(), color);
            } else {
            int segments = rogue ? 3 : 5;
            // The fill ratio is clamped to 0–1 and then rounded to a whole segment count. A rogue
            // with 2 marks fills 2 of 3 segments; a soul gauge at 7 of 10 gives 3.5, which rounds
            // to 4 of 5.
            int filled = Math.round(Math.max(0.0F, Math.min(1.0F, isSoulLine()
                    ? (float) WelveniaClient.getHudSoulStored() / Math.max(1, WelveniaClient.getHudSoulCapacity())
                    : rogue ? WelveniaClient.getHudRogueMarks() / 3.0F : WelveniaClient.getHudNecroEssence() / 5.0F)) * segments);
            for (int slot = 0; slot < segments; slot++) {
                // Each segment runs from slot·w/segments to (slot+1)·w/segments minus a 2 px gap,
                // so integer division spreads any remainder across the segments.
                gui.fill(gaugeX + slot * gaugeW / segments, gaugeY + 2,
                        gaugeX + (slot + 1) * gaugeW / segments - 2, gaugeY + 6,
                        slot < filled ? color : RULE);
            }
            }
            // The message area starts 8 px after the gauge's right end.
            messageX = gaugeX + gaugeW + 8;
        }
        String message = fit(druid
                ? Component.translatable(compact ? "ui.welvenia.druid.combo.short" : "ui.welvenia.druid.combo").getString()
                : WelveniaText.text(compact ? "투자량 입력 · +/- 적용" : "투자량 입력 후 +/- 클릭 · 보유 SP/직접 투자량까지만 자동 적용"),
                panel.x() + panel.width() - messageX - 9);
        // The message is right-aligned 9 px inside the panel, after being trimmed to the width
        // between messageX and that margin.
        gui.text(this.font, message, panel.x() + panel.width() - 9 - this.font.width(message), gaugeY, COLOR_SUBTEXT, false);
    }

    /**
     * Returns the first of the five HUD skill slots that Skill.fromId resolves, or null when no
     * slot resolves.
     */
    private WelveniaSkills.Skill firstEquippedSkill() {
        for (int index = 0; index < 5; index++) {
            WelveniaSkills.Skill skill = WelveniaSkills.Skill.fromId(WelveniaClient.getHudSkillId(index));
            if (skill != null) {
                return skill;
            }
        }
        return null;
    }

    /**
     * The soul line is checked first, so soul jobs never reach the necromancer branches. Jobs with
     * no branch get a fixed sentence.
     */
    private String resourceText() {
        int jobId = WelveniaClient.getHudJobId();
        if (isSoulLine()) {
            return "영혼 게이지  " + WelveniaClient.getHudSoulStored() + "/" + Math.max(1, WelveniaClient.getHudSoulCapacity());
        }
        if (jobId == Welvenia.Job.NECROMANCER.getId()) {
            return "사령 정수 " + WelveniaClient.getHudNecroEssence() + "/5   ·   군세 " + WelveniaClient.getHudNecroMinions();
        }
        if (jobId == Welvenia.Job.UNDERTAKER.getId() || jobId == Welvenia.Job.WRAITH.getId()) {
            return "사령 정수  " + WelveniaClient.getHudNecroEssence() + "/5";
        }
        if (jobId == Welvenia.Job.DRUID.getId()) {
            if (WelveniaClient.getHudDruidForm() == 0) {
                return Component.translatable("ui.welvenia.druid.ready").getString();
            }
            // Converts ticks to whole seconds, rounding up: 21 ticks gives 2 s, 20 gives 1 and 0
            // gives 0. The max keeps any negative tick count at 0.
            int seconds = Math.max(0, (WelveniaClient.getHudDruidFormTicks() + 19) / 20);
            return Component.translatable("ui.welvenia.druid.current", WelveniaClient.getDruidFormName(), WelveniaClient.getDruidFormRole(), seconds).getString();
        }
        if (jobId == Welvenia.Job.ROGUE.getId()) {
            return "암살 표식  " + WelveniaClient.getHudRogueMarks() + "/3";
        }
        return "현재 직업은 별도 전투 자원을 사용하지 않습니다.";
    }

    private boolean isSoulLine() {
        int jobId = WelveniaClient.getHudJobId();
        return jobId == Welvenia.Job.SOUL_EATER.getId() || jobId == Welvenia.Job.SOUL_BINDER.getId()
                || jobId == Welvenia.Job.SOUL_REAPER.getId();
    }

    /**
     * Row order for the ability panel: 0 HP, 1 MP, 2 attack, 3 defense, 4 magic. The same index is
     * sent in StatAdjustPayload, so this switch, statLabel and statColor must keep the same order.
     */
    private int getStatValue(int index) {
        return switch (index) {
            case 0 -> WelveniaClient.getHudHpStat();
            case 1 -> WelveniaClient.getHudMpStat();
            case 2 -> WelveniaClient.getHudAttackStat();
            case 3 -> WelveniaClient.getHudDefenseStat();
            case 4 -> WelveniaClient.getHudMagicStat();
            default -> 0;
        };
    }

    private String statLabel(int index) {
        return switch (index) {
            case 0 -> "생명력";
            case 1 -> "마력량";
            case 2 -> "공격력";
            case 3 -> "방어력";
            case 4 -> "주문력";
            default -> "?";
        };
    }

    private int statColor(int index, int accent) {
        return switch (index) {
            case 0 -> 0xFFE25F65;
            case 1 -> 0xFF5A8FEB;
            case 2 -> 0xFFF0B55E;
            case 3 -> 0xFF96A5B8;
            case 4 -> 0xFFB47AE5;
            default -> accent;
        };
    }

    /**
     * The base stat rises by one per level from 5: level 1 gives 5 and level 10 gives 14.
     */
    private int baseStatForLevel() {
        return 5 + Math.max(0, WelveniaClient.getHudLevel() - 1);
    }

    // Points above the level's base value count as allocated.
    private int getAllocatedAmount(int index) {
        return Math.max(0, getStatValue(index) - baseStatForLevel());
    }

    private String jobFlavor(Welvenia.Job job) {
        return switch (job) {
            case WARRIOR -> "검 끝에서 길을 연다.";
            case MAGE -> "마력으로 세계의 법칙을 비튼다.";
            case ARCHER -> "한 발로 운명을 꿰뚫는다.";
            case ROGUE -> "보이지 않는 순간이 가장 치명적이다.";
            case HEALER -> "빛은 아직 꺼지지 않았다.";
            case DRUID -> Component.translatable("ui.welvenia.druid.flavor").getString();
            case UNDERTAKER -> "끝을 정리하는 자.";
            case WRAITH -> "죽음과 삶의 경계를 걷는다.";
            case NECROMANCER -> "망자는 다시 명령을 듣는다.";
            case SOUL_EATER -> "영혼을 삼켜 힘으로 바꾼다.";
            case SOUL_BINDER -> "영혼을 붙잡아 속박한다.";
            case SOUL_REAPER -> "모든 끝에서 영혼을 거둔다.";
            default -> "또 다른 운명이 시작된다.";
        };
    }

    private Layout getLayout() {
        // The frame is capped at 720×404, and otherwise is the window size minus 12 in width and 6
        // in height.
        int width = Math.min(720, this.width - 12);
        int height = Math.min(404, this.height - 6);
        // On screens wider than 732 px the frame is centred horizontally. On narrower ones it
        // spans the screen with 6 px on each side.
        int left = Math.max(6, (this.width - width) / 2);
        int top = Math.max(3, (this.height - height) / 2);
        // Compact mode, under 340 px tall, tightens gaps, padding, headers and controls. Every
        // draw and rect helper repeats this same test on layout.height().
        boolean compact = height < 340;
        int gap = compact ? 4 : 8;
        int padding = compact ? 8 : 12;
        int columnX = left + padding;
        int innerWidth = width - padding * 2;
        int topY = top + (compact ? 37 : 48);
        // The resource strip sits at the bottom. It is 34 px tall when compact; otherwise it is a
        // ninth of the frame height, at least 42.
        int resourceHeight = compact ? 34 : Math.max(42, height / 9);
        int resourceY = top + height - resourceHeight - (compact ? 6 : 12);
        int topHeight = Math.max(40, resourceY - topY - gap);
        // The top row takes 45% of the space between tabs and strip in compact mode (clamped to
        // 72–105), or 47% otherwise (at least 112). With a 420 px window: top 8, topY 56,
        // resourceY 356, so 292 px of room gives a top row of 137 and a lower row of 147 starting
        // at 201.
        topHeight = compact ? Math.max(72, Math.min(105, topHeight * 45 / 100)) : Math.max(112, topHeight * 47 / 100);
        int lowerY = topY + topHeight + gap;
        int lowerHeight = Math.max(54, resourceY - lowerY - gap);
        // When the 54 px minimum would push the lower row into the strip's gap, it is recomputed
        // from the real space, with a floor of 48.
        if (lowerY + lowerHeight > resourceY - gap) {
            lowerHeight = Math.max(48, resourceY - gap - lowerY);
        }

        // The top row splits 45/55 and the lower row 58/42 of the inner width minus the gap. The
        // right-hand widths take the remainder, so integer rounding leaves no stray pixels.
        int leftWidth = (innerWidth - gap) * 45 / 100;
        int rightWidth = innerWidth - leftWidth - gap;
        int lowerLeftWidth = (innerWidth - gap) * 58 / 100;
        int lowerRightWidth = innerWidth - lowerLeftWidth - gap;
        Rect profile = new Rect(columnX, topY, leftWidth, topHeight);
        Rect basic = new Rect(columnX + leftWidth + gap, topY, rightWidth, topHeight);
        Rect ability = new Rect(columnX, lowerY, lowerLeftWidth, lowerHeight);
        Rect combat = new Rect(columnX + lowerLeftWidth + gap, lowerY, lowerRightWidth, lowerHeight);
        Rect resource = new Rect(columnX, resourceY, innerWidth, resourceHeight);
        // The close button's x is 27 px (compact) or 34 px in from the frame's right edge.
        return new Layout(left, top, width, height, left + width - (compact ? 27 : 34), profile, basic, ability, combat, resource);
    }

    private Rect getTabRect(Layout layout, int index) {
        boolean compact = layout.height() < 340;
        int tabLeft = layout.left() + (compact ? 6 : 8);
        // tabRight is a width, not a coordinate: the frame width minus room for the close button,
        // split evenly among five tabs. A 720 px frame gives 670 / 5 = 134 px per tab.
        int tabRight = layout.width() - (compact ? 35 : 50);
        int tabWidth = tabRight / 5;
        return new Rect(tabLeft + index * tabWidth, layout.top() + (compact ? 5 : 7), tabWidth, compact ? 24 : 30);
    }

    private Rect getCloseRect(Layout layout) {
        boolean compact = layout.height() < 340;
        int size = compact ? 18 : 22;
        return new Rect(layout.closeX(), layout.top() + (compact ? 6 : 9), size, size);
    }

    private Rect getInvestAmountRect(Layout layout) {
        boolean compact = layout.height() < 340;
        // The box is 34 px wide in ability panels narrower than 235 px, otherwise 42 (compact) or
        // 52. It is right-aligned 9 px inside the panel, in its header.
        int width = layout.ability().width() < 235 ? 34 : compact ? 42 : 52;
        int height = compact ? 14 : 18;
        return new Rect(layout.ability().x() + layout.ability().width() - width - 9, layout.ability().y() + (compact ? 4 : 5), width, height);
    }

    private Rect getStatRowRect(Layout layout, int index) {
        boolean compact = layout.height() < 340;
        int rowsTop = layout.ability().y() + (compact ? 20 : 29);
        int rowsBottom = layout.ability().y() + layout.ability().height() - (compact ? 4 : 7);
        // Five rows share the ability panel below its header, at least 8 px apart. Each row is 1–2
        // px shorter than the spacing, which leaves a visible seam.
        int rowSpacing = Math.max(8, Math.max(1, rowsBottom - rowsTop) / 5);
        int rowHeight = Math.max(8, rowSpacing - (compact ? 1 : 2));
        return new Rect(layout.ability().x() + 9, rowsTop + index * rowSpacing, layout.ability().width() - 18, rowHeight);
    }

    private Rect getStatButtonRect(Layout layout, int index, boolean plus) {
        Rect row = getStatRowRect(layout, index);
        // Buttons are squares as tall as the row, capped at 22 px. They are right-aligned 4 px
        // inside the row with a 4 px gap, plus on the right and minus to its left.
        int size = Math.min(22, row.height());
        int gap = 4;
        int right = row.x() + row.width() - 4;
        int x = plus ? right - size : right - size * 2 - gap;
        int y = row.y() + (row.height() - size) / 2;
        return new Rect(x, y, size, size);
    }

    private void panel(GuiGraphicsExtractor gui, int x, int y, int width, int height) {
        WelveniaPixelUi.inset(gui, x, y, width, height);
    }

    /**
     * Half-open bounds: the left and top edges count as inside, the right and bottom edges do not,
     * so adjacent tabs never both match one point.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static void outline(GuiGraphicsExtractor gui, int x, int y, int width, int height, int color) {
        gui.outline(x, y, width, height, color);
    }

    private static void drawIcon(GuiGraphicsExtractor gui, Identifier texture, int x, int y, int size) {
        // Treats the texture as 64×64 and scales the pose so it covers size pixels; the push/pop
        // pair restores the pose for later drawing.
        float scale = size / 64.0F;
        gui.pose().pushMatrix();
        gui.pose().translate(x, y);
        gui.pose().scale(scale, scale);
        gui.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 0.0F, 0.0F, 64, 64, 64, 64);
        gui.pose().popMatrix();
    }

    /**
     * Plain integer rectangle shared by drawing and hit-testing.
     */
    private record Rect(int x, int y, int width, int height) {
    }

    /**
     * Bundles the outer frame, the close button's x and the five panel rects so that one getLayout
     * call serves a whole frame or click.
     */
    private record Layout(int left, int top, int width, int height, int closeX,
                          Rect profile, Rect basic, Rect ability, Rect combat, Rect resource) {
    }

}
