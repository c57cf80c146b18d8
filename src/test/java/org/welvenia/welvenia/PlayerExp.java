package org.welvenia.welvenia;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** Tests' reading of a player's EXP: everything earned since Lv.1, from the saved level and EXP. */
final class PlayerExp {
    private PlayerExp() {
    }

    static long total(Player player) {
        CompoundTag data = player.getPersistentData();
        int level = data.getIntOr("welvenia_level", 1);
        long total = data.getIntOr("welvenia_exp", 0);
        for (int l = 1; l < level; l++) total += 100 + (l - 1) * 50;
        return total;
    }
}
