package org.welvenia.welvenia;
import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ToolMaterial;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * This mod id must stay equal to the "welvenia" namespace passed to every DeferredRegister below.
 */
@Mod("welvenia")
public final class Welvenia {
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "welvenia");
    public static final DeferredRegister.Entities ENTITY_TYPES = DeferredRegister.createEntities("welvenia");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");

    public static final DeferredItem<Item> BELLTOWER_WRAITH_STAFF = ITEMS.registerItem(
            "belltower_wraith_staff", props -> new WelveniaStaff(props.durability(280), "망령의 메아리 지팡이", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 15,
                    "버려진 종탑의 종소리가 아직도 희미하게 울리는 저주받은 지팡이.", StaffRole.MAGE));

    /**
     * The charm is limited to one per stack. Materials built from the plain properties keep the
     * default stack size of 64.
     */
    public static final DeferredItem<Item> BELL_ECHO_CHARM = ITEMS.registerItem(
            "bell_echo_charm", p -> new WelveniaFieldDropItem(p.stacksTo(1), "종소리의 호부", ChatFormatting.AQUA, "보조 손 장신구", "보조 손에 들면 마법 피해가 10% 감소한다."));
    public static final DeferredItem<Item> RED_CRYSTAL_SHARD = ITEMS.registerItem(
            "red_crystal_shard", p -> new WelveniaFieldDropItem(p, "안정된 붉은 수정 조각", ChatFormatting.RED, "특수 제작 재료", "종탑 망령의 속박이 풀리며 남은 생명력 수정의 잔재. 영혼 코어 제작에 사용한다."));
    /**
     * sword() already sets durability from the tool material, so the later durability(640) call
     * replaces it. Put durability before sword() and the material value would win instead. The
     * speed value is added to the player's base attack speed of 4.0, so -2.4 gives 1.6 swings per
     * second.
     */
    public static final DeferredItem<Item> VETERAN_SWORD = ITEMS.registerItem(
            "veteran_sword", p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 5.0F, -2.4F).durability(640), "노병의 검", "tooltip.welvenia.rarity.rare", ChatFormatting.GOLD, 30,
                    "오래된 전장에서 회수한 검. 다음 사람을 지키기 위해 노병이 건넸다."));
    /**
     * The -1.7 speed gives 4.0 - 1.7 = 2.3 swings per second, which is faster than the swords in
     * this class.
     */
    public static final DeferredItem<Item> VENOM_FANG_DAGGER = ITEMS.registerItem(
            "venom_fang_dagger", p -> new WelveniaDagger(p.sword(ToolMaterial.IRON, 4.0F, -1.7F).durability(480), "백골거미의 맹독 단검", "tooltip.welvenia.rarity.rare", ChatFormatting.GREEN, 20,
                    "백골거미의 맹독핵과 단단한 갑각으로 벼린 송곳니 단검."));
    public static final DeferredItem<Item> URKAN_FANG_BLADE = ITEMS.registerItem(
            "urkan_fang_blade", p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 6.0F, -2.8F).durability(640), "우르칸의 발톱 대검", "tooltip.welvenia.rarity.rare", ChatFormatting.GOLD, 25,
                    "숲의 군주 우르칸의 심장과 발톱으로 강화한 무거운 대검."));
    public static final DeferredItem<Item> ANCIENT_SOUL_BLADE = ITEMS.registerItem(
            "ancient_soul_blade", p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 5.0F, -2.5F).durability(720), "고대 영혼검", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 40,
                    "부서진 고대 검날에 영혼의 코어를 결속한 언데드 사냥용 검."));
    public static final DeferredItem<Item> REED_FANG_DAGGER = ITEMS.registerItem(
            "reed_fang_dagger", p -> new WelveniaDagger(p.sword(ToolMaterial.IRON, 4.0F, -1.8F).durability(440), "갈대송곳 단검", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 18,
                    "늪갈대 추적자의 송곳니로 벼린 날렵한 단검."));
    public static final DeferredItem<Item> CINDER_RITUAL_STAFF = ITEMS.registerItem(
            "cinder_ritual_staff", p -> new WelveniaStaff(p.durability(620), "잿불 의식 지팡이", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 30,
                    "꺼지지 않는 잿불을 봉인한 마법 지팡이.", StaffRole.MAGE));

    public static final DeferredItem<Item> GILDED_SHELL_BLADE = ITEMS.registerItem(
            "gilded_shell_blade", p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 6.0F, -2.6F).durability(840), "황금갑각검", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 38,
                    "황금갑충의 단단한 껍질로 날을 보강한 검."));
    public static final DeferredItem<Item> LUCERINA_WHISPER_DAGGER = ITEMS.registerItem(
            "lucerina_whisper_dagger", p -> new WelveniaDagger(p.sword(ToolMaterial.IRON, 5.0F, -1.7F).durability(720), "유혹의 속삭임", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 25,
                    "루세리나의 영혼석을 결속한 붉은 초승달 단검."));
    public static final DeferredItem<Item> LETHEIA_DREAM_STAFF = ITEMS.registerItem(
            "letheia_dream_staff", p -> new WelveniaStaff(p.durability(880), "몽환 사슬 지팡이", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 35,
                    "레테아의 영혼석과 은빛 사슬이 꿈의 마력을 붙잡는다.", StaffRole.MAGE));
    /**
     * This is the only weapon here on the DIAMOND material. The -2.9 speed gives 1.1 swings per
     * second, the slowest here.
     */
    public static final DeferredItem<Item> GRIMOS_HUNGER_BLADE = ITEMS.registerItem(
            "grimos_hunger_blade", p -> new WelveniaSword(p.sword(ToolMaterial.DIAMOND, 7.0F, -2.9F).durability(1200), "허기의 대검", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 45,
                    "그리모스의 영혼석이 검날의 벌어진 틈에서 맥동한다."));
    public static final DeferredItem<Item> BELGRAS_OATH_BOW = ITEMS.registerItem(
            "belgras_oath_bow", p -> new WelveniaBow(p.durability(1100), "황금 서약의 활", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 50,
                    "벨그라스의 영혼석으로 황금 시위를 맺은 전투 활."));
    public static final DeferredItem<Item> RECLAIMED_PRAYER_STAFF = ITEMS.registerItem(
            "reclaimed_prayer_staff", p -> new WelveniaStaff(p.durability(1200), "되찾은 기도의 지팡이", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 55,
                    "질투의 가시를 정화해 항구의 기도를 돌려주는 치유 지팡이.", StaffRole.HEALER));

    public static final DeferredItem<Item> LIVING_BARK = ITEMS.registerItem(
            "living_bark", p -> new WelveniaFieldDropItem(p, "살아있는 수피", ChatFormatting.AQUA, "야생 영혼 재료", "이끼등 나무정령의 전리품. 4개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> CAVERN_CRYSTAL = ITEMS.registerItem(
            "cavern_crystal", p -> new WelveniaFieldDropItem(p, "동굴 수정핵", ChatFormatting.AQUA, "야생 영혼 재료", "수정등 동굴게의 전리품. 3개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> BRIAR_NEEDLE = ITEMS.registerItem(
            "briar_needle", p -> new WelveniaFieldDropItem(p, "가시꽃 바늘", ChatFormatting.AQUA, "야생 영혼 재료", "가시꽃 사수의 전리품. 4개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> BINDING_CHAIN = ITEMS.registerItem(
            "binding_chain", p -> new WelveniaFieldDropItem(p, "속박의 사슬", ChatFormatting.AQUA, "야생 영혼 재료", "사슬에 묶인 망령의 전리품. 3개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> FROST_HORN_FRAGMENT = ITEMS.registerItem(
            "frost_horn_fragment", p -> new WelveniaFieldDropItem(p, "서리뿔 조각", ChatFormatting.AQUA, "야생 영혼 재료", "서리뿔 산양의 전리품. 2개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> MIRROR_DUST = ITEMS.registerItem(
            "mirror_dust", p -> new WelveniaFieldDropItem(p, "거울 영혼가루", ChatFormatting.AQUA, "야생 영혼 재료", "거울 파편령의 전리품. 2개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> REED_FANG = ITEMS.registerItem(
            "reed_fang", p -> new WelveniaFieldDropItem(p, "갈대 송곳니", ChatFormatting.AQUA, "늪지 재료", "늪갈대 추적자의 단단한 송곳니. 갈대송곳 단검 제작에 사용한다."));
    public static final DeferredItem<Item> CINDER_EMBER = ITEMS.registerItem(
            "cinder_ember", p -> new WelveniaFieldDropItem(p, "꺼지지 않는 잿불", ChatFormatting.AQUA, "의식 재료", "잿불 시종이 지키던 불씨. 잿불 의식 지팡이 제작에 사용한다."));
    public static final DeferredItem<Item> GILDED_CARAPACE = ITEMS.registerItem(
            "gilded_carapace", p -> new WelveniaFieldDropItem(p, "황금 갑각", ChatFormatting.AQUA, "갑충 재료", "황금갑충의 껍질. 황금갑각검과 황금 서약의 활 제작에 사용한다."));
    public static final DeferredItem<Item> REFINED_SOUL_CRYSTAL = ITEMS.registerItem(
            "refined_soul_crystal", p -> new WelveniaFieldDropItem(p, "정제 영혼 결정", ChatFormatting.AQUA, "영혼 제작 재료", "영혼 회복약과 영혼 수리 부적을 제작한다. 영혼석 1개를 정제하면 8개를 얻는다."));
    /**
     * The draught and the sigil both stack to 16; the boolean flag is the only difference between
     * them here.
     */
    public static final DeferredItem<Item> SOUL_RECOVERY_DRAUGHT = ITEMS.registerItem(
            "soul_recovery_draught", p -> new WelveniaSoulcraftItem(p.stacksTo(16), false));
    public static final DeferredItem<Item> SOUL_REPAIR_SIGIL = ITEMS.registerItem(
            "soul_repair_sigil", p -> new WelveniaSoulcraftItem(p.stacksTo(16), true));

    /**
     * Deferred registers must be attached to the mod bus during construction, before the registry
     * events fire. All entries are static fields, so they are already added to ITEMS by the time
     * ITEMS.register runs.
     */
    public Welvenia(IEventBus modEventBus, ModContainer modContainer) {
        ENTITY_TYPES.register(modEventBus);
        WelveniaSounds.register(modEventBus);
        ITEMS.register(modEventBus);
        WelveniaCreativeTabs.register(modEventBus);
        WelveniaAftermathContent.register(modEventBus);
        WelveniaClockContent.register(modEventBus);
        WelveniaArsenal.register(modEventBus);
        WelveniaMageVfx.register(modEventBus);
        WelveniaDungeonWorldgen.register(modEventBus);
        WelveniaDungeonGate.register(modEventBus);
        MOB_EFFECTS.register(modEventBus);
        // Lifecycle and registration listeners go on the mod bus. Gameplay events go on
        // NeoForge.EVENT_BUS below, and a listener put on the wrong bus will not receive its
        // event.
        modEventBus.addListener(this::createEntityAttributes);
        modEventBus.addListener(this::registerSpawnPlacements);
        modEventBus.addListener(this::addCreativeTabItems);
        NeoForge.EVENT_BUS.addListener(Welvenia::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(Welvenia::onPlayerClone);
        NeoForge.EVENT_BUS.addListener(Welvenia::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(Welvenia::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(Welvenia::onAttackEntity);
        // This registers at NORMAL priority, so it runs before the LOWEST boss listener below, and
        // any change it makes to the amount is already included in what the bosses receive.
        NeoForge.EVENT_BUS.addListener(Welvenia::onIncomingDamage);
        // Runs last so bosses route the final damage amount into their internal health pools.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingIncomingDamageEvent event) -> {
            // Each branch replaces the amount with what that boss's internalHealthDamage returns,
            // so only the value after this step reaches vanilla health. Entities of any other type
            // keep whatever amount the earlier listeners left.
            if (event.getEntity() instanceof WelveniaVaelithEntity vaelith) {
                event.setNewDamage(vaelith.internalHealthDamage(event.getNewDamage()));
            } else if (event.getEntity() instanceof WelveniaIveliaEntity ivelia) {
                event.setNewDamage(ivelia.internalHealthDamage(event.getNewDamage()));
            } else if (event.getEntity() instanceof WelveniaClockEntity clock) {
                event.setNewDamage(clock.internalHealthDamage(event.getNewDamage()));
            }
        });
        // This listens to a different event from the lambda above, so registering it after the
        // lambda does not change their relative timing.
        NeoForge.EVENT_BUS.addListener(Welvenia::onDamagePost);
        NeoForge.EVENT_BUS.addListener(Welvenia::onCriticalHit);
        NeoForge.EVENT_BUS.addListener(Welvenia::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(Welvenia::onRegisterCommands);
        LOGGER.info("Welvenia RPG system loaded!");
    }

    /**
     * Every staff above uses MAGE except the reclaimed prayer staff, which is the only HEALER.
     */
    private enum StaffRole {
        MAGE,
        HEALER
    }
}
