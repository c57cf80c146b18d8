/*
 * Client-side dungeon atlas screen that lets the player browse the catalog and enter, cancel or
 * leave a dungeon run through server requests. The open key sends an empty request; the server
 * answers with a view payload, which either opens a new screen or replaces the state of the open
 * one. Each frame the render method rebuilds a list of clickable rectangles alongside the drawing,
 * and mouse clicks are matched against that list from the previous frame. Actions set a waiting
 * counter that disables the action button until the next view arrives or the counter times out in
 * tick. Note text is wrapped once and cached until dungeon, width, language or unlock state
 * changes.
 */
package org.welvenia.welvenia;

import static org.welvenia.welvenia.WelveniaDungeonCatalog.ALL;
import static org.welvenia.welvenia.WelveniaDungeonCatalog.pageSize;
import static org.welvenia.welvenia.WelveniaDungeonCatalog.shownExperience;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.welvenia.welvenia.WelveniaDungeonCatalog.Dungeon;
import org.welvenia.welvenia.WelveniaDungeonCatalog.Layout;
import org.lwjgl.glfw.GLFW;

/**
 * Subscribes its static handlers on the client event bus for key mapping registration, payload
 * handler registration and client ticks.
 */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaDungeonScreen extends Screen {
	/**
	 * Defaults to K; the same mapping requests the screen, closes it from keyPressed and is named
	 * in the wide layout's key hint.
	 */
	private static final KeyMapping OPEN = new KeyMapping("key.welvenia.dungeons", InputConstants.Type.KEYSYM,
			InputConstants.KEY_K, KeyMapping.Category.MISC);
	/**
	 * Latest view from the server, replaced whole by the payload handler.
	 */
	private WelveniaDungeonNetwork.View state;
	/**
	 * Index into the catalog list, kept in range by the clamp in choose.
	 */
	private int selected;
	/**
	 * Zero when idle; request sets it to 1, tick counts it up, and it returns to 0 past 120 or
	 * when a view arrives.
	 */
	private int waiting;
	/**
	 * Armed by the first press of the leave button; cleared when the selection, the active dungeon
	 * or the completion flag changes.
	 */
	private boolean confirmLeave;
	/**
	 * Makes Enter edge-triggered so a held key or key repeat fires activate once.
	 */
	private boolean enterHeld;
	/**
	 * When set, arrow and page keys scroll the notes instead of changing the selection.
	 */
	private boolean notesFocused;
	/**
	 * Pixel scroll of the notes; notesLimit is the largest allowed offset, recomputed every frame,
	 * and 0 means the notes fit.
	 */
	private int notesOffset;
	private int notesLimit;
	/**
	 * Mouse position of the current frame, read by hover colouring and truncation tooltips.
	 */
	private int pointerX;
	private int pointerY;
	/**
	 * Area where the notes were last drawn, reset to an empty box each frame so clicks and scrolls
	 * miss it when notes are hidden.
	 */
	private Box notesBox = new Box(0, 0, 0, 0);
	/**
	 * The four fields below are the cache key for cachedNotes, checked in noteLines.
	 */
	private List<Note> cachedNotes = List.of();
	private Dungeon cachedDungeon;
	private int cachedWidth;
	private Language cachedLanguage;
	private boolean cachedUnlocked;

	/**
	 * Palette colours are ARGB with full alpha.
	 */
	private static final int INK = 0xFF151B1B;
	private static final int PLATE = 0xFF202726;
	private static final int DEEP = 0xFF171D1C;
	private static final int RULE = 0xFF414D46;
	private static final int PAPER = 0xFFF1EADF;
	private static final int FADED = 0xFFB8BFB3;
	private static final int BRASS = 0xFFD7B87B;
	private static final int JADE = 0xFF9BD0B2;
	private static final int ASH = 0xFFA0A29A;
	/**
	 * Static, so texture identifiers built for a boss are reused by every screen instance.
	 */
	private static final Map<String, Identifier> SEALS = new HashMap<>();
	/**
	 * Rebuilt each frame; mouseClicked checks entries in insertion order and the first match wins.
	 */
	private final List<Hit> hits = new ArrayList<>();

	/**
	 * True when any of the twelve story clients reports blocking; used to drop view payloads and
	 * ignore the open key during those sequences.
	 */
	private static boolean cinematic() {
		return WelveniaEoranStoryClient.blocking()
				|| WelveniaEremiaStoryClient.blocking()
				|| WelveniaIveliaStoryClient.blocking()
				|| WelveniaVaelithStoryClient.blocking()
				|| WelveniaLucerinaStoryClient.blocking()
				|| WelveniaLetheiaStoryClient.blocking()
				|| WelveniaDemonBossStoryClient.blocking()
				|| WelveniaArteonStoryClient.blocking()
				|| WelveniaNerakhStoryClient.blocking()
				|| WelveniaWrathStoryClient.blocking()
				|| WelveniaAstralStoryClient.blocking()
				|| WelveniaPrideStoryClient.blocking();
	}

	/**
	 * Preselects the active dungeon; with no match, or no active run, the selection stays at 0,
	 * and the loop has no break so the last matching index wins.
	 */
	private WelveniaDungeonScreen(WelveniaDungeonNetwork.View state) {
		super(t("title"));
		this.state = state;
		if (!state.active().isEmpty()) {
			for (int i = 0; i < ALL.size(); i++) {
				if (ALL.get(i).id().equals(state.active()))
					selected = i;
			}
		}
	}

	/**
	 * Registers the open key with the game's key mapping list.
	 */
	@SubscribeEvent
	public static void keys(RegisterKeyMappingsEvent event) {
		event.register(OPEN);
	}

	/**
	 * Handles server views: updates an open atlas in place, otherwise opens one only when the view
	 * asks to be shown and no other screen is up.
	 */
	@SubscribeEvent
	public static void packets(RegisterClientPayloadHandlersEvent event) {
		event.register(WelveniaDungeonNetwork.View.TYPE, (state, context) -> {
			Minecraft client = Minecraft.getInstance();
			// Views arriving without a player or level, or during a blocking story sequence, are
			// discarded.
			if (client.player == null || client.level == null || cinematic())
				return;
			if (client.gui.screen() instanceof WelveniaDungeonScreen screen) {
				// Building just reached 100%, so the screen closes itself.
				boolean finished = screen.state.progress() < 100 && state.progress() == 100;
				// Changing dungeon or completion disarms the leave confirmation, so a press after
				// the change only arms it again instead of leaving.
				if (!screen.state.active().equals(state.active())
						|| screen.state.complete() != state.complete())
					screen.confirmLeave = false;
				screen.state = state;
				// Any reply ends the pending request and re-enables the action button.
				screen.waiting = 0;
				// Closes only on the transition into 100, e.g. 80 then 100 closes, while 100 then
				// 100 leaves the screen open.
				if (finished)
					screen.onClose();
			} else if (state.show() && client.gui.screen() == null)
				client.gui.setScreen(new WelveniaDungeonScreen(state));
		});
	}

	/**
	 * Operation 0 with an empty id asks the server for a view; the screen appears only when the
	 * reply arrives with show set.
	 */
	public static void open() {
		ClientPacketDistributor.sendToServer(new WelveniaDungeonNetwork.Action(0, ""));
	}

	/**
	 * Ensures the legacy key check runs once per session.
	 */
	private static boolean legacyBindingChecked;

	@SubscribeEvent
	public static void clientTick(ClientTickEvent.Post event) {
		Minecraft client = Minecraft.getInstance();
		// Options can be null early in startup, so the check waits until they exist; options are
		// saved only when the resolver returns true.
		if (!legacyBindingChecked && client.options != null) {
			legacyBindingChecked = true;
			if (WelveniaSkillScreen.resolveLegacyDungeonKey(OPEN))
				client.options.save();
		}
		// Drains every queued press; each one closes an open atlas, or requests it when no screen
		// is shown and no story is blocking.
		while (OPEN.consumeClick()) {
			if (client.gui.screen() instanceof WelveniaDungeonScreen)
				client.gui.setScreen(null);
			else if (client.player != null && client.gui.screen() == null && !cinematic())
				open();
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean isInGameUi() {
		return true;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
	}

	@Override
	public void tick() {
		// Timeout for a lost reply: counting up from 1, waiting resets once it passes 120 ticks so
		// canAct can succeed again.
		if (waiting > 0 && ++waiting > 120)
			waiting = 0;
	}

	/**
	 * Prefixes translation keys, e.g. t("enter") reads "ui.welvenia.dungeon.enter".
	 */
	private static Component t(String suffix, Object... args) {
		return Component.translatable("ui.welvenia.dungeon." + suffix, args);
	}

	/**
	 * Adds a second prefix, e.g. atlas("index") reads "ui.welvenia.dungeon.atlas_index".
	 */
	private static Component atlas(String suffix, Object... args) {
		return t("atlas_" + suffix, args);
	}

	private static Component name(Dungeon dungeon) {
		return Component.translatable(dungeon.key("name"));
	}

	private static Component boss(Dungeon dungeon) {
		return Component.translatable("entity.welvenia." + dungeon.boss());
	}

	private Dungeon choice() {
		return ALL.get(selected);
	}

	/**
	 * Creative players see every dungeon as unlocked.
	 */
	private boolean unlocked(Dungeon dungeon) {
		return state.creative()
				|| dungeon.unlocked(state.level(), state.clearedSeven(), state.clearedLucerina());
	}

	private boolean active() {
		return !state.active().isEmpty();
	}

	private boolean building() {
		return active() && state.progress() < 100;
	}

	/**
	 * With a run active the selection is irrelevant; otherwise the player must be near a gate and
	 * the selected dungeon unlocked, and a pending request blocks both.
	 */
	private boolean canAct() {
		return waiting == 0 && (active() || state.nearGate() && unlocked(choice()));
	}

	/**
	 * Active runs map to cancel while building, return once complete, and leave or confirm leave
	 * while running; otherwise the label is enter.
	 */
	private Component actionLabel() {
		return active() ? t(building() ? "cancel"
				: state.complete() ? "return" : confirmLeave ? "confirm_leave" : "leave")
				: t("enter");
	}

	/**
	 * The active dungeon reports its run phase; any other reports open or sealed.
	 */
	private Component status(Dungeon dungeon) {
		if (dungeon.id().equals(state.active()))
			return atlas(building() ? "preparing" : state.complete() ? "cleared" : "running");
		return atlas(unlocked(dungeon) ? "open" : "sealed");
	}

	private int statusColor(Dungeon dungeon) {
		return dungeon.id().equals(state.active()) ? BRASS
				: unlocked(dungeon) ? JADE : ASH;
	}

	/**
	 * Checked in priority order: pending request, build progress, active run, locked selection,
	 * then gate proximity.
	 */
	private Component footerStatus() {
		if (waiting > 0)
			return t("waiting");
		if (building())
			return t("progress", state.progress());
		if (active()) {
			Dungeon active = WelveniaDungeonCatalog.find(state.active());
			return state.complete() ? t("complete_short")
					: active != null ? atlas("bound", name(active)) : atlas("running");
		}
		if (!unlocked(choice()))
			return t("locked");
		return state.nearGate() ? t("ready") : t("gate_needed");
	}

	/**
	 * Reselecting the current index is a no-op, so scroll position and leave confirmation survive;
	 * a real change resets both.
	 */
	private void choose(int index) {
		int next = Math.clamp(index, 0, ALL.size() - 1);
		if (next == selected)
			return;
		selected = next;
		notesOffset = 0;
		notesLimit = 0;
		confirmLeave = false;
	}

	/**
	 * Jumps to the first row of the adjacent page, e.g. 5 rows, selected 7, direction 1 gives (1 +
	 * 1) * 5 = 10; past the end choose clamps to the last index.
	 */
	private void turnPage(int direction) {
		int rows = pageSize(WelveniaDungeonCatalog.layout(width, height).height());
		choose((selected / rows + direction) * rows);
	}

	/**
	 * Running dungeons need two presses to leave; cancel while building and return after
	 * completion go straight through.
	 */
	private void activate() {
		if (!canAct())
			return;
		if (active()) {
			// Leaving a running dungeon needs a second press to confirm.
			if (!building() && !state.complete() && !confirmLeave) {
				confirmLeave = true;
				return;
			}
			// Operation 2 with an empty id covers cancel, leave and return, and the screen closes
			// without waiting for the reply.
			request(2, "");
			onClose();
		} else
			request(1, choice().id());
	}

	/**
	 * Marking waiting first disables the button until the server answers or tick times out.
	 */
	private void request(int operation, String id) {
		waiting = 1;
		ClientPacketDistributor.sendToServer(new WelveniaDungeonNetwork.Action(operation, id));
	}

	@Override
	public Component getNarrationMessage() {
		// Guards narration while no view has been stored.
		if (state == null)
			return getTitle();
		Dungeon dungeon = choice();
		return getTitle().copy().append(". ").append(name(dungeon)).append(". ")
				.append(status(dungeon)).append(". ")
				.append(t("minimum", dungeon.minimum())).append(". ")
				.append(t("recommended", dungeon.recommended())).append(". ")
				.append(t("reward", shownExperience(dungeon, state.level())))
				.append(". ").append(footerStatus());
	}

	/**
	 * Fits text into maxWidth: full text when it fits, otherwise a prefix plus an ellipsis, and a
	 * tooltip with the whole text when the pointer is over the 10 pixel tall label.
	 */
	private void label(GuiGraphicsExtractor graphics, Component component, int x, int y, int maxWidth, int color) {
		if (maxWidth < 2)
			return;
		String raw = component.getString();
		if (font.width(raw) <= maxWidth) {
			graphics.text(font, component, x, y, color, false);
			return;
		}
		String marker = "\u2026";
		// Reserves the ellipsis width so prefix plus marker still fits in maxWidth.
		String fitted = font.plainSubstrByWidth(raw, Math.max(0, maxWidth - font.width(marker)));
		// Below the ellipsis width nothing is drawn, though the hover tooltip is still set.
		if (maxWidth >= font.width(marker))
			graphics.text(font, fitted + marker, x, y, color, false);
		if (pointerX >= x && pointerX < x + maxWidth && pointerY >= y && pointerY < y + 10)
			graphics.setTooltipForNextFrame(component, pointerX, pointerY);
	}

	private void center(GuiGraphicsExtractor graphics, Component component, int x, int y, int width, int color) {
		// Offsets by half the spare width, e.g. width 100 and text 60 start at x + 20; wider text
		// starts at x and is truncated by label.
		label(graphics, component, x + Math.max(0, (width - font.width(component)) / 2), y, width, color);
	}

	/**
	 * Draws the boss spawn egg texture scaled to a size by size square; identifiers are cached in
	 * SEALS by boss name.
	 */
	private static void seal(GuiGraphicsExtractor graphics, Dungeon dungeon, int x, int y, int size) {
		if (size < 3)
			return;
		Identifier texture = SEALS.computeIfAbsent(dungeon.boss(),
				name -> Identifier.fromNamespaceAndPath("welvenia", "textures/item/" + name + "_spawn_egg.png"));
		graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0F, 0.0F, size, size, size, size);
	}

	/**
	 * Five fills draw a cross with a hollowed centre square and a short vertical needle.
	 */
	private static void compass(GuiGraphicsExtractor graphics, int x, int y, int color) {
		graphics.fill(x - 1, y - 6, x + 1, y + 7, color);
		graphics.fill(x - 6, y - 1, x + 7, y + 1, color);
		graphics.fill(x - 3, y - 3, x + 4, y + 4, color);
		graphics.fill(x - 2, y - 2, x + 3, y + 3, DEEP);
		graphics.fill(x, y - 2, x + 1, y + 2, color);
	}

	/**
	 * Disabled buttons register no hit, so clicks on them fall through; hover colouring applies
	 * only to enabled ones, and the accent bar only to wide enabled primary buttons.
	 */
	private void button(GuiGraphicsExtractor graphics, Box box, Component text, boolean enabled, boolean primary, Runnable action) {
		if (box.w < 4 || box.h < 4)
			return;
		boolean hover = enabled && box.has(pointerX, pointerY);
		int fill = !enabled ? 0xFF292E2C
				: primary ? (hover ? 0xFF40574B : 0xFF32453D) : (hover ? 0xFF38453D : PLATE);
		int border = !enabled ? 0xFF424943 : primary ? JADE : hover ? BRASS : RULE;
		graphics.fill(box.x, box.y, box.x + box.w, box.y + box.h, fill);
		graphics.outline(box.x, box.y, box.w, box.h, border);
		if (primary && enabled && box.w > 42)
			graphics.fill(box.x + 2, box.y + 3, box.x + 4, box.y + box.h - 3, JADE);
		center(graphics, text, box.x + 3, box.y + (box.h - 8) / 2, box.w - 6,
				enabled ? primary ? PAPER : BRASS : ASH);
		if (enabled)
			hits.add(new Hit(box.x, box.y, box.w, box.h, action));
	}

	/**
	 * Paged list for the wide layout: e.g. 12 dungeons at 5 rows per page give 3 pages, and
	 * selection 7 shows page 1, rows 5 to 9.
	 */
	private void index(GuiGraphicsExtractor graphics, Layout layout) {
		int left = layout.x();
		int top = layout.y();
		int height = layout.height();
		int rows = ALL.size();
		int pageRows = pageSize(height);
		int page = selected / pageRows;
		int start = page * pageRows;
		int pages = (rows + pageRows - 1) / pageRows;
		label(graphics, atlas("index"), left + 16, top + 32, 145, BRASS);
		for (int i = start; i < Math.min(rows, start + pageRows); i++) {
			Dungeon dungeon = ALL.get(i);
			// Copied into a variable per iteration so the click lambda captures this row.
			int row = i;
			int y = top + 44 + (i - start) * 37;
			Box box = new Box(left + 12, y, 174, 33);
			boolean picked = i == selected;
			boolean hover = box.has(pointerX, pointerY);
			graphics.fill(box.x, box.y, box.x + box.w, box.y + box.h,
					picked ? 0xFF34443B : hover ? 0xFF2B3630 : DEEP);
			if (picked || hover)
				graphics.outline(box.x, box.y, box.w, box.h, picked ? 0xFF859278 : RULE);
			if (picked)
				graphics.fill(box.x, box.y, box.x + 3, box.y + box.h, JADE);
			seal(graphics, dungeon, box.x + 5, y + 3, 27);
			label(graphics, name(dungeon), box.x + 37, y + 5, 133, unlocked(dungeon) ? PAPER : ASH);
			int status = statusColor(dungeon);
			graphics.fill(box.x + 37, y + 21, box.x + 40, y + 24, status);
			label(graphics, status(dungeon).copy().append(" · Lv." + dungeon.recommended()),
					box.x + 44, y + 18, 125, picked ? JADE : FADED);
			// Clicking a row selects it and hands arrow keys back to the list.
			hits.add(new Hit(box.x, box.y, box.w, box.h, () -> {
				choose(row);
				notesFocused = false;
			}));
		}
		// Page buttons sit 61 pixels above the panel bottom and are enabled only when a page
		// exists in that direction.
		int footer = top + height - 61;
		button(graphics, new Box(left + 12, footer, 27, 21), Component.literal("‹"), page > 0, false,
				() -> turnPage(-1));
		center(graphics, t("page", page + 1, pages), left + 44, footer + 7, 111, FADED);
		button(graphics, new Box(left + 159, footer, 27, 21), Component.literal("›"),
				page + 1 < pages, false, () -> turnPage(1));
	}

	/**
	 * Fills the heading by height tier: 45 and up shows boss, name and status; 27 and up shows
	 * name plus boss when broad or status otherwise; smaller shows the name alone.
	 */
	private void heading(GuiGraphicsExtractor graphics, Box box, Dungeon dungeon, boolean broad) {
		graphics.fill(box.x, box.y, box.x + box.w, box.y + box.h, 0xFF26312B);
		graphics.fill(box.x, box.y, box.x + 2, box.y + box.h, dungeon.color());
		// The seal and its crosshair appear only when at least 18 pixels fit; otherwise text
		// starts near the left edge.
		int size = Math.min(48, box.h - 4);
		int sealX = box.x + 5;
		int center = box.y + box.h / 2;
		if (size >= 18) {
			graphics.fill(sealX + size / 2, center - size / 2, sealX + size / 2 + 1,
				center + size / 2, RULE);
			graphics.fill(sealX, center, sealX + size, center + 1, RULE);
			seal(graphics, dungeon, sealX, box.y + (box.h - size) / 2, size);
		}
		int textX = size >= 18 ? sealX + size + 7 : box.x + 6;
		int textWidth = box.x + box.w - textX - 6;
		if (box.h >= 45) {
			label(graphics, boss(dungeon), textX, box.y + 6, textWidth, FADED);
			label(graphics, name(dungeon), textX, box.y + 20, textWidth, PAPER);
			label(graphics, status(dungeon), textX, box.y + 34, textWidth, statusColor(dungeon));
		} else if (box.h >= 27) {
			label(graphics, name(dungeon), textX, box.y + 4, textWidth, PAPER);
			label(graphics, broad ? boss(dungeon) : status(dungeon), textX, box.y + 17,
					textWidth, broad ? FADED : statusColor(dungeon));
		} else
			label(graphics, name(dungeon), textX, center - 4, textWidth, PAPER);
	}

	/**
	 * Splits width into three cells with 3 pixel gaps, e.g. width 297 gives cells x to x + 97, x +
	 * 100 to x + 197 and x + 200 to x + 297; experience is shown without the level prefix.
	 */
	private void metrics(GuiGraphicsExtractor graphics, int x, int y, int width, int height, Dungeon dungeon) {
		int[] values = {dungeon.minimum(), dungeon.recommended(),
				shownExperience(dungeon, state.level())};
		String[] labels = {"entry", "advised", "exp"};
		int[] colors = {PAPER, JADE, BRASS};
		for (int i = 0; i < 3; i++) {
			int left = x + i * (width + 3) / 3;
			int right = x + (i + 1) * (width + 3) / 3 - 3;
			graphics.fill(left, y, right, y + height, DEEP);
			graphics.fill(left, y, right, y + 1, i == 2 ? 0xFF87734C : RULE);
			label(graphics, atlas(labels[i]), left + 4, y + 3, right - left - 8, FADED);
			label(graphics, Component.literal((i == 2 ? "" : "Lv.") + values[i]), left + 4,
					y + height - 10, right - left - 8, colors[i]);
		}
	}

	/**
	 * Adds a header row, then body text wrapped to at least 8 pixels.
	 */
	private void addSection(List<Note> notes, Component title, Component body, int width) {
		notes.add(new Note(title.getVisualOrderText(), BRASS, true));
		for (FormattedCharSequence line : font.split(body, Math.max(8, width)))
			notes.add(new Note(line, FADED, false));
	}

	/**
	 * Builds the wrapped notes, reusing the cached list while dungeon identity, width, language
	 * instance and unlock state all match.
	 */
	private List<Note> noteLines(Dungeon dungeon, int width) {
		Language language = Language.getInstance();
		boolean unlocked = unlocked(dungeon);
		if (cachedDungeon == dungeon && cachedWidth == width && cachedLanguage == language
				&& cachedUnlocked == unlocked)
			return cachedNotes;
		List<Note> notes = new ArrayList<>();
		addSection(notes, atlas("notes"), Component.translatable(dungeon.key("description")), width);
		Component gate = t(dungeon.trial() ? "veil_trial_gate" : dungeon.chapterSeven()
				? "chapter_seven" : "no_story_gate");
		for (FormattedCharSequence line : font.split(gate, width))
			notes.add(new Note(line, unlocked(dungeon) ? FADED : BRASS, false));
		WelveniaDemonArmorSet armor = WelveniaDemonArmorSet.forDungeon(dungeon.id());
		boolean sanctuary = dungeon.id().equals("eremia_sanctuary");
		boolean abyssal = dungeon.id().equals("abyssal_gate");
		WelveniaArtifactContent.Definition artifact = WelveniaArtifactContent.ALL.stream()
				.filter(candidate -> candidate.boss().equals(dungeon.boss())).findFirst().orElse(null);
		// The loot header appears only when an armor set, a trial, one of the two special ids or a
		// matching artifact supplies loot text.
		if (armor != null || dungeon.trial() || sanctuary || abyssal || artifact != null) {
			notes.add(new Note(atlas("loot").getVisualOrderText(), BRASS, true));
			if (armor != null || dungeon.trial() || sanctuary || abyssal) {
				// When none of sanctuary, abyssal or trial holds, the enclosing condition leaves
				// armor as the only true case, so armor.sigil() has a value.
				String sigil = sanctuary ? "mercy_shard" : abyssal ? "nerakh_abyssal_core" : dungeon.trial() ? "veil_echo_thread" : armor.sigil();
				// One piece for sanctuary and abyssal, two otherwise.
				int pieces = sanctuary || abyssal ? 1 : dungeon.trial() ? 2 : 2;
				for (FormattedCharSequence line : font.split(t("armor_reward",
						Component.translatable("item.welvenia." + sigil), pieces), width))
					notes.add(new Note(line, PAPER, false));
			}
			if (artifact != null)
				for (FormattedCharSequence line : font.split(t("artifact_reward",
						Component.translatable("item.welvenia." + artifact.id())), width))
					notes.add(new Note(line, PAPER, false));
		}
		// May add a second loot section for specific dungeon ids.
		addEclipseLoot(notes, dungeon, width);
		addSection(notes, atlas("tactics"), Component.translatable(dungeon.key("hint")), width);
		cachedDungeon = dungeon;
		cachedWidth = width;
		cachedLanguage = language;
		cachedUnlocked = unlocked;
		// Stored as an unmodifiable copy so callers share one list.
		cachedNotes = List.copyOf(notes);
		return cachedNotes;
	}

	/**
	 * Draws the scrollable notes and records their area and scroll limit for input handling.
	 */
	private void notes(GuiGraphicsExtractor graphics, Box box, Dungeon dungeon) {
		notesBox = box;
		notesLimit = 0;
		if (box.w < 36 || box.h < 12)
			return;
		List<Note> notes = noteLines(dungeon, box.w - 16);
		// Height model: 2 pixels of padding, 15 per header (3 gap plus 12 advance) and 11 per
		// line; e.g. 2 headers and 10 lines total 142, so a 100 pixel box gives a limit of 42.
		int total = 2;
		for (Note line : notes)
			total += line.header ? 15 : 11;
		notesLimit = Math.max(0, total - box.h);
		// Clamped again because the content or box can shrink between frames.
		notesOffset = Math.clamp(notesOffset, 0, notesLimit);
		// Scissoring clips rows scrolled partly outside the box.
		graphics.enableScissor(box.x, box.y, box.x + box.w, box.y + box.h);
		int y = box.y - notesOffset;
		for (Note line : notes) {
			if (line.header) {
				y += 3;
				graphics.fill(box.x + 1, y + 2, box.x + 3, y + 7, BRASS);
			}
			graphics.text(font, line.text, box.x + 6, y, line.color, false);
			y += line.header ? 12 : 11;
		}
		graphics.disableScissor();
		if (notesLimit > 0) {
			int track = box.h;
			// Thumb length is proportional but at least 8, e.g. 100 * 100 / 142 = 70; offset 21 of
			// 42 places it at 21 * 30 / 42 = 15 pixels down.
			int thumb = Math.min(track, Math.max(8, track * track / total));
			int thumbY = box.y + notesOffset * (track - thumb) / notesLimit;
			int x = box.x + box.w - 3;
			graphics.fill(x, box.y, x + 2, box.y + track, RULE);
			graphics.fill(x, thumbY, x + 2, thumbY + thumb, notesFocused ? JADE : BRASS);
			// The track above and below the thumb becomes click targets that scroll by the box
			// height minus 14, at least 14 pixels.
			if (thumbY > box.y)
				hits.add(new Hit(x - 4, box.y, 7, thumbY - box.y,
						() -> scrollNotes(-Math.max(14, box.h - 14))));
			if (thumbY + thumb < box.y + box.h)
				hits.add(new Hit(x - 4, thumbY + thumb, 7,
						box.y + box.h - thumbY - thumb,
						() -> scrollNotes(Math.max(14, box.h - 14))));
		}
	}

	/**
	 * Clamps into 0 to notesLimit, so scrolling with no overflow does nothing.
	 */
	private void scrollNotes(int amount) {
		notesOffset = Math.clamp(notesOffset + amount, 0, notesLimit);
	}

	/**
	 * Per-frame state is reset before drawing so hits and notesBox describe only what this frame
	 * shows.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		hits.clear();
		pointerX = mouseX;
		pointerY = mouseY;
		notesBox = new Box(0, 0, 0, 0);
		notesLimit = 0;
		Layout layout = WelveniaDungeonCatalog.layout(width, height);
		int left = layout.x();
		int top = layout.y();
		int panelWidth = layout.width();
		int panelHeight = layout.height();
		if (panelWidth < 5 || panelHeight < 5)
			return;
		Dungeon dungeon = choice();
		int rows = ALL.size();
		boolean compact = layout.narrow() || panelHeight < 217;
		graphics.fill(0, 0, width, height, 0xA50A0E0F);
		WelveniaPixelUi.frame(graphics, left, top, panelWidth, panelHeight);
		// Very small panels get a minimal view: name, previous and next buttons and the action
		// button, with extra rows only where height allows.
		if (panelWidth < 120 || panelHeight < 128) {
			label(graphics, name(dungeon), left + 5, top + 6, panelWidth - 10, PAPER);
			button(graphics, new Box(left + 4, top + 21, 20, 15), Component.literal("‹"),
					selected > 0, false, () -> choose(selected - 1));
			button(graphics, new Box(left + panelWidth - 24, top + 21, 20, 15),
					Component.literal("›"), selected < rows - 1, false,
					() -> choose(selected + 1));
			// Inside this branch it holds only for panels at least 120 wide and between 91 and 127
			// tall.
			if (panelWidth >= 120 && panelHeight >= 91) {
				metrics(graphics, left + 5, top + 40, panelWidth - 10, 23, dungeon);
				if (panelHeight >= 109)
					label(graphics, footerStatus(), left + 6, top + 69, panelWidth - 12, FADED);
			}
			if (panelHeight >= 60)
				button(graphics, new Box(left + 4, top + panelHeight - 21,
						panelWidth - 8, 17), actionLabel(), canAct(), true, this::activate);
			return;
		}
		int headerHeight = panelHeight < 175 ? 23 : 29;
		graphics.fill(left + 4, top + 4, left + panelWidth - 4, top + headerHeight, PLATE);
		compass(graphics, left + 17, top + headerHeight / 2 + 2, BRASS);
		label(graphics, getTitle(), left + 30, top + headerHeight / 2 - 2, panelWidth - 128, PAPER);
		Component level = t("your_level", state.level());
		// The level pill grows with its text but is capped at 92 pixels.
		int levelWidth = Math.min(92, font.width(level) + 13);
		graphics.fill(left + panelWidth - levelWidth - 7, top + 6, left + panelWidth - 7,
				top + headerHeight - 2, DEEP);
		center(graphics, level, left + panelWidth - levelWidth - 6, top + headerHeight / 2 - 2,
				levelWidth - 2, JADE);
		graphics.fill(left + 6, top + headerHeight, left + panelWidth - 6, top + headerHeight + 1, RULE);
		// Wide layouts put the index in a 192 pixel left column and details from 199; compact
		// layouts use a one-line previous and next bar with full-width details.
		int right = left + (compact ? 10 : 199);
		int width = compact ? panelWidth - 20 : panelWidth - 211;
		int y;
		if (compact) {
			int nav = top + headerHeight + 3;
			int navHeight = panelHeight < 175 ? 15 : 19;
			button(graphics, new Box(left + 10, nav, 26, navHeight), Component.literal("‹"),
					selected > 0, false, () -> choose(selected - 1));
			button(graphics, new Box(left + panelWidth - 36, nav, 26, navHeight),
					Component.literal("›"), selected < rows - 1, false,
					() -> choose(selected + 1));
			center(graphics, atlas("index").copy().append("   " + (selected + 1) + " / " + rows),
					left + 39, nav + (navHeight - 8) / 2, panelWidth - 78, FADED);
			y = nav + navHeight + 3;
		} else {
			index(graphics, layout);
			graphics.fill(left + 192, top + 34, left + 193, top + panelHeight - 9, RULE);
			y = top + 42;
		}
		boolean detailsPlain = panelHeight < 175;
		// Heading height steps from 18 to 29 to 52 as panel height passes 175 and 240.
		int headHeight = detailsPlain ? 18 : panelHeight < 240 ? 29 : 52;
		heading(graphics, new Box(right, y, width, headHeight), dungeon, !compact);
		y += headHeight + 3;
		int metricsHeight = detailsPlain ? 23 : 28;
		metrics(graphics, right, y, width, metricsHeight, dungeon);
		y += metricsHeight + 4;
		int footerHeight = detailsPlain ? 18 : 24;
		int footerY = top + panelHeight - (detailsPlain ? 24 : 36);
		// The status line sits 13 pixels above the action button, and the notes stop 6 pixels
		// above the status line.
		int noteLimit = footerY - 13;
		notes(graphics, new Box(right, y, width, Math.max(0, noteLimit - 6 - y)), dungeon);
		if (noteLimit >= y - 2)
			label(graphics, footerStatus(), right + 1, noteLimit, width - 2,
					active() ? BRASS : canAct() ? JADE : FADED);
		// The progress bar sits just above the action button and appears only while building and
		// when space remains.
		if (building() && noteLimit >= y) {
			int amount = Math.clamp(state.progress(), 0, 100);
			graphics.fill(right, footerY - 3, right + width, footerY - 1, RULE);
			graphics.fill(right, footerY - 3, right + width * amount / 100, footerY - 1, JADE);
		}
		int actionWidth = compact ? width : Math.min(width, 180);
		button(graphics, new Box(right, footerY, actionWidth, footerHeight), actionLabel(),
				canAct(), true, this::activate);
		// The key hint in the lower left is drawn only in the wide layout.
		if (!compact)
			label(graphics, atlas("keys", OPEN.getTranslatedKeyMessage()), left + 15,
					top + panelHeight - 21, 169, FADED);
	}

	/**
	 * Only the left button is handled here; the first hit from the last frame wins, and a
	 * duplicate click is consumed without running its action.
	 */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean duplicate) {
		if (event.button() == 0) {
			for (Hit hit : hits)
				if (event.x() >= hit.x && event.x() < hit.x + hit.w && event.y() >= hit.y
						&& event.y() < hit.y + hit.h) {
					if (!duplicate)
						hit.action.run();
					return true;
				}
			// Clicking anywhere else in the notes focuses them for keyboard scrolling.
			if (notesBox.has(event.x(), event.y())) {
				notesFocused = true;
				return true;
			}
		}
		return super.mouseClicked(event, duplicate);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		if (vertical == 0.0)
			return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
		Layout layout = WelveniaDungeonCatalog.layout(width, height);
		if (!new Box(layout.x(), layout.y(), layout.width(), layout.height())
				.has(mouseX, mouseY))
			return false;
		int direction = vertical > 0.0 ? -1 : 1;
		if (notesBox.has(mouseX, mouseY) && notesLimit > 0) {
			notesFocused = true;
			scrollNotes(direction * 22);
		} else {
			notesFocused = false;
			choose(selected + direction);
		}
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Escape and the open key both close the screen.
		if (event.isEscape() || OPEN.matches(event)) {
			onClose();
			return true;
		}
		switch (event.key()) {
		case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
			int direction = event.key() == GLFW.GLFW_KEY_UP ? -1 : 1;
			// Arrow keys scroll 11 pixels, one text line, when the notes are focused and
			// scrollable.
			if (notesFocused && notesLimit > 0)
				scrollNotes(direction * 11);
			else
				choose(selected + direction);
			return true;
		}
		case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
			notesFocused = false;
			choose(selected + (event.key() == GLFW.GLFW_KEY_LEFT ? -1 : 1));
			return true;
		}
		case GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_PAGE_DOWN -> {
			int direction = event.key() == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1;
			if (notesFocused && notesLimit > 0)
				scrollNotes(direction * Math.max(15, notesBox.h - 12));
			else
				turnPage(direction);
			return true;
		}
		case GLFW.GLFW_KEY_HOME, GLFW.GLFW_KEY_END -> {
			choose(event.key() == GLFW.GLFW_KEY_HOME ? 0 : ALL.size() - 1);
			return true;
		}
		case GLFW.GLFW_KEY_TAB -> {
			// Focus toggles only while the notes overflow.
			if (notesLimit > 0)
				notesFocused = !notesFocused;
			return true;
		}
		case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
			if (!enterHeld)
				activate();
			enterHeld = true;
			return true;
		}
		default -> {
		}
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean keyReleased(KeyEvent event) {
		if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)
			enterHeld = false;
		return super.keyReleased(event);
	}

	/**
	 * Bounds are half-open: a point on the right or bottom edge lies outside.
	 */
	private record Box(int x, int y, int w, int h) {

		boolean has(double mouseX, double mouseY) {
			return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
		}
	}

	/**
	 * Header rows get 3 extra pixels above, a larger advance and a small marker when drawn.
	 */
	private record Note(FormattedCharSequence text, int color, boolean header) {
	}

	/**
	 * A clickable rectangle paired with the action run on a left click.
	 */
	private record Hit(int x, int y, int w, int h, Runnable action) {
	}


	/**
	 * Two dungeon ids get an extra loot section from their reward text; the observatory text
	 * receives the soulstone item name and the dungeon experience as arguments.
	 */
	private void addEclipseLoot(List<Note> notes, Dungeon dungeon, int width) {
		if("first_contract_ballroom".equals(dungeon.id())) addSection(notes,atlas("loot"),Component.translatable(dungeon.key("reward")),width);
		else if("eclipse_observatory".equals(dungeon.id())) addSection(notes,atlas("loot"),Component.translatable(dungeon.key("reward"),Component.translatable("item.welvenia.letheia_soulstone"),dungeon.experience()),width);
	}
}
