package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ToolMaterial;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("welvenia")
public final class Welvenia {
    /**
     * Declared before every entry because static fields initialize in order, and the registerItem
     * calls below would hit a null register otherwise. The namespace must equal the mod id above.
     * Entries only take effect once this register is attached to the mod event bus, and a
     * DeferredItem cannot be resolved before registration has run.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");

    /**
     * The id string must be unique within this register and be a lowercase resource path. Saved
     * stacks refer to it by id, so renaming it drops the item from existing worlds. The factory
     * receives the Item.Properties that registerItem builds for this id.
     */
    public static final DeferredItem<Item> BEAR_CLAW = ITEMS.registerItem("bear_claw",
            p -> new WelveniaFieldDropItem(p, "곰 발톱", ChatFormatting.WHITE, "마수 재료",
                    "마력을 머금기 좋은 단단한 발톱. 날붙이 제작 재료."));

    /**
     * The name, colour, category and description are passed in as literal text rather than
     * translation keys, so they show the same in every client language.
     */
    public static final DeferredItem<Item> ANCIENT_BEAR_HEART = ITEMS.registerItem("ancient_bear_heart",
            p -> new WelveniaFieldDropItem(p, "숲의 군주의 심장", ChatFormatting.GOLD, "필드보스 전리품",
                    "오래된 숲의 군주에게서 얻은 뜨거운 심장."));

    public static final DeferredItem<Item> DEMON_FRAGMENT = ITEMS.registerItem("demon_fragment",
            p -> new WelveniaFieldDropItem(p, "악마의 로브 조각", ChatFormatting.DARK_RED, "악마 재료",
                    "하급 악마의 로브에서 떨어진 저주 어린 천 조각."));

    public static final DeferredItem<Item> DEMON_DARK_DUST = ITEMS.registerItem("demon_dark_dust",
            p -> new WelveniaFieldDropItem(p, "어둠 마력 가루", ChatFormatting.DARK_PURPLE, "악마 재료",
                    "붉은 수정 지팡이에 남은 불안정한 어둠의 잔재."));

    public static final DeferredItem<Item> WRAITH_SOUL_ASH = ITEMS.registerItem("wraith_soul_ash",
            p -> new WelveniaFieldDropItem(p, "망령의 혼", ChatFormatting.AQUA, "언데드 마법 재료",
                    "버려진 마을을 떠돌던 원혼의 잔재."));

    public static final DeferredItem<Item> DREAM_RESIDUE = ITEMS.registerItem("dream_residue",
            p -> new WelveniaFieldDropItem(p, "몽환의 잔재", ChatFormatting.LIGHT_PURPLE, "악몽 마력 재료",
                    "잠들지 않는 자의 몸에서 떨어진 흐릿한 꿈과 악몽의 파편."));

    /**
     * Unlike the other entries, this registers a plain Item with only the default properties, so
     * it has no custom name, colour or tooltip lines.
     */
    public static final DeferredItem<Item> DESERTER_KNIFE_VISUAL = ITEMS.registerItem("deserter_knife_visual", Item::new);

    public static final DeferredItem<Item> DESERTER_INSIGNIA = ITEMS.registerItem("deserter_insignia",
            p -> new WelveniaFieldDropItem(p, "찢어진 왕국 휘장", ChatFormatting.GOLD, "왕국 전리품",
                    "왕국 문장이 칼로 긁혀 지워진 휘장. 탈영기사가 과거를 버렸다는 흔적이다."));

    public static final DeferredItem<Item> LUCERINA_SOULSTONE = ITEMS.registerItem("lucerina_soulstone",
            p -> new WelveniaFieldDropItem(p, "루세리나의 영혼석", ChatFormatting.LIGHT_PURPLE, "메인보스 전리품",
                    "유혹과 혼란의 마력이 응축된 루세리나의 영혼 결정."));

    public static final DeferredItem<Item> LETHEIA_SOULSTONE = ITEMS.registerItem("letheia_soulstone",
            p -> new WelveniaFieldDropItem(p, "레테아의 영혼석", ChatFormatting.LIGHT_PURPLE, "메인보스 전리품",
                    "레테아의 처치 증표. 나태와 꿈의 마력이 응축된 영혼 결정."));

    public static final DeferredItem<Item> DREAM_CHAIN_FRAGMENT = ITEMS.registerItem("dream_chain_fragment",
            p -> new WelveniaFieldDropItem(p, "몽환의 사슬 조각", ChatFormatting.AQUA, "레테아 전리품",
                    "레테아 곁을 떠돌던 은빛 사슬의 조각. 옅은 보랏빛 잔광이 남아 있다."));

