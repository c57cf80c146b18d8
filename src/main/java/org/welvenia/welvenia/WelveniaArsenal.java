/*
 * Registers a fixed table of weapon and shield definitions as items and adds them to the combat
 * creative tab. A static initializer walks ENTRIES in order and registers one deferred item per
 * row. Each item's factory receives its own row's data. The lookup methods resolve those deferred
 * items, so they only work once the register has been bound to the event bus and registration has
 * run. Table order carries through to item order in the creative tab.
 */
package org.welvenia.welvenia;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WelveniaArsenal {
    /**
     * Every row in the table with a family other than sword or dagger has damage 0 and speed 0.0f.
     * Only sword and dagger rows carry nonzero values, with negative speeds. Levels in the table
     * run from 15 to 80.
     */
    public record Entry(String id, String family, int level, int damage, float speed, int durability, String name, String lore) {}

    /**
     * Row order matters: entry() returns the first row whose item matches, and the map filled from
     * this list sets the creative tab order. Every id in the table is distinct, and each id is
     * also the registry path.
     */
    public static final List<Entry> ENTRIES = List.of(
            new Entry("pride_wyrm_bow", "bow", 75, 0, 0.0f, 2600, "백금룡의 천궁", "백색의 우상에서 깨어난 백금룡의 뿔과 비늘로 벼린 긴 활."),
            new Entry("barkwarden_sword", "sword", 15, 5, -2.4f, 420, "수피 파수꾼의 검", "Lv.15 수피 파수꾼의 검 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("riftcleaver_sword", "sword", 30, 7, -2.5f, 740, "균열 가름검", "Lv.30 균열 가름검 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("morvain_oath_sword", "sword", 45, 8, -2.6f, 1150, "모르베인의 서약검", "Lv.45 모르베인의 서약검 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("dawnbreaker_sword", "sword", 60, 10, -2.5f, 1700, "여명을 여는 검", "Lv.60 여명을 여는 검 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("bramblefang_dagger", "dagger", 15, 4, -1.8f, 420, "찔레송곳 단검", "Lv.15 찔레송곳 단검 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("gravefang_dagger", "dagger", 30, 6, -1.75f, 740, "묘지송곳 단검", "Lv.30 묘지송곳 단검 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("duskfang_dagger", "dagger", 45, 7, -1.7f, 1150, "황혼 추적자의 단검", "Lv.45 황혼 추적자의 단검 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("seravelle_blood_dagger", "dagger", 60, 8, -1.65f, 1700, "세라벨의 혈월 단검", "Lv.60 세라벨의 혈월 단검 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("briar_hunting_bow", "bow", 15, 0, 0.0f, 420, "가시덩굴 사냥활", "Lv.15 가시덩굴 사냥활 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("gravewatch_bow", "bow", 30, 0, 0.0f, 740, "묘지 감시자의 활", "Lv.30 묘지 감시자의 활 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("frosthorn_war_bow", "bow", 45, 0, 0.0f, 1150, "서리뿔 전쟁활", "Lv.45 서리뿔 전쟁활 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("eclipse_oath_bow", "bow", 60, 0, 0.0f, 1700, "일식의 서약활", "Lv.60 일식의 서약활 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("cavern_prism_staff", "staff", 15, 0, 0.0f, 420, "동굴 프리즘 지팡이", "Lv.15 동굴 프리즘 지팡이 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("rift_channeler_staff", "staff", 30, 0, 0.0f, 740, "균열 술사의 지팡이", "Lv.30 균열 술사의 지팡이 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("bloodrite_staff", "staff", 45, 0, 0.0f, 1150, "혈월 의식 지팡이", "Lv.45 혈월 의식 지팡이 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("nerez_soul_staff", "staff", 60, 0, 0.0f, 1700, "네레즈의 영혼 지팡이", "Lv.60 네레즈의 영혼 지팡이 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("dawnroot_healing_staff", "healing", 15, 0, 0.0f, 420, "새벽뿌리 치유봉", "Lv.15 새벽뿌리 치유봉 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("vigil_lantern_staff", "healing", 30, 0, 0.0f, 740, "불침번의 등불 지팡이", "Lv.30 불침번의 등불 지팡이 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("moonwell_healing_staff", "healing", 45, 0, 0.0f, 1150, "달샘의 치유 지팡이", "Lv.45 달샘의 치유 지팡이 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("saint_thorn_staff", "healing", 60, 0, 0.0f, 1700, "가시 성인의 기도봉", "Lv.60 가시 성인의 기도봉 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("rift_bulwark_shield", "shield", 30, 0, 0.0f, 740, "균열석 방벽", "Lv.30 균열석 방벽 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("eclipse_aegis_shield", "shield", 60, 0, 0.0f, 1700, "일식의 수호 방패", "Lv.60 일식의 수호 방패 · 성장 구간에 맞춰 벼린 영혼 장비."),
            new Entry("meridian_sword", "sword", 70, 12, -2.5f, 2200, "자오선의 검", "Lv.70 자오선의 검 · 천문 관측 기술로 벼린 성장 장비."),
            new Entry("ordions_dawn_sword", "sword", 80, 14, -2.55f, 2800, "오르디온의 개벽검", "Lv.80 오르디온의 개벽검 · 오르디온의 관측핵으로 완성한 성해 장비."),
            new Entry("moonphase_dagger", "dagger", 70, 9, -1.6f, 2200, "월상의 단검", "Lv.70 월상의 단검 · 천문 관측 기술로 벼린 성장 장비."),
            new Entry("eclipse_orbit_dagger", "dagger", 80, 10, -1.55f, 2800, "식의 궤도 단검", "Lv.80 식의 궤도 단검 · 오르디온의 관측핵으로 완성한 성해 장비."),
            new Entry("starpath_bow", "bow", 70, 0, 0.0f, 2200, "성도의 활", "Lv.70 성도의 활 · 천문 관측 기술로 벼린 성장 장비."),
            new Entry("cometfall_bow", "bow", 80, 0, 0.0f, 2800, "낙성의 활", "Lv.80 낙성의 활 · 오르디온의 관측핵으로 완성한 성해 장비."),
            new Entry("astrolabe_staff", "staff", 70, 0, 0.0f, 2200, "천문관의 지팡이", "Lv.70 천문관의 지팡이 · 천문 관측 기술로 벼린 성장 장비."),
            new Entry("astral_core_scepter", "staff", 80, 0, 0.0f, 2800, "성해핵 홀", "Lv.80 성해핵 홀 · 오르디온의 관측핵으로 완성한 성해 장비."),
            new Entry("aurora_healing_staff", "healing", 70, 0, 0.0f, 2200, "극광의 기도봉", "Lv.70 극광의 기도봉 · 천문 관측 기술로 벼린 성장 장비."),
            new Entry("restored_sky_staff", "healing", 80, 0, 0.0f, 2800, "열린 하늘의 성봉", "Lv.80 열린 하늘의 성봉 · 오르디온의 관측핵으로 완성한 성해 장비."),
            new Entry("meridian_aegis_shield", "shield", 70, 0, 0.0f, 2200, "자오선 방벽", "Lv.70 자오선 방벽 · 천문 관측 기술로 벼린 성장 장비."),
            new Entry("ordions_orbit_shield", "shield", 80, 0, 0.0f, 2800, "오르디온의 궤도 방패", "Lv.80 오르디온의 궤도 방패 · 오르디온의 관측핵으로 완성한 성해 장비.")
    );

    /**
     * Every id is registered as "welvenia:<id>".
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");
    /**
     * A LinkedHashMap keeps insertion order, so items() yields items in ENTRIES order. For
     * example, pride_wyrm_bow comes first and ordions_orbit_shield comes last.
     */
    private static final Map<String, DeferredItem<Item>> REGISTERED = new LinkedHashMap<>();

    static {
        for (Entry entry : ENTRIES) {
            // The lambda captures the loop's current entry, so each item factory gets its own row.
            // The factory is only invoked when the deferred register fires, not here in the class
            // initializer.
            REGISTERED.put(entry.id(), ITEMS.registerItem(entry.id(), properties -> Welvenia.arsenalItem(properties, entry)));
        }
    }

    private WelveniaArsenal() {
    }

    /**
     * This must be called with the mod event bus before registration. Otherwise none of the
     * DeferredItem handles resolve, and item(), entry(), items() and creative() cannot be used.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    /**
     * An id missing from the table gives a null map lookup, so the chained get() throws a
     * NullPointerException. Callers can check with find() first.
     */
    public static Item item(String id) {
        return REGISTERED.get(id).get();
    }

    /**
     * This is a linear scan that resolves one item per row until a match is found. For a
     * gravefang_dagger stack, six rows are tested and rejected before row seven matches. A stack
     * of any other item, including an empty one, falls through to null.
     */
    public static Entry entry(ItemStack stack) {
        for (Entry entry : ENTRIES) {
            if (stack.is(item(entry.id()))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * This reads only the static table and never touches the registry, so it works before
     * registration. An unknown or null id returns null, because equals is false for every row.
     */
    public static Entry find(String id) {
        return ENTRIES.stream().filter(entry -> entry.id().equals(id)).findFirst().orElse(null);
    }

    public static Stream<Item> items() {
        // The stream is lazy, so each DeferredItem.get runs only as the stream is consumed.
        return REGISTERED.values().stream().map(DeferredItem::get);
    }

    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the combat tab receives these items. Every other tab's event is ignored.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            items().forEach(event::accept);
        }
    }
}
