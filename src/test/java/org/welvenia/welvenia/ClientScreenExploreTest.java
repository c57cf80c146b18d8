package org.welvenia.welvenia;

import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;

class ClientScreenExploreTest {
    static Launcher game;
    static void dump(String tag) {
        System.out.println("=== " + tag + " " + (game.minecraft().gui.screen() == null ? "none" : game.minecraft().gui.screen().getClass().getSimpleName()));
        for (var t : game.minecraft().gui.extractScreen(-1, -1, 0F).texts()) System.out.println("  " + t.x() + "," + t.y() + " " + t.text());
    }
    static void run(String... lines) { for (String l : lines) for (String s : game.run(l)) System.out.println("> " + s); }
    @Test
    void explore() {
        game = Launcher.start();
        run("tick 20", "key H", "tick 1");
        game.minecraft().gui.setScreen(null);
        run("key G", "tick 1", "click 235 48", "tick 1"); dump("guide recipes");
        var g = game.minecraft().gui.extractScreen(-1, -1, 0F);
        System.out.println("items " + g.items().size() + " " + g.items().stream().limit(5).map(i -> i.stack() + "@" + i.x() + "," + i.y()).toList());
        if (!g.items().isEmpty()) { var it = g.items().get(0); run("click " + (it.x()+8) + " " + (it.y()+8)); dump("recipe clicked"); }
        run("scroll 300 150 -1"); dump("scrolled");
        run("click 1 1"); dump("outside");
        run("key ESCAPE", "key K", "tick 1", "click 60 70"); dump("dungeon row1");
        run("click 1 1", "tick 1"); dump("dungeon outside");
        game.stop();
    }
}