    public static final DeferredItem<Item> BROKEN_ANGEL_FEATHER = ITEMS.registerItem("broken_angel_feather",
            p -> new WelveniaFieldDropItem(p, "부서진 천사의 깃털", ChatFormatting.GOLD, "메인보스 전리품",
                    "끝부분이 검게 탄, 아주 오래된 정체불명의 깃털. 마지막 왕명과 함께 남겨졌다."));

    public static final DeferredItem<Item> GRIMOS_SOULSTONE = ITEMS.registerItem("grimos_soulstone",
            p -> new WelveniaFieldDropItem(p, "그리모스의 영혼석", ChatFormatting.DARK_PURPLE, "메인보스 전리품",
                    "끝없는 허기와 파괴의 기운이 응축된 거신의 영혼 결정."));

    public static final DeferredItem<Item> BELGRAS_SOULSTONE = ITEMS.registerItem("belgras_soulstone",
            p -> new WelveniaFieldDropItem(p, "벨그라스의 영혼석", ChatFormatting.GOLD, "메인보스 전리품",
                    "생명마저 소유하려던 탐욕의 악마에게서 남은 황금빛 영혼 결정."));

    public static final DeferredItem<Item> ANCIENT_SWORD_FRAGMENT = ITEMS.registerItem("ancient_sword_fragment",
            p -> new WelveniaFieldDropItem(p, "고대의 검 조각", ChatFormatting.GRAY, "고대 무기 재료",
                    "망령의 힘에 금이 간 고대 검날의 파편."));

    public static final DeferredItem<Item> RUSTED_ARMOR_FRAGMENT = ITEMS.registerItem("rusted_armor_fragment",
            p -> new WelveniaFieldDropItem(p, "부식된 갑옷 조각", ChatFormatting.DARK_GRAY, "중갑 재료",
                    "수 세기 전 전장에서 남은 부식된 판금 조각."));

    public static final DeferredItem<Item> ANCIENT_SOUL_CORE = ITEMS.registerItem("ancient_soul_core",
            p -> new WelveniaFieldDropItem(p, "영혼의 코어", ChatFormatting.AQUA, "희귀 언데드 재료",
                    "비어 있는 갑옷을 움직이는 차가운 영혼의 결정."));

    public static final DeferredItem<Item> ZOMBIE_ROTTEN_FLESH = ITEMS.registerItem("zombie_rotten_flesh",
            p -> new WelveniaFieldDropItem(p, "부패한 살점", ChatFormatting.DARK_GREEN, "언데드 재료",
                    "좀비의 몸에서 떨어진 검게 썩은 살점. 연금과 언데드 계열 제작에 사용된다."));

    public static final DeferredItem<Item> BONE_FRAGMENT = ITEMS.registerItem("bone_fragment",
            p -> new WelveniaFieldDropItem(p, "뼛조각", ChatFormatting.WHITE, "일반 재료",
                    "오래된 뼈가 전투 중 부서져 나온 조각. 초반 제작과 사령 계열 재료로 쓰인다."));

    public static final DeferredItem<Item> OLD_CLOTH_SCRAP = ITEMS.registerItem("old_cloth_scrap",
            p -> new WelveniaFieldDropItem(p, "낡은 천조각", ChatFormatting.GRAY, "일반 재료",
                    "좀비가 생전에 입었던 옷의 흔적. 냄새와 핏자국이 아직 남아 있다."));

    public static final DeferredItem<Item> ZOMBIE_HEART = ITEMS.registerItem("zombie_heart",
            p -> new WelveniaFieldDropItem(p, "좀비의 심장", ChatFormatting.DARK_RED, "희귀 언데드 재료",
                    "멈췄어야 할 맥박이 희미하게 남아 있는 부패한 심장."));

    public static final DeferredItem<Item> OLD_ARROW = ITEMS.registerItem("old_arrow",
            p -> new WelveniaFieldDropItem(p, "낡은 화살", ChatFormatting.GRAY, "언데드 재료",
                    "스켈레톤이 오래 사용하던 휘고 녹슨 화살. 화살 제작과 초반 장비 재료로 쓰인다."));

    public static final DeferredItem<Item> RUSTED_GEAR = ITEMS.registerItem("rusted_gear",
            p -> new WelveniaFieldDropItem(p, "녹슨 장비 파편", ChatFormatting.DARK_GRAY, "언데드 재료",
                    "오래된 검과 갑옷에서 떨어져 나온 녹슨 금속 조각. 수리와 제작에 사용할 수 있다."));

