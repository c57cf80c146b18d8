/*
 * Enumerates the seven demon armor sets, each with fixed stats and the string ids that tie it to a
 * family, boss, dungeon and base armor. Lookups by family, dungeon or sigil scan one cached array
 * in declaration order and return the first match or null. forBoss picks a set from the runtime
 * type of a boss entity. sigil() and key() build their ids from the family string.
 */
package org.welvenia.welvenia;

import net.minecraft.world.entity.LivingEntity;

enum WelveniaDemonArmorSet {
    /**
     * Arguments follow the constructor order: family, boss, dungeon, base, level, durability, the
     * four per-piece values for helmet, chestplate, leggings and boots, then toughness and a hex
     * color.
     */
    LUCERINA("lucerina_veil", "lucerina", "whisper_sanctum", "trailguard", 18, 15, 2, 4, 2, 1, 0, 0xE892BD),
    LETHEIA("letheia_chain", "letheia", "dream_vault", "ironbound", 26, 19, 2, 4, 3, 2, 0, 0xB8ACED),
    BELGRAS("belgras_vault", "belgras", "golden_garden", "runewarden", 34, 24, 2, 5, 4, 2, 0.125f, 0xEFC16D),
    GRIMOS("grimos_maw", "grimos", "hunger_altar", "dusksteel", 42, 29, 2, 6, 5, 2, 0.25f, 0xC7A467),
    IVELIA("ivelia_glass", "ivelia", "ivelia", "dawnguard", 60, 38, 3, 6, 5, 2, 0.5f, 0x91E7D3),
    PRIDE("pride_wyrm", "pride_idol", "pride_sanctum", "meridian", 70, 44, 3, 7, 6, 2, 0.75f, 0xF7D989),
    WRATH("wrath_ember", "wrath_warlord", "wrath_bastion", "astralforged", 80, 51, 3, 8, 6, 3, 1, 0xF0734E);

    /**
     * Matches the "2" written into every guide drop line; changing it does not update that text.
     */
    static final int SIGILS_PER_KILL = 2;
    final String family, boss, dungeon, base;
    final int level, durability, helmet, chestplate, leggings, boots;
    final float toughness;
    final int color;
    /**
     * values() returns a fresh array on each call, so the lookups reuse this single copy instead.
     */
    private static final WelveniaDemonArmorSet[] ALL = values();

    WelveniaDemonArmorSet(String family, String boss, String dungeon, String base,
                           int level, int durability, int helmet, int chestplate, int leggings, int boots,
                           float toughness, int color) {
        this.family = family; this.boss = boss; this.dungeon = dungeon; this.base = base;
        this.level = level; this.durability = durability; this.helmet = helmet;
        this.chestplate = chestplate; this.leggings = leggings; this.boots = boots;
        this.toughness = toughness; this.color = color;
    }

    String sigil() { return family + "_sigil"; }
    /**
     * For example, key("name") on GRIMOS gives "armor.welvenia.grimos_maw.name".
     */
    String key(String suffix) { return "armor.welvenia." + family + "." + suffix; }
    /**
     * Passing null does not throw here: equals(null) is false for every constant, so the method
     * returns null. forDungeon and forSigil behave the same way.
     */
    static WelveniaDemonArmorSet forFamily(String family) {
        for (var value : ALL) if (value.family.equals(family)) return value;
        return null;
    }

    static WelveniaDemonArmorSet forDungeon(String dungeon) {
        for (var value : ALL) if (value.dungeon.equals(dungeon)) return value;
        return null;
    }

    static WelveniaDemonArmorSet forSigil(String sigil) {
        for (var value : ALL) if (value.sigil().equals(sigil)) return value;
        return null;
    }

    static WelveniaDemonArmorSet forBoss(LivingEntity entity) {
        // An illusion copy of Lucerina maps to null, so only the real boss counts as a Lucerina
        // kill. A null entity fails every instanceof check and also returns null.
        if (entity instanceof WelveniaLucerinaEntity lucerina) return lucerina.isIllusion() ? null : LUCERINA;
        if (entity instanceof WelveniaLetheiaEntity) return LETHEIA;
        if (entity instanceof WelveniaBelgrasEntity) return BELGRAS;
        if (entity instanceof WelveniaGrimosEntity) return GRIMOS;
        if (entity instanceof WelveniaIveliaEntity) return IVELIA;
        if (entity instanceof WelveniaPrideEntity) return PRIDE;
        if (entity instanceof WelveniaWrathEntity) return WRATH;
        return null;
    }
}
