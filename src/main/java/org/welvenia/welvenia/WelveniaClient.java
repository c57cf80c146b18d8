/*
 * Runs the client half of the skill bar and combat HUD. Five key mappings are drained every client
 * tick into skill-use packets for the server, unless a story scene is blocking input. Server HUD
 * sync payloads go through updateHud, which overwrites the static HUD fields and sets hudReady.
 * The renderHud layer then draws a vitals panel and five skill slots from those fields. Between
 * syncs the tick handler counts cooldowns, slot flashes and druid form time down locally, and the
 * public getters hand the same state to other client code.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import org.lwjgl.glfw.GLFW;

/**
 * 클라이언트 전용 초기화입니다. 여기의 모든 코드는 전용 서버에서 실행되지 않습니다.
 */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaClient {
    private WelveniaClient() {}

    /**
     * Identifies the GUI layer that ModEvents.registerGuiLayers binds to renderHud.
     */
    private static final Identifier HUD_ID =
            Identifier.fromNamespaceAndPath("welvenia", "rpg_hud");

    /**
     * Stays false until the first sync payload arrives and drops back to false whenever there is
     * no player, which gates both renderHud and the vanilla health suppression.
     */
    private static boolean hudReady = false;
    private static int hudLevel = 1;
    private static int hudExp = 0;
    /** {@link Welvenia.Job#getId()}와 일치하는 직업 ID입니다. 동기화 전에는 0입니다. */
    private static int hudJobId = 0;

    private static int hudCurrentMp = 0;
    /**
     * Starts at 1 so the MP ratio never divides by zero before the first sync; updateHud keeps it
     * at 1 or more.
     */
    private static int hudMaxMp = 1;
    private static int hudStatPoints = 0;
    private static int hudRogueMarks = 0;
    private static int hudDruidForm = 0;
    /**
     * Remaining form time in ticks. It is counted down locally each tick, and reaching zero clears
     * hudDruidForm.
     */
    private static int hudDruidFormTicks = 0;
    private static int hudNecroEssence = 0;
    private static int hudNecroMinions = 0;
    private static int hudSoulStored = 0;
    private static int hudSoulCapacity = 0;
    private static int hudHpStat = 5;
    private static int hudMpStat = 5;
    private static int hudAttackStat = 5;
    private static int hudDefenseStat = 5;
    private static int hudMagicStat = 5;
    /**
     * Default shown until the first sync replaces it.
     */
    private static int hudCritPermille = 50;

    /** 0~4 슬롯 : 표시(remaining) 쿨다운 tick. */
    private static final int[] HUD_COOLDOWNS = {0, 0, 0, 0, 0};
    /** 스킬 ID의 슬롯: 최신 {@link WelveniaHudSync.HudSyncPayload} 그대로 */
    private static final int[] HUD_SKILL_IDS = {0, 0, 0, 0, 0};
    /** [표시(HUD)] 스킬 사용 패킷({@link WelveniaSkills.SkillUsePayload}) 발신 후 슬롯 강조 tick. */
    private static final int[] HUD_SLOT_FLASH = {0, 0, 0, 0, 0};

    /**
     * Registered in ModEvents.registerKeys before the five mappings that use it.
     */
    private static final KeyMapping.Category SKILL_CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("welvenia", "skills"));

    /** 기본 바인딩 Z/X/C/V/B */
    private static final KeyMapping SKILL_1 = new KeyMapping(
            "key.welvenia.skill1", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, SKILL_CATEGORY);
    /**
     * The declaration order SKILL_1..SKILL_5 fixes the slot order, because HUD_KEYS lists the
     * mappings in this order and sendSkill numbers them 1 to 5.
     */
    private static final KeyMapping SKILL_2 = new KeyMapping(
            "key.welvenia.skill2", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, SKILL_CATEGORY);
    private static final KeyMapping SKILL_3 = new KeyMapping(
            "key.welvenia.skill3", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, SKILL_CATEGORY);
    private static final KeyMapping SKILL_4 = new KeyMapping(
            "key.welvenia.skill4", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, SKILL_CATEGORY);
    private static final KeyMapping SKILL_5 = new KeyMapping(
            "key.welvenia.skill5", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, SKILL_CATEGORY);

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // With no player the HUD state may be stale. Clearing hudReady hides the HUD until a fresh
        // sync arrives after the next join, and it also skips sending skills.
        if (Minecraft.getInstance().player == null) {
            hudReady = false;
            return;
        }

        // [입력](Input) 클릭할 때마다 서버로 직접 배송됩니다.
        while (SKILL_1.consumeClick()) sendSkill(1);
        while (SKILL_2.consumeClick()) sendSkill(2);
        while (SKILL_3.consumeClick()) sendSkill(3);
        while (SKILL_4.consumeClick()) sendSkill(4);
        while (SKILL_5.consumeClick()) sendSkill(5);

        // [HUD] 쿨다운과 강조 표시를 매 tick 클라이언트에서 차감합니다. 서버 동기화 시 다시 덮어씁니다.
        for (int i = 0; i < HUD_COOLDOWNS.length; i++) {
            // Local prediction so the countdown moves between syncs. Values stop at zero, and the
            // next updateHud replaces them with the server's numbers.
            if (HUD_COOLDOWNS[i] > 0) HUD_COOLDOWNS[i]--;
            if (HUD_SLOT_FLASH[i] > 0) HUD_SLOT_FLASH[i]--;
        }
        // Decrements only a positive timer. When it reaches zero the form falls back to 0: a
        // synced 1 becomes 0 after one tick and clears the form. A synced 0 or negative value
        // leaves the form untouched.
        if (hudDruidFormTicks > 0 && --hudDruidFormTicks <= 0) hudDruidForm = 0;
    }

    /** Send 1~5 skill slot usage to the server (skipped while a story scene blocks input). */
    private static void sendSkill(int slot) {
        // If any story client reports blocking, the press is dropped entirely, with no flash and
        // no packet.
        if (WelveniaEoranStoryClient.blocking()
                || WelveniaIveliaStoryClient.blocking()
                || WelveniaVaelithStoryClient.blocking()
                || WelveniaLucerinaStoryClient.blocking()
                || WelveniaLetheiaStoryClient.blocking()
                || WelveniaDemonBossStoryClient.blocking()
                || WelveniaArteonStoryClient.blocking()) return;
        // [HUD] 발신하기 전에 할당된 슬롯을 강조해 클릭 피드백을 제공합니다.
        if (slot >= 1 && slot <= HUD_SLOT_FLASH.length && HUD_SKILL_IDS[slot - 1] != 0) {
            // Flashes for 5 ticks, and only for slots holding a skill id other than 0. The slot is
            // 1-based here, so slot 1 flashes index 0.
            HUD_SLOT_FLASH[slot - 1] = 5;
        }
        // The packet carries only the 1-based slot number; the skill itself is not sent.
        ClientPacketDistributor.sendToServer(new WelveniaSkills.SkillUsePayload(slot));
    }

    /**
     * Called from the payload handler registered in registerClientPayloads, and overwrites every
     * HUD field from the payload.
     */
    private static void updateHud(WelveniaHudSync.HudSyncPayload p) {
        hudLevel = p.level();
        // A negative exp from the payload is shown as 0.
        hudExp = Math.max(0, p.exp());
        hudJobId = p.jobId();
        hudCurrentMp = p.currentMp();
        hudMaxMp = Math.max(1, p.maxMp());
        hudStatPoints = p.statPoints();
        // Server cooldowns replace whatever the local countdown had reached.
        HUD_COOLDOWNS[0] = p.cooldown1();
        HUD_COOLDOWNS[1] = p.cooldown2();
        HUD_COOLDOWNS[2] = p.cooldown3();
        HUD_COOLDOWNS[3] = p.cooldown4();
        HUD_COOLDOWNS[4] = p.cooldown5();
        HUD_SKILL_IDS[0] = p.skill1();
        HUD_SKILL_IDS[1] = p.skill2();
        HUD_SKILL_IDS[2] = p.skill3();
        HUD_SKILL_IDS[3] = p.skill4();
        HUD_SKILL_IDS[4] = p.skill5();
        hudRogueMarks = p.rogueMarks();
        hudDruidForm = p.druidForm();
        // Restarts the local druid countdown from the server value.
        hudDruidFormTicks = p.druidFormTicks();
        hudNecroEssence = p.necroEssence();
        hudNecroMinions = p.necroMinions();
        hudSoulStored = p.soulStored();
        hudSoulCapacity = p.soulCapacity();
        hudHpStat = p.hpStat();
        hudMpStat = p.mpStat();
        hudAttackStat = p.attackStat();
        hudDefenseStat = p.defenseStat();
        hudMagicStat = p.magicStat();
        hudCritPermille = p.critPermille();
        // Set last, so the HUD is only marked ready once every field holds synced data.
        hudReady = true;
    }

    /**
     * Layer callback registered above all other GUI layers, drawing the vitals panel and then the
     * five slots.
     */
    private static void renderHud(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // Draws nothing before the first sync or when WelveniaCombatHud.visible rejects the
        // current state.
        if (!hudReady || !WelveniaCombatHud.visible(mc)) return;

        var layout = WelveniaCombatHudLayout.of(g.guiWidth(), g.guiHeight());
        // A slot size of zero from the layout skips drawing altogether.
        if (layout.slot() == 0) return;
        drawVitals(g, mc, layout.vitals());
        // Slots run left to right at skills.x + index * (slot + gap). With slot 20 and gap 2,
        // index 3 sits 66 px right of the first slot.
        for (int index = 0; index < HUD_KEYS.length; index++) {
            drawSlot(g, mc, index,
                    layout.skills().x() + index * (layout.slot() + layout.gap()),
                    layout.skills().y(), layout.slot());
        }
    }

    /**
     * Draws a job-specific header row, then HP and MP bars at y+15 and y+28 inside the plate.
     */
    private static void drawVitals(GuiGraphicsExtractor g, Minecraft mc,
            WelveniaCombatHudLayout.Rect rect) {
        // right is the inner right edge after 5 px of padding, and right-aligned text ends there.
        int x = rect.x(), y = rect.y(), w = rect.w(), right = rect.right() - 5, accent = 0xFFBEA36C;
        WelveniaCombatHud.plate(g, x, y, w, rect.h(), accent);
        int ix = x + 5;
        if (hudJobId == Welvenia.Job.DRUID.getId()) {
            int color = getDruidFormColor();
            // Maps form numbers 1 to 4 to their form skill icons. Form 0 or any other value shows
            // the nature heal icon.
            WelveniaSkills.Skill formSkill = switch (hudDruidForm) {
                case 1 -> WelveniaSkills.Skill.DRUID_WOLF_FORM;
                case 2 -> WelveniaSkills.Skill.DRUID_BEAR_FORM;
                case 3 -> WelveniaSkills.Skill.DRUID_TIGER_FORM;
                case 4 -> WelveniaSkills.Skill.DRUID_WILD_INCARNATION;
                default -> WelveniaSkills.Skill.DRUID_NATURE_HEAL;
            };
            drawHudSkillIcon(g, WelveniaSkillScreen.skillIcon(formSkill), ix, y + 3, 9);
            // Rounds ticks up to whole seconds: 21 ticks gives (21+19)/20 = 2, 20 gives 1, and 0
            // gives 0, which hides the timer.
            int seconds = (Math.max(0, hudDruidFormTicks) + 19) / 20;
            String timer = seconds > 0 && hudDruidForm > 0
                    ? Component.translatable("ui.welvenia.druid.seconds", seconds).getString() : "";
            int tw = mc.font.width(timer), rightText = right - tw;
            // The role text gets the width left between the icon and the right-aligned timer.
            g.text(mc.font, WelveniaCombatHud.fit(mc.font, getDruidFormRole().getString(), rightText - ix - 14), ix + 12, y + 3, color, false);
            g.text(mc.font, timer, rightText, y + 3, color, false);
            // The bar scales with the remaining form time. With w = 110 and a ratio of 0.5, it is
            // round(100 * 0.5) = 50 px long.
            int duration = Math.round((w - 10) * getDruidFormDurationRatio());
            if (duration > 0) g.fill(ix, y + 12, ix + duration, y + 13, color);
        } else if (isSoulLineHudJob() || hudJobId == Welvenia.Job.ROGUE.getId()
                || hudJobId == Welvenia.Job.NECROMANCER.getId()
                || hudJobId == Welvenia.Job.UNDERTAKER.getId()
                || hudJobId == Welvenia.Job.WRAITH.getId()) {
            // Soul-line jobs read soul, rogue reads marks, and necromancer, undertaker and wraith
            // all fall through to essence.
            String unit = isSoulLineHudJob() ? "soul" : hudJobId == Welvenia.Job.ROGUE.getId() ? "marks" : "essence";
            // Soul jobs show stored/capacity with capacity at least 1, rogue shows no text, and
            // the essence jobs show essence out of a fixed 5.
            String detail = isSoulLineHudJob() ? hudSoulStored + "/" + Math.max(1, hudSoulCapacity)
                    : hudJobId == Welvenia.Job.ROGUE.getId() ? "" : hudNecroEssence + "/5";
            // Only rogue gets pips: three of them, filled up to the mark count. The empty soul
            // branch keeps pips at 0 so its detail is drawn as text.
            int pips = 0, filled = 0;
            if (isSoulLineHudJob()) {
            } else if (hudJobId == Welvenia.Job.ROGUE.getId()) {
                pips = 3; filled = hudRogueMarks;
            } else if (hudJobId == Welvenia.Job.NECROMANCER.getId()) {
                // Only the necromancer adds the army label and minion count after the essence
                // figure.
                detail += "  " + Component.translatable("ui.welvenia.combat.army").getString() + " " + hudNecroMinions;
            }
            // Three pips spaced 6 px apart take a fixed 18 px; text details take their font width.
            int detailWidth = pips > 0 ? 18 : mc.font.width(detail);
            String name = Component.translatable("ui.welvenia.combat." + unit).getString();
            int color = getJobBorderColor(hudJobId);
            WelveniaCombatHud.glyph(g, ix, y + 5, color);
            g.text(mc.font, WelveniaCombatHud.fit(mc.font, name, right - detailWidth - ix - 11), ix + 8, y + 3, 0xFFA9B8AC, false);
            // Pip i uses the job color when i < filled. With 2 marks, the first two pips are
            // colored and the third is grey.
            if (pips > 0) for (int pip = 0; pip < pips; pip++) WelveniaCombatHud.glyph(g, right - 18 + pip * 6, y + 5, pip < filled ? color : 0xFF566564);
            else g.text(mc.font, detail, right - detailWidth, y + 3, 0xFFF4EEDB, false);
        } else {
            // Fallback header with the level on the left and the translated job name
            // right-aligned.
            String level = "Lv. " + hudLevel;
            WelveniaCombatHud.glyph(g, ix, y + 5, accent);
            g.text(mc.font, level, ix + 8, y + 3, accent, false);
            String job = Component.translatable(Welvenia.Job.fromId(hudJobId).getTranslationKey()).getString();
            // The fitted job text is computed twice with the same width limit, so its x position
            // makes the text end exactly at right.
            g.text(mc.font, WelveniaCombatHud.fit(mc.font, job, right - ix - 13 - mc.font.width(level)), right - mc.font.width(WelveniaCombatHud.fit(mc.font, job, right - ix - 13 - mc.font.width(level))), y + 3, 0xFFA9B8AC, false);
        }
        // Max health is at least 1 to keep the ratio finite, and at 25 percent health or below the
        // bar switches to the brighter color.
        float hp = mc.player.getHealth(), hpMax = Math.max(1F, mc.player.getMaxHealth());
        int absorption = Math.round(mc.player.getAbsorptionAmount());
        drawResource(g, mc, rect.x() + 5, y + 15, w - 10, "HP", Math.round(hp), Math.round(hpMax), hp / hpMax, hp / hpMax <= 0.25F ? 0xFFF89A7A : 0xFFD98373, absorption);
        // MP comes from synced values, not from the player entity, and has no absorption.
        drawResource(g, mc, rect.x() + 5, y + 28, w - 10, "MP", hudCurrentMp, hudMaxMp, (float) hudCurrentMp / Math.max(1, hudMaxMp), 0xFF75BEBF, 0);
    }

    /**
     * Draws the label on the left, the amount right-aligned, an optional +absorption just before
     * the amount, and a gauge 9 px below.
     */
    private static void drawResource(GuiGraphicsExtractor g, Minecraft mc, int left, int top, int width,
            String label, int value, int max, float ratio, int color, int absorption) {
        String amount = Math.max(0, value) + "/" + Math.max(1, max), extra = absorption > 0 ? "+" + absorption : "";
        // When label, amount and 6 px of spacing overflow the width, the amount drops its "/max"
        // part and keeps only the value.
        int labelW = mc.font.width(label); if (mc.font.width(amount) + labelW + 6 > width) amount = Integer.toString(Math.max(0, value));
        g.text(mc.font, label, left, top, color, false);
        int rightText = left + width - mc.font.width(amount);
        // The absorption text is drawn only if it fits between the label and the amount with 4 px
        // to spare, and sits 3 px left of the amount.
        if (absorption > 0 && rightText - left - labelW - 4 >= mc.font.width(extra)) g.text(mc.font, extra, rightText - mc.font.width(extra) - 3, top, 0xFFDBAF67, false);
        g.text(mc.font, amount, rightText, top, 0xFFF4EEDB, false);
        WelveniaCombatHud.gauge(g, left, top + 9, width, ratio, color);
        // A 2 px gold marker at the gauge's right end signals absorption even when its text was
        // dropped.
        if (absorption > 0) g.fill(left + width - 2, top + 9, left + width, top + 12, 0xFFDBAF67);
    }

    /**
     * slot is 0-based here, unlike sendSkill's 1-based numbering.
     */
    private static void drawSlot(GuiGraphicsExtractor g, Minecraft mc, int slot, int x, int y, int size) {
        WelveniaSkills.Skill skill =
                WelveniaSkills.Skill.fromId(HUD_SKILL_IDS[slot]);
        boolean flash = HUD_SLOT_FLASH[slot] > 0;
        int cooldown = Math.max(0, HUD_COOLDOWNS[slot]);
        // Border priority is flash first, then empty, then cooling down, then ready.
        int border = flash ? 0xFFDBAF67 : skill == null ? 0xFF4D595A : cooldown > 0 ? 0xFF75807D : 0xFF94D4BB;
        // The plate is 10 px taller than the icon to leave room for the key label beneath it.
        WelveniaCombatHud.plate(g, x, y, size, size + 10, border);
        int inner = size - 4;
        if (skill != null) {
            drawHudSkillIcon(g, WelveniaSkillScreen.skillIcon(skill), x + 2, y + 2, inner);
            if (cooldown > 0) {
                // Shades the icon top-down in proportion to remaining over full cooldown, with at
                // least 1 px. With inner 16 and 50 of 100 ticks left, 8 px are shaded; a remaining
                // value above the skill's cooldown is clamped to fully shaded.
                g.fill(x + 2, y + 2, x + size - 2, y + 2 + Math.max(1, Math.round(inner * clamp01((float) cooldown / Math.max(1, skill.getCooldownTicks())))), 0xBA0E151B);
                // Rounded up to seconds, the same way as the druid timer.
                String label = Integer.toString((cooldown + 19) / 20);
                // At 60 ticks or fewer left, the number turns gold.
                g.centeredText(mc.font, label, x + size / 2, y + (size - 8) / 2, cooldown <= 60 ? 0xFFDBAF67 : 0xFFF4EEDB);
            }
        } else {
            // 스킬이 할당되지 않은 슬롯에는 작은 + 표시를 그립니다.
            int center = x + size / 2, middle = y + size / 2;
            // A 5 px horizontal bar and a 1 px wide vertical bar cross at the slot centre to form
            // the plus.
            g.fill(center - 2, middle, center + 3, middle + 1, 0xFF626D68);
            g.fill(center, middle - 2, center + 1, middle + 3, 0xFF626D68);
        }
        g.fill(x + 2, y + size - 1, x + size - 2, y + size, 0xFF495652);
        if (flash) g.outline(x + 1, y + 1, size - 2, size - 1, 0xFFDBAF67);
        // The label is read from the live mapping, so a rebound key shows its current binding.
        WelveniaCombatHud.key(g, mc.font, HUD_KEYS[slot], x + 1, y + size + 1, size - 2, skill == null ? 0xFFA9B8AC : 0xFFF4EEDB);
    }

    /** Return the current Druid form name. */
    public static Component getDruidFormName() {
        // Uses the same form numbering as the icon switch in drawVitals, with any other value
        // naming the nature form.
        return Component.translatable(switch (hudDruidForm) {
            case 1 -> "skill.welvenia.druid.wolf_form";
            case 2 -> "skill.welvenia.druid.bear_form";
            case 3 -> "skill.welvenia.druid.tiger_form";
            case 4 -> "skill.welvenia.druid.wild_incarnation";
            default -> "ui.welvenia.druid.nature";
        });
    }
    public static Component getDruidFormRole() {
        // Clamps the form into 0..4 so the key suffix is always one of five known roles.
        return Component.translatable("ui.welvenia.druid.role." + Math.max(0, Math.min(4, hudDruidForm)));
    }
    public static float getDruidFormDurationRatio() {
        // Outside forms 1 to 4 there is no duration. Form 4 measures against 280 ticks and the
        // others against 240, so form 1 at 120 ticks gives 0.5.
        if (hudDruidForm < 1 || hudDruidForm > 4) return 0F;
        float max = hudDruidForm == 4 ? 280F : 240F;
        return clamp01(hudDruidFormTicks / max);
    }
    public static int getDruidFormColor() {
        // Colors follow the same form numbering, with the default used for form 0 and any unknown
        // value.
        return switch (hudDruidForm) {
            case 1 -> 0xFF86C9D6;
            case 2 -> 0xFFC7A376;
            case 3 -> 0xFFEAB868;
            case 4 -> 0xFFB7E98B;
            default -> 0xFF77D08A;
        };
    }

    // ====== HUD 스킬 아이콘 utility ======
    private static void drawHudSkillIcon(GuiGraphicsExtractor g, Identifier iconName, int x, int y, int size) {
        // Icon textures are drawn as 64x64 and scaled down. Size 9 gives a scale of 9/64, and the
        // push/pop keeps that transform from leaking into later draws.
        float scale = size / 64f;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.blit(RenderPipelines.GUI_TEXTURED, iconName, 0, 0, 0f, 0f, 64, 64, 64, 64);
        g.pose().popMatrix();
    }

    /**
     * Maps numeric job ids 1 to 12 to colors; any other id, including 0 before sync, is grey.
     */
    private static int getJobBorderColor(int jobId) {
        return switch (jobId) {
            case 1 -> 0xFFC55A4A;
            case 2 -> 0xFF7459E8;
            case 3 -> 0xFF5EA65C;
            case 4 -> 0xFF9B66B9;
            case 5 -> 0xFFE2D477;
            case 6 -> 0xFF68C97A;
            case 7 -> 0xFF8EA67B;
            case 8 -> 0xFF72B8B7;
            case 9 -> 0xFF9E73D8;
            case 10 -> 0xFF62D8CF;
            case 11 -> 0xFF879AF2;
            case 12 -> 0xFFD47AE8;
            default -> 0xFF888888;
        };
    }

    /**
     * Keeps ratios within 0 to 1 for gauges and overlays.
     */
    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    // ── HUD 게터(getter) ──────────────────────────────

    public static boolean isHudReady() { return hudReady; }
    /**
     * Read-only views of the last sync. Druid form and form ticks also change with the local tick
     * countdown.
     */
    public static int getHudLevel() { return hudLevel; }
    public static int getHudExp() { return hudExp; }
    public static int getHudJobId() { return hudJobId; }
    public static int getHudCurrentMp() { return hudCurrentMp; }
    public static int getHudMaxMp() { return hudMaxMp; }
    public static int getHudStatPoints() { return hudStatPoints; }
    public static int getHudHpStat() { return hudHpStat; }
    public static int getHudMpStat() { return hudMpStat; }
    public static int getHudAttackStat() { return hudAttackStat; }
    public static int getHudDefenseStat() { return hudDefenseStat; }
    public static int getHudMagicStat() { return hudMagicStat; }
    public static int getHudCritPermille() { return hudCritPermille; }
    public static int getHudRogueMarks() { return hudRogueMarks; }
    public static int getHudDruidForm() { return hudDruidForm; }
    public static int getHudDruidFormTicks() { return hudDruidFormTicks; }
    public static int getHudNecroEssence() { return hudNecroEssence; }
    public static int getHudNecroMinions() { return hudNecroMinions; }

    public static int getHudSoulStored() { return hudSoulStored; }
    public static int getHudSoulCapacity() { return hudSoulCapacity; }
    /**
     * Groups three jobs that drawVitals treats as soul users.
     */
    public static boolean isSoulLineHudJob() {
        return hudJobId == Welvenia.Job.SOUL_EATER.getId()
                || hudJobId == Welvenia.Job.SOUL_BINDER.getId()
                || hudJobId == Welvenia.Job.SOUL_REAPER.getId();
    }

    /** Return the equipped skill id for a slot. */
    public static int getHudSkillId(int slot) {
        // Takes a 0-based slot and returns 0, meaning empty, for anything out of range.
        return (slot >= 0 && slot < HUD_SKILL_IDS.length) ? HUD_SKILL_IDS[slot] : 0;
    }

    /** Return the accent color for a job. */
    public static int getJobAccentColor(int jobId) {
        // Accents share the border palette, so both change together.
        return getJobBorderColor(jobId);
    }

    /**
     * Initialised after SKILL_1..SKILL_5 in source order, so each entry is already set. Its length
     * sets how many slots renderHud draws.
     */
    private static final KeyMapping[] HUD_KEYS = {SKILL_1, SKILL_2, SKILL_3, SKILL_4, SKILL_5};

    /** Return the active keybinding label for a slot. */
    static Component skillKeyLabel(int slot) {
        // Out-of-range slots get an empty label instead of an exception.
        return slot >= 0 && slot < HUD_KEYS.length ? WelveniaCombatHud.key(HUD_KEYS[slot]) : Component.empty();
    }

    /**
     * Hides the vanilla health layer only while this HUD is ready, the GUI is at least 240x144 and
     * the combat HUD is visible. In every other case the vanilla hearts keep drawing.
     */
    @SubscribeEvent
    public static void suppressVanillaCombatHud(RenderGuiLayerEvent.Pre event) {
        if (event.getName().equals(VanillaGuiLayers.PLAYER_HEALTH) && hudReady
                && event.getGuiGraphics().guiWidth() >= 240
                && event.getGuiGraphics().guiHeight() >= 144
                && WelveniaCombatHud.visible(Minecraft.getInstance())) event.setCanceled(true);
    }

    /**
     * Registration handlers for keys, the HUD layer and the sync payload.
     */
    @EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {}

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            // The category is registered before the mappings that reference it.
            event.registerCategory(SKILL_CATEGORY);
            event.register(SKILL_1);
            event.register(SKILL_2);
            event.register(SKILL_3);
            event.register(SKILL_4);
            event.register(SKILL_5);
        }

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            event.registerAboveAll(HUD_ID, WelveniaClient::renderHud);
        }

        @SubscribeEvent
        public static void registerClientPayloads(RegisterClientPayloadHandlersEvent event) {
            // Each received payload is passed straight to updateHud; the handler context is not
            // used.
            event.register(
                    WelveniaHudSync.HudSyncPayload.TYPE,
                    (payload, ctx) -> WelveniaClient.updateHud(payload));
        }
    }
}
