/*
 * Shows a client-side guide with four tabs of paged content: start articles, recipes loaded from a
 * bundled JSON resource, a material index built from those recipes, and creature articles. On each
 * frame, extractRenderState re-clamps page and scroll, wraps the page's text into 12-pixel rows
 * and draws them inside a clipped content box. The same pass rebuilds the list of clickable boxes
 * from scratch, and mouseClicked hit-tests that list, so a click acts on whatever the last frame
 * drew. Keys, the wheel and buttons only change the tab, page, scroll and equipment fields, and
 * the next frame clamps them again.
 */
package org.welvenia.welvenia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/**
 * The annotation registers the static handlers registerKeys and tick on the client bus.
 */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaGuideScreen extends Screen {
    /**
     * The same mapping opens the screen from tick and closes it from keyPressed.
     */
    private static final KeyMapping OPEN = new KeyMapping(
            "key.welvenia.guide", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G,
            KeyMapping.Category.MISC);
    /**
     * A tab's index here is the value stored in tab, which pageCount and extractRenderState switch
     * on as 0 to 3 in this order.
     */
    private static final String[] TABS = {"시작 안내", "조합법", "재료", "몬스터"};
    /**
     * onClose restores this screen; it is null when the key opened the guide, so closing returns
     * straight to the game.
     */
    private final Screen parent;
    /**
     * Read once per screen instance, so every opening sees the currently loaded resources; empty
     * when loading failed.
     */
    private final List<Recipe> recipes;
    /**
     * Cleared and refilled on every frame, then read by mouseClicked.
     */
    private final List<Control> controls = new ArrayList<>();
    private int tab;
    /**
     * Index into the current tab's list, kept within 0 to pageCount() - 1.
     */
    private int page;
    /**
     * Pixel offset of the content, kept between 0 and maxScroll.
     */
    private int scroll;
    /**
     * Only set while drawing, so wheel and page keys clamp against the previous frame's content
     * height.
     */
    private int maxScroll;
    /**
     * On the recipe tab, true lists recipes whose category is "equipment" and false lists every
     * other recipe.
     */
    private boolean equipment = true;

    private record Recipe(String id, String category, List<String> ingredients,
                          String result, int count, String station) {}
    private record Box(int x, int y, int w, int h) {
        /**
         * Bounds are half-open: a box at x 10 with width 20 contains 10 up to but not including
         * 30.
         */
        boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }
    /**
     * An enabled value of false greys the button out, and a click on it is swallowed without
     * running the action.
     */
    private record Control(Box box, String label, boolean active, boolean enabled,
                           Runnable action) {}
    private record Line(FormattedCharSequence text, int color) {}

    public WelveniaGuideScreen(Screen parent) {
        super(WelveniaText.component("Welvenia 모험 가이드"));
        this.parent = parent;
        // Loading runs on the client thread every time a guide is constructed.
        recipes = loadRecipes();
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Each queued press is drained, and presses made while no world is loaded are dropped.
        while (OPEN.consumeClick()) {
            if (minecraft.player == null || minecraft.level == null) continue;
            // If some other screen is open, such as an inventory, the press neither opens nor
            // closes anything.
            if (minecraft.gui.screen() instanceof WelveniaGuideScreen screen) {
                screen.onClose();
            } else if (minecraft.gui.screen() == null) {
                minecraft.gui.setScreen(new WelveniaGuideScreen(null));
            }
        }
    }

    /**
     * Expects an array of objects with id, category, ingredients, result, count and an optional
     * station that defaults to "crafting". A missing field, wrong type, read error or ingredient
     * count outside 1 to 9 throws, and the catch below then discards the whole list rather than
     * the one bad entry.
     */
    private static List<Recipe> loadRecipes() {
        Identifier id = Identifier.fromNamespaceAndPath("welvenia",
                "guide/recipes.json");
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
                    .getResource(id);
            if (resource.isEmpty()) return List.of();
            try (var reader = resource.get().openAsReader()) {
                JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
                List<Recipe> loaded = new ArrayList<>();
                for (JsonElement element : array) {
                    JsonObject object = element.getAsJsonObject();
                    var ingredients = new ArrayList<String>();
                    for (JsonElement ingredient :
                            object.getAsJsonArray("ingredients")) {
                        ingredients.add(ingredient.getAsString());
                    }
                    // A crafting grid holds at most nine ingredients
                    if (ingredients.isEmpty() || ingredients.size() > 9) {
                        throw new IllegalArgumentException("Invalid guide recipe");
                    }
                    loaded.add(new Recipe(object.get("id").getAsString(),
                            object.get("category").getAsString(),
                            List.copyOf(ingredients),
                            object.get("result").getAsString(),
                            object.get("count").getAsInt(),
                            object.has("station")
                                    ? object.get("station").getAsString()
                                    : "crafting"));
                }
                // Sorts by family, then by the result's required level, then by id so equal
                // entries keep a fixed order; a level-5 and a level-10 sword end up level 5 first.
                loaded.sort(Comparator
                        .comparingInt((Recipe recipe) -> family(recipe.result()))
                        .thenComparingInt(recipe -> Welvenia.requiredEquipmentLevel(
                                item(recipe.result())))
                        .thenComparing(Recipe::id));
                return List.copyOf(loaded);
            }
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().warn("Unable to load Welvenia guide recipes",
                    exception);
            return List.of();
        }
    }

    /**
     * Ranks a result id for sorting by its suffix or keywords. The cleric keyword test runs before
     * the staff test, so "welvenia:holy_staff" ranks 4, not 3. Ids that match nothing rank 5,
     * between the cleric items and the armor pieces.
     */
    private static int family(String id) {
        if (id.endsWith("sword") || id.endsWith("blade")) return 0;
        if (id.endsWith("dagger")) return 1;
        if (id.endsWith("bow")) return 2;
        if (id.contains("cleric") || id.contains("healing")
                || id.contains("holy") || id.contains("prayer")) return 4;
        if (id.endsWith("staff")) return 3;
        if (id.endsWith("_helmet")) return 6;
        if (id.endsWith("_chestplate")) return 7;
        if (id.endsWith("_leggings")) return 8;
        if (id.endsWith("_boots")) return 9;
        return 5;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean isInGameUi() { return true; }
    /**
     * Left empty; the dimming fill is drawn in extractRenderState instead.
     */
    @Override public void extractBackground(GuiGraphicsExtractor graphics,
                                            int mouseX, int mouseY,
                                            float partialTick) {}
    @Override public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    /**
     * Centers a panel of 140 to 610 by 140 to 360 pixels with an 8-pixel margin. At width 400, w =
     * min(610, max(140, 384)) = 384 and x = 8; below a width of 156 the panel is 140 wide and its
     * x goes negative.
     */
    private Box panel() {
        int w = Math.min(610, Math.max(140, width - 16));
        int h = Math.min(360, Math.max(140, height - 16));
        return new Box((width - w) / 2, (height - h) / 2, w, h);
    }

    /**
     * At the last page, a step of +1 leaves page unchanged but still resets scroll to the top.
     */
    private void change(int direction) {
        page = Math.max(0, Math.min(pageCount() - 1, page + direction));
        scroll = 0;
    }

    private void select(int value) {
        tab = value;
        page = 0;
        scroll = 0;
    }

    /**
     * Rebuilt on every call, so an equipment toggle takes effect immediately.
     */
    private List<Recipe> filtered() {
        return recipes.stream()
                .filter(recipe -> recipe.category().equals("equipment") == equipment)
                .toList();
    }

    private int pageCount() {
        // Never less than 1, so page - 1 clamping keeps page at zero or above even for an empty
        // list; the materials tab is one scrolling page.
        return Math.max(1, switch (tab) {
            case 0 -> WelveniaGuideCatalog.START.size();
            case 1 -> filtered().size();
            case 2 -> 1;
            case 3 -> WelveniaGuideCatalog.CREATURES.size();
            default -> 1;
        });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX,
                                   int mouseY, float partialTick) {
        Box panel = panel();
        controls.clear();
        // Clamped again here because a toggle or a reload can shrink the list under the stored
        // page.
        page = Math.min(page, pageCount() - 1);
        graphics.fill(0, 0, width, height, 0xB0060910);
        WelveniaPixelUi.frame(graphics, panel.x(), panel.y(),
                panel.w(), panel.h());
        fitted(graphics, "WELVENIA  /  모험 가이드", panel.x() + 14,
                panel.y() + 12, panel.w() - 52, 0xFFD8B77B);
        // Controls are hit-tested in the order they are added, so among overlapping boxes the
        // earliest one wins.
        control(panel.x() + panel.w() - 34, panel.y() + 6, 20, "×", false, true, this::onClose);
        // With a 384-wide panel, (384 - 28) / 4 = 89, and each tab is drawn 86 wide to leave a
        // 3-pixel gap.
        int tabWidth = (panel.w() - 28) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            // Copied so the lambda captures a fixed index rather than the loop variable.
            int selected = i;
            control(panel.x() + 14 + i * tabWidth, panel.y() + 31,
                    tabWidth - 3, TABS[i], tab == i, true, () -> select(selected));
        }
        Box content = new Box(panel.x() + 14, panel.y() + 63,
                panel.w() - 34, panel.h() - 108);
        WelveniaPixelUi.inset(graphics, content.x() - 2, content.y() - 3,
                content.w() + 8, content.h() + 6);
        List<Line> lines = new ArrayList<>();
        Recipe active = null;
        int craftOffset = -1;
        if (tab == 1 && !filtered().isEmpty()) {
            // Indexing by page is valid here because the clamp above bounds it by this same
            // filtered size.
            active = filtered().get(page);
            append(lines, item(active.result()).getHoverName(),
                    0xFFD8B77B, content.w());
            int required = Welvenia.requiredEquipmentLevel(
                    item(active.result()));
            // Smithing recipes pick one of three translation keys, testing first for an awakened
            // veil by the result's path after the colon, then for an armor piece. Other recipes
            // show the crafting-table text, which adds the level only when it is above 0.
            append(lines, active.station().equals("smithing")
                            ? Component.translatable(
                            WelveniaArmorContent.awakenedVeil(active.result().substring(
                                    active.result().indexOf(':') + 1))
                                    ? "guide.welvenia.station_armor_awakening"
                                    : WelveniaArmorContent.piece(item(active.result())) != null
                                    ? "guide.welvenia.station_reinforcement"
                                    : "guide.welvenia.station_smithing",
                            active.count(), required)
                            : WelveniaText.component("제작대 · 무정형 · "
                            + active.count() + "개"
                            + (required > 0 ? " · 요구 Lv." + required : "")),
                    0xFFACBAB1, content.w());
            // Blank lines reserve room for the crafting grid drawn below
            craftOffset = lines.size();
            // Six 12-pixel rows give 72 pixels, enough for the 64-pixel three-row grid and the
            // result slot that ends 44 pixels down.
            for (int i = 0; i < 6; i++) {
                append(lines, WelveniaText.component(""), 0xFFEEEAE0, content.w());
            }
            append(lines, WelveniaText.component("재료 / 획득처"), 0xFFD8B77B, content.w());
            // Keeps first-appearance order while merging duplicates, so ingredients [a, b, a] list
            // as a ×2 then b ×1.
            var counts = new LinkedHashMap<String, Integer>();
            for (String ingredient : active.ingredients()) counts.merge(ingredient, 1, Integer::sum);
            for (var entry : counts.entrySet()) {
                append(lines, WelveniaText.component("• ")
                                .append(item(entry.getKey()).getHoverName())
                                .append(" ×" + entry.getValue()),
                        0xFFEEEAE0, content.w());
                append(lines, WelveniaText.component("  " +
                                WelveniaGuideCatalog.source(entry.getKey())),
                        0xFFACBAB1, content.w());
            }
        } else if (tab == 2) {
            append(lines, WelveniaText.component("제작 재료 사전"), 0xFFD8B77B, content.w());
            // Sorted and de-duplicated by id, limited to the welvenia namespace.
            var materials = new TreeSet<String>();
            // Ingredients from other namespaces never appear in this index.
            recipes.forEach(recipe -> recipe.ingredients().stream()
                    .filter(id -> id.startsWith("welvenia:"))
                    .forEach(materials::add));
            for (String id : materials) {
                append(lines, item(id).getHoverName(), 0xFFEEEAE0, content.w());
                append(lines, WelveniaText.component("  " +
                        WelveniaGuideCatalog.source(id)), 0xFFACBAB1, content.w());
                append(lines, WelveniaText.component(""), 0xFFEEEAE0, content.w());
            }
        } else if (tab == 1) {
            // Shown whenever the filtered list is empty, whether loading failed or the current
            // equipment filter has no matches.
            append(lines, WelveniaText.component(
                    "조합법을 불러오지 못했습니다. 레시피 북을 확인하거나 리소스를 다시 불러와 주세요."),
                    0xFFEEEAE0, content.w());
        } else {
            // Tab 0 reads the start articles; tab 3 and any other value read the creature
            // articles, matching pageCount's sizes.
            var sections = tab == 0
                    ? WelveniaGuideCatalog.START
                    : WelveniaGuideCatalog.CREATURES;
            WelveniaGuideCatalog.Page article = sections.get(page);
            append(lines, WelveniaText.component(article.title()),
                    0xFFD8B77B, content.w());
            append(lines, WelveniaText.component(""), 0xFFEEEAE0, content.w());
            for (String text : article.lines()) {
                append(lines, WelveniaText.component("• " + text),
                        0xFFEEEAE0, content.w());
                append(lines, WelveniaText.component(""), 0xFFEEEAE0, content.w());
            }
        }
        // Thirty rows are 360 pixels, so in a 200-pixel box maxScroll is 160.
        maxScroll = Math.max(0, lines.size() * 12 - content.h());
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        graphics.enableScissor(content.x(), content.y(),
                content.x() + content.w(), content.y() + content.h());
        // Rows lying fully outside the box are skipped, and the scissor clips rows that only
        // partly overlap.
        for (int i = 0; i < lines.size(); i++) {
            int y = content.y() + i * 12 - scroll;
            if (y <= content.y() - 12 || y >= content.y() + content.h()) continue;
            graphics.text(font, WelveniaText.text(lines.get(i).text()),
                    content.x() + 2, y, lines.get(i).color(), false);
        }
        // The grid is drawn inside the scissor at its reserved rows and shifted by scroll like the
        // text.
        if (active != null) crafting(graphics, active, content.x() + 4,
                content.y() + craftOffset * 12 + 2 - scroll, mouseX, mouseY,
                content);
        graphics.disableScissor();
        if (maxScroll > 0) {
            // The 18-pixel thumb moves in proportion: with a box 200 high, scroll 80 and maxScroll
            // 160, barY is content.y() + 91.
            int barY = content.y() + (int) ((double) (content.h() - 18) * scroll
                    / maxScroll);
            graphics.fill(content.x() + content.w() + 2, content.y(),
                    content.x() + content.w() + 4, content.y() + content.h(),
                    0xFF353A44);
            graphics.fill(content.x() + content.w() + 2, barY,
                    content.x() + content.w() + 4, barY + 18, 0xFFD8B77B);
        }
        int navigation = panel.y() + panel.h() - 37;
        // Disabled at the ends, so a click there is swallowed rather than passed on.
        control(panel.x() + 14, navigation, 27, "<", false, page > 0, () -> change(-1));
        control(panel.x() + 44, navigation, 27, ">", false, page + 1 < pageCount(), () -> change(1));
        fitted(graphics, page + 1 + " / " + pageCount(), panel.x() + 80,
                navigation + 7, panel.w() - 190, 0xFFACBAB1);
        // The toggle button appears only on panels at least 260 wide; the Tab key toggles at any
        // width.
        if (tab == 1 && panel.w() >= 260) {
            control(panel.x() + panel.w() - 100, navigation, 86,
                    equipment ? "장비 목록" : "재료 목록", true, true, () -> {
                        equipment = !equipment;
                        page = 0;
                        scroll = 0;
                    });
        }
        // Buttons are drawn after the content, so they sit on top; labels are cut to the box width
        // minus 4 and centered.
        for (Control button : controls) {
            Box box = button.box();
            WelveniaPixelUi.button(graphics, box.x(), box.y(), box.w(), box.h(),
                    button.active(), button.enabled(),
                    box.contains(mouseX, mouseY));
            String text = font.plainSubstrByWidth(WelveniaText.text(button.label()),
                    box.w() - 4);
            graphics.text(font, WelveniaText.text(text), box.x()
                            + (box.w() - font.width(WelveniaText.text(text))) / 2,
                    box.y() + 6, button.enabled() ? 0xFFEEEAE0 : 0xFF69717F,
                    false);
        }
        fitted(graphics,
                "휠 / PgUp·Dn 스크롤 · ← → 페이지 · G / ESC 닫기",
                panel.x() + 14, panel.y() + panel.h() - 11, panel.w() - 28,
                0xFFACBAB1);
    }

    /**
     * Smithing shows one row of three slots lowered by 22 pixels, and crafting shows a 3×3 grid
     * filled left to right, top to bottom, in ingredient order. For smithing, only the first three
     * ingredients get a slot.
     */
    private void crafting(GuiGraphicsExtractor graphics, Recipe recipe,
                          int x, int y, int mouseX, int mouseY, Box content) {
        int visibleSlots = recipe.station().equals("smithing") ? 3 : 9;
        for (int i = 0; i < visibleSlots; i++) {
            int slotX = x + (i % 3) * 22;
            int slotY = y + (recipe.station().equals("smithing") ? 22 : (i / 3) * 22);
            WelveniaPixelUi.inset(graphics, slotX, slotY, 20, 20);
            if (i < recipe.ingredients().size()) {
                drawItem(graphics, item(recipe.ingredients().get(i)), slotX + 2,
                        slotY + 2, mouseX, mouseY, content);
            }
        }
        graphics.text(font, WelveniaText.text("→"), x + 76, y + 26,
                0xFFD8B77B, false);
        WelveniaPixelUi.inset(graphics, x + 94, y + 20, 24, 24);
        ItemStack result = item(recipe.result());
        // Safe to change because item() builds a new stack on each call; itemDecorations then
        // draws this count.
        result.setCount(recipe.count());
        drawItem(graphics, result, x + 98, y + 24, mouseX, mouseY, content);
    }

    private void drawItem(GuiGraphicsExtractor graphics, ItemStack stack,
                          int x, int y, int mouseX, int mouseY, Box content) {
        graphics.item(stack, x, y);
        graphics.itemDecorations(font, stack, x, y);
        // Also requires the cursor to be inside the content box, so items scrolled under the
        // clipped edges show no tooltip.
        if (content.contains(mouseX, mouseY)
                && new Box(x, y, 16, 16).contains(mouseX, mouseY)) {
            graphics.setComponentTooltipForNextFrame(font, List.of(
                    stack.getHoverName(),
                    WelveniaText.component(WelveniaGuideCatalog.source(
                            BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()))),
                    mouseX, mouseY);
        }
    }

    private static ItemStack item(String id) {
        // Identifier.parse throws on a malformed id, which loadRecipes catches during loading.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(
                Identifier.parse(id)));
    }

    private void append(List<Line> lines, Component component, int color,
                        int width) {
        // Wraps to the width minus 6 pixels, but never narrower than 20.
        var wrapped = font.split(WelveniaText.text(component), Math.max(20, width - 6));
        // Even when splitting yields no lines, one empty row is still added, so blank spacers keep
        // their height and craftOffset stays aligned.
        if (wrapped.isEmpty()) {
            lines.add(new Line(FormattedCharSequence.EMPTY, color));
        } else {
            for (FormattedCharSequence line : wrapped) lines.add(new Line(line, color));
        }
    }

    private void fitted(GuiGraphicsExtractor graphics, String value, int x, int y,
                        int width, int color) {
        // The width is floored at 1 so the truncation call always gets a positive width.
        graphics.text(font, WelveniaText.text(font.plainSubstrByWidth(
                WelveniaText.text(value), Math.max(1, width))), x, y, color, false);
    }

    private void control(int x, int y, int width, String label, boolean active,
                         boolean enabled, Runnable action) {
        controls.add(new Control(new Box(x, y, width, 21), label, active,
                enabled, action));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled; the first containing box consumes the click even when
        // it is disabled.
        if (event.button() == 0) {
            for (Control button : controls) {
                if (button.box().contains(event.x(), event.y())) {
                    if (button.enabled()) button.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal,
                                 double vertical) {
        // One wheel notch up (vertical 1.0) moves 24 pixels toward the top, clamped to 0 to
        // maxScroll.
        scroll = Math.max(0, Math.min(maxScroll,
                scroll - (int) Math.round(vertical * 24)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The open key also closes, matching the toggle in tick.
        if (event.isEscape() || OPEN.matches(event)) {
            onClose();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_LEFT) {
            change(-1);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_RIGHT) {
            change(1);
            return true;
        }
        // Tab only flips the filter on the recipe tab; on other tabs it falls through to the
        // default handling.
        if (tab == 1 && event.key() == GLFW.GLFW_KEY_TAB) {
            equipment = !equipment;
            page = 0;
            scroll = 0;
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_PAGE_UP
                || event.key() == GLFW.GLFW_KEY_PAGE_DOWN) {
            scroll = Math.max(0, Math.min(maxScroll,
                    scroll + (event.key() == GLFW.GLFW_KEY_PAGE_DOWN ? 72 : -72)));
            return true;
        }
        return super.keyPressed(event);
    }
}
