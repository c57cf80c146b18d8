package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;

/** The overworld is the host's flat world, so a site finds its dry ground from the start. */
class HostWorldTest {
    @Test
    void theWraithTowerBuildsOnTheOverworldFromTheStart() {
        Launcher game = Launcher.start();
        List<String> lines = game.run("welvenia spawnmob wraith_tower");
        game.stop();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("입구 좌표")), lines.toString());
    }
}