    public static final DeferredItem<Item> BANDIT_WORN_LEATHER = ITEMS.registerItem("bandit_worn_leather",
            p -> new WelveniaFieldDropItem(p, "해진 가죽", ChatFormatting.GRAY, "제작 재료",
                    "길목 도적의 낡은 갑옷에서 떨어진 가죽 조각."));

    public static final DeferredItem<Item> BANDIT_COIN_POUCH = ITEMS.registerItem("bandit_coin_pouch",
            p -> new WelveniaFieldDropItem(p, "도적의 주머니", ChatFormatting.GOLD, "전리품",
                    "주머니 안에 오래된 동전과 잡동사니가 남아 있다. 장식 및 제작 재료."));

    public static final DeferredItem<Item> BANDIT_DAGGER_SHARD = ITEMS.registerItem("bandit_dagger_shard",
            p -> new WelveniaFieldDropItem(p, "이 빠진 단검 조각", ChatFormatting.WHITE, "무기 재료",
                    "여러 차례 손질한 단검에서 부러져 나온 금속 조각."));

    public static final DeferredItem<Item> ORC_AXE_FRAGMENT = ITEMS.registerItem("orc_axe_fragment",
            p -> new WelveniaFieldDropItem(p, "오크 도끼 파편", ChatFormatting.GRAY, "무기 제작 재료",
                    "무딘 전투 도끼에서 떨어진 강철 조각."));

    public static final DeferredItem<Item> ORC_THICK_HIDE = ITEMS.registerItem("orc_thick_hide",
            p -> new WelveniaFieldDropItem(p, "두꺼운 오크 가죽", ChatFormatting.DARK_GREEN, "방어구 제작 재료",
                    "오크 전사의 두꺼운 가죽과 갑옷 끈 조각."));

    public static final DeferredItem<Item> ORC_MEAT = ITEMS.registerItem("orc_meat",
            p -> new WelveniaFieldDropItem(p, "오크 고기", ChatFormatting.DARK_RED, "필드 전리품",
                    "오크에게서 얻는 거친 고기. 아직 조리법은 발견되지 않았다."));

    public static final DeferredItem<Item> ORC_TUSK = ITEMS.registerItem("orc_tusk",
            p -> new WelveniaFieldDropItem(p, "오크 송곳니", ChatFormatting.YELLOW, "전리품",
                    "거친 오크의 부러진 송곳니."));

    /**
     * sword() adds the given damage to the material bonus and the player's base damage of 1. With
     * iron's bonus of 2, this gives 3 + 2 + 1 = 6 attack damage. The -2.4 is added to the base
     * attack speed of 4.0, giving 1.6 attacks per second.
     */
    public static final DeferredItem<Item> OLD_IRON_SWORD = ITEMS.registerItem("old_iron_sword",
            p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 3.0F, -2.4F),
                    "낡은 철검", "tooltip.welvenia.rarity.common", ChatFormatting.WHITE, 1,
                    "오래된 철로 만든 검. 거칠지만 아직 충분히 싸울 수 있다."));

    /**
     * The same iron formula with 4.0 gives 7 attack damage at the same 1.6 speed.
     */
    public static final DeferredItem<Item> USABLE_IRON_SWORD = ITEMS.registerItem("usable_iron_sword",
            p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 4.0F, -2.4F),
                    "쓸만한 전투검", "tooltip.welvenia.rarity.uncommon", ChatFormatting.GREEN, 20,
                    "균형과 내구도를 보강한 실전용 전투검."));

    /**
     * With 5.0 this gives 8 attack damage, again at 1.6 speed.
     */
    public static final DeferredItem<Item> REFINED_IRON_SWORD = ITEMS.registerItem("refined_iron_sword",
            p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 5.0F, -2.4F),
                    "정제된 기사검", "tooltip.welvenia.rarity.rare", ChatFormatting.BLUE, 40,
                    "정교하게 연마된 강철과 절제된 장식으로 완성된 기사검."));
    /**
     * This uses the sword() properties with a smaller damage and a faster speed. 2.0 + 2 + 1 gives
     * 5 attack damage, and 4.0 - 1.8 gives 2.2 attacks per second.
     */
    public static final DeferredItem<Item> OLD_IRON_DAGGER = ITEMS.registerItem("old_iron_dagger",
            p -> new WelveniaDagger(p.sword(ToolMaterial.IRON, 2.0F, -1.8F),
                    "낡은 단검", "tooltip.welvenia.rarity.common", ChatFormatting.WHITE, 1,
                    "짧고 투박하지만 빠른 공격에 적합한 오래된 단검."));

}
