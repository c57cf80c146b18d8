/*
 * Defines and registers six awakened weapons. Each Awakening pairs an arsenal entry with the ids
 * of a base item and a catalyst. The static block registers one fire-resistant, enchantable item
 * per entry through a deferred register and keeps the handles in insertion order. As a result,
 * items() and the combat creative tab list them in ENTRIES order. item, entry and items call get
 * on the deferred handles, so they only work after register has attached the register to the bus
 * and registration has run.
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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaAwakenedWeapons {
    /**
     * base and catalyst are item id strings that are stored here with the entry and are not read
     * anywhere in this class.
     */
    public record Awakening(WelveniaArsenal.Entry equipment, String base, String catalyst) {
        public String id() { return equipment.id(); }
    }

    public static final List<Awakening> ENTRIES = List.of(
            new Awakening(new WelveniaArsenal.Entry("awakened_lucerina_dagger", "dagger",
                    80, 8, -1.7F, 1700, "각성한 유혹의 속삭임",
                    "자홍빛 영혼을 품은 왕관과 날개가 유혹의 초승달을 깨운다."),
                    "lucerina_whisper_dagger", "lucerina_soulstone"),
            new Awakening(new WelveniaArsenal.Entry("awakened_letheia_staff", "staff",
                    80, 0, 0.0F, 1900, "각성한 몽환 사슬 지팡이",
                    "겹달의 봉인과 깨어진 사슬이 꿈의 속박을 되돌린다."),
                    "letheia_dream_staff", "letheia_soulstone"),
            new Awakening(new WelveniaArsenal.Entry("awakened_grimos_blade", "sword",
                    80, 11, -2.9F, 2300, "각성한 허기의 대검",
                    "검보랏빛 갑각과 독빛 어린 턱이 주인의 상처를 삼킨다."),
                    "grimos_hunger_blade", "grimos_soulstone"),
            new Awakening(new WelveniaArsenal.Entry("awakened_belgras_bow", "bow",
                    80, 0, 0.0F, 2400, "각성한 황금 서약의 활",
                    "황금 궁전의 문장과 소유의 인장이 탐욕의 서약을 새긴다."),
                    "belgras_oath_bow", "belgras_soulstone"),
            new Awakening(new WelveniaArsenal.Entry("awakened_prayer_staff", "healing",
                    80, 0, 0.0F, 2400, "각성한 되찾은 기도의 지팡이",
                    "질투의 가시를 넘어 피어난 기도가 비취 성관을 밝힌다."),
                    "reclaimed_prayer_staff", "envy_thorn"),
            new Awakening(new WelveniaArsenal.Entry("awakened_pride_bow", "bow",
                    80, 0, 0.0F, 3200, "각성한 오만의 쌍룡궁",
                    "왕관을 버린 두 백금룡이 시위를 감싸고, 오만의 심장에 응답한다."),
                    "pride_wyrm_bow", "gilded_heart"));

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");
    private static final Map<String, DeferredItem<Item>> REGISTERED = new LinkedHashMap<>();

    static {
        for (Awakening entry : ENTRIES) {
            // The entry id serves as both the registry name and the map key that item and entry
            // look up.
            REGISTERED.put(entry.id(), ITEMS.registerItem(entry.id(), properties ->
                    Welvenia.arsenalItem(properties.fireResistant().enchantable(15), entry.equipment())));
        }
    }

    public static void register(IEventBus bus) { ITEMS.register(bus); }
    /**
     * An id outside ENTRIES has no map entry, so get is called on null and throws
     * NullPointerException.
     */
    public static Item item(String id) { return REGISTERED.get(id).get(); }

    /**
     * Scans ENTRIES in order and returns the first entry whose item matches the stack, or null for
     * any other stack.
     */
    public static Awakening entry(ItemStack stack) {
        for (Awakening entry : ENTRIES) if (stack.is(item(entry.id()))) return entry;
        return null;
    }

    public static Stream<Item> items() { return REGISTERED.values().stream().map(DeferredItem::get); }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the combat tab receives these items; every other tab event is ignored.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) items().forEach(event::accept);
    }

    private WelveniaAwakenedWeapons() { }
}
