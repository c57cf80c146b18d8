package org.welvenia.welvenia;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;

class BossFightTest {
    static LivingEntity find(Launcher g, String type) {
        for (Entity e : g.player().level().entityList())
            if (EntityType.getKey(e.getType()).getPath().equals(type)) return (LivingEntity) e;
        return null;
    }
    @Test void probe() {
        Launcher game = Launcher.start();
        for (String[] c : new String[][]{{"spawnboss gruk", "gruk"}, {"spawnmob grimos", "grimos"}, {"spawnboss mine_predator", "mine_predator"}, {"spawnboss morvain", "morvain"}}) {
            System.out.println("STATS " + game.run("welvenia stats"));
            game.command("welvenia " + c[0]);
            LivingEntity boss = find(game, c[1]);
            System.out.println("BOSS " + c[1] + " hp=" + boss.getHealth() + "/" + boss.getMaxHealth());
            int hits = 0;
            while (boss.isAlive() && hits < 400) {
                boss.snapTo(game.player().getX(), game.player().getY(), game.player().getZ() + 2);
                game.player().attack(boss);
                hits++;
                game.tick(10);
                if (hits % 20 == 0) System.out.println("  hit " + hits + " hp=" + boss.getHealth() + " playerhp=" + game.player().getHealth());
            }
            game.tick(5);
            System.out.println("END " + c[1] + " alive=" + boss.isAlive() + " hits=" + hits + " msgs=" + game.printNewMessages());
            for (Entity e : game.player().level().entityList()) if (e instanceof ItemEntity it) System.out.println("  DROP " + it.getItem());
        }
    }
}
