/*
 * Asks each armor piece's registered client extension for its humanoid armor model at both the
 * adult and the baby layer. It collects every piece whose adult model is not the mod's armor
 * model, or whose baby answer is not null.
 */
package org.welvenia.welvenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client item extensions of the mod's armor (RegisterClientExtensionsEvent). */
class ClientModelsTest {
    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** Every armor piece answers with its own armor model on a humanoid, and leaves the baby's model as it was. */
    @Test
    void everyArmorPieceHasItsExtensionWithItsModel() {
        List<String> wrong = new ArrayList<>();
        for (WelveniaArmorContent.Piece piece : WelveniaArmorContent.PIECES) {
            ItemStack stack = new ItemStack(WelveniaArmorContent.item(piece.id()));
            IClientItemExtensions extensions = IClientItemExtensions.of(stack);
            // Null is passed as the default model, so a null answer for the baby layer means the
            // extension returned the given model unchanged.
            Model adult = extensions.getHumanoidArmorModel(stack, EquipmentClientInfo.LayerType.HUMANOID, null);
            Model baby = extensions.getHumanoidArmorModel(stack, EquipmentClientInfo.LayerType.HUMANOID_BABY, null);
            if (!(adult instanceof WelveniaArmorModel) || baby != null) wrong.add(piece.id() + " " + adult + " " + baby);
        }
        // Guards against an empty piece list, which would let the loop pass without checking
        // anything.
        assertFalse(WelveniaArmorContent.PIECES.isEmpty());
        assertEquals(List.of(), wrong);
    }
}
